/*
 * Main screen that runs Google Drive sign-in, applies the theme and hosts four bottom-navigation
 * fragments. On start it applies the saved theme, then either restores a stored account and runs a
 * background connection check, or leaves the login header visible. The login button leads through
 * the GET_ACCOUNTS permission and the account chooser to an interactive TrashCheckTask. That task
 * lists trashed Drive files as a test. On success showLoginSuccess slides the header away and
 * applyAccount stores the account and schedules the daily cleanup. The shared credential,
 * accountName, loginLayoutHeight and fragment fields tie these steps together.
 */
package it.galremex.empty;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import pub.devrel.easypermissions.EasyPermissions;

import it.galremex.empty.fragments.AboutFragment;
import it.galremex.empty.fragments.HomeFragment;
import it.galremex.empty.fragments.ManualCleanFragment;
import it.galremex.empty.fragments.SettingsFragment;
import it.galremex.empty.service.AlarmScheduler;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Drive scopes requested for the OAuth credential that every TrashCheckTask uses.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.metadata", "https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.file"};

    Context context = this;
    Activity activity = this;
    View mainLayout, decorView;
    RelativeLayout loginLayout;
    String accountName = null;
    SharedPreferences preferences;
    /**
     * Placeholder until the posted runnable in onCreate measures the header. Moving the header up
     * by this amount hides it above the screen.
     */
    int loginLayoutHeight = 10000;
    GoogleAccountCredential credential;
    Button loginButton;
    /**
     * -1 means no theme has been applied yet; applyTheme compares against it to detect a theme
     * switch.
     */
    int selectedTheme = -1;
    MyApp app;

    BottomNavigationView navigationView;

    HomeFragment homeFragment = null;
    ManualCleanFragment manualFragment = null;
    AboutFragment infoFragment = null;
    public SettingsFragment settingsFragment = null;
    /**
     * Navigation bar color saved before the header recolors it, and restored by showLoginSuccess.
     */
    int originalNavBarColor = -1;

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (MyApp) context.getApplicationContext();

        credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mainLayout = findViewById(R.id.main_layout);

        loginLayout = findViewById(R.id.login_layout);
        findViewById(R.id.privacy_policy).setOnClickListener(AppUtils.privacyPolicyListener(context));
        // Posting defers the read until after layout, when getHeight returns the real size instead
        // of 0.
        loginLayout.post(new Runnable() {
            @Override
            public void run() {
                loginLayoutHeight = loginLayout.getHeight();
            }
        });

        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAccount();
            }
        });

        // Apply theme
        String selectedTheme = preferences.getString("themeSelected", "0");
        // This local variable shadows the selectedTheme field. A non-numeric stored value makes
        // parseInt throw.
        applyTheme(selectedTheme != null ? Integer.parseInt(selectedTheme) : 0);

        // Apply account
        String account = preferences.getString("accountName", "");
        // After signOut the stored name is an empty string, so the length check treats it as no
        // account.
        if (account != null && account.length() > 2) {
            // applyAccount must run first because it loads accountName from preferences. The
            // TrashCheckTask(false) constructor then passes that name to the credential.
            applyAccount();
            new TrashCheckTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a stored account the header stays visible, and on API 21+ the navigation bar
            // takes the primary color to match it.
            if (Build.VERSION.SDK_INT >= 21) {
                originalNavBarColor = getWindow().getNavigationBarColor();
                getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");

        // Only the home fragment is created at start; the others are added the first time their
        // tab is selected. Because home always exists, the listener below can call checkPending
        // without a null check.
        showFragment(R.id.home);
        final View homeView = findViewById(R.id.fragment_home);
        final View manualView = findViewById(R.id.fragment_manual);
        final View infoView = findViewById(R.id.fragment_info);
        final View settingsView = findViewById(R.id.fragment_settings);

        navigationView = findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                int id = item.getItemId();
                showFragment(id);

                // Tabs are switched by toggling container visibility instead of replacing
                // fragments, so each fragment keeps its views and state.
                homeView.setVisibility(id == R.id.home ? View.VISIBLE : View.GONE);
                manualView.setVisibility(id == R.id.manual ? View.VISIBLE : View.GONE);
                infoView.setVisibility(id == R.id.info ? View.VISIBLE : View.GONE);
                settingsView.setVisibility(id == R.id.settings ? View.VISIBLE : View.GONE);

                if (id == R.id.home) {
                    homeFragment.checkPending();
                }
                return true;
            }
        });

        // Store installation date
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                recordInstallationDate();
            }
        }.start();

    }

    /**
     * Adds each fragment at most once, into its own container, with a fade animation. Repeat calls
     * and unknown ids change nothing.
     */
    public void showFragment(int id) {
        switch (id) {
            case R.id.home:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                            add(R.id.fragment_home, homeFragment).
                            commit();
                }
                break;
            case R.id.manual:
                if (manualFragment == null) {
                    manualFragment = new ManualCleanFragment();
                    getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                            add(R.id.fragment_manual, manualFragment).
                            commit();
                }
                break;
            case R.id.info:
                if (infoFragment == null) {
                    infoFragment = new AboutFragment();
                    getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                            add(R.id.fragment_info, infoFragment).
                            commit();
                }
                break;
            case R.id.settings:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                    getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                            add(R.id.fragment_settings, settingsFragment).
                            commit();
                }
                break;
        }
    }

    /**
     * Stops the scheduled service and clears the stored account, then drops the login header back
     * in from above over 400 ms. The navigation bar color is saved and recolored only once the
     * animation ends.
     */
    public void signOut() {
        AlarmScheduler.manageService(context, false);
        preferences.edit().putString("accountName", "").apply();

        loginLayout.setY(-loginLayoutHeight);
        loginLayout.animate().
                translationY(0)
                .setDuration(400).
                withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if(Build.VERSION.SDK_INT >= 21) {
                            originalNavBarColor = getWindow().getNavigationBarColor();
                            getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        }
                    }
                }).
                start();
    }

    /**
     * With the permission granted, the chooser returns under request 1000. Otherwise the
     * permission is requested under 1002. Because onPermissionsGranted is empty, the chooser is
     * not opened on its own after a grant.
     */
    private void pickAccount() {
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS)) {
            // Start a dialog from which the user can choose an account
            startActivityForResult(credential.newChooseAccountIntent(), 1000);
        } else {
            Toast.makeText(context, R.string.drive_after_permission_granted, Toast.LENGTH_LONG).show();
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1002, new String[]{Manifest.permission.GET_ACCOUNTS});
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which reports it through onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is the account chooser, 1001 the consent screen launched by an interactive
        // check, and 1010 the one launched by a background check.
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        // The no-argument task keeps interactive true and relies on the account
                        // set on the line above, and it runs on the serial executor.
                        new TrashCheckTask().execute();
                    }
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    // Consent was given during login, so the success animation runs without
                    // repeating the check.
                    showLoginSuccess();
                }
                break;
            case 1010:
                if (resultCode == RESULT_OK) {
                    if (homeFragment != null) {
                        homeFragment.setAuthPrompt(false);
                    }
                }
                break;
        }
    }

    public void checkConnection() {
        new TrashCheckTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chains three animations: the icon shrinks, then swaps to the done image and fades out, then
     * the header slides up by its height. Only after the last step does applyAccount run and the
     * icon reset, so a later signOut shows it in its original state.
     */
    private void showLoginSuccess() {

        final ImageView icon = findViewById(R.id.icon_login);
        icon.animate().scaleX(0f).scaleY(0f).setDuration(350).withEndAction(new Runnable() {
            @Override
            public void run() {
                icon.setImageResource(R.drawable.icon_login_done);
                icon.animate().scaleX(0.4f).scaleY(0.4f).alpha(0).setDuration(350).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 21) {
                            getWindow().setNavigationBarColor(originalNavBarColor);
                        }
                        loginLayout.animate().
                                translationY(-loginLayoutHeight).
                                setDuration(350).
                                withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyAccount();
                                        icon.setScaleX(1);
                                        icon.setScaleY(1);
                                        icon.setAlpha(1f);
                                        icon.setImageResource(R.drawable.icon_login);
                                    }
                                }).
                                start();
                    }
                }).start();
            }
        }).start();


    }

    /**
     * Used both after a fresh login, when accountName comes from the chooser and is saved, and on
     * start, when it is null and read back from preferences.
     */
    private void applyAccount() {
        // Hide the login header, store the account and start the service

        loginLayout.setY(-loginLayoutHeight);

        if (accountName != null) {
            // First login
            preferences.edit().putString("accountName", accountName).apply();
        } else {
            // Previous logged configurations
            accountName = preferences.getString("accountName", "");
        }

        AlarmScheduler.scheduleDailyCleanup(context);
    }

    /**
     * Stores seconds since the epoch. A value of 0 means unset, so only the first run writes it
     * and later runs keep the original.
     */
    private void recordInstallationDate() {
        long installationDate = preferences.getLong("installationDate", 0);
        if (installationDate == 0) {
            installationDate = System.currentTimeMillis() / 1000;
            preferences.edit().putLong("installationDate", installationDate).apply();
        }
    }

    @SuppressLint("StaticFieldLeak")
    class TrashCheckTask extends AsyncTask<Void, Void, Integer> {
        private Drive driveService;
        View progressView;

        final int resultAuthNeeded = 0;
        final int resultFailure = 1;
        final int resultSuccess = 2;

        boolean interactive = true;

        /**
         * Keeps whatever account the credential already holds, which onActivityResult sets just
         * before.
         */
        TrashCheckTask() {
            initDriveService();
        }

        TrashCheckTask(boolean interactive) {
            this.interactive = interactive;
            credential.setSelectedAccountName(accountName);
            initDriveService();
        }

        /**
         * The root URL comes from the driveRootUrl preference, falling back to the library
         * default, so the endpoint can be changed without code changes.
         */
        private void initDriveService() {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            driveService = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("EmptyDriveTrash")
                    .setRootUrl(preferences.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                    .build();
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress view and disables the login button so a second check cannot start
            // from it while this one runs.
            progressView = findViewById(R.id.progress);
            progressView.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Waits one second before the request; an interruption is only logged and the
                // request still goes ahead.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // The returned list is discarded; only whether the call throws matters.
                driveService.files().list()
                        .setPageSize(10)
                        .setOrderBy("modifiedTime")
                        .setQ("trashed = true")
                        .setFields("nextPageToken, files(id, name, modifiedTime)")
                        .execute();

            } catch (UserRecoverableAuthIOException e) {

                // Launches the consent intent carried by the exception. Its result returns through
                // onActivityResult under 1001 or 1010.
                startActivityForResult(e.getIntent(), interactive ? 1001 : 1010);
                return resultAuthNeeded;

            } catch (Exception e) {
                e.printStackTrace();
                return resultFailure;
            }
            return resultSuccess;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * For an interactive check an auth-needed result shows nothing here, because the consent
         * screen is already open. A background check reacts only to that result. Every path hides
         * the progress view and re-enables the login button.
         */
        protected void showResult(Integer result) {

            // Only an interactive check shows the login result
            if (interactive) {

                if (result == resultSuccess) {
                    showLoginSuccess();
                } else if (result == resultFailure) {
                    Toast.makeText(context, R.string.error_check_connection, Toast.LENGTH_SHORT).show();
                }

            } else {

                if (result == resultAuthNeeded && homeFragment != null) {
                    homeFragment.setAuthPrompt(true);
                }

            }

            Log.d("TryToConnect", "Result: " + result);
            progressView.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected void onDestroy() {
        // If a manual clean is still running, sets the process-wide stop flag on MyApp so the
        // running cleanup can see it after the activity is gone.
        if (manualFragment != null) {
            if (!manualFragment.idle) {
                app.manualStopRequested = true;
                Log.d("TEST", "STOP MANUAL");
            }
        }
        Log.d("TEST", "DESTROY");
        super.onDestroy();
    }

    /**
     * Theme codes are 0 light, 1 dark, 2 automatic from isNightHours and 3 leaving night mode
     * unchanged. isLight is true when the current resources resolve the default background to the
     * light-theme color, and on API 26+ that selects dark navigation bar icons.
     */
    public void applyTheme(int selected) {

        if (decorView == null) {
            decorView = getWindow().getDecorView();
        }

        boolean isLight = (ContextCompat.getColor(context, R.color.backgroundDefault) == ContextCompat.getColor(context, R.color.backgroundDefaultLightTheme));

        if (Build.VERSION.SDK_INT >= 26) {
            int flags = isLight ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= 21) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        // Reset bottom navigation view on theme switch
        if (selectedTheme < 0) {
            // The first call comes from onCreate before navigationView is assigned, and it always
            // takes this branch, so it never reaches the reselection below.
            selectedTheme = selected;
        } else if (selected != selectedTheme) {
            selectedTheme = selected;
            // A real theme change returns navigation to the home tab.
            navigationView.setSelectedItemId(R.id.home);
        }

        // Theme 3 leaves the night mode untouched
        if (selected == 3) {
            // For the remaining codes setNightMode gets MODE_NIGHT_NO only for 0 and
            // MODE_NIGHT_YES for anything else, after code 2 has become 0 or 1.
            return;
        }

        // Auto
        if (selected == 2) {
            // Light:  0
            // Dark:   1
            selected = AppUtils.isNightHours(preferences);
        }

        ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(selected == 0 ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_YES);
    }
}
