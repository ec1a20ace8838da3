package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.*;

import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class A extends AppCompatActivity {
        @Override protected void onCreate(Bundle b) { super.onCreate(b); setTitle("hi"); }
    }
    @Test public void starts() {
        A a = Robolectric.buildActivity(A.class).setup().get();
        assertEquals("hi", a.getSupportActionBar().getTitle().toString());
    }
}
