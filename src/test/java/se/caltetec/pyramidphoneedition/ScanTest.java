/*
 * Opens the scan dialog through the page bridge and feeds its camera preview synthetic frames. A
 * frame holding a QR code sends the decoded text to the page together with the two startScan keys,
 * then closes the dialog. A blank frame does neither. A cancelled dialog ignores later frames, and
 * a dialog restored after the activity is recreated still answers the page.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;

public class ScanTest extends AppTestSupport {
    /**
     * Expected reply: the two startScan keys and then the decoded text, inside a try block whose
     * catch swallows errors.
     */
    private static final String RESULT = "try {\nPyramid.NativeApp.scanResult(\"k1\",\"v1\",\"ORDER-42\");\n} catch(e) {\n}";

    private ScanDialog dialog() {
        idle();
        return (ScanDialog) activity.getSupportFragmentManager().findFragmentByTag("scandialog");
    }

    private ScanDialog openScan() {
        start("https://host.example/portal/");
        main.new NativeInterface().startScan("k1", "v1");
        return dialog();
    }

    private static CodeScannerView preview(ScanDialog dialog) {
        return dialog.getView().findViewById(R.id.code_scanner);
    }

    private static void showCode(CodeScannerView preview) throws Exception {
        BitMatrix code = new QRCodeWriter().encode("ORDER-42", BarcodeFormat.QR_CODE, 200, 200);
        // One luminance byte per pixel in a 200 by 200 frame: dark modules are 0 and light ones
        // 0xff.
        byte[] frame = new byte[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 0xff);
        preview.onPreviewFrame(frame, 200, 200);
    }

    @Test
    public void scannedCodeGoesToThePageAndClosesTheDialog() throws Exception {
        ScanDialog dialog = openScan();
        byte[] blank = new byte[200 * 200];
        Arrays.fill(blank, (byte) 0xff);
        // An all-white frame decodes to nothing, so no script runs and the dialog stays open.
        preview(dialog).onPreviewFrame(blank, 200, 200);
        assertNull(lastScript());
        assertTrue(dialog.getDialog().isShowing());

        showCode(preview(dialog));
        assertEquals(RESULT, lastScript());
        assertNull(dialog());
    }

    @Test
    public void cancelledDialogScansNoMore() throws Exception {
        ScanDialog dialog = openScan();
        CodeScannerView preview = preview(dialog);
        // The preview reference is taken before the cancel, so frames can still be fed after the
        // dialog is gone.
        dialog.getDialog().cancel();
        assertNull(dialog());
        showCode(preview);
        assertNull(lastScript());
    }

    @Test
    public void dialogOutlivesARecreationAndStillAnswersThePage() throws Exception {
        openScan();
        recreate();
        // The dialog is looked up again by its tag, because recreation restores a new fragment.
        showCode(preview(dialog()));
        assertEquals(RESULT, lastScript());
    }
}
