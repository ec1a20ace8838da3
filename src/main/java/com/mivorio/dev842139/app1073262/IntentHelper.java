/*
 * Static helpers that build and start intents for links, either in other apps or on the app's own
 * screens.
 */
package com.mivorio.dev842139.app1073262;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    private IntentHelper() {
    }

    /** An SMS link opens a new message; other links are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the exact lowercase schemes "sms" and "smsto" count; any other scheme, or null,
        // gives ACTION_VIEW.
        boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Views url in another app. Throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        // Unlike openMivorioUri, nothing is caught here, so the caller handles a missing app.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's screen named by a mivorio: link's host; its path becomes the screen's
     * NAVIGATION_PAGE (mivorio://Facebook70327/help.html opens that asset page). Returns false
     * when the app has no such screen.
     */
    public static boolean openMivorioUri(Activity activity, Uri uri) {
        String packageName = activity.getPackageName();
        // For host Facebook70327 the class is the package name followed by ".Facebook70327".
        Intent intent = new Intent().setClassName(packageName, packageName + "." + uri.getHost());
        String path = uri.getPath();

        // A link with no path opens the screen without NAVIGATION_PAGE.
        if ((path != null) && !path.isEmpty()) {
            intent.putExtra(packageName + ".NAVIGATION_PAGE", path);
        }

        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A missing class surfaces here as ActivityNotFoundException from startActivity.
            return false;
        }
    }
}
