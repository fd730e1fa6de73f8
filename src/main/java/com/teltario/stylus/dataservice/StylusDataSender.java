/*
 * Gathers device identifiers, uploads them through BaseDataClient and reports whether the server
 * accepted them. It also reads stylus flags from files in a directory named by the
 * stylus.sysfs.dir system property. sendStylusDataToServer drives the flow: getStylusData fills
 * the four param fields, getWifiMac and getSecretPW add the MAC and a derived auth token, and the
 * upload runs under a partial wake lock. isStylusOn, isNotActivated and setStylusActivated each
 * read one file in that shared directory.
 */
package com.teltario.stylus.dataservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.teltario.stylus.dataservice.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StylusDataSender {

    private static final String TAG = "StylusDataToServer";
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;

    /** Http Params */
    private String accy_type;
    private String accy_id;
    private String pad_ssn;
    private String pad_id;

    public StylusDataSender(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns false when either build value is empty, which stops the upload before any request is
     * made.
     */
    private boolean getStylusData(){
        boolean success = false;

        accy_type = "1";
        accy_id = "Z-STYLUS";

        pad_ssn = Build.SERIAL;
        pad_id = Build.MODEL;

        if(pad_ssn.isEmpty() || pad_id.isEmpty()){
            Log.e(TAG, "[Stylus] Some of http params is empty!!");
        }
        else {
            success = true;
        }
        return success;
    }

    /**
     * Reads the attached file and compares its value with 1. A missing or unreadable file leaves
     * the value at 0, so the result is false.
     */
    public static boolean isStylusOn(){
        int attached = 0;
        try {
            /**
             * 0: not attached
             * 1: attached
             */
            attached = Integer.parseInt(FileUtils.readTextFile(new File(System.getProperty("stylus.sysfs.dir", "/sys/android_touch"), "attached"), 0, null).trim());
        } catch (IOException e) {
            Log.e(TAG, "File not found!! Stylus not ON!!");
            e.printStackTrace();
        }

        Log.e(TAG, "Stylus attached: " + attached);

        return attached == 1;
    }

    /**
     * Unlike isStylusOn, this method throws an IOException to its caller. The service catches it
     * and skips the upload.
     */
    public static boolean isNotActivated() throws IOException{
        /**
         * 0: not activated
         * 1: activated
         */
        int activated = Integer.parseInt(FileUtils.readTextFile(new File(System.getProperty("stylus.sysfs.dir", "/sys/android_touch"), "active_flag"), 0, null).trim());

        Log.e(TAG, "Stylus activated: " + activated);

        return activated == 0;
    }

    public boolean sendStylusDataToServer(){
        boolean success = false;

        // Upload url
        String url = System.getProperty("stylus.upload.url",
                "http://dis.vendor.example:8080/DeviceInformationService/ActivateAccessary.do");

        //if url is empty
        if(url.isEmpty()){
            Log.w(TAG, "URL is empty!!");
        }
        else {
            BaseDataClient stylusClient = new BaseDataClient(mContext, url);

            if(!getStylusData()){
                Log.w(TAG, "No required data... Stop upload");
            }
            else {

                stylusClient.setHttpParams("ACCY_TYPE", accy_type);
                stylusClient.setHttpParams("ACCY_ID", accy_id);
                stylusClient.setHttpParams("PAD_SSN", pad_ssn);
                stylusClient.setHttpParams("PAD_ID", pad_id);
                stylusClient.setHttpParams("wifimac", getWifiMac());
                // The token hashes the MAC in the same form that is sent as wifimac: colons
                // removed and upper case.
                stylusClient.setHttpParams("auth", getSecretPW(getWifiMac(), "YOUR_APP_NAME", "YOUR_SALT"));

                Log.e(TAG, "[Stylus] accy_type :" +accy_type);
                Log.e(TAG, "[Stylus] accy_id :" +accy_id);
                Log.e(TAG, "[Stylus] pad_ssn :" +pad_ssn);
                Log.e(TAG, "[Stylus] pad_id :" +pad_id);

                // The wake lock keeps the CPU running through the retries, which can last minutes.
                // It is released as soon as UploadData returns.
                acquireWakelock();
                int result = stylusClient.UploadData();
                releaseWakelock();

                Log.e(TAG, "UploadData result: " + result);
                // result is the integer from the response body, not the HTTP status line. A value
                // of 200 or 401 counts as success, while -1 (offline or every attempt failed) does
                // not.
                if ((result == HttpURLConnection.HTTP_OK) || (result == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                    setStylusActivated(true);
                    success = true;
                }
            }
        }
        return success;
    }

    /** Set activated */
    private void setStylusActivated(boolean isActivated) {
        // Runs only after an accepted upload. An IOException here is only logged, and
        // sendStylusDataToServer still returns true.
        if (isActivated) {
            try {
                Integer.parseInt(FileUtils.readTextFile(new File(System.getProperty("stylus.sysfs.dir", "/sys/android_touch"), "update_success"), 0, null).trim());
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "Writing activated value fails, retry...");
            }
        }
    }

    private void acquireWakelock() {
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // The null check turns a second acquire into a no-op, so a single release always balances
        // it.
        if(mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StylusData_Lock");
            mWakeLock.acquire();
        }
    }

    private void releaseWakelock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private String getWifiMac(){
        // Starts as the text null, which is sent as is when no MAC is reported.
        String macStr = "null";

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if(wifiInfo.getMacAddress() != null)
            macStr = wifiInfo.getMacAddress().replace(":", "").toUpperCase();

        return macStr;
    }

    @SuppressLint("NewApi")
    private static String getHash(String rawData) throws NoSuchAlgorithmException {
        // A 16-byte MD5 digest in Base64 with NO_WRAP is always 24 characters long, and the last
        // two are ==.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(rawData.getBytes());
        return new String(Base64.encode(md.digest(), Base64.NO_WRAP));
    }

    private static String getSecretPW(String wifiMac, String appName,String salt) {
        String rawData = wifiMac + appName + salt;
        String hashData = null;

        try {
            hashData = getHash(rawData);
            // Swapping + and / for letters leaves only letters, digits and padding. Because the
            // digest always ends in ==, the first branch runs and cuts the token to 22 characters.
            hashData = hashData.replace("+", "m").replace("/", "f");

            if(hashData.endsWith("==")){
                hashData = hashData.substring(0, hashData.length()-2);
            }else if(hashData.endsWith("=")){
                hashData = hashData.substring(0, hashData.length()-1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null when MD5 is unavailable. setHttpParams then stores null, and getQuery sends the
        // text null.
        return hashData;
    }
}
