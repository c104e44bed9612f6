/*
 * Covers second tabs opened by the page through windowOpen, along with downloads, image saving,
 * file upload and permission refusals, on an app started at an https start URL. Links on the start
 * URL's host open as a new pager tab and show the tab bar, while other links go to the browser. A
 * download from a tab is queued with the download manager, copied into files/download on the
 * completion broadcast, offered for opening through a content URI, and removed when the activity
 * is destroyed. The file chooser gives the page the picked URI, or null on cancel.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TabsTest extends AppTestSupport {
    private static final String LINK = "https://host.example/portal/report/7";

    @Before
    public void startApp() {
        start("https://host.example/portal/");
    }

    /**
     * Idles so the added tab is in the adapter, and takes the newest tab as the last adapter item.
     */
    private SecondTabFragment openTab(String link) {
        main.new NativeInterface().windowOpen(link, "_blank");
        idle();
        return (SecondTabFragment) activity.pagerAdapter.getItem(activity.pagerAdapter.getCount() - 1);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void appLinksOpenInATabAndOtherLinksInTheBrowser() {
        assertEquals(LINK, web(openTab(LINK).webView).getLastLoadedUrl());
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        main.new NativeInterface().windowOpen("other.example/news", "_blank");
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://other.example/news"), browser.getData());
        assertEquals(2, activity.pagerAdapter.getCount());
        // With the start URL changed to the host root, a link to another host is still sent to the
        // browser.
        storeStartUrl("https://host.example/");
        main.new NativeInterface().windowOpen("https://other.example/news", "_blank");
        idle();
        assertEquals(Uri.parse("https://other.example/news"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void closeButtonAndBackKeyCloseASecondTab() {
        // Closing the only second tab brings the pager back to one page and hides the tab bar.
        openTab(LINK).getView().findViewById(R.id.btnCloseTab).performClick();
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        openTab(LINK);
        // Back on a second tab closes it and returns the pager to the first page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void swipesDoNotMoveTheTabsButTheTabBarDoes() {
        openTab(LINK);
        // The pager drops the drag, so the current item stays on the new tab. Selecting a tab in
        // the bar still moves it.
        drag(activity.viewPager, 10, 300, 300, 300);
        idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.tabLayout.getTabAt(0).select();
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    private static void startDownload(SecondTabFragment tab, String disposition) {
        // The last argument is the content length. The URL and the user agent are what the queued
        // request must carry.
        web(tab.webView).getDownloadListener().onDownloadStart("https://host.example/portal/file/9", "Agent/1",
                disposition, "application/pdf", 4);
    }

    private void download(SecondTabFragment tab, String disposition) {
        startDownload(tab, disposition);
        // The completion broadcast makes the app copy the finished file, and idle lets the
        // receiver run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    @Test
    public void downloadIsQueuedCopiedAndOfferedThenTheTabCloses() throws Exception {
        // The cookie for the download URL must be copied into the request headers.
        CookieManager.getInstance().setCookie("https://host.example/portal/file/9", "session=abc");
        // Pre-creates the file the download manager would write: the disposition's file name plus
        // .tmp in the public Downloads folder.
        File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), "data".getBytes());
        SecondTabFragment tab = openTab(LINK);
        // Queued twice, once with the file name unquoted and once quoted. Both requests must
        // target report.pdf.tmp, so the quotes are stripped.
        startDownload(tab, "attachment; filename=report.pdf");
        download(tab, "attachment; filename=\"report.pdf\"");

        String headers = shadowOf(downloads().getRequest(0)).getRequestHeaders().toString();
        assertTrue(headers, headers.contains("cookie session=abc") && headers.contains("User-Agent Agent/1"));
        for (int i = 0; i < 2; i++)
            assertTrue(shadowOf(downloads().getRequest(i)).getDestination().getPath().endsWith("/report.pdf.tmp"));
        assertEquals("Nedladdningen har påbörjats...", ShadowToast.getTextOfLatestToast());
        File copy = new File(activity.getFilesDir(), "download/report.pdf");
        // The temp file's bytes end up in files/download under the real name, and the temp file is
        // removed.
        assertEquals("data", new String(Files.readAllBytes(copy.toPath())));
        assertFalse(tmp.exists());
        // The started activity is a chooser, and the open intent is read from its EXTRA_INTENT.
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://se.caltetec.Phone4App.MyFileProvider/download/report.pdf", open.getData().toString());
        // Read access to the content URI is granted to whichever app opens it.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download tab is closed once the file has been offered.
        assertEquals(1, activity.pagerAdapter.getCount());

        // Destroying the activity deletes the copy in files/download.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
    }

    @Test
    public void missingDownloadIsReported() {
        // With no temp file in Downloads and a null disposition, the completion ends in the
        // failure toast.
        download(openTab(LINK), null);
        assertEquals("Nedladdningen misslyckades", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageContextMenuQueuesTheImage() {
        SecondTabFragment tab = openTab(LINK);
        // The long-pressed target is an image, so the context menu gets an item with id 1 that
        // queues the image URL with the download manager.
        web(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://host.example/portal/img/1.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        tab.onCreateContextMenu(menu, tab.webView, null);
        ((MenuItemImpl) menu.findItem(1)).invoke();
        assertEquals(Uri.parse("https://host.example/portal/img/1.png"), shadowOf(downloads().getRequest(0)).getUri());
    }

    private Uri[] pick(Uri picked, int result) {
        List<Uri[]> given = new ArrayList<>();
        WebChromeClient chrome = web(main.webView).getWebChromeClient();
        // given::add acts as the ValueCallback, so every value handed back lands in the list, and
        // exactly one must arrive per pick.
        chrome.onShowFileChooser(main.webView, given::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent[] extra = (Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The chooser's initial intents begin with a camera capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, extra[0].getAction());
        // A cancel returns no data intent.
        shadowOf(activity).receiveResult(chooser.intent, result, picked == null ? null : new Intent().setData(picked));
        idle();
        assertEquals(1, given.size());
        return given.get(0);
    }

    @Test
    public void fileUploadAsksForTheCameraThenGivesThePageThePick() throws Exception {
        // Without the camera permission, the first chooser call requests it with code 21.
        web(main.webView).getWebChromeClient().onShowFileChooser(main.webView, value -> { }, null);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains the chooser that was started alongside the permission request, so the next check
        // sees only the one that follows the grant.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The granted result starts the chooser again.
        activity.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "notes".getBytes());
        // A pick that is not an image reaches the page unchanged.
        assertEquals(Uri.fromFile(text), pick(Uri.fromFile(text), Activity.RESULT_OK)[0]);

        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An image pick is handed back as a new MediaStore entry.
        Uri saved = pick(Uri.fromFile(image), Activity.RESULT_OK)[0];
        assertEquals(MediaStore.AUTHORITY, saved.getAuthority());

        // A cancelled pick gives the page null.
        assertNull(pick(null, Activity.RESULT_CANCELED));

        // With a media store that refuses every insert, the image pick falls back to the original
        // file URI.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        assertEquals(Uri.fromFile(image), pick(Uri.fromFile(image), Activity.RESULT_OK)[0]);
    }

    /** A media store that takes no new image. */
    public static class FullMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A refusal shows a snackbar whose text depends on the request code: 20 is about saving files,
     * 21 about the camera. The two-second idle lets the snackbar appear.
     */
    private String refused(int requestCode) {
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void refusedPermissionSaysWhyAndEnableOpensTheAppSettings() {
        assertEquals("Utan rättighter kan inga filer sparas på enheten.", refused(20));
        assertEquals("Utan rättighter kan inte kameran användas.", refused(21));
        // The snackbar's action opens this app's details page in the system settings.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }
}
