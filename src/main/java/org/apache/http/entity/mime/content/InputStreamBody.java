package org.apache.http.entity.mime.content;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Body backed by a caller-supplied stream. It can be written only once, because writeTo consumes
 * the stream and closes it.
 */
public class InputStreamBody
  extends AbstractContentBody
{
  private final String filename;
  private final InputStream stream;
  
  /**
   * The stream must be non-null. The file name may be null.
   */
  private InputStreamBody(InputStream paramInputStream, String paramString1, String paramString2)
  {
    super(paramString1);
    if (paramInputStream == null) {
      throw new IllegalArgumentException("Input stream may not be null");
    }
    this.stream = paramInputStream;
    this.filename = paramString2;
  }
  
  public InputStreamBody(InputStream paramInputStream, String paramString)
  {
    this(paramInputStream, "application/octet-stream", paramString);
  }
  
  @Override
  public final String getCharset()
  {
    return null;
  }
  
  @Override
  public long getContentLength()
  {
    // Length is unknown ahead of time, so -1 is reported.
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
  
  /**
   * Copies the stream to its end, then closes it even if the copy fails. A second call reads from
   * an already closed stream. Checked exceptions are rethrown undeclared.
   */
  @Override
  public final void writeTo(OutputStream paramOutputStream)
  {
    try
    {
      if (paramOutputStream == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }
      try
      {
        byte[] arrayOfByte = new byte[4096];
        for (;;)
        {
          int i = this.stream.read(arrayOfByte);
          if (i == -1) {
            break;
          }
          paramOutputStream.write(arrayOfByte, 0, i);
        }
        paramOutputStream.flush();
      }
      finally
      {
        this.stream.close();
      }
    }
    catch (Throwable localThrowable)
    {
      throw rethrowUnchecked(localThrowable);
    }
  }
  
  // Rethrows checked I/O exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
}
