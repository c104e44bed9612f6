/*
 * Hosts the app's web pages in a tab pager whose first page is always the main web view fragment;
 * extra pages are added for opened links and removed again with the back key. Tabs in the
 * TabLayout, titles and fragments in MyPagerAdapter are kept in step by index. The activity also
 * stores settings in SharedPreferences, runs runtime permission requests, and resumes the pending
 * action selected by permisionIntent once they are granted. Dialogs and fragments call back into
 * its public methods for settings, the settings button and theme colours.
 */
package se.caltetec.pyramidphoneedition;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any tab is added, because addTab writes titles into it.
     */
    MyPagerAdapter pagerAdapter;
    CustomViewPager viewPager;
    TabLayout tabLayout;
    public Uri customStartUri;
    public FirebaseCrashlytics crashlytics;
    private UrlInputDialog dialog;
    FloatingActionButton fab;
    /**
     * Chooses what startIntentAfterPermission does: 1 opens the file chooser, 2 opens dlUrl in a
     * new tab, any other value does nothing.
     */
    public int permisionIntent = 0;
    public String signature="";
    public String dlUrl;
    public static final String TAG = "WEBVIEWACTIVITY";

    /**
     * Holds its own fragment list; index 0 must stay the main web view fragment, since
     * getMainFragment casts it.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> tabTitles = new ArrayList<>();
        /**
         * Returned by getCount; it must match the number of fragments or the pager reads past the
         * list.
         */
        int mNumOfTabs = 0;

        private List<Fragment> myFragments = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MainWebViewFragment getMainFragment(){
            return  (MainWebViewFragment) myFragments.get(0);
        }

        /**
         * Position and title are not used; it always appends a new main web view fragment.
         */
        public void addFragment(int position, String title) {
            mNumOfTabs++;
            myFragments.add(MainWebViewFragment.newInstance(true));
        }
        /**
         * Hides the tab bar once only the main page is left. The removed fragment is no longer in
         * myFragments, so getItemPosition returns POSITION_NONE for it and the pager drops it on
         * notifyDataSetChanged.
         */
        public void removeFragment(int position) {
            myFragments.remove(position);
            mNumOfTabs--;
            if (mNumOfTabs == 1) tabLayout.setVisibility(View.GONE);
            notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            tabTitles.remove(position);
            tabLayout.removeTabAt(position);
            notifyDataSetChanged();
        }

        public void addTabPage(String title) {
            tabTitles.add(title);
            notifyDataSetChanged();
        }

        public void addReplayFragment(String url) {
            mNumOfTabs++;
            // The tab bar is shown once there are two pages and stays hidden while only the main
            // page exists.
            if (mNumOfTabs == 2) tabLayout.setVisibility(View.VISIBLE);
            myFragments.add(SecondTabFragment.newInstance(url));

            notifyDataSetChanged();
            // Jumps to the new last page; the tab at that index must already be added through
            // addTab, or getTabAt returns null.
            viewPager.setCurrentItem(mNumOfTabs-1);
            tabLayout.getTabAt(mNumOfTabs-1).select();
            notifyDataSetChanged();
        }

        /**
         * After a recreation the pager shows the fragment it restored: that one takes the page's
         * place, with the link the activity was started with.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Keeps the list pointing at the fragment the pager actually shows, so getMainFragment
            // and getItemPosition find it.
            myFragments.set(position, fragment);
            if (position == 0) getMainFragment().customStartUri = customStartUri;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return myFragments.get(position);
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public int getItemPosition(Object object) {
            // Unknown fragments report POSITION_NONE, which makes the pager discard them; the
            // others keep their list index.
            int index = myFragments.indexOf (object);
            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Hämtar länk om sådan existerar
        try {
            if (getIntent() != null) {
                // The data of the launching intent is the link the main page should open; it is
                // null when started without one.
                customStartUri = getIntent().getData();
            }
        }catch (NullPointerException e){
        }

        setContentView(R.layout.activity_web_view);
        FirebaseApp.initializeApp(this);
        crashlytics= FirebaseCrashlytics.getInstance();

        getSupportActionBar().hide(); // hide the action bar

        fab = findViewById(R.id.settings_fab);

        // The settings button is shown only when the is_nova flag is false.
        if (!getResources().getBoolean(R.bool.is_nova)) {
            fab.setVisibility(View.VISIBLE);
        }

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.viewpager);

        viewPager.setPagingEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading is stopped before the settings dialog opens over the page.
                pagerAdapter.getMainFragment().stopLoad();
                dialog = new UrlInputDialog(WebViewActivity.this);
                dialog.show();
            }
        });

        //creating our adapter
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        // create tab here
        addTab("Web", true);

        //add the tabs to the fragments and title arrays
        pagerAdapter.addFragment(0, "Web");

        //adding the adapter to pager view
        viewPager.setAdapter(pagerAdapter);
        // Syncs tab selection with pager swipes; selecting a tab moves the pager in the listener
        // below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));



        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // Passes the start link to the main fragment; instantiateItem sets it again after a
        // recreation.
        pagerAdapter.getMainFragment().customStartUri = customStartUri;
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The RESTART extra is sent by UrlInputDialog after saving new settings; the web view is
        // reinitialised only when it already exists.
        if(intent!= null && intent.getStringExtra("RESTART")!=null) {

            if(pagerAdapter.getMainFragment().webView != null) {
                pagerAdapter.getMainFragment().initWebView();
            }
        }
        if (intent != null) {
            try {
                // A NullPointerException from the fragment, for example when it is not ready, is
                // ignored.
                pagerAdapter.getMainFragment().UrlStart(intent.getData());
            }catch (NullPointerException e){
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports to the application class that this activity is in the foreground; onPause
        // reports the opposite.
        PeApplication.activityStarted();
    }

    @Override
    public void onPause() {
        super.onPause();
        PeApplication.activityStopped();
    }


    @Override
    protected void onDestroy() {
        // Downloaded files are removed each time the activity is destroyed, including on a
        // recreation.
        new CacheManager().deleteDownloadedFiles(this.getApplicationContext());
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Back on the main page is handed to the web view's own back handling; on any other page that
     * page is closed. In both cases the key is consumed; an exception falls back to the default
     * back behaviour.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                if (viewPager.getCurrentItem()==0) {
                    MainWebViewFragment fragment = (MainWebViewFragment) pagerAdapter.getItem(0);
                    fragment.startBackWebView();
                } else {
                    pagerAdapter.removeFragment(viewPager.getCurrentItem());
                    viewPager.getAdapter().notifyDataSetChanged();

                    // notify must hold the viewPager monitor; it wakes a thread waiting on that
                    // object.
                    synchronized (viewPager) {
                        viewPager.notify();
                    }
                }
                return true;
            }
        }
        catch(Exception e){
            return super.onKeyDown(keyCode,event);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionSum=0;
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // permission was granted; for results {0, -1} it is -1.
        for(int grantResult:grantResults)
            permissionSum+=grantResult;
        if(grantResults.length>0 && permissionSum==PackageManager.PERMISSION_GRANTED) {

            startIntentAfterPermission();

        }else{
            String message="";
            // Code 20 is for file storage and 21 for the camera; any other code shows an empty
            // message.
            if (requestCode==20) {
                message = "Utan rättighter kan inga filer sparas på enheten.";
            } else if (requestCode==21) {
                message = "Utan rättighter kan inte kameran användas.";
            }
            Snackbar.make(findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Enable", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // The snackbar action opens this app's system settings page so the
                            // user can grant the permissions there.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    }).show();

        }
    }
    /**
     * Runs the action stored in permisionIntent; the caller must set it, and dlUrl for a link,
     * before asking for permissions. Exceptions are printed and ignored.
     */
    public void startIntentAfterPermission(){
        try {
            if(permisionIntent==1)
                pagerAdapter.getMainFragment().openFileInput(null, pagerAdapter.getMainFragment().filePathCallbackHolder );
            else if(permisionIntent==2){
                addTab("Link", false);
                pagerAdapter.addReplayFragment(dlUrl);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Uses the same sum rule as onRequestPermissionsResult: starting at 0, any denied permission
     * makes the total negative. When all are held the pending action runs at once; otherwise the
     * answer arrives in onRequestPermissionsResult.
     */
    public void requestAppPermissions(final String[] requestedPermissions,final String msg, final int requestCode) {

        boolean shouldShowRequestPermissionRationale=false;
        int permissionCheck=PackageManager.PERMISSION_GRANTED;
        for (String permission:
             requestedPermissions) {
            permissionCheck+=ContextCompat.checkSelfPermission(this, permission);
            shouldShowRequestPermissionRationale=shouldShowRequestPermissionRationale||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,permission);
        }
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            startIntentAfterPermission();
            return;
        }


        // If the system advises a rationale for any permission, the request waits until the user
        // presses the snackbar action.
        if(shouldShowRequestPermissionRationale)
        {
            Snackbar.make(findViewById(android.R.id.content),
                    msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Bevilja", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(WebViewActivity.this,
                                    requestedPermissions,
                                    requestCode);
                        }
                    }).show();
        }else
        {
            ActivityCompat.requestPermissions(this,
                    requestedPermissions,
                    requestCode);
        }
    }

    //metod för att spara userName
    public void saveUserName(String url) {
        // Each setting has its own preference file, with a key equal to the file name.
        SharedPreferences sharedPrefs = getSharedPreferences("USER_NAME", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("USER_NAME", url);
        prefsEditor.apply();
    }

    //metod för att hämta sparad userName
    public String getUserName() {
        String res;
        SharedPreferences sharedPrefs = getSharedPreferences("USER_NAME", MODE_PRIVATE);
        res = sharedPrefs.getString("USER_NAME", "");

        return res;
    }

    //metod för att spara password
    public void savePassword(String url) {
        SharedPreferences sharedPrefs = getSharedPreferences("USER_PASS", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("USER_PASS", url);
        prefsEditor.apply();
    }

    //metod för att hämta sparad password
    public String getPassword() {
        String res;
        SharedPreferences sharedPrefs = getSharedPreferences("USER_PASS", MODE_PRIVATE);
        res = sharedPrefs.getString("USER_PASS", "");

        return res;
    }

    //Metod för att spara start url
    public void saveStartUrl(String url) {
        SharedPreferences sharedPrefs = getSharedPreferences("START_URL", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("START_URL", url);
        prefsEditor.apply();
    }

    public String getStartUrl() {
        String res;
        // When is_nova is true the stored start URL is ignored and a resource URL is used, chosen
        // by is_debug.
        if (getResources().getBoolean(R.bool.is_nova)) {
            String url;
            if (getResources().getBoolean(R.bool.is_debug)) {
                url = getString(R.string.portal_utv_url);
            } else {
                url = getString(R.string.portal_url);
            }

            res = url;
        } else {
            SharedPreferences sharedPrefs = getSharedPreferences("START_URL", MODE_PRIVATE);
            // Returns "" when nothing is stored; UrlInputDialog saves a default in that case.
            res = sharedPrefs.getString("START_URL", "");
        }

        return res;
    }

    public void saveUrl(String url) {
        // Only the build with is_nova false remembers the last visited page.
        if (!getResources().getBoolean(R.bool.is_nova)) {
            SharedPreferences sharedPrefs = getSharedPreferences("WEBVIEW_LASTVISITED", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("LAST_VISITED_URL", url);
            prefsEditor.apply();
        }
    }

    public String getUrl() {
        SharedPreferences sharedPrefs = getSharedPreferences("WEBVIEW_LASTVISITED", MODE_PRIVATE);
        String res = sharedPrefs.getString("LAST_VISITED_URL", "");
        // An empty value or about:blank falls back to the start URL.
        if(res==null||res.isEmpty()||res.equalsIgnoreCase("about:blank"))
            res = getStartUrl();

        return res;
    }

    public String getFireBaseId() {
        SharedPreferences sharedPrefs = getSharedPreferences(MyFirebaseMessagingService.TAG, MODE_PRIVATE);
        String res = sharedPrefs.getString("ID", "");
        // Returns the stored token at once, so a caller may get "" on first use.
        if (res.isEmpty() || res.contains("com.google")) {// Om id saknas eller innehåller com.google hämtas en ny token.
            // The fetch is asynchronous. This call still returns the old value ("" when missing),
            // and the new token, if the fetch succeeds, is visible only to later calls.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task-> {
                if (task.isSuccessful()) {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("ID", task.getResult());
                        editor.apply();
                }
            });
        }
        return res;
    }

    /**
     * Posting to the main looper lets this be called from any thread; when is_nova is true the
     * button stays hidden.
     */
    public void ShowFab() {
        if (!getResources().getBoolean(R.bool.is_nova)) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void HideFab() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Expects three decimal strings for red, green and blue, e.g. {"10", "20", "30"}. A missing
     * element, a null array or a non-numeric value falls back to a fixed colour for the build.
     */
    public void setThemeColor(String[] values) {
        int color = 0;
        try {
            color = Color.rgb(Integer.valueOf(values[0]), Integer.valueOf(values[1]), Integer.valueOf(values[2]));
        } catch(Exception ex) {
            if( getResources().getBoolean(R.bool.is_nova) ) {
                color = Color.parseColor("#533B98");
            } else {
                color = Color.parseColor("#6699cc");
            }
        }

        // Colours both the status bar and the tab bar, while resetThemeColor resets only the
        // status bar.
        getWindow().setStatusBarColor(color);
        tabLayout.setBackgroundColor(color);
    }

    public void resetThemeColor() {
        if( getResources().getBoolean(R.bool.is_nova) ) {
            getWindow().setStatusBarColor(Color.parseColor("#533B98"));
        } else {
            getWindow().setStatusBarColor(Color.parseColor("#6699cc"));
        }
    }

    /**
     * The tab and its adapter title are added together, so tab, title and fragment indexes match
     * for removeFragment.
     */
    public void addTab(String title, boolean phoneEdition) {
        TabLayout.Tab tab = tabLayout.newTab();
        if (phoneEdition)
            tab.setIcon(getResources().getDrawable(R.drawable.ic_icon_phone_edition_90px));
        else
            tab.setIcon(getResources().getDrawable(R.drawable.ic_icon_internet_90px));

        tabLayout.addTab(tab);
        pagerAdapter.addTabPage(title);

    }

}
