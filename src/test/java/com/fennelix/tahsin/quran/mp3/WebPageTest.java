/*
 * Opens Custompage865896 with the intent AppStartTest.intentFromHome builds, then checks its
 * WebView through Robolectric's shadow: the last loaded URL, the back history and the
 * WebViewClient the screen installed. Tests call the client's callbacks (page started, finished,
 * errors, link loading) directly, acting as the WebView would. They then check the refresh item,
 * dialogs, toasts and the activities the screen starts. Each test opens its own screen with
 * openFromHome.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String PAGE = "file:///android_asset/Custompage865896/index.html";

    private Custompage865896 openFromHome() {
        Intent intent = AppStartTest.intentFromHome(Custompage865896.class);
        return Robolectric.buildActivity(Custompage865896.class, intent).setup().get();
    }

    private static WebViewClient client(Custompage865896 page) {
        return shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void homeOpensThePageWhichLoadsItsContent() {
        Custompage865896 page = openFromHome();
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Information", page.getActionBar().getTitle());
    }

    @Test
    public void refreshShowsTheBusyStateAndReloadsThePage() {
        Custompage865896 page = openFromHome();
        // Rebuilding the options menu and idling the looper lets the screen create refreshItem
        // before it is read.
        page.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        // A page load in progress expands the refresh item's action view as a busy sign, and
        // finishing collapses it.
        client(page).onPageStarted(page.webView, PAGE, null);
        assertTrue(page.refreshItem.isActionViewExpanded());
        client(page).onPageFinished(page.webView, PAGE);
        assertFalse(page.refreshItem.isActionViewExpanded());

        // Loading a different URL first shows that refresh loads PAGE again, rather than leaving
        // the last URL as it was.
        page.webView.loadUrl("about:blank");
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppForTheirScheme() {
        Custompage865896 page = openFromHome();
        WebViewClient client = client(page);

        // Returning true means the screen handled the link itself instead of letting the WebView
        // load it; tel links become ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5551234"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "geo:0,0?q=Mecca"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.org/x"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/x", browser.getDataString());

        // Another page among the screen's assets returns false, so the WebView loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "file:///android_asset/Custompage865896/other.html"));

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "andromo://HomeActivity"));
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "andromo://NoSuchScreen"));
        assertEquals("Failed to open andromo://NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // With activity checks on, Robolectric throws ActivityNotFoundException when nothing
        // resolves an intent, so the next two links reach the screen's no-app toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:someone@example.org"));
        assertEquals("No email app is set up.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "market://details?id=x"));
        assertEquals("No app found to open this store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksThePageHistory() {
        Custompage865896 page = openFromHome();
        // Two history entries make going back possible, so the back key steps back once and the
        // screen stays open.
        shadowOf(page.webView).pushEntryToHistory(PAGE);
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Custompage865896/other.html");
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void mainPageErrorOffersRetry() {
        Custompage865896 page = openFromHome();
        WebViewClient client = client(page);
        client.onPageStarted(page.webView, PAGE, null);

        // An error for some other URL, here an image, shows no dialog; only an error for the page
        // itself does.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/image.png");
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // The failed page is swapped for about:blank, and the dialog's positive button loads PAGE
        // again.
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Custompage865896 page = openFromHome();
        // Up starts HomeActivity and finishes this screen.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
