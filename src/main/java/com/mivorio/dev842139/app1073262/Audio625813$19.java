package com.mivorio.dev842139.app1073262;

import android.widget.Toast;

final class Audio625813$19 implements Runnable {
    final Audio625813 this$0;

    Audio625813$19(Audio625813 audio625813)
    {
        this$0 = audio625813;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
