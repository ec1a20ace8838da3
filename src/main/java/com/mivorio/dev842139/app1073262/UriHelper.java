/*
 * Stateless checks and conversions for the links the app handles: its own scheme, web addresses,
 * display text and dial numbers.
 */
package com.mivorio.dev842139.app1073262;

import android.net.Uri;

public final class UriHelper {
    private UriHelper() {
    }

    /** The app's own links, such as mivorio://Audio625812. */
    public static boolean isMivorioUri(Uri uri) {
        // This comparison is case-sensitive, unlike isWebUrl. A URI without a scheme gives null,
        // which never equals the literal.
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The URI as a person reads it, with escapes such as %20 decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http(s):// prefix and trailing slash, e.g. "m.facebook.com". */
    public static String formatUrl(String url) {
        String formatted = url.replaceFirst("(?i)^https?://", "");
        return formatted.endsWith("/") ? formatted.substring(0, formatted.length() - 1) : formatted;
    }

    /**
     * The number of a tel: link as a URI the dialer takes. Pages also write tel://number, whose
     * slashes are no part of the number.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();

        if (number.startsWith("//")) {
            number = number.substring(2);
        }

        return Uri.fromParts("tel", number, null);
    }
}
