/*
 * Wraps an OkHttp request body so that writing it reports progress. The media type and length come
 * from the wrapped body. Each chunk the wrapped body writes passes through a counting sink, which
 * forwards the running byte total to the observer.
 */
package io.galvafen.library.mvp.http.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * RequestBody wrapper that reports how much of the wrapped body has been written to a
 * {@link FileUploadObserver}.
 */
public class ProgressRequestBody<T> extends RequestBody {

    private final RequestBody mDelegate;
    private final FileUploadObserver<T> mObserver;

    public ProgressRequestBody(RequestBody delegate, FileUploadObserver<T> observer) {
        mDelegate = delegate;
        mObserver = observer;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per write. An unknown length of -1 makes the observer report nothing.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long mBytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                mBytesWritten += byteCount;
                // With a null observer the body is still written, only without progress.
                if (mObserver != null) {
                    mObserver.onProgressChange(mBytesWritten, contentLength);
                }
            }
        });
        mDelegate.writeTo(countingSink);
        // Flushing pushes the bytes still held in the counting buffer into the real sink, so the
        // last chunk is written and reported.
        countingSink.flush();
    }
}
