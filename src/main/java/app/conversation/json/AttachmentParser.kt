/*
 * Turns one attachment JSON object into a ChatMessage.Attachment, with a nullable name and mime
 * type and a size defaulting to 0.
 */
package app.conversation.json

import io.norveno.app.models.ChatMessage
import org.json.JSONObject

/**
 * Reads one entry of a message's "attachments" array; throws when it has no "url".
 */
internal object AttachmentParser {
    /**
     * isNull is true both for an absent key and an explicit JSON null, so either gives null.
     * getString also accepts a non-string value and returns its text.
     */
    fun parseAttachment(json: JSONObject): ChatMessage.Attachment = ChatMessage.Attachment(
        fileName = if (json.isNull("file_name")) null else json.getString("file_name"),
        serverFilePath = json.getString("url"),
        mimeType = if (json.isNull("mime_type")) null else json.getString("mime_type"),
        localFileSize = json.optLong("size", 0)
    )
}
