/*
 * Checks that each RequestBody factory writes exactly the bytes it was given and reports their
 * count as contentLength. It covers a byte sub-range, a UTF-8 string, a ByteString and a file.
 */
package http.body

import okhttp3.MediaType
import okio.Buffer
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class RequestBodyTest {
    /**
     * Writes the body into a fresh okio Buffer and reads it back as UTF-8 text.
     */
    private fun written(body: RequestBody): String = Buffer().also { body.writeTo(it) }.readUtf8()

    @Test
    fun factoriesWriteTheBytesAndLengthTheyAreGiven() {
        // Offset 2 and count 5 select the characters at indexes 2 to 6, which gives "23456" and a
        // length of 5.
        val range = RequestBody.fromBytesRange(null, "0123456789".toByteArray(), 2, 5)
        assertEquals("23456" to 5L, written(range) to range.contentLength())

        val text = RequestBody.fromString(MediaType.parse("text/plain"), "héllo")
        // The length counts bytes, not characters: the five-character string is six bytes because
        // é takes two bytes in UTF-8.
        assertEquals("héllo" to 6L, written(text) to text.contentLength())
        assertEquals("text/plain; charset=utf-8", text.contentType().toString())

        val bytes = RequestBody.fromByteString(null, ByteString.encodeUtf8("abc"))
        assertEquals("abc" to 3L, written(bytes) to bytes.contentLength())

        val file = File.createTempFile("body", ".txt").apply { deleteOnExit(); writeText("file body") }
        val fromFile = RequestBody.fromFile(null, file)
        // written twice: each write reads the file afresh
        assertEquals("file body" to 9L, written(fromFile) to fromFile.contentLength())
        assertEquals("file body", written(fromFile))
    }
}
