/*
 * Static helpers that give the URI a link should open.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI a link opens, tagged by the caller with its link kind (5432 dial, SMS and market,
     * 5418 mail and map, 5383 video). The tag is not an Intent flag and does not change the
     * target, so the URI is returned as it is.
     */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /**
     * The data URI of an intent: link (intent://host/path#Intent;scheme=https;end gives
     * https://host/path). Other URIs come back as they are; null when the intent has no data.
     */
    public static Uri toIntentUri(Uri uri) throws URISyntaxException {
        // Intent.parseUri throws URISyntaxException for a string it cannot parse, and the caller
        // must handle it.
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
    }
}
