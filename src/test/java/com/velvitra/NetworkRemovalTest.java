/*
 * Tests that stored Wi-Fi networks named in DatabaseHelper are removed and any others stay. A boot
 * broadcast sets an alarm about a minute ahead for WifiReceiver, and firing that alarm leaves
 * DbService2 as a pending job. DbService and DbService2 each delete the recorded networks and
 * empty the table. The last test checks that, with Wi-Fi off, removal waits while Wi-Fi is only
 * enabling, then runs once it is enabled and leaves Wi-Fi disabled.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The pads' networks are removed later. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRemovalTest {
    private final WifiManager wifi = (WifiManager) Phone.context().getSystemService(Context.WIFI_SERVICE);

    /**
     * Three networks are stored but only two are recorded in the database, so the third must
     * survive.
     */
    private void padNetworksBesideTheHomeNetwork() {
        for (String ssid : new String[]{"Cafe Sonne", "Bar Mond", "Zuhause"}) {
            WifiConfiguration network = new WifiConfiguration();
            // WifiConfiguration holds SSIDs in quotes, which is also how the assertions compare
            // them.
            network.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(network);
        }
        DatabaseHelper db = new DatabaseHelper(Phone.context());
        db.insertData("Cafe Sonne");
        db.insertData("Bar Mond");
    }

    private List<String> networks() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            ssids.add(network.SSID);
        }
        return ssids;
    }

    @Test
    public void alarmAfterBootRemovesThePadNetworksThroughTheJob() throws Exception {
        padNetworksBesideTheHomeNetwork();
        AlarmManager alarms = (AlarmManager) Phone.context().getSystemService(Context.ALARM_SERVICE);

        Phone.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(WifiReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time is measured from now; the window of 55 to 60 seconds allows for the
        // time that passed since the alarm was set.
        long inAMinute = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(inAMinute > 55_000 && inAMinute <= 60_000);

        // Sending the alarm's PendingIntent delivers it to WifiReceiver, and idling lets it run
        // and schedule the job.
        alarm.operation.send();
        Phone.idle();
        JobScheduler jobs = (JobScheduler) Phone.context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(DbService2.class.getName(), job.getService().getClassName());

        // The scheduler shadow does not run the job, so onStartJob is called directly, with null
        // parameters.
        Robolectric.setupService(DbService2.class).onStartJob(null);
        // The test polls until only one network remains, since the removal finishes after
        // onStartJob returns.
        Phone.until(() -> wifi.getConfiguredNetworks().size() == 1);

        assertEquals("[\"Zuhause\"]", networks().toString());
        // Once the table is empty, getLastSSID prints as [emptyList].
        assertEquals("[emptyList]", new DatabaseHelper(Phone.context()).getLastSSID().toString());
    }

    @Test
    public void dbServiceRemovesThePadNetworks() throws Exception {
        padNetworksBesideTheHomeNetwork();

        Intent intent = new Intent(Phone.context(), DbService.class);
        Robolectric.buildIntentService(DbService.class, intent).create().handleIntent();
        Phone.until(() -> wifi.getConfiguredNetworks().size() == 1);

        assertEquals("[\"Zuhause\"]", networks().toString());
        assertEquals("[emptyList]", new DatabaseHelper(Phone.context()).getLastSSID().toString());
    }

    @Test
    public void wifiSwitchedOnForTheRemovalIsGivenTimeToComeUp() throws Exception {
        // Both ways of removing the networks go through the same scenario in turn.
        for (Runnable removal : new Runnable[]{
                () -> Robolectric.buildIntentService(DbService.class, new Intent(Phone.context(), DbService.class)).create().handleIntent(),
                () -> Robolectric.setupService(DbService2.class).onStartJob(null)}) {
            padNetworksBesideTheHomeNetwork();
            wifi.setWifiEnabled(false);

            removal.run();
            shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
            // Waits until the removal has posted a delayed task to the main looper, so that
            // idleFor below has something to run.
            while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // While Wi-Fi is still enabling, a second passes and the state stays ENABLING.
            assertEquals(WifiManager.WIFI_STATE_ENABLING, wifi.getWifiState());

            shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
            // Once Wi-Fi is enabled, a second is enough to remove the recorded networks and leave
            // Wi-Fi disabled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("[\"Zuhause\"]", networks().toString());
            assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
            // Clears the remaining network so the second pass starts with only the three networks
            // it adds.
            for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
                wifi.removeNetwork(network.networkId);
            }
        }
    }
}
