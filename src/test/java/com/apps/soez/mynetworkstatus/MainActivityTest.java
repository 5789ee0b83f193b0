/*
 * Robolectric tests drive MainActivity through its lifecycle with an ActivityController and check
 * the texts its views show. Each test calls start, then puts a WiFi reading or a GSM signal on the
 * shadowed system services. It then idles the main looper in real-time steps until the expected
 * text appears. tearDown destroys any activity a test left running, and the stubbed AdView shows
 * "Ad" after loading and empty text after destroy.
 */
package com.apps.soez.mynetworkstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pelvitix.useful.mynetworkstatus.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tearDown and the destroy tests can drive pause, stop and destroy on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup runs create, start and resume, so the views hold their first texts when start returns.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Skips tests that never called start and tests that already destroyed the activity
        // themselves.
        if (activity != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * The cast also works for adView, because the AdView stub is a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The polling thread and the timer wait 3 s of real time, so the main looper is idled until done. */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20 s deadline bounds the wait; on timeout the loop just ends and the caller's
        // assertion reports the text actually shown.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The sleep lets background work advance in real time, and idle then runs whatever it
            // has posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(int id, String expected) throws InterruptedException {
        idleUntil(() -> expected.equals(text(id)));
        // Checked again so that a timeout fails with both the expected and the actual text.
        assertEquals(expected, text(id));
    }

    /** WiFi at ip with a 54 Mbps link. */
    private void setWifi(String ip, int rssi) throws Exception {
        // newInstance builds a WifiInfo without needing a public constructor.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setLinkSpeed(54);
        // WifiInfo clamps rssi at -127, but older platforms report -200 when there is no WiFi
        ReflectionHelpers.setField(info, "mRssi", rssi);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // The activity reads the WiFi state through this manager, so this info becomes its next
        // reading.
        shadowOf(wifi).setConnectionInfo(info);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** A GSM reading whose ASU value is asu; 99 gives an unavailable reading. */
    private void setAsu(int asu) {
        // GSM dBm from ASU is 2 * asu - 113, e.g. 20 gives -73 dBm, which reads back as 20 ASU;
        // Integer.MAX_VALUE marks an unavailable value, and 99 is an unknown bit error rate.
        CellSignalStrengthGsm gsm = new CellSignalStrengthGsm(asu == 99 ? Integer.MAX_VALUE : 2 * asu - 113, 99, Integer.MAX_VALUE);
        // The other technologies get default, empty readings, so GSM is the only one carrying a
        // value.
        shadowOf(telephony()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), gsm,
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
    }

    @Test
    public void startShowsPlaceholdersRedCountAndAd() {
        start();
        assertEquals("Get WiFi IP...", text(R.id.wifi_ip));
        assertEquals("Get WiFi Speed...", text(R.id.wifi_mbps));
        assertEquals("Get WiFi status...", text(R.id.wifi_str));
        assertEquals("Get Local IP ...", text(R.id.signal_ip));
        assertEquals("Get 2G/3G/4G status...", text(R.id.signal));
        assertEquals("Get 2G/3G/4G Speed...", text(R.id.signal_val));
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.count)).getCurrentTextColor());
        // The stub's loadAd writes "Ad", so this shows that an ad request was loaded.
        assertEquals("Ad", text(R.id.adView));
    }

    @Test
    public void pollingShowsWifiData() throws Exception {
        start();
        setWifi("192.0.2.10", -40);
        // Only the IP is awaited; the speed and strength checks run without waiting, so they must
        // be set by the same update.
        await(R.id.wifi_ip, "Your WiFi IP is: 192.0.2.10");
        assertEquals("Now your WiFi speed : 54Mbps", text(R.id.wifi_mbps));
        // -40 dBm falls in the Great band, which starts at -49 in the band test.
        assertEquals("WiFi Signal is Great !! ", text(R.id.wifi_str));
    }

    @Test
    public void pollingShowsFirstLocalIpv4() throws Exception {
        // Expected when the host has no non-loopback IPv4 address.
        String expected = "0.0.0.0";
        // The labelled break leaves both loops at the first match, so the expected address is the
        // first one in enumeration order.
        search:
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(intf.getInetAddresses()))
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    expected = address.getHostAddress();
                    break search;
                }
        start();
        // The expected text depends on the real interfaces of the machine running the test.
        await(R.id.signal_ip, "Your 3G/4G IP: " + expected);
    }

    @Test
    public void phoneListenerSignalIsShown() throws Exception {
        start();
        setAsu(20);
        await(R.id.signal_val, "Mobile data speed: 20 ASU");
        // ASU 20 lies above 16, the lowest value still shown as Great.
        assertEquals("2G/3G/4G Signal is Great !! ", text(R.id.signal));
    }

    @Test
    public void counterShowsTicks() {
        start();
        // Looper time advances here without a real wait; one tick comes every 3 s, so 6000 ms
        // gives 2 ticks, and 3000 ms gives 1 tick in the Chinese test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals("Aleardy updated: ", text(R.id.message));
        assertEquals("2 times ", text(R.id.count));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseDisplayLanguageShowsChineseTexts() throws Exception {
        start();
        assertEquals("取得您無線網路IP中...", text(R.id.wifi_ip));
        assertEquals("取得您 2G/3G/4G 狀態...", text(R.id.signal));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("目前已更新次數為 ", text(R.id.message));
        assertEquals("1 次 ", text(R.id.count));
        // An rssi of -200 shows 0 Mbps, although setWifi sets a 54 Mbps link.
        setWifi("192.0.2.20", -200);
        await(R.id.wifi_ip, "您的無線網路IP為 : 192.0.2.20");
        assertEquals("您的無線網路速度為 : 0Mbps", text(R.id.wifi_mbps));
        assertEquals("沒有無線網路訊號 !! ", text(R.id.wifi_str));
        // No signal is set in this test, and the mobile fields show the no-signal text and -1 ASU.
        assertEquals("2G/3G/4G 無訊號 !! ", text(R.id.signal));
        assertEquals("行動網路速度為: -1 ASU (訊號速率)", text(R.id.signal_val));
    }

    @Test
    public void destroyEndsPollingAndDestroysAd() throws Exception {
        start();
        String count = text(R.id.count);
        controller.pause().stop().destroy();
        // The stub's destroy clears the text, so an empty banner shows destroy was called.
        assertEquals("", text(R.id.adView));
        // the countdown is cancelled, so no tick reaches the count
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(count, text(R.id.count));
        // the loop may post once more after its current sleep, and then ends
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        // The new IP is set only after any last post has run, so seeing it later would mean
        // polling still runs.
        setWifi("192.0.2.30", -40);
        // Waits longer than one 3 s poll interval.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("Your WiFi IP is: 192.0.2.30", text(R.id.wifi_ip));
    }

    @Test
    public void timerRunsRefreshTaskUntilDestroyed() throws Exception {
        // MyAsyncTask stays in Looper.loop, so an earlier test's task holds AsyncTask's serial
        // executor: this test gets a fresh one, as a new process would
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        start();
        // The listener registered during setup.
        PhoneStateListener first = shadowOf(telephony()).getListener();
        // Waits until a second registration replaces the first as the shadow's current listener.
        idleUntil(() -> shadowOf(telephony()).getListener() != first);
        // MyAsyncTask's startGetSignal has registered a second listener
        assertNotSame(first, shadowOf(telephony()).getListener());
        // Taken before destroy so the cancelled timer can still be reached afterwards.
        Timer timer = activity.timer;
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // that destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
        // both phone listeners are unregistered
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(shadowOf(telephony()), "phoneStateRegistrations").isEmpty());
    }

    @Test
    public void wifiAndAsuBandsFollowTheirLimits() throws Exception {
        start();
        // each boundary follows another band, so a band that matches nothing cannot pass by keeping the last text
        int[][] steps = {{-49, 16}, {-70, 15}, {-71, 8}, {-50, 7}, {-200, 4}, {0, 3}, {-60, 99}};
        String[][] expected = {
            {"WiFi Signal is Great !! ", "2G/3G/4G Signal is Great !! "},
            {"WiFi Signal is Moderate !! ", "2G/3G/4G Signal is Good !! "},
            {"WiFi Signal is Poor !! ", "2G/3G/4G Signal is Good !! "},
            {"WiFi Signal is Moderate !! ", "2G/3G/4G Signal is Moderate !! "},
            {"No WiFi Signal !! ", "2G/3G/4G Signal is Moderate !! "},
            // an rssi of 0 matches no band and leaves the last text
            {"No WiFi Signal !! ", "2G/3G/4G Signal is Poor !! "},
            {"WiFi Signal is Moderate !! ", "2G/3G/4G Signal is Unkow !! "}};
        for (int i = 0; i < steps.length; i++) {
            // A new IP each step tells await that the reading of this step has arrived.
            setWifi("192.0.2." + (i + 1), steps[i][0]);
            setAsu(steps[i][1]);
            await(R.id.wifi_ip, "Your WiFi IP is: 192.0.2." + (i + 1));
            assertEquals(expected[i][0], text(R.id.wifi_str));
            assertEquals(expected[i][1], text(R.id.signal));
            assertEquals("Mobile data speed: " + steps[i][1] + " ASU", text(R.id.signal_val));
            // The link speed reads 0 for an rssi of -200 and 54 otherwise.
            assertEquals("Now your WiFi speed : " + (steps[i][0] == -200 ? 0 : 54) + "Mbps", text(R.id.wifi_mbps));
        }
    }
}
