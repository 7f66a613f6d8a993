/*
 * Fetches a per-user tour JSON document over HTTP on a background thread while a modal progress
 * dialog is shown, then hands the text to an OnMultiResToursDownloaded callback. The constructor
 * reads the private preferences file for the user id and builds the dialog. AsyncTask runs
 * onPreExecute, doInBackground and onPostExecute in that order, so the dialog is up before the
 * request starts and is dismissed just before the callback fires.
 */
package com.app.vitualtour.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultiResLoadTours extends AsyncTask<String, Void, String> {

    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;

    OnMultiResToursDownloaded mDownloadListener;
    ProgressDialog prgDialog;

    public MultiResLoadTours(Context context, OnMultiResToursDownloaded mDownloadCallBack) {
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        mDownloadListener = mDownloadCallBack;
        prgDialog = new ProgressDialog(context);
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        prgDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        prgDialog.setMessage("Loading...");
        prgDialog.show();
    }

    // Downloads the stored user's tour.json; returns an empty string on failure or non-200 response
    @Override
    protected String doInBackground(String... params) {

        try {
            String response = "";

            // The path segment comes from the User_id preference; when no id is stored it falls
            // back to test_user.
            URL url = new URL("https://cdn.panorama-host.example/" + sharedpreferences.getString("User_id","test_user") + "/tour.json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            StringBuilder returnString = new StringBuilder();

            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            conn.connect();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A failure while reading is swallowed here, so any lines already appended are
                // still returned rather than an empty string.
                try {
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    BufferedReader bfreader = new BufferedReader(new InputStreamReader(bis));

                    String line1 = "";
                    while ((line1 = bfreader.readLine()) != null) {
                        // readLine strips line endings, so each one is added back; the trim below
                        // then drops the final newline and any surrounding whitespace.
                        returnString.append(line1 + "\n");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                response = returnString.toString();
                response = response.trim();
            }
            return response;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        prgDialog.dismiss();
        super.onPostExecute(result);
        mDownloadListener.onMultiResTourDownload(result);
    }
}
