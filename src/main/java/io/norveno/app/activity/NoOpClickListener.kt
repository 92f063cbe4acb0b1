/*
 * A single shared click listener whose onClick ignores every click.
 */
package io.norveno.app.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) { }
}
