/*
 * Hosts the app's main WebView, which loads the activity's URL and talks to the page in both
 * directions. The page calls in through the NativeInterface and AppInterface bridges. Results go
 * back as JavaScript calls on Pyramid.NativeApp, posted to the UI thread: signatures, scans, start
 * links, app information and Microsoft sign-in tokens. myWebClient decides which links stay in the
 * WebView, answers HTTP login only for the start host, and swaps a splash screen in and out around
 * loads and errors. Picked or photographed files return through onActivityResult, where images are
 * recompressed before the page receives them.
 */
package se.caltetec.pyramidphoneedition;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaredrummler.android.device.DeviceName;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the work reaches the hosting activity through getActivity() casts to WebViewActivity, so
 * the fragment only works inside that activity; any other host fails with a ClassCastException.
 */
public class MainWebViewFragment extends Fragment {
    WebView webView;
    RelativeLayout splashScreen;
    String mhandle;
    View rootView;
    /**
     * Read from the "shouldLogin" argument when the view is first built. Set to true again when
     * saving the finished page's URL fails, or on logout in the non-nova build.
     */
    boolean login;
    /**
     * Set to true only when the user accepts the invalid-certificate dialog with its positive
     * button; the load is cancelled either way.
     */
    boolean sslError = false;
    /**
     * Stays null until MSAL reports the client application as created, and loadAccount relies on
     * it being set by then.
     */
    public IMultipleAccountPublicClientApplication mMultipleAccountApp;
    /**
     * When null, getStartArguments answers the page with an empty JSON object.
     */
    Uri customStartUri;
    IAccount mAccount;
    /**
     * Written by startSignature from the page's request and sent back unchanged by sendSignature,
     * so the page can match the finished signature to the dialog it opened.
     */
    int dialogId = 0;
    /**
     * Written on the UI thread in onPageStarted and read by getCredentials on the JavaScript
     * bridge thread; volatile makes the latest host visible to that thread.
     */
    volatile String pageHost;
    FirebaseCrashlytics crashlytics;
    /**
     * The callback from the most recent onShowFileChooser call, kept public; nothing in this class
     * reads it back.
     */
    public ValueCallback<Uri[]> filePathCallbackHolder;
    /**
     * crashlytics is fetched on every call, before the rootView check. That way it is set even
     * when a view built earlier is handed back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        crashlytics = FirebaseCrashlytics.getInstance();

        // The inflated view is kept across view recreations, so the WebView and its loaded page
        // survive. Arguments are read and initWebView runs only the first time. getArguments() is
        // only non-null when the fragment was made through newInstance.
        if(rootView == null){
            login = getArguments().getBoolean("shouldLogin");
            rootView = inflater.inflate(R.layout.main_webview_fragment, container, false);
            webView = rootView.findViewById(R.id.webviewactivity_wv);
            splashScreen = rootView.findViewById(R.id.splash_screen);

            initWebView();
        }
        return rootView;
    }
    /**
     * The flag goes into the arguments Bundle rather than a field, so the system restores it when
     * it recreates the fragment.
     */
    public static MainWebViewFragment newInstance(boolean shouldLogin){
        MainWebViewFragment fragment = new MainWebViewFragment();
        Bundle args = new Bundle();
        args.putBoolean("shouldLogin", shouldLogin);

        fragment.setArguments(args);
        return fragment;
    }

    public void startBackWebView() {
        // Takes the first element with class ui-page-active and sends its outerHTML to
        // findElementHomePage, which decides between leaving the app and going back. If no such
        // element exists, x[0] is undefined, the script throws, and nothing happens.
        webView.evaluateJavascript("var x = document.getElementsByClassName('ui-page-active');" +
                "NativeInterface.findElementHomePage(x[0].outerHTML);",null);
    }
    public void sendSignature(String signature) {
        try {
            // Line breaks are removed because the signature goes inside a double-quoted JavaScript
            // literal, where a raw newline would end the string and break the whole script.
            signature = signature.replace("\n","");
            // The page receives signatureFinished(dialogId, 0, signature). For example, dialogId 7
            // gives signatureFinished(7,0,"..."). The script's own try/catch swallows errors when
            // the page has no Pyramid.NativeApp.
            final String script = String.format("try {\n" +
                    "Pyramid.NativeApp.signatureFinished(%d,%d,\"%s\");\n" +
                    "} catch(e) {\n" +
                    "}", dialogId, 0, signature);

            // WebView calls must run on the UI thread, and this method can be reached from other
            // threads, so the script is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        } catch (NullPointerException e) {
            // Only a null webView or a null signature lands here; nothing is sent to the page in
            // that case.
            crashlytics.log("Send signature: " + e);
        }
    }
    /**
     * JSONObject.quote escapes quotes and backslashes, so any scanned text becomes a valid
     * JavaScript string. For example, type QR, id 1 and text a"b become "QR","1","a\"b".
     * String.valueOf turns a null argument into the text "null" instead of failing.
     */
    public void scanResult(String type, String id, String text) {
        // scanned values are passed as quoted JS string literals
        String val = JSONObject.quote(String.valueOf(type)) + "," + JSONObject.quote(String.valueOf(id)) + ","
                + JSONObject.quote(String.valueOf(text));

        final String script = "try {\n" +
            "Pyramid.NativeApp.scanResult("+val+");\n" +
            "} catch(e) {\n" +
            "}";
        try {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        } catch (NullPointerException e) {
            // Reached when webView is null and post itself throws; the scan result is then
            // dropped.
            crashlytics.log("Webview == null, Scan result: " + e);
        }
    }
    /**
     * For a link with path /order/5, query x=1&y=2 and fragment top, the page gets
     * runStartUrl("/order/5", {"x":"1","y":"2"}, "top"). A link without a fragment sends the
     * string "null", because of String.valueOf. A null intentData throws here, as there is no
     * catch.
     */
    public void UrlStart(Uri intentData) {
        String path = intentData.getPath();
        String fragment = intentData.getFragment();
        // path, query and fragment come from the opened link and are passed as JSON
        final String script = "try {\n" +
                "Pyramid.NativeApp.runStartUrl(" + JSONObject.quote(String.valueOf(path)) + "," + queryArguments(intentData) + ","
                + JSONObject.quote(String.valueOf(fragment)) + ");\n" +
                "} catch(e) {\n" +
                "}";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
    /** The link's query parameters, name to value, in the link's order. */
    private static JSONObject queryArguments(Uri uri) {
        // Uses LinkedHashMap to keep the order. getQueryParameterNames yields each name once, and
        // getQueryParameter returns the first value of a repeated name. So a=1&a=2 becomes
        // {"a":"1"}.
        Map<String, String> arguments = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames())
            arguments.put(name, uri.getQueryParameter(name));
        return new JSONObject(arguments);
    }
    /**
     * Registers the two bridge objects under the names the page scripts call, then enables
     * JavaScript and DOM storage, which the page needs. The user agent check is case-sensitive, so
     * a typical "… Mobile Safari/537.36" still gets " mobi" appended, ending in "… Mobile
     * Safari/537.36 mobi pyramidnova". Session cookies are cleared each time the view is first
     * built. Remote debugging is on only in debug builds.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(){
        webView.addJavascriptInterface(new NativeInterface(), "NativeInterface");
        webView.addJavascriptInterface(new AppInterface(), "AppInterface");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        String UA = webView.getSettings().getUserAgentString();
        if(!UA.contains("mobi")){
            UA += " mobi";
        }
        webView.getSettings().setUserAgentString(UA + " pyramidnova");

        try {
            clearCookies(getActivity());
        } catch (Exception e) {
            crashlytics.log("Clear cookies: " + e);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new myWebClient());

        // The first load happens only after both clients are set, so its page start, auth
        // challenge and errors already go through them.
        webView.loadUrl(((WebViewActivity)getActivity()).getUrl());
    }
    public void stopLoad() {
        webView.stopLoading();
    }
    /** Whether the host is the start URL's, the only host that gets the stored login and the location. */
    boolean isStartHost(String host) {
        // Comparison ignores case. A null host, or a start URL without a host, never matches, so
        // credentials and location are withheld in those cases.
        return host != null && host.equalsIgnoreCase(Uri.parse(((WebViewActivity) getActivity()).getStartUrl()).getHost());
    }
    /**
     * dialogShown, while false, lets onPageFinished hide the splash screen. mAuthCount counts
     * HTTP-auth answers given since the last finished page.
     */
    public class myWebClient extends WebViewClient {
        private boolean dialogShown;
        private int mAuthCount;

        /**
         * pageHost is updated before anything else, so getCredentials judges credentials against
         * the page now loading. If the favicon asset can't be opened, the method returns before
         * the super call and before the splash screen is shown.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageHost = Uri.parse(url).getHost();
            Bitmap bmp;
            try (InputStream icon = view.getContext().getAssets().open("favicon.ico")) {
                bmp = BitmapFactory.decodeStream(icon);
            } catch (IOException e) {

                crashlytics.log("onPageStarted favicon " + e);
                return;
            }
            super.onPageStarted(view, url, bmp);
            //Visar itne en splashscreen som visas medans appen håller på att ladda in.
            splashScreen.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Resetting the count gives the next page's auth challenge one fresh attempt with the
            // stored credentials.
            mAuthCount = 0;
            if(!dialogShown)
                removeSplashscreen();
            // saveUrl failing, for example with the activity already gone, is taken as a sign that
            // the user must log in again.
            try {
                ((WebViewActivity) getActivity()).saveUrl(url);
            } catch (Exception e) {
                login = true;
            }
        }
        /**
         * Only the start host receives the stored user name and password; challenges from any
         * other host are cancelled.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Get the authentication username and password, by using other classes/methods as required
            String UserName;
            String Password;
            if (!isStartHost(host)) {
                handler.cancel();
                return;
            }
            // A second challenge before the page finishes means the stored credentials were
            // rejected. Cancelling then stops a loop. Example: the first 401 makes the count 1 and
            // the credentials are sent; a second 401 makes it 2 and the request is cancelled.
            mAuthCount += 1;
            if (mAuthCount > 1) {
                handler.cancel();
                return;
            }
            UserName = ((WebViewActivity)getActivity()).getUserName();
            Password = ((WebViewActivity)getActivity()).getPassword();
            // and provide them to the WebViews password request handler
            handler.proceed(UserName, Password);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // A 401 after credentials have been sent hides the page behind the splash screen
            // instead of showing the server's error page.
            if (mAuthCount > 0 && errorResponse.getStatusCode() == 401) {
            splashScreen.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            }
            if (dialogShown)
                return;

            Log.e("onReceivedHttpError", "status code: " + errorResponse.getStatusCode());
        }

        /**
         * Returning true means the app handled the link and the WebView does not load it;
         * returning false lets the WebView load it. Phone links open the dialer and mailto links
         * open a mail app.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("StartPhone")) {

            }
            if(url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(url.contains("mailto:")) {
                Context c = view.getContext();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                c.startActivity(i);

                return true;
            }
            else {
                //Kollar om startsidan (baseURL) används i den nya sidan när man klickar på en länk.
                //Om startsidan inte används, dvs att man klickat sig vidare till en extern sida (t.ex. Youtube, Google, Trace Replay, Fil, etc.)
                //så öppnas den länken i telefonens webbläsare.
                String externalURL = url;
                if (url.contains("http://")) {
                    externalURL = url.replaceFirst("http://", "");
                } else if (url.contains("https://")) {
                    externalURL = url.replaceFirst("https://", "");
                }
                String startURL = ((WebViewActivity)getActivity()).getStartUrl();
                Uri startUri = Uri.parse(startURL);
                if(startURL.contains("http://")) {
                    startURL = startURL.replaceFirst("http://", "");
                } else if (startURL.contains("https://")) {
                    startURL = startURL.replaceFirst("https://", "");
                }
                //Trace-inspelningar öppnas i en egen flik via WebViewFragment
                if(externalURL.contains("/Trace/Trace/")) {
                    ((WebViewActivity)getActivity()).addTab("Inspelning", false);
                    ((WebViewActivity)getActivity()).pagerAdapter.addReplayFragment(url);
                    return true;
                }
                //för fildelning i pyramid. fordetta öppnas av WebViewFragment
                else if(externalURL.contains("/File/Show/")){
                    ((WebViewActivity)getActivity()).addTab("Web", false);
                    ((WebViewActivity)getActivity()).pagerAdapter.addReplayFragment(url);
                    return true;
                }
                else if(!externalURL.toLowerCase().contains(startURL) && !externalURL.toLowerCase().contains("login") && !externalURL.toLowerCase().contains("proxy")){
                    // Links containing "blank" are swallowed without loading. Links on the start
                    // URL's authority fall through to return false and load in the WebView. Any
                    // other link opens in the phone's browser.
                    if(externalURL.contains("blank")) {
                        crashlytics.log("about:blank in ShouldOverrideUrlLoading");
                        return true;
                    }
                    //kollar om den nytilläggda länken (url) tillhör samma domän som startsidan (baseURL)
                    else if(externalURL.contains(startUri.getAuthority()) || externalURL.contains("novaoffice.se")) {

                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
            }
            return false;
        }
        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            if(url.toLowerCase().contains("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, null);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            if(request.getUrl().getPath() != null && !request.isForMainFrame()) {
                if (request.getUrl().getPath().endsWith("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            return null;
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog alertDialog = builder.create();
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle("Ogiltigt SSL-certifikat");
            alertDialog.setMessage("Anslutningen är inte säker, så sidan laddas inte.");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    sslError = true;
                    handler.cancel();
                }});
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stäng",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            splashScreen.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //cancels the webViews queued load if there is any.
            //kollar om telefonens är uppkopplad
            webView.loadUrl("about:blank");
            boolean connected = true;
            try {
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // if no network is available networkInfo will be null, otherwise check if we are connected
                if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected())
                    connected = false;
            } catch (NullPointerException e) {
                crashlytics.log("Connectivity manager = null: " + e);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Sidan kunde inte laddas");
            if (!connected) {
                alertDialog.setMessage("Ingen tillgång till internet. Se till att enheten har tillgång till internet och försök igen.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                splashScreen.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });
            }
            else {
                alertDialog.setMessage("Det gick inte att ansluta just nu, försök igen senare");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                splashScreen.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });
            }
            alertDialog.show();
        }
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                Log.e("onReceivedError",error.toString());
                crashlytics.log(error.toString());
            }
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * The request code is compared in onActivityResult to pick out the file chooser's result among
     * other activity results.
     */
    protected static final int REQUEST_CODE_FILE_PICKER = 51426;
    protected int mRequestCodeFilePicker = REQUEST_CODE_FILE_PICKER;

    /**
     * One callback type delivers a single Uri and the other an array. openFileInput answers any
     * still-pending callback with null before storing new ones, so the page is never left waiting
     * on an old chooser.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * The camera's output target. It is used as the result when the chooser returns no data, which
     * is how a camera capture written to EXTRA_OUTPUT comes back.
     */
    Uri mFileUri;
    public class myWebChromeClient extends WebChromeClient{
        /**
         * Returning true tells the WebView that the app will answer filePathCallback itself. The
         * page's file input waits until that happens. Here the callback is only stored, and the
         * activity is asked for permissions with request code 21 and permisionIntent 1. Camera is
         * always requested, and storage write only below Android 10.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            filePathCallbackHolder = filePathCallback;
            ((WebViewActivity)getActivity()).permisionIntent = 1;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String[] permission = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ((WebViewActivity) getActivity()).requestAppPermissions(
                        permission,
                        "Pyramid PhoneEdition behöver rättigheter för att använda kameran.",
                        21);
            }
            else {
                String[] permission = {Manifest.permission.CAMERA};
                ((WebViewActivity) getActivity()).requestAppPermissions(
                        permission,
                        "Pyramid PhoneEdition behöver rättigheter för att använda kameran.",
                        21);
            }

            return true;
        }

        /**
         * Permissions are requested with code 22, but the answer is decided at once from the
         * current grant. On the first prompt, before the user has granted location, the origin is
         * refused; later prompts, after the grant, are allowed. The false last argument stops
         * WebView from remembering the decision itself. Only allowed origins are stored through
         * GeolocationPermissions.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);

            ((WebViewActivity)getActivity()).permisionIntent = 3;
            String[] permissions={ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ((WebViewActivity)getActivity()).requestAppPermissions(permissions, "Pyramid PhoneEdition behöver rättigheter för att välja position", 22);

            // only the start host gets the location, and only once the user has let the app have it
            boolean allow = isStartHost(Uri.parse(origin).getHost()) && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            callback.invoke(origin, allow, false);
            if (allow)
                GeolocationPermissions.getInstance().allow(origin);
        }
    }
    /**
     * Falls back to "Title" for non-content URIs, for an empty cursor, or when the query fails.
     * For content URIs it reads DISPLAY_NAME and drops ".png". Example: photo.png becomes photo,
     * while a name that contains png without that extension is kept as is.
     */
    public String getFileName(Uri uri) {
        //Hanterar filnamnen null med istället filnamnet "title"
        String result = "Title";
        try {
            if (Objects.equals(uri.getScheme(), "content")) {
                try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
                    if(cursor == null)
                        return result;
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        if(result.contains("png")) {
                            result = result.replace(".png","");
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            crashlytics.log("getFileName: " + e);
        }
        return result;
    }
    //Komprimerar bilden om den är mer än 10mb och returnerar bilden komprimerad.
    public Bitmap compressImage(Uri imageUri, String mimeType) throws FileNotFoundException {
        // The threshold is on getByteCount, meaning decoded pixel memory rather than file size.
        // Example: 4000×3000 at 4 bytes per pixel is 48,000,000 bytes, and 48,000,000 / 10,000,000
        // = 4 by integer division, giving quality 100/4 = 25. Values just at or above the
        // threshold give 1 and quality 100. The compressed bytes are decoded again, so the caller
        // still receives a Bitmap. For PNG the quality value is ignored by Bitmap.compress.
        InputStream fileInputStream =
                getActivity().getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap.getByteCount() >= 10000000) {
            int qualityPercent = 100 / (bitmap.getByteCount() / 10000000);
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            if(mimeType.contains("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, qualityPercent, baos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, qualityPercent, baos);
            }
            byte[] bm = baos.toByteArray();
            Bitmap decoded = BitmapFactory.decodeByteArray(bm, 0, bm.length);
            return decoded;
        } else {
            return bitmap;
        }
    }
    /**
     * insertImage writes the bitmap into the MediaStore and returns its content URI as a string. A
     * null path, whether from the insert or from the caught exception, becomes a null Uri, which
     * onActivityResult replaces with the picked file's own URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage, String name) {
        String path = null;
        try {
            path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, name, "image");
        } catch (NullPointerException e){}
        return path == null ? null : Uri.parse(path);
    }
    //Metod som tar ut datan(mime typen) av filen som görs om till en bild.
    public String getMimeTypeOfFileFromUri(Uri uri) throws FileNotFoundException {
        // inJustDecodeBounds reads only the image header, so no pixels are allocated. outMimeType
        // stays null for content that isn't a decodable image, such as a PDF, and onActivityResult
        // then treats the file as a non-image.
        InputStream fileInputStream =
                getActivity().getContentResolver().openInputStream(uri);
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fileInputStream, null, bfo);
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String mimeType = bfo.outMimeType;
        return mimeType;
    }
    /**
     * Builds a chooser over two sources: a get-content picker for any type, and a camera capture
     * added as an initial intent. The Documents folder is created when missing. If that creation
     * fails, the method returns before the chooser starts.
     */
    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond)
            throws IOException {
        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = fileUploadCallbackFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = fileUploadCallbackSecond;

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");
        File storageDirectory = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOCUMENTS);
        Uri path = null;
        // Reads as: if the folder exists, go on; otherwise go on only when mkdir succeeds.
        if (!storageDirectory.exists()?
                !storageDirectory.mkdir():false) {
            crashlytics.log("Couldn't create folder: openFileInput");
            return;
        }
        //Devices with scoped storage (API 29+) get a MediaStore uri, older ones a temp file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the capture target is a new MediaStore row in Pictures
            // named name.jpg. Older versions get a temp file in Documents instead. A failed insert
            // leaves path null.
            ContentResolver contentResolver = getActivity().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "name.jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            path = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        else {
            File tempFile = File.createTempFile("tempFile",null,storageDirectory);
            path = Uri.fromFile(tempFile);
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);

        mFileUri = path;

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Välj en åtgärd");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        // Fragment.startActivityForResult throws when the fragment isn't attached, so the chooser
        // only starts while it is added.
        if (isAdded()) {
            startActivityForResult(chooserIntent, mRequestCodeFilePicker);
        }
    }
    /**
     * A successful single-Uri pick gets the intent's data, or mFileUri when the camera answered
     * without data. For the array callback, the first URI is checked. Images are recompressed and
     * stored in the MediaStore, while other files are passed through. Example: a picked JPEG
     * yields the new MediaStore URI, and a PDF yields its own URI. A cancelled chooser answers
     * whichever callback is pending with null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == mRequestCodeFilePicker) {
            if (resultCode == Activity.RESULT_OK) {
                if (mFileUploadCallbackFirst != null) {
                    if(intent != null && intent.getDataString() != null) {
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    } else {
                        mFileUploadCallbackFirst.onReceiveValue(mFileUri);
                    }
                } else if (mFileUploadCallbackSecond != null) {
                    Uri[] path = null;
                    //kollar om den fått något sammanlänkade filen av samma format som den ska vara
                    try {
                        if(intent != null && intent.getDataString() != null) {
                            path = new Uri[]{Uri.parse(intent.getDataString())};
                        } else {
                            //Den kollar om det global pathen finns, sätter dessa till döda pathen
                            if (mFileUri != null) {
                                path = new Uri[]{mFileUri};
                            } else {
                                //Inget path än, sätter pathen till null.
                                path = null;
                            }
                        }
                    } catch (Exception e) {
                        //Error uppkom när den försökte göra pathen, sätter den till null för säkerhetsskull.
                        path = null;
                    }
                    // Starts as an empty array, so if compressImage can't open the image the page
                    // receives an empty selection rather than null.
                    Uri[] finalpath = new Uri[0];
                    Uri firstPath;
                    //Om pathen inte är null, hittar den pathen via index noll i pathen
                    if (path != null) {
                        firstPath = path[0];
                    } else {
                        //Gör en blank path om den inte hittar en path.
                        firstPath = Uri.parse("");
                    }
                    boolean image = false;
                    String type = "";
                    try {
                        type = getMimeTypeOfFileFromUri(firstPath);
                        if(type != null)
                            image = type.contains("image");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if(image) {
                        try {
                            Bitmap bitmap = compressImage(firstPath, type);
                            String title = this.getFileName(firstPath);
                            Uri compressed = getImageUri(getContext(), bitmap, title);
                            // without room in the media store the picked file itself is sent
                            finalpath = new Uri[]{compressed != null ? compressed : firstPath};
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        finalpath = new Uri[]{firstPath};
                    }
                    //Returnerar allt
                    mFileUploadCallbackSecond.onReceiveValue(finalpath);
                    mFileUploadCallbackSecond = null;
                }
            } else {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                }
                else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    /**
     * Decides whether windowOpen keeps a link in the app. A parseable URL with an empty host, as
     * with a file: URL, returns true. A string that doesn't parse, such as a bare relative path,
     * is logged and goes through the checks below. Example: with a start URL whose path is
     * /pyramid/, the link /pyramid/File/7 is kept by the last check. A start URL that isn't a
     * valid URL throws out of the method.
     */
    public boolean openInApp(String url) throws MalformedURLException {
        String startURL = ((WebViewActivity)getActivity()).getStartUrl().toLowerCase();
        URL startu = new URL(startURL);
        //en länk utan värd öppnas i appen
        try {
            URL surl = new URL(url);
            if(surl.getHost() == null || surl.getHost().isEmpty())
                return true;
        } catch (MalformedURLException e) {
            crashlytics.log(e.toString());
        }
        //Ta bort http / https
        String exturl = startURL;
        // Unlike shouldOverrideUrlLoading, this uses replace, which strips every occurrence of the
        // scheme text, not just the first.
        if (startURL.contains("http://"))
            exturl = startURL.replace("http://", "");
        else
            exturl = startURL.replace("https://", "");

        //Här öppnas länken i appen
        if (url.toLowerCase().contains(exturl)) {
            return true;
        }
        if (url.toLowerCase().contains("login")) {
            return true;
        }
        if (url.toLowerCase().contains("proxy")) {
            return true;
        }
        if (url.toLowerCase().contains("/trace")) {
            return true;
        }
        if(startu.getPath().length() > 1 && url.contains(startu.getPath())) {
            return true;
        }
        //Om det inte funkar:
        return false;
    }
    public class NativeInterface {
        @JavascriptInterface
        public void findElement(String html) {
            if (html.contains("ppedlg-phlogin")) {
                if(((WebViewActivity) getActivity()).fab != null) {
                    ((WebViewActivity) getActivity()).ShowFab();
                }
                // the user name is passed as a quoted JS string literal
                final String script = "document.getElementsByClassName('ppe-login-sign')[0].value = "
                        + JSONObject.quote(String.valueOf(((WebViewActivity)getActivity()).getUserName())) + ";";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // evaluateJavascript exists from KitKat on; older versions run the same
                        // script as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(script, null);
                        } else {
                            webView.loadUrl("javascript: " + script);
                        }
                    }
                });
            } else {
                if (((WebViewActivity) getActivity()).fab != null)
                    ((WebViewActivity) getActivity()).HideFab();
            }
        }
        @JavascriptInterface
        public void findElementHomePage(String html) {
            // On the home page, or while the fab is visible, back sends the app to the background.
            // Otherwise the WebView goes one page back on the UI thread. Unlike the other methods,
            // this one reads fab without a null check.
            if (html.contains("ppedlg-phhome") || ((WebViewActivity) getActivity()).fab.getVisibility() == View.VISIBLE) {
                getActivity().moveTaskToBack(true);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.goBack();
                    }
                });
            }
        }
        @JavascriptInterface
        public void loginDone() {
            if(((WebViewActivity) getActivity()).fab != null) {
                ((WebViewActivity) getActivity()).HideFab();
            }
        }
        /**
         * The nova build reloads the start URL. The other build shows the fab and marks login as
         * needed. Both reset the activity's theme color afterwards.
         */
        @JavascriptInterface
        public void logoutDone() {
            if(getResources().getBoolean(R.bool.is_nova)) {
                webView.post(new Runnable() {
                   @Override
                   public void run() {
                       webView.loadUrl(((WebViewActivity)getActivity()).getStartUrl());
                   }
               });
            } else {
                if (((WebViewActivity) getActivity()).fab != null) {
                    ((WebViewActivity) getActivity()).ShowFab();
                }
                login = true;
            }
            ((WebViewActivity)getActivity()).resetThemeColor();
        }
        @JavascriptInterface
        public void setThemeColor(final String[] colors){
            ((WebViewActivity)getActivity()).setThemeColor(colors);
        }
        /**
         * The page passes [dialogId, signature, name, date]. A non-numeric id throws
         * NumberFormatException, and fewer than four entries throw ArrayIndexOutOfBoundsException,
         * before any dialog opens. The stored id comes back through sendSignature.
         */
        @JavascriptInterface
        public void startSignature(String[] value) {
            FragmentManager manager = getFragmentManager();
            dialogId = Integer.parseInt(value[0]);
            SignDialog dialog = new SignDialog();
            dialog.signature = value[1];
            dialog.name = value[2];
            dialog.date = value[3];
            dialog.show(manager, "dialog");
        }
        @JavascriptInterface
        public void startScan(String key, String expectedValue) {
            FragmentManager manager = getFragmentManager();
            // The key and expected value go to the scan dialog, and scanResult later reports the
            // outcome to the page.
            ScanDialog dialog = new ScanDialog(key, expectedValue);
            dialog.show(manager, "scandialog");
        }
        public void objCon(Object[] args) {
            Log.e("obj", "Används");
        }
        @JavascriptInterface
        public void requestAppInformation() {
            // scancodeauthstatus goes into the script as a bare JavaScript boolean, true only
            // while camera permission is granted.
            String capabilities = "false";
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capabilities = "true"; // the value of the key scancodeauthstatus
            }
            try {
                final String scancodeauthstatus = capabilities;

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String version = getResources().getString(R.string.app_version);
                        if (getResources().getBoolean(R.bool.is_nova)) {
                            version = getResources().getString(R.string.app_version_nova);
                        }
                        String OS = Build.VERSION.RELEASE;
                        // Example of what the page receives:
                        // {"app":"phone","capabilities":{"scancodesupported":true,"signatureavailable":true,"scancodeauthstatus":false},"os":"Android
                        // (13)","version":"<app_version>"}. The nova build reports
                        // app_version_nova instead.
                        String script = "try {\n" +
                                "Pyramid.NativeApp.sendAppInformation({\n" +
                                "  \"app\" : \"phone\",\n" +
                                "" +
                                "    \"capabilities\" : {\n" +
                                "    \"scancodesupported\" : true,\n" +
                                "    \"signatureavailable\" : true,\n" +
                                "    \"scancodeauthstatus\" : " + scancodeauthstatus + "\n  " +
                                "    },\n" +
                                "      \"os\" : \"Android (" + OS + ")\",\n" +
                                "      \"version\" : \"" + version + "\"\n" +
                                "     });\n" +
                                " } catch (e) {}\n";
                        webView.evaluateJavascript(script, null);
                    }
                });

            } catch(Exception e) {
                crashlytics.log(e.toString());
            }
        }
        @JavascriptInterface
        public String getVersion() {
            String version = getResources().getString(R.string.app_version);
            if(getResources().getBoolean(R.bool.is_nova)) {
                version = getResources().getString(R.string.app_version_nova);
            }
            return version;
        }
        //Returns the username and password in a format the javascript file can read
        @JavascriptInterface
        public String getCredentials() {
            // Returns a JSON string. Sign and Pass appear only when the current page's host is the
            // start host. JSONObject.put with a null value drops the key, so a missing user name
            // leaves out Sign. Any exception stops the filling but still returns what was put so
            // far, at worst "{}". DevApp is the string "false", not a boolean.
            String deviceName = ""; String deviceModel = "";
            JSONObject credentials = new JSONObject();
            try {
                // the stored login goes only to a page on the start host
                if (isStartHost(pageHost)) {
                    credentials.put("Sign", ((WebViewActivity) getActivity()).getUserName());
                    credentials.put("Pass", ((WebViewActivity) getActivity()).getPassword());
                }
                credentials.put("NotificationId", ((WebViewActivity) getActivity()).getFireBaseId());
                deviceName = Settings.Secure.getString(getActivity().getContentResolver(), "bluetooth_name");
                credentials.put("DeviceName", deviceName);
                deviceModel = DeviceName.getDeviceName();
                credentials.put("DeviceModel", deviceModel);
                credentials.put("DevApp", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return credentials.toString();
        }
        @JavascriptInterface
        public Object getStartArguments() throws JSONException {
            // Same shape as UrlStart's arguments but returned to the caller. A null path or
            // fragment leaves out its key instead of sending "null".
            if(customStartUri != null) {
                JSONObject startArguments = new JSONObject();
                startArguments.put("path", customStartUri.getPath());
                startArguments.put("arguments", queryArguments(customStartUri));
                startArguments.put("fragment", customStartUri.getFragment());
                return startArguments.toString();
            }
            return "{}";
        }
        @JavascriptInterface
        public void windowOpen(final String string, final String target) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                            //kollart att den är extern, skall gå direkt till Chrome ELLER öppnas i inappläsare vet ej
                        if (openInApp(string) == true) {
                            URL url = null;
                            try {
                                URL cUrl = new URL(((WebViewActivity)getActivity()).pagerAdapter.getMainFragment().webView.getUrl());
                                boolean valid = true;
                                try {
                                    url = new URL(string);
                                } catch (MalformedURLException e) {
                                    valid = false;
                                }
                                if (!valid) {
                                    url = new URL(cUrl.getProtocol(), cUrl.getHost(), cUrl.getPort(), string);
                                }
                                // A URL whose text lacks "http" is rebuilt with https when the
                                // current page uses https, and with http otherwise, keeping host,
                                // port and file.
                                if (!url.toString().contains("http") && cUrl.toString().contains("https")) {
                                    url = new URL("https", url.getHost(), url.getPort(), url.getFile());
                                } else if (!url.toString().contains("http")) {
                                    url = new URL("http", url.getHost(), url.getPort(), url.getFile());
                                }
                            } catch (MalformedURLException e) {
                                crashlytics.log(e.toString());
                            }

                            String urlString = string;
                            if(url != null) {
                                urlString = url.toString();
                            }
                            //Permision 2 = Download,
                            ((WebViewActivity)getActivity()).permisionIntent = 2;
                            ((WebViewActivity)getActivity()).dlUrl = urlString;
                            //If API is less than 30 request permission, if above this one do not require permissions
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                ((WebViewActivity)getActivity()).requestAppPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        "Pyramid PhoneEdition behöver rättigheter för att kunna spara filer på enheten.",
                                        20);
                            } else {
                                ((WebViewActivity)getActivity()).requestAppPermissions(
                                        new String[0],
                                        "Pyramid PhoneEdition behöver rättigheter för att kunna spara filer på enheten.",
                                        20);

                            }
                        }
                        else {
                            String url = string;
                            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                url = "http://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    //An interface used for javascript
    public class AppInterface {
        /**
         * Gets a Microsoft token for the page through MSAL. An http start URL is refused at once:
         * the page gets a failure, and the user gets a dialog that can open the URL settings.
         * Otherwise the JSON is read, a config file is written, and the client app is created,
         * which continues in loadAccount. Any missing field or write error ends in
         * evaluateFailure.
         */
        @JavascriptInterface
        public void invokeAction(String action, String json) {
            if(((WebViewActivity) requireActivity()).getStartUrl().toLowerCase().contains("http://")) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(requireContext())
                                .setTitle("Url Fel")
                                .setMessage("Microsoft authenticator kräver https:// och nuvarande url använder http://,\n\nSe över inteställningarna och försök igen")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        UrlInputDialog urlInputDialog = new UrlInputDialog(requireActivity());
                                        urlInputDialog.setCanceledOnTouchOutside(true);
                                        urlInputDialog.show();
                                        dialog.dismiss();
                                    }})
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });
                evaluateFailure("Using http");
                return;
            }
            // Expected input: {"handle":…,
            // "info":{"clientId","mex_id","tenant","scopes":[…],"api_scope","userName"}}. This
            // parse sits outside the try block, so malformed JSON throws out of the bridge method.
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(json);
            Log.e("invoke action", action);
            try {
                // Only one handle is kept. A second invokeAction before the first finishes
                // replaces it, and both results then go to the newer handle.
                mhandle = jsonObject.getAsJsonPrimitive("handle").getAsString();
                JsonObject innerObject = jsonObject.getAsJsonObject("info");
                String clientID = innerObject.get("clientId").getAsString();
                String mex_id = innerObject.get("mex_id").getAsString();
                String tenant = innerObject.get("tenant").getAsString();
                JsonArray jsonArrayscope = innerObject.getAsJsonArray("scopes");

                String[] scopes = new String[jsonArrayscope.size()];
                for(int i=0;i<jsonArrayscope.size();i++) {
                    scopes[i] = jsonArrayscope.get(i).getAsString();
                }
                String apiscope = innerObject.get("api_scope").getAsString();
                String[] apiScope = {apiscope};
                final String finalUserName = innerObject.get("userName").getAsString();

                // The tenant value's raw path, including its leading slash, becomes tenant_id in
                // the config.
                URI uri = URI.create(tenant);

                // account_mode MULTIPLE matches createMultipleAccountPublicClientApplication
                // below, which requires a multiple-account config. The redirect_uri path comes
                // from the debug or release string resource, chosen by is_debug.
                String MSALConfigFile = "{\n" +
                        "  \"client_id\" : \"" + clientID + "\",\n" +
                        "  \"authorization_user_agent\" : \"DEFAULT\",\n" +
                        "  \"redirect_uri\" : \"msauth://se.caltetec.pyramidphoneedition/"+(getResources().getBoolean(R.bool.is_debug)?getString(R.string.redirect_uri_debug):getString(R.string.redirect_uri_release2))+"\",\n" +
                        "  \"account_mode\" : \"MULTIPLE\",\n" +
                        "  \"broker_redirect_uri_registered\": true,\n" +
                        "" +
                        "  \"authorities\" : [\n" +
                        "    {\n" +
                        "      \"type\": \"AAD\",\n" +
                        "      \"audience\": {\n" +
                        "        \"type\": \"AzureADMyOrg\",\n" +
                        "        \"tenant_id\": \"" + uri.getRawPath() + "\"\n" +
                        "\n" +
                        "      }\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
                // MSAL reads its configuration from a File, so the JSON is written to
                // download/jsonfile.json in app storage. It is deleted once the client app reports
                // it was created.
                File dir = new File(requireContext().getFilesDir(), "download");
                if(!dir.exists()) {
                     dir.mkdir();
                }
                final File f = new File(dir, "jsonfile.json");

                FileOutputStream os = new FileOutputStream(f);
                os.write(MSALConfigFile.getBytes());
                os.flush();
                os.close();


                PublicClientApplication.createMultipleAccountPublicClientApplication(requireActivity(),
                        f,
                        new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                            @Override
                            public void onCreated(IMultipleAccountPublicClientApplication application) {
                                f.delete();
                                mMultipleAccountApp = application;
                                loadAccount(apiScope, finalUserName);
                            }
                            @Override
                            public void onError(MsalException exception) {
                                crashlytics.log("Microsoft authentication: " + exception);
                                evaluateFailure("Microsoft authentication: createMultipleAccountPublicClientApplication");
                            }
                        });
            } catch (Exception e) {
                crashlytics.log("Microsoft authentication: " + e);
                evaluateFailure("Microsoft authentication: createMultipleAccountPublicClientApplication");
            }
        }
        /**
         * With no signed-in accounts, the user signs in interactively, with username as the login
         * hint. Each cached account whose name matches ignoring case gets its own silent token
         * request. If none matches, it falls back to interactive sign-in.
         */
        private void loadAccount(String[] apiscope, String username) {
            mMultipleAccountApp.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
                @Override
                public void onTaskCompleted(final List<IAccount> result) {
                    if (result.isEmpty()) {
                        // No accounts signed in
                        mMultipleAccountApp.acquireToken(
                                requireActivity(),
                                apiscope,
                                username,
                                getAuthInteractiveCallback()
                        );
                    } else {
                        boolean canUseUser = false;
                        for (final IAccount account : result) {
                            if (account.getUsername().equalsIgnoreCase(username)) {
                                canUseUser = true;
                                mMultipleAccountApp.acquireTokenSilentAsync(apiscope,
                                        account,
                                        account.getAuthority(),
                                        new SilentAuthenticationCallback() {
                                            @Override
                                            public void onSuccess(IAuthenticationResult authenticationResult) {
                                                evaluateSuccess(authenticationResult.getAccessToken());
                                            }

                                            @Override
                                            public void onError(MsalException exception) {
                                                crashlytics.log("Microsoft authentication: " + exception);
                                                evaluateFailure("Microsoft authentication: mMultipleAccountApp.acquireTokenSilentAsync()");
                                            }
                                        });
                            }
                        }
                        if (!canUseUser) {
                            mMultipleAccountApp.acquireToken(
                                    requireActivity(),
                                    apiscope,
                                    username,
                                    getAuthInteractiveCallback()
                            );
                        }
                    }
                }
                @Override
                public void onError(MsalException exception) {
                    crashlytics.log("Microsoft authentication: " + exception);
                    evaluateFailure("Microsoft authentication: mMultipleAccountApp.getAccounts");
                }
            });
        }

        /**
         * Success records the account and sends the token to the page. Errors and cancellation
         * both end in evaluateFailure, so the page always receives a result.
         */
        private AuthenticationCallback getAuthInteractiveCallback() {
            return new AuthenticationCallback() {
                @Override
                public void onSuccess(IAuthenticationResult authenticationResult) {
                    /* Successfully got a token, use it to call a protected resource - MSGraph */
                    mAccount = authenticationResult.getAccount();
                    evaluateSuccess(authenticationResult.getAccessToken());
                }
                @Override
                public void onError(MsalException exception) {
                    /* Failed to acquireToken */
                    crashlytics.log("Microsoft authentication: " + exception);
                    evaluateFailure("Microsoft authentication: Failed to acquireToken");
                    if (exception instanceof MsalClientException) {
                        /* Exception inside MSAL, more info inside MsalError.java */
                    } else if (exception instanceof MsalServiceException) {
                        /* Exception when communicating with the STS, likely config issue */
                    }
                }
                @Override
                public void onCancel() {
                    /* User canceled the authentication */
                    crashlytics.log("Microsoft authentication: Canceled");
                    evaluateFailure("Microsoft authentication: onCancel");
                }
            };
        }
    }

    /**
     * Example: handle h1 and token abc give Pyramid.NativeApp.msalGetTokenResult('h1',null,'abc').
     * runOnUiThread is used because MSAL and bridge callbacks may arrive off the UI thread.
     */
    public void evaluateSuccess(String inputToken) {
        final String results = "Pyramid.NativeApp.msalGetTokenResult('" + mhandle + "',null,'" + inputToken + "');";
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(results, null);
            }
        });
    }
    public void evaluateFailure(String code) {
        // The http check can fail before any handle is parsed, so a fixed default handle keeps the
        // page call well formed.
        if(mhandle == null) {
            mhandle = "msalHandle1";
        }
        // Example: evaluateFailure("Using http") with no handle gives
        // msalGetTokenResult('msalHandle1', {code: -1, reason: 'Using http'}, ''). The empty third
        // argument takes the place of a token.
        String results = String.format("Pyramid.NativeApp.msalGetTokenResult('%s', {code: %s, reason: '%s'}, '');",
                mhandle, "-1", code);
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(results, null);
                // Sends queued crash reports right after a sign-in failure is passed to the page.
                crashlytics.sendUnsentReports();
            }
        });
    }

    /**
     * Removes only session cookies, keeping persistent ones. The null callback means no notice on
     * completion, and flush writes the cookie store to disk.
     */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The opposite of removeSplashscreen; the two always swap the same pair of views.
     */
    public void showSplashscreen() {
        splashScreen.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    //Removes the splashscreen after it has been shown
    public void removeSplashscreen() {
        splashScreen.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
