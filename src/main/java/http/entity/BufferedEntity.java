/*
 * Wraps an entity so it can be read more than once: a non-repeatable entity, or one of unknown
 * length, is read fully into memory at construction, and otherwise the wrapped entity is used
 * directly. Every other method serves the buffer when there is one and delegates when not.
 */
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
      // Reading consumes the wrapped stream, so from then on only the buffer holds the content; a
      // chunked body of length -1, for example, is buffered and then reports its real byte count.
      if (!entity.isRepeatable()  || entity.getContentLength() < 0L) {
         this.content = EntityUtils.toByteArray(entity);
      } else {
         this.content = null;
      }
   }

   public boolean isRepeatable() {
      return true;
   }

   public long getContentLength() {
      if (this.content != null) {
         return this.content.length;
      }
      return this.wrapped.getContentLength();
   }

   public InputStream getContent() throws IOException {
      if (this.content != null) {
         return new ByteArrayInputStream(this.content);
      }
      return this.wrapped.getContent();
   }

   /**
    * A buffered entity is neither streaming nor chunked, since its bytes are already in memory.
    */
   public boolean isStreaming() {
      return ((this.content == null) && (this.wrapped.isStreaming()));
   }

   public boolean isChunked() {
      return ((this.content == null) && (this.wrapped.isChunked()));
   }

   public void writeTo(OutputStream outstream) throws IOException {
      Args.notNull(outstream, "Output stream");
      if (this.content != null) {
         outstream.write(this.content);
      } else
         super.writeTo(outstream);
   }
}
