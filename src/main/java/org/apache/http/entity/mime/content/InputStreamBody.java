/*
 * Wraps a caller-supplied input stream as a binary content body with type
 * "application/octet-stream", a caller-chosen filename (null is accepted) and no charset. writeTo
 * copies the stream to the output in 4096-byte chunks, flushes, and then closes the wrapped
 * stream, so the body can be written only once.
 */
package org.apache.http.entity.mime.content;

import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamBody
  extends AbstractContentBody
{
  private final String filename;
  private final InputStream stream;
  
  /**
   * Only the stream is checked for null; the filename is kept as given.
   */
  private InputStreamBody(InputStream in, String mimeType, String filename)
  {
    super(mimeType);
    if (in == null) {
      throw new IllegalArgumentException("Input stream may not be null");
    }
    this.stream = in;
    this.filename = filename;
  }
  
  public InputStreamBody(InputStream in, String filename)
  {
    this(in, "application/octet-stream", filename);
  }
  
  @Override
  public final String getCharset()
  {
    return null;
  }
  
  @Override
  public long getContentLength()
  {
    // The length is reported as -1 because a stream's size is not known before it has been read.
    return -1L;
  }
  
  @Override
  public final String getFilename()
  {
    return this.filename;
  }
  
  @Override
  public final String getTransferEncoding()
  {
    return "binary";
  }
  
  @Override
  public final void writeTo(OutputStream out)
  {
    try
    {
      if (out == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }
      try
      {
        byte[] buffer = new byte[4096];
        for (;;)
        {
          // The reads go through the stored stream, so each byte is used once; a second writeTo
          // starts where the first one stopped, after the stream has been closed.
          int count = this.stream.read(buffer);
          if (count == -1) {
            break;
          }
          out.write(buffer, 0, count);
        }
        out.flush();
      }
      finally
      {
        this.stream.close();
      }
    }
    catch (Throwable e)
    {
      // Any failure, checked or not, is thrown on unchanged through the always-throwing helper.
      throw rethrowUnchecked(e);
    }
  }
  
  // Rethrows checked I/O exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e)
    throws T
  {
    throw (T)e;
  }
}
