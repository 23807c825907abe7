/*
 * Holds a string encoded to bytes once at construction. The entity is repeatable: each getContent
 * returns a fresh stream over the same bytes, and its length is the byte count, not the character
 * count.
 */
package http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.util.Args;

public class StringEntity extends AbstractHttpEntity implements Cloneable {
    protected final byte[] bytes;

    public StringEntity(String string, ContentType contentType) {
        Args.notNull(string, "Source string");
        // With no content type, or one without a charset, ISO-8859-1 is used, so "é" takes 1 byte
        // where UTF-8 would take 2.
        Charset charset = contentType != null ? contentType.getCharset() : null;
        if (charset == null) {
            charset = Consts.ISO_8859_1;
        }
        try {
            this.bytes = string.getBytes(charset.name());
        } catch (UnsupportedEncodingException ex) {
            throw new UnsupportedCharsetException(charset.name());
        }
        // A null content type leaves the Content-Type header unset.
        if (contentType != null)
            setContentType(contentType.toString());
    }

    public boolean isStreaming()
    {
        return false;
    }

    public long getContentLength() {
        return this.bytes.length;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(this.bytes);
    }

    public boolean isRepeatable() {
        return true;
    }

    public void writeTo(OutputStream outstream) throws IOException {
        Args.notNull(outstream, "Output stream");
        outstream.write(this.bytes);
        // The stream is flushed after the write, so the whole body is pushed out at once.
        outstream.flush();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
