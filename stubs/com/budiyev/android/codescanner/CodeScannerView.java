/*
 * Stand-in for the code scanner library's preview view. The camera is a device and has no
 * stand-in of its own: its one way in is onPreviewFrame, a greyscale frame handed to this view
 * while the preview runs, which goes to the scanner bound to it.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCodeScanner(CodeScanner scanner) {
        this.scanner = scanner;
    }

    public void onPreviewFrame(byte[] luminance, int width, int height) {
        if (scanner != null) {
            scanner.decode(luminance, width, height);
        }
    }
}
