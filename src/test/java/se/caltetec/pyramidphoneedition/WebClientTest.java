package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebClientTest extends AppTestSupport {
    private WebViewClient client;
    private WebView view;
    /**
     * JUnit 4 builds a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void startApp() {
        start("https://host.example/portal/");
        view = main.webView;
        client = web(view).getWebViewClient();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the intent its
     * own link started, and null means none was started.
     */
    private Intent opened(String link) {
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksGoToDiallerMailOrBrowserUnlessOnTheStartHost() {
        assertEquals(Intent.ACTION_DIAL, opened("tel:0701234567").getAction());
        assertEquals(Uri.parse("mailto:anna@example.se"), opened("mailto:anna@example.se").getData());
        Intent browser = opened("https://other.example/news");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/news"), browser.getData());
        // The path lies outside /portal/, yet the link stays in the web view, so only the host
        // decides whether a plain link leaves the app.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://host.example/other/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void traceAndFileLinksOpenInNewTabs() {
        // Trace and File links on the start host are still taken over, returning true, because
        // they go to tabs rather than to another app.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://host.example/portal/Trace/Trace/12"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://host.example/portal/File/Show/3"));
        idle();
        // Two tabs are added to the one already there; they sit at positions 1 and 2 in the order
        // the links came.
        assertEquals(3, activity.pagerAdapter.getCount());
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        assertEquals("https://host.example/portal/Trace/Trace/12",
                web(((SecondTabFragment) activity.pagerAdapter.getItem(1)).webView).getLastLoadedUrl());
        assertEquals("https://host.example/portal/File/Show/3",
                web(((SecondTabFragment) activity.pagerAdapter.getItem(2)).webView).getLastLoadedUrl());
    }

    @Test
    public void httpLoginIsAnsweredOnceThenCancelled() {
        activity.saveUserName("anna");
        activity.savePassword("pw");
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // The foreign host is cancelled; the first start-host request gets the saved user name and
        // password; the identical repeat is cancelled instead of answered again.
        client.onReceivedHttpAuthRequest(view, handler, "other.example", "portal");
        client.onReceivedHttpAuthRequest(view, handler, "host.example", "portal");
        client.onReceivedHttpAuthRequest(view, handler, "host.example", "portal");
        assertEquals(Arrays.asList("cancel", "anna:pw", "cancel"), answers);
    }

    /**
     * Runs pending main-looper work first so the dialog exists, checks its title through the
     * appcompat title view and returns it for button clicks.
     */
    private AlertDialog shown(String title) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private String failedLoadMessage() {
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "not found", "https://host.example/portal/");
        return ((TextView) shown("Sidan kunde inte laddas").findViewById(android.R.id.message)).getText().toString();
    }

    private void assertSplashShows() {
        assertEquals(View.VISIBLE, main.splashScreen.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void failedLoadTellsOfflineFromOnlineAndOkShowsTheSplash() {
        // With Robolectric's default active network the message blames the connection; once the
        // active network info is removed, the text switches to the no-internet one.
        assertEquals("Det gick inte att ansluta just nu, försök igen senare", failedLoadMessage());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(failedLoadMessage().startsWith("Ingen tillgång till internet."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertSplashShows();
    }

    @Test
    public void sslErrorCancelsTheLoadAndCloseShowsTheSplash() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // A null SslError is enough here; the test only looks at the handler calls and the dialog.
        client.onReceivedSslError(view, handler, null);
        shown("Ogiltigt SSL-certifikat").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button the handler has been cancelled exactly once and never told to
        // proceed.
        assertEquals(Arrays.asList("cancel"), answers);
        client.onReceivedSslError(view, handler, null);
        shown("Ogiltigt SSL-certifikat").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button ends on the splash screen, and the second error also ends in cancel,
        // so neither button lets the load go on.
        assertSplashShows();
        assertEquals(Arrays.asList("cancel", "cancel"), answers);
    }

    @Test
    public void splashShowsWhileAPageLoadsThenThePageIsStored() {
        // While the page loads, the splash covers it; once it finishes, the view returns and the
        // finished URL becomes the activity's stored URL.
        client.onPageStarted(view, "https://host.example/portal/orders", null);
        assertSplashShows();
        client.onPageFinished(view, "https://host.example/portal/orders");
        assertEquals(View.GONE, main.splashScreen.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("https://host.example/portal/orders", activity.getUrl());
    }

    /** Robolectric has no web view provider: this records what the app allows. */
    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocationPermissions {
        /**
         * Origins passed to allow(), in call order. The field is static because the app reaches
         * this shadow only through the static getInstance().
         */
        static final List<String> allowed = new ArrayList<>();

        @Implementation
        protected static GeolocationPermissions getInstance() {
            // callConstructor builds an instance directly, without a web view provider behind it.
            return ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }

        @Implementation
        protected void allow(String origin) {
            allowed.add(origin);
        }
    }

    @Test
    @Config(shadows = ShadowGeolocationPermissions.class)
    public void geolocationPromptAsksForLocationAndAllowsOnlyTheStartHostOnceGranted() {
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        WebChromeClient chrome = web(view).getWebChromeClient();
        // Before any grant, the prompt answers false and asks for fine location.
        chrome.onGeolocationPermissionsShowPrompt("https://host.example", callback);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Granting only coarse location is enough for the start host, which is then both answered
        // true and passed to allow().
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://host.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        // The foreign origin gets false even with the permission granted, and it is never added to
        // allowed.
        assertEquals(Arrays.asList("https://host.example false", "https://host.example true", "https://other.example false"), answers);
        assertEquals(Arrays.asList("https://host.example"), ShadowGeolocationPermissions.allowed);
    }
}
