package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartScreen.Host.class)
public class Audio625813ScreenTest {
    @Before
    public void freshHost() {
        StartScreen.Host.services.clear();
    }

    @Test
    public void opens() throws Exception {
        Audio625813 screen = Robolectric.buildActivity(Audio625813.class, new Intent()).setup().get();
        StartScreen.settle();
        for (Looper l : ShadowLooper.getAllLoopers()) System.out.println("looper " + l.getThread().getName() + " " + l.getThread().getState());
        System.out.println("status " + Audio625813_PlaylistManager.readStatus(screen) + " loaded " + Audio625813_PlaylistManager.getLoadedPlaylist());
        RecyclerView list = screen.findViewById(R.id.recycler);
        System.out.println("rows " + list.getChildCount() + " adapter " + list.getAdapter());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
