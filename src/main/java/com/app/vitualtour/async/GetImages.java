/*
 * Downloads one image from a list per task run, saves it through FileUtils on the UI thread, then
 * starts a fresh task for the next index, so the list is fetched strictly one image at a time. The
 * progress dialog passed along the chain is cancelled by the task that handles the last index.
 */
package com.app.vitualtour.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.app.vitualtour.model.ImageDownloadBean;
import com.app.vitualtour.utils.FileUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GetImages extends AsyncTask<Object, Object, Object> {
	private Bitmap bitmap;
	private Context mContext;
	ArrayList<ImageDownloadBean> mListImages = new ArrayList<>();
	int currentPosition = 0;
	String imageName;
	ProgressDialog prgDialog;
	private String mPropertyId;

	public GetImages(Context mContext,
			ArrayList<ImageDownloadBean> mListImages, int currentPosition,
			ProgressDialog prgDialog) {
		// Copies the caller's list into this task's own ArrayList, so each task in the chain holds
		// its own copy.
		this.mListImages.addAll(mListImages);
		this.mContext = mContext;
		this.currentPosition = currentPosition;
		this.prgDialog = prgDialog;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			String imageURL = this.mListImages.get(this.currentPosition)
					.getImageURL();
			String[] names = imageURL.split("/");
			mPropertyId = this.mListImages.get(currentPosition).getPropertyId();
			// The file name is the last path segment, e.g. ".../tours/12/kitchen.jpg" gives
			// "kitchen.jpg".
			imageName = names[names.length - 1];
			URL url = new URL(
					this.mListImages.get(this.currentPosition).getImageURL());
			URLConnection uCon = url.openConnection();
			InputStream is = uCon.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			this.bitmap = bitmap;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		FileUtils.saveToSdCard(mContext, mPropertyId, bitmap, imageName);
		// The index advances before the size check, so for three images starting at 0, tasks run
		// for 0, 1 and 2, and the third one cancels the dialog.
		this.currentPosition++;
		// Download the next image in the chain until the list is exhausted
		if (currentPosition < mListImages.size()) {
			new GetImages(this.mContext, this.mListImages, this.currentPosition,
					prgDialog).execute();
		} else {
			prgDialog.cancel();
		}

	}
}
