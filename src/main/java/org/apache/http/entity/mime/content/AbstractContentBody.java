/*
 * Stores a MIME type string and splits it once, at construction, into a media type and a subtype,
 * which the final getters return to the content bodies that extend it.
 */
package org.apache.http.entity.mime.content;

public abstract class AbstractContentBody
  implements ContentBody
{
  private final String mediaType;
  private final String mimeType;
  private final String subType;
  
  public AbstractContentBody(String mimeType)
  {
    if (mimeType == null) {
      throw new IllegalArgumentException("MIME type may not be null");
    }
    this.mimeType = mimeType;
    // The split happens at the first slash: "text/plain" gives media type "text" and subtype
    // "plain", while "text" alone keeps the whole string as the media type and leaves the subtype
    // null.
    int slash = mimeType.indexOf('/');
    if (slash != -1)
    {
      this.mediaType = mimeType.substring(0, slash);
      this.subType = mimeType.substring(slash + 1);
      return;
    }
    this.mediaType = mimeType;
    this.subType = null;
  }
  
  @Override
  public final String getMimeType()
  {
    return this.mimeType;
  }
  
  @Override
  public final String getMediaType()
  {
    return this.mediaType;
  }
  
  @Override
  public final String getSubType()
  {
    return this.subType;
  }
}
