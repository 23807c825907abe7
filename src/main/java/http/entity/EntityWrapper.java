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
        this.wrapped = Args.h(wrapped, "Wrapped entity");
    }

    public boolean l() {
        return this.wrapped.l();
    }

    public boolean j() {
        return this.wrapped.j();
    }

    public InputStream n() throws IOException
    {
        return this.wrapped.n();
    }

    public long o() {
        return this.wrapped.o();
    }

    public void c(OutputStream outstream) throws IOException
    {
        this.wrapped.c(outstream);
    }

    public Header k() {
        return this.wrapped.k();
    }

    public Header b() {
        return this.wrapped.b();
    }

    public boolean h() {
        return this.wrapped.h();
    }

    @Deprecated
    public void m()
        throws IOException
    {
        this.wrapped.m();
    }
}
