/*
 * Runs a multi-page wizard that reads an existing NFC pad, checks the PIN stored on it, lets the
 * user pick a Wi-Fi network and password, and writes a new NDEF text record back to the pad.
 * onCreate wires the ViewFlipper pages, the Wi-Fi scan, location updates and the opening dialog.
 * While the activity is in the foreground, tag touches arrive in onNewIntent through foreground
 * dispatch. There each touch is routed by which dialog is showing and by the flags
 * startTheChangeDialogOpen, alert12Created, alert11Created and pwOut. The pad text is split into
 * fields on a fixed separator, and prepareData builds the same layout with the encrypted password,
 * coordinates and PIN. A write touch is acted on only after an earlier touch under the check
 * dialog has unlocked the pad and set pwOut.
 */
package com.velvitra;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class ChangePasswordActivity extends AppCompatActivity {

    private TextView tvWifiCheck, tvPwCheck, tvEnterPwWifi;
    private EditText editTextAdvertise, editTextInstagram;
    private RadioButton rb1, rb2, rb3;

    /**
     * Ends up holding the full pad text built by prepareData. encrypt() first stores the encrypted
     * password here, and prepareData then uses that value as field 1 and overwrites geheim with
     * the joined text.
     */
    private String geheim;
    private Button btnNext, btnStart, btnOneMoreTag, btnFinish, btnAendern, btnSearch, btnNextCheck;
    private WifiManager adminWifi;
    private NfcAdapter nfcAdapter;
    /**
     * Intent of the most recent tag touch, saved by onNewIntent before its branches run. getTagId,
     * getTagId2, writeData and protectTagWithPassword all take their tag from it, so they must
     * only run after that assignment.
     */
    private Intent intent2;
    private Vibrator v, v2;
    /**
     * padCreator is part 3 of field 2 (cut on its own inner separator), taken when the pad is
     * first read. Later touches compute padCreatorGegencheck the same way, and only a match lets
     * an unlock or a write go on.
     */
    private String padCreator = "", padCreatorGegencheck = "";
    /**
     * arrayList holds the SSIDs and signalList the matching 0 to 4 signal levels at the same
     * index. MyBroadCastReceiver fills both, and CustomAdapter shows them together.
     */
    private ArrayList<String> arrayList;
    private ListView list;
    public ViewFlipper viewFlipper1;
    private EditText editText2;
    private ArrayAdapter<String> adapter;
    private MyBroadCastReceiver myBroadCastReceiver;
    /**
     * SSID picked from the list. It is shown on the password and check pages and becomes field 0
     * of the pad text in prepareData.
     */
    private String textViewSsid = "";
    private String pwText = "";
    /**
     * Despite its name, this holds the whole text of the first NDEF record read from the last pad.
     * readTextFromMessages keeps the old value when a message has no usable record, and
     * resetForNewTouch clears it.
     */
    private String tagType = "";
    private ArrayList<Integer> signalList;
    /**
     * Built by prepareData before the write dialog is shown. It is written unchanged to each pad
     * touched while that dialog is open, including further pads after resetForNewTouch.
     */
    private NdefMessage preparedMessage;
    /**
     * Set false at the start of each tag intent and true only by a successful NDEF write or
     * format. protectTagWithPassword sets it back to false on a locking error, and onNewIntent
     * advances the pages only when it is still true.
     */
    private boolean written = false, alreadyAskedAboutNfc = false;
    public ProgressBar pBar1, pBar2, pBar3, pBar4, pBar5;
    private ImageButton imgBtn2;
    private String[] dataFromOldPad;
    // gps
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Zero means no fix yet. The GPS checks prompt only when the provider is off and lat is still
     * 0. handleLocations215 writes 0.0 for both coordinates while either value is 0.
     */
    private double lat = 0, lon = 0;
    private String latCrypt = "", lonCrypt = "";
    private String[] pwKorrektur01;
    /**
     * Fields of the pad text split on the separator, in the order prepareData writes them: 0 SSID,
     * 1 password, 2 device id, 3 and 4 coordinates, 5 pad time, 6 link, 7 encrypted PIN.
     */
    private String[] trennStr;
    private String pwKorrektur;
    private ImageView imgView3, fragezeichenView;
    private RadioGroup rg;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 456;
    /**
     * Set when the Next button finds the pad already unlocked. After writing, onNewIntent then
     * moves one extra child forward.
     */
    private boolean ueberspringen = false;
    // lade animation viewflipper
    private AnimationDrawable animator;
    private Timer timer;
    private TimerTask myTimerTask;

    private boolean usedVelviTraHomeChecker = false;
    /**
     * True once an unlock touch has succeeded. The Next button uses it to choose between the check
     * dialog and the write dialog, and the write branch of onNewIntent requires it.
     */
    private boolean pwOut = false;
    /**
     * pwRemoved and auth0Response are set only by deleteNfcPassword: from the authentication reply
     * and from the configuration byte it reads. Both must be true for an unlock to count, and only
     * resetForNewTouch sets them back to false.
     */
    private boolean pwRemoved = false;
    private boolean auth0Response = false;
    /**
     * While true, Back on child 0 shows a toast instead of leaving. The change button sets it, and
     * a confirmed six-digit PIN clears it.
     */
    private boolean stopGoBack = false;
    private String tagIdString = "", tagIdString2 = "";
    private Tag tagForId;
    MifareUltralight myTag;

    /**
     * Remembers that Wi-Fi was already on when a scan started, so picking a network leaves it on
     * instead of switching it off.
     */
    private boolean wifiWas = false;
    private boolean firstTouch = false; //Für die Aufhebung des Zurückbuttons in der App!


    // gerätedaten
    private String currentDeviceId = "";

    // entschlüsselung Variablen für gespeicherte Werte aus NFC = cryptedPinCode ist verschlüsselt und currentPinCode ist danach entschlüsselt
    private String cryptedPinCode = "", currentPinCode = "";

    /**
     * Device id written as field 2. prepareData copies currentDeviceId, read from the pad at the
     * start, into it. onNewIntent may also set it from field 2 when that field starts with 3.
     */
    private String deviceId = "";

    //Zeitwert, der vom Pad ausgelesen wurde
    private String currentPadTime = "";

    //Dialoge
    private AlertDialog alert11, alert12, alert13, alert14, alert15, alert16, alert17, alert18, alert19;
    private AlertDialog.Builder builder, builder2, builder3, builder4, builder5, builder6, builder7, builder8, builder9;

    // Pad-Typen
    private String velvitra215 = "VELVITRA215", wifitouchhome = "WIFITOUCHHOME";
    /**
     * The alert fields stay null until their dialogs are built, so these flags guard the isShowing
     * calls in onNewIntent. showMessage sets alert11Created and clears alert12Created, which hands
     * later touches to the write branch.
     */
    private boolean alert12Created = false;
    private boolean alert11Created = false;


    /**
     * Counts location callbacks. The listener in onCreate compares it with 10 to decide when to
     * stop updates.
     */
    private int locationChangedCounter = 0;


    //Neue Verschlüsselung
    private String mailPlatzhalter = "";
    private String encryptedMail = "";
    /**
     * chosenPin is the six-digit PIN from chooseYourPinDialog. encrypt(String) turns it into
     * secretPin, the last field of the pad text, which decrypt reads back into currentPinCode on
     * the next change.
     */
    private String chosenPin = "";
    private String secretPin = "";
    private String advertiseLink;
    /**
     * True from confirming the start dialog until the pad has been read or the touch dialog is
     * cancelled. While true, onNewIntent treats a touch as the first read of the pad to change.
     */
    private boolean startTheChangeDialogOpen = false;
    private boolean timeToDelete = false;

    //viewFlipperTitelleistenwert
    private String dynamicString;

    /**
     * Wrong PIN entries so far. enterThePin checks it before raising it, so the fourth wrong entry
     * closes the activity.
     */
    private int wrongPinCounter = 0;

    // PIN-Eingabe beim Ändern
    private EditText pinInput;

    // verschlüssel Variablen
    private String secretKey = "SECRET_KEY_PLACEHOLDER";

    /**
     * Used together with secretKey by every encrypt method and by decrypt in this class.
     */
    private String iv ="1337733113377331";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adminpage);
        dynamicString = getResources().getString(R.string.Seitenname1);
        getSupportActionBar().setTitle(dynamicString);
        // The second setTitle replaces the first, so the bar shows the page name as grey HTML
        // text. The same pair of calls repeats at every page change below.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); //Vibrator für den obenliegenden Fragezeichenbutton in Admin
        btnNext = (Button) findViewById(R.id.buttonNext);
        btnStart = (Button) findViewById(R.id.buttonStart);
        list = (ListView) findViewById(R.id.listView1);
        editText2 = (EditText) findViewById(R.id.editTextPassword);
        adminWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        viewFlipper1 = (ViewFlipper) findViewById(R.id.simpleViewFlipper1);
        imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
        builder = new AlertDialog.Builder(this);
        builder2 = new AlertDialog.Builder(this);
        builder3 = new AlertDialog.Builder(this);
        builder4 = new AlertDialog.Builder(this);
        builder5 = new AlertDialog.Builder(this);
        builder6 = new AlertDialog.Builder(this);
        builder7 = new AlertDialog.Builder(this);
        builder8 = new AlertDialog.Builder(this);
        builder9 = new AlertDialog.Builder(this);
        btnOneMoreTag = (Button) findViewById(R.id.buttonOneMoreTag);
        btnFinish = (Button) findViewById(R.id.buttonExit);
        //progressbarnew
        pBar1 = (ProgressBar) findViewById(R.id.progressBar);
        pBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        pBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        pBar4 = (ProgressBar) findViewById(R.id.progressBar4);
        pBar5 = (ProgressBar) findViewById(R.id.progressBar5);
        //neuer button auf homeseite screen 1
        btnSearch = (Button) findViewById(R.id.buttonSearch);
        //neuer button auf dem 2. screen
        btnAendern = (Button) findViewById(R.id.buttonAendern);
        //drittleseite ONLY READABLE
        btnNextCheck = (Button) findViewById(R.id.buttonNextCheck);
        //textviews neu screen 3
        tvWifiCheck = (TextView) findViewById(R.id.textViewWifiCheck);
        tvPwCheck = (TextView) findViewById(R.id.textViewPasswordCheck);
        tvEnterPwWifi = (TextView) findViewById(R.id.textViewEnterPw);
        //imageview wegen warte Zeichen auf screen 1
        imgView3 = (ImageView) findViewById(R.id.imageView3);
        //advertisement stuff
        editTextAdvertise = (EditText) findViewById(R.id.editTextWerbung);
        editTextInstagram = (EditText) findViewById(R.id.editTextInsta);
        rb1 = (RadioButton) findViewById(R.id.radioButton1);
        rb2 = (RadioButton)findViewById(R.id.radioButton2);
        rb3 = (RadioButton)findViewById(R.id.radioButton3);
        rg = (RadioGroup)findViewById(R.id.radiogr1);

        // Für Übergang Radiogroup
        rb1.setChecked(true);
        // The field states start out matching the checked first button. prepareData later reads
        // isEnabled, not the radio state, to choose where the link comes from.
        editTextInstagram.setEnabled(false);
        editTextAdvertise.setEnabled(true);

        // Only one of the two link fields is editable at a time, and neither for the third option.
        // The enabled state is the only record of this choice that prepareData sees.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radioButton1) {
                    editTextInstagram.setEnabled(false);
                    editTextAdvertise.setEnabled(true);
                }
                else if (i == R.id.radioButton2) {
                    editTextInstagram.setEnabled(true);
                    editTextAdvertise.setEnabled(false);
                }
                else if (i == R.id.radioButton3) {
                    editTextInstagram.setEnabled(false);
                    editTextAdvertise.setEnabled(false);
                }
            }
        });

        // Fragezeichenbild oben rechts auf der ersten Admin Seite
        fragezeichenView = (ImageView) findViewById(R.id.fragezeichen_view);
        fragezeichenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Erklärung zur optionalen Werbung anzeigen
                advertisementInInstallation();
                v2.vibrate(50);
            }
        });

        // Sets the 550 ms fade-in that the ViewFlipper uses whenever it changes child.
        viewFlipperLoadFadeAnimation();

        // Standortberechtigung ab Android 6.0 anfragen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer arrives asynchronously in onRequestPermissionsResult, after onCreate has
            // assigned locationManager and the listener further down.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        }

        // Listview
        arrayList = new ArrayList<>();
        signalList = new ArrayList<>();
        // CustomAdapter receives both lists, so MyBroadCastReceiver must keep them the same length
        // and in matching order.
        adapter = new CustomAdapter(this, arrayList, signalList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // lat == 0 bedeutet, dass noch kein Standort vorliegt
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lat == 0) {
                    // Progress is blocked only when GPS is off and no fix has come in yet. A fix
                    // stored earlier lets the user go on even with GPS switched off.
                    displayPromptForEnablingGPS();
                } else {
                    // The item is a plain SSID string, because the adapter's list holds only
                    // SSIDs. It is kept for the pad text and shown on the password page.
                    textViewSsid = list.getItemAtPosition(position).toString();
                    // Moves from the network list to the password page.
                    viewFlipper1.showNext();
                    // NEU Einfügung Elemente Anzeige
                    dynamicString = getResources().getString(R.string.Seitenname3);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
                    //
                    if (wifiWas == false) {
                        // wifi ausschalten nach dem scannen, damit man die spannung auf dem pad verhindert
                        if (adminWifi.isWifiEnabled()) {
                            adminWifi.setWifiEnabled(false);
                        }

                    }
                    // ausgewählte Wifi Namen anzeigen
                    tvEnterPwWifi.setText("" + textViewSsid);
                }
            }
        });

        // Button "Passwörter durchsuchen"
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //wichtig, damit Wifi wieder an geht für SCANS!
                if (adminWifi.isWifiEnabled()) {
                    // Scan results come back through MyBroadCastReceiver, which only the two start
                    // buttons register. The receiver also removes the hourglass set below.
                    adminWifi.startScan();
                } else {
                    adminWifi.setWifiEnabled(true);
                    adminWifi.startScan();
                }
                //Sanduhr anzeigen, bis die Scanergebnisse da sind
                imgView3.setBackgroundResource(R.drawable.sanduhr);
            }
        });

        // tastatur anzeige aus lassen
        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Button "Weiter" auf der zweiten Admin Page (das mit dem Passwort)
        btnNext.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {

                                           if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lat == 0) {
                                               displayPromptForEnablingGPS();
                                           } else {

                                               //bei leerem Passwort passiert nichts
                                               if (!editText2.getText().toString().trim().equals("")) {

                                                   // Leerzeichen vor und nach dem Passwort mit korrekturmethode blancremover rausnehmen
                                                   while (!editText2.getText().toString().equals(editText2.getText().toString().trim())) {
                                                       // trim drops all leading and trailing whitespace in
                                                       // one call, so the loop normally runs once. For
                                                       // example, "  abc " becomes "abc", and the next test
                                                       // finds no difference.
                                                       pwKorrektur = editText2.getText().toString();
                                                       editText2.setText(blancRemover(pwKorrektur));
                                                   }

                                                   // hier werden beiden ssid und pw gesetzt für seitenzwei
                                                   tvPwCheck.setText("" + editText2.getText().toString());
                                                   // Copies the chosen SSID and the trimmed password to
                                                   // the check page, so the user sees exactly what will
                                                   // be written.
                                                   tvWifiCheck.setText("" + tvEnterPwWifi.getText().toString());

                                                   //seitenwechsel, wenn pw schon ausgelesen wurde
                                                   if (pwOut) {

                                                       // When the first record's text is exactly one of the
                                                       // two pad type names, the message is prepared here.
                                                       // Otherwise preparedMessage keeps its earlier value
                                                       // until chooseYourPinDialog builds it.
                                                       if (tagType.equals(velvitra215) || tagType.equals(wifitouchhome)) {
                                                           preparedMessage = prepareData();
                                                       }
                                                       // With the pad already unlocked, this goes straight
                                                       // to the write dialog, and ueberspringen makes the
                                                       // page change after writing move one extra child.
                                                       showMessage();
                                                       ueberspringen = true;
                                                   } else {
                                                       // dann ask "überprüfe das passwort noch einmal"
                                                       showMessage2();
                                                   }


                                               }
                                           }
                                       }

                                   }

        );


        // Button "ändern"
        btnAendern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //gehe nicht zurück
                stopGoBack = true;

                //zwei schritte zurück gehen direkt ohne listenansicht
                viewFlipper1.showPrevious();
                // Two steps back, so from child 3 this lands on child 1. Setting stopGoBack first
                // keeps Back on child 0 from closing the activity until a PIN has been chosen.
                viewFlipper1.showPrevious();
                // NEU Einfügung Elemente Anzeige
                dynamicString = getResources().getString(R.string.Seitenname2);
                getSupportActionBar().setTitle(dynamicString);
                getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));


            }
        });
        // Button "Weiter" auf der Page, wo nur noch Änderungen gestattet sind
        btnNextCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the new PIN. Only a six-digit entry goes on to prepare the message and
                // open the write dialog.
                chooseYourPinDialog();
            }
        });


        //button "Neues Passwort eingeben" auf screen1
        imgBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lat == 0) {
                    displayPromptForEnablingGPS();
                } else {

                    // wifi wird hier eingeschaltet!
                    if (adminWifi.isWifiEnabled()) {
                        // wifiWas records that Wi-Fi was already on, so picking a network later
                        // does not switch it off.
                        adminWifi.startScan();
                        wifiWas = true;
                    } else {
                        adminWifi.setWifiEnabled(true);
                        adminWifi.startScan();
                    }

                    // öffnen das BroadcastReceiver sobald wifi scan results available sind
                    if (myBroadCastReceiver == null) {
                        // The null check registers the receiver at most once per activity,
                        // whichever start button is pressed first. onDestroy unregisters it.
                        myBroadCastReceiver = new MyBroadCastReceiver();
                        registerReceiver(myBroadCastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    }

                    // Moves from child 0 to the network list while the scan runs.
                    viewFlipper1.showNext();
                    // NEU Einfügung Elemente Anzeige
                    dynamicString = getResources().getString(R.string.Seitenname2);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
                }
            }
        });

        // Button "Neues Passwort eingeben" auf screen2
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lat == 0) {
                    displayPromptForEnablingGPS();
                } else {

                    // wifi wird hier eingeschaltet!
                    if (adminWifi.isWifiEnabled()) {
                        adminWifi.startScan();
                        wifiWas = true;
                    } else {
                        adminWifi.setWifiEnabled(true);
                        adminWifi.startScan();
                    }

                    // öffnen das BroadcastReceiver sobald wifi scan results available sind
                    if (myBroadCastReceiver == null) {
                        // Same path as the first start button. Both share the receiver field, so a
                        // second press does not register it again.
                        myBroadCastReceiver = new MyBroadCastReceiver();
                        registerReceiver(myBroadCastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    }

                    viewFlipper1.showNext();
                    // NEU Einfügung Elemente Anzeige
                    dynamicString = getResources().getString(R.string.Seitenname2);
                    getSupportActionBar().setTitle(dynamicString);
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));

                }

            }
        });


        //  Werbelink per edit text
        EditText edt = (EditText) findViewById(R.id.editTextWerbung);
        edt.setText("http://");
        // zum starten wird http gebraucht, deshalb im eidttext eigenständig und bei https dann setSelection ins ende
        Selection.setSelection(edt.getText(), edt.getText().length());
        // setText inside afterTextChanged fires the watcher again. The repeat ends because each
        // replacement leaves text that starts with exactly one prefix.
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if(!s.toString().startsWith("http://") && !s.toString().startsWith("https://")){
                    edt.setText("http://");
                    Selection.setSelection(edt.getText(), edt.getText().length());

                }
                // doppelte Präfixe korrigieren
                if(s.toString().startsWith("http://https://")){
                    edt.setText(edt.getText().toString().replace("http://https://", "https://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if(s.toString().startsWith("http://http://")){
                    edt.setText(edt.getText().toString().replace("http://http://", "http://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if(s.toString().startsWith("https://http://")){
                    edt.setText(edt.getText().toString().replace("https://http://", "http://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
                if(s.toString().startsWith("https://https://")){
                    edt.setText(edt.getText().toString().replace("https://https://", "https://"));
                    Selection.setSelection(edt.getText(), edt.getText().length());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
               if(!hasFocus) {
                   hideKeyboard(view);
               }
            }
        });

        // Button "Beenden" list view three buttons
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Button "Weiteres Pad beschreiben"
        btnOneMoreTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NEU Einfügung Elemente Anzeige
                dynamicString = getResources().getString(R.string.Seitenname3);
                getSupportActionBar().setTitle(dynamicString);
                getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
                //hier eine Methode um alle Variablen wieder auf null zu setzen
                resetForNewTouch();
                // Two steps back from the last child after clearing the per-pad flags, ready for
                // the next pad touch.
                viewFlipper1.showPrevious();
                viewFlipper1.showPrevious();
            }
        });

        // alreadyAskedAboutNfc makes the NFC settings screen open at most once per activity
        // instance, whether triggered here or in onResume.
        if (!nfcAdapter.isEnabled() && !alreadyAskedAboutNfc) {
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            alreadyAskedAboutNfc = true;
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }

        // für gps
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //  standort updates verarbeiten
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                locationChangedCounter++;
                // Updates arrive with zero minimum time and distance. On the tenth callback, if a
                // fix is already stored, updates stop and that tenth location is not kept. If lat
                // or lon is still 0 at that point, the counter passes 10 and never matches again,
                // so updates go on.
                if (locationChangedCounter == 10 && lat!=0 && lon!=0) {
                    removeLocationListenerUpdates();
                } else {
                    makeUseOfNewLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Abfrage für callRequest..
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // nochmal checken ob location service geht
            callRequestLocationUpdates();
        }

        // Ladeanimation
        loadFadeAnimation();

        //progressbarneu
        pBar1.setMax(5);
        pBar2.setMax(5);
        pBar3.setMax(5);
        pBar4.setMax(5);
        pBar5.setMax(5);
        // Each bar is fixed at a different share, 1/5 up to 5/5, and nothing in this class changes
        // them afterwards.
        pBar1.setProgress(1);
        pBar2.setProgress(2);
        pBar3.setProgress(3);
        pBar4.setProgress(4);
        pBar5.setProgress(5);

        // Opens the first dialog. Every later step depends on the user confirming it and touching
        // the pad.
        startTheChange();

    } // Ende von OnCreate


    public void callRequestLocationUpdates() {

        // Returns without effect unless fine or coarse location is granted.
        // onRequestPermissionsResult calls this method again after a grant.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Zero minimum time and distance asks for every GPS update. The listener's counter limits
        // how long updates run.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        // Seeds lat and lon from the last known GPS fix, so the GPS prompt can be skipped before a
        // fresh update arrives. A null result leaves them at their previous values.
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation != null) {
            lat = lastKnownLocation.getLatitude();
            lon = lastKnownLocation.getLongitude();
        }

    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // korrekturmethode
    // trim -> Leerzeichen vor und nach dem Passwort entfernen, die im Passwort bleiben
    public String blancRemover(String x) {

        return x.trim();
    }

    // entfernen der updates
    public void removeLocationListenerUpdates() {
        // Stops the listener registered in callRequestLocationUpdates. Updates resume only if that
        // method runs again.
        locationManager.removeUpdates(locationListener);
    }


    //Ladeanimation
    public void loadFadeAnimation() {
        // Fades in the whole content view over 550 ms when the activity starts.
        View view = findViewById(android.R.id.content);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        anim.setDuration(550);
        view.startAnimation(anim);
    }

    public void viewFlipperLoadFadeAnimation() {
        Animation animfade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        animfade.setDuration(550);
        viewFlipper1.setInAnimation(animfade);
    }


    //Methode um alle Variable zurückzusetzen die für das schreiben des Pads relevant sind
    public void resetForNewTouch() {
        // Clears per-pad state so the next touch starts over in the unlock path. padCreator,
        // preparedMessage, currentPinCode and the link fields are kept, so further pads must match
        // the first pad's creator part and receive the same prepared message.
        tagType = "";
        deviceId = "";
        written = false;
        trennStr = null;
        usedVelviTraHomeChecker = false;
        pwOut = false;
        pwRemoved = false;
        auth0Response = false;
        tagIdString = "";
        tagIdString2 = "";
        ueberspringen = false;
        alert11Created = false;
        alert12Created = false;
    }

    //Dialog, wenn die Standortdienste aus sind
    public void displayPromptForEnablingGPS() {

        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A fresh builder on each call, so repeated prompts do not reuse earlier settings. The
        // positive button opens the system location settings.
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = getResources().getString(R.string.LocationPlease);

        builder.setTitle("Standortdienste deaktiviert");
        builder.setMessage(message)
                .setPositiveButton("Einstellungen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                ChangePasswordActivity.this.startActivity(new Intent(action));
                                d.dismiss();
                            }
                        })
                .setNegativeButton("Ingorieren",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
        builder.create().show();
    }

    //neuen Standort übernehmen
    public void makeUseOfNewLocation(Location location) {
        // Stores the new fix. Once lat and lon are non-zero, the GPS prompts no longer block
        // progress.
        lat = location.getLatitude();
        lon = location.getLongitude();
    }

    public void toastMessage2() {
        Toast.makeText(this, "lat: " + lat + "longi: " + lon, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // foreground dispatch, damit NFC-Tags an diese Activity gehen
        enableForegroundDispatchSystem();
        // Same once-only NFC prompt as in onCreate. The flag keeps the return from the settings
        // screen from opening it again.
        if (!nfcAdapter.isEnabled() && !alreadyAskedAboutNfc) {
            dynamicString = getResources().getString(R.string.NfcAktivieren);
            Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            alreadyAskedAboutNfc = true;
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }

    @Override
    protected void onPause() {
        // Foreground dispatch must be switched off before the activity leaves the foreground, so
        // this runs before super.onPause.
        disableForegroundDispatchSystem();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after a start button was pressed, so it is unregistered only in
        // that case.
        if (myBroadCastReceiver != null) {
            unregisterReceiver(myBroadCastReceiver);
        }
        super.onDestroy();
    }

    //Hier werden die sperren von der back taste in der app erledigt
    @Override
    public void onBackPressed() {

        // The checks run in ascending child order, and each moves at most one step back. A press
        // on child 2 lands on child 1 without taking the child-1 branch, which was already tested.
        // A press on child 3 lands on child 2, and the later test for child 4 no longer matches.
        if (viewFlipper1.getDisplayedChild() == 0) {
            if (stopGoBack == false) {
                super.onBackPressed();
            } else {
                dynamicString = getResources().getString(R.string.AppNichtSchliessen);
                Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
            }

        }
        // After a successful unlock, firstTouch is true, so Back does nothing on child 1 until
        // deleteMessage clears it.
        if (viewFlipper1.getDisplayedChild() == 1 && firstTouch == false) {

            viewFlipper1.showPrevious();
            // NEU Einfügung Elemente Anzeige
            dynamicString = getResources().getString(R.string.Seitenname1);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
        }
        if (viewFlipper1.getDisplayedChild() == 2) {
            // Wi-Fi is switched back on here because picking a network may have switched it off.
            // When it is already on, it is toggled off and on again.
            if (adminWifi.isWifiEnabled()) {
                //hier muss dann scan geresettet werden:
                adminWifi.setWifiEnabled(false);
                adminWifi.setWifiEnabled(true);
            } else {
                adminWifi.setWifiEnabled(true);
            }

            viewFlipper1.showPrevious();
            // NEU Einfügung Elemente Anzeige
            dynamicString = getResources().getString(R.string.Seitenname2);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));

        }
        if (viewFlipper1.getDisplayedChild() == 3) {
            viewFlipper1.showPrevious();

            // NEU Einfügung Elemente Anzeige
            dynamicString = getResources().getString(R.string.Seitenname3);
            getSupportActionBar().setTitle(dynamicString);
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));

        }
        // On the last child, Back closes the activity.
        if (viewFlipper1.getDisplayedChild() == 4) {
            super.onBackPressed();
        }
    }


    // foreground dispatch method
    private void enableForegroundDispatchSystem() {
        // SINGLE_TOP makes tag intents go to onNewIntent of this instance instead of starting a
        // new one.
        Intent intent = new Intent(this, ChangePasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFilters = new IntentFilter[]{};
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }

    private void disableForegroundDispatchSystem() {
        nfcAdapter.disableForegroundDispatch(this);
    }

    // Methode, welche das Smartphone nach einem Tp ausliest, auch neu für foreground dispatch muss diese methode
    // in einer weiterführenen methode reingepackt werden
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Reset for every touch, so a page change happens only after a write made during this same
        // touch.
        written = false;

            // First read of the pad after the start dialog. The stored PIN and device data are
            // taken from the fields, the touch dialog closes, and the PIN is asked for. Any
            // missing field or decrypt error throws, shows the toast and closes the activity.
            if(startTheChangeDialogOpen && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
                Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                if(parcelables != null && parcelables.length > 0) {
                    // Only the first NDEF message, and inside it only the first record, is read.
                    readTextFromMessages((NdefMessage) parcelables[0]);
                    // Gerätespezifische Daten filtern und speichern
                    try {

                        // split drops trailing empty fields. A pad with fewer than eight fields,
                        // or with an empty PIN field, therefore fails at index 7.
                        trennStr = tagType.split("l1K!i-");
                        if (trennStr[7] != null) {
                            cryptedPinCode = trennStr[7];
                            //entschluesseln
                            decrypt(trennStr[7]);

                            //restliche Datenfilterung
                            currentDeviceId = trennStr[2];

                            currentPadTime = trennStr[5];

                            alert17.dismiss(); //wenn alert geschlossen wird darf auch wieder das tagtouch passieren

                            // Cleared here, so later touches are no longer treated as the first
                            // read.
                            startTheChangeDialogOpen = false;
                            //dann setze das true
                            timeToDelete = true;

                            //jetzt die PIN abfragen
                            enterThePin();

                            v.vibrate(75);

                            try {
                                // Part 3 of field 2, cut on the inner separator, becomes the
                                // reference that later touches must match. If field 2 has fewer
                                // parts, padCreator keeps its previous value.
                                padCreator = trennStr[2].split(">x<")[3];
                            }catch(Exception ex){}
                        }

                    } catch (Exception ex) {

                        alert17.dismiss();
                        Toast.makeText(getApplicationContext(), "Dieses WIFI TOUCH Pad kann nicht geändert werden. Wende dich bitte an den Entwickler.", Toast.LENGTH_LONG).show();
                        startTheChangeDialogOpen = false; //falls programm schließt
                        finish();

                    }


                }
            }


         // This block runs for every intent with a tag, including the first read above, and parses
         // the same message again.
         if(intent.hasExtra(NfcAdapter.EXTRA_TAG)){

        Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if(parcelables != null && parcelables.length > 0) {
            readTextFromMessages((NdefMessage) parcelables[0]);
            try {

                trennStr = tagType.split("l1K!i-");
                // A device id whose first character is 3 is taken over as deviceId. An empty field
                // 2 throws in substring, and the exception is ignored.
                if (trennStr[2] != null && trennStr[2].substring(0, 1).equals("3")) {
                    usedVelviTraHomeChecker = true;
                    deviceId = trennStr[2];
                }
            }catch(Exception ex){}

        }

        // Saved for the helper methods that read the tag from it.
        intent2 = intent;
        // The unlock branch runs only while the check dialog is showing and the pad is not yet
        // unlocked. Once alert12Created is true, the write branch below stays unreachable until
        // showMessage or resetForNewTouch clears it.
        if(alert12Created == true) {
            if (alert12.isShowing() && pwOut == false) {

                //Dieser Wert gibt es nur, wenn mehrere bytes im Pad sind
                if(trennStr != null && trennStr.length > 1) {

                    try {
                        // Computes this pad's creator part the same way as on the first read. If
                        // the split has too few parts, the previous value stays.
                        padCreatorGegencheck = trennStr[2].split(">x<")[3];
                    } catch (Exception ex) {
                    }

                    // Only a pad with the same creator part as the pad read first is unlocked. Any
                    // other pad gets a toast and restarts the activity.
                    if (padCreator.equals(padCreatorGegencheck)) {
                        // deleteNfcPassword reports through pwRemoved and auth0Response. Only when
                        // both are true does the unlock count: pwOut turns true, the tag id is
                        // stored, and the flipper moves on with the Seitenname4 title. Both flags
                        // are cleared only by resetForNewTouch, so a result from an earlier touch
                        // also counts.
                        try {
                            // hier werden variablen reingelesen
                            deleteNfcPassword(intent);

                            //wenn die authenticate response 0 war, dann darf er in das IF rein!
                            if (auth0Response == true && pwRemoved == true) {
                                //hier wird pwout erst true wenn response war aus der methode vorher
                                pwOut = true;
                                v.vibrate(150);

                                //um die id auszulesen
                                getTagId();

                                //dies hinzugefügt, damit die zurücktaste nicht ins hauptmenü gehen kann ohne pad zu beschreiben
                                firstTouch = true;
                                // Closes the check dialog and opens the prompt to lift the phone.
                                deleteMessage2();
                                viewFlipper1.showNext();
                                // NEU Einfügung Elemente Anzeige
                                dynamicString = getResources().getString(R.string.Seitenname4);
                                getSupportActionBar().setTitle(dynamicString);
                                getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //bedeutet, dass schon ein Controll pad beschrieben wurde, aber man ein zweitwes scannt
                        dynamicString = getResources().getString(R.string.newPad);
                        Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                        v.vibrate(50);
                        // recreate builds this activity anew, so onCreate runs again with fresh
                        // fields and reopens the start dialog.
                        recreate();
                    }
                }else{
                    //es kann noch ein fakepad sein
                    dynamicString = getResources().getString(R.string.fakePad);
                    // No pad text read yet, or text without the separator (which splits into a
                    // single field), only gets this toast.
                    Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                    v.vibrate(50);
                }
            }

        } else if(alert11Created && alert11.isShowing() && pwOut == true){

            // hier tagid auslesen

            getTagId2();

            //Dieser Wert gibt es nur, wenn mehrere bytes im Pad sind
            if(trennStr != null && trennStr.length > 1) {

                try {
                    padCreatorGegencheck = trennStr[2].split(">x<")[3];
                } catch (Exception ex) {
                }

                // Write branch, reached only while the write dialog shows and after an earlier
                // unlock. The creator part must match the pad read first; a mismatch does nothing.
                if (padCreator.equals(padCreatorGegencheck)) {

                    // hier schreibe preparedmessage auf neuen tag
                    writeData(preparedMessage);
                    // Chip mit Passwort sperren
                    protectTagWithPassword(intent2);

                    // protectTagWithPassword runs even when the write failed, and its own error
                    // sets written back to false. Pages therefore advance only when both the write
                    // and the locking went through.
                    if (written) {
                        deleteMessage();
                        v.vibrate(150);

                        //wegen vorspringen bei vorhangeladenen daten
                        if (ueberspringen) {
                            // ueberspringen adds one more step, so the flipper moves two children
                            // instead of one.
                            viewFlipper1.showNext();
                        }


                        viewFlipper1.showNext();
                        // NEU Einfügung Elemente Anzeige
                        dynamicString = getResources().getString(R.string.Seitenname5);
                        getSupportActionBar().setTitle(dynamicString);
                        getSupportActionBar().setTitle(Html.fromHtml("<font color='#444444'>" + dynamicString + "</font>"));
                    }
                }
            } else {
                //es kann noch ein fakepad sein
                dynamicString = getResources().getString(R.string.fakePad);
                Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                v.vibrate(50);

            }
        }

         }


    }


    // Methode, welche Passwort auf dem Chip in seine Grenzen setzt
    public void protectTagWithPassword(Intent intent) {

        MifareUltralight ultralight = MifareUltralight.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));


        // These password and acknowledgement bytes must equal those in deleteNfcPassword, which
        // authenticates with them and compares the reply against the acknowledgement.
        byte[] packID = "33".getBytes();

        byte[] newPW = "9876".getBytes();

        try{

        ultralight.connect();

        // Each write frame here has the same shape as the one in deleteNfcPassword, whose comment
        // names A2 as the write: command byte, page address, then exactly four data bytes.
        byte[] password_command = new byte[]{
                (byte) 0xA2,
                (byte) 0x85, //PWD anschalten

                newPW[0], newPW[1], newPW[2], newPW[3]
        };
        ultralight.transceive(password_command);
        // Only the first two acknowledgement bytes are stored; the other two data bytes are zero.
        byte[] packID_command = new byte[]{
                (byte) 0xA2,
                (byte) 0x86,  //PACK id speichern

                packID[0], packID[1], (byte) (0x00), (byte) (0x00)
        };
        ultralight.transceive(packID_command);

        byte[] curget;

        // A read returns 16 bytes, four pages from the given address, so curget[0] to curget[3] is
        // the page rewritten next.
        curget = ultralight.transceive(new byte[]{(byte) 0x30, (byte) 0x84});

        if (null != curget && curget.length >= 16) {
            // Keeps only the bits of the first byte selected by 0x78 and writes the other three
            // bytes back unchanged. For example, 0xFF becomes 0x78; the ORs with zero change
            // nothing.
            byte b = (byte) ((curget[0] & 0x78) | (0x00) | (0x00));

            final byte[] auth0command = new byte[]{
                    (byte) 0xA2,
                    (byte) 0x84,
                    b, curget[1], curget[2], curget[3]
            };
            ultralight.transceive(auth0command);
        }

        // Rewrites the next page with its last byte set to zero. deleteNfcPassword reads this same
        // byte to set auth0Response and then sets it to 0xFF.
        curget = ultralight.transceive(new byte[]{(byte) 0x30, (byte) 0x83});

        if (null != curget && curget.length >= 16) {

            byte[] countercommand = new byte[]{
                    (byte) 0xA2,
                    (byte) 0x83,
                    curget[0], curget[1], curget[2], (byte) (0x00)
            };

            ultralight.transceive(countercommand);
        }

    }catch(IOException ex){
        // A locking error overrides a successful NDEF write, so onNewIntent does not advance.
        written = false;
    } finally {
        try {
            // close runs in every case; an error from close itself is only printed.
            ultralight.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    }


    //methode um tagid auszulesen
    public void getTagId(){
        // getTagId and getTagId2 both read the id of the tag in intent2 as lowercase hex. getTagId
        // stores the unlocked pad's id, and getTagId2 stores the id of the pad touched for
        // writing.
        tagForId = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        tagIdString = convertBytesToString(tagForId.getId());

    }

    public void getTagId2(){
        tagForId = intent2.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        tagIdString2 = convertBytesToString(tagForId.getId());

    }

    //convert to strings
    public  String convertBytesToString(byte[] id){
        String result = "";
        // Returns null for a missing or empty id; otherwise two lowercase hex digits per byte.
        if (id == null || id.length <= 0)
            return null;
        char[] buffer = new char[2];
        StringBuilder stringBuilder = new StringBuilder(result);

        for (int i = 0; i < id.length; i++) {
            // The shift works on the byte promoted to a signed int, and masking with 0x0F drops
            // the sign bits. For example, byte 0xA1 (-95) gives the digits a and 1, so the id
            // {0x04, 0xA1} becomes 04a1.
            buffer[0] = Character.forDigit((id[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(id[i] & 0x0F, 16);
            // Each pair is also printed to standard output as it is built.
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        result = stringBuilder.toString();
        return result;
    }

    // Methode, welche das Passwort auf dem Chip löscht
    public void deleteNfcPassword(Intent intent) throws IOException {

        // Kept in the myTag field rather than a local, and closed in the finally block.
        myTag = MifareUltralight.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));

        byte[] zeropw = "9876".getBytes();
        byte[] zeropack = "33".getBytes();



        try{

        myTag.connect();


        byte[] apdu = new byte[]{
                // PWD_AUTH - Passwort Authentifizierung
                (byte) 0x1B,
                // PASSWORD
                zeropw[0], zeropw[1], zeropw[2], zeropw[3],
        };

        byte[] response;
        response = myTag.transceive(apdu);
        // The first two reply bytes must equal the acknowledgement bytes that
        // protectTagWithPassword stores. A shorter or different reply leaves pwRemoved unchanged.
        if (response != null && response.length >= 2) {
            byte[] actual = Arrays.copyOf(response, 2);
            byte[] expected = new byte[]{zeropack[0], zeropack[1]};

            if (Arrays.equals(actual, expected)) {

                pwRemoved = true;
            }
        }
        // Reads the page that protectTagWithPassword set. auth0Response becomes true when its
        // fourth byte is zero, the value protectTagWithPassword writes there.
        response = myTag.transceive(new byte[]{(byte) 0x30, (byte) 0x83});

        if (response != null && response.length >= 16) {

            byte[] actual = Arrays.copyOf(response, 4);
            byte auth = 0x00;

            if (actual[3] == auth) {
                auth0Response = true;
            }

            byte[] zurueckwert = new byte[]{
                    (byte) 0xA2, // A2 = schreiben
                    (byte) 0x83, //Hier wird das letzte Byte von Block 131 auf FF zurückgesetzt
                    response[0], response[1], response[2], (byte) 0xFF
            };
            // The reset is written whether or not the byte was zero, so after any successful read
            // that byte is 0xFF.
            myTag.transceive(zurueckwert);
        }


        } catch (IOException ex)
        {

            //Wird aufgerufen wenn irgendwelche Fehler bei der Tag-Kommunikation auftreten.
            Toast.makeText(getApplicationContext(), R.string.tryTouchAgain, Toast.LENGTH_SHORT).show();

        } finally {
            try {

                myTag.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // gekürzte Koordinaten als Strings
    public String[] handleLocations215(){

        // Defaults used when no fix exists. They are still encrypted and written as the coordinate
        // fields.
        String lat2 = "0.0", lon2 = "0.0";

        if (lat != 0 && lon != 0) {

            // The decimal text is cut to 7 characters for lat and 6 for lon, so it must be at
            // least that long. For example, 12.3456789 gives 12.3456 and 98.7654321 gives 98.765;
            // a minus sign counts as one of the characters.
            String data = "" + lat;

            String data2 = "" + lon;

            //datenkürzung rechtssitzig
            lat2 = data.substring(0, 7);
            lon2 = data2.substring(0, 6);
        }
        String[] loc = new String[]{lat2, lon2};

        return loc;
    }


    // Methode, welche die vorbereitete Nachricht auf den zuletzt gescannten Tag schreibt
    public void writeData(NdefMessage message) {

        Intent dintent = intent2;
        // The tag comes from intent2, so this must follow the assignment in onNewIntent.
        writeNdefMessage(dintent.getParcelableExtra(NfcAdapter.EXTRA_TAG), message);
    }

    // Methode, welche die neue Nachricht vorbereitet. ndefmessage muss als objekt übergeben werden
    public NdefMessage prepareData() {

        // The password is read from the field at call time, so a later edit needs a new
        // prepareData call before it reaches the pad.
        pwText = editText2.getText().toString();

        String[] task = new String[2];
        task[0] = task[1] = "";
        // Computed first, so the truncated coordinate texts are what get encrypted.
        String[] latlong = handleLocations215();
        // Verschlüsselung -> encrypt wird auf variable geschrieben
        try {
            // The three encrypt calls fill geheim, latCrypt, lonCrypt and secretPin. An exception
            // stops the remaining calls and leaves earlier values in those fields, and the message
            // is still built.
            encrypt();
            // hier werden lat und long verschlüsselt

            if (!latlong[0].equals("")) {
                if (!latlong[1].equals("")) {}

            }
            encrypt(latlong[0], latlong[1]);
            encrypt(chosenPin);

        } catch (Exception e) {
            e.printStackTrace();

        }

        //standard ist der Instagram-Link, wenn editTextInstagram leer ist

        //User gibt instagram username ein und ist nicht leer
        if(editTextInstagram.isEnabled()) {
            // The enabled field decides the source: the username field, the link field, or
            // neither. An empty username, or a link field still showing only its prefix, falls
            // back to the fixed default link.
            if (editTextInstagram.getText().toString().equals("")) {
                advertiseLink = "https://www.instagram.com/sample.profile/";
            } else {
                //Ansonsten mit eigenem http-Link auffüllen
                if (!editTextInstagram.getText().toString().startsWith("http://") && !editTextInstagram.getText().toString().startsWith("https://")) {
                    advertiseLink = "https://www.instagram.com/" + editTextInstagram.getText().toString();
                } else {
                    advertiseLink = editTextInstagram.getText().toString();
                }
            }
         //bedeutet der Benutzer hat den Werbe Button gedrückt, deshalb wird dies gelesen
        }else if(editTextAdvertise.isEnabled()){
            //wenn noch der standard gesetzt ist
            if(editTextAdvertise.getText().toString().equals("http://") || editTextAdvertise.getText().toString().equals("https://")){
                //verwende instagram link;
                advertiseLink = "https://www.instagram.com/sample.profile/";
            }else {
                advertiseLink = editTextAdvertise.getText().toString();
            }
            // ansonsten verwende instagram link
        }else {
            advertiseLink = "https://www.instagram.com/sample.profile/";
        }



        // Reuses the device id read from the pad at the start, so the rewritten pad keeps it.
        // modeVar likewise keeps the pad time field.
        deviceId = currentDeviceId;
        //wurde nicht verändert und wird direkt gebraucht bei der message
        String modeVar = currentPadTime;

        // Eight fields joined by the separator, index 0 to 7: SSID, encrypted password, device id,
        // encrypted lat, encrypted lon, pad time, link, encrypted PIN. onNewIntent reads indices
        // 2, 5 and 7 from this layout, so no value may contain the separator.
        geheim = textViewSsid +"l1K!i-"+ geheim +"l1K!i-"+ deviceId +"l1K!i-"+ latCrypt +"l1K!i-"+ lonCrypt +"l1K!i-"+ modeVar +"l1K!i-"+ advertiseLink +"l1K!i-"+ secretPin;


        return createNdefMessage(geheim);
    }

    // Methode, welche die zu schreibenden Daten in den richtigen Typen formattiert.
    private NdefMessage createNdefMessage(String content) {
        // The text record comes first because readTextFromMessages reads only record 0. The second
        // record is an Android application record for the package name.
        NdefRecord firNrecord = createTextRecord(content);
        NdefRecord appRecord = NdefRecord.createApplicationRecord("com.velvitra");
        NdefMessage ndefMessage = new NdefMessage(firNrecord, appRecord);
        return ndefMessage;
    }


    /**
     * Methode, welche einen Tag ohne NDEF formatiert und dabei die Nachricht schreibt.
     *
     * @param tag
     * @param message
     */
    private void formatTag(Tag tag, NdefMessage message) {
        // Used for tags without NDEF support. A tag that cannot be formatted leaves written
        // unchanged and shows no message.
        NdefFormatable ndefFormatable = NdefFormatable.get(tag);

        if (ndefFormatable == null) {
            return;
        } else {
            try {
                ndefFormatable.connect();
                ndefFormatable.format(message);
                written = true;
            } catch (Exception ex) {
                Log.e("formatTag", ex.getMessage());
            } finally {
                try {
                    ndefFormatable.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Methode, welche ein speicherbares Tag beschreibt
     *
     * @param tag
     * @param message
     */
    private void writeNdefMessage(Tag tag, NdefMessage message) {

        if (tag == null) {
            return;
        }

        try {
            // written becomes true only after writeNdefMessage returns. A read-only tag gets a
            // toast, a message larger than getMaxSize returns quietly, and a write error is
            // swallowed; each of these leaves written unchanged.
            Ndef ndef = Ndef.get(tag);

            if (ndef == null) {
                // Tag ohne NDEF wird formatiert und dabei beschrieben
                formatTag(tag, message);
            } else {
                ndef.connect();

                if (!ndef.isWritable()) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return;
                }
                // Compares the serialized message length in bytes with the tag's NDEF capacity.
                if (ndef.getMaxSize() < message.toByteArray().length) {
                    ndef.close();
                    return;
                }
                try {
                    ndef.writeNdefMessage(message);
                    written = true;

                } catch (Exception ex) {
                }
                ndef.close();
            }
        } catch (Exception ex) {
            Log.e("writeNdefMessage", ex.getMessage());
        }
    }

    // für only readable tags
    private void onlyReadable(Tag tag, NdefMessage message) {
        if (tag == null) {
            return;
        }

        try {
            Ndef ndef = Ndef.get(tag);

            if (ndef == null) {
                formatTag(tag, message);
            } else {
                ndef.connect();

                if (!ndef.isWritable()) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return;
                }
                if (ndef.getMaxSize() < message.toByteArray().length) {
                    ndef.close();
                    return;
                }
                try {
                    ndef.makeReadOnly();
                    written = true;

                } catch (Exception ex) {
                    dynamicString = getResources().getString(R.string.PadNichtBeschreibbar);
                    Toast.makeText(this, dynamicString, Toast.LENGTH_SHORT).show();

                }
                ndef.close();
            }
        } catch (Exception ex) {
            Log.e("writeNdefMessage", ex.getMessage());
        }
    }

    /**
     * Methode, welche aus dem Text einen NDEF-Text-Record mit Sprachcode erzeugt
     *
     * @param text
     * @return
     */
    private NdefRecord createTextRecord(String text) {
        try {
            byte[] language;
            language = Locale.getDefault().getLanguage().getBytes("UTF-8");

            final byte[] text2 = text.getBytes("UTF-8");
            final int languageSize = language.length;
            final int textLength = text2.length;
            final ByteArrayOutputStream payload = new ByteArrayOutputStream(1 + languageSize + textLength);

            // NDEF text payload: a status byte, then the language code, then the text. The status
            // byte holds the language length in its low bits with bit 7 clear for UTF-8. For
            // example, language de with text ab gives 0x02, d, e, a, b.
            payload.write((byte) (languageSize & 0x1F));
            payload.write(language, 0, languageSize);
            payload.write(text2, 0, textLength);

            NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload.toByteArray());

            return ndefRecord;
        } catch (UnsupportedEncodingException ex) {

            Log.e("createTextRecord", ex.getMessage());

        }
        // Reached only through UnsupportedEncodingException, and UTF-8 is a charset every Java
        // platform must support.
        return null;
    }


    /**
     * Methode, welche den Text des ersten Records in tagType liest
     *
     * @param ndefMessage
     */
    private void readTextFromMessages(NdefMessage ndefMessage) {
        NdefRecord[] ndefRecords = null;
        try {
            // An error from getRecords is swallowed, leaving ndefRecords null and tagType
            // unchanged.
            ndefRecords = ndefMessage.getRecords();

        } catch (Exception ex) {

        }

        if (ndefRecords != null && ndefRecords.length > 0) {
            NdefRecord ndefRecord = ndefRecords[0];

            // An empty first record also leaves tagType at its previous value.
            if (ndefRecord.getTnf() != NdefRecord.TNF_EMPTY) {
                // hier wird da wenn der erste ndef absatz nicht leer ist, gelesen, was tagType bedeutet
                tagType = getTextFromNdefRecord(ndefRecord);
            }
        }
    }

    /**
     * Methode, welche das Record in einen String umwandelt
     *
     * @param ndefRecord
     * @return
     */
    private String getTextFromNdefRecord(NdefRecord ndefRecord) {

        String tagContent = "";
        try {
            byte[] payload = ndefRecord.getPayload();
            // Reverses createTextRecord: bit 7 of the status byte picks UTF-16 over UTF-8, and the
            // low six bits give the language length. The text starts after 1 plus that length, so
            // 0x02, d, e, a, b yields ab.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageSize = payload[0] & 0x3F;
            tagContent = new String(payload, languageSize + 1, payload.length - languageSize - 1, textEncoding);
        } catch (UnsupportedEncodingException | RuntimeException ex) {
            // Errors such as an empty payload are logged, and the method then returns the empty
            // string.
            Log.e("getTextFromNdefRecord", ex.getMessage(), ex);
        }
        return tagContent;
    }

    // Allgemeiner encrypt-Aufruf ohne Parameter
    public void encrypt() throws Exception {

        // CryptLib.encryptSimple is given the shared key and iv. The result goes into geheim,
        // which prepareData then uses as field 1.
        CryptLib _crypt = new CryptLib();
        // encryption pass
        geheim = _crypt.encryptSimple(pwText, secretKey, iv);
        encryptedMail = _crypt.encryptSimple(mailPlatzhalter, secretKey, iv);
    }

    // Allgemeiner encrypt-Aufruf mit Parametern
    public void encrypt(String lat, String lon) throws Exception {
        CryptLib _crypt = new CryptLib();
        // Encrypts the truncated coordinate texts from handleLocations215, which become fields 3
        // and 4.
        latCrypt = _crypt.encryptSimple(lat, secretKey, iv);
        lonCrypt = _crypt.encryptSimple(lon, secretKey, iv);
    }

    //Pin Verschlüsselung
    public void encrypt(String pin) throws Exception {

        CryptLib _crypt = new CryptLib();

        // secretPin becomes field 7 of the pad text, the value decrypt reads on the next change.
        secretPin = _crypt.encryptSimple(pin, secretKey, iv);

    }

    //Dialog: Pad zum Beschreiben berühren
    public void showMessage() {

        // The shared builder is set up again on each call, so the title and view are replaced
        // rather than added.
        builder.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customtitle = inflater.inflate(R.layout.customtitlewrite, null);
        builder.setCustomTitle(customtitle);

        View view = inflater.inflate(R.layout.dialog, null);
        builder.setView(view);

        alert11 = builder.create();

        alert11.show();
        // Switching the flags hands later touches from the unlock branch to the write branch of
        // onNewIntent.
        alert12Created = false;
        alert11Created = true;
    }

    public void deleteMessage() {

        //hier wird first touch auf false gestellt damit auf screen2 gegangen werden kann
        firstTouch = false;
        // entfernen dialog 1
        alert11.cancel();


        // firstTouch is cleared first so Back works on child 1 again. Then the write dialog closes
        // and the user is asked whether to write another pad.
        rewriteAnotherPadMessage();
    }

    // pw vergleich 2
    public void showMessage2() {

        builder2.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customtitle = inflater.inflate(R.layout.customtitlecheck, null);
        builder2.setCustomTitle(customtitle);

        View view = inflater.inflate(R.layout.dialog, null);
        builder2.setView(view);

        alert12 = builder2.create();

        alert12.show();
        // From now on onNewIntent sends touches to the unlock branch, as long as this dialog is
        // showing.
        alert12Created = true;
    }

    public void deleteMessage2() {
        // entfernen dialog 2
        alert12.cancel();


        // Follows the closed check dialog with the prompt to lift the phone.
        pickUpYourSmartphoneMessage();
    }

    //pw out neu (spannung auf pad weg)
    public void pickUpYourSmartphoneMessage() {

        builder3.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customtitle = inflater.inflate(R.layout.pickupyoursmartphone, null);
        builder3.setCustomTitle(customtitle);

        View view = inflater.inflate(R.layout.dialog2, null);
        builder3.setView(view);

        String dialog_message3 = getResources().getString(R.string.PickUpYourPhone1);

        builder3.setMessage(dialog_message3).setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                alert13.cancel();
            }
        });

        alert13 = builder3.create();

        alert13.show();

    }


    public void rewriteAnotherPadMessage() {

        builder4.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customtitle = inflater.inflate(R.layout.writingonemorepad, null);
        builder4.setCustomTitle(customtitle);

        View view = inflater.inflate(R.layout.gruenerhaken, null);
        builder4.setView(view);

        String dialog_message2 = getResources().getString(R.string.DoItAgain);

        // Writing another pad clears the per-pad flags, steps two children back and shows the hint
        // for the next pad. Finishing shows the success toast and closes the activity.
        builder4.setMessage(dialog_message2).setNegativeButton(getResources().getString(R.string.writeOneMorePad), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // NEU Einfügung Elemente Anzeige
                dynamicString = getResources().getString(R.string.Seitenname3);
                getSupportActionBar().setTitle(dynamicString);

                //bei mehrfachen scannen von drittle seite wäre dies sinnvoll
                resetForNewTouch();

                viewFlipper1.showPrevious();
                viewFlipper1.showPrevious();

                useYourNextPadMessage();

                dialog.dismiss();
            }
        }).setPositiveButton(getResources().getString(R.string.writeNoMorePad), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                alert14.cancel();

                // Verabschiedungs-Toast
                String message = getResources().getString(R.string.configurationSuccessfull);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        alert14 = builder4.create();

        alert14.show();
        // Dialog buttons exist only after show, so the green colour is set afterwards.
        alert14.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN);


    }

    public void chooseYourPinDialog() {

        final String title = getResources().getString(R.string.choosePin);
        final String message = getResources().getString(R.string.choosePinMessage);
        final EditText input = new EditText(this);
        final String pinToastMessage = getResources().getString(R.string.pinToastMessage);
        // Numeric password input. The check below requires exactly six characters, so 12345 is
        // refused with a toast and the dialog stays open.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.PositiveButton, null)
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .create();


        // The buttons get null listeners and are replaced in onShow, so a click does not close the
        // dialog by itself. It closes only where dismiss is called.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (input.getText().length() == 6) {

                            chosenPin = input.getText().toString();
                            dialog.dismiss();


                            // ab hier keine fehler mehr, da pin favorisiert wird
                            stopGoBack = false;
                            // Builds the pad message with the new PIN and opens the write dialog.
                            // stopGoBack is cleared just before, so Back on child 0 works again.
                            preparedMessage = prepareData();
                            showMessage();

                        } else {
                            v.vibrate(50);

                            Toast.makeText(getApplicationContext(), pinToastMessage, Toast.LENGTH_LONG).show();

                        }
                    }
                });

                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }



    public void useYourNextPadMessage() {

        builder5.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customtitle = inflater.inflate(R.layout.installationofnextpadtitle, null);
        builder5.setCustomTitle(customtitle);

        String dialog_message5 = getResources().getString(R.string.InstallationNewPadText);

        // Informational only; its button just closes the dialog.
        builder5.setMessage(dialog_message5).setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alert15 = builder5.create();

        alert15.show();

    }


    // start the pin change (abfangen wegen des pins, 2 dialoge)
    public void startTheChange(){

        String title = getResources().getString(R.string.padChangeTitle);
        String message = getResources().getString(R.string.padChange);
        String negative = getResources().getString(R.string.NegativeButton);
        String positivee = getResources().getString(R.string.PositiveButton);

        // Both buttons get null listeners that are replaced in onShow, and the dialog is not
        // cancelable, so the user must choose. Confirming opens the touch dialog; cancelling
        // closes the activity.
        builder6
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positivee, null)
                .setNegativeButton(negative, null);

        alert16 = builder6.create();

        alert16.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button b = alert16.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert16.dismiss();
                        // Set before the touch dialog opens, so the next tag touch is read as the
                        // pad to change.
                        startTheChangeDialogOpen = true;
                        touchForChange();
                    }
                });

                Button c = alert16.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        alert16.dismiss();
                        finish();
                    }
                });
            }
        });

        alert16.show();
    }

    public void touchForChange() {

        String title = getResources().getString(R.string.touchForChangeTitle);
        String message = getResources().getString(R.string.touchForChange);
        String negative = getResources().getString(R.string.NegativeButton);

        // There is no positive button. onNewIntent closes this dialog once the pad is read;
        // cancelling clears the flag and closes the activity.
        builder7
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negative, null);

        alert17 = builder7.create();

        alert17.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button c = alert17.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        alert17.dismiss();

                        startTheChangeDialogOpen = false;
                        finish();
                    }
                });
            }
        });

        alert17.show();
    }


    public void enterThePin() {

        String title = getResources().getString(R.string.enterThePinTitle);
        String message = getResources().getString(R.string.enterThePin);
        String negative = getResources().getString(R.string.NegativeButton);
        String positive = getResources().getString(R.string.PositiveButton);

        // A new input view on each call, kept in pinInput for the click handler.
        pinInput = new EditText(this);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        builder8
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setView(pinInput)
                .setNegativeButton(negative, null)
                .setPositiveButton(positive, null);

        alert18 = builder8.create();

        alert18.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button c = alert18.getButton(DialogInterface.BUTTON_POSITIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //falls korrekt
                        if((pinInput.getText().toString()).equals(currentPinCode)) {

                            // The entry is compared with currentPinCode, which was decrypted from
                            // field 7 of the pad. A match only closes the dialog with a toast, and
                            // the user continues with the page buttons.
                            dynamicString = getResources().getString(R.string.PinCodeAccepted);

                            //dankemeldung
                            alert18.dismiss();
                            Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();



                        }

                        //was passiert wenn Nutzer zu häufig falsch eingibt
                        else  {

                            // The counter is checked before it is raised. Wrong entries 1 to 3
                            // raise it to 3, each with a toast, and the fourth closes the
                            // activity.
                            if (wrongPinCounter >= 3) {
                                dynamicString = getResources().getString(R.string.WrongPinTooOften);
                                alert18.dismiss();

                                Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                                finish();
                            }else{
                                dynamicString = getResources().getString(R.string.WrongPin);
                                Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                                wrongPinCounter++;
                            }

                        }

                            }
                });

                Button d = alert18.getButton(DialogInterface.BUTTON_NEGATIVE);
                d.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes the whole activity, not just the dialog.
                        dynamicString = getResources().getString(R.string.Aborted);
                        Toast.makeText(getApplicationContext(), dynamicString, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });

        alert18.show();
    }


    // Allgemeiner dencrypt-Aufruf mit Parametern
    public void decrypt(String pin) throws Exception {
        CryptLib _crypt = new CryptLib();
        // Uses the same key and iv as the encrypt methods. An error propagates to onNewIntent,
        // which then shows its toast and closes the activity.
        currentPinCode = _crypt.decryptSimple(pin, secretKey, iv);

    }


    //wenn ACCESS_FINE_LOCATION verweigert wurde
    public void askAgainForPermissions(){

        final String permissions = getResources().getString(R.string.needPermissionsTitle);
        final String permissionsMessage = getResources().getString(R.string.needPermissions);

        // Not cancelable. The user either asks again, which ends in onRequestPermissionsResult
        // once more, or closes the activity.
        builder9.setCancelable(false);

        builder9.setTitle(permissions);

        builder9.setMessage(permissionsMessage).setPositiveButton(getResources().getString(R.string.PositiveButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // hier permission anzeige
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
                dialog.dismiss();

            }
        }).setNegativeButton(getResources().getString(R.string.NegativeButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // finishen weil abgelehnt
                finish();
                dialog.dismiss();
            }
        });

        alert19 = builder9.create();

        alert19.show();

    }

    public void advertisementInInstallation() {

        // eigener Builder: builder8 und alert18 gehören zur PIN-Abfrage
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setCancelable(true);


        //Dialogtitel setzen

        helpBuilder.setTitle(R.string.optionaleWerbung);

        String dialog_message5 = getResources().getString(R.string.advertisementText);

        helpBuilder.setMessage(dialog_message5).setPositiveButton(R.string.PositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        helpBuilder.create().show();

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {

            // An empty result array counts as a refusal and opens the explanation dialog, which
            // can request the permission again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                callRequestLocationUpdates();

            } else {
                askAgainForPermissions();


            }
        }
    }


    //broadcast receiver class
    class MyBroadCastReceiver extends BroadcastReceiver {

        /**
         * Each scan-results broadcast rebuilds the network list from scratch and removes the
         * hourglass set by btnSearch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //Sanduhr wieder entfernen
            imgView3.setBackground(null);

            StringBuffer stringBuffer = new StringBuffer();
            // hier werden die suchergebnisse in scanResults geholt
            arrayList.clear();
            // Both lists are emptied together, so their indices stay paired.
            signalList.clear();
            // Results of the latest scan. The code below removes entries from this list directly.
            List<ScanResult> scanResults = adminWifi.getScanResults();

            //doppelte SSIDs entfernen

            for (int i = 0; i < scanResults.size(); i++) {
                // Keeps the first entry for each SSID it compares. After a removal the following
                // entries shift left, so j and i are moved back before the comparison goes on.
                for (int j = i + 1; j < scanResults.size(); j++) {
                    if (scanResults.get(i).SSID.equals(scanResults.get(j).SSID)) {
                        scanResults.remove(j);
                        j = i;
                        if (i != 0)
                            i--;
                    }
                }
            }


            // hier alle Einträge auslesen
            for (int i = 0; i < scanResults.size(); i++) {
                stringBuffer.append(i + "." + scanResults.get(i).SSID + "\n");
                arrayList.add(scanResults.get(i).SSID);
                // calculateSignalLevel maps the signal strength onto five levels, 0 for the
                // weakest to 4 for the strongest, stored at the same index as the SSID.
                signalList.add(WifiManager.calculateSignalLevel(scanResults.get(i).level, 5));
                // Notifies once per added entry, so the list refreshes as it fills.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
