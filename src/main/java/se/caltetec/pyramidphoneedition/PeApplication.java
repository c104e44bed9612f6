package se.caltetec.pyramidphoneedition;

import android.app.Application;

/**
 * The app is in the background while none of its activities is resumed.
 */
public class PeApplication extends Application {
    private static boolean activityVisible;

    public static boolean isApplicationOnBackground() {
        return !activityVisible;
    }

    public static void activityStarted() {
        activityVisible = true;
    }

    public static void activityStopped() {
        activityVisible = false;
    }
}
