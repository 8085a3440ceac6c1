/*
 * Main screen of an NFC-driven app: it reads text from a touched tag, turns it into Wi-Fi
 * credentials or shop data, and then joins the network or opens a shop screen. Foreground dispatch
 * is enabled in onResume and disabled in onPause, so tags arrive in onNewIntent. There the text is
 * split on a separator, field 1 is decrypted as the password and the tag's hardware id is checked
 * against field 2. Next, wifiHandling builds a WifiConfiguration, updateTimeTaskMethod replaces
 * any saved network with that SSID and connects, and the schlossAuf runnable polls connectivity to
 * choose a result dialog. Alongside this, it sends an encrypted device report and a version query
 * over plain sockets, and offers a staff login over HTTP whose JWTs are kept in the "PREFERENCE"
 * shared preferences. Nearly all state lives in fields shared between these steps, and
 * resetForNewTouch puts most of it back to its starting values before each touch.
 */
package com.velvitra;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.auth0.android.jwt.JWT;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * All flow state is held in instance fields. Which dialog is currently showing (alertMain,
 * alertMenu, alertSID or alertWIFI) decides how onNewIntent routes the next tag. alert11 is reused
 * for whichever modal result or prompt dialog was created last, so creating a new one replaces the
 * reference that older button handlers cancel.
 */
public class MainActivity extends AppCompatActivity {
    private String garconLoginMailStr;
    private String garconLoginPwStr;
    /**
     * Parsed sign-in response, written in garconLoginPostHttp.doInBackground and read in its
     * onPostExecute only when authenticated is true.
     */
    JSONObject obj;
    private String accessTokenStr;
    private String refreshTokenStr;
    DatabaseHelper myDb;
    DatabaseVersionCheck appVCheck;
    ViewPager viewPager;
    /**
     * Request code handed to GoogleApiAvailability.getErrorDialog in isServicesOk when Play
     * services need user action.
     */
    private static final int ERROR_DIALOG_REQUEST = 9001;// Google Maps Konstante
    /**
     * Separate preferences file whose boolean key of the same name makes onResume start
     * FirstStartActivity while it is still true.
     */
    SharedPreferences prefs = null;
    private String lat = "";
    private String lon = "";
    private static final String TAG = "MainActivity";
    private String shopId = "";
    private Vibrator v;
    private NfcAdapter nfcAdapter;
    /**
     * Keeps the NFC settings prompt to one showing per activity instance; it is set to true before
     * each activateNFCDialog call in onCreate, onResume and showSecondDialog.
     */
    private boolean alreadyAskedAboutNfc = false;
    private ConnectivityManager connectivityManager;
    /**
     * Tag texts equal to any of these four strings skip the Wi-Fi path and open Adminpage;
     * readTextFromMessages also maps "WIFITOUCHFREE" onto velvitra215, so that text lands in the
     * same branch.
     */
    private String velvitra213 = "VELVITRA213";
    private String velvitra215 = "VELVITRA215";
    private String wifitouchhome = "WIFITOUCHHOME";
    private String wifitouchgarcon = "WIFITOUCHGARCON";
    /**
     * Lower-case hex of the tag's hardware id with the "0x" prefix removed, filled in by
     * fakeCheck.
     */
    private String tagIdString = "";
    private Tag tagForId;
    /**
     * Built by createKey; encrypt and encrypt2 need createKey to have run first.
     */
    private SecretKeySpec secretKeySpec;
    /**
     * Table value read from field 8 of a staff-mode tag, or "none" when the tag has fewer fields;
     * it is passed on to ShopActivity.
     */
    private String tischNummer = "";
    private String name = "";
    /**
     * Appended as the last field of sendStr in prepareSendString.
     */
    private String mailaddress = "stdno@mail.example";
    /**
     * Once a report to the touch server succeeds, onlineDbConnect sends nothing more for the life
     * of this activity instance.
     */
    private boolean dbConnectedOnce = false;
    /**
     * The first tap on the start button shows showSecondDialog (if secondWindow is set) or
     * showDialog and bumps this counter; every later tap goes straight to showDialog.
     */
    private int clickCounter = 0;
    /**
     * Only ever set, to true, in connectingAnimation, so after one connection attempt the start
     * button always opens showDialog.
     */
    private boolean animatorRunning = false;
    private AnimationDrawable animator;
    private boolean alert11Showed = false;
    /**
     * Stays false during a first run, which suppresses the NFC prompt in onCreate; the positive
     * button of showSecondDialog sets it back to true.
     */
    private boolean dialogsAccepted = true;
    /**
     * Mirrors the "firstrun" preference; while it is true, onNewIntent ignores tag touches.
     */
    private boolean firstrun = false;
    /**
     * Read from the preference key "secondWinow" with that exact spelling; the write in the start
     * button listener must use the same key or the description dialog would show on every launch.
     */
    private boolean secondWindow = false;
    /**
     * Scratch fields for resource strings shared by many methods; a value is only meaningful right
     * after the line that assigns it.
     */
    private String dynamicString;
    private String dynamicString2;
    private String dynamicString3;
    private String dynamicString4;
    private Button btnHomeStart;
    private CircleImageView btnWifiDialog;
    private CircleImageView btnFoodDialog;
    private Intent intent;
    private boolean enterName;
    /**
     * Captured once in onCreate; the 31-day expiry checks compare against this value, not against
     * the time of the touch.
     */
    private long currentTime;
    PowerManager powerManager;
    private TimerTask myTimerTask;
    private Timer timer;

    /**
     * Settings.Secure.ANDROID_ID, used in both the touch report (sendStr) and the version query
     * (encrypt2 input).
     */
    private String androidDeviceId = "";
    /**
     * Base64 ciphertext produced by encrypt2; it is the single line sent to the version server.
     */
    private String geheimAndroidDeviceId = "";
    private String sendStr;
    /**
     * Base64 ciphertext of sendStr produced by encrypt. It starts as "" and keeps its previous
     * value if encryption throws.
     */
    private String sendGeheimStr = "";
    /**
     * Decrypted field 1 of the tag, later used as the Wi-Fi password. On any parse or decrypt
     * failure callers set it to the sentinel "xl1K!i-yl1K!i-z" and then compare against that
     * sentinel.
     */
    private String ssidpwStringstoreId;
    /**
     * Tag text split on "l1K!i-". Indexes used by this class: 0 SSID or "_NWAS_", 1 encrypted
     * password, 2 pad id (its first character selects the pad type and its ">x<" parts hold the
     * tag id at index 2), 3 and 4 encrypted coordinates, 5 birthtime, 6 link, 8 table, 9 shop id.
     */
    private String[] trennStr;
    private SquareImageView startBtn;
    /**
     * Raw field 5 of the tag, or "3" when the tag has no such field.
     */
    private String birthtime = "";
    /**
     * Parsed birthtime, 0 when parsing fails; every use divides it by 3 before treating it as a
     * time.
     */
    private long birthtimeLong;


    private WifiManager wifiManager;
    /**
     * Built in wifiHandling from ssid and pw; updateWifi later edits this same object using netId.
     */
    private WifiConfiguration wifiConfig;
    private String ssidStr;

    /**
     * Set after connecting for pad types 1, 2, 4 and 5; mDeleteTask and immediateDeletetask only
     * call updateWifi when it is true.
     */
    private boolean deleteWifi = false;
    /**
     * Id returned by wifiManager.addNetwork for the tag's network; updateWifi targets it.
     */
    private int netId;
    private String reason = "no reason";
    /**
     * Result of removeNetwork for an already saved network with the same SSID. It starts true so
     * that a new SSID counts as removed, and false leads schlossAuf to removeWifiManuallyDialog
     * when it times out.
     */
    private boolean networkRemoved = true;
    /**
     * Set when the user is sent to the Wi-Fi settings; together with networkRemoved being false it
     * makes onResume show tryToTouchAgain.
     */
    private boolean changingWifiManually = false;

    /**
     * Text of the first NDEF record of the last tag read. It is reset to "" only in onCreate, and
     * keeps its previous value when a tag's first record has TNF_EMPTY.
     */
    private String zwischenSpeicher1;

    private String ssid = "";
    private String pw = "";
    /**
     * Field 2 of the tag, sent as the first field of sendStr and passed to ShopActivity.
     */
    private String padId;
    private String latCrypt = "";
    private String lonCrypt = "";
    private int instaSharedPrefs = 0;

    /**
     * Key and IV passed to CryptLib.decryptSimple for the encrypted tag fields.
     */
    private String secretKey = "SECRET_KEY_PLACEHOLDER";
    private String iv = "1337733113377331";

    /**
     * Rows from appVCheck.getLastVersion; element 0 is compared with the "<version>checked" marker
     * that the version check stores.
     */
    ArrayList<String> versionList = new ArrayList<>();

    /**
     * Once true, onNewIntent only shows the update dialog and handles no tags.
     */
    boolean badVersion = false;
    /**
     * Version text read from the server; it falls back to "1.0" when the socket fails.
     */
    String responseStr = "1.0";
    boolean needUpdate = false;
    /**
     * Shared reader used by both the version socket and the HTTP login response.
     */
    private BufferedReader br = null;

    private static final String host = "app-server.example";
    /**
     * The touch report goes to portnumber and the version query to portnumber2, both on the same
     * host.
     */
    private static final int portnumber = 9876;
    private Socket socket = null;
    private BufferedWriter bw = null;
    /**
     * True only when the version exchange completed without an IOException; the finally block
     * reads it to decide on the "1.0" fallback.
     */
    private boolean connection = false;

    private static final int portnumber2 = 9875;
    private Socket socket2 = null;
    private BufferedWriter bw2 = null;
    /**
     * Set true when the touch report was written; onlineDbConnect then sets dbConnectedOnce.
     */
    private boolean touchConnection = false;
    private int timeout = 1000;

    private long realbirthtime;
    /**
     * Value of birthtimeLong / 3 as text, passed to ShopActivity as "birthtime".
     */
    private String realbirthtimeStr = "";


    private boolean threadComplete = false;
    /**
     * Static so that the static WrongPasswordReceiver can set it. schlossAuf reads it when it
     * times out, to show the wrong-password dialog instead of the generic failure dialog.
     */
    private static boolean pwFalsch;

    //Switch bei dynamic dialog
    private boolean dontShowDialog = false;

    /**
     * Set false once a Wi-Fi touch starts connecting, so further touches only get an "already
     * connecting" toast. Every result dialog, each waiting dialog and onResume set it back to
     * true.
     */
    private boolean legitTouch = true;

    //captivePortalAction
    private boolean captivePortalFound = false;

    //youNeedToTouch
    private boolean expectedMessage = false;

    //internetAvailability
    private boolean internetAvailability = true;

    //instagramdialogfordelay
    private int instasprefs = 0;
    private boolean firstTimeInstaAutostart = false;

    //facebookdialogfordelay
    private int facebooksprefs = 0;
    private boolean firstTimeFbStart = false;

    /**
     * Only computed for pad type 4: true when the 31-day window after the tag's birthtime has
     * passed.
     */
    private boolean wifitouchfreeExpired = false;

    //advertise website
    private boolean advertiseLinkFound = false;

    /**
     * Set by showGarconDialogNotAvailable for type 2 pads whose birthtime / 3 lies below a fixed
     * threshold; it selects the message text.
     */
    private boolean oldGastroPadInBusiness = false;

    /**
     * Wires up the activity. It gets the system services, shows the first-run dialog or the NFC
     * prompt, preloads the animation and runs the version check on background tasks, and sets the
     * three button handlers. It then starts the lock image polling, finishes on devices without
     * NFC, and registers the supplicant receiver that feeds pwFalsch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("");

        ////////////////////////////Deklaration und Initialisierung////////////////////////////


        //Processes from before get deleted
        Bundle extra = getIntent().getExtras();
        // finish() only schedules closing, so the rest of onCreate still runs for an "EXIT"
        // intent.
        if (extra != null && getIntent().getExtras().getBoolean("EXIT", false)) {
            finish();
        }

        // check if NFC is available
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        myDb = new DatabaseHelper(this);

        appVCheck = new DatabaseVersionCheck(this);

        // Defaults to true, so the description dialog shows on the first tap until the button
        // handler writes false.
        secondWindow = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("secondWinow", true);

        //first run
        firstrun = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("firstrun", true);
        // During the first run the NFC prompt is held back (dialogsAccepted false) until the terms
        // dialog and the description dialog have been accepted.
        if (firstrun) {
            dialogsAccepted = false;
            showFirstDialog();
        } else {
            //NFC Aktivieren Dialog
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            // A null adapter is handled further down by finishing the activity, so this check only
            // covers NFC being present but switched off.
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                if (!alreadyAskedAboutNfc && dialogsAccepted) {

                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                    alreadyAskedAboutNfc = true;
                    activateNFCDialog();
                }
            }
        }

        prefs = getSharedPreferences("firstrunForIntroduction", Context.MODE_PRIVATE);

        currentTime = System.currentTimeMillis();

        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Device id that later becomes part of both encrypted server messages.
        androidDeviceId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);


        //CReating animation
        prepareAnimationTask prepareAnimation = new prepareAnimationTask();
        // Loading the AnimationDrawable off the main thread fills the animator field;
        // connectingAnimation and schlossAuf use it later, so they rely on this task having
        // finished.
        prepareAnimation.execute();
        // Runs checkAppVersion2 on a worker thread because it pings and opens a socket.
        new AppStartConnection().execute();

        startBtn = (SquareImageView) findViewById(R.id.imageButton);
        btnWifiDialog = (CircleImageView) findViewById(R.id.buttonWifi);
        btnFoodDialog = (CircleImageView) findViewById(R.id.buttonFood);

        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With NFC off and no prompt shown yet, the tap opens the NFC explanation dialog
                // instead of the chooser.
                if (!nfcAdapter.isEnabled() && !alreadyAskedAboutNfc) {
                    MainActivity.this.v.vibrate(15);
                    showDialogWithNfc();
                } else {
                    if (clickCounter < 1 && !animatorRunning) {
                        MainActivity.this.v.vibrate(15);
                        if (secondWindow) {
                            showSecondDialog();
                            // Persisting false makes the description dialog a one-time step across
                            // launches; commit() writes synchronously.
                            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("secondWinow", false).commit();
                        } else {
                            showDialog();
                        }
                        clickCounter++;
                    } else {
                        MainActivity.this.v.vibrate(15);
                        showDialog();
                    }
                }
            }
        });

        btnWifiDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.v.vibrate(15);
                touchToProcessToWifi();
            }
        });

        // Food button: a stored refresh token that has not expired goes straight to ShopActivity
        // as staff; otherwise the guest menu-card flow starts.
        btnFoodDialog.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                boolean refreshBool = false;
                String refreshTokenString = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("refreshTokenString", "");
                Date expiresAt = new Date();
                try {
                    // An empty or malformed token string throws here; the catch keeps refreshBool
                    // false, so the user is treated as not logged in.
                    JWT refreshJWT = new JWT(refreshTokenString);
                    expiresAt = refreshJWT.getExpiresAt();
                    Toast.makeText(getApplicationContext(), expiresAt + " und: " + System.currentTimeMillis(), Toast.LENGTH_LONG).show();
                    // Example: a token expiring at 5,000 ms past the current millisecond count
                    // gives currentTimeMillis() < expiresAt.getTime(), so refreshBool becomes
                    // true.
                    if (System.currentTimeMillis() < expiresAt.getTime()) {
                        refreshBool = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (refreshBool == true) {
                    // The shop id and access token saved at the last successful login are reused
                    // without a new sign-in request.
                    shopId = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("sid", "");
                    Toast.makeText(getApplicationContext(), "Login als Kellner erfolgreich!", Toast.LENGTH_LONG).show();
                    accessTokenStr = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("accessTokenString", "");
                    refreshTokenStr = refreshTokenString;
                    callShopActivityAsGarcon(accessTokenStr, refreshTokenStr);
                } else {
                    touchToProcessToMenuCard();
                }
                MainActivity.this.v.vibrate(15);
            }
        }));


        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Picks the start image from the current Wi-Fi state and starts the schlossZu polling
        // loop.
        setBackground();

        // device without NFC
        if (nfcAdapter == null) {
            // A device without an NFC adapter cannot use the app, so the activity closes after the
            // toast.
            dynamicString = getResources().getString(R.string.NfcAdapterFalse);
            Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_SHORT).show();
            finish();
        }

        zwischenSpeicher1 = "";

        // Captive-portal recheck: if Wi-Fi is not connected but another connected network reports
        // NET_CAPABILITY_CAPTIVE_PORTAL, the user is told to finish the portal login; a connected
        // Wi-Fi clears the flag.
        if (expectedMessage) {
            if (Build.VERSION.SDK_INT >= 21) {
                NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!wifi.isConnected() && !wifi.isConnectedOrConnecting()) {
                    ConnectivityManager connMngr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    Network networks[] = connMngr.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo.isConnected()) {
                            if (connMngr.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                                youStillNeedToTouch();
                                break;
                            }
                        }
                    }
                } else {
                    expectedMessage = false;
                }
            }
        }

        // A network that could not be removed and a trip to the Wi-Fi settings mean the user
        // should touch the tag again.
        if (networkRemoved == false) {
            if (changingWifiManually == true) {
                tryToTouchAgain();
            }
        }

        // SUPPLICANT_STATE_CHANGED_ACTION broadcasts carry EXTRA_SUPPLICANT_ERROR, which
        // WrongPasswordReceiver turns into pwFalsch.
        WrongPasswordReceiver wrongPasswordReceiver = new WrongPasswordReceiver();
        IntentFilter supplicantStateFilter = new IntentFilter();
        supplicantStateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wrongPasswordReceiver, supplicantStateFilter);
    }

    /**
     * Both branches show the image that matches the Wi-Fi state and post schlossZu after 1000 ms,
     * which then keeps reposting itself.
     */
    public void setBackground() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!netInfo.isConnected()) {
            startBtn.setImageResource(R.drawable.anim00);
            schlossDelayhandler.postDelayed(schlossZu, 1000);
        } else if (netInfo.isConnected()) {
            startBtn.setImageResource(R.drawable.wifioffen);
            schlossDelayhandler.postDelayed(schlossZu, 1000);
        } else schlossDelayhandler.postDelayed(schlossZu, 1000);
    }

    /**
     * Wraps checkAppVersion2 so that the ping and the socket setup stay off the main thread; the
     * other callbacks add nothing.
     */
    private class AppStartConnection extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            checkAppVersion2();
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the connect animation drawable on a worker thread and stores it in animator.
     */
    private class prepareAnimationTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            animator = (AnimationDrawable) getResources().getDrawable(R.drawable.connect_animation);
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Version check on start. If a ping succeeds, the device id plus "IIKL1" is encrypted and sent
     * as one line to portnumber2, and the one-line reply is compared as a double with the
     * installed versionName. Example: installed "1.2", reply "1.3". The first time, the marker
     * "1.3checked" is stored and a download toast shows; once that marker is the latest row,
     * badVersion is set and the update dialog opens.
     */
    public void checkAppVersion2() {
        try {
            // The ping blocks until it exits; without a reply no version query is sent at all.
            if (isConnectedToInternet()) {

                ////////////////////////////TRANSMITTING////////////////////////////
                try {
                    // createKey must run first because encrypt2 uses the secretKeySpec it builds.
                    createKey();
                    encrypt2(androidDeviceId + "IIKL1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Read before the background work so that the UI runnable can compare against the
                // stored marker.
                versionList = appVCheck.getLastVersion();
                ThreadManager.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Starting a connection
                            socket = new Socket(host, portnumber2);

                            //Getting the output stream to write something
                            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                            // The server expects exactly one line, so newLine and flush are needed
                            // before it sends its answer.
                            bw.write(geheimAndroidDeviceId);
                            bw.newLine();
                            bw.flush();

                            //Getting the input reader to read the server's response
                            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // Only the first line of the reply is used; a closed stream gives null
                            // here.
                            responseStr = br.readLine();
                            connection = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            connection = false;
                        } finally {
                            try {
                                bw.close();
                                br.close();
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // With no reply, "1.0" is used, so no update is requested unless the
                            // installed version is below 1.0.
                            if (!connection) {

                                responseStr = "1.0";
                            }
                            threadComplete = true;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        PackageInfo pInfo = null;
                        try {
                            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // versionName must be a plain decimal such as "1.2"; a value like "1.2.3"
                        // makes parseDouble throw.
                        double versionName = Double.parseDouble(pInfo.versionName);
                        final double responseVersion = Double.parseDouble(responseStr);
                        if (responseVersion > versionName) {
                            // The marker comes from double-to-string conversion, so a reply of "2"
                            // gives "2.0checked". get(0) needs appVCheck to return at least one
                            // row.
                            if (!versionList.get(0).equals(responseVersion + "checked")) {
                                String saver = responseVersion + "checked";
                                appVCheck.insertData(saver);
                                dynamicString = getResources().getString(R.string.DownloadUpdate);
                                Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_SHORT).show();
                                needUpdate = true;
                            } else {
                                badVersion = true;
                                showDialog2();
                            }
                        }
                    }
                });
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same exchange as checkAppVersion2 but without the ping and without building the key; it
     * sends whatever geheimAndroidDeviceId holds, so an earlier encrypt2 must have run.
     */
    public void checkAppVersion() {

        versionList = appVCheck.getLastVersion();
        ThreadManager.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                try {
                    //Starting a connection
                    socket = new Socket(host, portnumber2);

                    //Getting the output stream to write something
                    bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bw.write(geheimAndroidDeviceId);
                    bw.newLine();
                    bw.flush();

                    //Getting the input reader to read the server's response
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    responseStr = br.readLine();
                    connection = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    connection = false;
                } finally {
                    try {
                        bw.close();
                        br.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!connection) {

                        responseStr = "1.0";
                    }

                    threadComplete = true;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                double versionName = Double.parseDouble(pInfo.versionName);
                double responseVersion = Double.parseDouble(responseStr);

                if (responseVersion > versionName) {
                    if (!versionList.get(0).equals(responseVersion + "checked")) {
                        String saver = responseVersion + "checked";
                        appVCheck.insertData(saver);
                        dynamicString = getResources().getString(R.string.DownloadUpdate);
                        Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                        needUpdate = true;
                    } else {
                        badVersion = true;
                        showDialog2();
                    }
                }
            }
        });
    }

    ////////////////////////////Captive Portal///////////////////////////////

    private Runnable immediateDeletetask = new Runnable() {
        // Posted from onPause: if the last connection marked its network for deletion, updateWifi
        // overwrites the stored key at once instead of waiting for mDeleteTask to see CONNECTED.
        @Override
        public void run() {
            if (deleteWifi) {
                updateWifi();
                immediateHandler.removeCallbacks(immediateDeletetask);
            } else {
                immediateHandler.removeCallbacks(immediateDeletetask);
            }
        }
    };

    //CaptivePortal
    private Runnable schlossAuf = new Runnable() {
        // Result poller, first posted 2000 ms after a touch and then every 250 ms. On each run it
        // looks for a captive portal first, then for plain Wi-Fi. A connected Wi-Fi leads to the
        // success path, chosen by pad type and the social-prompt counters. After more than 60
        // polls it gives up and picks a failure dialog.
        @Override
        public void run() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Counting the initial 2000 ms delay, the give-up point is 2 s + 61 × 250 ms, about 17
            // s after the touch.
            if (schlossAufCounter > 60) { // 15 Sekunden
                schlossDelayhandler.removeCallbacks(schlossAuf);
                // setOneShot(true) makes the looping animation stop after its current cycle
                // instead of repeating.
                ThreadManager.runInBackground(new Runnable() {
                    public void run() {
                        animator.setOneShot(true);
                    }
                });
                // Priority on timeout: a wrong password reported by the receiver, then a plain
                // failure, then a saved network that could not be removed and must be deleted by
                // hand.
                if (pwFalsch) {
                    pwWrongAlertDialog();
                } else {
                    if (networkRemoved) {
                        noSuccessAlertDialog();
                    } else {
                        removeWifiManuallyDialog();
                        // schlossZu takes over the start image again, since connectingAnimation
                        // removed it.
                        schlossDelayhandler.postDelayed(schlossZu, 2000);
                    }
                }
            } else {
                //CAPTIVE PORTAL FUNKTION-----------------------//
                if (Build.VERSION.SDK_INT >= 21) {
                    ConnectivityManager connMngr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    Network networks[] = connMngr.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo.isConnected()) {
                            // A captive portal means the network joined but needs a browser login,
                            // so the half-success dialog shows and polling stops.
                            if (connMngr.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {

                                animator.setOneShot(true);
                                startBtn.setImageResource(R.drawable.wifioffen);
                                halbSuccessAlertDialog();
                                schlossDelayhandler.removeCallbacks(schlossAuf);
                                schlossDelayhandler.postDelayed(schlossZu, 2000);

                                captivePortalFound = true;
                                break;
                            }
                        }
                    }
                }
                // Only reached without a portal; an unconnected Wi-Fi counts one more attempt and
                // re-polls.
                if (captivePortalFound == false) {
                    //CAPTIVE PORTAL FUNKTION ENDE
                    if (!wifi.isConnected() && !wifi.isConnectedOrConnecting()) {
                        schlossAufCounter++;
                        schlossDelayhandler.postDelayed(schlossAuf, 250);
                    } else {
                        animator.setOneShot(true);

                        startBtn.setImageResource(R.drawable.wifioffen);

                        schlossDelayhandler.removeCallbacks(schlossAuf);

                        schlossDelayhandler.postDelayed(schlossZu, 2000);

                        // Pad type '5' gets the staff-variant success dialog, whatever the
                        // internet check returns.
                        if (trennStr[2].substring(0, 1).equals("5")) {
                            new internetAvailabilityTaskGarcon().execute();
                        } else {
                            // Routing by the counters, for example: instaPrefs1 0 gives the
                            // success dialog; 1 gives followInstagramDialog; 2 with fbPrefs1 0
                            // raises fbPrefs1 to 1 and shows success; 2 with fbPrefs1 2 gives
                            // followFacebookDialog; fbPrefs1 3 falls to the last branch.
                            facebooksprefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getInt("fbPrefs1", 0);

                            instasprefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getInt("instaPrefs1", 0);
                            if (instasprefs < 1) {
                                // For pad types 2 and 4, a field 6 containing "http" or "www"
                                // makes the success button open that link instead of
                                // callInstagram.
                                if (trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("4")) {
                                    if (trennStr[6].contains("http") || trennStr[6].contains("www")) {
                                        advertiseLinkFound = true;
                                    }
                                }
                                new internetAvailabilityTask().execute();
                            } else if (instasprefs == 1) {
                                followInstagramDialog();
                            } else if (instasprefs > 1 && facebooksprefs < 2) {
                                if (trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("4")) {
                                    if (trennStr[6].contains("http") || trennStr[6].contains("www")) {
                                        advertiseLinkFound = true;
                                    }
                                }
                                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("fbPrefs1", facebooksprefs + 1).commit();
                                new internetAvailabilityTask().execute();
                            } else if (instasprefs > 1 && facebooksprefs == 2) {
                                followFacebookDialog();
                            } else {
                                if (trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("4")) {
                                    if (trennStr[6].contains("http") || trennStr[6].contains("www")) {
                                        advertiseLinkFound = true;
                                        Toast.makeText(getApplicationContext(), "AdvertiseLink gefuden: " + trennStr[6], Toast.LENGTH_SHORT).show();
                                    }
                                }
                                new internetAvailabilityTask().execute();
                            }
                        }
                    }
                }
            }
        }
    };

    //CaptivePortal
    private Runnable schlossZu = new Runnable() {
        // Keeps the start image in step with Wi-Fi state: the closed image while disconnected, the
        // open one otherwise. It reposts itself every 1000 ms until connectingAnimation removes
        // it.
        @Override
        public void run() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!wifi.isConnected()) {

                startBtn.setImageResource(R.drawable.anim00);
                schlossDelayhandler.postDelayed(schlossZu, 1000);
            } else {
                if (!wifi.isConnected() && !wifi.isConnectedOrConnecting()) {
                    schlossDelayhandler.postDelayed(schlossZu, 1000);
                } else {
                    startBtn.setImageResource(R.drawable.wifioffen);
                    schlossDelayhandler.postDelayed(schlossZu, 1000);
                }
            }
        }

        ;
    };

    ////////////////////////////Captive Portal///////////////////////////////

    public void resetForNewTouch() {
        // Clears per-touch state before a new tag is handled: sockets and writers are dropped,
        // flags return to their starting values (networkRemoved, internetAvailability and
        // connectToWifi back to true), and any open alert11 is dismissed. trennStr, ssid, pw,
        // padId and zwischenSpeicher1 are not cleared here; the next parse overwrites them.
        bw = null;
        socket = null;
        bw2 = null;
        socket2 = null;
        connection = false;
        threadComplete = false;
        lat = "";
        lon = "";
        birthtime = "";
        doDelay = false;
        schlossAufCounter = 0;
        deleteWifi = false;
        touchConnection = false;
        captivePortalFound = false;
        expectedMessage = false;
        networkRemoved = true;
        changingWifiManually = false;
        internetAvailability = true;
        pwFalsch = false;
        advertiseLinkFound = false;
        wifitouchfreeExpired = false;
        oldGastroPadInBusiness = false;
        connectToWifi = true;
        if (alert11 != null) {
            if (alert11.isShowing()) {
                alert11.cancel();
            }
        }
    }

    /**
     * Entry point for every tag the foreground dispatch delivers. The first run ignores tags, and
     * an outdated version shows the update dialog. Otherwise the touch is routed by the open
     * dialog: chooser, staff menu, shop-id login, or the default Wi-Fi connection path with its
     * decrypt, authenticity and expiry checks.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (badVersion || firstrun) {
            if (badVersion) {
                showDialog2();
            }
        } else {
            // legitTouch is false while a connection from an earlier touch is still running.
            if (legitTouch) {
                //////////////////////////RESET//////////////////////////
                resetForNewTouch();

                // Tags without an NDEF message in their extras are ignored silently.
                if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
                    this.intent = intent;

                    Parcelable[] parcelables = this.intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (parcelables != null && parcelables.length > 0) {
                        readTextFromMessages((NdefMessage) parcelables[0]);

                        // The four fixed strings are admin tags; anything else is treated as a pad
                        // payload.
                        if (!zwischenSpeicher1.equals(velvitra213) && !zwischenSpeicher1.equals(velvitra215) && !zwischenSpeicher1.equals(wifitouchhome) && !zwischenSpeicher1.equals(wifitouchgarcon)) {
                            // While the chooser is open the user must pick a mode first, so the
                            // tag is not processed.
                            if (alertMain != null && alertMain.isShowing()) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pleaseChoose), Toast.LENGTH_SHORT).show();
                            } else if (alertMenu != null && alertMenu.isShowing()) {
                                //CallGarconPage + just touch already to overwrite and delete old data
                                v.vibrate(200);
                                try {
                                    trennStr = zwischenSpeicher1.split("l1K!i-");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Only pads whose field 2 starts with '5' support ordering; others
                                // get the not-available dialog.
                                if (trennStr.length > 2 && trennStr[2].startsWith("5")) {
                                    alertMenu.cancel();
                                    callGarconActions(intent);
                                } else {
                                    showGarconDialogNotAvailable();
                                }
                            } else if (alertSID != null && alertSID.isShowing()) {
                                // get shopid with the touch of garcon tag
                                checkSid(intent);
                            } else {
                                if (alertWIFI != null && alertWIFI.isShowing()) {
                                    alertWIFI.cancel();
                                }
                                // split itself does not throw here, so a failure comes from
                                // decrypt or from a missing field 1; either way the sentinel makes
                                // the next checks skip the touch silently.
                                try {
                                    trennStr = zwischenSpeicher1.split("l1K!i-");
                                    decrypt(trennStr[1]);
                                } catch (Exception e) {
                                    ssidpwStringstoreId = "xl1K!i-yl1K!i-z";
                                    e.printStackTrace();
                                }
                                // "_NWAS_" in field 0 marks a pad whose Wi-Fi is switched off.
                                if (!trennStr[0].equals("_NWAS_")) {
                                    if (!ssidpwStringstoreId.equals("xl1K!i-yl1K!i-z")) {
                                        if (fakeCheck()) {
                                            // Example for type 4: birthtimeLong 3,000,000,000,000
                                            // gives 1,000,000,000,000 after dividing by 3, and
                                            // adding 2,678,400,000 ms (31 × 86,400,000) puts the
                                            // cutoff at 1,002,678,400,000; a currentTime below
                                            // that is not expired.
                                            if (trennStr[2].substring(0, 1).equals("4")) {
                                                try {
                                                    birthtime = trennStr[5];
                                                } catch (Exception e) {
                                                    // With the fallback "3", the cutoff is 1 +
                                                    // 2,678,400,000 ms, so any real currentTime counts
                                                    // as expired.
                                                    birthtime = "3";
                                                }
                                                try {
                                                    birthtimeLong = Long.parseLong(birthtime);
                                                } catch (Exception e) {
                                                    birthtimeLong = 0;
                                                }
                                                if (currentTime < (birthtimeLong / 3) + 2678400000L) { // 31 Tage
                                                    wifitouchfreeExpired = false;
                                                } else {
                                                    wifitouchfreeExpired = true;
                                                }
                                            }
                                            if (!wifitouchfreeExpired) {
                                                // Blocks further touches until a result dialog or
                                                // onResume sets it back to true.
                                                legitTouch = false;
                                                //get Attributes for PostThread/MailAdress
                                                ssid = trennStr[0];
                                                pw = ssidpwStringstoreId;
                                                padId = trennStr[2];
                                                // If the phone is already on this SSID, a dialog
                                                // asks whether to reconnect and the rest of this
                                                // block is skipped; reconnectMethod repeats it on
                                                // request.
                                                boolean alreadyConnected = alreadyConnected(ssid);
                                                if (!alreadyConnected) {
                                                    // Pad types 2 to 5 carry encrypted coordinates in
                                                    // fields 3 and 4; on failure lat and lon stay ""
                                                    // from the reset.
                                                    if (trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("3") || trennStr[2].substring(0, 1).equals("4") || trennStr[2].substring(0, 1).equals("5")) {
                                                        try {
                                                            lat = decrypt2(trennStr[3]);
                                                            lon = decrypt2(trennStr[4]);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    // Progressbar and Toast
                                                    ThreadManager.runInBackground(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MainActivity.this.v.vibrate(150);
                                                            if (Build.VERSION.SDK_INT >= 21) {
                                                                if (powerManager.isPowerSaveMode()) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getApplicationContext(), "Connecting...", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                } else {
                                                                    connectingAnimation();
                                                                }
                                                            } else {
                                                                connectingAnimation();
                                                            }
                                                        }
                                                    });
                                                    try {
                                                        birthtime = trennStr[5];
                                                    } catch (Exception e) {
                                                        birthtime = "3";
                                                    }
                                                    // Must come before the report thread starts, because
                                                    // it fills sendGeheimStr.
                                                    prepareSendString();
                                                    dynamicString = getResources().getString(R.string.WirdVerbunden);
                                                    // onlineDbConnect pings and opens a socket, so it
                                                    // runs on its own thread.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onlineDbConnect();
                                                        }
                                                    }).start();
                                                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                                                    // Sets doDelay when Wi-Fi had to be switched on.
                                                    wifiHandling();
                                                    if (doDelay) {
                                                        delayTime = 350;
                                                    } else {
                                                        delayTime = 100;
                                                    }
                                                    // The network replacement runs 250 ms later through
                                                    // mUpdateTimeTask on delayhandler, which was created
                                                    // on the main thread.
                                                    ThreadManager.runInBackground(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            //async on background thread
                                                            delayhandler.postDelayed(mUpdateTimeTask, 250);
                                                        }
                                                    });
                                                    // Pad types 1, 2, 4 and 5 record the SSID locally,
                                                    // mark the network for key removal and schedule the
                                                    // WifiReceiver alarm in 300 minutes; type 3 does
                                                    // none of this. deleteWifi is set here before
                                                    // mUpdateTimeTask runs 250 ms later, so mDeleteTask
                                                    // sees it.
                                                    if (trennStr[2].substring(0, 1).equals("1") || trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("5")) {
                                                        addData(ssid);
                                                        deleteWifi = true;
                                                        // Alarm
                                                        registerAlarm(300);
                                                    } else if (trennStr[2].substring(0, 1).equals("4")) {
                                                        addData(ssid);
                                                        deleteWifi = true;
                                                        // Alarm
                                                        registerAlarm(300);
                                                    }
                                                    // CaptivePortalHandling and SchlossAuf Animation
                                                    ThreadManager.runInBackground(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The result poller starts after 2000 ms, which
                                                            // gives the connection time to come up.
                                                            schlossDelayhandler.postDelayed(schlossAuf, 2000);
                                                        }
                                                    });
                                                }
                                            } else {
                                                Toast.makeText(this, getResources().getString(R.string.expiredPad), Toast.LENGTH_LONG).show();
                                                v.vibrate(30);
                                            }
                                        } else {
                                            Toast.makeText(this, getResources().getString(R.string.fakePad), Toast.LENGTH_LONG).show();
                                            v.vibrate(30);
                                        }
                                    }
                                } else

                                {
                                    // User message for a pad whose field 0 is "_NWAS_".
                                    Toast.makeText(this, "Die WLAN-Funktion wurde f\u00fcr diesen Tisch vor\u00fcbergehend deaktiviert.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            v.vibrate(150);
                            callAdminPage();
                        }
                    }
                }
            } else {
                v.vibrate(150);
                dynamicString = getResources().getString(R.string.AlreadyConnecting);
                Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Compares the tag's hardware id with part 2 of field 2 split on ">x<". Example: id bytes 0x04
     * 0xA1 give "0x04a1" and then "04a1"; a field 2 of "4abc>x<foo>x<04a1" matches and returns
     * true. It reads the tag from the intent field, so that field must hold the current NFC
     * intent, and the tag id must be non-empty because a null string would throw on substring.
     */
    public boolean fakeCheck() {
        String[] psst = trennStr.length > 2 ? trennStr[2].split(">x<") : new String[0];
        tagForId = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        tagIdString = convertBytesToString(tagForId.getId());
        tagIdString = tagIdString.substring(2, tagIdString.length());
        if (psst.length > 2 && psst[2].equals(tagIdString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns bytes into lower-case hex after a "0x" prefix, two digits per byte, and returns null
     * for a null or empty array. Each pair is also printed to standard output.
     */
    public String convertBytesToString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("0x");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < bytes.length; i++) {
            // The unsigned shift and mask give the high nibble even for negative bytes: 0xA1 (-95)
            // becomes 'a' then '1'.
            buffer[0] = Character.forDigit((bytes[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(bytes[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    /**
     * All four handlers are created with the activity on the main thread, so the runnables posted
     * to them run there.
     */
    private Handler delayhandler = new Handler();
    private Handler immediateHandler = new Handler();
    private Handler schlossDelayhandler = new Handler();
    private Handler delayhandler2 = new Handler();

    /**
     * Number of schlossAuf polls for the current touch; resetForNewTouch sets it back to 0.
     */
    private int schlossAufCounter = 0;


    /**
     * The PendingIntent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag read while
     * the activity is resumed arrives in onNewIntent rather than starting a new instance.
     */
    private void enableForegroundDispatchSystem() {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        IntentFilter[] intentFilters = new IntentFilter[]{};
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }

    private void disableForegroundDispatchSystem() {
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Marks the activity as paused so that result dialogs are skipped, triggers the immediate key
     * overwrite, and turns off foreground dispatch before super.onPause.
     */
    @Override
    protected void onPause() {
        dontShowDialog = true;
        immediateHandler.post(immediateDeletetask);
        disableForegroundDispatchSystem();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Re-enables touches and reshows the first-run dialog if it was closed to read the terms. It
     * may show the NFC prompt once, starts the intro until its preference is cleared, and
     * re-enables foreground dispatch. It also repeats the captive-portal and manual-removal checks
     * after the user returns from a browser or settings page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        legitTouch = true;
        dontShowDialog = false;
        if (alert11 != null) {
            // The terms button in showFirstDialog cancels alert11 before opening Terms, so on
            // return the dialog is rebuilt while firstrun is still true.
            if (firstrun && !alert11.isShowing()) {
                showFirstDialog();
            }
        }
        if (!nfcAdapter.isEnabled() && !alreadyAskedAboutNfc && (alert11 == null || !alert11.isShowing())) {
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            Toast.makeText(this, dynamicString, Toast.LENGTH_LONG).show();
            alreadyAskedAboutNfc = true;
            activateNFCDialog();
        }
        if (!firstrun) {
            if (prefs.getBoolean("firstrunForIntroduction", true)) {
                callFirstStartActivity();
            }
        }
        // Foreground dispatch only works while the activity is in the foreground, which is why it
        // is enabled here and disabled in onPause.
        enableForegroundDispatchSystem();
        // After the user returns from the portal page: if Wi-Fi is still not connected but a
        // captive network exists, the prompt repeats; if Wi-Fi is connected, the internet check
        // runs and its result dialog shows.
        if (expectedMessage) {
            if (Build.VERSION.SDK_INT >= 21) {
                NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!wifi.isConnected() && !wifi.isConnectedOrConnecting()) {
                    ConnectivityManager connMngr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    Network networks[] = connMngr.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo.isConnected()) {
                            if (connMngr.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                                youStillNeedToTouch();
                                break;
                            }
                        }
                    }
                } else {
                    expectedMessage = false;
                    new internetAvailabilityTask().execute();
                }
            }
        }
        if (networkRemoved == false) {
            if (changingWifiManually == true) {
                tryToTouchAgain();
            }
        }
    }

    /**
     * Shows the non-cancelable waiting dialog alertWIFI; the next tag goes through the default
     * Wi-Fi branch of onNewIntent, which cancels it. It always returns true.
     */
    private boolean touchToProcessToWifi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        dynamicString = getResources().getString(R.string.waitingForTouch);
        dynamicString2 = getResources().getString(R.string.clickForWIFI);
        builder.setTitle(dynamicString);
        builder.setMessage(dynamicString2);
        builder.setView(inflater.inflate(R.layout.dialog, null));
        builder.setNegativeButton(R.string.NegativeButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertWIFI.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        alertWIFI = builder.create();
        legitTouch = true;
        alertWIFI.show();
        // Width is half the screen plus 200 px, for example 1080 px wide gives 740 px; the same
        // sizing is used for the other dialogs.
        alertWIFI.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    /**
     * The name prompt shows until one of its saving buttons stores enterNamePref as false.
     */
    private void touchToProcessToMenuCard() {
        enterName = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("enterNamePref", true);
        if (enterName) {
            callEnterName();
        } else {
            enterMenuCard();
        }
    }

    /**
     * Name prompt before the menu card. "Ablehnen" and "Speichern" both store enterNamePref as
     * false and store the typed text (possibly empty) as "garconUsername"; "Vielleicht später"
     * stores nothing, so the prompt returns next time. All three continue to enterMenuCard.
     */
    public void callEnterName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Bitte gib deinen Namen ein");
        builder.setMessage("Freiwillig - der Kellner sieht Deinen Namen");
        final EditText input = new EditText(this);
        input.setHint("Dein Name");
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        builder.setView(input);

        builder.setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("enterNamePref", false).commit();
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("garconUsername", input.getText().toString()).commit();
                enterMenuCard();
            }
        });
        builder.setNeutralButton("Vielleicht später", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enterMenuCard();
            }
        });
        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("enterNamePref", false).commit();
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("garconUsername", input.getText().toString()).commit();

                enterMenuCard();
            }
        });
        alert12 = builder.create();
        alert12.show();
    }

    /**
     * Shows the waiting dialog alertMenu; while it is open, onNewIntent sends the next tag to the
     * ordering check.
     */
    public void enterMenuCard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        dynamicString = getResources().getString(R.string.waitingForTouch);
        dynamicString2 = getResources().getString(R.string.gotoshoptext);
        builder.setTitle(dynamicString);
        builder.setMessage(dynamicString2);
        builder.setView(inflater.inflate(R.layout.dialog, null));
        builder.setNegativeButton(R.string.NegativeButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertMenu.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        alertMenu = builder.create();
        legitTouch = true;
        alertMenu.show();
        alertMenu.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    ////////////////////////////TRANSMITTING////////////////////////////

    public void callLoginPopup() {
        // Staff login form. The positive button is given a null listener and then replaced in the
        // OnShowListener, so tapping OK no longer closes the dialog by itself; it closes only
        // through alert11.cancel after a successful login. Cancel keeps the default dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setTitle("Kellner Login");
        builder.setMessage("Bitte gib deine Login-Daten ein");
        View customLayout = inflater.inflate(R.layout.garcon_login, null);
        final EditText etGarconLoginMail = (EditText) customLayout.findViewById(R.id.garconLoginMail);
        final EditText etGarconLoginPw = (EditText) customLayout.findViewById(R.id.garconLoginPassword);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        builder.setView(customLayout);
        alert11 = builder.create();

        // getButton only returns the button once the dialog is shown, which is why the listener is
        // attached in onShow.
        alert11.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        garconLoginMailStr = etGarconLoginMail.getText().toString();
                        garconLoginPwStr = etGarconLoginPw.getText().toString();

                        new garconLoginPostHttp().execute();
                    }
                });
            }
        });

        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows alertSID; while it is open, the next tag goes to checkSid, which reads the shop id and
     * then opens the login form.
     */
    public void callLoginPopupTouch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        dynamicString = getResources().getString(R.string.waitingForTouch);
        dynamicString2 = getResources().getString(R.string.loginTouch);
        builder.setTitle(dynamicString);
        builder.setMessage(dynamicString2);
        builder.setView(inflater.inflate(R.layout.dialog, null));
        builder.setNegativeButton(R.string.NegativeButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertSID.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        alertSID = builder.create();
        alertSID.show();
        alertSID.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    ////////////////////////////TRANSMITTING////////////////////////////

    public class garconLoginPostHttp extends AsyncTask<String, String, String> {


        /**
         * State passed from doInBackground to onPostExecute: the response body, the HTTP code (-1
         * when the request threw), and authenticated, which is true only for HTTP 200.
         */
        String response = "";
        int responseCode;
        boolean authenticated = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * POSTs {"data":{"email","password","role":"STAFF","sid"}} as JSON to the sign-in path
         * under the base URL from the "apiUrl" preference, with 15 s connect and read timeouts,
         * and reads the whole body on 200.
         */
        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection connection = null;
                try {
                    // Create connection
                    url = new URL(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("apiUrl", "https://api.example") + "/prod/user/signin");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setRequestProperty("Content-Type", "application/json");

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("email", garconLoginMailStr);
                    jsonObj.put("password", garconLoginPwStr);
                    jsonObj.put("role", "STAFF");
                    jsonObj.put("sid", shopId);
                    JSONObject finalObject = new JSONObject();
                    finalObject.put("data", jsonObj);
                    final DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    os.writeBytes(finalObject.toString());
                    os.flush();
                    os.close();

                    responseCode = connection.getResponseCode();
                    StringBuilder stringBuilder = new StringBuilder();

                    // Any non-200 code leaves the body empty and authenticated false, which
                    // onPostExecute reports as wrong credentials.
                    if (responseCode == connection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line = "";
                        while ((line = br.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        response = stringBuilder.toString();
                        br.close();
                        authenticated = true;
                    } else {
                        authenticated = false;
                        response = "";
                    }

                    if (authenticated) {
                        try {
                            // A body that is not JSON or lacks the logged keys only writes an
                            // error log; obj keeps its previous value.
                            obj = new JSONObject(response);
                            Log.d("type", obj.get("type").toString());
                            Log.d("message", obj.get("message").toString());
                            // only the length of the token is logged
                            Log.d("accessToken", "length " + obj.get("accessToken").toString().length());
                        } catch (Throwable t) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                            Log.e("ResponseCode: ", responseCode + "");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    responseCode = -1; // keine Verbindung: keine falschen Login-Daten
                    v.vibrate(150);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            return response;
        }

        /**
         * A login counts as successful only when type is "success" and message matches the exact
         * text; then both tokens lose their "JWT " prefix and are saved with the shop id, the menu
         * is rebuilt and ShopActivity opens. A 200 with any other type or message shows nothing. A
         * failure toast is chosen by code: -1 gives the no-connection text, and any other code
         * gives the wrong-credentials text.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (authenticated == true) { // 200 Response code
                    if (obj.get("type").toString().equals("success") && obj.get("message").toString().equals("successfully signed in user")) {
                        alert11.cancel();

                        refreshTokenStr = obj.get("refreshToken").toString();
                        // Example: "JWT aaa.bbb.ccc" becomes "aaa.bbb.ccc", the form the JWT
                        // parser in the food button and the options menu expects.
                        refreshTokenStr = refreshTokenStr.replace("JWT ", "");
                        accessTokenStr = obj.get("accessToken").toString();
                        accessTokenStr = accessTokenStr.replace("JWT ", "");
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("refreshTokenString", refreshTokenStr).apply();
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("accessTokenString", accessTokenStr).apply();
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("sid", shopId).apply();
                        invalidateOptionsMenu();
                        Toast.makeText(getApplicationContext(), "Login als Kellner erfolgreich!", Toast.LENGTH_LONG).show();
                        callShopActivityAsGarcon(accessTokenStr, refreshTokenStr);
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), responseCode == -1 ? "Keine Verbindung zum Login-Server" : "Falsche Login-Daten", Toast.LENGTH_LONG).show();
                    v.vibrate(150);
                }
            } catch (Throwable t) {
                // Exceptions while reading the response fields end up here; a toast only shows
                // when authentication had failed.
                if(authenticated == false) {
                    Toast.makeText(getApplicationContext(), "Falsche Login-Daten", Toast.LENGTH_LONG).show();
                    v.vibrate(150);
                }
                Log.e("My App", "Catch Block");
            }
            // The task object is not reused, but the flag is cleared anyway after every result.
            authenticated = false;
        }
    }

    public void callAdminPage() {
        Intent intent = new Intent(this, Adminpage.class);
        startActivity(intent);
    }

    public void callGarconPage() {
        Intent intent = new Intent(this, Garcon.class);
        startActivity(intent);
    }

    public void callGarconPageDev() {
        Intent intent = new Intent(this, Garcon.class);
        // The extra "devModus" = "devMode" is the only difference from callGarconPage.
        intent.putExtra("devModus", "devMode");
        startActivity(intent);
    }

    public void callAdvertiseWebsite(String webpage) {
        if (!webpage.startsWith("http://") && !webpage.startsWith("https://") && !webpage.startsWith("Http://") && !webpage.startsWith("Https://"))
            webpage = "http://" + webpage;
        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
        Bundle bundle = new Bundle();
        bundle.putBoolean("new_window", true);
        intentWeb.putExtras(bundle);
        startActivity(intentWeb);
    }

    public void callSomethingNew() {
        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pad-vendor.example/pad/"));
        Bundle bundle = new Bundle();
        bundle.putBoolean("new_window", true);
        intentWeb.putExtras(bundle);
        startActivity(intentWeb);
    }

    public void callFirstStartActivity() {
        Intent startIntro = new Intent(MainActivity.this, FirstStartActivity.class);
        startActivity(startIntro);
    }

    public void callBuyPage() {
        Intent intent = new Intent(this, BuyVelviTra.class);
        startActivity(intent);
    }

    public void callRechtliches() {
        Intent intent = new Intent(this, Terms.class);
        startActivity(intent);
    }


    public void callPwAendern() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * False when the tag's SSID is "_NWAS_"; resetForNewTouch sets it back to true for each touch.
     */
    private boolean connectToWifi = true;

    /**
     * Builds a WifiConfiguration with the SSID and key in double quotes, which marks them as text
     * rather than hex; for example ssid Cafe becomes "\"Cafe\"". If Wi-Fi is off it is switched on
     * and doDelay is set. updateTimeTaskMethod calls it again, rebuilding wifiConfig from the
     * current ssid and pw.
     */
    private void wifiHandling() {
        ssidStr = ssid;
        wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", pw);
        if (ssid.equals("_NWAS_")) {
            connectToWifi = false;
        }
        if (connectToWifi) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                doDelay = true;
            }
        }
    }

    /**
     * Schedules a one-shot RTC_WAKEUP broadcast to WifiReceiver. Example: 300 minutes gives 300 ×
     * 60 × 1000 = 18,000,000 ms; the product is int, so minutes must stay under about 35,791.
     * Request code 100 with FLAG_UPDATE_CURRENT and the explicit cancel mean that only the latest
     * touch's alarm stays pending.
     */
    private void registerAlarm(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + minutes * 60 * 1000);
        Intent myIntent = new Intent(getApplicationContext(), WifiReceiver.class);
        PendingIntent pending_intent = PendingIntent.getBroadcast(getApplicationContext(),
                100, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pending_intent);
        manager.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), pending_intent);
    }

    /**
     * Joins pad id, lat, lon, device id, birthtime and mail with "IIKL1", for example padId, then
     * "IIKL1", then an empty lat for a type 1 pad, and so on, and encrypts the result into
     * sendGeheimStr for onlineDbConnect.
     */
    private void prepareSendString() {
        sendStr = padId + "IIKL1" + lat + "IIKL1" + lon + "IIKL1" + androidDeviceId + "IIKL1" + birthtime + "IIKL1" + mailaddress;
        try {
            createKey();
            encrypt(sendStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks WifiManager to overwrite the pre-shared key stored for netId with fixed text, so the
     * saved profile stops holding the tag's password. It needs wifiConfig and netId from the last
     * updateTimeTaskMethod run.
     */
    private void updateWifi () {
        wifiConfig.preSharedKey = String.format("\"%s\"", "*hidden*");
        wifiConfig.networkId = netId;
        wifiManager.updateNetwork(wifiConfig);
    }

    /**
     * Sends the encrypted touch report as one line to portnumber and reads no reply. It only runs
     * when a ping succeeds and no earlier report has gone through; success sets dbConnectedOnce so
     * later touches send nothing. It blocks on the ping and the socket, so it must run off the
     * main thread.
     */
    private void onlineDbConnect() {
        try {
            if (isConnectedToInternet() && !dbConnectedOnce) {
                try {
                    //Starting a connection
                    socket2 = new Socket(host, portnumber);

                    //Getting the output stream to write something
                    bw2 = new BufferedWriter(new OutputStreamWriter(socket2.getOutputStream()));
                    bw2.write(sendGeheimStr + "");
                    bw2.newLine();
                    bw2.flush();
                    touchConnection = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    touchConnection = false;
                } finally {
                    try {
                        if (bw2 != null)
                            bw2.close();
                        if (socket2 != null)
                            socket2.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    threadComplete = true;
                }
                while (threadComplete == false) Thread.yield();
                if (touchConnection) {
                    dbConnectedOnce = true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * Starts its own thread and sets dbConnectedOnce at once, without waiting for the send to
     * finish or succeed; it shares bw and connection with the version check.
     */
    private void onlineDbConnectNoThread() {
        Thread t = new Thread() {

            public void run() {
                try {
                    //Starting a connection
                    socket2 = new Socket(host, portnumber);

                    //Getting the output stream to write something
                    bw = new BufferedWriter(new OutputStreamWriter(socket2.getOutputStream()));
                    bw.write(sendGeheimStr + "");
                    bw.newLine();
                    bw.flush();
                    connection = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    connection = false;
                } finally {
                    try {
                        if (bw != null)
                            bw.close();
                        socket2.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    threadComplete = true;
                }
            }
        };
        t.start();
        dbConnectedOnce = true;
    }

    /**
     * Reads only the first record of the message. A TNF_EMPTY record or a message without records
     * leaves zwischenSpeicher1 unchanged.
     */
    private void readTextFromMessages(NdefMessage ndefMessage) {
        NdefRecord[] records = null;
        try {
            records = ndefMessage.getRecords();
        } catch (Exception e) {

        }
        if (records != null && records.length > 0) {
            NdefRecord record = records[0];

            if (record.getTnf() != NdefRecord.TNF_EMPTY) {

                String tagContent = getTextFromNdefRecord(record);
                if (tagContent.equals("WIFITOUCHFREE")) {
                    zwischenSpeicher1 = velvitra215;
                } else {
                    zwischenSpeicher1 = tagContent;
                }
            }
        }
    }

    /**
     * Decodes an NFC Forum Text record: bit 7 of the status byte picks UTF-16 over UTF-8, the low
     * 6 bits give the language-code length, and the text starts after it. Example: status 0x02,
     * "en", then "Hi" gives UTF-8, length 2, text at offset 3 with length 2, so "Hi". Errors are
     * logged and return "".
     */
    private String getTextFromNdefRecord(NdefRecord ndefRecord) {
        String tagContent = "";
        try {
            byte[] payload = ndefRecord.getPayload();
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageSize = payload[0] & 0x3F;
            tagContent = new String(payload,
                    languageSize + 1,
                    payload.length - languageSize - 1,
                    textEncoding);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            Log.e("getTextFromNdefRecord", e.getMessage(), e);
        }
        return tagContent;
    }

    /**
     * getSSID usually returns the name in quotes, so contains() is the test that matches; it also
     * matches when the tag's SSID is only part of the connected name. It returns true only when
     * the reconnect dialog was shown.
     */
    private boolean alreadyConnected(String connectedSsid) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        boolean alreadyConnected = false;
        if (wifi.isConnected()) {
            if (wifiInfo.getSSID().contains(connectedSsid) || wifiInfo.getSSID().equals(connectedSsid)) {
                v.vibrate(75);
                alreadyConnected = alreadyConnectedMessage(connectedSsid);
            }
        }
        return alreadyConnected;
    }

    /**
     * Asks whether to reconnect to the network already in use and always returns true, so the
     * caller skips its own connection steps.
     */
    private boolean alreadyConnectedMessage(String connectedSsid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        dynamicString = getResources().getString(R.string.alreadyConnected);
        builder.setTitle(dynamicString + ": " + connectedSsid);
        dynamicString2 = getResources().getString(R.string.wantToReconnect);
        builder.setMessage(dynamicString2);
        builder.setView(inflater.inflate(R.layout.wifi_success, null));
        builder.setNegativeButton(R.string.reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // alert11 now points at this dialog, so cancel closes it before the reconnection
                // starts.
                alert11.cancel();
                reconnectMethod();
            }
        });
        builder.setPositiveButton(R.string.stayConnected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        alert11 = builder.create();
        legitTouch = true;
        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    /**
     * Repeats the connection steps of the Wi-Fi branch of onNewIntent, using trennStr, ssid, pw
     * and padId from the touch that opened the dialog. It runs with legitTouch true, because
     * alreadyConnectedMessage set it back.
     */
    public void reconnectMethod() {
        if (trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("3") || trennStr[2].substring(0, 1).equals("4") || trennStr[2].substring(0, 1).equals("5")) {
            try {
                lat = decrypt2(trennStr[3]);
                lon = decrypt2(trennStr[4]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Progressbar and Toast
        ThreadManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.v.vibrate(150);
                if (Build.VERSION.SDK_INT >= 21) {
                    if (powerManager.isPowerSaveMode()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Connecting...", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        connectingAnimation();
                    }
                } else {
                    connectingAnimation();
                }
            }
        });
        try {
            birthtime = trennStr[5];
        } catch (Exception e) {
            birthtime = "3";
        }
        prepareSendString();
        dynamicString = getResources().getString(R.string.WirdVerbunden);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onlineDbConnect();
            }
        }).start();
        Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
        wifiHandling();
        if (doDelay) {
            delayTime = 350;
        } else {
            delayTime = 100;
        }
        ThreadManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                delayhandler.postDelayed(mUpdateTimeTask, 250);
            }
        });
        if (trennStr[2].substring(0, 1).equals("1") || trennStr[2].substring(0, 1).equals("2") || trennStr[2].substring(0, 1).equals("5")) {
            addData(ssid);
            deleteWifi = true;
            // Alarm
            registerAlarm(300);
        } else if (trennStr[2].substring(0, 1).equals("4")) {
            addData(ssid);
            deleteWifi = true;
            // Alarm
            registerAlarm(300);
        }
        // CaptivePortalHandling and SchlossAuf Animation
        ThreadManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                schlossDelayhandler.postDelayed(schlossAuf, 2000);
            }
        });
    }

    /**
     * Starts the network replacement on an AsyncTask so that the WifiManager calls leave the main
     * thread.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            new UpdateTimeAsyncTask().execute();
        }
    };

    /**
     * Runs updateTimeTaskMethod on a worker thread; the other callbacks add nothing.
     */
    private class UpdateTimeAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            updateTimeTaskMethod();
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    private class wifiHandlingTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            wifiHandling();
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Pings in the background, then on the main thread shows the success dialog or the
     * connected-without-internet dialog, depending on internetAvailability.
     */
    private class internetAvailabilityTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                successButCheckOnlineState();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (internetAvailability) {
                successAlertDialog();
            } else {
                connectedButNoInternetDialog();
            }
        }
    }

    /**
     * Same check as internetAvailabilityTask, but both outcomes show the staff success dialog.
     */
    private class internetAvailabilityTaskGarcon extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                successButCheckOnlineState();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (internetAvailability) {
                successAlertDialogGarcon();
            } else {
                successAlertDialogGarcon();
            }
        }
    }


    /**
     * Removes every saved network whose SSID equals the quoted tag SSID, so that the new key is
     * used; networkRemoved keeps the last removal result. It then adds the fresh config,
     * disconnects, enables it with disableOthers true, reconnects, and starts mDeleteTask. With
     * Wi-Fi still off it starts another task at once, and keeps doing so until Wi-Fi is on.
     */
    private void updateTimeTaskMethod() {
        List<WifiConfiguration> list = new ArrayList<>();
        if (wifiManager.isWifiEnabled()) {
            list = wifiManager.getConfiguredNetworks();
            for (int i = 0; i < list.size(); i++) {
                if (String.format("\"%s\"", ssidStr).equals(list.get(i).SSID)) {
                    int networkId = list.get(i).networkId;
                    wifiManager.disableNetwork(networkId);
                    networkRemoved = wifiManager.removeNetwork(networkId);
                }
            }

            list.clear();
            wifiHandling();
            if (connectToWifi) {
                netId = wifiManager.addNetwork(wifiConfig);

                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();

                delayhandler.removeCallbacks(mUpdateTimeTask);

                // mDeleteTask waits on its own handler for the CONNECTED state before the key can
                // be overwritten.
                delayhandler2.postDelayed(mDeleteTask, 1);
            }
        } else {
            new UpdateTimeAsyncTask().execute();
        }
    }

    /**
     * Polls every 50 ms until the Wi-Fi detailed state is CONNECTED, then calls updateWifi if
     * deleteWifi is set. While the state never reaches CONNECTED it keeps polling.
     */
    private Runnable mDeleteTask = new Runnable() {
        public void run() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!wifi.getDetailedState().toString().equals(NetworkInfo.DetailedState.CONNECTED.toString())) {
                delayhandler2.postDelayed(this, 50);
            } else {
                if (deleteWifi) {
                    updateWifi();
                    delayhandler2.removeCallbacks(mDeleteTask);
                } else {
                    delayhandler2.removeCallbacks(mDeleteTask);
                }
            }
        }
    };

    /**
     * Stores the decrypted text in ssidpwStringstoreId instead of returning it; exceptions go to
     * the caller, which sets the sentinel.
     */
    public void decrypt(String psst) throws Exception {
        ssidpwStringstoreId = new CryptLib().decryptSimple(psst, secretKey, iv);
    }

    /**
     * Decrypts a coordinate field with the same key and IV as the password field.
     */
    public String decrypt2(String psst2) throws Exception {
        return new CryptLib().decryptSimple(psst2, secretKey, iv);
    }

    /**
     * Set by wifiHandling when it had to switch Wi-Fi on; it selects delayTime of 350 or 100 ms.
     */
    private boolean doDelay = false;
    private int delayTime = 0;

    public void addData(String storeId) {
        myDb.insertData(storeId); // actual insertion
    }

    /**
     * Runs a single ping as a shell process and blocks until it exits; exit code 0 means a reply
     * arrived. It must not run on the main thread.
     */
    public boolean isConnectedToInternet() throws InterruptedException, IOException {
        String command = "ping -c 1 google.com";
        return (Runtime.getRuntime().exec(command).waitFor() == 0);
    }

    /**
     * Lists columns 0 and 1 of every stored row in a dialog, or "Nothing found" when the cursor is
     * empty.
     */
    public void viewAll() {
        Cursor res = myDb.getAllData();
        if (res.getCount() == 0) {
            showMessage("Error", "Nothing found");
            return;
        }

        StringBuffer buffer = new StringBuffer();
        while (res.moveToNext()) {
            buffer.append("Id :" + res.getString(0) + "\n");
            buffer.append("SSID :" + res.getString(1) + "\n");
        }
        // Show all Data (dynamically for development)
        showMessage("Data", buffer.toString());

    }

    public void deleteData(String id) {
        myDb.deleteData(id);
    }

    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Terms dialog on first run. "Ablehnen" closes the app; the read button cancels the dialog and
     * opens Terms, and onResume brings it back; agreeing stores firstrun false and starts
     * FirstStartActivity.
     */
    public void showFirstDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setView(inflater.inflate(R.layout.firstdialog, null));
        dynamicString = getResources().getString(R.string.AblehnenButton);
        builder.setNegativeButton(dynamicString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        dynamicString = getResources().getString(R.string.LesenButton);
        builder.setNeutralButton(dynamicString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
                Intent terms = new Intent(MainActivity.this, Terms.class);
                startActivity(terms);
            }

        });
        dynamicString = getResources().getString(R.string.ZustimmenButton);
        builder.setPositiveButton(dynamicString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                firstrun = false;
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("firstrun", firstrun).commit();
                alert11.cancel();

                callFirstStartActivity();
            }
        });

        alert11 = builder.create();
        alert11.show();
    }

    /**
     * One-time description dialog. Its positive button accepts the dialogs and may then ask once
     * for NFC.
     */
    public void showSecondDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.descriptiontitle, null));
        builder.setView(inflater.inflate(R.layout.dialog, null));
        dynamicString = getResources().getString(R.string.PositiveButton);
        builder.setPositiveButton(dynamicString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
                dialogsAccepted = true;
                if (!nfcAdapter.isEnabled() && !alreadyAskedAboutNfc) {
                    if (!alert11.isShowing()) {
                        dynamicString = getResources().getString(R.string.NfcAktivieren);
                        Toast.makeText(MainActivity.this, dynamicString, Toast.LENGTH_LONG).show();
                        alreadyAskedAboutNfc = true;
                        activateNFCDialog();
                    }
                }
                // else tap rectangle to scan
            }
        });

        alert11 = builder.create();
        alert11.show();
    }

    private AlertDialog alertMenu;
    private AlertDialog alertMain;

    private AlertDialog alertSID;
    private AlertDialog alertWIFI;

    /**
     * Chooser with two picture buttons. It points btnWifiDialog and btnFoodDialog at the dialog's
     * views; the main layout's buttons keep the listeners set in onCreate. Each button opens the
     * next waiting dialog and then cancels alertMain.
     */
    public void showDialog() { // dialog with picture buttons
        AlertDialog.Builder builderMain = new AlertDialog.Builder(this);

        View viewMain = LayoutInflater.from(this).inflate(R.layout.main_buttons, null);
        btnWifiDialog = (CircleImageView) viewMain.findViewById(R.id.buttonWifiDialog);
        btnFoodDialog = (CircleImageView) viewMain.findViewById(R.id.buttonFoodDialog);
        builderMain.setTitle(getResources().getString(R.string.pleaseChoose));
        builderMain.setMessage(getResources().getString(R.string.mainImageButtonText));
        builderMain.setView(viewMain);
        alertMain = builderMain.create();
        alertMain.show();
        btnWifiDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.v.vibrate(15);
                touchToProcessToWifi();
                alertMain.cancel();
            }
        });
        btnFoodDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.v.vibrate(15);
                touchToProcessToMenuCard();
                alertMain.cancel();
            }
        });
    }


    /**
     * Sets alertMain, so a tag touched while this dialog shows gets only the "please choose"
     * toast.
     */
    public void showDialogNewLayout() {

        AlertDialog.Builder builderMain = new AlertDialog.Builder(this);
        builderMain.setTitle(getResources().getString(R.string.waitingForTouch));
        builderMain.setMessage(getResources().getString(R.string.toastMessage));
        alertMain = builderMain.create();
        alertMain.show();
    }

    /**
     * Shown when a menu-card touch hits a pad that does not support ordering. For type 2 pads
     * whose birthtime / 3 is below a fixed threshold the older-pad text is used. It cancels
     * alertMenu, so it needs that dialog to exist, which holds when called from onNewIntent.
     */
    public void showGarconDialogNotAvailable() {
        //FOR GASTROPAD
        if (trennStr.length > 2 && trennStr[2].startsWith("2")) {
            try {
                birthtime = trennStr[5];
            } catch (Exception e) {
                birthtime = "3";
            }
            try {
                birthtimeLong = Long.parseLong(birthtime);
            } catch (Exception e) {
                birthtimeLong = 0;
            }
            if (birthtimeLong / 3 < 1575511200000L) {
                oldGastroPadInBusiness = true;
            }
        }
        AlertDialog.Builder builderMain = new AlertDialog.Builder(this);
        View viewMain = LayoutInflater.from(this).inflate(R.layout.garcondialogbutton, null);
        builderMain.setTitle(getResources().getString(R.string.notAvailable));
        if (oldGastroPadInBusiness) {
            builderMain.setMessage(getResources().getString(R.string.notAvailableTextOldGastro));
        } else {
            builderMain.setMessage(getResources().getString(R.string.notAvailableText));
        }
        builderMain.setView(viewMain);
        alertMenu.cancel();
        alertMain = builderMain.create();
        alertMain.show();
    }

    private AlertDialog alert11;

    private AlertDialog alert12;

    /**
     * Update prompt. The negative handler is empty and relies on the default dismiss; the positive
     * one opens the store page.
     */
    public void showDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.UpdateErforderlich);
        builder.setTitle(dynamicString);
        dynamicString2 = getResources().getString(R.string.AlteVersion);
        builder.setMessage(dynamicString2);

        dynamicString3 = getResources().getString(R.string.NegativeButton);
        builder.setNegativeButton(dynamicString3, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });


        dynamicString4 = getResources().getString(R.string.UpdateButton);
        builder.setPositiveButton(dynamicString4, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openUpdateApp();
            }
        });

        alert12 = builder.create();
        alert12.show();
    }

    public void showDialogWithNfc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);

        builder.setCustomTitle(inflater.inflate(R.layout.nfctitle, null));
        builder.setView(inflater.inflate(R.layout.nfcdialog, null));

        alert11 = builder.create();
        alert11.show();
    }

    /**
     * Offers to open the system NFC settings; both buttons cancel alert12, which holds this
     * dialog.
     */
    public void activateNFCDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.NfcAktivieren);
        builder.setTitle(dynamicString);
        dynamicString2 = getResources().getString(R.string.EnableNFC);
        builder.setMessage(dynamicString2);

        dynamicString3 = getResources().getString(R.string.NegativeButton);
        builder.setNegativeButton(dynamicString3, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert12.cancel();
            }

        });


        dynamicString4 = getResources().getString(R.string.PositiveButton);
        builder.setPositiveButton(dynamicString4, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert12.cancel();
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        });

        alert12 = builder.create();
        alert12.show();
    }

    /**
     * Follow prompt. Only the open button raises instaPrefs1, for example from 1 to 2, which moves
     * later successes to the fbPrefs1 branch in schlossAuf; "next time" keeps 1 so the prompt
     * returns. It is not shown while the activity is paused.
     */
    public void followInstagramDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_Success);
        builder.setTitle(dynamicString);
        builder.setNegativeButton(getResources().getString(R.string.openInstagram), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("instaPrefs1", instasprefs + 1).commit();
                alert11.cancel();
                callInstagram();
            }

        });
        builder.setPositiveButton(getResources().getString(R.string.NextTime), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });
        dynamicString2 = getResources().getString(R.string.supportVelviTra);
        builder.setMessage(dynamicString2);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        builder.setIcon(R.drawable.instagram);
        legitTouch = true;

        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Follow prompt for the second network. Its open button raises fbPrefs1, for example from 2 to
     * 3, so schlossAuf then takes its final branch.
     */
    public void followFacebookDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_Success);
        builder.setTitle(dynamicString);
        builder.setNegativeButton(getResources().getString(R.string.NextTime), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.openFacebook), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("fbPrefs1", facebooksprefs + 1).commit();
                alert11.cancel();
                callFb();
            }
        });
        dynamicString2 = getResources().getString(R.string.supportVelviTra);
        builder.setMessage(dynamicString2);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        builder.setIcon(R.drawable.facebook);

        alert11 = builder.create();
        legitTouch = true;
        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Pings a fixed IP through the absolute ping path and blocks until it exits; exit code 0 sets
     * internetAvailability. Callers run it on an AsyncTask.
     */
    public void successButCheckOnlineState() throws InterruptedException, IOException {
        String command = "/system/bin/ping -c 1 8.8.8.8";
        internetAvailability = (Runtime.getRuntime().exec(command).waitFor() == 0);
    }

    /**
     * Success dialog. Its button opens the advertised link when schlossAuf found one, otherwise
     * callInstagram.
     */
    public void successAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_Success);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.wifi_success_title, null));
        builder.setTitle(dynamicString);
        builder.setView(inflater.inflate(R.layout.wifi_success, null));

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
                if (!advertiseLinkFound) {
                    callInstagram();
                } else callAdvertiseWebsite(trennStr[6]);
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Staff variant of the success dialog with the ordering message; its button works like the one
     * in successAlertDialog.
     */
    public void successAlertDialogGarcon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_Success);
        builder.setTitle(dynamicString);
        builder.setMessage(getResources().getString(R.string.checkOutGarcon));

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
                if (!advertiseLinkFound) {
                    callInstagram();
                } else callAdvertiseWebsite(trennStr[6]);
            }
        });


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shown when Wi-Fi connected but the ping failed; its button only closes it.
     */
    public void connectedButNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.wifiSuccessNoInternetTitle);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setTitle(dynamicString);
        builder.setView(inflater.inflate(R.layout.wifi_success_nointernet, null));
        builder.setMessage(getResources().getString(R.string.wifiSuccessNoInternet));

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Captive portal found. The dialog is not cancelable, and its button sets expectedMessage
     * before opening a web page, so onResume rechecks the portal state when the user comes back.
     */
    public void halbSuccessAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.wifi_halfsuccess_title, null));
        builder.setMessage(R.string.captivePortalActionMessage);

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                expectedMessage = true;

                callSomethingNew();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Repeated portal prompt from onCreate or onResume. "OK" sets expectedMessage and opens the
     * web page again; the negative button cancels with a toast.
     */
    public void youStillNeedToTouch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.still_need_to_login_title, null));
        builder.setMessage(R.string.stillNeedToLoginMessage);
        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                expectedMessage = true;
                callSomethingNew();
            }
        }).setNegativeButton(R.string.NegativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dynamicString = getResources().getString(R.string.vorgangAbbruch);

                Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_SHORT).show();
                alert11.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        alert11 = builder.create();
        legitTouch = true;
        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Generic failure after the poll timeout; it is skipped while the activity is paused.
     */
    public void noSuccessAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_NoSuccess);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.wifi_nosuccess_title, null));
        builder.setTitle(dynamicString);
        builder.setMessage(getResources().getString(R.string.WIFI_NoSuccessMessage));

        builder.setView(inflater.inflate(R.layout.wifi_nosuccess, null));

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Wrong-password result, chosen when WrongPasswordReceiver set pwFalsch during the attempt.
     */
    public void pwWrongAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        dynamicString = getResources().getString(R.string.WIFI_NoSuccess);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setTitle(getResources().getString(R.string.wifiPwPwrongTitle));
        builder.setMessage(getResources().getString(R.string.wifiPwPwrong));

        builder.setView(inflater.inflate(R.layout.wifi_nosuccess, null));

        builder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        legitTouch = true;
        if (!dontShowDialog) {
            alert11 = builder.create();
            alert11.show();
            alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Tells the user to delete the old saved network by hand, with the SSID in bold. Example: if
     * str1 is 10 chars and str3 is " Cafe " (6 chars), the bold span covers indices 10 to 16,
     * which includes the spaces around the name. Its button sets changingWifiManually, so onResume
     * later shows tryToTouchAgain.
     */
    public void removeWifiManuallyDialog() {
        String str1 = getResources().getString(R.string.secondWifiSettings);
        String str3 = " " + ssid + " ";
        String str2 = getResources().getString(R.string.thirdWifiSettings);
        SpannableString str1Bold = new SpannableString(str1 + str3 + str2);
        str1Bold.setSpan(
                new StyleSpan(Typeface.BOLD), /* do this to start and end */
                str1.length() /*start*/,
                str1.length() + str3.length()/* end */,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.manually_wifi_removing_title, null));
        builder.setView(inflater.inflate(R.layout.manually_wifi_removing, null));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        builder.setMessage(str1Bold);

        dynamicString = getResources().getString(R.string.wifiSettings);
        builder.setPositiveButton(dynamicString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Open Wifi Intent UpdateThread
                changingWifiManually = true;
                Intent wifi = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifi);
            }
        });

        alert11 = builder.create();
        legitTouch = true;
        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks for a new touch after the manual removal; it shows from onResume while networkRemoved
     * is false and changingWifiManually is true.
     */
    public void tryToTouchAgain() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        builder.setCustomTitle(inflater.inflate(R.layout.try_touch_again, null));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        dynamicString = getResources().getString(R.string.PositiveButton);
        builder.setPositiveButton(dynamicString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert11.cancel();
            }
        });


        alert11 = builder.create();
        alert11.show();
        alert11.getWindow().setLayout(width / 2 + 200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    ////////////////////////////TRANSMITTING////////////////////////////

    public void callInstagram() {
        Uri uri = Uri.parse("https://www.instagram.com/example.account/?hl=de");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        likeIng.setPackage("com.instagram.android");
        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            callAdvertiseWebsite("https://www.pad-vendor.example/pad/");
        }
    }

    /**
     * Restricted to the app's package; when that app is missing, a toast shows the openFacebook
     * text.
     */
    public void callFb() {
        Uri uri = Uri.parse("fb://facewebmodal/f?href=https://m.facebook.com/example.page/");
        Intent like = new Intent(Intent.ACTION_VIEW, uri);
        like.setPackage("com.facebook.katana");
        try {
            startActivity(like);
        } catch (ActivityNotFoundException e) {
            dynamicString4 = getResources().getString(R.string.openFacebook);
            Toast.makeText(getApplicationContext(), dynamicString4, Toast.LENGTH_LONG).show();
        }
        Toast.makeText(getApplicationContext(), dynamicString4, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets legitTouch back to true when run on a Timer.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            legitTouch = true;
        }
    }

    /**
     * Looks for the Play Store among the activities that handle a market: link and sends the
     * intent only to it. Without the Play Store, the store page opens as a web link.
     */
    public void openUpdateApp() {
        final String appName = getPackageName();//your application package name i.e play store application url
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id="
                        + appName));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name);
                // make sure it does NOT open in the stack of your activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                intent.setComponent(componentName);
                startActivity(intent);
                marketFound = true;
                break;

            }
        }

        // if GooglePlay not on Phone, open in own Browser
        if (!marketFound) {
            Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + appName));
            startActivity(intentMarket);
        }
    }

    /**
     * Stops both lock runnables so that they do not replace the animation, closes any open
     * alert11, and starts the looping animation through startBtn.post, because callers run on
     * background threads. animator must have been loaded by prepareAnimationTask.
     */
    public void connectingAnimation() {
        schlossDelayhandler.removeCallbacks(schlossZu);
        schlossDelayhandler.removeCallbacks(schlossAuf);
        if (alert11 != null) {
            if (alert11.isShowing()) {
                alert11.cancel();
            }
        }
        startBtn.post(new Runnable() {
            @Override
            public void run() {
                startBtn.setImageDrawable(animator);
                animatorRunning = true;
                animator.setOneShot(false);
                animator.start();
            }
        });
    }

    public void messageText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards the "PERFORM" extra of the last stored intent to DbService as "ACTION"; the intent
     * field must already be set.
     */
    public void startingService() {
        Intent dbIntent = new Intent(this, DbService.class);
        dbIntent.putExtra("ACTION", intent.getStringExtra("PERFORM"));
        startService(dbIntent);
    }

    /**
     * True only when an active network exists and is in state CONNECTED; a null
     * ConnectivityManager counts as not connected.
     */
    public boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * AES with the provider's default mode and padding over the platform-default bytes of the
     * input; the ciphertext is stored as Base64 without line breaks in sendGeheimStr.
     */
    private void encrypt(String Data) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encVal = c.doFinal(Data.getBytes());
        sendGeheimStr = Base64.encodeToString(encVal, Base64.NO_WRAP);
    }

    /**
     * Same cipher steps as encrypt, with the result stored in geheimAndroidDeviceId for the
     * version query.
     */
    private void encrypt2(String Data) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encVal = c.doFinal(Data.getBytes());
        geheimAndroidDeviceId = Base64.encodeToString(encVal, Base64.NO_WRAP);
    }

    /**
     * Derives a 128-bit AES key: a SHA-256 digest of the fixed UTF-8 seed, cut to its first 16
     * bytes.
     */
    private void createKey() throws Exception {
        byte[] key = ("YOUR_KEY_SEED").getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);
        secretKeySpec = new SecretKeySpec(key, "AES");
    }

    /**
     * Runs before the menu shows and again after invalidateOptionsMenu. A stored refresh token
     * that parses and has not expired selects the logged-in menu; anything else, including an
     * empty or malformed token, selects the default one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        boolean refreshBool = false;
        String refreshTokenString = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("refreshTokenString", "");
        Date expiresAt = new Date();
        try {
            JWT refreshJWT = new JWT(refreshTokenString);
            expiresAt = refreshJWT.getExpiresAt();
            if (System.currentTimeMillis() < expiresAt.getTime()) {
                refreshBool = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (refreshBool == true) {
            MenuInflater inflaterGarcon = getMenuInflater();
            inflaterGarcon.inflate(R.menu.menu_main_loggedin, menu);
            return true;
        } else {
            MenuInflater inflaterZwei = getMenuInflater();
            inflaterZwei.inflate(R.menu.menu_main, menu);
            return true;
        }
    }

    /**
     * Always inflates the default menu; onPrepareOptionsMenu replaces it with the right one before
     * display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each id opens its screen. The map entry needs Play services (isServicesOk), staff login
     * starts with the shop-id tag dialog, and logout clears the refresh token.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            callAdminPage();
        }
        if (id == R.id.action_buy) {
            callBuyPage();
        }
        if (id == R.id.rechtliches) {
            callRechtliches();
        }
        if (id == R.id.action_pwaendern) {
            callPwAendern();
        }


        if (id == R.id.action_favorite) {
            if (isServicesOk()) {
                v.vibrate(20);
                init();
            }
        }

        if (id == R.id.garconLogin) {
            callLoginPopupTouch();
        }

        if (id == R.id.garconLogout) {
            callLogOut();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the refresh token is cleared. Both the food button and the options menu decide login
     * state from that token, so the stored access token and shop id no longer get used.
     */
    private void callLogOut() {
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("refreshTokenString", "").apply();
        invalidateOptionsMenu();
        v.vibrate(100);
        Toast.makeText(getApplicationContext(), "Erfolgreich ausgeloggt.", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when Play services are available; for a user-fixable status it shows the
     * platform error dialog first.
     */
    public boolean isServicesOk() {
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (isAvailable == ConnectionResult.SUCCESS) {

            return true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(isAvailable)) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, isAvailable, ERROR_DIALOG_REQUEST);
            dialog.show();
        }

        return false;

    }

    public void init() {
        Intent intent = new Intent(MainActivity.this, Locator.class);
        startActivity(intent);
    }

    /**
     * Static receiver that flags ERROR_AUTHENTICATING in the static pwFalsch. The default of -1
     * keeps broadcasts without an error extra from matching.
     */
    public static class WrongPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                pwFalsch = true;
            }
        }
    }

    /**
     * Ordering touch while alertMenu was open. It rereads and decrypts the tag, checks its
     * hardware id, and checks the 31-day window for type 4 pads, then reads the table and shop id
     * from fields 8 and 9, or "none" when they are missing, and opens ShopActivity. Any rejection
     * only gives a short vibration.
     */
    public void callGarconActions(Intent intent) {
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            this.intent = intent;
            Parcelable[] parcelables = this.intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables != null && parcelables.length > 0) {
                readTextFromMessages((NdefMessage) parcelables[0]);
                try {
                    trennStr = zwischenSpeicher1.split("l1K!i-");
                    decrypt(trennStr[1]);
                } catch (Exception e) {
                    ssidpwStringstoreId = "xl1K!i-yl1K!i-z";
                    e.printStackTrace();
                }
                if (!ssidpwStringstoreId.equals("xl1K!i-yl1K!i-z")) {
                    if (fakeCheck()) {

                        if (trennStr[2].substring(0, 1).equals("4")) {
                            try {
                                birthtime = trennStr[5];
                            } catch (Exception e) {
                                birthtime = "3";
                            }
                            try {
                                birthtimeLong = Long.parseLong(birthtime);
                            } catch (Exception e) {
                                birthtimeLong = 0;
                            }
                            if (currentTime < (birthtimeLong / 3) + 2678400000L) { // 31 Tage
                                wifitouchfreeExpired = false;
                            } else {
                                wifitouchfreeExpired = true;
                            }
                        }
                        if (!wifitouchfreeExpired) {
                            // GARCON EXCEPTION
                            try {
                                tischNummer = trennStr[8];
                            } catch (Exception e) {
                                tischNummer = "none";
                            }
                            try {
                                shopId = trennStr[9];
                            } catch (Exception e) {
                                shopId = "none";
                            }
                            v.vibrate(30);
                            callShopActivity();
                        } else {
                            v.vibrate(30);
                        }
                    } else {
                        v.vibrate(30);
                    }
                }
            }
        }
    }


    /**
     * Shop-id touch while alertSID is open. After fakeCheck, field 9 becomes shopId and the login
     * form opens. When field 9 is missing, the exception happens before alertSID.cancel, so the
     * waiting dialog stays open and shopId becomes "none".
     */
    public void checkSid(Intent intent) {
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            this.intent = intent;
            Parcelable[] parcelables = this.intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables != null && parcelables.length > 0) {
                readTextFromMessages((NdefMessage) parcelables[0]);
                try {
                    trennStr = zwischenSpeicher1.split("l1K!i-");
                    decrypt(trennStr[1]);
                } catch (Exception e) {
                    ssidpwStringstoreId = "xl1K!i-yl1K!i-z";
                    e.printStackTrace();
                }
                if (fakeCheck()) {
                    try {
                        shopId = trennStr[9];
                        alertSID.cancel();
                        callLoginPopup();
                    } catch (Exception e) {
                        shopId = "none";
                    }
                } else {
                    v.vibrate(30);
                }
            } else {
                v.vibrate(30);
            }
        }
    }

    /**
     * Opens ShopActivity as a guest with the table, shop id, pad id, stored name and birthtime / 3
     * as text. birthtimeLong is only refreshed by type 4 checks, so other pads pass whatever the
     * last parse left.
     */
    public void callShopActivity() {
        name = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("garconUsername", "");
        realbirthtime = birthtimeLong / 3;
        realbirthtimeStr = realbirthtime + "";
        Intent shopIntent = new Intent(this, ShopActivity.class);
        shopIntent.putExtra("tischNummer", tischNummer);
        shopIntent.putExtra("shopId", shopId);
        shopIntent.putExtra("padId", padId);
        shopIntent.putExtra("birthtime", realbirthtimeStr);
        shopIntent.putExtra("name", name);
        startActivity(shopIntent);
    }

    /**
     * Same extras as callShopActivity plus loginAsGarcon and both tokens. From the food button it
     * can run without any tag in this session, so table and pad id are then "" or null from their
     * field defaults.
     */
    public void callShopActivityAsGarcon(String accessToken, String refreshToken) {
        name = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("garconUsername", "");
        realbirthtime = birthtimeLong / 3;
        realbirthtimeStr = realbirthtime + "";
        Intent shopIntent = new Intent(this, ShopActivity.class);
        shopIntent.putExtra("tischNummer", tischNummer);
        shopIntent.putExtra("shopId", shopId);
        shopIntent.putExtra("padId", padId);
        shopIntent.putExtra("birthtime", realbirthtimeStr);
        shopIntent.putExtra("name", name);
        shopIntent.putExtra("loginAsGarcon", true);
        shopIntent.putExtra("accessToken", accessToken);
        shopIntent.putExtra("refreshToken", refreshToken);
        startActivity(shopIntent);
    }
}
