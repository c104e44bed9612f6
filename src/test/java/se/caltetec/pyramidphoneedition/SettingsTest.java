/*
 * Covers the settings dialog that the floating button opens, the clear-cache button, and where the
 * app reopens. The dialog shows the stored start URL, user name, password and push token. Saving
 * stores the new values, adds https to a URL typed without a scheme, and starts a restart intent
 * that loads the new URL. A fresh start reopens the last finished page, except about:blank, which
 * gives way to the start URL.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends AppTestSupport {
    private UrlInputDialog openSettings() {
        activity.fab.performClick();
        idle();
        return (UrlInputDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsButtonOpensTheDialogThatStoresAndRestarts() {
        start("https://old.example/portal/");
        activity.saveUserName("anna");
        activity.savePassword("pw");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok");
        UrlInputDialog dialog = openSettings();
        assertEquals("https://old.example/portal/", dialog.urlInput.getText().toString());
        assertEquals("anna", dialog.userName.getText().toString());
        assertEquals("pw", dialog.password.getText().toString());
        assertEquals("tok", dialog.firebaseId.getText().toString());
        assertEquals("https://old.example/portal/", activity.getStartUrl());

        dialog.urlInput.setText("host.example/portal/");
        dialog.userName.setText("bo");
        dialog.password.setText("secret");
        dialog.loginButton.performClick();
        assertEquals("https://host.example/portal/", activity.getStartUrl());
        assertEquals("bo", activity.getUserName());
        assertEquals("secret", activity.getPassword());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Delivers the restart intent back to the running activity, which then loads the new start
        // URL.
        controller.newIntent(restart);
        assertEquals("https://host.example/portal/", web(main.webView).getLastLoadedUrl());
    }

    @Test
    public void clearCacheRemovesDownloadedFiles() throws Exception {
        start("https://host.example/portal/");
        File download = new File(activity.getFilesDir(), "download/report.pdf");
        download.getParentFile().mkdirs();
        download.createNewFile();
        openSettings().clearCacheButton.performClick();
        assertFalse(download.exists());
    }

    private String finishAndRestart(String page) {
        WebViewClient client = web(main.webView).getWebViewClient();
        client.onPageFinished(main.webView, page);
        // Destroys the activity and starts a new one without storing a URL, so what it loads comes
        // only from what was kept when the page finished.
        controller.pause().stop().destroy();
        start(null);
        return web(main.webView).getLastLoadedUrl();
    }

    @Test
    public void reopensAtTheLastPageOrAfterBlankAtTheStartUrl() {
        start("https://host.example/portal/");
        assertEquals("https://host.example/portal/orders", finishAndRestart("https://host.example/portal/orders"));
        // A finished about:blank is not kept, so the start URL loads instead.
        assertEquals("https://host.example/portal/", finishAndRestart("about:blank"));
    }
}
