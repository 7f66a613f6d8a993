/*
 * Uploads, one after another, every virtual tour image of a property that RealmController still
 * reports as pending, and marks each one online in Realm after its transfer completes. The
 * constructor records the pending count as the total. onPostExecute fetches the next pending bean,
 * updates the dialog text and starts its upload. When a transfer completes, the bean is saved with
 * status online and onPostExecute is called again for the next bean, so the loop runs through
 * transfer callbacks rather than on the background thread. When no pending bean is left, the
 * dialog closes and the listener gets false.
 */
package com.app.vitualtour.s3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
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
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;

import io.realm.Realm;

import java.io.File;

public class SingleImageS3Uploader extends AsyncTask<String, Void, String> {

    public  Context mActivity;
    String mPropertyId;
    private Realm realm;
    ProgressDialog mProgress;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    private OnTaskCompleted listener;
    VirtualTourBean mCurrentBean;
    /**
     * count is the pending number as last read from Realm. countTotal keeps the count taken at
     * construction and is the denominator of the progress text.
     */
    int count=0;
    int countTotal=0;
    public SingleImageS3Uploader(Context mContext, String propertyId, Realm realm,
                                 OnTaskCompleted listener) {
        super();
        this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity=mContext;
        this.realm = realm;
        this.mPropertyId=propertyId;
        this.listener=listener;
        // Taken before any upload starts, so it is the full number of images this run is to send.
        count=RealmController.getInstance().getPendingCountVirtual(propertyId).intValue();
        countTotal=count;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgress = new ProgressDialog(mActivity);
        mProgress.setTitle("Please Wait..");
        mProgress.setMessage("Uploading Image...");
        mProgress.setCancelable(false);
        mProgress.show();
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mProgress.setProgress(0);
        // Reading again on every pass picks up the status change saved by the previous completion.
        mCurrentBean=RealmController.getInstance().getPendingforUploadSingleImage(mPropertyId);
        count=RealmController.getInstance().getPendingCountVirtual(mPropertyId).intValue();
        try {
            // With five images pending at the start, count is five on the first pass, so the
            // difference is zero and is shown as 1, giving 'Uploading Image 1/5'.
            mProgress.setMessage("Uploading Image " +(((countTotal-count)==0)?1:(countTotal-count))+ "/" + countTotal);
        }catch (Exception e){
            mProgress.setMessage("Uploading Image" );
        }
        if (mCurrentBean!=null ) {
                File file = new File(mCurrentBean.getmImageURL());
                // The extension comes back without a dot, and the key adds one: an image at
                // '/t/pano.jpg' for point 7 is stored as 'userId/propertyId/7.jpg'.
                String ext=MimeTypeMap.getFileExtensionFromUrl(file.toString());
             /* Starts the Uploading */
                BasicAWSCredentials credentials = new BasicAWSCredentials(sharedpreferences.getString("ACCESS_KEY_ID",null), sharedpreferences.getString("SECRET_ACCESS_KEY",null));
                ClientConfiguration configuration = new ClientConfiguration();
                configuration.setSocketTimeout(2*60*1000); // 2 minute socket timeout
                AmazonS3 s3 = new AmazonS3Client(credentials, configuration);
                s3.setRegion(Region.getRegion(Regions.EU_WEST_2));
                TransferUtility transferUtility = new TransferUtility(s3, mActivity);
                // Any upload that the transfer utility still has on record is cancelled before
                // this one starts.
                transferUtility.cancelAllWithType(TransferType.UPLOAD);
                TransferObserver transferObserver = transferUtility.upload(sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                        sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/"+mCurrentBean.getmPointId()+"."+ext, file, CannedAccessControlList.PublicRead);


                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                            try {
                                // Realm does not allow nested transactions, so any open one is
                                // committed before a new one begins.
                                if (realm.isInTransaction())
                                    realm.commitTransaction();
                                realm.beginTransaction();
                                mCurrentBean.setStatus("online");
                                realm.copyToRealmOrUpdate(mCurrentBean);
                                realm.commitTransaction();
                                // This lookup only decides whether to continue; onPostExecute
                                // fetches the next bean again itself.
                                mCurrentBean=RealmController.getInstance().getPendingforUploadSingleImage(mPropertyId);
                                if(mCurrentBean!=null)
                                {
                                    // re-run to upload the next pending image
                                    onPostExecute("");

                                }else{
                                    mProgress.dismiss();
                                    listener.onTaskCompleted(false);
                                }
                            } catch (Exception e) {
                                // A failure in the save is only logged, so the dialog stays up and
                                // no further image is sent.
                                Log.d("error", e.toString());
                            }
                        }

                    }
                    @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { float progressPercent = bytesCurrent / bytesTotal * 100;    }
                    // An error stops the sequence, closing the dialog with a message.
                    @Override public void onError(int id, Exception ex) {  Log.e("Upload Error  ", ""+ex); mProgress.dismiss(); Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();   }
                });
        }else{
            // Also reached on the first pass when nothing is pending, so the listener is called
            // without any upload.
            mProgress.dismiss();
            listener.onTaskCompleted(false);
        }
    }

    /**
     * Returns at once; all uploads start from onPostExecute on the main thread.
     */
    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
