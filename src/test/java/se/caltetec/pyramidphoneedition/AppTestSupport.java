package se.caltetec.pyramidphoneedition;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;


import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts WebViewActivity as a launcher tap would, with a start URL stored as the settings dialog stores it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    ActivityController<WebViewActivity> controller;
    WebViewActivity activity;
    MainWebViewFragment main;

    static void storeStartUrl(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("START_URL", Context.MODE_PRIVATE)
                .edit().putString("START_URL", url).commit();
    }

    WebViewActivity start(String startUrl, Intent intent) {
        if (startUrl != null) storeStartUrl(startUrl);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible();
        idle();
        activity = controller.get();
        main = activity.pagerAdapter.getMainFragment();
        return activity;
    }

    WebViewActivity start(String startUrl) {
        return start(startUrl, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The activity is destroyed and made again from its saved state, as on a rotation. */
    void recreate() {
        controller.recreate();
        idle();
        activity = controller.get();
        main = activity.pagerAdapter.getMainFragment();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn across the view from one point to another in six steps. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 6; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 6, fromY + (toY - fromY) * i / 6, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static ShadowWebView web(WebView webView) {
        return shadowOf(webView);
    }

    /** The script the page was last asked to run in the main web view. */
    String lastScript() {
        idle();
        return web(main.webView).getLastEvaluatedJavascript();
    }
}
