package http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.EntityUtils;

public class BufferedEntity extends EntityWrapper {
   private final byte[] content;

   public BufferedEntity(HttpEntity entity) throws IOException {
      super(entity);
      if (!entity.l()  || entity.o() < 0L) {
         this.content = EntityUtils.b(entity);
      } else {
         this.content = null;
      }
   }

   public boolean l() {
      return true;
   }

   public long o() {
      if (this.content != null) {
         return this.content.length;
      }
      return this.wrapped.o();
   }

   public InputStream n() throws IOException {
      if (this.content != null) {
         return new ByteArrayInputStream(this.content);
      }
      return this.wrapped.n();
   }

   public boolean j() {
      return ((this.content == null) && (this.wrapped.j()));
   }

   public boolean h() {
      return ((this.content == null) && (this.wrapped.h()));
   }

   public void c(OutputStream outstream) throws IOException {
      Args.h(outstream, "Output stream");
      if (this.content != null) {
         outstream.write(this.content);
      } else
         super.c(outstream);
   }
}
