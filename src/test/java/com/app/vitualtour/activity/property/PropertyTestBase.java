/*
 * Sets up the property tests. Before each test it starts a StorageServer, routes HTTPS to its port
 * through HttpsRedirect, and publishes test_user's tour list along with one small JPEG for each
 * property and floor image the list names; after each test it stops the server. tourJson,
 * property, floor and point build the list's JSON. The other helpers start the launcher activity,
 * turn the main looper until a condition holds, find list rows, and fill or pick on the property
 * forms.
 */
package com.app.vitualtour.activity.property;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.vitualtour.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.HttpsRedirect;
import standin.StorageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Storage stand-in with a published tour list of two properties, and the app's start. */
public abstract class PropertyTestBase {
    /**
     * The image address prefix the list uses. Its path after the host matches the "test_user/"
     * keys stored on the server.
     */
    static final String CDN = "https://cdn.panorama-host.example/test_user/";
    StorageServer server;
    Application app;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StorageServer();
        server.start();
        // The redirect is installed before any content is published, so every HTTPS request in the
        // test reaches this server.
        HttpsRedirect.install(server.port());
        server.put("test_user/tour.json", tourJson().toString().getBytes("UTF-8"));
        // These five keys are the three floor images, named from each floor's lowercased name, and
        // the two property images. Point images such as P1/A.jpg are not served.
        for (String key : new String[]{"P1/ground.jpg", "P1/first.jpg", "P2/lodge.jpg", "P1/house.jpg", "P2/house.jpg"}) {
            server.put("test_user/" + key, jpeg());
        }
    }

    @After
    public void stop() {
        // Stops the server so the next test starts a fresh one.
        server.stop();
    }

    /** Two properties as JSActivity.createJSON writes them; P1's floors are joined by stairs A and B. */
    static JSONArray tourJson() throws Exception {
        // P1 is paid and has two floors. G holds stairs point A, paired with B on F, and plain
        // point A2, with line L1 drawn from A to A2. F holds B, paired back with A on G.
        JSONObject p1 = property("P1", "Sea View House", "1 High Street", 51.5, -0.12, true,
                floor("G", "P1", "Ground", 1, new JSONObject[]{point("A", "G", "P1", "B", "F"), point("A2", "G", "P1", null, null)},
                        new JSONObject[]{new JSONObject().put("mLineId", "L1").put("mPropertyId", "P1").put("mFloorId", "G")
                                .put("startX", 10.0).put("startY", 20.0).put("endX", 30.0).put("endY", 40.0).put("toOrder", 2)
                                .put("fromOrder", 1).put("mLineColor", "#000000").put("mFirstPointId", "A").put("mSecondPointId", "A2")}),
                floor("F", "P1", "First", 2, new JSONObject[]{point("B", "F", "P1", "A", "G")}, new JSONObject[0]));
        // P2 is unpaid and has one floor, with one plain point.
        JSONObject p2 = property("P2", "Park Lodge", "2 Park Road", 52.2, 0.1, false,
                floor("L", "P2", "Lodge", 1, new JSONObject[]{point("C", "L", "P2", null, null)}, new JSONObject[0]));
        return new JSONArray().put(p1).put(p2);
    }

    /**
     * Each property's image is its id followed by "/house.jpg" under CDN, one of the served keys.
     * The varargs floors become the "Floor" array.
     */
    static JSONObject property(String id, String name, String address, double lat, double lng, boolean paid,
                               JSONObject... floors) throws Exception {
        return new JSONObject().put("mPropertyId", id).put("mName", name).put("mAddress", address).put("mlatitude", lat)
                .put("mlongitude", lng).put("mImage", CDN + id + "/house.jpg").put("isPaid", paid).put("Floor", new JSONArray(floors));
    }

    /**
     * Besides the points, each floor gets a VirtualTour entry for every point. The entry has the
     * same id, fixed position and angle values, status "online", and a copy of the point's image
     * and stairs fields.
     */
    static JSONObject floor(String id, String prop, String name, int order, JSONObject[] points, JSONObject[] lines) throws Exception {
        JSONArray tour = new JSONArray();
        for (JSONObject p : points) {
            // opt is needed for mStrairPointId because org.json drops a key that is put with null,
            // so a plain point has no such key and get would throw.
            tour.put(new JSONObject().put("mPointId", p.get("mPointId")).put("mPropertyId", prop).put("x", 0.5).put("y", 0.25)
                    .put("OffsetX", 1.0).put("OffsetY", 2.0).put("Pitch", 3.0).put("PitchRadians", 0.05).put("Distance", 4.0)
                    .put("Angle", 5.0).put("Yaw", 6.0).put("YawRadians", 0.1).put("mImageURL", p.get("mImageURL"))
                    .put("mImageName", p.get("mImageName")).put("Status", "online").put("mRotateCount", 0)
                    .put("mIsStrair", p.get("mIsStrair")).put("mStrairPointId", p.opt("mStrairPointId"))
                    .put("mFloorId", id).put("isMultires", false));
        }
        // The floor image path uses the lowercased floor name: "Ground" under P1 gives
        // P1/ground.jpg, which is served.
        return new JSONObject().put("mId", id).put("mName", name).put("mPropertyId", prop)
                .put("mFloorImage", CDN + prop + "/" + name.toLowerCase() + ".jpg").put("order", order)
                .put("Points", new JSONArray(points)).put("Lines", new JSONArray(lines)).put("VirtualTour", tour);
    }

    /** A point; pair and pairFloor null for a point that is not a stairs pin (createJSON then leaves both keys out). */
    static JSONObject point(String id, String floor, String prop, String pair, String pairFloor) throws Exception {
        // A point with a pair is typed "Stairs" with colour #ff09ee. One without a pair is "Room"
        // with #ff0000.
        return new JSONObject().put("mPointId", id).put("mFloorId", floor).put("mPropertyId", prop).put("x", 100.0)
                .put("y", 200.0).put("mOrderNumber", 1).put("mImageURL", CDN + prop + "/" + id + ".jpg")
                .put("mImageName", id + ".jpg").put("mImageType", pair != null ? "Stairs" : "Room")
                .put("mImageColor", pair != null ? "#ff09ee" : "#ff0000").put("mIsSelected", false)
                .put("mIsStrair", pair != null).put("mStrairPointId", pair).put("mConnectedFloorId", pairFloor)
                .put("isMultires", false);
    }

    /**
     * A new TYPE_INT_RGB image starts all zero, so this is an 8x6 black JPEG.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The launcher activity, set up as the system starts it. */
    ActivityController<PropertyActivity> launch() {
        // The intent comes from the package manager's launch entry, so the activity starts as it
        // would from the home screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(PropertyActivity.class, intent).setup();
    }

    /** Starts the app and waits until the first launch has imported the tours and saved the floor images. */
    PropertyActivity launchImported() {
        // launch() has already run setup, so the import is in progress here.
        PropertyActivity a = launch().get();
        File last = new File(app.getCacheDir(), "P2/Photo/lodge.jpg");
        // lodge.jpg is the last floor image in the list. All three parts must hold, so the floor
        // images are saved, the dialog is closed and both rows are laid out.
        waitFor(() -> last.exists() && !a.prgDialog.isShowing() && rows(a).getChildCount() == 2);
        return a;
    }

    /**
     * Polls for up to 20000 ms. Between checks it runs all due main-looper work and sleeps 20 ms,
     * so background threads can make progress. On timeout it fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static RecyclerView rows(PropertyActivity a) {
        return a.findViewById(R.id.property_rv);
    }

    /** The list row whose name reads name. */
    static View row(PropertyActivity a, String name) {
        RecyclerView rv = rows(a);
        // Only children currently laid out are searched. Returns null when none has that name.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.name_tv)).getText().toString().equals(name)) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** A small JPEG in the cache, as a picked gallery file. */
    File pickedFile() throws Exception {
        // Uses the same file name on every call, so each call overwrites the previous pick.
        File f = new File(app.getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(f.toPath(), jpeg());
        return f;
    }

    static void fill(Activity a, String name, String address, String lat, String lng) {
        ((EditText) a.findViewById(R.id.name_et)).setText(name);
        ((EditText) a.findViewById(R.id.address_et)).setText(address);
        ((EditText) a.findViewById(R.id.latitude_et)).setText(lat);
        ((EditText) a.findViewById(R.id.longitude_et)).setText(lng);
    }

    /** Taps the image, grants storage and answers the picker with a file:// JPEG. */
    void pick(Activity a) throws Exception {
        pick(a, Uri.fromFile(pickedFile()));
    }

    /** Taps the image, grants storage and answers the picker with the given item. */
    void pick(Activity a, Uri picked) {
        // Permissions are granted before the tap, so the tap can go straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.property_iv).performClick();
        // The picker must have been started for a result, or there is no intent to answer here.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked item comes back as the result's data address.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }
}
