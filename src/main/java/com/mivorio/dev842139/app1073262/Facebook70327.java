/*
 * Shows a web page in a WebView, picking at startup between a bundled asset page named by an
 * intent extra, the saved WebView state and a default URL string resource. Every link the page
 * opens goes through handleUrlOverride, which sends dial, SMS, e-mail, map, market and video
 * schemes to other apps and lets ordinary pages load in place. When the current page fails to
 * load, it is swapped for about:blank and a Retry dialog reloads lastPageUrl. Geolocation prompts
 * from the page are held in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers them after the runtime location request.
 */
package com.mivorio.dev842139.app1073262;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook70327 extends MivorioActivity {
    WebView webView;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restore the
     * spinner if the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not read yet; onCreate then fills it from AppLabels.
     */
    int themeMode = -1;
    private int defaultIndex = -1;
    /**
     * Nothing in this class sets it, so it stays false: SMS links take their own branch and the
     * intent-resolver branch of handleUrlOverride is skipped.
     */
    private boolean useIntentHandler = false;
    /**
     * True only between onResume and onPause; showConnectionError raises its dialog only while
     * this holds.
     */
    private boolean pageResumed;
    /**
     * False here, so the WebView geolocation setting is never switched on and every page prompt is
     * refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related WebView settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Last real page URL that began loading (about:blank is skipped); it is used to tell main-page
     * failures apart and as the target for Retry and Refresh.
     */
    private String lastPageUrl;
    /**
     * Held while a location permission request or its rationale dialog is outstanding, then
     * answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one instance is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook70327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or sent to another app; the about:blank branch of
         * handleUrlOverride uses it to repeat that action.
         */
        String currentUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is the placeholder loaded after an error, so it must not overwrite the
            // real page that Retry needs.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }

            pageLoading = true;
            animateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            // Flushes cookies to storage once each page completes.
            CookieSyncManager.getInstance().sync();

            // Once the error placeholder has loaded, the WebView history is dropped, so Back no
            // longer steps through the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Records currentUrl before starting the activity so the about:blank branch can dispatch
         * it again. Any exception turns into a false result, with a toast unless errorMessage is
         * 0. Callers ignore the result and consume the URL in both cases.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessage) {
            currentUrl = uri.toString();

            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e)  {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Same pattern as launchActionIntent, but the intent comes from IntentHelper.createIntent
         * and a failure always shows the generic no-app toast.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            // Custom URL schemes
            currentUrl = uri.toString();


            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();
            }

            return false;
        }

        /**
         * Reacts only when the failing URL equals lastPageUrl, so failed subresources such as
         * images, whose URLs differ, leave the page as it is. The page is replaced with
         * about:blank, and the dialog is shown only while the activity is resumed and not
         * finishing.
         */
        private void showConnectionError(final WebView view, String url) {
            if (lastPageUrl != null && lastPageUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (pageResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook70327.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // lastPageUrl still holds the failed page here, because onPageStarted
                            // skipped the about:blank that replaced it.
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * scheme checks come before the resolver and about:blank handling, so those schemes never
         * reach them.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Mivorio URIs are always consumed, whether or not they could be opened.
            if (UriHelper.isMivorioUri(uri)) {
                // Try Mivorio URI handler
                if (!IntentHelper.openMivorioUri(Facebook70327.this, uri)) {
                    // URIs that UriHelper.isMivorioUri accepts are consumed even when opening
                    // fails; the toast shows their display form.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                currentUrl = uri.toString();
                return true;
            }

            // Handle telephone links
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchActionIntent(Intent.ACTION_DIAL, IntentFactory.withFlags(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle SMS links
            if (!useIntentHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentFactory.withFlags(uri, 5432), scheme);
                return true;
            }

            // Handle e-mail links
            if ("mailto".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Handle map location links
            if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market links
            if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube" .equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Use the intent resolver if enabled
            if (useIntentHandler) {
                // Web URLs load in place; other URIs are turned into an intent URI and opened. On
                // failure, the toast names the most specific URI that was reached.
                Uri parsedUri = null;

                try {
                    if (UriHelper.isWebUrl(uri)) {
                        currentUrl = uriString;
                        return false;
                    }

                    parsedUri = IntentFactory.toIntentUri(uri);
                    String intentString = parsedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    currentUrl = intentString;
                    return true;
                } catch (Exception e) {
                    if (UriHelper.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.formatUrl(UriHelper.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else if (parsedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(parsedUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        currentUrl = parsedUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    currentUrl = uriString;
                    return true;
                }
            } else {
                // Internal asset URL; do not process
                if ("file:///android_asset/webkit/" .equals(uriString)) {
                    return false;
                }

                // about:blank: reopen the previously requested URL
                boolean fullySupported = false;

                // Example: after a tap on tel:123, currentUrl is "tel:123"; if about:blank is
                // overridden next, the tel scheme matches and the dialer is launched again. For an
                // http currentUrl, the page is loaded again instead.
                if ("about:blank" .equalsIgnoreCase(uriString)) {
                    Uri currentUri = Uri.parse(currentUrl);

                    if (currentUri != null) {
                        String currentScheme = currentUri.getScheme();

                        fullySupported = "mivorio" .equals(currentScheme)
                                || "tel" .equals(currentScheme)
                                || "mailto" .equals(currentScheme)
                                || "geo" .equals(currentScheme)
                                || "market" .equals(currentScheme)
                                || "vnd.youtube" .equals(currentScheme)
                                || "sms" .equals(currentScheme)
                                || "smsto" .equals(currentScheme)
                        ;
                    }

                    if (fullySupported) {
                        // Pass it to the scheme handlers again
                        handleUrlOverride(view, currentUri);
                    } else {
                        // Open the page again
                        view.loadUrl(currentUrl);
                    }

                    return true;
                }
            }

            // Every other URI, such as http or https, is recorded and left for the WebView to
            // load.
            currentUrl = uriString;
            return false;
        }

        /**
         * Used on API 24 and above; older versions call the String overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if ((url == null) || url.equals("")) {
                currentUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);

            return handleUrlOverride(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so every resource is fetched as usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Both error callbacks lead to showConnectionError, which filters out anything but the
         * current page.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail){
            // Destroys and drops the dead WebView; the other handlers check webView for null after
            // this.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true tells the system the renderer loss was handled, so the app process is
            // not killed.
            return true;
        }
    }

    /**
     * Looks up a no-argument WebView method by name and calls it; lookup or call failures are
     * ignored. onResume and onPause use it to forward lifecycle events.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the page's own estimate, e.g. an estimatedSize of 5 MB is granted a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers right away when geolocation is off or both permissions are granted; otherwise
         * the callback is stored and a runtime request, possibly preceded by a rationale dialog,
         * decides later.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if ((ContextCompat.checkSelfPermission(Facebook70327.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Facebook70327.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // With no rationale needed, the system request goes out directly; otherwise
                    // the user sees the explanation dialog first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook70327.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook70327.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        ActivityCompat.requestPermissions(Facebook70327.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook70327.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, or dismissing the dialog, refuses the origin at
                                        // once because no permission request follows.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Facebook70327.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the theme mode only once, on the first create.
        if (themeMode == -1) {
            themeMode = AppLabels.getThemeMode(this);
        }

        setToolbarTitle(R.string.Facebook70327_activity_title);

        // Activity code
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        WebViewClient client = new CustomWebViewClient();

        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and above, mixed HTTP and HTTPS content loads in compatibility mode and
            // third-party cookies are accepted.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, leaving only pinch zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Hands the download URL to an app for its MIME type; if none exists,
                // IntentHelper.openUrl gets the plain URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();

        if (intent != null) {
            // The extra is read under the package name plus ".NAVIGATION_PAGE".
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app1073262" + ".NAVIGATION_PAGE");
        }

        String navigationUrl = null;

        if ((navigationPage != null) && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Facebook70327" + navigationPage;

            if (isAssetPath(Uri.parse(url))) {
                navigationUrl = url;
            }
        }

        // Load order: a valid asset page first, then the saved WebView state, then the default URL
        // string resource.
        if (navigationUrl != null) {
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook70327_webview_content));
        }

        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Accepts only file URIs whose path starts with /android_asset/ and has no "." or ".." segment
     * and no backslash.
     */
    private static boolean isAssetPath(Uri uri) {
        String path = uri.getPath();

        if (!"file".equals(uri.getScheme()) || (path == null) || !path.startsWith("/android_asset/")) {
            return false;
        }

        for (String segment : uri.getPathSegments()) {
            if (".".equals(segment) || "..".equals(segment) || (segment.indexOf('\\') >= 0)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retries the content banner when a delayed ad load fires.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the spinner is put on at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            animateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected final void animateRefreshItem() {
        if (refreshItem != null) {
            // Swaps the refresh icon for a progress spinner; onPageFinished removes it by clearing
            // the action view.
            refreshItem.setActionView(new android.widget.ProgressBar(this));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves WebView history into the bundle that onCreate restores when no navigation page
            // is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The WebView is resumed and cookie sync restarted before pageResumed allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        pageResumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a stored callback is handled here; anything else goes to the
        // superclass.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        } else {
            // An empty result, as for a cancelled request, counts as denied; e.g. [GRANTED,
            // DENIED] also gives false.
            boolean allowed = grantResults.length > 0;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Cleared so a later result with no pending prompt goes to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume: pauses the WebView, stops cookie sync and blocks error dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        pageResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case (R.id.refresh) : {
                if (webView != null) {
                    // Loads lastPageUrl rather than calling reload, so that after an error the
                    // real page comes back, not the about:blank placeholder.
                    if (lastPageUrl != null) {
                        webView.loadUrl(lastPageUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
