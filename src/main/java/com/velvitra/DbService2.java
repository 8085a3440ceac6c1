/*
 * Runs the same removal as DbService as a scheduled job. onStartJob loads the stored names,
 * switches Wi-Fi on if needed and posts mUpdateTimeTask after 850 ms. The task polls every 500 ms
 * until Wi-Fi is enabled, removes every saved configuration whose quoted SSID matches a stored
 * name, and deletes those names from the table. It then restores Wi-Fi to off if the job enabled
 * it and calls jobFinished with the parameters kept from onStartJob.
 */
package com.velvitra;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Db Service to remove network names from the device.
 */

public class DbService2 extends JobService {
    private WifiManager wifiManager;
    DatabaseHelper myDb;
    private Handler delayhandler = new Handler();
    boolean firstset = true;
    ArrayList<String> ssidList;
    /**
     * Kept from onStartJob because jobFinished is called later from the handler task, which has no
     * other way to reach them.
     */
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        // Replaced straight away by deleteWifi with the list read from the table.
        ssidList = new ArrayList<String>();
        deleteWifi();
        // true keeps the job running after this returns, because the removal finishes later on the
        // handler, which then calls jobFinished.
        return true;
    }

    public void deleteWifi() {
        myDb = new DatabaseHelper(getApplicationContext());
        ssidList = myDb.getLastSSID();

        wifiStuff(ssidList);

    }

    public void wifiStuff(ArrayList<String> ssidList) {
        firstset = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            // Records that Wi-Fi was off before the job, so the task switches it off again
            // afterwards.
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
                            // Saved configurations store SSIDs wrapped in double quotes, so a
                            // stored name Office is compared as "Office".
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
                delayhandler.removeCallbacks(mUpdateTimeTask);
            } else {
                // Wi-Fi is not up yet, so the task re-queues itself; jobFinished is reached only
                // on the enabled path.
                delayhandler.postDelayed(this, 500);
                return; // Wi-Fi is left to come up; it goes off again only after the removal
            }
            if (!firstset) {
                wifiManager.setWifiEnabled(false);
            }
            // false tells the scheduler the job does not need to be retried.
            jobFinished(jobParameters, false);
        }
    };

    public void deleteDataInLocalDb(ArrayList<String> ssidList) {
        for (int i = 0; i < ssidList.size(); i++) {
            myDb.deleteDataBySSID(ssidList.get(i));
        }
    }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            // false means a job stopped by the system is not rescheduled.
            return false;
        }

}
