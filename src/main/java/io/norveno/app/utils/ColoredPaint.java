/*
 * A Paint whose colour is set once from the constructor's argument.
 */
package io.norveno.app.utils;

import android.graphics.Paint;

public class ColoredPaint extends Paint {
	public ColoredPaint(int color) {
		super();
		setColor(color);
	}
}
