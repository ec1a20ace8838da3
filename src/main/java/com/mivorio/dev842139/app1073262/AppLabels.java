/*
 * Static helpers that read two things from a Context: the night-mode bits of the current
 * configuration, and the app's name. The name comes from its string resource when the manifest
 * gives one, and from the package manager otherwise.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Context;
import android.content.res.Configuration;

public final class AppLabels {
    private AppLabels() {
    }

    /**
     * The night mode the screen runs in: Configuration.UI_MODE_NIGHT_NO, _YES or _UNDEFINED. It
     * is never -1, the screens' "not resolved yet".
     */
    public static int getThemeMode(Context context) {
        // The mask keeps only the night bits of uiMode and drops the UI type bits that share the
        // same int.
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** The string resource of the app's name; 0 when the manifest gives it as plain text. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from its label resource, or from the manifest when labelId is 0. */
    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
