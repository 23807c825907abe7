/*
 * One-shot entity over a stream supplied after construction through setContent, whose length stays
 * -1, meaning unknown, until setContentLength is called.
 */
package http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.Asserts;

public class InputStreamEntity extends AbstractHttpEntity {
   private InputStream content;
   private long contentLength;

   public InputStreamEntity() {
      this.contentLength = -1L;
   }

   public boolean isRepeatable() {
      return false;
   }

   public InputStream getContent() {
      // Asserts.check throws IllegalStateException when no stream was set, so writeTo fails the
      // same way.
      Asserts.check(this.content != null, "Content has not been provided");
      return this.content;
   }

   public long getContentLength() {
      return this.contentLength;
   }

   /**
    * Copies in 4096-byte chunks to the end of the stream whatever contentLength says, and closes
    * the stream in finally even when a write fails, which is why the entity is not repeatable.
    */
   public void writeTo(OutputStream outstream) throws IOException {
      Args.notNull(outstream, "Output stream");
      InputStream instream = getContent();
      try {
         byte[] b = new byte[4096];
         int l;
         while ((l = instream.read(b)) != -1)
            outstream.write(b, 0, l);
      } finally {
         instream.close();
      }
   }

   public boolean isStreaming() {
      return this.content != null;
   }

   public void setContent(InputStream instream) {
      this.content = instream;
   }

   public void setContentLength(long len) {
      this.contentLength = len;
   }
}
