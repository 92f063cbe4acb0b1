/*
 * Defines an HTTP request body as a media type, a length and a method that streams the content
 * into an okio BufferedSink. Static factories wrap a file, a string, a ByteString or a byte array
 * in anonymous subclasses. fromString encodes the text and passes it through fromBytes to
 * fromBytesRange. The default contentLength of -1 means the length is unknown.
 */
package http.body;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Source;

public abstract class RequestBody {

	public static RequestBody fromFile(@Nullable final MediaType contentType, File file) {
		if (file == null) throw new NullPointerException("file == null");
		return new RequestBody() {
			@Nullable
			@Override
			public MediaType contentType() {
				return contentType;
			}
			@Override
			public long contentLength() {
				// The length is read on each call, so it reflects the file at that moment;
				// File.length returns 0 for a missing file.
				return file.length();
			}
			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				Source source = null;
				try {
					source = Okio.source(file);
					sink.writeAll(source);
				} finally {
					// This runs even if opening or copying fails, and closeQuietly accepts the
					// null source left when Okio.source throws.
					Util.closeQuietly(source);
				}
			}
		};
	}

	public static RequestBody fromString(@Nullable MediaType contentType, String content) {
		Charset charset = StandardCharsets.UTF_8;
		if (contentType != null) {
			charset = contentType.charset();
			if (charset == null) {
				charset = StandardCharsets.UTF_8;
				// A type with no charset gets utf-8 appended, so text/plain becomes text/plain;
				// charset=utf-8, matching the encoding used below.
				contentType = MediaType.parse(contentType + "; charset=utf-8");
			}
		}
		byte[] bytes = content.getBytes(charset);
		return fromBytes(contentType, bytes);
	}

	public static RequestBody fromByteString(@Nullable final MediaType contentType, final ByteString content) {
		return new RequestBody() {
			@Nullable
			@Override
			public MediaType contentType() {
				return contentType;
			}
			@Override
			public long contentLength() {
				return content.size();
			}
			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				sink.write(content);
			}
		};
	}

	public static RequestBody fromBytes(@Nullable MediaType contentType, byte[] content) {
		return fromBytesRange(contentType, content, 0, content.length);
	}

	public static RequestBody fromBytesRange(@Nullable final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
		if (content == null) throw new NullPointerException("content == null");
		// Throws if offset or byteCount is negative or their sum exceeds the array length, e.g.
		// length 10, offset 8, count 4.
		Util.checkOffsetAndCount(content.length, offset, byteCount);
		return new RequestBody() {
			@Nullable
			@Override
			public MediaType contentType() {
				return contentType;
			}
			@Override
			public long contentLength() {
				return byteCount;
			}
			@SuppressWarnings("ConstantConditions")
			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				sink.write(content, offset, byteCount);
			}
		};
	}

	public abstract @Nullable MediaType contentType();
	public long contentLength() {
		return -1;
	}
	public abstract void writeTo(BufferedSink sink) throws IOException;
}
