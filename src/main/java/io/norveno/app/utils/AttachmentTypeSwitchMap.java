package io.norveno.app.utils;

import io.norveno.app.models.ChatMessage;

/**
 * Maps each attachment type's ordinal to a case number from 1 to 6; types not listed stay 0.
 */
public final class AttachmentTypeSwitchMap {
	// Case index for each attachment type, indexed by ordinal
	public static final int[] $SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE = new int[ChatMessage.Attachment.TYPE.values().length];

	static {
		// Filled by ordinal when the class loads, so reordering the enum keeps each type on its
		// own case number.
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.ARCHIVE.ordinal()] = 1;
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.DOCUMENT.ordinal()] = 2;
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.PDF.ordinal()] = 3;
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.PICTURE.ordinal()] = 4;
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.XLS.ordinal()] = 5;
		$SwitchMap$io$norveno$app$models$ChatMessage$Attachment$TYPE[ChatMessage.Attachment.TYPE.FILE.ordinal()] = 6;
	}
}
