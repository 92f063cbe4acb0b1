/*
 * Implements Closeable and Flushable with empty close and flush methods, and holds a
 * package-visible DiskLruCache field named writer.
 */
package http.body;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public final class SinkWriter implements Closeable, Flushable {

	okhttp3.internal.cache.DiskLruCache writer;

	@Override
	public void close() throws IOException {
	}

	@Override
	public void flush() throws IOException {
	}

}
