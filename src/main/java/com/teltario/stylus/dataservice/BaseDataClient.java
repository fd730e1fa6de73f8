/*
 * Sends a form-encoded POST to one URL and returns the integer that the server writes in its
 * response body, or -1. Callers fill mParams with setHttpParams and then call UploadData.
 * UploadData checks connectivity and runs getUrlResponse, which opens a fresh connection for each
 * attempt and writes the getQuery string. After a failed attempt it sleeps for the delay in
 * RETRY_DELAY_SECS and tries again. Params build up on the instance across calls and are never
 * cleared.
 */
package com.teltario.stylus.dataservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseDataClient {

    /**
     * Each entry belongs to one attempt, so there are six attempts in all, and the delay at index
     * i is slept after attempt i fails. The trailing 0 means the last failure returns at once, so
     * the waits add up to 5+10+10+30+60 = 115 seconds on top of any timeouts.
     */
    private static int[] RETRY_DELAY_SECS = {5, 10, 10, 30, 60, 0};
    /**
     * Stays null until the first setHttpParams call. While it is null, the POST is sent with no
     * body.
     */
    Map<String, String> mParams = null;

    private String mUrl = null;
    private Context mContext = null;

    /**
     * Both values are in milliseconds and apply to each attempt separately, so one attempt can
     * block for well over a minute.
     */
    private int mConnectionTimeout = 60 * 1000;
    private int mReadTimeout = 60 * 1000;

    public BaseDataClient(Context context, String url) {
        mContext = context;
        mUrl = url;

    }

    /** Upload the data by HttpURLConnection to server */
    public int UploadData() {
        // -1 covers both being offline and every attempt failing. No attempt runs at all while the
        // device is offline.
        int httpStatus = -1 ;

        if (isNetworkConnected(mContext)) {
            httpStatus = getUrlResponse();
        }
        return httpStatus ;
    }

    /** For upload data by HttpURLConnection method */
    private int getUrlResponse() {

        int statusNumber = -1;

        /** Fail handling*/
        for (int i = 0; i < RETRY_DELAY_SECS.length; i++) {
            Log.d("DataClient", "=== HttpURL ===");
            Log.d("DataClient", "=== start to send data to server ===");

            HttpURLConnection connection = null;
            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();

                /** Set Timeout */
                connection.setReadTimeout(mReadTimeout);
                connection.setConnectTimeout(mConnectionTimeout);
                connection.setRequestMethod("POST");

                /**If you set <=0, it means enable chunk mode*/
                connection.setDoOutput(true);
                // A chunk length of 0 lets the platform pick its default chunk size, so the body
                // length need not be known before writing.
                connection.setChunkedStreamingMode(0);

                /** Add Http Params */
                if(mParams != null)
                {
                    Log.d("DataClient", "mParams size: " + mParams.size());
                    // Opening the output stream already connects, so the later connect() call does
                    // nothing more on this connection.
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getQuery(mParams));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                Log.d("DataClient", "Connet to " + url.toString());

                /** Connect */
                connection.connect();

                Log.d("DataClient", "HttpURLConnection Response: " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());

                // Only a 200 status has its body read. Any other status falls through to the retry
                // wait, the same as an exception.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){

                    /** Get http status number to judge the result */
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    in.close();

                    Log.d("DataClient", "Response content: " + sb.toString());
                    // The body, joined without line breaks, must be a bare integer such as 200.
                    // Text like OK throws NumberFormatException, which is caught below and counts
                    // as a failed attempt.
                    statusNumber = Integer.parseInt(sb.toString());

                    // Returning from inside try still runs the finally block, so the connection is
                    // also disconnected on success.
                    return statusNumber ;

                }

            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            Log.d("DataClient", "<<< Send data fail, connection count = " + i + " >>>");
            Log.d("DataClient", "<<< Wait " + RETRY_DELAY_SECS[i] + " seconds >>>");
            waitSecond(RETRY_DELAY_SECS[i]);
        }
        Log.w("DataClient", "====== Send data to server fail!! ======\n");

        // Reached only after all six attempts fail. statusNumber is still -1 here, because any
        // value that parsed would already have been returned.
        return statusNumber;
    }

    /** Add Http Params */
    public void setHttpParams(String field, String value) {

        // LinkedHashMap keeps insertion order, so fields appear in the query in the order they
        // were first set. Setting a field again replaces its value but keeps its position.
        if(mParams == null)
            mParams = new LinkedHashMap<>();

        mParams.put(field, value);
    }

    /** Check network */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null active network means there is no default network, which counts as offline.
        return (activeNetwork != null)
                && activeNetwork.isConnected();
    }

    public static void waitSecond(int sec) {
        try {
            // Blocks the calling thread. An interrupt is logged and ends the wait early.
            Thread.sleep(sec * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Build the query string from the Http Params */
    private String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (first)
                first = false;
            else
                result.append("&");

            // Keys and values are URL-encoded as UTF-8, e.g. {a: "x y", b: "1"} becomes a=x+y&b=1.
            // String.valueOf turns a null value into the text null.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        Log.d("DataClient", "Params string length: " + result.length());
        return result.toString();
    }
}
