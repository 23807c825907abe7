package http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.Asserts;

public class InputStreamEntity extends AbstractHttpEntity {
   private InputStream content;
   private long contentLength;

   public InputStreamEntity() {
      this.contentLength = -1L;
   }

   public boolean l() {
      return false;
   }

   public InputStream n() {
      Asserts.a(this.content != null, "Content has not been provided");
      return this.content;
   }

   public long o() {
      return this.contentLength;
   }

   public void c(OutputStream outstream) throws IOException {
      Args.h(outstream, "Output stream");
      InputStream instream = n();
      try {
         byte[] b = new byte[4096];
         int l;
         while ((l = instream.read(b)) != -1)
            outstream.write(b, 0, l);
      } finally {
         instream.close();
      }
   }

   public boolean j() {
      return this.content != null;
   }

   public void setContent(InputStream instream) {
      this.content = instream;
   }

   public void setContentLength(long len) {
      this.contentLength = len;
   }
}
