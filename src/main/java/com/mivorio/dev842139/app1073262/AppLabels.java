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
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
