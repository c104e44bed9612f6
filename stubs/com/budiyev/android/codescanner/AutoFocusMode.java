/*
 * Stand-in for the code scanner library's focus modes; the camera is a device stand-in (see
 * CodeScanner).
 */
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    CONTINUOUS
}
