/*
 * Fetches the tour JSON text for the user id stored in the "MyPrefs" shared preferences while a
 * progress dialog is shown. The trimmed response body is handed to an OnToursDownloaded callback
 * on the UI thread. A non-200 status or a connection error yields an empty string.
 */
package com.app.vitualtour.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadTours extends AsyncTask<String, Void, String> {

	ProgressDialog prgDialog;

	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "MyPrefs";

	OnToursDownloaded mDownloadListener;

	public LoadTours(Context mContext, OnToursDownloaded mToursDownloaded) {
		this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);

		this.mDownloadListener = mToursDownloaded;
		this.prgDialog = new ProgressDialog(mContext);
		// The dialog cannot be dismissed by the user and is closed only in onPostExecute.
		this.prgDialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		prgDialog.setMessage("Loading...");
		prgDialog.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			String result = "";
			// The URLs passed to execute are ignored; the address is built from the stored
			// "User_id", falling back to "test_user" when none is saved.
			URL url = new URL(
					"https://cdn.panorama-host.example/"
							+ sharedpreferences.getString("User_id",
									"test_user") + "/tour.json");
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			StringBuilder stringBuilder = new StringBuilder();
			String line;
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());

					BufferedReader reader1 = new BufferedReader(
							new InputStreamReader(in));
					while ((line = reader1.readLine()) != null) {
						// readLine strips line terminators, so "\n" is added back; the final
						// trailing newline is removed by trim on return.
						stringBuilder.append(line + "\n");
					}
					reader1.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				result = stringBuilder.toString();

			}
			urlConnection.disconnect();
			return result.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is dismissed before the listener runs, so the callback never sees it still
		// showing.
		prgDialog.dismiss();
		super.onPostExecute(result);

		mDownloadListener.onTourDownload(result);
	}
}
