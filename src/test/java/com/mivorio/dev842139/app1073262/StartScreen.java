/*
 * Runs one activity of this package, picked by the system property screen, under Robolectric, then
 * prints its title and the visible text, loaded pages and action-bar menu items of its window.
 * Host replaces the context's service calls so that each explicitly named service component is
 * built once and kept in a static map. Worker keeps IntentService work in a static list instead of
 * a background thread. start() sets up the activity and calls Worker.run(), which alternates
 * between idling the main looper and handling queued intents until both are empty; only then does
 * print walk the view tree.
 */
package com.mivorio.dev842139.app1073262;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The start: runs the screen named by -Dscreen (default Facebook70327) under Robolectric, which
 * plays Android's part, and prints what the screen shows.
 * mvn -q test -Dtest=StartScreen -Dscreen=Facebook70327
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartScreen.Host.class, StartScreen.Worker.class})
public class StartScreen {

    /** Each service the screen starts or binds (by an explicit Intent) runs as one real instance. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Host extends ShadowContextImpl {
        /**
         * Keyed by component, so a second start or bind of the same service reuses the kept
         * controller and its single instance.
         */
        static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Pre-incremented and shared by all services, so the first command anywhere gets id 1, the
         * next gets 2, and so on.
         */
        static int startId;

        /**
         * Requires an explicit Intent whose component class is a Service subclass; otherwise
         * asSubclass throws ClassCastException.
         */
        static ServiceController<? extends Service> serve(Intent intent) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent());

            if (controller == null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    controller = Robolectric.buildService(type, intent);
                    // Created without running the main looper (as create() does), so a command
                    // posted meanwhile can't reach a second instance before this one is kept.
                    controller.get().onCreate();
                } catch (ClassNotFoundException e) {
                    // Wrapped as unchecked so that startService and bindService keep Android's
                    // signatures.
                    throw new IllegalStateException(e);
                }

                // Kept only after onCreate has run, and printed once per component.
                services.put(intent.getComponent(), controller);
                System.out.println("Service: " + intent.getComponent().getShortClassName());
            }

            return controller;
        }

        @Implementation
        protected ComponentName startService(Intent intent) {
            // Each start delivers a fresh command with flags 0 to the same kept instance.
            serve(intent).withIntent(intent).startCommand(0, ++startId);
            return intent.getComponent();
        }

        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            // onBind is called on every bind, and the binder is not cached.
            final IBinder binder = serve(intent).get().onBind(intent);
            // Posted rather than called, so the connection is answered later, as on Android; it
            // fires when the main looper is idled, for example in Worker.run.
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }
    }

    /**
     * An IntentService's worker thread is the host's: what onStartCommand queues waits for
     * run(), so an answer cannot come between the screen's onCreate and onStart.
     */
    @Implements(IntentService.class)
    public static class Worker extends ShadowService {
        static final List<Object[]> queued = new ArrayList<>();
        @RealObject
        IntentService service;

        /**
         * Android's IntentService.onStartCommand calls onStart, so every start of an IntentService
         * lands here, and its startId is ignored.
         */
        @Implementation
        protected void onStart(Intent intent, int startId) {
            queued.add(new Object[] {service, intent});
        }

        /** Runs what is posted to the main thread and the queued work, until all is done. */
        static void run() throws Exception {
            // Idling after each handled intent lets results posted to the main thread run, and
            // those results may queue more work. Example: a posted bind callback starts a service,
            // that start queues an intent, the intent is handled and its answer is posted, and the
            // next idle delivers the answer.
            for (shadowOf(Looper.getMainLooper()).idle(); !queued.isEmpty(); shadowOf(Looper.getMainLooper()).idle()) {
                Object[] work = queued.remove(0);
                // getDeclaredMethod searches only the concrete class, so onHandleIntent must be
                // declared there and not only in a superclass; otherwise NoSuchMethodException.
                // setAccessible is needed because the method is protected.
                Method handle = work[0].getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(work[0], work[1]);
            }
        }
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Facebook70327");
        // The screen class must sit in this package and extend Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        // Must follow setup, so service work the screen began during creation is finished before
        // anything is printed.
        Worker.run();

        System.out.println("Title: " + activity.getTitle());
        // Starts at the decor view, so the action bar's menu views are walked too.
        print(activity.getWindow().getDecorView());
    }

    /** The options menu the screen's action bar holds, found in its window's views. */
    static Menu optionsMenu(View view) {
        // Depth-first; the first ActionMenuView found wins, and null means the tree has none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        // The order of the checks matters. WebView and ActionMenuView are ViewGroups, so they must
        // be tested before the ViewGroup branch, and their children are not walked. Buttons and
        // other TextView subclasses print as Text.
        if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ActionMenuView) {
            Menu menu = ((ActionMenuView) view).getMenu();

            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        } else if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
