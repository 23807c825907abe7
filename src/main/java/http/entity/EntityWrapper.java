/*
 * Base decorator for HttpEntity that forwards every call to the wrapped entity, so subclasses
 * override only what they change and reach the delegate through the protected field.
 */
package http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.Args;

public class EntityWrapper implements  HttpEntity {
   protected HttpEntity wrapped;

    public EntityWrapper(HttpEntity wrapped) {
        // Args.notNull throws IllegalArgumentException on null, so a wrapper always has a
        // delegate.
        this.wrapped = Args.notNull(wrapped, "Wrapped entity");
    }

    public boolean isRepeatable() {
        return this.wrapped.isRepeatable();
    }

    public boolean isStreaming() {
        return this.wrapped.isStreaming();
    }

    public InputStream getContent() throws IOException
    {
        return this.wrapped.getContent();
    }

    public long getContentLength() {
        return this.wrapped.getContentLength();
    }

    public void writeTo(OutputStream outstream) throws IOException
    {
        this.wrapped.writeTo(outstream);
    }

    public Header getContentType() {
        return this.wrapped.getContentType();
    }

    public Header getContentEncoding() {
        return this.wrapped.getContentEncoding();
    }

    public boolean isChunked() {
        return this.wrapped.isChunked();
    }

    /**
     * Forwarded unchanged, keeping the deprecation that consumeContent carries in HttpEntity.
     */
    @Deprecated
    public void consumeContent()
        throws IOException
    {
        this.wrapped.consumeContent();
    }
}
