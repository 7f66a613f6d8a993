/*
 * Uploads each image that the Realm store still lists as pending for a property to S3, one at a
 * time, then tells an OnTaskCompleted listener. The background step does nothing. onPostExecute
 * runs on the main thread, takes the next pending PropertyImages record, builds its cached file
 * path and matching S3 key, and starts a TransferUtility upload. When a transfer completes, the
 * callback marks the record online in a Realm transaction and calls onPostExecute again, so the
 * chain repeats until no pending image is found. A non-cancellable progress dialog stays up for
 * the whole chain and shows the share of images done.
 */
package com.app.vitualtour.s3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.app.vitualtour.realm.PropertyImages;
import com.app.vitualtour.realm.RealmController;

import io.realm.Realm;

import java.io.File;

public class MultiResImageS3Uploader extends AsyncTask<String, Void, String> {

    /**
     * Name of the private SharedPreferences file that holds the credentials, bucket name and user
     * id read below.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public Context mActivity;
    SharedPreferences sharedpreferences;
    ProgressDialog mProgress;
    String mPropertyId;


    /**
     * Number of images still pending for this property; it is read again on each pass and used
     * with countTotal for the percentage.
     */
    int count = 0;
    PropertyImages mCurrentBean;
    /**
     * Pending count taken once in the constructor, which stays the fixed base for the percentage.
     */
    int countTotal;
    private Realm realm;
    private OnTaskCompleted listener;

    public MultiResImageS3Uploader(Context mActivity, String mPropertyId, Realm realm, OnTaskCompleted listener) {
        sharedpreferences = mActivity.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity = mActivity;
        this.realm = realm;
        this.mPropertyId = mPropertyId;
        this.listener = listener;
        count = RealmController.getInstance().getPendingCount(mPropertyId).intValue();
        countTotal = count;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgress = new ProgressDialog(mActivity);
        mProgress.setTitle("Please Wait..");
        mProgress.setMessage("Uploading Image...");
        // Not cancellable, so only the dismiss calls below close it: when no image remains, or
        // when a transfer fails.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        mProgress.setProgress(0);

        mCurrentBean = RealmController.getInstance().getPendingforUploadImage(mPropertyId);

        count = RealmController.getInstance().getPendingCount(mPropertyId).intValue();

        try {

            // Shows the share of images finished: with countTotal 4 and count 3 it shows (1*100)/4
            // = 25%. When countTotal is 0 the integer division throws ArithmeticException, and the
            // catch shows the plain message.
            mProgress.setMessage("Uploading Image " + (((countTotal - count) * 100) / countTotal) + "%");
        } catch (Exception e) {
            mProgress.setMessage("Uploading Image");
        }

        if (mCurrentBean != null) {
            File file = null;

            // An empty subfolder name drops that level of the path, so folder kitchen and image
            // a.jpg map to cacheDir/propertyId/kitchen/a.jpg.
            if (mCurrentBean.getmSubFolderName().equals(""))
                file = new File(mActivity.getCacheDir() + "/" + mPropertyId + "/" + mCurrentBean.getmFolderName() + "/" + mCurrentBean.getImageName());
            else
                file = new File(mActivity.getCacheDir() + "/" + mPropertyId + "/" + mCurrentBean.getmFolderName() + "/" + mCurrentBean.getmSubFolderName() + "/" + mCurrentBean.getImageName());

            BasicAWSCredentials awsCreds = new BasicAWSCredentials(sharedpreferences.getString("ACCESS_KEY_ID", null), sharedpreferences.getString("SECRET_ACCESS_KEY", null));
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setSocketTimeout(120000);
            AmazonS3 s3Client = new AmazonS3Client(awsCreds,configuration);
            s3Client.setRegion(Region.getRegion(Regions.EU_WEST_2));
            TransferUtility transferUtility = new TransferUtility(s3Client, mActivity);
            // Cancels the upload transfers this utility still tracks, so only the upload started
            // next is left running.
            transferUtility.cancelAllWithType(TransferType.UPLOAD);
            TransferObserver observer = null;

            if (mCurrentBean.getmSubFolderName().equals("")) {
                // The S3 key follows the cache path under userId/propertyId/optimized/. It uses
                // test_user when no user id is saved, and the object is made publicly readable.
                observer = transferUtility.upload(
                        sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                        sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/optimized/" + mCurrentBean.getmFolderName() + "/" + mCurrentBean.getImageName(),
                        file,
                        CannedAccessControlList.PublicRead
                );
            } else {
                observer = transferUtility.upload(
                        sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                        sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/optimized/" + mCurrentBean.getmFolderName() + "/" + mCurrentBean.getmSubFolderName() + "/" + mCurrentBean.getImageName(),
                        file,
                        CannedAccessControlList.PublicRead
                );
            }


            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                        try {

                            // Commits any transaction already open, because Realm throws if
                            // beginTransaction is called while a transaction is open.
                            if (realm.isInTransaction())
                                realm.commitTransaction();

                            realm.beginTransaction();
                            mCurrentBean.setStatus("online");
                            realm.copyToRealmOrUpdate(mCurrentBean);
                            realm.commitTransaction();

                            // Upload the next pending image, or finish when none remain
                            mCurrentBean = RealmController.getInstance().getPendingforUploadImage(mPropertyId);
                            if (mCurrentBean != null) {
                                // Calling onPostExecute again from this callback recomputes the
                                // percentage, builds a fresh client and starts the next upload.
                                onPostExecute("");
                            } else {
                                mProgress.dismiss();
                                listener.onTaskCompleted(true);
                            }

                        } catch (Exception e) {
                            // A failure anywhere in this block is only logged, so the dialog stays
                            // up and the listener is not called.
                            Log.d("error", e.toString());
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    long percentage = (bytesCurrent / bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e("Upload Error  ", "" + ex);
                    // The chain stops here: the dialog closes and the listener is never called.
                    mProgress.dismiss();
                    Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // Reached when no image is pending at this pass, so the dialog closes and completion
            // is reported at once.
            mProgress.dismiss();
            listener.onTaskCompleted(true);
        }

    }

    @Override
    protected String doInBackground(String... params) {


        // Returns an empty string at once, because all upload work starts in onPostExecute on the
        // main thread.
        return "";
    }


}
