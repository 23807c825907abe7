package http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.util.Args;

public class StringEntity extends AbstractHttpEntity implements Cloneable {
    protected final byte[] bytes;

    public StringEntity(String string, ContentType contentType) {
        Args.h(string, "Source string");
        Charset charset = contentType != null ? contentType.c() : null;
        if (charset == null) {
            charset = Consts.a;
        }
        try {
            this.bytes = string.getBytes(charset.name());
        } catch (UnsupportedEncodingException ex) {
            throw new UnsupportedCharsetException(charset.name());
        }
        if (contentType != null)
            p(contentType.toString());
    }

    public boolean j()
    {
        return false;
    }

    public long o() {
        return this.bytes.length;
    }

    public InputStream n() {
        return new ByteArrayInputStream(this.bytes);
    }

    public boolean l() {
        return true;
    }

    public void c(OutputStream outstream) throws IOException {
        Args.h(outstream, "Output stream");
        outstream.write(this.bytes);
        outstream.flush();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
