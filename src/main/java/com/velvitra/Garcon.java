package com.velvitra;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class Garcon extends AppCompatActivity{
//Defining system elements################################################################################################################
    private NfcAdapter nfcAdapter; //Geräteintern
    private Intent intent; //Vom Nutzer selbst durch das Ranhalten des Tags an das Gerät gestartet
    private Vibrator v; //Zum anzeigen, ob gewisse Aktionen schon ausgeführt wurden
//Defining strings & file elements#######################################################################################################
    private String zwischenSpeicher1; //In diese string werden die read infos aus dem tag gespeichert
    private String[] trennStr; //In diese strings stehen nach dem trennen die Daten drin
    private String ssidpwStringstoreId;
    private Tag tagForId;
    private String padId;
    private String birthtime =""; //Wird im tag gespeichert und von ihm abgerufen
    private long birthtimeLong; //Wird aus dem String birthtime geparsed. Hierdurch wird bestimmt wann in relation zur erstellung ein tag genutzt werden kann
    private long currentTime; //Jetztiges datum unter milisekunden angezeigt
    private boolean wifitouchfreeExpired = false; //Wird true gesetzt, wenn das wifitouchfree modus abgelaufen ist
    private String ssid=""; //Name des AP
    private String pw=""; //Passwort des AP
    private String tischNummer=""; //Wird an die ShopActivity weitergereicht
    private String shopId=""; //Wird zusammen mit der tischnummer an die ShopActivity weitergereicht
    private String secretKey = "SECRET_KEY_PLACEHOLDER"; //Ist der secret key zum entschlüsseln des im tag VERSCHLÜSSELT gespeicherten inhalts
    private String iv = "1337733113377331"; //Iv für die verschlüsselung
    private String tagIdString=""; //Dies ist der zwischenspeicher des NFC -TAGS wird aber nur ausgelesen
    String isDevMode ="";
    private String linkString = "http://192.168.0.31:3001";

//onCreate Methode #####################################################################################################################
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garcon);

        Intent mIntent = getIntent();
        if(mIntent.hasExtra("devModus"))
        {
            isDevMode = mIntent.getStringExtra("devModus");
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        currentTime = System.currentTimeMillis();
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        }

//Remaining functions of the garcon object#######################################################################################
@Override
protected void onResume(){
    super.onResume();
    enableForegroundDispatchSystem();
}

@Override
protected void onPause(){

    disableForegroundDispatchSystem();
    super.onPause();


}

private void enableForegroundDispatchSystem(){
    Intent intent = new Intent(this,Garcon.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
    IntentFilter[] intentFilters = new IntentFilter[]{};

    nfcAdapter.enableForegroundDispatch(this,pendingIntent,intentFilters,null);
}

private void disableForegroundDispatchSystem(){
    nfcAdapter.disableForegroundDispatch(this);
}

@Override
protected void onNewIntent(Intent intent){
    super.onNewIntent(intent);

    if(intent.hasExtra(NfcAdapter.EXTRA_TAG)){
        this.intent = intent;
        Parcelable[] parcelables = this.intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (parcelables != null && parcelables.length > 0) {
            readTextFromMessages((NdefMessage) parcelables[0]);
            try {
                trennStr = zwischenSpeicher1.split("l1K!i-"); //Trennt den wert entlang des String "l1K!i-" auf
                decrypt(trennStr[1]);

            }catch(Exception e){
                ssidpwStringstoreId="xl1K!i-yl1K!i-z";
                e.printStackTrace();
            }

            if(!ssidpwStringstoreId.equals("xl1K!i-yl1K!i-z"))
            {
                if(fakeCheck()) {

                    if (trennStr[2].substring(0, 1).equals("4")) {
                        try {
                            birthtime = trennStr[5];
                        }catch(Exception e){
                            birthtime="3";
                        }
                        try {
                            birthtimeLong = Long.parseLong(birthtime);
                        }catch(Exception e) {
                            birthtimeLong = 0;
                        }
                        if (currentTime < (birthtimeLong/3) + 2678400000L) {
                            wifitouchfreeExpired = false;
                        } else {
                            wifitouchfreeExpired = true;
                        }
                    }

                    if (wifitouchfreeExpired == false) {
                        try {
                            tischNummer = trennStr[8];
                        }catch (Exception e){
                            tischNummer="none";
                        }
                        try {
                            shopId = trennStr[9]; //Holt die shop id raus
                        }catch (Exception e){
                            shopId="none";
                        }
                        v.vibrate(30);
                        Toast.makeText(this, "Tischnummer lautet: " + tischNummer+ " shopId lautet: " + shopId, Toast.LENGTH_LONG).show();
                        if(isDevMode.equals("devMode")){
                        callShopActivity_Dev();}else{callShopActivity();}

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.expiredPad), Toast.LENGTH_LONG).show();
                        v.vibrate(30);

                    }
                }
                else{
                    Toast.makeText(this,getResources().getString(R.string.fakePad),Toast.LENGTH_LONG).show();
                    v.vibrate(30);
                }
            }
        }

    }
}

// nfc pass
private void readTextFromMessages(NdefMessage ndefMessage){
    NdefRecord[] ndefRecords = null;
    try {
        ndefRecords = ndefMessage.getRecords();
    }catch (Exception e){

    }

    if (ndefRecords != null && ndefRecords.length>0) {
        NdefRecord ndefRecord = ndefRecords[0];

        if (ndefRecord.getTnf() != 0){
            String readfromndef = getTextFromNdefRecord(ndefRecord);
            if(readfromndef.equals("WIFITOUCHFREE")) {
                zwischenSpeicher1 ="VELVITRA215";
            }else{
                zwischenSpeicher1 = readfromndef;
            }
        }
}}

// nfc pass
private String getTextFromNdefRecord(NdefRecord ndefRecord) {
    String tagContent = "";
    try {
        byte[] payload = ndefRecord.getPayload();
        String textEncoding = null;
        if ((payload[0] & 128) == 0) {
            textEncoding = "UTF-8";
        } else {
            textEncoding = "UTF-16";
        }
        // The lower six bits of the status byte hold the language code length
        int languageCodeLength = payload[0] & 0x3F;
        int startOfText = 1 + languageCodeLength;
        tagContent = new String(payload, startOfText, payload.length - startOfText, textEncoding);
    } catch (UnsupportedEncodingException | RuntimeException e) {
        Log.e("getTextFromNdefRecord", e.getMessage(), e);
    }
    return tagContent;
}

    public void decrypt(String trennStr1) throws Exception{
        CryptLib _crypt = new CryptLib();
        ssidpwStringstoreId = _crypt.decryptSimple(trennStr1, secretKey, iv);//Zum entschlüsseln die secret key veriable und den tag inhalt übergeben
        }

        public boolean fakeCheck(){
        String[] header = trennStr[2].split(">x<");
        tagForId = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        tagIdString = convertBytesToString(tagForId.getId());
            tagIdString=tagIdString.substring(2,tagIdString.length());

            if(header[2].equals(tagIdString)){
           return true;
        }
        else{
           return false;
       }
        }

    public String  convertBytesToString(byte[] byteArray){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("0x");

        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];

        for (int i = 0; i < byteArray.length; i++) {

            buffer[0] = Character.forDigit((byteArray[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(byteArray[i] & 0x0F, 16);

            System.out.println(buffer);
            stringBuilder.append(buffer);
        }

        return stringBuilder.toString();
    }

    public void callShopActivity(){
        Intent intent = new Intent(this,ShopActivity.class);
        intent.putExtra("tischNummer",tischNummer);
        intent.putExtra("shopId",shopId);
        startActivity(intent);
    }

    //test
    public void callShopActivity_Dev(){
        Intent intent = new Intent(this,ShopActivity_Dev.class);
        intent.putExtra("tischNummer",tischNummer);
        intent.putExtra("shopId",shopId);
        startActivity(intent);
    }





}
