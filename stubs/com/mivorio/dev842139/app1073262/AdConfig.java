// Stand-in: the ad service is not part of this build. Only the placement the screens name.
package com.mivorio.dev842139.app1073262;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
