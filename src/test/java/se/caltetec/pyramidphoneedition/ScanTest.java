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
    @Test
    public void scannedCodeGoesToThePageAndClosesTheDialog() throws Exception {
        start("https://host.example/portal/");
        main.new NativeInterface().startScan("k1", "v1");
        idle();
        ScanDialog dialog = (ScanDialog) activity.getSupportFragmentManager().findFragmentByTag("scandialog");
        CodeScannerView preview = dialog.getView().findViewById(R.id.code_scanner);

        byte[] blank = new byte[200 * 200];
        Arrays.fill(blank, (byte) 0xff);
        preview.onPreviewFrame(blank, 200, 200);
        assertNull(lastScript());
        assertTrue(dialog.getDialog().isShowing());

        BitMatrix code = new QRCodeWriter().encode("ORDER-42", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 0xff);
        preview.onPreviewFrame(frame, 200, 200);
        assertEquals("try {\nPyramid.NativeApp.scanResult(\"k1\",\"v1\",\"ORDER-42\");\n} catch(e) {\n}", lastScript());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("scandialog"));
    }
}
