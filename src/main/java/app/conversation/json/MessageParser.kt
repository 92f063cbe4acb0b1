/*
 * Turns JSON objects into Message.Data.Impl values, reading each field through optTyped, which
 * accepts missing, null and string-encoded values. parseMessagesList walks the "messages" array
 * and hands each object to MessageItemParser, which calls back into parseMessage. Attachments are
 * parsed one by one by AttachmentParser, and any that fail are dropped. Two shared formatters, one
 * for times and one for long dates, are also defined here.
 */
package app.conversation.json

import android.annotation.SuppressLint
import app.resources2.utils.extensions.parseBoolean
import app.resources2.utils.extensions.toArrayList
import app.resources2.utils.text.fromHtml
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Utils to parse [Message] messages from JSON

@SuppressLint("ConstantLocale")
val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * Both formatters read the default locale once, when they are first initialised.
 */
val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)

/**
 * Reads name as T and returns null when the key is missing or JSON null. Strings are parsed for
 * the numeric and boolean types, so "42" gives 42 for Int and "abc" gives null. A Double 3.9
 * becomes 3 for Int. Asking for any other type throws JSONException.
 */
private inline fun <reified T : Any> JSONObject.optTyped(name: String): T? {
    if (isNull(name)) {
        return null
    }

    val result = opt(name)
    return when (T::class) {
        Boolean::class -> when (result) {
            is String -> result.parseBoolean()
            is Boolean -> result
            else -> null
        }

        Int::class -> when (result) {
            is String -> result.toIntOrNull()
            is Number -> result.toInt()
            else -> null
        }

        Long::class -> when (result) {
            is String -> result.toLongOrNull()
            is Number -> result.toLong()
            else -> null
        }

        Double::class -> when (result) {
            is String -> result.toDoubleOrNull()
            is Number -> result.toDouble()
            else -> null
        }

        String::class -> getString(name)
        JSONObject::class -> optJSONObject(name)
        JSONArray::class -> optJSONArray(name)
        else -> throw JSONException("Only can be retrieved Boolean,Double,Int,Long,String,JSONArray or JSONObject from a JSONObject")
    } as? T
}

/**
 * Applies the same conversions as the JSONObject version, but to an array index.
 */
private inline fun <reified T : Any> JSONArray.optTyped(index: Int): T? {
    if (isNull(index)) {
        return null
    }

    val result = opt(index)
    return when (T::class) {
        Boolean::class -> when (result) {
            is String -> result.parseBoolean()
            is Boolean -> result
            else -> null
        }

        Int::class -> when (result) {
            is String -> result.toIntOrNull()
            is Number -> result.toInt()
            else -> null
        }

        Long::class -> when (result) {
            is String -> result.toLongOrNull()
            is Number -> result.toLong()
            else -> null
        }

        Double::class -> when (result) {
            is String -> result.toDoubleOrNull()
            is Number -> result.toDouble()
            else -> null
        }

        String::class -> optString(index, null)
        JSONObject::class -> optJSONObject(index)
        JSONArray::class -> optJSONArray(index)
        else -> throw JSONException("Only can be retrieved Boolean,Double,Int,Long,String,JSONArray or JSONObject from a JSONArray")
    } as T?
}

fun JSONObject.parseMessage(): Message {

    val attachmentsJsonArray = optJSONArray("attachments")
    // The sequence is lazy, so entries are only read when the attachments are mapped below, and
    // entries that are not objects come out as null.
    val attachmentJsons = attachmentsJsonArray?.let {
        if (it.length() == 0) emptySequence()
        else (0 until it.length()).asSequence().map { i -> it.optTyped<JSONObject>(i) }
    }

    // Missing ids and dates default to 0, but conversationId defaults to -1. rich_mail_link is
    // read only when rich_mail is non-zero, so a rich_mail of 0 or none gives a null link.
    // isDiscarded is true only when discarded is exactly 1.
    return Message.Data.Impl(
        userId = optTyped<Long>("user_id") ?: 0,
        accountId = optTyped<Long>("account_id") ?: 0,
        accountName = optTyped<JSONObject>("account")?.optTyped<String>("name"),
        conversationMessageId = optTyped<Long>("conversation_message_id") ?: 0,
        conversationId = optTyped<Long>("conversation_id") ?: -1,
        content = optTyped<String>("content") ?: "",
        attachments = attachmentJsons?.map {
            try {
                if (it != null) AttachmentParser.parseAttachment(it)
                else null
            } catch (e: Exception) {
                // A failing attachment is dropped instead of failing the whole message.
                null
            }
        }?.filterNotNull()?.toList()?.toTypedArray() ?: arrayOf(),
        abstract = fromHtml(optTyped<String>("abstract") ?: ""),
        sentDateInt = optTyped<Long>("sent_date") ?: 0,
        seenDateInt = optTyped<Long>("seen_date") ?: 0,
        richMailLink = (optTyped<Int>("rich_mail") ?: 0)
            .takeIf { it != 0 }
            ?.run { this@parseMessage.optTyped<String>("rich_mail_link") },
        isDiscarded = (optTyped<Int>("discarded") ?: 0) == 1
    )
}

fun JSONObject.parseMessagesList(): ArrayList<Message> {
    // A missing messages array yields an empty list.
    val messages = optJSONArray("messages")
    return messages?.let {
        if (it.length() == 0) emptySequence()
        else (0 until it.length()).asSequence().map { i ->
            if (it.isNull(i)) throw JSONException("No value found or null at index = $i")
            it.getJSONObject(i)
        }
    }?.filterNotNull()?.map(MessageItemParser)?.toList()
        ?.toArrayList() ?: ArrayList(0)

}
