// Stand-in: the ad service is not part of this build. This loader shows no ad; the banner
// layout stays empty.
package com.mivorio.dev842139.app1073262;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    /** Called when a screen comes back into view; there is no ad to renew. */
    public static void reset() {
    }
}
