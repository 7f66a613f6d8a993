/*
 * Converts one panorama image on disk into a tiled cube-face set in the app cache, then records
 * the results in Realm and moves on to the next image of the same property. doInBackground runs
 * generateImages, which writes six 2048-pixel faces, 1024-pixel fallback faces, three tile levels
 * and a config.json under cacheDir/propertyId/imageName. onPostExecute, on the main thread,
 * deletes the full faces and registers every remaining tile through createImagestoUpload. It then
 * stores a thumbnail and multires flags, and starts a new task for the next unconverted image or
 * calls the listener. countTotal travels along the chain so each dialog shows progress for the
 * whole batch.
 */
package com.app.vitualtour.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.app.vitualtour.Convert;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyImages;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;
import com.app.vitualtour.s3.OnConversionCompleted;
import com.app.vitualtour.utils.FileUtils;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The result string is either "success" or "error", and onPostExecute branches on exactly those
 * two values.
 */
public class MultiResImageLoader extends AsyncTask<Void, Void, String> {

    /**
     * The property whose images are converted; it is also the first folder under the cache
     * directory and the key for the pending-count and next-image lookups.
     */
    private final String mPropertyId;
    /**
     * ImageURL is a file path to the source panorama, since it goes to BitmapFactory.decodeFile;
     * ImageName names the per-image folder and is the key used to find the VirtualTourBean and
     * PointsBean to flag.
     */
    private final String ImageURL, ImageName;
    /**
     * Belongs to this one task; each chained task creates and shows its own dialog.
     */
    ProgressDialog prgDialog;
    private Activity mContext;
    /**
     * Used only in onPostExecute and the method it calls, so every write through it happens on the
     * main thread.
     */
    private Realm mRealm;
    private OnConversionCompleted mListener;
    /**
     * Number of images pending when the chain began; it is passed unchanged to each chained task
     * so percentages stay relative to the whole batch.
     */
    int countTotal = 0;
    /**
     * Starts as the constructor's pending value but is replaced in onPreExecute by the current
     * pending count read from Realm.
     */
    int count = 0;

    public MultiResImageLoader(Activity mContext, Realm realm, final String propertyId, final String imageURL,
                               final String ImageName, OnConversionCompleted listener, int pending) {
        this.mPropertyId = propertyId;
        this.ImageURL = imageURL;
        this.ImageName = ImageName;
        this.mContext = mContext;
        this.mRealm = realm;
        this.mListener = listener;
        this.countTotal = pending;
        this.count = pending;
    }

    @Override
    protected void onPreExecute() {
        prgDialog = new ProgressDialog(mContext);
        prgDialog.setCancelable(false);
        // Re-reads the pending count so a chained task reflects images already converted. Example:
        // countTotal 5 with 3 still pending gives (5 - 3) * 100 / 5 = 40%.
        count = RealmController.getInstance().getPendingMultiresImages(mPropertyId).intValue();
        try {
            // Integer division truncates the percentage; with countTotal 0 the division throws
            // ArithmeticException and the catch shows the message without a percentage.
            prgDialog.setMessage("Saving Images " + ((countTotal - count) * 100) / countTotal + "%");
        } catch (Exception e) {
            prgDialog.setMessage("Saving Images");

        }
        prgDialog.show();

    }

    @Override
    protected String doInBackground(Void... params) {

        try {
            // Any Exception thrown while decoding, cropping, saving or writing the config becomes
            // "error"; files already written stay in the cache.
            generateImages(mPropertyId, ImageURL, ImageName);
            return "success";
        } catch (Exception e) {
            return "error";
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {


        // On "error" nothing is deleted, nothing is stored and no further image is started; the
        // user is told, and the dialog is closed below.
        if (result.equals("success")) {

            // These are the six 2048-pixel faces and the full generated image; the tiles were
            // already cut from them in generateImages and none of them is registered below, so
            // they only take cache space.
            ArrayList<File> filesToDelete = new ArrayList<>();
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/b.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/d.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/f.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/l.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/r.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/u.jpg"));
            filesToDelete.add(new File(mContext.getCacheDir() + "/" + mPropertyId + "/" + ImageName + "/generated.jpg"));

            for(File fileToDel:filesToDelete)
            {
                fileToDel.delete();
            }

            // Adds one PropertyImages row per tile plus one for config.json; when the folders hold
            // only this run's output that is 6 + 6 + 24 + 96 + 1 = 133 rows.
            createImagestoUpload(mPropertyId, ImageName);

            // The thumbnail is made from the original source image, not from the tiles, and is
            // resized to 128 by 64.
            Bitmap bitmap = BitmapFactory.decodeFile(ImageURL);

            bitmap = FileUtils.getResizedBitmap(bitmap, 128, 64);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect; Base64.DEFAULT output
            // also contains line breaks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray();
            String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);

            // Looked up by ImageName; if no bean exists, no thumbnail is stored, but the point
            // update and the chain still go ahead.
            VirtualTourBean tourPoint = RealmController.getInstance().checkVirtualTourexist(ImageName);
            if (tourPoint != null) {
                mRealm.beginTransaction();
                tourPoint.setmBase64Image(encodedString);
                tourPoint.setMultires(true);
                mRealm.copyToRealmOrUpdate(tourPoint);
                mRealm.commitTransaction();
            }
            // The matching point is flagged multires as well, in its own transaction separate from
            // the tour bean's.
            PointsBean point = RealmController.getInstance().getPointtoUpdate(ImageName);

            if (point != null) {
                mRealm.beginTransaction();
                point.setMultires(true);
                mRealm.copyToRealmOrUpdate(point);
                mRealm.commitTransaction();
            }

            // The chain continues while this lookup returns a bean; the listener fires only after
            // the last image, so it is not called when any task in the chain returns "error".
            VirtualTourBean vBean = RealmController.getInstance().getImageNotMultires(mPropertyId);

            if (vBean != null) {

                // The next task gets the bean's point id as its image name, so its folders and its
                // bean and point lookups are keyed by that id; countTotal is passed rather than a
                // fresh pending count.
                new MultiResImageLoader(mContext, mRealm,
                        vBean.getmPropertyId(),
                        vBean.getmImageURL(),
                        vBean.getmPointId(),
                        mListener, countTotal).execute();

            } else {

                // Reached only on success when no image is left to convert.
                mListener.onImageConversionCompleted();
                if (prgDialog.isShowing())
                    prgDialog.cancel();

            }
        } else {
            Toast.makeText(mContext, "Image conversion failed, please try again", Toast.LENGTH_SHORT).show();
        }
        // Cancels this task's dialog in every branch; a chained task's execute() has already run
        // its onPreExecute and shown its own dialog, so the user sees no gap.
        if (prgDialog.isShowing())
            prgDialog.cancel();


    }


    /**
     * Runs on the background thread and touches only files, never mRealm. Under
     * cacheDir/property/imageName it writes six full faces, 1024 fallback faces, level 1 with one
     * 512 tile per face, level 2 with 2 by 2 tiles from the fallback faces, level 3 with 4 by 4
     * tiles from the full faces, and config.json.
     */
    public void generateImages(String property, String imagePath, String imageName) {

        Bitmap image = BitmapFactory.decodeFile(imagePath);
        // Requests 8192 by 4096; every crop below needs the converted image to be at least 8192 by
        // 6144, because Bitmap.createBitmap throws IllegalArgumentException when the rectangle
        // leaves the source.
        Bitmap resizedImage = FileUtils.getResizedBitmap(image, 8192, 4096);

        // Height is three quarters of the width: a width of 8192 gives 8192 by 6144, which in
        // ARGB_8888 is 8192 * 6144 * 4 = 201,326,592 bytes.
        Bitmap dstBmp = Bitmap.createBitmap(resizedImage.getWidth(), resizedImage.getWidth() * 3 / 4, Bitmap.Config.ARGB_8888);
        new Convert().convertBack(resizedImage, dstBmp);
        System.out.println("Convert successfully!\nOutputing image...");
        // Saved to disk so the three large bitmaps can be recycled before the result is decoded
        // again below, keeping fewer of them alive at the same time.
        String pathToGeneratePic = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBmp, "generated.jpg");

        image.recycle();
        resizedImage.recycle();
        dstBmp.recycle();

        // The crops read this image as a 4 by 3 grid of 2048-pixel cells: the middle row holds b,
        // l, f and r from left to right, and u and d sit above and below f in the third column.
        Bitmap generatedImage = BitmapFactory.decodeFile(pathToGeneratePic);


        // Creating cube face imageS

        // Face B

        Bitmap dstBitmapB = Bitmap.createBitmap(generatedImage, 0, 2048, 2048, 2048);
        // Each face's saved path is kept so the later steps can re-read the face from disk after
        // its bitmap is recycled.
        String Bpath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapB, "b.jpg");
        dstBitmapB.recycle();

        // Face L

        Bitmap dstBitmapL = Bitmap.createBitmap(generatedImage, 2048, 2048, 2048, 2048);
        String Lpath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapL, "l.jpg");
        dstBitmapL.recycle();

        // Face F

        Bitmap dstBitmapF = Bitmap.createBitmap(generatedImage, 4096, 2048, 2048, 2048);
        String Fpath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapF, "f.jpg");
        dstBitmapF.recycle();

        // Face R

        Bitmap dstBitmapR = Bitmap.createBitmap(generatedImage, 6144, 2048, 2048, 2048);
        String Rpath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapR, "r.jpg");
        dstBitmapR.recycle();

        // Face U

        Bitmap dstBitmapU = Bitmap.createBitmap(generatedImage, 4096, 0, 2048, 2048);
        String Upath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapU, "u.jpg");
        dstBitmapU.recycle();

        // Face D

        Bitmap dstBitmapD = Bitmap.createBitmap(generatedImage, 4096, 4096, 2048, 2048);
        String Dpath = FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName, dstBitmapD, "d.jpg");
        dstBitmapD.recycle();

        generatedImage.recycle();


        // Face B fallback

        Bitmap dstBitmapBF = BitmapFactory.decodeFile(Bpath);
        // Each fallback face is the full face scaled to 1024 by 1024 and written under fallback
        // with the same single-letter name.
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapBF, 1024, 1024), "b.jpg");
        dstBitmapBF.recycle();

        // Face L fallback

        Bitmap dstBitmapLF = BitmapFactory.decodeFile(Lpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapLF, 1024, 1024), "l.jpg");
        dstBitmapLF.recycle();

        // Face F fallback

        Bitmap dstBitmapFF = BitmapFactory.decodeFile(Fpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapFF, 1024, 1024), "f.jpg");
        dstBitmapFF.recycle();

        // Face R fallback

        Bitmap dstBitmapRF = BitmapFactory.decodeFile(Rpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapRF, 1024, 1024), "r.jpg");
        dstBitmapRF.recycle();

        // Face U fallback

        Bitmap dstBitmapUF = BitmapFactory.decodeFile(Upath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapUF, 1024, 1024), "u.jpg");
        dstBitmapUF.recycle();

        // Face D fallback

        Bitmap dstBitmapDF = BitmapFactory.decodeFile(Dpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/fallback", FileUtils.getResizedBitmap(dstBitmapDF, 1024, 1024), "d.jpg");
        dstBitmapDF.recycle();


        //Creating cube face level 1 images

        // Face B lvl 1

        Bitmap dstBitmapB0 = BitmapFactory.decodeFile(Bpath);
        // Level 1 is a single 512 tile per face, named with the face letter followed by row_column
        // 0_0.
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapB0, 512, 512), "b0_0.jpg");
        dstBitmapB0.recycle();

        // Face L lvl 1

        Bitmap dstBitmapL0 = BitmapFactory.decodeFile(Lpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapL0, 512, 512), "l0_0.jpg");
        dstBitmapL0.recycle();

        // Face F lvl 1

        Bitmap dstBitmapF0 = BitmapFactory.decodeFile(Fpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapF0, 512, 512), "f0_0.jpg");
        dstBitmapF0.recycle();

        // Face R lvl 1

        Bitmap dstBitmapR0 = BitmapFactory.decodeFile(Rpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapR0, 512, 512), "r0_0.jpg");
        dstBitmapR0.recycle();

        // Face U lvl 1

        Bitmap dstBitmapU0 = BitmapFactory.decodeFile(Upath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapU0, 512, 512), "u0_0.jpg");
        dstBitmapU0.recycle();

        // Face D lvl 1

        Bitmap dstBitmapD0 = BitmapFactory.decodeFile(Dpath);
        FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/1", FileUtils.getResizedBitmap(dstBitmapD0, 512, 512), "d0_0.jpg");
        dstBitmapD0.recycle();


        //creating level 2 images from the fallback faces


        final File folder = new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/fallback");
        // Every file in fallback is treated as a 1024 face; the part before the dot plus
        // row_column forms each tile name, so b.jpg yields b0_0 through b1_1 in folder 2.
        for (final File fileEntry : folder.listFiles()) {

            final Bitmap dstBitmapFC = BitmapFactory.decodeFile(fileEntry.getAbsolutePath());

            // Block 00

            Bitmap dstBTB = Bitmap.createBitmap(dstBitmapFC, 0, 0, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/2", dstBTB, fileEntry.getName().split("\\.")[0] + "0_0.jpg");
            dstBTB.recycle();

            // Block 01

            Bitmap dstTBTB = Bitmap.createBitmap(dstBitmapFC, 512, 0, 512, 512);
            // In every tile name the first digit is the row (y / 512) and the second is the column
            // (x / 512); here x 512 and y 0 give 0_1.
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/2", dstTBTB, fileEntry.getName().split("\\.")[0] + "0_1.jpg");
            dstTBTB.recycle();

            // Block 10

            Bitmap dstBTTB = Bitmap.createBitmap(dstBitmapFC, 0, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/2", dstBTTB, fileEntry.getName().split("\\.")[0] + "1_0.jpg");
            dstBTTB.recycle();

            // Block 11

            Bitmap dstTBTTB = Bitmap.createBitmap(dstBitmapFC, 512, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/2", dstTBTTB, fileEntry.getName().split("\\.")[0] + "1_1.jpg");
            dstTBTTB.recycle();

            dstBitmapFC.recycle();

        }


        //creating level 3 images from the full-size faces


        ArrayList<File> filePath = new ArrayList<>();
        // The six full faces are listed by path; listing the folder would also return
        // generated.jpg and the level subfolders.
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/b.jpg"));
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/d.jpg"));
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/f.jpg"));
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/l.jpg"));
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/r.jpg"));
        filePath.add(new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/u.jpg"));


        // Each face yields 16 tiles in a 4 by 4 grid of 512 pixels, 96 level-3 tiles in all, with
        // offsets 0, 512, 1024 and 1536.
        for (File fileMRF : filePath) {

            final Bitmap dstBitmapMRF = BitmapFactory.decodeFile(fileMRF.getAbsolutePath());

            // Block 00

            Bitmap dstBMRF1 = Bitmap.createBitmap(dstBitmapMRF, 0, 0, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstBMRF1, fileMRF.getName().split("\\.")[0] + "0_0.jpg");
            dstBMRF1.recycle();

            // Block 01

            Bitmap dstTBMRF1 = Bitmap.createBitmap(dstBitmapMRF, 512, 0, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTBMRF1, fileMRF.getName().split("\\.")[0] + "0_1.jpg");
            dstTBMRF1.recycle();

            // Block 02

            Bitmap dstTTBMRF1 = Bitmap.createBitmap(dstBitmapMRF, 1024, 0, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTBMRF1, fileMRF.getName().split("\\.")[0] + "0_2.jpg");
            dstTTBMRF1.recycle();

            // Block 03

            Bitmap dstTTTBMRF1 = Bitmap.createBitmap(dstBitmapMRF, 1536, 0, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTTBMRF1, fileMRF.getName().split("\\.")[0] + "0_3.jpg");
            dstTTTBMRF1.recycle();

            // Block 10

            Bitmap dstBMRF2 = Bitmap.createBitmap(dstBitmapMRF, 0, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstBMRF2, fileMRF.getName().split("\\.")[0] + "1_0.jpg");
            dstBMRF2.recycle();

            // Block 11

            Bitmap dstTBMRF2 = Bitmap.createBitmap(dstBitmapMRF, 512, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTBMRF2, fileMRF.getName().split("\\.")[0] + "1_1.jpg");
            dstTBMRF2.recycle();

            // Block 12

            Bitmap dstTTBMRF2 = Bitmap.createBitmap(dstBitmapMRF, 1024, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTBMRF2, fileMRF.getName().split("\\.")[0] + "1_2.jpg");
            dstTTBMRF2.recycle();

            // Block 13

            Bitmap dstTTTBMRF2 = Bitmap.createBitmap(dstBitmapMRF, 1536, 512, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTTBMRF2, fileMRF.getName().split("\\.")[0] + "1_3.jpg");
            dstTTTBMRF2.recycle();

            // Block 20

            Bitmap dstBMRF3 = Bitmap.createBitmap(dstBitmapMRF, 0, 1024, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstBMRF3, fileMRF.getName().split("\\.")[0] + "2_0.jpg");
            dstBMRF3.recycle();

            // Block 21

            Bitmap dstTBMRF3 = Bitmap.createBitmap(dstBitmapMRF, 512, 1024, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTBMRF3, fileMRF.getName().split("\\.")[0] + "2_1.jpg");
            dstTBMRF3.recycle();

            // Block 22

            Bitmap dstTTBMRF3 = Bitmap.createBitmap(dstBitmapMRF, 1024, 1024, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTBMRF3, fileMRF.getName().split("\\.")[0] + "2_2.jpg");
            dstTTBMRF3.recycle();

            // Block 23

            Bitmap dstTTTBMRF3 = Bitmap.createBitmap(dstBitmapMRF, 1536, 1024, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTTBMRF3, fileMRF.getName().split("\\.")[0] + "2_3.jpg");
            dstTTTBMRF3.recycle();

            // Block 30

            Bitmap dstBMRF4 = Bitmap.createBitmap(dstBitmapMRF, 0, 1536, 512, 512);
            // Row 3 at y 1536 is the last that fits, since 1536 + 512 = 2048.
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstBMRF4, fileMRF.getName().split("\\.")[0] + "3_0.jpg");
            dstBMRF4.recycle();

            // Block 31

            Bitmap dstTBMRF4 = Bitmap.createBitmap(dstBitmapMRF, 512, 1536, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTBMRF4, fileMRF.getName().split("\\.")[0] + "3_1.jpg");
            dstTBMRF4.recycle();

            // Block 32

            Bitmap dstTTBMRF4 = Bitmap.createBitmap(dstBitmapMRF, 1024, 1536, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTBMRF4, fileMRF.getName().split("\\.")[0] + "3_2.jpg");
            dstTTBMRF4.recycle();

            // Block 33

            Bitmap dstTTTBMRF4 = Bitmap.createBitmap(dstBitmapMRF, 1536, 1536, 512, 512);
            FileUtils.saveToSdCardUltiRes(mContext, property + "/" + imageName + "/3", dstTTTBMRF4, fileMRF.getName().split("\\.")[0] + "3_3.jpg");
            dstTTTBMRF4.recycle();

            dstBitmapMRF.recycle();

        }


        // create config file for uploadings


        try {
            JSONObject jsonObject = new JSONObject();

            // These values mirror the layout written above: tileResolution 512 is the tile size,
            // cubeResolution 2048 the face size, maxLevel 3 the highest tile folder, and the path
            // patterns match the face-letter plus row_column names. Changing any crop size needs
            // the matching value changed here.
            jsonObject.put("hfov", 100.0);
            jsonObject.put("type", "multires");

            JSONObject jsonObjectMultiRes = new JSONObject();
            jsonObjectMultiRes.put("path", "/%l/%s%y_%x");
            jsonObjectMultiRes.put("fallbackPath", "/fallback/%s");
            jsonObjectMultiRes.put("extension", "jpg");
            jsonObjectMultiRes.put("tileResolution", 512);
            jsonObjectMultiRes.put("maxLevel", 3);
            jsonObjectMultiRes.put("cubeResolution", 2048);


            jsonObject.put("multiRes", jsonObjectMultiRes);

            final File confFolder = new File(mContext.getCacheDir() + "/" + property + "/" + imageName);

            File configFile = new File(confFolder.getAbsoluteFile(), "config.json");
            try {
                if (configFile.exists()) {
                    configFile.delete();
                }

                // FileWriter opens without append mode, so the file holds only this JSON object.
                FileWriter fileWriter = new FileWriter(configFile);
                fileWriter.append(jsonObject.toString());
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        } catch (Exception e) {
            // A config that cannot be built or written fails the task.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the main thread from onPostExecute and needs generateImages to have filled the
     * fallback, 1, 2 and 3 folders. Each file found becomes one PropertyImages row with status
     * offline, a fresh random UUID as mImageId and the level folder as mSubFolderName, each
     * committed in its own transaction.
     */
    public void createImagestoUpload(String property, String imageName) {

        final File folderFall = new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/fallback");
        for (final File fileEntry : folderFall.listFiles()) {
            PropertyImages bean = new PropertyImages();
            bean.setImageName(fileEntry.getName());
            bean.setmFolderName(imageName);
            bean.setmPropertyId(property);
            bean.setmSubFolderName("fallback");
            bean.setStatus("offline");
            bean.setmImageId(UUID.randomUUID().toString());
            mRealm.beginTransaction();
            mRealm.copyToRealmOrUpdate(bean);
            mRealm.commitTransaction();

        }

        final File folder1 = new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/1");
        for (final File fileEntry : folder1.listFiles()) {
            PropertyImages bean = new PropertyImages();
            bean.setImageName(fileEntry.getName());
            bean.setmFolderName(imageName);
            bean.setmPropertyId(property);
            bean.setmSubFolderName("1");
            bean.setStatus("offline");
            bean.setmImageId(UUID.randomUUID().toString());
            mRealm.beginTransaction();
            mRealm.copyToRealmOrUpdate(bean);
            mRealm.commitTransaction();

        }

        final File folder2 = new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/2");
        for (final File fileEntry : folder2.listFiles()) {
            PropertyImages bean = new PropertyImages();
            bean.setImageName(fileEntry.getName());
            bean.setmFolderName(imageName);
            bean.setmPropertyId(property);
            bean.setmSubFolderName("2");
            bean.setStatus("offline");
            bean.setmImageId(UUID.randomUUID().toString());
            mRealm.beginTransaction();
            mRealm.copyToRealmOrUpdate(bean);
            mRealm.commitTransaction();

        }

        final File folder3 = new File(mContext.getCacheDir() + "/" + property + "/" + imageName + "/3");
        for (final File fileEntry : folder3.listFiles()) {
            PropertyImages bean = new PropertyImages();
            bean.setImageName(fileEntry.getName());
            bean.setmFolderName(imageName);
            bean.setmPropertyId(property);
            bean.setmSubFolderName("3");
            bean.setStatus("offline");
            bean.setmImageId(UUID.randomUUID().toString());
            mRealm.beginTransaction();
            mRealm.copyToRealmOrUpdate(bean);
            mRealm.commitTransaction();

        }

        // config.json lives in the image folder itself rather than in a level folder, so it is
        // added by name with an empty mSubFolderName.
        final File folderConfig = new File(mContext.getCacheDir() + "/" + property + "/" + imageName);
        File configFile = new File(folderConfig.getAbsoluteFile(), "config.json");


        PropertyImages bean = new PropertyImages();
        bean.setImageName(configFile.getName());
        bean.setmFolderName(imageName);
        bean.setmPropertyId(property);
        bean.setmSubFolderName("");
        bean.setStatus("offline");
        bean.setmImageId(UUID.randomUUID().toString());
        mRealm.beginTransaction();
        mRealm.copyToRealmOrUpdate(bean);
        mRealm.commitTransaction();


    }
}
