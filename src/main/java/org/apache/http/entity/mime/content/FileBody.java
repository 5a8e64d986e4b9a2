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
   * Every body built here has a null charset, and the file name sent is the file's last path
   * element.
   */
  private FileBody(File paramFile, String paramString)
  {
    super(paramString);
    if (paramFile == null) {
      throw new IllegalArgumentException("File may not be null");
    }
    this.file = paramFile;
    this.filename = paramFile.getName();
    this.charset = null;
  }
  
  private FileBody(File paramFile, String paramString, byte paramByte)
  {
    this(paramFile, paramString);
  }
  
  private FileBody(File paramFile, String paramString, char paramChar)
  {
    // The byte and char parameters are never read and only pick which constructor runs.
    this(paramFile, paramString, (byte)0);
  }
  
  /**
   * Sends the file with the generic binary MIME type.
   */
  public FileBody(File paramFile)
  {
    this(paramFile, "application/octet-stream", '\0');
  }
  
  @Override
  public final String getCharset()
  {
    return this.charset;
  }
  
  @Override
  public final long getContentLength()
  {
    // Reads the file size on each call, so it matches the file at send time, not at construction.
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
  
  /**
   * Copies the whole file to the stream and flushes it. Checked I/O exceptions escape undeclared
   * through rethrowUnchecked. The file stream is opened anew and closed on every call. The output
   * stream is left open.
   */
  @Override
  public final void writeTo(OutputStream paramOutputStream)
  {
    try
    {
      if (paramOutputStream == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }
      InputStream localInputStream = new FileInputStream(this.file);
      try
      {
        // Buffer reused for every chunk. Only the first i bytes of each read are written.
        byte[] arrayOfByte = new byte[4096];
        for (;;)
        {
          int i = localInputStream.read(arrayOfByte);
          if (i == -1) {
            break;
          }
          paramOutputStream.write(arrayOfByte, 0, i);
        }
        paramOutputStream.flush();
      }
      finally
      {
        localInputStream.close();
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
