/*
 * Shows the device's WiFi IP, link speed and signal quality, a local IPv4 address and the mobile
 * signal level, and refreshes them about every three seconds. Two producers feed mHandler: the
 * thread started by updateStatus, and a Timer whose MyTimerTask starts a MyAsyncTask on the main
 * thread. Each producer gathers a Wifidata, stores the local address in l_ip and sends it to
 * mHandler in a Message. The mobile level comes from signal, which MyPhoneStatListener callbacks
 * write and handleMessage reads. onDestroy stops the loop, cancels both timers and unregisters
 * every listener.
 */
package com.apps.soez.mynetworkstatus;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelvitix.useful.mynetworkstatus.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.util.InetAddressUtils;

public class MainActivity extends Activity {
    /**
     * Bound in onCreate to layout views; after that only handleMessage and the countdown's onTick
     * write their text.
     */
    TextView wifiIpText, wifiSpeedText, wifiSignalText, localIpText, mobileSignalText, mobileAsuText, countText;
    TextView message;
    private int sec = 0;
    /**
     * Last GSM strength as a decimal string, parsed again on each handler message; the starting
     * "-1" makes the handler show the no-signal text until the first listener callback arrives.
     */
    private String signal = "-1";
    TelephonyManager tel;
    String l_ip = "";
    /**
     * volatile so the polling thread in updateStatus sees the write made by onDestroy on the main
     * thread.
     */
    private volatile boolean end = false;
    Timer timer;
    CountDownTimer countDown;
    /**
     * Copy-on-write, because startGetSignal can add entries from worker threads while onDestroy
     * iterates a snapshot on the main thread.
     */
    private final CopyOnWriteArrayList<MyPhoneStatListener> listeners = new CopyOnWriteArrayList<MyPhoneStatListener>();

    private AdView adView;

    /**
     * Runs on the Timer's own thread, then posts to mHandler so that the AsyncTask is created and
     * executed on the main thread.
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d("@@@", "hi");
                    new MyAsyncTask().execute();
                }

            });
        }

    }


    /**
     * Serializable so it can be put into the message Bundle with putSerializable under the key
     * "data".
     */
    public class Wifidata implements Serializable {
        private String ip;
        private int speed;
        private int rssi;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

    }

    /**
     * Starts a thread that repeats sleep, collect and send until end becomes true.
     */
    private void updateStatus() {
        Thread thread = new Thread() {
            public void run() {
                while (!end) {
                    try {
                        // Sleeping first puts the first update about three seconds after start; an
                        // interrupt is only logged and the loop carries on.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Wifidata wData = getWifiInfo();
                    try {
                        String tmp = getLocalAddress();
                        if (tmp != null)
                            l_ip = tmp;
                        else
                            l_ip = "0.0.0.0";

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The message sets no what code; handleMessage reads only the "data" entry.
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putSerializable("data", wData);
                    m.setData(b);
                    mHandler.sendMessage(m);
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onDestroy() {
        Log.e("@@@", "onDestroy!");
        // The polling thread checks end only at the top of its loop, so it may still send one last
        // message after this.
        end = true;
        if(adView != null)
            adView.destroy();

        if(timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(countDown != null)
            countDown.cancel();
        // Every listener is unregistered through tel, the TelephonyManager fetched by the most
        // recent startGetSignal call.
        for (MyPhoneStatListener listener : listeners)
            tel.listen(listener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so updating the views here is allowed.
            Wifidata wData = (Wifidata) msg.getData().get("data");

            // an RSSI of -200 means there is no WiFi signal
            if(isChineseLocale())
            {
                wifiIpText.setText("您的無線網路IP為 : " + wData.getIp());
                if (wData.getRssi() == -200)
                    wifiSpeedText.setText("您的無線網路速度為 : 0Mbps");
                else
                    wifiSpeedText.setText("您的無線網路速度為  : " + wData.getSpeed() + "Mbps");

                // An RSSI of 0 or above matches no branch, so wifiSignalText keeps whatever text it
                // had before.
                if ((wData.getRssi() > -50) && (wData.getRssi() < 0))
                    wifiSignalText.setText("無線網路速度很好 !! ");
                else if ((wData.getRssi() >= -70) && (wData.getRssi() <= -50))
                    wifiSignalText.setText("無線網路普通 !! ");
                else if ((wData.getRssi() < -70) && (wData.getRssi() != -200))
                    wifiSignalText.setText("無線網路蠻差的 !! ");
                else if (wData.getRssi() == -200)
                    wifiSignalText.setText("沒有無線網路訊號 !! ");

                localIpText.setText("您的3G/4G IP為: " + l_ip);

                // Values from 0 to 98 are graded: for example 20 gives "very good", 12 "good", 5
                // "average" and 2 "poor"; the initial -1 and 99 and above give the no-signal text.
                if (Integer.parseInt(signal) >= 0
                        && Integer.parseInt(signal) < 99) {
                    if (Integer.parseInt(signal) >= 16)
                        mobileSignalText.setText("2G/3G/4G 訊號很好 !! ");
                    else if (Integer.parseInt(signal) >= 8)
                        mobileSignalText.setText("2G/3G/4G 訊號佳 !! ");
                    else if (Integer.parseInt(signal) >= 4)
                        mobileSignalText.setText("2G/3G/4G 訊號普通 !! ");
                    else
                        mobileSignalText.setText("2G/3G/4G 訊號很差 !! ");
                } else
                    mobileSignalText.setText("2G/3G/4G 無訊號 !! ");
                // Shows the raw string, so before the first callback it reads -1.
                mobileAsuText.setText("行動網路速度為: " + signal + " ASU (訊號速率)");
            }
            else
            {
                wifiIpText.setText("Your WiFi IP is: " + wData.getIp());
                if (wData.getRssi() == -200)
                    wifiSpeedText.setText("Now your WiFi speed : 0Mbps");
                else
                    wifiSpeedText.setText("Now your WiFi speed : " + wData.getSpeed()
                            + "Mbps");

                // Same RSSI bands as the Chinese branch: for example -40 is great, -60 moderate,
                // -80 poor and -200 no signal.
                if ((wData.getRssi() > -50) && (wData.getRssi() < 0))
                    wifiSignalText.setText("WiFi Signal is Great !! ");
                else if ((wData.getRssi() >= -70) && (wData.getRssi() <= -50))
                    wifiSignalText.setText("WiFi Signal is Moderate !! ");
                else if ((wData.getRssi() < -70) && (wData.getRssi() != -200))
                    wifiSignalText.setText("WiFi Signal is Poor !! ");
                else if (wData.getRssi() == -200)
                    wifiSignalText.setText("No WiFi Signal !! ");

                localIpText.setText("Your 3G/4G IP: " + l_ip);

                // Same 0–98 grading as the Chinese branch; anything outside it is reported as
                // unknown.
                if (Integer.parseInt(signal) >= 0
                        && Integer.parseInt(signal) < 99) {
                    if (Integer.parseInt(signal) >= 16)
                        mobileSignalText.setText("2G/3G/4G Signal is Great !! ");
                    else if (Integer.parseInt(signal) >= 8)
                        mobileSignalText.setText("2G/3G/4G Signal is Good !! ");
                    else if (Integer.parseInt(signal) >= 4)
                        mobileSignalText.setText("2G/3G/4G Signal is Moderate !! ");
                    else
                        mobileSignalText.setText("2G/3G/4G Signal is Poor !! ");
                } else
                    mobileSignalText.setText("2G/3G/4G Signal is Unkow !! ");
                mobileAsuText.setText("Mobile data speed: " + signal + " ASU");
            }
        }
    };


    /**
     * Checked again on every handler message and every countdown tick, so the displayed language
     * follows the current configuration; any exception gives false.
     */
    private boolean isChineseLocale()
    {
        try
        {
            Locale mylocale = getResources().getConfiguration().locale;
            String tmp = mylocale.getDisplayLanguage();

            if(tmp != null && mylocale.getDisplayCountry() != null)
            {
                Log.d("@@@", "locale:" + tmp + "," + mylocale.getDisplayCountry() );
                // getDisplayLanguage names the language in the default locale's language, so the
                // match depends on that name containing this text.
                if(tmp.contains("中文"))
                    return true;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK string is parsed as a number; the custom title is requested only at API level 11
        // or lower and must be requested before setContentView.
        if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);

        // Runs whatever the API level, so it applies the title layout to whatever title feature
        // the window has.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title_bar);

        // The ad is loaded once here, and onDestroy destroys it.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if(isChineseLocale())
        {
            wifiIpText = findViewById(R.id.wifi_ip);
            wifiIpText.setText("取得您無線網路IP中...");

            wifiSpeedText = findViewById(R.id.wifi_mbps);
            wifiSpeedText.setText("取得您無線網路速度...");

            wifiSignalText = findViewById(R.id.wifi_str);
            wifiSignalText.setText("取得您的無線網路狀態...");

            localIpText = findViewById(R.id.signal_ip);
            localIpText.setText("取得您 2G/3G/4G IP中...");

            mobileSignalText = findViewById(R.id.signal);
            mobileSignalText.setText("取得您 2G/3G/4G 狀態...");

            mobileAsuText = findViewById(R.id.signal_val);
            mobileAsuText.setText("取得您2G/3G/4G 速度...");

            countText = findViewById(R.id.count);
            countText.setTextColor(getResources().getColor(R.color.red));

            message = findViewById(R.id.message);
            // Placeholder text until the first countdown tick replaces it.
            message.setText("Update status after...");
        }
        else
        {
            wifiIpText = findViewById(R.id.wifi_ip);
            wifiIpText.setText("Get WiFi IP...");

            wifiSpeedText = findViewById(R.id.wifi_mbps);
            wifiSpeedText.setText("Get WiFi Speed...");

            wifiSignalText = findViewById(R.id.wifi_str);
            wifiSignalText.setText("Get WiFi status...");

            localIpText = findViewById(R.id.signal_ip);
            localIpText.setText("Get Local IP ...");

            mobileSignalText = findViewById(R.id.signal);
            mobileSignalText.setText("Get 2G/3G/4G status...");

            mobileAsuText = findViewById(R.id.signal_val);
            mobileAsuText.setText("Get 2G/3G/4G Speed...");

            countText = findViewById(R.id.count);
            countText.setTextColor(getResources().getColor(R.color.red));

            message = findViewById(R.id.message);
            message.setText("Update status after...");
        }


        // The phone listener is registered before the updates start, so signal can be set by the
        // time the first message arrives at about three seconds; both the polling thread and the
        // timer then produce one message per period.
        startGetSignal();
        updateStatus();
        timer = new Timer();
        timer.schedule(new MyTimerTask(), 3000, 3000);

        // Total length of 600,000,000 ms (about 6.9 days) with a tick every 3,000 ms; onFinish
        // does nothing, so the count simply stops at the end.
        countDown = new CountDownTimer(600000000, 3000) {


            public void onFinish() {
            }

            public void onTick(long millisUntilFinished) {
                if(isChineseLocale())
                {
                    message.setText("目前已更新次數為 ");
                    // Elapsed time divided by the interval: for example 600,000,000 − 599,994,000
                    // = 6,000 ms gives 2.
                    countText.setText((600000000 - millisUntilFinished) / 3000
                        + " 次 ");
                }
                else
                {
                    message.setText("Aleardy updated: ");
                    countText.setText((600000000 - millisUntilFinished) / 3000
                            + " times ");

                }
            }

        }.start();
    }

    /**
     * Walks every interface and each of its addresses in the order NetworkInterface reports them,
     * returning the first IPv4 address that is not loopback; null means none was found or the
     * enumeration failed.
     */
    private String getLocalAddress() throws IOException {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // first non-loopback IPv4 address
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress
                                    .getHostAddress()))
                        return inetAddress.getHostAddress().toString();
                }
            }
        } catch (SocketException ex) {
            Log.e("NETWORK", ex.toString());
        }
        return null;
    }

    /**
     * Reads the current connection from WifiManager; the IP integer is turned into dotted text by
     * Formatter, and the RSSI and link speed are copied as reported.
     */
    public Wifidata getWifiInfo() {
        Wifidata wData = new Wifidata();
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        Log.d("@@@", "HiddenSSID=" + info.getHiddenSSID() + "\n");
        Log.d("@@@", "IpAddress=" + Formatter.formatIpAddress(info.getIpAddress()) + "\n");
        Log.d("@@@", " Link Speed=" + info.getLinkSpeed() + "\n");
        Log.d("@@@", "NetworkId=" + String.format("%s", info.getNetworkId()) + "\n");
        Log.d("@@@", "Rssi=" + info.getRssi() + "\n");
        Log.d("@@@", "SSID=" + info.getSSID() + "\n");
        Log.d("@@@", "MacAddress=" + info.getMacAddress() + "\n");
        // handleMessage grades these values: an RSSI of -200 shows zero speed and no signal.
        wData.setIp(Formatter.formatIpAddress(info.getIpAddress()));
        wData.setRssi(info.getRssi());
        wData.setSpeed(info.getLinkSpeed());
        return wData;
    }

    /**
     * Each call registers a new listener, and onDestroy unregisters them all. signal changes only
     * through a listener's callback.
     */
    private void startGetSignal() {
        // Called once from onCreate and again on every MyAsyncTask run, so each run adds one more
        // registered listener to the list.
        MyPhoneStatListener myListener = new MyPhoneStatListener();
        listeners.add(myListener);

        tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        tel.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Started once per timer tick on the main thread; its background work repeats what the polling
     * thread does, and also registers a phone listener.
     */
    private class MyAsyncTask extends
            AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Gives the worker thread a Looper, which registering a PhoneStateListener from this
            // thread relies on.
            Looper.prepare();
            Wifidata wData = getWifiInfo();
            startGetSignal();
            try {
                String tmp = getLocalAddress();
                if (tmp != null)
                    l_ip = tmp;
                else
                    l_ip = "0.0.0.0";

            } catch (IOException e) {
                e.printStackTrace();
            }
            Message m = new Message();
            Bundle b = new Bundle();
            b.putSerializable("data", wData);
            m.setData(b);
            mHandler.sendMessage(m);
            // Loops on this thread's message queue and returns only if that Looper quits, so the
            // return and onPostExecute come after that.
            Looper.loop();
            return wData;
        }

        @Override
        protected void onPostExecute(Object result) {
            Log.d("@@@", "hi2");

        }

    }

    /**
     * Each registered instance overwrites the shared signal field, so the latest callback from any
     * of them wins.
     */
    private class MyPhoneStatListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // The GSM strength is stored as text and parsed later by handleMessage.
            signal = String.valueOf(signalStrength.getGsmSignalStrength());
            Log.d("@@@", "signal:" + signal);
        }
    }

    /**
     * Logs the address that InetAddress resolves for the local host, or a stack trace if that
     * lookup throws.
     */
    private void getIP() {
        try {
            Log.d("@@@", "IP:" + InetAddress.getLocalHost().getHostAddress());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
