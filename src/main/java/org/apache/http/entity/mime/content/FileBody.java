/*
 * Sends the bytes of a file on disk as a binary content body whose MIME type is always
 * "application/octet-stream" and whose charset is always null. The public constructor chains
 * through the char and byte private constructors to the two-argument one, which checks the file
 * and takes its name. writeTo opens a new stream on each call, copies the file to the given output
 * in 4096-byte chunks, flushes, and then closes its own stream. Because of that, the same body can
 * be written more than once.
 */
package org.apache.http.entity.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileBody
  extends AbstractContentBody
{
  private final String charset;
  private final File file;
  private final String filename;
  
  /**
   * Rejects a null file after the superclass has already checked the MIME type, and keeps the
   * file's last path element as the filename.
   */
  private FileBody(File file, String mimeType)
  {
    super(mimeType);
    if (file == null) {
      throw new IllegalArgumentException("File may not be null");
    }
    this.file = file;
    this.filename = file.getName();
    this.charset = null;
  }
  
  private FileBody(File file, String mimeType, byte unusedByte)
  {
    this(file, mimeType);
  }
  
  private FileBody(File file, String mimeType, char unusedChar)
  {
    this(file, mimeType, (byte)0);
  }
  
  public FileBody(File file)
  {
    this(file, "application/octet-stream", '\0');
  }
  
  @Override
  public final String getCharset()
  {
    return this.charset;
  }
  
  @Override
  public final long getContentLength()
  {
    // Asks the file system for the size on every call instead of storing it, so it follows the
    // file's current size.
    return this.file.length();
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
      // The stream belongs to this call alone and is closed in the finally block even when a read
      // or write fails; the output stream is left open for the caller.
      InputStream in = new FileInputStream(this.file);
      try
      {
        // Buffer reused for every chunk. Only the first count bytes of each read are written.
        byte[] buffer = new byte[4096];
        for (;;)
        {
          int count = in.read(buffer);
          if (count == -1) {
            break;
          }
          out.write(buffer, 0, count);
        }
        out.flush();
      }
      finally
      {
        in.close();
      }
    }
    catch (Throwable e)
    {
      // The helper always throws, so its return type only lets this line be written as a throw;
      // the original exception reaches the caller unchanged.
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
