/*
 * Guides an installer through setting up NFC pads: scan and pick a Wi‑Fi network, enter its
 * password, touch a pad to unlock it, then touch it again to write an encrypted payload and lock
 * it. A ViewFlipper holds the steps as children, and onNewIntent drives the later steps from tag
 * touches. It picks the unlock branch or the write branch from which dialog (alert12 or alert11)
 * is showing and from pwOut. The first text record on the tag sets tagType, and the tag's version
 * response sets tagSize; together they choose the page addresses and the device-id prefix.
 * prepareData and prepareData213 join SSID, encrypted password, device id, encrypted location,
 * timestamp, advertising link and encrypted PIN with a fixed separator. A freeAttempts counter
 * kept in the PREFERENCE store goes up on each unlock and down after each write, and GPS fixes
 * supply lat and lon.
 */
package com.velvitra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Keeps all wizard state in fields shared by click handlers, dialogs, the scan receiver and NFC
 * callbacks; resetForNewTouch is the one place that clears per-pad state between pads, while the
 * Wi‑Fi choice, PIN, location and attempt counter carry over.
 */
public class Adminpage extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code is ignored there.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 456;

    /**
     * Each wizard step is one child; onBackPressed branches on getDisplayedChild, and every
     * forward or backward move in this class is a showNext or showPrevious call, so the child
     * index is the step number.
     */
    public ViewFlipper viewFlipper1;
    /**
     * Last tag intent seen by onNewIntent; getTagId, getTagId2, makeRandomDeviceId, writeData and
     * the protect calls all read the Tag from it, so it must be set before any of them runs.
     */
    private Intent intent2;

    private WifiManager adminWifi;

    private TextView tvWifiCheck;
    private TextView tvPwCheck;
    private TextView tvEnterPwWifi;

    private AlertDialog alert11;
    private AlertDialog alert12;
    private AlertDialog alert13;
    private AlertDialog alert14;
    private AlertDialog alert15;
    private AlertDialog alert16;
    private AlertDialog alert17;
    private AlertDialog alert18;
    private AlertDialog.Builder builder;
    private AlertDialog.Builder builder2;
    private AlertDialog.Builder builder3;
    private AlertDialog.Builder builder4;
    private AlertDialog.Builder builder5;
    private AlertDialog.Builder builder6;
    private AlertDialog.Builder builder7;
    private AlertDialog.Builder builder8;
    private Button btnStart;
    private Button btnNext;
    private Button btnSearch;
    private Button btnNextCheck;
    private Button btnAendern;

    private ImageButton imgBtn2;
    private Button btnOneMoreTag;
    private Button btnFinish;
    private ImageView imgView3;
    private ImageView fragezeichenView;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private RadioGroup rg;

    private ListView list;
    private ArrayAdapter<String> adapter;
    /**
     * Created and registered only once, by the first press of the start or image button, and
     * unregistered in onDestroy only if it exists.
     */
    private MyBroadCastReceiver receiver;
    /**
     * Parallel to signalList: index i holds an SSID here and its 0–4 signal level there; the
     * receiver clears and refills both before notifying the adapter.
     */
    private ArrayList<String> arrayList;
    private ArrayList<Integer> signalList;
    private EditText editText2;
    private EditText editTextAdvertise;
    private EditText editTextInstagram;
    private EditText editTextTischNummer;
    private EditText editTextShopId;

    public ProgressBar pBar1;
    public ProgressBar pBar2;
    public ProgressBar pBar3;
    public ProgressBar pBar4;
    public ProgressBar pBar5;

    /**
     * These four strings are compared with the full text of a pad's first record; a pad that
     * already carries a payload written here matches none of them.
     */
    private String velvitra213 = "VELVITRA213";
    private String velvitra215 = "VELVITRA215";
    private String wifitouchhome = "WIFITOUCHHOME";
    private String wifitouchgarcon = "WIFITOUCHGARCON";
    /**
     * Set when the pad text is WIFITOUCHFREE, which readTextFromMessages also maps to the
     * VELVITRA215 type; it only changes the device-id prefix from "2" to "4".
     */
    private boolean wifitouchfree = false;
    /**
     * Chosen SSID from the scan list; it becomes the first field of every payload.
     */
    private String textViewSsid = "";
    private String tagType = "";
    /**
     * Holds the encrypted password after encrypt(), then prepareData or prepareData213 overwrites
     * it with the whole joined payload string.
     */
    private String geheim;
    private String advertiseLink;
    private Timer timer;
    private TimerTask myTimerTask;
    private NfcAdapter nfcAdapter;
    private Vibrator vibrator;
    private Vibrator vibrator2;
    private String pwText = "";
    /**
     * Built before the write dialog opens and written on the next tag touch while that dialog
     * shows.
     */
    private NdefMessage preparedMessage;
    /**
     * A value of 0 means no fix yet; the GPS gate in the click handlers and handleLocations215
     * both test for 0.
     */
    private double lat = 0;
    private double lon = 0;
    private String latCrypt = "";
    private String lonCrypt = "";
    private Tag tagForId;
    /**
     * Either regenerated by makeRandomDeviceId or, for a pad whose stored third field starts with
     * "3", taken over from the pad in onNewIntent.
     */
    private String deviceId = "";
    /**
     * Set true only by a successful NDEF write or format; onNewIntent clears it on every tag
     * intent and a failed lock clears it again, so it gates the move to the final step.
     */
    private boolean written = false;
    /**
     * True once the current pad has been unlocked; it selects the write branch in onNewIntent and
     * lets btnNext open the write dialog directly.
     */
    private boolean pwOut = false;
    /**
     * Set true after the first completed pad in rewriteAnotherPadMessage, so later pads reuse
     * chosenPin instead of asking again.
     */
    private boolean pinAlreadyChosen = false;
    private boolean alreadyAskedAboutNfc = false;
    /**
     * Set by the deleteNfcPassword methods from the pad's responses; only both together grant
     * permission1.
     */
    private boolean pwRemoved = false;
    private boolean auth0Response = false;
    /**
     * While true, back at child 0 shows a toast instead of closing; set by btnAendern and cleared
     * once a valid PIN is entered.
     */
    private boolean stopGoBack = false;
    /**
     * True when Wi‑Fi was already on at scan start; only then is Wi‑Fi left on after an SSID is
     * picked.
     */
    private boolean wifiWas = false;
    /**
     * Set after an unlock and cleared by deleteMessage; while set, back at child 1 does nothing.
     */
    private boolean firstTouch = false;
    /**
     * Set when the write dialog is opened straight from the password screen; the write step then
     * calls showNext twice to skip the check screen.
     */
    private boolean ueberspringen = false;
    /**
     * Guard the alert12 and alert11 fields, which stay null until showMessage2 or showMessage
     * first runs; showMessage clears alert12Created so onNewIntent reaches the write branch.
     */
    private boolean alert12Created = false;
    private boolean alert11Created = false;
    /**
     * Stay true after an unlock until rewriteAnotherPadMessage clears them; resetForNewTouch
     * leaves them as they are.
     */
    private boolean permission1 = false;
    private boolean permission2 = false;

    private String secretKey = "SECRET_KEY_PLACEHOLDER";
    private String iv = "1337733113377331";
    private String mailPlatzhalter = "";
    private String dynamicString;
    private String pwKorrektur;
    private String[] pwKorrektur01;
    private String encryptedMail = "";
    private String chosenPin = "";
    private String secretPin = "";
    /**
     * Fields of the pad text split on the separator; only index 2 is read.
     */
    private String[] trennStr;
    /**
     * Counts every GPS callback; see the listener for how the tenth call is handled.
     */
    private int locationChangedCounter = 0;
    MifareUltralight myTag;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private AnimationDrawable animator;
    /**
     * "213", "215" or "216" from the version response, otherwise unchanged from the previous touch
     * or "" after a reset; on the 215 paths any other value means no password command is sent.
     */
    private String tagSize = "";
    /**
     * In-memory copy of the persisted counter; each change is committed to the PREFERENCE store
     * and then read back into this field.
     */
    private int freeAttempts = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adminpage);

        dynamicString = getResources().getString(R.string.Seitenname1);
        getSupportActionBar().setTitle(dynamicString);
        // Replaces the plain title set just before with the same text in white; the same pair of
        // calls is repeated at every step change.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator2 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        btnNext = (Button) findViewById(R.id.buttonNext);
        btnStart = (Button) findViewById(R.id.buttonStart);
        list = (ListView) findViewById(R.id.listView1);
        editText2 = (EditText) findViewById(R.id.editTextPassword);
        // Starts false so the first pad asks for a PIN via btnNextCheck.
        pinAlreadyChosen = false;

        adminWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        viewFlipper1 = (ViewFlipper) this.findViewById(R.id.simpleViewFlipper1);
        imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);

        builder = new AlertDialog.Builder(this);
        builder2 = new AlertDialog.Builder(this);
        builder3 = new AlertDialog.Builder(this);
        builder4 = new AlertDialog.Builder(this);
        builder5 = new AlertDialog.Builder(this);
        builder6 = new AlertDialog.Builder(this);
        builder7 = new AlertDialog.Builder(this);
        builder8 = new AlertDialog.Builder(this);

        btnOneMoreTag = (Button) findViewById(R.id.buttonOneMoreTag);
        btnFinish = (Button) findViewById(R.id.buttonExit);
        pBar1 = (ProgressBar) findViewById(R.id.progressBar);
        pBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        pBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        pBar4 = (ProgressBar) findViewById(R.id.progressBar4);
        pBar5 = (ProgressBar) findViewById(R.id.progressBar5);

        btnSearch = (Button) findViewById(R.id.buttonSearch);
        btnAendern = (Button) findViewById(R.id.buttonAendern);
        btnNextCheck = (Button) findViewById(R.id.buttonNextCheck);
        tvWifiCheck = (TextView) findViewById(R.id.textViewWifiCheck);
        tvPwCheck = (TextView) findViewById(R.id.textViewPasswordCheck);
        tvEnterPwWifi = (TextView) findViewById(R.id.textViewEnterPw);
        imgView3 = (ImageView) findViewById(R.id.imageView3);
        editTextAdvertise = (EditText) findViewById(R.id.editTextWerbung);
        editTextInstagram = (EditText) findViewById(R.id.editTextInsta);
        rb1 = (RadioButton) findViewById(R.id.radioButton1);
        rb2 = (RadioButton) findViewById(R.id.radioButton2);
        rb3 = (RadioButton) findViewById(R.id.radioButton3);
        rg = (RadioGroup) findViewById(R.id.radiogr1);

        // rb1 checked by default matches the initial field states: advertising link editable,
        // Instagram field disabled.
        rb1.setChecked(true);
        editTextInstagram.setEnabled(false);
        editTextAdvertise.setEnabled(true);

        // Exactly one of the two link fields is enabled for rb1 or rb2 and neither for rb3;
        // prepareData reads isEnabled to choose the link source.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                if (checkedId == R.id.radioButton1) {
                    editTextInstagram.setEnabled(false);
                    editTextAdvertise.setEnabled(true);

                } else if (checkedId == R.id.radioButton2) {
                    editTextInstagram.setEnabled(true);
                    editTextAdvertise.setEnabled(false);
                } else if (checkedId == R.id.radioButton3) {
                    editTextInstagram.setEnabled(false);
                    editTextAdvertise.setEnabled(false);
                }
            }
        });

        fragezeichenView = (ImageView) findViewById(R.id.fragezeichen_view);
        fragezeichenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advertisementInInstallation();
                vibrator2.vibrate(50);
            }
        });

        viewFlipperLoadFadeAnimation();

        // ask for GPS permissions
        if (Build.VERSION.SDK_INT >= 23) {
            // Only fine location is requested; a denial leads to askAgainForPermissions through
            // onRequestPermissionsResult.
            String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(PERMISSIONS, PERMISSION_REQUEST_FINE_LOCATION);
        }

        arrayList = new ArrayList<>();
        signalList = new ArrayList<>();

        // The adapter wraps the two lists that the scan receiver fills; it must see the same list
        // instances, so the receiver clears and refills them instead of replacing them.
        adapter = new CustomAdapter(this, arrayList, signalList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blocked only when the GPS provider is off and no fix has been stored; once lat
                // is nonzero the step works with GPS off.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != true && lat == 0) {
                    displayPromptForEnablingGPS();
                } else {
                    // Stores the tapped row's text as the SSID, moves from child 1 to 2 and
                    // switches Wi‑Fi off unless it was on before scanning.
                    textViewSsid = (list.getItemAtPosition(position)).toString();
                    viewFlipper1.showNext();
                    dynamicString = getResources().getString(R.string.Seitenname3);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                    if (wifiWas == false) {
                        if (adminWifi.isWifiEnabled() == true) {
                            adminWifi.setWifiEnabled(false);
                        }
                    }
                    tvEnterPwWifi.setText("" + textViewSsid);
                }
            }
        });

        // Rescans without changing steps; the hourglass background set here is removed when the
        // receiver gets results.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adminWifi.isWifiEnabled() == true) {
                    adminWifi.startScan();
                } else {
                    adminWifi.setWifiEnabled(true);
                    adminWifi.startScan();
                }
                imgView3.setBackgroundResource(R.drawable.sanduhr);
            }
        });


        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != true && lat == 0) {
                    displayPromptForEnablingGPS();
                } else if (!editText2.getText().toString().trim().equals("")) {
                    // Leerzeichen vor und nach dem Passwort entfernen
                    while (!editText2.getText().toString().equals(editText2.getText().toString().trim())) {
                        pwKorrektur = editText2.getText().toString();
                        editText2.setText(blancRemover(pwKorrektur));
                    }

                    // Copies the password and SSID onto the check screen at child 3.
                    tvPwCheck.setText(editText2.getText().toString());
                    tvWifiCheck.setText(tvEnterPwWifi.getText().toString());

                    // When the pad is already unlocked, the write dialog opens directly and
                    // ueberspringen makes the write step skip the check screen; otherwise alert12
                    // opens and the next touch unlocks the pad.
                    if (pwOut == true) {
                        if (tagType.equals(velvitra213)) {
                            preparedMessage = prepareData213();
                        } else if (tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
                            preparedMessage = prepareData();
                        }
                        showMessage(); // Zeigt AlertDialog
                        ueberspringen = true;
                    } else {
                        showMessage2();
                    }
                }
            }
        }
        );

        // Goes from the check screen back two children to the network list and blocks closing at
        // child 0 until a PIN is chosen.
        btnAendern .setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View v) {
                                               stopGoBack = true;
                                               viewFlipper1.showPrevious();
                                               viewFlipper1.showPrevious();
                                               dynamicString = getResources().getString(R.string.Seitenname2);
                                               getSupportActionBar().setTitle(dynamicString);
                                               getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                           }
                                       }
        );

        // On the first pad a valid PIN must be chosen first, and the PIN dialog builds the payload
        // itself; later pads build it here with the stored PIN.
        btnNextCheck.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                if (!pinAlreadyChosen) {
                                                    chooseYourPinDialog();
                                                } else {
                                                    if (tagType.equals(velvitra213)) {
                                                        preparedMessage = prepareData213();
                                                    } else if (tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
                                                        preparedMessage = prepareData();
                                                    }
                                                    showMessage(); // Zeigt AlertDialog
                                                }
                                            }
                                        }
        );

        // Same handler as btnStart: start a scan, register the receiver once, move from child 0 to
        // 1.
        imgBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != true && lat == 0) {
                    displayPromptForEnablingGPS();
                } else {
                    // wifiWas is set only when Wi‑Fi was already on, so the list handler knows
                    // whether to switch it off again.
                    if (adminWifi.isWifiEnabled() == true) {
                        adminWifi.startScan();
                        wifiWas = true;
                    } else {
                        adminWifi.setWifiEnabled(true);
                        adminWifi.startScan();
                    }
                    if (receiver == null) {
                        receiver = new MyBroadCastReceiver();
                        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    }
                    viewFlipper1.showNext();
                    dynamicString = getResources().getString(R.string.Seitenname2);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                }
            }
        }
        );

        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != true && lat == 0) {
                    displayPromptForEnablingGPS();
                } else {
                    if (adminWifi.isWifiEnabled() == true) {
                        adminWifi.startScan();
                        wifiWas = true;
                    } else {
                        adminWifi.setWifiEnabled(true);
                        adminWifi.startScan();
                    }
                    if (receiver == null) {
                        receiver = new MyBroadCastReceiver();
                        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    }
                    viewFlipper1.showNext();
                    dynamicString = getResources().getString(R.string.Seitenname2);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                }
            }
        }
        );

        final EditText edt = (EditText) findViewById(R.id.editTextWerbung);
        edt.setText("http://");
        Selection.setSelection(edt.getText(), edt.getText().length());

        // Hält das Werbefeld immer mit genau einem http:// oder https:// Präfix
        edt.addTextChangedListener(new TextWatcher() {

            // Keeps exactly one scheme prefix; setText re-runs this watcher, and the second pass
            // finds a single prefix and changes nothing.
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith("http://") && !s.toString().startsWith("https://")) {
                    edt.setText("http://");
                    Selection.setSelection(edt.getText(), edt.getText().length());

                }
                if (s.toString().startsWith("http://https://")) {
                    edt.setText(edt.getText().toString().replace("http://https://", "https://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if (s.toString().startsWith("http://http://")) {
                    edt.setText(edt.getText().toString().replace("http://http://", "http://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if (s.toString().startsWith("https://http://")) {
                    edt.setText(edt.getText().toString().replace("https://http://", "http://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if (s.toString().startsWith("https://https://")) {
                    edt.setText(edt.getText().toString().replace("https://https://", "https://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        btnFinish .setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                              finish();
                                          }
                                      }
        );
        // From the final step goes back two children to the password screen and clears per-pad
        // state, keeping SSID, password text and PIN for the next pad.
        btnOneMoreTag .setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View v) {
                                                  dynamicString = getResources().getString(R.string.Seitenname3);
                                                  getSupportActionBar().setTitle(dynamicString);
                                                  getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                                  resetForNewTouch();
                                                  viewFlipper1.showPrevious();
                                                  viewFlipper1.showPrevious();
                                              }
                                          }
        );

        // Opens the NFC settings at most once per activity instance, here or in onResume,
        // whichever sees NFC off first.
        if (!nfcAdapter.isEnabled() && alreadyAskedAboutNfc == false) {
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            alreadyAskedAboutNfc = true;
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
        }
        locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        // Stores each fix until the tenth callback; if both coordinates are nonzero then, updates
        // stop and that fix is dropped, otherwise the counter passes 10 and updates continue for
        // good.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                locationChangedCounter++;
                if (locationChangedCounter == 10 && lat != 0 && lon != 0) {
                    removeLocationListenerUpdates();
                } else {
                    makeUseOfNewLocation(location);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // On API levels below 23 no location updates are requested here, so lat and lon stay 0.
        if (Build.VERSION.SDK_INT >= 23) {
            callRequestLocationUpdates();
        }

        // Loads the persisted attempt counter, defaulting to 0 on first run.
        SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        freeAttempts = db.getInt("freeAttempts", 0);
        loadFadeAnimation();

        // Each bar shows a fixed fraction of 5, from 1/5 to 5/5, one per step.
        pBar1.setMax(5);
        pBar2.setMax(5);
        pBar3.setMax(5);
        pBar4.setMax(5);
        pBar5.setMax(5);

        pBar1.setProgress(1);
        pBar2.setProgress(2);
        pBar3.setProgress(3);
        pBar4.setProgress(4);
        pBar5.setProgress(5);

        // The intro dialog opens on every creation of the activity.
        installationBegins();
    }

    /**
     * Returns when neither fine nor coarse location is granted; otherwise it asks for GPS updates
     * with no minimum time or distance and seeds lat and lon from the last known GPS fix if there
     * is one.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void callRequestLocationUpdates() {
        if (this.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                this.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; used when a text field
     * loses focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the input with leading and trailing whitespace removed; it has no other effect.
     */
    public String blancRemover(String pwKorrektur) {
        return pwKorrektur.trim();
    }

    /**
     * Stops the GPS listener; lat and lon keep their last values.
     */
    public void removeLocationListenerUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Fades in the whole content view over 550 ms once, at creation.
     */
    public void loadFadeAnimation() {
        View view = findViewById(android.R.id.content);

        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        myAnim.setDuration(550);

        view.startAnimation(myAnim);
    }

    /**
     * Sets only the in-animation, so each step fades in over 550 ms while the outgoing step
     * disappears at once.
     */
    public void viewFlipperLoadFadeAnimation() {
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        myAnim.setDuration(550);
        viewFlipper1.setInAnimation(myAnim);
    }

    /**
     * Clears everything tied to one pad so the next touch starts from scratch; chosenPin,
     * pinAlreadyChosen, permission flags, freeAttempts, location and the chosen SSID are left as
     * they are.
     */
    public void resetForNewTouch() {
        tagType = "";
        tagSize = "";
        deviceId = "";
        written = false;
        trennStr = null;
        usedVelviTraHomeChecker=false;
        pwOut = false;
        pwRemoved = false;
        auth0Response = false;
        tagIdString = "";
        tagIdString2 = "";
        ueberspringen = false;
        alert11Created = false;
        alert12Created = false;
        wifitouchfree = false;
    }

    /**
     * Offers the location settings screen; "Ignorieren" only closes the dialog, so the gated step
     * stays blocked until GPS is on or a fix arrives.
     */
    public void displayPromptForEnablingGPS() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = getResources().getString(R.string.LocationPlease);
        builder.setTitle("Standortdienste deaktiviert");
        builder.setMessage(message)
                .setPositiveButton("Einstellungen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                startActivity(new Intent(action));
                                d.dismiss();
                                // On API levels above 23 the extra hint toast shows only on the
                                // first press, since locationMethodHelper counts every press.
                                if (Build.VERSION.SDK_INT > 23 && locationMethodHelper < 1) {
                                    dynamicString = getResources().getString(R.string.rightGPSTypeActivation);
                                    Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                                }
                                locationMethodHelper++;
                            }
                        }
                )
                .setNegativeButton("Ingorieren",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        }
                );
        builder.create().show();
    }

    /**
     * Number of times the settings button in the GPS prompt was pressed.
     */
    private int locationMethodHelper = 0;

    public void makeUseOfNewLocation(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
    }

    /**
     * Shows the current coordinates in one toast.
     */
    public void toastMessage2() {
        Toast.makeText(Adminpage.this, "lat: " + lat + "longi: " + lon, Toast.LENGTH_SHORT).show();
    }

    /**
     * Foreground dispatch is enabled on each resume so tag touches go to this activity.
     */
    @Override
    protected void
    onResume() {
        super.onResume();
        enableForegroundDispatchSystem();
        if (!nfcAdapter.isEnabled() && alreadyAskedAboutNfc == false) {
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            alreadyAskedAboutNfc = true;
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, as the NFC adapter needs it stopped while
        // the activity is still resumed.
        disableForegroundDispatchSystem();
        super.onPause();
    }

    /**
     * Only a receiver that was registered is unregistered.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * The checks run from child 0 upward and each branch moves back one child at most, so the new
     * index was already tested and only one branch acts per press.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper1.getDisplayedChild() == 0) {
            if (!stopGoBack) {
                super.onBackPressed();
            } else {
                dynamicString = getResources().getString(R.string.AppNichtSchliessen);
                Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            }
        }
        if (viewFlipper1.getDisplayedChild() == 1 && !firstTouch) {
            viewFlipper1.showPrevious();
            dynamicString = getResources().getString(R.string.Seitenname1);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
        }
        // Back from the password screen switches Wi‑Fi on, first cycling it off and on if it was
        // on, so a new scan can run.
        if (viewFlipper1.getDisplayedChild() == 2) {
            if (adminWifi.isWifiEnabled() == true) {
                adminWifi.setWifiEnabled(false);
                adminWifi.setWifiEnabled(true);
            } else {
                adminWifi.setWifiEnabled(true);
            }
            viewFlipper1.showPrevious();
            dynamicString = getResources().getString(R.string.Seitenname2);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
        }
        if (viewFlipper1.getDisplayedChild() == 3) {
            viewFlipper1.showPrevious();
            dynamicString = getResources().getString(R.string.Seitenname3);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
        }
        // At the final step back leaves the activity.
        if (viewFlipper1.getDisplayedChild() == 4) {
            super.onBackPressed();
        }
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP routes tag intents to this running instance through onNewIntent
     * instead of starting a new one.
     */
    private void enableForegroundDispatchSystem() {
        Intent intent = new Intent(this, Adminpage.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        IntentFilter[] intentFilters = new IntentFilter[]{};

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }

    private void disableForegroundDispatchSystem() {
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Tag ids as hex strings with a "0x" prefix, from the unlock touch and the write touch.
     */
    private String tagIdString = "";
    private String tagIdString2 = "";

    /**
     * Handles each tag touch: identify chip and pad type, then unlock or write depending on which
     * dialog is up.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cleared for each touch, so only a write made during this touch can move the wizard on.
        written = false;

        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);


            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The version command runs only on Ultralight-class tags; for others, or on an I/O
            // error, resGV stays empty and tagSize keeps its previous value.
            MifareUltralight myTag = MifareUltralight.get(tag);
            byte[] getversion = {(byte) 0x60}; // get version of tag
            byte[] resGV = new byte[]{};
            try {
                if (myTag != null) {
                    myTag.connect();
                    resGV = myTag.transceive(getversion);
                    myTag.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            // 0x00 - fixed header
            // 0x04 - vendor ID: NXP
            // 0x04 - product type
            // 0x02 - product subtype: 50 pF
            // 0x01 - major product version: EV1
            // 0x00 - minor product version: V0
            // 0x13 - storage size: 216
            // 0x03 - protocol type
            byte[] mifareUL_EV1_216 = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03};
            // 0x11 - storage size: 215
            byte[] mifareUL_EV1_215 = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
            // 0x0F - storage size: 213
            byte[] mifareUL_EV1_213 = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};

            // The 8-byte reply is compared with three byte tables that differ only in their
            // seventh byte.
            if (Arrays.equals(resGV, mifareUL_EV1_216)) {
                tagSize = "216";
            } else if (Arrays.equals(resGV, mifareUL_EV1_215)) {
                tagSize = "215";
            } else if (Arrays.equals(resGV, mifareUL_EV1_213)) {
                tagSize = "213";
            }

            // Only the first message is read; readTextFromMessages sets tagType to its first
            // record's text.
            if (messages != null && messages.length > 0) {
                readTextFromMessages((NdefMessage) messages[0]);
                try {
                    // For a payload such as "ssid", cipher, "3>x<…" joined with the separator,
                    // trennStr[2] starts with "3" and becomes deviceId; shorter or empty text
                    // throws and is ignored.
                    trennStr = (tagType.split("l1K!i-"));
                    if (trennStr[2] != null && trennStr[2].substring(0, 1).equals("3")) {
                        deviceId = trennStr[2];
                    }
                } catch (Exception e) {

                }

            }
            // Later steps read the tag from intent2, so the current intent is kept before any
            // branch runs.
            intent2 = intent;
            // The unlock branch runs only while the check dialog shows and the pad is not yet
            // unlocked; the write branch is else-if, so it is reached only after showMessage has
            // cleared alert12Created.
            if (alert12Created) {
                if (alert12.isShowing() && !pwOut) {
                    // Passwortschutz vom Tag entfernen
                    if (tagType.equals(velvitra213) || tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
                        if (tagType.equals(velvitra213)) {
                            try {
                                // The 213 variant uses its own page address and ignores tagSize.
                                deleteNfcPassword213(intent);
                                SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                freeAttempts = db.getInt("freeAttempts", 0);
                                // Either the pad answered as expected (both flags) or a stored
                                // attempt is available; e.g. freeAttempts 1 with a wrong answer
                                // still grants permission2.
                                if (auth0Response == true && pwRemoved == true) {
                                    permission1 = true;
                                } else if (freeAttempts >= 1) {
                                    permission2 = true;
                                }
                                if (permission1 || permission2) {
                                    pwOut = true;
                                    vibrator.vibrate(150);
                                    getTagId();
                                    firstTouch = true;
                                    deleteMessage2();
                                    viewFlipper1.showNext();
                                    dynamicString = getResources().getString(R.string.Seitenname4);
                                    getSupportActionBar().setTitle(dynamicString);
                                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                    SharedPreferences db2 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                    // Adds one attempt and commits it at once;
                                    // rewriteAnotherPadMessage removes one or two after the write.
                                    db2.edit().putInt("freeAttempts", freeAttempts + 1).commit();
                                    freeAttempts = db2.getInt("freeAttempts", 0);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (tagType.equals(velvitra215)) {

                            try {
                                // With tagSize "213" or "" no unlock command is sent, and the
                                // permission check below then rests on flags from earlier touches
                                // or on freeAttempts.
                                if (tagSize.equals("215")) {
                                    deleteNfcPassword215(intent);
                                } else if (tagSize.equals("216")) {
                                    deleteNfcPassword216(intent);
                                }
                                SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                freeAttempts = db.getInt("freeAttempts", 0);
                                if (auth0Response == true && pwRemoved == true) {
                                    permission1 = true;
                                } else if (freeAttempts >= 1) {
                                    permission2 = true;
                                }
                                if (permission1 || permission2) {
                                    pwOut = true;
                                    vibrator.vibrate(150);
                                    getTagId();
                                    firstTouch = true;
                                    deleteMessage2();
                                    viewFlipper1.showNext();
                                    dynamicString = getResources().getString(R.string.Seitenname4);
                                    getSupportActionBar().setTitle(dynamicString);
                                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                    SharedPreferences db2 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                    db2.edit().putInt("freeAttempts", freeAttempts + 1).commit();
                                    freeAttempts = db2.getInt("freeAttempts", 0);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (tagType.equals(wifitouchhome)) {
                            // Home pads get no advertising link, so the link choice and its help
                            // icon are hidden.
                            rb1.setVisibility(View.INVISIBLE);
                            rb2.setVisibility(View.INVISIBLE);
                            rb3.setVisibility(View.INVISIBLE);
                            fragezeichenView.setVisibility(View.INVISIBLE);
                            editTextInstagram.setVisibility(View.INVISIBLE);
                            editTextAdvertise.setVisibility(View.INVISIBLE);

                            try {
                                if (tagSize.equals("215")) {
                                    deleteNfcPassword215(intent);
                                } else if (tagSize.equals("216")) {
                                    deleteNfcPassword216(intent);
                                }
                                SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                freeAttempts = db.getInt("freeAttempts", 0);
                                if (auth0Response == true && pwRemoved == true) {
                                    permission1 = true;
                                } else if (freeAttempts >= 1) {
                                    permission2 = true;
                                }
                                if (permission1 || permission2) {
                                    pwOut = true;
                                    vibrator.vibrate(150);
                                    getTagId();
                                    firstTouch = true;
                                    deleteMessage2();
                                    viewFlipper1.showNext();
                                    dynamicString = getResources().getString(R.string.Seitenname4);
                                    getSupportActionBar().setTitle(dynamicString);
                                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                    SharedPreferences db2 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                    db2.edit().putInt("freeAttempts", freeAttempts + 1).commit();
                                    freeAttempts = db2.getInt("freeAttempts", 0);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (tagType.equals(wifitouchgarcon)) {
                            try {
                                if (tagSize.equals("215")) {
                                    deleteNfcPassword215(intent);
                                } else if (tagSize.equals("216")) {
                                    deleteNfcPassword216(intent);
                                }
                                SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                freeAttempts = db.getInt("freeAttempts", 0);
                                if (auth0Response == true && pwRemoved == true) {
                                    permission1 = true;
                                } else if (freeAttempts >= 1) {
                                    permission2 = true;
                                }
                                if (permission1 || permission2) {
                                    pwOut = true;
                                    vibrator.vibrate(150);
                                    getTagId();
                                    firstTouch = true;
                                    // Instead of showNext, the table dialog advances the flipper
                                    // when its positive button is pressed.
                                    padRelevantPopup(wifitouchgarcon, viewFlipper1);
                                    deleteMessage2();
                                    dynamicString = getResources().getString(R.string.Seitenname4);
                                    getSupportActionBar().setTitle(dynamicString);
                                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                    SharedPreferences db2 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                    db2.edit().putInt("freeAttempts", freeAttempts + 1).commit();
                                    freeAttempts = db2.getInt("freeAttempts", 0);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (usedVelviTraHomeChecker) {
                        try {
                            if (tagSize.equals("215")) {
                                deleteNfcPassword215(intent);
                            } else if (tagSize.equals("216")) {
                                deleteNfcPassword216(intent);
                            }
                            SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                            freeAttempts = db.getInt("freeAttempts", 0);
                            if (auth0Response == true && pwRemoved == true) {
                                permission1 = true;
                            } else if (freeAttempts >= 1) {
                                permission2 = true;
                            }
                            if (permission1 || permission2) {
                                pwOut = true;
                                vibrator.vibrate(150);
                                getTagId();
                                firstTouch = true;
                                deleteMessage2();
                                viewFlipper1.showNext();
                                dynamicString = getResources().getString(R.string.Seitenname4);
                                getSupportActionBar().setTitle(dynamicString);
                                getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                                SharedPreferences db2 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                                db2.edit().putInt("freeAttempts", freeAttempts + 1).commit();
                                freeAttempts = db2.getInt("freeAttempts", 0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (alert11Created && alert11.isShowing() && pwOut) {
                // Records the id of the pad being written.
                getTagId2();
                if (tagType.equals(velvitra213) || tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
                    if (tagType.equals(velvitra213)) {
                        // 213 pads are written without being locked afterwards.
                        writeData213(preparedMessage);
                        if (written) {
                            deleteMessage();
                            viewFlipper1.showNext();
                            dynamicString = getResources().getString(R.string.Seitenname5);
                            getSupportActionBar().setTitle(dynamicString);
                            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                            vibrator.vibrate(150);
                        }
                    } else if (tagType.equals(velvitra215)) {
                        // Writes first, then locks; a lock failure clears written, so the wizard
                        // stays on this step and the next touch retries.
                        writeData(preparedMessage);
                        if (tagSize.equals("215")) {
                            protectTagWithPassword215(intent2);
                        } else if (tagSize.equals("216")) {
                            protectTagWithPassword216(intent2);
                        }
                        if (written) {
                            deleteMessage();
                            // When the check screen was skipped, one extra showNext brings the
                            // wizard to the same final child.
                            if (ueberspringen) {
                                viewFlipper1.showNext();
                            }
                            viewFlipper1.showNext();
                            dynamicString = getResources().getString(R.string.Seitenname5);
                            getSupportActionBar().setTitle(dynamicString);
                            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                            vibrator.vibrate(150);
                        }
                    } else if (tagType.equals(wifitouchhome)) {
                        writeData(preparedMessage);
                        if (tagSize.equals("215")) {
                            protectTagWithPassword215(intent2);
                        } else if (tagSize.equals("216")) {
                            protectTagWithPassword216(intent2);
                        }
                        if (written) {
                            deleteMessage();
                            if (ueberspringen) {
                                viewFlipper1.showNext();
                            }
                            viewFlipper1.showNext();
                            dynamicString = getResources().getString(R.string.Seitenname5);
                            getSupportActionBar().setTitle(dynamicString);
                            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                            vibrator.vibrate(150);
                        }
                    } else if (tagType.equals(wifitouchgarcon)) {
                        writeData(preparedMessage);
                        if (tagSize.equals("215")) {
                            protectTagWithPassword215(intent2);
                        } else if (tagSize.equals("216")) {
                            protectTagWithPassword216(intent2);
                        }
                        if (written) {
                            deleteMessage();
                            if (ueberspringen) {
                                viewFlipper1.showNext();
                            }
                            viewFlipper1.showNext();
                            dynamicString = getResources().getString(R.string.Seitenname5);
                            getSupportActionBar().setTitle(dynamicString);
                            getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                            vibrator.vibrate(150);
                        }
                    }
                } else if (usedVelviTraHomeChecker) {
                    // Retry path after a lock failure; uses the same write-then-lock order and
                    // tagSize choice as the typed branches.
                    writeData(preparedMessage);
                    if (tagSize.equals("215")) {
                        protectTagWithPassword215(intent2);
                    } else if (tagSize.equals("216")) {
                        protectTagWithPassword216(intent2);
                    }
                    if (written) {
                        deleteMessage();
                        if (ueberspringen) {
                            viewFlipper1.showNext();
                        }
                        viewFlipper1.showNext();
                        dynamicString = getResources().getString(R.string.Seitenname5);
                        getSupportActionBar().setTitle(dynamicString);
                        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + dynamicString + "</font>"));
                        vibrator.vibrate(150);
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with shop id and table fields; the two EditTexts are kept in
     * fields for prepareData, and only the positive button advances the given flipper.
     */
    public void padRelevantPopup(String garcon, ViewFlipper viewFlipper1) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String dynamicString = getResources().getString(R.string.garconData);
        alertDialogBuilder.setTitle(dynamicString);
        LinearLayout lila1 = new LinearLayout(getApplicationContext());
        lila1.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation
        editTextShopId = new EditText(this);
        editTextShopId.setHint("Restaurant-ID");
        editTextTischNummer = new EditText(this);
        editTextTischNummer.setHint("Tischnummer");
        editTextShopId.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextTischNummer.setInputType(InputType.TYPE_CLASS_NUMBER);
        lila1.addView(editTextShopId);
        lila1.addView(editTextTischNummer);
        alertDialogBuilder.setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                viewFlipper1.showNext();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.setView(lila1);
        alertDialogBuilder.setCancelable(false);
        // Kept in a local, so the alert11 field that guards the write step still refers to the
        // write dialog.
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    /**
     * Locks a 215-size pad: writes the four password bytes, the two PACK bytes, then adjusts the
     * bytes read from pages 0x84 and 0x83; the 216 variant differs only in page addresses.
     */
    public void protectTagWithPassword215(Intent intentProtect) {
        Tag tag = intentProtect.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareUltralight ultralight = MifareUltralight.get(tag);

        // These are the same four bytes the deleteNfcPassword methods send, and "33" gives the
        // bytes 0x33 0x33 that the unlock step checks for.
        String newPw = "9876";
        byte[] newPwByte = newPw.getBytes();
        String oldPw = "33";
        byte[] setPw = (oldPw).getBytes();
        try {
            ultralight.connect();

            byte[] cmdPA = {
                    (byte) 0xA2, //Command, writes in Ultralight EV1
                    (byte) 0x85, //Seite in Passwort
                    newPwByte[0], // setzt neuen Passwort
                    newPwByte[1],
                    newPwByte[2],
                    newPwByte[3]
            };

            ultralight.transceive(cmdPA);

            byte[] cmdPC = {
                    (byte) 0xA2, //Command, writes in Ultralight EV1
                    (byte) 0x86,        //Seite für PACK
                    setPw[0],         //PACK
                    setPw[1],         //PACK
                    (byte) 0x00,         //RFUI
                    (byte) 0x00         //RFUI
            };

            // Writes the two PACK bytes followed by two zero bytes.
            ultralight.transceive(cmdPC);


            byte[] cmdSA2 = {(byte) 0x30, (byte) 0x84};
            byte[] resSA2 = ultralight.transceive(cmdSA2);
            // A read returns at least 16 bytes; only the first four belong to the requested page
            // and are written back.
            if (resSA2 != null && resSA2.length >= 16) {
                // Keeps only bits 0x78 of byte 0, e.g. 0xFF becomes 0x78 and 0x04 becomes 0x00;
                // bytes 1–3 are written back unchanged.
                int authLim = resSA2[0] & 0x78 | 0 | 0; //0 = deaktiviert, 0-7
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0x84,
                        (byte) authLim,
                        replaceAt[1],
                        replaceAt[2],
                        replaceAt[3]
                };

                ultralight.transceive(cmdSA2);

            }
            cmdSA2 = new byte[]{(byte) 0x30, (byte) 0x83};
            resSA2 = ultralight.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                // Bytes 0–2 of page 0x83 are kept and byte 3 is written as 0.
                int authLim = resSA2[0];
                int cmsProt = 0;
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0x83,
                        (byte) authLim,
                        replaceAt[1],
                        replaceAt[2],
                        (byte) cmsProt
                };

                ultralight.transceive(cmdSA2);
            }
        } catch (IOException e) {
            // nicht gesperrt: kein Erfolg; das Pad trägt schon seine Daten, die nächste Berührung schreibt und sperrt es erneut
            written = false;
            // Makes onNewIntent route this pad through the usedVelviTraHomeChecker branches on
            // later touches.
            usedVelviTraHomeChecker = true;
        } finally {
            try {
                // The connection is closed on success and on failure; a close error is only
                // printed.
                ultralight.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as protectTagWithPassword215 with pages 0xE5 and 0xE6 for the password bytes
     * and 0xE4 and 0xE3 for the adjusted bytes.
     */
    public void protectTagWithPassword216(Intent intentProtect) {
        Tag tag = intentProtect.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareUltralight ultralight = MifareUltralight.get(tag);

        String newPw = "9876";
        byte[] newPwByte = newPw.getBytes();
        String oldPw = "33";
        byte[] setPw = (oldPw).getBytes();
        try {
            ultralight.connect();

            byte[] cmdPA = {
                    (byte) 0xA2, //Command, writes in Ultralight EV1
                    (byte) 0xE5, //Seite in Passwort
                    newPwByte[0], // setzt neuen Passwort
                    newPwByte[1],
                    newPwByte[2],
                    newPwByte[3]
            };

            ultralight.transceive(cmdPA);

            byte[] cmdPC = {
                    (byte) 0xA2, //Command, writes in Ultralight EV1
                    (byte) 0xE6,        //Seite für PACK
                    setPw[0],         //PACK
                    setPw[1],         //PACK
                    (byte) 0x00,         //RFUI
                    (byte) 0x00         //RFUI
            };

            ultralight.transceive(cmdPC);


            byte[] cmdSA2 = {(byte) 0x30, (byte) 0xE4};
            byte[] resSA2 = ultralight.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                int authLim = resSA2[0] & 0x78 | 0 | 0; //0 = deaktiviert, 0-7
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0xE4,
                        (byte) authLim,
                        replaceAt[1],
                        replaceAt[2],
                        replaceAt[3]
                };

                ultralight.transceive(cmdSA2);

            }
            cmdSA2 = new byte[]{(byte) 0x30, (byte) 0xE3};
            resSA2 = ultralight.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                int authLim = resSA2[0];
                int cmsProt = 0;
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0xE3,
                        (byte) authLim,
                        replaceAt[1],
                        replaceAt[2],
                        (byte) cmsProt
                };

                ultralight.transceive(cmdSA2);
            }
        } catch (IOException e) {
            // nicht gesperrt: kein Erfolg; das Pad trägt schon seine Daten, die nächste Berührung schreibt und sperrt es erneut
            written = false;
            usedVelviTraHomeChecker = true;
        } finally {
            try {
                ultralight.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the unlocked pad's id as hex in tagIdString; needs intent2 to hold a tag.
     */
    public void getTagId() {
        tagForId = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = tagForId.getId();
        tagIdString = convertBytesToString(tagId);
    }

    /**
     * Same as getTagId but into tagIdString2, used on the write touch.
     */
    public void getTagId2() {
        tagForId = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = tagForId.getId();
        tagIdString2 = convertBytesToString(tagId);
    }

    /**
     * Builds "0x" plus two lowercase hex digits per byte, e.g. {0x04, 0xA1} gives "0x04a1"; a null
     * or empty array gives null.
     */
    public String convertBytesToString(byte[] source) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        char[] buffer = new char[2];
        if (source == null || source.length <= 0) {
            return null;
        }
        for (int i = 0; i < source.length; i++) {
            buffer[0] = Character.forDigit((source[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(source[i] & 0x0F, 16);
            // Each digit pair is also printed to standard output.
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    /**
     * Sends the fixed password to a 213-size pad, records whether the pad's reply and page 0x29
     * match the expected values, then writes 0xFF into byte 3 of that page; I/O errors inside are
     * swallowed, leaving both flags false.
     */
    public void deleteNfcPassword213(Intent intent) throws IOException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        myTag = MifareUltralight.get(tag);

        String newPw = "9876";
        byte[] newPwByte = newPw.getBytes();
        try {
            myTag.connect();
            byte[] cmdPMc = {(byte) 0x1B, // Befehl für MIFARE Ultralight
                    newPwByte[0], // Passwort
                    newPwByte[1],
                    newPwByte[2],
                    newPwByte[3]
            };

            // The first two bytes of the reply are compared with 0x33 0x33, the PACK that the
            // protect methods write.
            byte[] resPMc = myTag.transceive(cmdPMc); // Antwort ist PACK
            // Antwort sollte die Kombination 0x33, 0x33 ergeben

            if (resPMc != null && resPMc.length >= 2) {
                byte[] replaceAt = Arrays.copyOf(resPMc, 2);
                if (replaceAt[0] == 0x33 && replaceAt[1] == 0x33) {
                    pwRemoved = true;
                }
            }

            // Reads page 0x29; byte 3 of it decides auth0Response before being overwritten below.
            byte[] cmdSA2 = {(byte) 0x30, (byte) 0x29};
            byte[] resSA2 = myTag.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                byte[] replaceAt2 = Arrays.copyOf(resSA2, 4);
                int cmsProt = 0xFF;
                // auth0Response is set from the value before the rewrite, so a second touch on the
                // same pad reads 0xFF and leaves it false.
                if (replaceAt2[3] == 0x00) {
                    auth0Response = true;
                }
                byte[] replaceAt = resSA2;
                // Bytes 0–2 are written back unchanged and byte 3 becomes 0xFF.
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0x29,
                        replaceAt[0],
                        replaceAt[1],
                        replaceAt[2],
                        (byte) cmsProt
                };

                myTag.transceive(cmdSA2);
            }
        } catch (IOException e) {
        } finally {
            try {
                myTag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as deleteNfcPassword213 but reads and rewrites page 0x83 for 215-size pads.
     */
    public void deleteNfcPassword215(Intent intent) throws IOException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        myTag = MifareUltralight.get(tag);

        String newPw = "9876";
        byte[] newPwByte = newPw.getBytes();
        try {
            myTag.connect();
            byte[] cmdPMc = {(byte) 0x1B, // Befehl für MIFARE Ultralight
                    newPwByte[0], // Passwort
                    newPwByte[1],
                    newPwByte[2],
                    newPwByte[3]
            };

            byte[] resPMc = myTag.transceive(cmdPMc); // Antwort ist PACK
            // Antwort sollte die Kombination 0x33, 0x33 ergeben

            if (resPMc != null && resPMc.length >= 2) {
                byte[] replaceAt = Arrays.copyOf(resPMc, 2);
                if (replaceAt[0] == 0x33 && replaceAt[1] == 0x33) {
                    pwRemoved = true;
                }
            }

            byte[] cmdSA2 = {(byte) 0x30, (byte) 0x83};
            byte[] resSA2 = myTag.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                byte[] replaceAt2 = Arrays.copyOf(resSA2, 4);
                int cmsProt = 0xFF;
                if (replaceAt2[3] == 0x00) {
                    auth0Response = true;
                }
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0x83,
                        replaceAt[0],
                        replaceAt[1],
                        replaceAt[2],
                        (byte) cmsProt
                };

                myTag.transceive(cmdSA2);
            }
        } catch (IOException e) {
        } finally {
            try {
                myTag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as deleteNfcPassword213 but reads and rewrites page 0xE3 for 216-size pads.
     */
    public void deleteNfcPassword216(Intent intent) throws IOException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        myTag = MifareUltralight.get(tag);

        String newPw = "9876";
        byte[] newPwByte = newPw.getBytes();
        try {
            myTag.connect();
            byte[] cmdPMc = {(byte) 0x1B, // Befehl für MIFARE Ultralight
                    newPwByte[0], // Passwort
                    newPwByte[1],
                    newPwByte[2],
                    newPwByte[3]
            };

            byte[] resPMc = myTag.transceive(cmdPMc); // Antwort ist PACK
            // Antwort sollte die Kombination 0x33, 0x33 ergeben

            if (resPMc != null && resPMc.length >= 2) {
                byte[] replaceAt = Arrays.copyOf(resPMc, 2);
                if (replaceAt[0] == 0x33 && replaceAt[1] == 0x33) {
                    pwRemoved = true;
                }
            }

            byte[] cmdSA2 = {(byte) 0x30, (byte) 0xE3};
            byte[] resSA2 = myTag.transceive(cmdSA2);
            if (resSA2 != null && resSA2.length >= 16) {
                byte[] replaceAt2 = Arrays.copyOf(resSA2, 4);
                int cmsProt = 0xFF;
                if (replaceAt2[3] == 0x00) {
                    auth0Response = true;
                }
                byte[] replaceAt = resSA2;
                cmdSA2 = new byte[]{
                        (byte) 0xA2,
                        (byte) 0xE3,
                        replaceAt[0],
                        replaceAt[1],
                        replaceAt[2],
                        (byte) cmsProt
                };

                myTag.transceive(cmdSA2);
            }
        } catch (IOException e) {
        } finally {
            try {
                myTag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds prefix, four random hex digits, tag id without "0x" and the device's ANDROID_ID,
     * joined by ">x<"; e.g. prefix "3", random "1a2b", tag "0x04a1" gives "3>x<1a2b>x<04a1>x<"
     * followed by the id. It also overwrites tagIdString.
     */
    public void makeRandomDeviceId(String s) {
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = UUID.randomUUID();
        // A random UUID without dashes has 32 hex digits, of which the first four are kept.
        String uuidString = uuid.toString().replaceAll("-", "");
        try {
            uuidString = uuidString.substring(0, 4);
        } catch (Exception e) {

        }
        tagForId = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = tagForId.getId();
        tagIdString = convertBytesToString(tagId);
        // Drops the leading "0x" that convertBytesToString adds.
        tagIdString = tagIdString.substring(2, tagIdString.length());

        deviceId = s + ">x<" + uuidString + ">x<" + tagIdString + ">x<" + android_id;
    }

    /**
     * Set when locking a pad fails; it routes later touches of that pad to the retry branches in
     * onNewIntent and is cleared by resetForNewTouch.
     */
    private boolean usedVelviTraHomeChecker = false;

    /**
     * Returns the coordinates as short decimal strings, or "0.0" for both when either is 0.
     */
    public String[] handleLocations215() {
        String latpw;
        String lonpw;
        if (lat != 0 && lon != 0) {
            // Assumes at least 7 and 6 characters; e.g. lat 48.137154 gives "48.1371" and lon
            // 11.576124 gives "11.576".
            String lStr = lat + "";
            String lStr2 = lon + "";
            lStr = lStr.substring(0, 7);
            lStr2 = lStr2.substring(0, 6);
            latpw = lStr;
            lonpw = lStr2;
        } else {
            latpw = "0.0";
            lonpw = "0.0";
        }

        String[] help = {latpw, lonpw};
        return help;
    }

    /**
     * Writes to the tag held by intent2; writeData does the same, and the two are kept apart only
     * by caller.
     */
    public void writeData213(NdefMessage preparedMessage) {
        Tag tag = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        writeNdefMessage(tag, preparedMessage);
    }

    public void writeData(NdefMessage preparedMessage) {
        Tag tag = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        writeNdefMessage(tag, preparedMessage);
    }

    /**
     * Builds the three-field payload for 213 pads: SSID, encrypted password and a new device id.
     */
    public NdefMessage prepareData213() {

        pwText = editText2.getText().toString();

        try {
            // Sets geheim to the encrypted password; on failure geheim keeps its earlier value.
            encrypt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Regenerates deviceId with the prefix for the current tagType; for other tag text
        // deviceId stays as read from the pad.
        prepareDataAccordingToTagType();

        geheim = textViewSsid + "l1K!i-" + geheim + "l1K!i-" + deviceId;

        return createNdefMessage(geheim);
    }


    /**
     * Builds the full payload: SSID, encrypted password, device id, encrypted latitude and
     * longitude, timestamp, advertising link and encrypted PIN, plus table number and shop id for
     * garcon pads.
     */
    public NdefMessage prepareData() {
        pwText = editText2.getText().toString();

        String preparedString[] = {"", ""};

        String preparedString2 = "";
        preparedString = handleLocations215();

        // The three encrypt calls run in order; an exception stops the rest, leaving their fields
        // from the previous pad.
        try {
            encrypt();
            if (!preparedString[0].equals("")) {
                if (!preparedString[1].equals("")) {

                }
            }
            encrypt(preparedString[0], preparedString[1]);
            encrypt(chosenPin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Home pads carry an empty link; for other pads the enabled field wins, and an empty
        // field, a bare scheme or rb3 all fall back to the fixed default profile link.
        if (tagType.equals(wifitouchhome)) {
            advertiseLink = "";
        } else {
            if (editTextInstagram.isEnabled()) {
                if (editTextInstagram.getText().toString().equals("")) {
                    advertiseLink = "https://www.instagram.com/example.profile/";
                } else {
                    if (editTextInstagram.getText().toString().startsWith("http://") || editTextInstagram.getText().toString().startsWith("https://")) {
                        advertiseLink = editTextInstagram.getText().toString();
                    } else {
                        // A bare name gets the Instagram base address prepended, e.g. "somebar"
                        // becomes the profile address ending in "somebar".
                        advertiseLink = "https://www.instagram.com/" + editTextInstagram.getText().toString();
                    }
                }
            } else if (editTextAdvertise.isEnabled()) {
                if (editTextAdvertise.getText().toString().equals("http://") || editTextAdvertise.getText().toString().equals("https://")) {
                    advertiseLink = "https://www.instagram.com/example.profile/";
                } else {
                    advertiseLink = editTextAdvertise.getText().toString();
                }
            } else {
                advertiseLink = "https://www.instagram.com/example.profile/";
            }
        }

        prepareDataAccordingToTagType();

        // Current time in milliseconds times three, as a decimal string; e.g. 1000 ms gives
        // "3000".
        preparedString2 = "" + (System.currentTimeMillis()) * 3;

        if (tagType.equals(wifitouchgarcon)) {
            // Reads the fields created by padRelevantPopup, so that dialog must have run for this
            // pad first; it does during the unlock of a garcon pad.
            geheim = textViewSsid + "l1K!i-" + geheim + "l1K!i-" + deviceId + "l1K!i-" + latCrypt + "l1K!i-" + lonCrypt + "l1K!i-" + preparedString2 + "l1K!i-" + advertiseLink + "l1K!i-" + secretPin + "l1K!i-" + editTextTischNummer.getText() + "l1K!i-" + editTextShopId.getText();
        } else {
            geheim = textViewSsid + "l1K!i-" + geheim + "l1K!i-" + deviceId + "l1K!i-" + latCrypt + "l1K!i-" + lonCrypt + "l1K!i-" + preparedString2 + "l1K!i-" + advertiseLink + "l1K!i-" + secretPin;
        }

        return createNdefMessage(geheim);
    }

    /**
     * Prefix per pad type: "1" for 213, "2" for 215 or "4" for the free variant, "3" for home and
     * "5" for garcon; unknown tag text leaves deviceId unchanged.
     */
    public void prepareDataAccordingToTagType() {
        if (tagType.equals(velvitra213) || tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
            if (tagType.equals(velvitra213)) {
                makeRandomDeviceId("1");
            } else if (tagType.equals(velvitra215)) {
                if (wifitouchfree) {
                    makeRandomDeviceId("4");
                } else {
                    makeRandomDeviceId("2");
                }
            } else if (tagType.equals(wifitouchhome)) {
                makeRandomDeviceId("3");
            } else if (tagType.equals(wifitouchgarcon)) {
                makeRandomDeviceId("5");
            }
        }
    }

    /**
     * The text record holds the payload and the Android application record names this app's
     * package, so Android opens it when a pad is read.
     */
    private NdefMessage createNdefMessage(String content) {
        NdefRecord recordOne = createTextRecord(content);
        NdefRecord recordTwo = NdefRecord.createApplicationRecord("com.velvitra");

        return new NdefMessage(recordOne, recordTwo);
    }

    /**
     * Used only for tags without NDEF support: formats them with the message in one step and sets
     * written on success; non-formatable tags are skipped silently.
     */
    private void formatTag(Tag tag, NdefMessage ndefMessage) {
        NdefFormatable ndefFormatable = NdefFormatable.get(tag);

        if (ndefFormatable == null) {
            return;
        }

        try {
            ndefFormatable.connect();
            ndefFormatable.format(ndefMessage);
            written = true;
        } catch (Exception e) {
            Log.e("formatTag", e.getMessage());
        } finally {
            try {
                ndefFormatable.close();
            } catch (IOException e) {

            }
        }

    }

    /**
     * Does nothing for a null tag, shows a toast for a read-only tag and silently skips a message
     * larger than the tag's capacity; written becomes true only after a successful write.
     */
    private void writeNdefMessage(Tag tag, NdefMessage ndefMessage) {
        if (tag == null) {
            return;
        }

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                formatTag(tag, ndefMessage);
            } else {
                ndef.connect();
                if (!ndef.isWritable()) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return;
                }

                // Compares the whole encoded message with the tag's capacity, e.g. a 520-byte
                // message is not written to a tag reporting 492 bytes.
                int size = ndefMessage.toByteArray().length;
                if (ndef.getMaxSize() < size) {
                    ndef.close();
                    return;
                }

                try {

                    // A failed write is swallowed, so the caller sees only written staying false.
                    ndef.writeNdefMessage(ndefMessage);
                    written = true;
                } catch (Exception e) {
                }

                ndef.close();
            }
        } catch (Exception e) {
            Log.e("writeNdefMessage", e.getMessage());
        }
    }

    /**
     * Runs the same checks as writeNdefMessage but makes the tag permanently read-only instead of
     * writing, setting written on success.
     */
    private void onlyReadable(Tag tag, NdefMessage ndefMessage) {
        if (tag == null) {
            return;
        }

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                formatTag(tag, ndefMessage);
            } else {
                ndef.connect();
                if (!ndef.isWritable()) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return;
                }

                int size = ndefMessage.toByteArray().length;
                if (ndef.getMaxSize() < size) {
                    ndef.close();
                    return;
                }

                try {
                    ndef.makeReadOnly();
                    written = true;
                } catch (Exception e) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                }

                ndef.close();
            }
        } catch (Exception e) {
            Log.e("writeNdefMessage", e.getMessage());
        }
    }

    /**
     * Builds a text record: one status byte holding the language code length, the language code,
     * then the UTF-8 text; returns null if encoding fails.
     */
    private NdefRecord createTextRecord(String content) {
        try {
            byte[] language;
            language = Locale.getDefault().getLanguage().getBytes("UTF-8");

            byte[] text = content.getBytes("UTF-8");
            int languageSize = language.length;
            int textLength = text.length;
            ByteArrayOutputStream payload = new ByteArrayOutputStream(1 + languageSize + textLength);

            // Bit 7 stays 0 to mark UTF-8; e.g. language "de" gives a status byte of 0x02 followed
            // by 'd', 'e' and the text bytes.
            payload.write((byte) (languageSize & 0x1F));
            payload.write(language, 0, languageSize);
            payload.write(text, 0, textLength);

            return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload.toByteArray());

        } catch (UnsupportedEncodingException e) {
            Log.e("createTextRecord", e.getMessage());
        }

        return null;
    }

    /**
     * Sets tagType from the first record's text unless that record is empty; an empty or
     * unreadable message leaves tagType as it was.
     */
    private void readTextFromMessages(NdefMessage ndefMessage) {
        NdefRecord[] ndefRecords = null;
        try {
            ndefRecords = ndefMessage.getRecords();
        } catch (Exception e) {

        }

        if (ndefRecords != null && ndefRecords.length > 0) {
            NdefRecord ndefRecord = ndefRecords[0];

            if (ndefRecord.getTnf() != NdefRecord.TNF_EMPTY) {
                String readText = getTextFromNdefRecord(ndefRecord);
                // The free variant is treated as VELVITRA215 with its own flag, so all 215
                // branches apply to it.
                if (readText.equals("WIFITOUCHFREE")) {
                    tagType = "VELVITRA215";
                    wifitouchfree = true;
                } else {
                    tagType = readText;
                }
            }
        }
    }

    /**
     * Reads bit 7 of the status byte for the encoding and its low six bits for the language
     * length, then decodes the rest; e.g. 0x02 skips three bytes as UTF-8. Any error returns "".
     */
    private String getTextFromNdefRecord(NdefRecord ndefRecord) {
        String tagContent = "";
        try {
            byte[] payload = ndefRecord.getPayload();
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageSize = payload[0] & 0x3F;
            tagContent = new String(payload, languageSize + 1, payload.length - languageSize - 1, textEncoding);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            Log.e("getTextFromNdefRecord", e.getMessage(), e);
        }
        return tagContent;
    }

    /**
     * Encrypts the password text into geheim and the mail placeholder into encryptedMail, both
     * with the same key and IV.
     */
    public void encrypt() throws Exception {

        CryptLib _crypt = new CryptLib();
        geheim = _crypt.encryptSimple(pwText, secretKey, iv);
        encryptedMail = _crypt.encryptSimple(mailPlatzhalter, secretKey, iv);
    }

    /**
     * Encrypts the two coordinate strings into latCrypt and lonCrypt.
     */
    public void encrypt(String pat, String pat2) throws Exception {

        CryptLib _crypt = new CryptLib();
        latCrypt = _crypt.encryptSimple(pat, secretKey, iv);
        lonCrypt = _crypt.encryptSimple(pat2, secretKey, iv);
    }

    /**
     * Encrypts the six-digit PIN into secretPin.
     */
    public void encrypt(String pin) throws Exception {

        CryptLib _crypt = new CryptLib();
        secretPin = _crypt.encryptSimple(pin, secretKey, iv);
    }

    /**
     * Opens the write dialog; the builder is reused, so each call inflates fresh title and body
     * views before creating a new alert11.
     */
    public void showMessage() {
        builder.setCancelable(true);

        LayoutInflater li = LayoutInflater.from(this);
        View Viewlayout = li.inflate(R.layout.customtitlewrite, null);
        builder.setCustomTitle(Viewlayout);

        View view = li.inflate(R.layout.dialog, null);
        builder.setView(view);

        alert11 = builder.create();
        alert11.show();
        // Switches onNewIntent from the unlock branch to the write branch.
        alert12Created = false;
        alert11Created = true;
    }

    /**
     * Closes the write dialog after a successful write and opens the follow-up dialog, which also
     * settles the attempt counter.
     */
    public void deleteMessage() {
        firstTouch = false;
        alert11.cancel();
        rewriteAnotherPadMessage();
    }

    /**
     * Opens the check dialog; while it shows and pwOut is false, a touch unlocks the pad.
     */
    public void showMessage2() {
        builder2.setCancelable(true);

        LayoutInflater li2 = LayoutInflater.from(this);
        View Viewlayout2 = li2.inflate(R.layout.customtitlecheck, null);
        builder2.setCustomTitle(Viewlayout2);

        View view2 = li2.inflate(R.layout.dialog, null);
        builder2.setView(view2);

        alert12 = builder2.create();
        alert12.show();
        alert12Created = true;
    }

    /**
     * Closes the check dialog after an unlock and tells the user to pick up the phone.
     */
    public void deleteMessage2() {
        alert12.cancel();
        pickUpYourSmartphoneMessage();
    }

    public void pickUpYourSmartphoneMessage() {
        builder3.setCancelable(true);

        LayoutInflater li3 = LayoutInflater.from(this);
        View Viewlayout3 = li3.inflate(R.layout.pickupyoursmartphone, null);
        builder3.setCustomTitle(Viewlayout3);

        View view3 = li3.inflate(R.layout.dialog2, null);
        builder3.setView(view3);

        String message3 = getResources().getString(R.string.PickUpYourPhone1);

        builder3.setMessage(message3)
                .setPositiveButton(R.string.PositiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.dismiss();
                                alert13.cancel();
                            }
                        }
                );
        alert13 = builder3.create();
        // Only the button closes this dialog, not a tap outside it.
        alert13.setCanceledOnTouchOutside(false);
        alert13.show();
    }

    /**
     * Settles the attempt counter after a write, marks the PIN as chosen and asks whether to set
     * up another pad.
     */
    public void rewriteAnotherPadMessage() {
        SharedPreferences db = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // Removes one attempt, and a second one if the unlock used permission2; e.g. 0 → 1 at
        // unlock → 0 here, but 1 → 2 → 0 when a stored attempt was used.
        db.edit().putInt("freeAttempts", freeAttempts - 1).commit();
        freeAttempts = db.getInt("freeAttempts", 0);
        if (permission2 == true) {
            db.edit().putInt("freeAttempts", freeAttempts - 1).commit();
            freeAttempts = db.getInt("freeAttempts", 0);
        }
        permission1 = false;
        permission2 = false;
        pinAlreadyChosen = true;
        builder4.setCancelable(true);

        LayoutInflater li4 = LayoutInflater.from(this);
        View Viewlayout4 = li4.inflate(R.layout.writingonemorepad, null);
        builder4.setCustomTitle(Viewlayout4);

        View view4 = li4.inflate(R.layout.gruenerhaken, null);
        builder4.setView(view4);

        String message4 = getResources().getString(R.string.DoItAgain);

        // The negative button starts the next pad by going back two children with per-pad state
        // cleared; the positive button ends the activity with a success toast.
        builder4.setMessage(message4)
                .setNegativeButton(getResources().getString(R.string.writeOneMorePad),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d2, int id) {
                                dynamicString = getResources().getString(R.string.Seitenname3);
                                getSupportActionBar().setTitle(dynamicString);
                                resetForNewTouch();
                                viewFlipper1.showPrevious();
                                viewFlipper1.showPrevious();

                                useYourNextPadMessage();

                                d2.dismiss();

                            }
                        }
                )
                .setPositiveButton(getResources().getString(R.string.writeNoMorePad),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d2, int id) {
                                d2.dismiss();
                                alert14.cancel();
                                String message14 = getResources().getString(R.string.configurationSuccessfull);
                                Toast.makeText(getApplicationContext(), message14, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                );
        alert14 = builder4.create();
        alert14.show();
        // Buttons exist only after show, so the color is applied afterwards.
        alert14.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GREEN);
    }

    /**
     * Asks for a numeric PIN in a non-cancelable dialog; only exactly six digits are accepted,
     * after which the payload is built and the write dialog opens.
     */
    public void chooseYourPinDialog() {
        String title = getResources().getString(R.string.choosePin);
        String message = getResources().getString(R.string.choosePinMessage);
        final EditText input = new EditText(this);
        final String toastText = getResources().getString(R.string.pinToastMessage);

        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.PositiveButton, null) //Set to null. We override the onclick
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .create();

        // The positive button's listener is replaced after showing, so a wrong-length PIN leaves
        // the dialog open with a vibration and a toast instead of closing it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Die PIN muss 6-stellig sein
                        if (input.getText().length() == 6) {
                            // Stored for every later pad; stopGoBack is released because the PIN
                            // step is done.
                            chosenPin = input.getText().toString();
                            dialog.dismiss();
                            stopGoBack = false;
                            if (tagType.equals(velvitra213)) {
                                preparedMessage = prepareData213();
                            } else if (tagType.equals(velvitra215) || tagType.equals(wifitouchhome) || tagType.equals(wifitouchgarcon)) {
                                preparedMessage = prepareData();
                            }
                            showMessage(); // Zeigt AlertDialog
                        } else {
                            vibrator.vibrate(50);
                            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Shown after choosing another pad, on top of the password screen.
     */
    public void useYourNextPadMessage() {
        builder5.setCancelable(true);

        LayoutInflater li5 = LayoutInflater.from(this);
        View Viewlayout5 = li5.inflate(R.layout.installationofnextpadtitle, null);
        builder5.setCustomTitle(Viewlayout5);

        String message5 = getResources().getString(R.string.InstallationNewPadText);

        builder5.setMessage(message5)
                .setPositiveButton(R.string.PositiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d3, int id) {
                                d3.dismiss();
                            }
                        }
                );
        alert15 = builder5.create();
        alert15.show();
    }

    /**
     * Intro dialog shown once per onCreate; it only informs and has no side effects.
     */
    public void installationBegins() {
        String title6 = getResources().getString(R.string.installationBeginningTitle);
        String message6 = getResources().getString(R.string.installationBeginning);

        builder6.setCancelable(true);
        builder6.setTitle(title6);
        builder6.setMessage(message6)
                .setPositiveButton(R.string.PositiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d3, int id) {
                                d3.dismiss();
                            }
                        }
                );
        alert16 = builder6.create();
        alert16.show();
    }

    /**
     * Non-cancelable: the positive button asks for fine location again on API 23 and up, the
     * negative button closes the activity.
     */
    public void askAgainForPermissions() {
        String title7 = getResources().getString(R.string.needPermissionsTitle);
        String message7 = getResources().getString(R.string.needPermissions);

        builder7.setCancelable(false);
        builder7.setTitle(title7);
        builder7.setMessage(message7)
                .setPositiveButton(getResources().getString(R.string.PositiveButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d3, int id) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
                                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST_FINE_LOCATION);
                                }
                                d3.dismiss();
                            }
                        }
                )

                .setNegativeButton(getResources().getString(R.string.NegativeButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                finish();
                                d.dismiss();
                            }
                        }
                );
        alert17 = builder7.create();
        alert17.show();
    }

    /**
     * Explains the optional advertising link; opened from the question-mark icon.
     */
    public void advertisementInInstallation() {
        builder8.setCancelable(true);

        builder8.setTitle(R.string.optionaleWerbung);

        String message8 = getResources().getString(R.string.advertisementText);

        builder8.setMessage(message8)
                .setPositiveButton(R.string.PositiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d3, int id) {
                                d3.dismiss();
                            }
                        }
                );
        alert18 = builder8.create();
        alert18.show();
    }

    /**
     * A grant starts location updates; a denial or an empty result array, as for a cancelled
     * request, opens the ask-again dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callRequestLocationUpdates();
                } else {
                    askAgainForPermissions();
                }
            }
        }

    }

    /**
     * Rebuilds the network list from each scan result broadcast, removing duplicate SSIDs and
     * appending one extra entry.
     */
    class MyBroadCastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Removes the hourglass set by the search button.
            imgView3.setBackground(null);

            arrayList.clear();
            signalList.clear();
            StringBuffer sb = new StringBuffer();
            List<ScanResult> mlist = adminWifi.getScanResults();

            // doppelte SSIDs entfernen
            for (int i = 0; i < mlist.size(); i++) {
                // A match removes the later entry k, so each SSID keeps its first position; with i
                // at 0, k is reset so the scan restarts after i, e.g. [A, B, A, A] becomes [A, B].
                for (int k = i + 1; k < mlist.size(); k++) {
                    if (mlist.get(i).SSID.equals(mlist.get(k).SSID)) {
                        mlist.remove(k);
                        if (i != 0) {
                            k = i + 1;
                            i--;
                        } else {
                            k = i;
                        }
                    }
                }
            }

            // calculateSignalLevel with 5 levels maps each RSSI to 0–4, stored at the same index
            // as its SSID.
            for (int i = 0; i < mlist.size(); i++) {
                // The numbered text in sb is only built locally.
                sb.append("" + i + "." + mlist.get(i).SSID + "\n");
                arrayList.add(mlist.get(i).SSID);
                signalList.add(WifiManager.calculateSignalLevel(mlist.get(i).level, 5));
                adapter.notifyDataSetChanged();
            }
            // The literal entry is added after the scan results and can be tapped like an SSID; it
            // gets the first result's level, or 0 when the scan found nothing.
            arrayList.add("_NWAS_");
            signalList.add(mlist.isEmpty() ? 0 : WifiManager.calculateSignalLevel(mlist.get(0).level, 5));
            adapter.notifyDataSetChanged();
        }

    }
}
