/*
 * Wraps parseMessage as a function value for mapping JSON objects.
 */
package app.conversation.json

import org.json.JSONObject

internal object MessageItemParser : (JSONObject) -> Message {
    override fun invoke(value: JSONObject): Message {
        return value.parseMessage()
    }
}
