/*
 * Shows one page in a WebView and decides, for every link the page follows, whether the WebView
 * loads it or an outside app or browser opens it. PageViewClient.handleUrl makes that choice by
 * URI scheme. It also records lastUrl and currentUrl, which the error dialog, the refresh item and
 * the about:blank replay reuse. The loading flag is set in onPageStarted and cleared in
 * onPageFinished, and updateRefreshItem shows it on the refresh menu item. A geolocation prompt
 * from PageChromeClient may be answered later in onRequestPermissionsResult, through the shared
 * geolocationCallback and geolocationOrigin fields and request code 1.
 */
package com.fennelix.tahsin.quran.mp3;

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

public class Custompage865896 extends AndromoActivity {

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.AppHelper helper = new AndromoActivity.AppHelper();
    /**
     * -1 marks the colour as not yet resolved, so onCreate reads it from the theme once.
     */
    int customWindowColor = -1;
    /**
     * While true, handleUrl sends every URI that no earlier scheme branch matched to the
     * external-handling branch, which always returns. The sms branch and the later asset and
     * about:blank branches are then never reached.
     */
    private boolean externalSchemeHandling = true;
    /**
     * True from onPageStarted until onPageFinished, and mirrored by updateRefreshItem.
     */
    private boolean loading = false;
    /**
     * While false, PageChromeClient denies every location prompt at once, and onCreate leaves
     * WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Last URL that started loading, other than about:blank, so it still names the real page after
     * an error blanks the view. It is used to match errors, for Retry and for the refresh item.
     */
    private String currentUrl;
    private boolean resumed; // dialogs are only shown while the activity is resumed
    MenuItem refreshItem;
    WebView webView;

    private final class PageChromeClient extends WebChromeClient {

        /**
         * Example: an estimated size of 5 MB grants a 10 MB quota, whatever the current quota is.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Provide up to twice the estimated size for database quota!
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * There are four outcomes: the feature is off, so deny; both location permissions are
         * held, so allow; the system wants a rationale, so show a dialog first; otherwise request
         * the permissions directly. The last two finish asynchronously in
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is disabled by default
            if (!geolocationEnabled) {
                // The third argument false tells WebView not to remember the decision, so the
                // origin is asked again next time.
                callback.invoke(origin, false, false);
                return;
            }

            // Check if permission is already given
            if (ContextCompat.checkSelfPermission(Custompage865896.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage865896.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Request permission
            geolocationCallback = callback;
            geolocationOrigin = origin;

            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage865896.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage865896.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel denies straight away. OK sends the real system request under code
                        // 1, which onRequestPermissionsResult recognises.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage865896.this, locationPermissions, 1);
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Custompage865896.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap counts as a
                                // denial, so the page is not left waiting for an answer.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        })
                        .create()
                        .show();

            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(Custompage865896.this, locationPermissions, 1);
            }
        }
    }

    // Geolocation implementation
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending prompt is handled here. Other codes, or a result arriving
        // after the pair was cleared, go to the superclass.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {

            boolean allow = false;
            // An empty grantResults array, as when the request is interrupted, leaves allow false.
            // Otherwise every entry must be granted; for example [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                allow = true;
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geolocationCallback.invoke(geolocationOrigin, allow, false);

            // Cleared so a later result cannot answer this prompt a second time.
            geolocationCallback = null;
            geolocationOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private final class PageViewClient extends WebViewClient {

        /**
         * The last URL handled or handed to another app. When the WebView falls back to
         * about:blank, handleUrl replays it.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, final String url) {
            // Acts only when the failing URL is the page being shown. Failures of other resources
            // on that page have different URLs and are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The dialog is built only while resumed and not finishing. Otherwise the page is
                // just blanked with no prompt.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage865896.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry uses currentUrl, which onPageStarted did not overwrite
                                // with about:blank, so the failed page is requested again.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before trying, so an about:blank replay can find it. Any launch
         * exception shows the given toast unless the id is 0, then returns false. The callers in
         * handleUrl ignore the result.
         */
        private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same pattern as startActivityForAction, except the intent comes from
         * UriIntents.buildIntent and the failure toast is fixed.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = UriIntents.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Oops! An error occurred
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself. Branches are tried top to
         * bottom, so a scheme matched early never reaches the general external-handling branch.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            // Attempt to open URLs using one of the following methods (order is important)
            final String scheme = uri.getScheme();
            final String urlStr = uri.toString();

            if (UriChecks.isAndromoUri(uri)) {
                if (!UriIntents.tryOpenUri(Custompage865896.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getUrlText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startActivityForAction(Intent.ACTION_DIAL, UriBuilder.buildUri(UriChecks.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.buildUri(uri, 5432);
                openWithIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, UriBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemeHandling) {
                Uri updatedUri = null;
                String url = null;

                // Check if exact Uri will open
                try {
                    if (UriChecks.isAndromoScheme(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    updatedUri = UriBuilder.buildUri(uri);
                    url = updatedUri.toString();

                    try {
                        UriIntents.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        // Oops! An error occurred
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure below
                }

                // Chooses which text the failure toast shows. The isAndromoScheme case passes
                // through UriChecks.toSafeString first.
                String errorUrlText;
                if (UriChecks.isAndromoScheme(uri)) {
                    errorUrlText = UriChecks.toSafeString(UriChecks.getUrlText(uri));
                } else if (updatedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getUrlText(updatedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else {
                    errorUrlText = UriChecks.getUrlText(uri);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrlText), Toast.LENGTH_SHORT).show();

                lastUrl = urlStr;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // Example: if lastUrl was "mailto:x@y", its scheme matches the list, so handleUrl
                // runs again and reopens the mail app instead of leaving a blank page. Any other
                // lastUrl is simply loaded again.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String s = lastUri.getScheme();

                    if ("andromo".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) ||
                            "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s)) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }

                // Force reload if url is about:blank
                view.loadUrl(lastUrl);
                return true;
            }

            lastUrl = urlStr;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps naming the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            updateRefreshItem();
            // Writes cookies gathered during the load to storage each time a page finishes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Dropping history after the blank page means the back key cannot return to it or
                // to the page that failed before it.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older API path. Both onReceivedError overloads go through showConnectionError, whose
            // currentUrl check filters out failures that are not the shown page.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            final String failingUrl = request.getUrl().toString();
            showConnectionError(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The superclass returns null, so every request loads normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is blocked, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing or failing
     * method is silently ignored, and a null webView makes this a no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs. That method calls this again if a load
     * is already in progress, so the state is not lost.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            if (loading) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            } else {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage865896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Depends on the shared helper and the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (customWindowColor == -1) {
            customWindowColor = ThemeHelper.getWindowColor(this);
        }

        setToolbarTitle(R.string.Custompage865896_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        //noinspection deprecation
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds an absolute path under the app's own data directory from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Setting mixed content (if SDK is 21+)
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets an HTTPS page load some HTTP content, and allows third-party cookies on API 21
            // and above.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Check if API is 8+
        if (Build.VERSION.SDK_INT > 7) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all zoom settings. The on-screen zoom buttons stay hidden, so zooming is
        // by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // Offers the download to any app that can view its MIME type, and falls back to the
            // browser when none exists.
            public void onDownloadStart(String url, String aUserAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If intent cannot be launched, open in browser
                    UriIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        final Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the next check handles.
            navigationPage = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Custompage865896" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage865896_webview_content));
        }

        // Places a content ad in the layout container; onDelayedAdLoad repeats this.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ConsentManager.attachAd(this, layout, AdConstants.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so updateRefreshItem can expand or collapse it as loads start and finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ConsentManager.attachAd(this, layout, AdConstants.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and leaves the activity only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Prefers currentUrl, so after an error has blanked the view the real page is
                // fetched instead of reloading about:blank.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, stops periodic cookie sync and clears resumed, which stops
        // showConnectionError from showing its dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reverses onPause. resumed becomes true again, so connection dialogs may be shown.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back and forward list. onCreate restores it only when no navigation
        // page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must provide webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
