/*
 * Drives the page bridge's getToken action with one fixed request and checks the script sent back
 * to the main web view. Over https the first request signs in and records the account. With that
 * account cleared, a second request still succeeds with a different token and leaves no sign-in
 * config under files/download. Over http the page is sent a failure, and the dialog shown with it
 * leads to the URL settings dialog.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsalSignInTest extends AppTestSupport {
    private static final String REQUEST = "{\"handle\":\"h1\",\"info\":{\"clientId\":\"client-1\",\"mex_id\":\"m1\","
            + "\"tenant\":\"https://login.example/tenant-1\",\"scopes\":[\"openid\"],\"api_scope\":\"api://portal/.default\","
            + "\"userName\":\"anna@example.se\"}}";
    /**
     * Matches only a successful reply for handle h1: the error argument must be null, and the
     * token is captured as group one.
     */
    private static final Pattern SUCCESS = Pattern.compile("Pyramid\\.NativeApp\\.msalGetTokenResult\\('h1',null,'([^']+)'\\);");

    private String token() {
        main.new AppInterface().invokeAction("getToken", REQUEST);
        Matcher matcher = SUCCESS.matcher(lastScript());
        assertTrue(lastScript(), matcher.matches());
        return matcher.group(1);
    }

    @Test
    public void httpsPageGetsATokenThenOneThroughTheSilentPath() {
        start("https://host.example/portal/");
        String first = token();
        assertEquals("anna@example.se", main.mAccount.getUsername());
        main.mAccount = null;
        String second = token();
        assertNull(main.mAccount);
        assertNotEquals(first, second);
        // After both requests no sign-in config file is left in the download folder.
        assertFalse(new File(activity.getFilesDir(), "download/jsonfile.json").exists());
    }

    @Test
    public void httpPageGetsTheFailureAndTheDialogLeadsToSettings() {
        start("http://host.example/portal/");
        main.new AppInterface().invokeAction("getToken", REQUEST);
        assertTrue(lastScript().contains("reason: 'Using http'"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof UrlInputDialog && settings.isShowing());
    }
}
