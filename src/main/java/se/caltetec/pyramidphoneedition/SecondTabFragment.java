/*
 * Shows one web page in its own WebView as a closable tab in WebViewActivity's pager and handles
 * file and image downloads from it. onCreateView inflates the layout once, loads the URL from the
 * fragment arguments, and wires up a download listener and a completion receiver. A download goes
 * through DownloadManager into the public Downloads folder as name.tmp. On a completion broadcast,
 * the receiver copies that file into the app's private download folder, deletes the .tmp and
 * offers the copy through a FileProvider chooser. fileNameHolder and mimeTypeHolder carry the name
 * and type from download start to completion, and onPause unregisters the receiver.
 */
package se.caltetec.pyramidphoneedition;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SecondTabFragment extends Fragment {
    /**
     * Cached view: onCreateView builds it only while null and returns the same instance
     * afterwards, so the WebView and its loaded page survive the fragment's view being recreated.
     */
    View rootView = null;
    /**
     * Set at each download start and read by the completion receiver; if a second download starts
     * before the first finishes, it overwrites the values.
     */
    String fileNameHolder;
    String mimeTypeHolder;

    /**
     * Built in onCreateView and registered at each download start.
     */
    BroadcastReceiver onComplete = null;

    // WebView View stuff
    private Button btnCloseTab;
    WebView webView;
    FirebaseCrashlytics crashlytics;
    /**
     * Adds no overrides, so the WebView's default page handling applies; the same holds for
     * myWebChromeClient.
     */
    public class myWebClient extends WebViewClient {
    }
    public class myWebChromeClient extends WebChromeClient {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();

        String url;
        if (rootView == null) {
            url = getArguments().getString("URL");
            rootView = inflater.inflate(
                    R.layout.second_fragment_layout,
                    container, false);

            btnCloseTab = rootView.findViewById(R.id.btnCloseTab);
            btnCloseTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the page at the pager's current index and refreshes the adapter;
                    // notify must run while holding the viewPager monitor, otherwise Java throws
                    // IllegalMonitorStateException, and it wakes one thread waiting on that
                    // object.
                    WebViewActivity wvActivity = (WebViewActivity) getActivity();
                    wvActivity.pagerAdapter.removeFragment(wvActivity.viewPager.getCurrentItem());
                    wvActivity.viewPager.getAdapter().notifyDataSetChanged();
                    synchronized (wvActivity.viewPager) {
                        wvActivity.viewPager.notify();
                    }
                }
            });

            webView = rootView.findViewById(R.id.secondfragment_wv);

            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // DOM storage, JavaScript, file access, pop-up windows and geolocation are switched
            // on; pinch zoom works with the on-screen controls hidden.
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setGeolocationEnabled(true);

            // Enables long-press menus on the page, which onCreateContextMenu builds.
            registerForContextMenu(webView);
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                    // The receiver is registered once for the latest download start and unregistered
                    // in onPause. onComplete is assigned further down, but downloads only start
                    // after onCreateView has returned.
                    unsubReciever();
                    getActivity().registerReceiver(onComplete,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // Forwards the WebView's cookies and user agent so the download request
                    // carries the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // file types, openable with PyramidPhoneEdition
                    if (mimetype.contains("excel")) {
                        // For example, application/vnd.ms-excel.sheet.macroEnabled.12 becomes
                        // application/vnd.ms-excel, while any type without "excel" is kept as
                        // given.
                        mimeTypeHolder = "application/vnd.ms-excel";
                    }
                    else
                        mimeTypeHolder = mimetype;

                    // This takes the text after the first "=" without the quotes around it. For
                    // example, attachment; filename="report.pdf" gives report.pdf. Without a "="
                    // the name is empty.
                    String dispositionName = contentDisposition == null || !contentDisposition.contains("=") ? ""
                            : contentDisposition.substring(contentDisposition.indexOf("=") + 1).trim().replaceAll("^\"|\"$", "");
                    // getName keeps only the last path segment, so "../docs/a.pdf" gives a.pdf and
                    // the .tmp file is written directly in Downloads.
                    fileNameHolder = new File(dispositionName).getName();
                    // Falls back to URLUtil's guess; for example, a header of just attachment has
                    // no "=" and gives the empty name.
                    if (fileNameHolder.isEmpty() || fileNameHolder.equals(".") || fileNameHolder.equals("..")) {
                        fileNameHolder = new File(URLUtil.guessFileName(url, contentDisposition, mimetype)).getName();
                    }

                    if (getContext() != null) {
                        // Write permission is checked only up to Android 10 (Q); on newer versions
                        // the request goes ahead without it.
                        int writeStoragePermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED ;
                        if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                            // The ".tmp" suffix must match the name the completion receiver opens.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameHolder +".tmp");

                            DownloadManager dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            dManager.enqueue(request);
                            Toast.makeText(getActivity(), "Nedladdningen har påbörjats...", Toast.LENGTH_LONG).show();
                        }
                        else {
                            WebViewActivity wvActivity = (WebViewActivity) getActivity();
                            // Asks for the permission with request code 20; nothing is enqueued on
                            // this path, although the receiver is already registered.
                            wvActivity.requestAppPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    "Pyramid PhoneEdition behöver rättigheter för att kunna spara filer på enheten.",
                                    20);
                        }
                    }
                }
            });
            // The receiver does not check which download finished. It uses fileNameHolder and
            // mimeTypeHolder, which hold the values from the most recent onDownloadStart.
            onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    File f = null;
                    // If any step fails, f is null again, so an incomplete copy is never opened.
                    try {
                        // Rebuilds the same public path the download was written to.
                        File downloadsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileNameHolder + ".tmp");
                        InputStream inputStream = new FileInputStream(downloadsPath);

                        // Private files/download folder; mkdir creates only this last level, under
                        // the app's files directory.
                        File dir = new File(getContext().getFilesDir(), "download");
                        if(!dir.exists())
                            dir.mkdir();

                        // The copy drops the .tmp suffix, and a FileOutputStream overwrites any
                        // existing file of that name.
                        f = new File(dir, fileNameHolder);
                        OutputStream outputStream = new FileOutputStream(f);
                        copyFile(inputStream, outputStream);
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        // The .tmp file is deleted only after the copy has been closed; on failure
                        // it stays in Downloads.
                        downloadsPath.delete();
                    } catch (Exception e) {
                        f = null;
                        Log.e("tag", "Failed to copy asset file: " + fileNameHolder, e);
                        crashlytics.log("failed to copy asset file");
                    }

                    if (f != null) {
                        // The authority must equal the one declared for the FileProvider, or
                        // getUriForFile throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(getContext(), "se.caltetec.Phone4App.MyFileProvider", f); //grab uri from FileProvider

                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        // Grants the app the user picks access to the content URI, typed with the
                        // normalized MIME type from download start.
                        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        openFileIntent.setDataAndType(uri, mimeTypeHolder);

                        Intent i = Intent.createChooser(openFileIntent, "Öppna med");

                        try {
                            getActivity().startActivity(i);
                            // Marks the private copy for deletion when the Java runtime exits
                            // normally; it is not removed right after opening.
                            f.deleteOnExit();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Kunde inte öppna filen", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(context, "Nedladdningen misslyckades", Toast.LENGTH_SHORT).show();

                    // Sends a BACK key-down to the activity after every completion, whether the
                    // file opened or failed.
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            };
            webView.setWebChromeClient(new myWebChromeClient());
            webView.setWebViewClient(new myWebClient());
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return rootView;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    /**
     * Stores the URL under "URL", the key onCreateView reads, so the tab can be recreated from its
     * arguments.
     */
    public static SecondTabFragment newInstance(String url) {
        SecondTabFragment myFragment = new SecondTabFragment();

        Bundle args = new Bundle();
        args.putString("URL", url);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onPause() {
        // A download that completes while the fragment is paused is neither copied nor opened,
        // because the receiver is registered again only at the next download start.
        super.onPause();
        unsubReciever();
    }

    public void unsubReciever() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here, so calling this twice in a row is harmless.
        try {
            if (onComplete != null)
                getActivity().unregisterReceiver(onComplete);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only image hits, plain or inside a link, get the menu; getExtra holds the image URL.
        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            menu.setHeaderTitle("Download Image");

            menu.add(Menu.NONE, 1, Menu.NONE, "Download the Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    String DownloadImageURL = webViewHitTestResult.getExtra();

                    // Invalid URLs are skipped silently; the request sends the page cookies and
                    // always declares image/png whatever the real type, and with no destination
                    // set, DownloadManager chooses where to save it.
                    if (URLUtil.isValidUrl(DownloadImageURL)) {
                        //Start download manager and download the current image
                        DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(DownloadImageURL));
                        mRequest.allowScanningByMediaScanner();
                        String cookies = CookieManager.getInstance().getCookie(DownloadImageURL);
                        mRequest.addRequestHeader("cookie", cookies);
                        mRequest.setMimeType("image/png");
                        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        DownloadManager mManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        mManager.enqueue(mRequest);
                        Toast.makeText(getActivity(), "Bilden har laddats ner", Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the click unconsumed, so normal menu handling still
                    // runs.
                    return false;
                }
            });
        }
    }

}
