package pl.obsalix;

import android.content.ContentResolver;
import android.net.Uri;

/** Holds a content resolver together with a content uri */
public final class ProviderUri {
    /**
     * Package visible; set only in the constructor.
     */
    ContentResolver resolver;
    Uri uri;

    /**
     * Constructor - requires resolver and uri
     * @param resolver
     * @param uri
     */
    public ProviderUri(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }
}
