/*
 * Settings dialog where the user enters the start URL, user name and password, which are stored
 * through WebViewActivity. Login saves the values, clears the last visited page and restarts
 * WebViewActivity with a RESTART extra. It also offers a cache-clearing button and shows the
 * stored messaging token. The owning activity must be a WebViewActivity, since every action casts
 * to it.
 */
package se.caltetec.pyramidphoneedition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public class UrlInputDialog extends Dialog implements View.OnClickListener {

    EditText urlInput;
    EditText userName;
    EditText password;
    EditText firebaseId;
    TextInputLayout urlInputTl;
    TextInputLayout userNameTl;
    TextInputLayout passwordTl;
    TextView dialogTitle;
    Button loginButton;
    Button clearCacheButton;
    /**
     * Kept to reach the WebViewActivity methods that read and write stored settings.
     */
    Activity activity;

    public UrlInputDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.url_input_dialog);


        urlInput = findViewById(R.id.dialog_url);
        userName = findViewById(R.id.dialog_username);
        password = findViewById(R.id.dialog_password);
        firebaseId=findViewById(R.id.firebase_id);
        urlInputTl = findViewById(R.id.dialog_url_tl);
        userNameTl = findViewById(R.id.dialog_username_tl);
        passwordTl = findViewById(R.id.dialog_password_tl);
        dialogTitle = findViewById(R.id.dialog_title);
        loginButton = findViewById(R.id.dialog_login_button);
        clearCacheButton = findViewById(R.id.dialog_clearCache_button);
        //Defaultvalues
        dialogTitle.setText("Phone Edition Inställningar");
        urlInputTl.setHint("Phone edition url");
        userNameTl.setHint("Signatur");
        passwordTl.setHint("Lösenord");

        // Fields are filled before the default start URL is saved below, so on the first open the
        // URL field shows the earlier, empty value.
        urlInput.setText(((WebViewActivity) activity).getStartUrl());
        userName.setText(((WebViewActivity) activity).getUserName());
        password.setText(((WebViewActivity) activity).getPassword());
        // The development portal is the start URL only while none is stored.
        if (((WebViewActivity) activity).getStartUrl().isEmpty())
            ((WebViewActivity) activity).saveStartUrl("https://portal-dev.example/portal/");

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "";
                //Kollar om URL börjar med http eller https, om inte bygg URL:en så den kan fungera vidare
                if (urlInput.getText().toString().startsWith("http://") || urlInput.getText().toString().startsWith("https://"))
                    url = urlInput.getText().toString();
                else
                    url = "https://" + urlInput.getText().toString();
                ((WebViewActivity) activity).saveUrl("");
                ((WebViewActivity) activity).saveStartUrl(url);
                ((WebViewActivity) activity).saveUserName(userName.getText().toString());
                ((WebViewActivity) activity).savePassword(password.getText().toString());

                // The dialog is dismissed before the activity is started again.
                dismiss();
                Intent intent = new Intent(activity, WebViewActivity.class);
                // This extra is what WebViewActivity.onNewIntent checks to reinitialise the web
                // view.
                intent.putExtra("RESTART", "RESTART");
                activity.startActivity(intent);
            }
        });

        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCache();
            }
        });

        // Reads the same preference file that WebViewActivity.getFireBaseId writes, under the key
        // "ID".
        SharedPreferences sharedPreferences=getContext().getSharedPreferences(MyFirebaseMessagingService.TAG,Context.MODE_PRIVATE);
        // The fallback text is shown when no token has been stored yet.
        String id=sharedPreferences.getString("ID","Inget token hämtades.");
        firebaseId.setText(id);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Deletes both web view databases, clears the main web view cache, then removes downloaded
     * files.
     */
    public void clearCache(){
        WebViewActivity wvActivity = ((WebViewActivity)activity);
        wvActivity.deleteDatabase("webview.db");
        wvActivity.deleteDatabase("webviewCache.db");
        try {
            // A NullPointerException here, when the main fragment or its web view is not yet
            // there, is ignored so the file removal below still runs.
            wvActivity.pagerAdapter.getMainFragment().webView.clearCache(true);
        }catch (NullPointerException e){
        }
        new CacheManager().deleteDownloadedFiles(wvActivity);
    }
}
