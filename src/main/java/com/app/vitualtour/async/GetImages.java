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

/**
 * Downloads one image per task and chains itself on completion, so the images are fetched strictly
 * one after another on the shared progress dialog.
 */
public class GetImages extends AsyncTask<Object, Object, Object> {
	private Bitmap bitmap;
	private Context mContext;
	ArrayList<ImageDownloadBean> mlistFloor = new ArrayList<>();
	int currentPost = 0;
	String imageName;
	ProgressDialog prgDialog;
	private String mPropertyId;

	public GetImages(Context mContext,
			ArrayList<ImageDownloadBean> mlistFloor, int currentPost,
			ProgressDialog prgDialog) {
		// Copies the caller's list, so later changes to it do not affect this chain.
		this.mlistFloor.addAll(mlistFloor);
		this.mContext = mContext;
		this.currentPost = currentPost;
		this.prgDialog = prgDialog;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			String imageURL = this.mlistFloor.get(this.currentPost)
					.getImageURL();
			String[] names = imageURL.split("/");
			mPropertyId = this.mlistFloor.get(currentPost).getPropertyId();
			// The file name is the last path segment; a URL ending in "/" gives an empty name.
			imageName = names[names.length - 1];
			URL url = new URL(
					this.mlistFloor.get(this.currentPost).getImageURL());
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
		// Advancing here means a failed image is never retried.
		this.currentPost++;
		// Download the next image in the chain until the list is exhausted
		if (currentPost < mlistFloor.size()) {
			new GetImages(this.mContext, this.mlistFloor, this.currentPost,
					prgDialog).execute();
		} else {
			// Only the last task in the chain closes the dialog.
			prgDialog.cancel();
		}

	}
}
