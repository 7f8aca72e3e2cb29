/*
 * Sets up the host app's startup properties, records the CPU name and OS API level, and reports
 * lifecycle and data-unpacking events to a remote log endpoint. Each event builds a form with the
 * game id and a pipe-delimited "error" record carrying the device id, version code, OS level, CPU
 * name and model. Free-text values in the record pass through encodeURIComponent. postHttpData
 * posts the form on a new thread through one shared pooled HTTP client and ignores the reply.
 * mCpuName and mOSVersion are filled before super.onCreate, so any event reported during or after
 * the base setup already carries them.
 */
package com.norterel.android.aipoolhuawei;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norterel.android.jgxcore.SimpleActivity;
import com.norterel.android.push.xinge.RemotePushService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainActivity extends SimpleActivity {
    String	mCpuName = "";
    String	mOSVersion = "";
    final String kLogURL = "http://log.example:10051/log/jsError.jsp";
    final String kGameId = "107";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These properties are set before super.onCreate so they are in place when the base setup
        // runs; the last three are user-facing messages for the preparing, extracting and
        // extraction-error states.
        mMainApp.setProperty("FontName", "ARLRDBD.TTF");
        mMainApp.setProperty("AutoHideSplashScreen", "false");
        mMainApp.setProperty("Preparing", "正在准备游戏数据……");
        mMainApp.setProperty("Extracting", "正在展开游戏数据……");
        mMainApp.setProperty("ExtractError", "展开游戏数据错误，请重试。");

        // Reads /proc/cpuinfo synchronously; getCpuName falls back to "unknown" rather than
        // failing.
        mCpuName = getCpuName();
        // The API level as a string, for example "24", which goes into the record without further
        // encoding.
        mOSVersion = Build.VERSION.SDK;

        super.onCreate(savedInstanceState);

        RemotePushService.setMainActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the base teardown the whole process is killed, so any postHttpData thread still in
        // flight ends with it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The tag is AppSwitchOut; with device id "a b" and model "M 5" the record reads
        // "|AppSwitchOut|OpenUDID=a%20b|VersionCode=12|OSVersion=24|CpuName=...|DeviceModel=M%205|".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        params.add(new BasicNameValuePair("error", String.format("|AppSwitchOut|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppStart() {
        // The same record layout as onPause, tagged AppStart.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        params.add(new BasicNameValuePair("error", String.format("|AppStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
    }

    @Override
    public void onUnpackStart() {
        // The same layout, tagged UppackStart exactly as the log side receives it.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        params.add(new BasicNameValuePair("error", String.format("|UppackStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
    }

    @Override
    public void onUnpackEnd() {
        // The same layout, tagged UppackEnd.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        params.add(new BasicNameValuePair("error", String.format("|UppackEnd|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
    }

    @Override
    public void onUnpackFailed(String reason) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        // Same record as the other events, plus a Reason field that is percent-encoded like them.
        params.add(new BasicNameValuePair("error", String.format("|UppackFailed|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|Reason=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL), encodeURIComponent(reason))));
        postHttpData(kLogURL, params);
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+" and escaping ! ' ( ) ~; the replacements
     * turn "+" into %20 and restore those five. For example, "a b!(c)" becomes "a+b%21%28c%29" and
     * then "a%20b!(c)". A literal "+" in the input was already encoded as %2B, so it is not
     * affected. On any exception, such as a null input, the input is returned as it is.
     */
    private String encodeURIComponent(String s) {
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (Exception e) {
            result = s;
        }
        return result;
    }

    /**
     * One client shared by every thread that postHttpData starts, so its connections come from a
     * pool that several threads may use at once.
     */
    private DefaultHttpClient mDefaultHttpClient= new DefaultHttpClient(new PoolingClientConnectionManager());

    /**
     * Returns at once and starts a new thread per call. Non-null params send a UTF-8 form POST,
     * while null params send a plain GET. Any failure is swallowed, and nothing of the reply
     * reaches the caller.
     */
    protected void postHttpData(final String url, final List<NameValuePair> params) {
        new Thread(new Runnable() {
            @Override
            public void run(){
                try {
                    HttpUriRequest httprequest = null;
                    if (params != null) {
                        httprequest = new HttpPost(url);
                        try {
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                            ((HttpPost)httprequest).setEntity(entity);
                        } catch (Exception e1) {
                            // If the form cannot be encoded, the thread ends without sending
                            // anything.
                            return;
                        }
                    } else {
                        httprequest = new HttpGet(url);
                    }
                    // Turns off the Expect: 100-continue handshake so the body goes out with the
                    // headers in one round trip.
                    httprequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                    // Both headers ask intermediaries not to answer from a cache, so each report
                    // reaches the endpoint.
                    httprequest.addHeader("Cache-Control", "no-cache");
                    httprequest.addHeader("Pragma", "no-cache");
                    // Reading the reply to its end hands the connection back to the pool.
                    EntityUtils.consume(mDefaultHttpClient.execute(httprequest).getEntity());

                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Returns the value of the first line containing "Hardware", for example "Hardware\t: X1"
     * gives "X1". If no line matches or the file cannot be read, it returns "unknown".
     */
    private static String getCpuName() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {

            String line;
            while ((line = br.readLine()) != null) {

                int i = line.indexOf("Hardware");
                if(-1 == i)
                    continue;

                // Drops 8 characters, the length of the word when it opens the line, leaving "\t:
                // X1" in the example.
                line = line.substring(8);
                i = line.indexOf(':');
                // Takes the text after the colon; if there is none, the remainder is returned
                // trimmed as it is.
                if(-1 != i && line.length() > 1)
                    line = line.substring(i + 1);

                return line.trim();
            }

        } catch (Exception e) {

        }

        return "unknown";
    }
}
