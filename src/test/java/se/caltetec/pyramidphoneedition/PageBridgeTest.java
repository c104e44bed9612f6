/*
 * Exercises the NativeInterface bridge that the page calls, on an app started at an https start
 * URL with a stored user name and password. Each test calls a bridge method directly and then
 * checks what changed: the settings button, the bar colours, the script last run in the main web
 * view, the signature dialog or the back key. fab and lastScript both idle the main looper before
 * reading, so any work queued there has run.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.jaredrummler.android.device.DeviceName;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageBridgeTest extends AppTestSupport {
    private MainWebViewFragment.NativeInterface page;

    @Before
    public void startApp() {
        start("https://host.example/portal/");
        activity.saveUserName("anna");
        activity.savePassword("pw");
        page = main.new NativeInterface();
    }

    /**
     * Idles first so that a visibility change queued on the main looper has landed before it is
     * read.
     */
    private int fab() {
        idle();
        return activity.fab.getVisibility();
    }

    @Test
    public void loginPageShowsSettingsAndGetsTheUserName() {
        // The login page marker shows the settings button and fills the login sign field with the
        // stored user name.
        page.findElement("<div class=\"ppedlg-phlogin\">");
        assertEquals(View.VISIBLE, fab());
        assertEquals("document.getElementsByClassName('ppe-login-sign')[0].value = \"anna\";", lastScript());
        // Any other page hides the button. loginDone hides it even on the login page, and
        // logoutDone shows it again and resets the status bar to the default colour.
        page.findElement("<div class=\"ppedlg-phhome\">");
        assertEquals(View.GONE, fab());
        page.findElement("<div class=\"ppedlg-phlogin\">");
        page.loginDone();
        assertEquals(View.GONE, fab());
        // The bar is made red first so that the reset to #6699cc shows up as a change.
        activity.getWindow().setStatusBarColor(Color.RED);
        page.logoutDone();
        assertEquals(View.VISIBLE, fab());
        assertEquals(Color.parseColor("#6699cc"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void appInformationFollowsTheCameraPermission() {
        assertEquals("1.0", page.getVersion());
        // getVersion gives 1.0, and the app information carries the version, the OS release and a
        // scan-code auth flag that is false without the camera permission.
        page.requestAppInformation();
        String script = lastScript();
        assertTrue(script, script.contains("\"scancodeauthstatus\" : false") && script.contains("\"version\" : \"1.0\"")
                && script.contains("\"os\" : \"Android (" + Build.VERSION.RELEASE + ")\""));
        // Once the camera permission is granted, the next request reports the flag as true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.requestAppInformation();
        assertTrue(lastScript().contains("\"scancodeauthstatus\" : true"));
    }

    @Test
    public void credentialsCarryTheStoredLoginAndTheDevice() throws Exception {
        // The Bluetooth name in secure settings is what the credentials report as DeviceName.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "Annas telefon");
        WebViewClient client = web(main.webView).getWebViewClient();
        // A page start on the start URL's host makes getCredentials carry the stored sign-in and
        // password.
        client.onPageStarted(main.webView, "https://host.example/portal/login", null);
        JSONObject credentials = new JSONObject(page.getCredentials());
        assertEquals("anna", credentials.getString("Sign"));
        assertEquals("pw", credentials.getString("Pass"));
        assertEquals("Annas telefon", credentials.getString("DeviceName"));
        assertEquals(DeviceName.getDeviceName(), credentials.getString("DeviceModel"));
        assertEquals("false", credentials.getString("DevApp"));
        // A page start on another host drops Sign and Pass but keeps the device fields.
        client.onPageStarted(main.webView, "https://other.example/login/proxy", null);
        credentials = new JSONObject(page.getCredentials());
        assertFalse(credentials.has("Sign") || credentials.has("Pass"));
        assertEquals("Annas telefon", credentials.getString("DeviceName"));
    }

    @Test
    public void themeColourPaintsTheStatusAndTabBarsOrFallsBack() {
        // Three decimal strings become one RGB colour for both the status bar and the tab bar
        // background.
        page.setThemeColor(new String[]{"10", "20", "30"});
        assertEquals(Color.rgb(10, 20, 30), activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) activity.tabLayout.getBackground()).getColor());
        // A component that does not parse as a number falls back to the default status bar colour.
        page.setThemeColor(new String[]{"blue", "20", "30"});
        assertEquals(Color.parseColor("#6699cc"), activity.getWindow().getStatusBarColor());
    }

    private View openSignature() {
        // Arguments in order: request id, title, signer name and date. The id comes back as the
        // first argument of signatureFinished.
        page.startSignature(new String[]{"7", "Signera ordern", "Anna Berg", "2026-12-17"});
        idle();
        return ((SignDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void signatureIsSentAsSvgWithNameDateAndStroke() {
        View dialog = openSignature();
        assertEquals("Signera ordern", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        assertEquals("Anna Berg", ((TextView) dialog.findViewById(R.id.user_name)).getText().toString());
        assertEquals("2026-12-17", ((TextView) dialog.findViewById(R.id.date)).getText().toString());
        SignaturePad pad = dialog.findViewById(R.id.signature_pad);
        // A stroke is drawn and then cleared, to check that the delete link empties the pad, and
        // drawn again for sending.
        drag(pad, 20, 20, 200, 92);
        dialog.findViewById(R.id.tvDeleteSignature).performClick();
        assertTrue(pad.isEmpty());
        drag(pad, 20, 20, 200, 92);
        dialog.findViewById(R.id.sendOrderBtn).performClick();
        // The SVG is sent Base64-encoded inside double quotes, after the id and a 0.
        Matcher sent = Pattern.compile("Pyramid\\.NativeApp\\.signatureFinished\\(7,0,\"([^\"]+)\"\\);").matcher(lastScript());
        assertTrue(lastScript(), sent.find());
        String svg = new String(Base64.decode(sent.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
        // Because indexOf and lastIndexOf differ, the SVG holds at least two path elements.
        assertTrue(svg, svg.contains(">Anna Berg</text>") && svg.contains(">2026-12-17</text>")
                && svg.indexOf("<path") != svg.lastIndexOf("<path"));
        // Sending dismisses the dialog, so its tag no longer finds a fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void cancelledSignatureClosesWithoutACall() {
        openSignature().findViewById(R.id.tvCancelSignature).performClick();
        // Cancelling runs no script at all in the main web view.
        assertNull(lastScript());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void backOnTheFirstPageAsksThePageThenGoesBackOrLeaves() {
        // Back on the first page first asks the page for its active element through
        // findElementHomePage.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(lastScript().contains("NativeInterface.findElementHomePage(x[0].outerHTML);"));
        activity.fab.setVisibility(View.GONE);
        web(main.webView).setCanGoBack(true);
        // With the settings button hidden and history available, an active page other than home
        // makes the web view go back once. The home page instead moves the task to the back.
        page.findElementHomePage("<div class=\"ppedlg-phorders ui-page-active\">");
        assertEquals(1, web(main.webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.findElementHomePage("<div class=\"ppedlg-phhome ui-page-active\">");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
