/*
 * Maps each attachment TYPE ordinal to a small case number for switch statements: ARCHIVE through
 * FILE get 1 to 6, and any other constant keeps the array default of 0.
 */
package io.norveno.app.utils;

import io.norveno.app.models.ChatMessage;

public final class AttachmentTypeSwitchMap {
	// Case index for each attachment type, indexed by ordinal
	public static final int[] CASE_BY_ORDINAL = new int[ChatMessage.Attachment.TYPE.values().length];

	static {
		// The array is filled by ordinal when the class loads, so it matches whatever order the
		// enum declares.
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.ARCHIVE.ordinal()] = 1;
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.DOCUMENT.ordinal()] = 2;
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.PDF.ordinal()] = 3;
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.PICTURE.ordinal()] = 4;
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.XLS.ordinal()] = 5;
		CASE_BY_ORDINAL[ChatMessage.Attachment.TYPE.FILE.ordinal()] = 6;
	}
}
