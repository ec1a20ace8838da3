/*
 * Exercises the Facebook70327 web screen under Robolectric, with no real network or rendering.
 * Each test builds the activity through open, with an optional navigation page. It then calls the
 * installed WebViewClient or WebChromeClient callbacks directly, as a WebView would. Results are
 * read from what Robolectric's shadows recorded: the last loadUrl, the queue of started
 * activities, the latest toast and dialog, and the refresh item's action view.
 */
package com.mivorio.dev842139.app1073262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Facebook70327WebTest {
    private static final String PAGE = "https://example.org/news";

    /**
     * Runs the activity through setup, that is create, start, resume and visible, so the WebView,
     * its clients and the options menu all exist before a test uses them. A null page leaves the
     * extra null, and the screen then loads its default start page.
     */
    private Facebook70327 open(String navigationPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook70327.class);
        intent.putExtra("com.mivorio.dev842139.app1073262.NAVIGATION_PAGE", navigationPage);
        return Robolectric.buildActivity(Facebook70327.class, intent).setup().get();
    }

    /**
     * Reads the client from the shadow on every call, so a test always gets the one the activity
     * installed.
     */
    private static WebViewClient client(Facebook70327 screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    private static String lastUrl(Facebook70327 screen) {
        // Returns only the URL last passed to loadUrl as the shadow recorded it, not the page the
        // WebView would be showing.
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    @Test
    public void opensConfiguredPageWithTitle() {
        Facebook70327 screen = open(null);

        assertEquals("Facebook", screen.getSupportActionBar().getTitle().toString());
        assertEquals("https://m.facebook.com/", lastUrl(screen));
    }

    @Test
    public void opensNavigationAssetPageButRefusesDotDot() {
        assertEquals("file:///android_asset/Facebook70327/help.html", lastUrl(open("/help.html")));
        // A path that climbs out with ".." is refused and the default start page is loaded
        // instead.
        assertEquals("https://m.facebook.com/", lastUrl(open("/../secret.html")));
    }

    @Test
    public void routesLinksToTheirIntents() {
        Facebook70327 screen = open(null);
        String[][] links = {
                {"tel://555123", Intent.ACTION_DIAL, "tel:555123"},
                {"sms:555123", Intent.ACTION_SENDTO, "sms:555123"},
                {"mailto:me@example.org", Intent.ACTION_VIEW, "mailto:me@example.org"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };

        for (String[] link : links) {
            // True means the screen took the link itself and the WebView must not load it.
            assertTrue(link[0], client(screen).shouldOverrideUrlLoading(screen.webView, link[0]));
            // getNextStartedActivity removes the intent it returns from the queue, so each pass
            // sees only its own.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getData().toString());
        }

        // A mivorio: link opens the app's screen named by its host, with its path as the page.
        assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, "mivorio://Facebook70327/help.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Facebook70327.class.getName(), started.getComponent().getClassName());
        assertEquals("/help.html", started.getStringExtra("com.mivorio.dev842139.app1073262.NAVIGATION_PAGE"));

        // An ordinary https page returns false, so the WebView loads it and nothing is started.
        assertFalse(client(screen).shouldOverrideUrlLoading(screen.webView, PAGE));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void toastsWhenNoAppTakesALink() {
        Facebook70327 screen = open(null);
        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which is how the "no app" toasts are reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        client(screen).shouldOverrideUrlLoading(screen.webView, "tel:555123");
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());

        client(screen).shouldOverrideUrlLoading(screen.webView, "mivorio://Nowhere/a%20b");
        // The toast shows the link decoded, so a%20b appears as "a b".
        assertEquals("Could not open mivorio://Nowhere/a b", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsLastPageAndBackWalksHistory() {
        Facebook70327 screen = open(null);
        // While a page is loading, the refresh item shows a ProgressBar; onPageFinished removes
        // it.
        client(screen).onPageStarted(screen.webView, PAGE, null);
        assertTrue(screen.refreshItem.getActionView() instanceof ProgressBar);
        // Loads a different URL first, so the refresh check proves that Refresh reloads the page
        // last started, not whatever was loaded last.
        screen.webView.loadUrl("about:blank");
        client(screen).onPageFinished(screen.webView, "about:blank");
        assertNull(screen.refreshItem.getActionView());

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(PAGE, lastUrl(screen));

        ShadowWebView webView = shadowOf(screen.webView);
        webView.setCanGoBack(true);
        // With history available, Back goes back one page and is consumed without finishing the
        // activity.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        // A dead render process drops the WebView, and Back is the activity's again.
        assertTrue(client(screen).onRenderProcessGone(screen.webView, null));
        assertNull(screen.webView);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void failedMainPageIsBlankedAndRetryReloadsIt() {
        Facebook70327 screen = open(null);
        // Marks PAGE as the main page, against which later errors are matched by URL.
        client(screen).onPageStarted(screen.webView, PAGE, null);

        // A failed subresource leaves the page alone.
        client(screen).onReceivedError(screen.webView, -2, "offline", "https://example.org/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the main page's own URL blanks the view and shows a retry AlertDialog.
        client(screen).onReceivedError(screen.webView, -2, "offline", PAGE);
        assertEquals("about:blank", lastUrl(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the retry click runs before the reload is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, lastUrl(screen));
    }

    @Test
    public void geolocationPromptIsDeniedByDefault() {
        Facebook70327 screen = open(null);
        // Both flags start true, so the assertion fails unless the callback really ran and denied
        // both the request and its retention.
        final boolean[] answer = {true, true};

        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE,
                (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        assertFalse(answer[0] || answer[1]);
    }
}
