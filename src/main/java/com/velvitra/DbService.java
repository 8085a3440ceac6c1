/*
 * Removes from the device's saved Wi-Fi configurations every network whose name is stored in
 * DatabaseHelper, then deletes those names from the table. Each intent reads the stored names,
 * switches Wi-Fi on if it is off, and posts mUpdateTimeTask after 850 ms. The task re-posts itself
 * every 500 ms until Wi-Fi reports enabled, then does the removal. It switches Wi-Fi back off only
 * when this service turned it on.
 */
package com.velvitra;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Db Service to remove network names from the device.
 */

public class DbService extends IntentService {
    private WifiManager wifiManager;
    DatabaseHelper myDb;
    /**
     * Created along with the service, so it posts to the looper of the thread that constructs the
     * service rather than to the IntentService worker thread.
     */
    private Handler delayhandler = new Handler();
    /**
     * Set to false once wifiStuff has had to enable Wi-Fi itself; the task reads it to restore the
     * off state.
     */
    boolean firstset = true;

    Handler mHandler = new Handler();


    ArrayList<String> ssidList = new ArrayList<>();

    public DbService() {
        super("DbService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        deleteWifi();
    }


    public void deleteWifi() {
        myDb = new DatabaseHelper(getApplicationContext());
        ssidList = myDb.getLastSSID();

        wifiStuff(ssidList);

    }

    public void wifiStuff(ArrayList<String> ssidList) {
        // Reset on each call, so an earlier run's state does not carry into this one.
        firstset = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            firstset = false;
        }
        ThreadManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                delayhandler.postDelayed(mUpdateTimeTask, 850);
            }
        });

    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (wifiManager.isWifiEnabled()) {
                for (int i = 0; i < ssidList.size(); i++) {
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list != null) {
                        for (int j = 0; j < list.size(); j++) {
                            // WifiConfiguration.SSID holds names wrapped in double quotes, so the
                            // stored name is wrapped before comparing; for example, Home becomes
                            // "Home".
                            String quotedSSID = String.format("\"%s\"", ssidList.get(i));
                            WifiConfiguration wc = list.get(j);
                            if (quotedSSID.equals(wc.SSID)) {
                                WifiConfiguration wifiConfig = list.get(j);
                                int netid = wifiConfig.networkId;
                                wifiManager.disableNetwork(netid);
                                wifiManager.removeNetwork(netid);
                            }
                        }
                    }
                }
                deleteDataInLocalDb(ssidList);
                // Drops any still-queued copy of the task now that the work is done.
                delayhandler.removeCallbacks(mUpdateTimeTask);
            } else {
                delayhandler.postDelayed(this, 500);
                return; // Wi-Fi is left to come up; it goes off again only after the removal
            }
            if (!firstset) {
                wifiManager.setWifiEnabled(false);
            }
        }
    };

    public void deleteDataInLocalDb(ArrayList<String> ssidList) {
        for (int i = 0; i < ssidList.size(); i++) {
            myDb.deleteDataBySSID(ssidList.get(i));
        }
    }
}
