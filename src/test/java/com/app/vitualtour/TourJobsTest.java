/*
 * Drives the app's tour screens end to end under Robolectric against a local storage server, then
 * checks the generated page, the Realm records and the objects the server holds. seed() must run
 * first, since it writes the property, its two floors, the pins, the lines and the stairs pair
 * into Realm that the screens read; openTour() then clicks from the property list to the tour
 * screen. waitFor() pumps the main looper and records every new or changed stored object in
 * uploads, so tests can assert the order of the publish and optimise chains. Purchases go through
 * BillingClient's test hooks, and subscribe() carries the subscription screen's result back to the
 * tour screen.
 */
package com.app.vitualtour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.app.vitualtour.activity.property.PropertyActivity;
import com.app.vitualtour.activity.property.ViewPropertyActivity;
import com.app.vitualtour.activity.sitemap.SiteMapActivity;
import com.app.vitualtour.activity.sitemap.UpdatePhotoActivity;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.PropertyImages;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HttpsRedirect;
import standin.StorageServer;

/**
 * The tour jobs from the app's start, on a two-floor property as the site map stores it:
 * Ground Floor with Hall (a1), Kitchen (a2) and Stairs (as), lines a1-a2 and a2-as; 1st Floor with
 * Landing stairs (bs, paired with as) and Bedroom (b1, still unnumbered), line bs-b1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourJobsTest {

    /**
     * First segment of every key built by key(), and of the shared tour list key USER +
     * "/tour.json".
     */
    static final String USER = "test_user";
    Context app;
    StorageServer server;
    /**
     * JUnit makes a new instance for each test method, so every test gets its own property id, and
     * with it distinct Realm records and storage keys.
     */
    String prop = "Property_" + UUID.randomUUID();
    /**
     * Unmanaged objects built in seed(); the middle-floor test appends pins to these same copies
     * and writes them again with insertOrUpdate.
     */
    FloorBean ground, first;
    PointsBean a1, a2, as, bs, b1;
    /**
     * Absolute path of the property's JPEG; its file name is the last part of the property image's
     * storage key.
     */
    String propertyImage;
    /** Stored objects in the order written (a rewritten one moves to the end). */
    final List<String> uploads = new ArrayList<>();
    /**
     * Last content hash seen for each key, so waitFor can tell an object that was rewritten from
     * one left unchanged.
     */
    final Map<String, Integer> stored = new HashMap<>();

    /**
     * Each test starts a fresh server and registers its port with HttpsRedirect before any
     * activity is built.
     */
    @Before
    public void setUp() throws Exception {
        // Clears test purchases left by an earlier test, so the paid state comes only from seed()
        // and from the test's own purchases.
        BillingClient.resetTestPurchases();
        server = new StorageServer();
        server.start();
        HttpsRedirect.install(server.port());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server even when a test fails, so the next test can start its own.
        server.stop();
    }

    /**
     * paid sets the property's isPaid, which decides whether Publish and Optimize first open the
     * subscription screen; everything is written in one transaction.
     */
    void seed(boolean paid) throws Exception {
        // Not the first launch: the list screen imports nothing.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("ACCESS_KEY_ID", "x").commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        PropertyBean p = new PropertyBean();
        p.setmPropertyId(prop);
        p.setmName("Sea View House");
        p.setmAddress("1 High Street");
        // A 64x48 image; later tests only use its file name as a storage key.
        propertyImage = jpeg(app.getCacheDir(), 64, 48);
        p.setmImage(propertyImage);
        p.setPaid(paid);
        realm.insertOrUpdate(p);
        ground = floor("Ground Floor", 1);
        first = floor("1st Floor", 2);
        // Plan coordinates used by the hotspot test: the Hall lies 100 to the left of the Kitchen
        // and the Stairs 50 below it.
        a1 = pin(ground, 1, 100, 100, "Hall", "#ff0000");
        a2 = pin(ground, 2, 200, 100, "Kitchen", "#ff0000");
        as = pin(ground, 3, 200, 150, "Stairs", "#ff09ee");
        bs = pin(first, 1, 300, 300, "Landing", "#ff09ee");
        // Order 1000 leaves the Bedroom unnumbered, so the site map has to number it.
        b1 = pin(first, 1000, 300, 400, "Bedroom", "#ff0000");
        // The pairing is set on both pins, each naming the other pin and its floor, in the same
        // way the stairs dialog pairs them.
        as.setmStrairPointId(bs.getmPointId());
        as.setmConnectedFloorId(first.getmId());
        bs.setmStrairPointId(as.getmPointId());
        bs.setmConnectedFloorId(ground.getmId());
        line(ground, a1, a2);
        line(ground, a2, as);
        line(first, bs, b1);
        // Pins and lines live in the floors' lists, so inserting the floors stores them too.
        realm.insertOrUpdate(ground);
        realm.insertOrUpdate(first);
        realm.commitTransaction();
    }

    FloorBean floor(String name, int order) throws Exception {
        // Each floor gets its own 80x60 plan image and empty RealmLists, so pin() and line() can
        // append before the floor is inserted.
        FloorBean f = new FloorBean();
        f.setmId("Floor" + UUID.randomUUID());
        f.setmName(name);
        f.setOrder(order);
        f.setmPropertyId(prop);
        f.setmFloorImage(jpeg(app.getCacheDir(), 80, 60));
        f.setmListPoint(new RealmList<>());
        f.setmListLines(new RealmList<>());
        return f;
    }

    PointsBean pin(FloorBean f, int order, float x, float y, String name, String color) throws Exception {
        PointsBean p = new PointsBean();
        p.setmPointId("Point_" + UUID.randomUUID());
        p.setmFloorId(f.getmId());
        p.setmPropertyId(prop);
        p.setX(x);
        p.setY(y);
        p.setmOrderNumber(order);
        // The photo is 256x128 (2:1) and goes under cacheDir/<property>/Photo, the folder the
        // page's panorama URLs name.
        p.setmImageURL(jpeg(new File(app.getCacheDir(), prop + "/Photo"), 256, 128));
        p.setmImageName(name);
        // The stairs colour gives type "Stairs" and the stairs flag; any other colour gives "Room"
        // and no flag.
        p.setmImageType(color.equals("#ff09ee") ? "Stairs" : "Room");
        p.setmImageColor(color);
        p.setmIsStrair(color.equals("#ff09ee"));
        // Appended to the floor's list only; the pin is stored when its floor is next inserted.
        f.getmListPoint().add(p);
        return p;
    }

    void line(FloorBean f, PointsBean from, PointsBean to) {
        // Coordinates and order numbers are copied from the two pins at creation, as PinViewLines
        // does, so a line does not follow a pin that moves later.
        LineBeans l = new LineBeans();
        l.setmLineId("Line_" + UUID.randomUUID());
        l.setmFirstPointId(from.getmPointId());
        l.setmSecondPointId(to.getmPointId());
        l.setStartX(from.getX());
        l.setStartY(from.getY());
        l.setEndX(to.getX());
        l.setEndY(to.getY());
        l.setFromOrder(from.getmOrderNumber());
        l.setToOrder(to.getmOrderNumber());
        l.setmLineColor("#000000");
        l.setmFloorId(f.getmId());
        l.setmPropertyId(prop);
        f.getmListLines().add(l);
    }

    /** A JPEG whose colour runs with its columns: (red, 128, 255 - red). */
    static String jpeg(File folder, int w, int h) throws Exception {
        folder.mkdirs();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // i % w is the pixel's column, so red depends only on the column: with w = 256, column
            // 64 gives 63, column 128 gives 127 and column 192 gives 191 after integer division.
            int red = i % w * 255 / w;
            // Green stays at 128 and blue mirrors red, so one pixel tells the column it came from.
            pixels[i] = Color.rgb(red, 128, 255 - red);
        }
        Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        File f = new File(folder, UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The absolute path is what the image fields of the beans store.
        return f.getAbsolutePath();
    }

    void idle() throws Exception {
        // A condition that already holds and a 0 ms limit give one looper pass plus the upload
        // bookkeeping; it cannot time out, since done is checked before the clock.
        waitFor(() -> true, 0);
    }

    /** Idles the main looper until done holds, noting each new stored object in upload order. */
    void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs the tasks posted to the main thread, including the callbacks of background work
            // that has finished.
            shadowOf(Looper.getMainLooper()).idle();
            for (String k : server.keys()) {
                int hash = Arrays.hashCode(server.get(k));
                Integer old = stored.put(k, hash);
                // A new key, or a key whose content hash changed, moves to the end of uploads, so
                // a rewritten object counts at its latest write.
                if (old == null || old != hash) {
                    uploads.remove(k);
                    uploads.add(k);
                }
            }
            // Checked after the bookkeeping, so uploads made just before done holds are already
            // recorded on return.
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test once the time limit has passed without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the background threads time to work between looper passes.
            Thread.sleep(20);
        }
    }

    /** Property list → the property → "create tour" → site map → "virtual tour". */
    JSActivity openTour() throws Exception {
        // Each screen is built from the intent that the previous one started, which follows the
        // app's own navigation.
        PropertyActivity list = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        idle();
        ((RecyclerView) list.findViewById(R.id.property_rv)).getChildAt(0).performClick();
        Activity view = Robolectric.buildActivity(ViewPropertyActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        view.findViewById(R.id.create_tour).performClick();
        Activity site = Robolectric.buildActivity(SiteMapActivity.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
        // Lets the site map finish its start-up work, such as numbering the unnumbered pin, before
        // the tour opens.
        idle();
        site.findViewById(R.id.virtual_tour_cv).performClick();
        JSActivity tour = Robolectric.buildActivity(JSActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
        // Lets the tour screen write its page and load it.
        idle();
        return tour;
    }

    WebView webView(JSActivity a) {
        return a.mAgentWeb.getWebCreator().getWebView();
    }

    /** The floors' JSON a page was given in place of JSON_DATA. */
    static JSONObject pageJson(byte[] html) throws Exception {
        String page = new String(html, StandardCharsets.UTF_8);
        // The JSON starts after the "var floors = " marker and runs to the first ";\n" after it;
        // it is an object keyed by floor name.
        int start = page.indexOf("var floors = ") + "var floors = ".length();
        return new JSONObject(page.substring(start, page.indexOf(";\n", start)));
    }

    JSONObject tourPage() throws Exception {
        // The locally written page, as opposed to the copy that is uploaded.
        return pageJson(Files.readAllBytes(new File(app.getCacheDir(), prop + "/tour/a.html").toPath()));
    }

    static JSONObject scene(JSONObject floors, String floor, PointsBean p) throws Exception {
        // Scenes are keyed by pin id under each floor's "scenes" object.
        return floors.getJSONObject(floor).getJSONObject("scenes").getJSONObject(p.getmPointId());
    }

    static JSONObject hotspotTo(JSONObject scene, String sceneId) throws Exception {
        // A linear search that returns null when no hotspot targets the scene; tests use the null
        // to assert that a hotspot is absent.
        JSONArray spots = scene.getJSONArray("hotSpots");
        for (int i = 0; i < spots.length(); i++) {
            if (spots.getJSONObject(i).getString("sceneId").equals(sceneId)) {
                return spots.getJSONObject(i);
            }
        }
        return null;
    }

    static VirtualTourBean tourPoint(PointsBean p) {
        // The pin's tour record, which holds its global order, its rotation and its multires flag.
        return RealmController.getInstance().checkVirtualTourexist(p.getmPointId());
    }

    /** Clicks a rotate button and answers getPushState() as the page would, on the given scene. */
    void rotate(JSActivity a, int id, String scene) {
        a.findViewById(id).performClick();
        // The click must first ask the page for its push state before anything is rotated.
        assertEquals("getPushState()", shadowOf(webView(a)).getLastEvaluatedJavascript());
        ValueCallback<String> page = shadowOf(webView(a)).getLastEvaluatedJavascriptCallback();
        // Answers with a currentScene of "<pointId>-P0.00-Y10.00-H100.00", or an empty string when
        // scene is null, which the rotate test uses for the no-scene case.
        page.onReceiveValue("{\"currentScene\":\"" + (scene == null ? "" : scene + "-P0.00-Y10.00-H100.00") + "\"}");
    }

    Dialog copyDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds copy_url_tv counts, so waitFor on it waits until a
        // whole publish or optimise chain has finished.
        return d != null && d.isShowing() && d.findViewById(R.id.copy_url_tv) != null ? d : null;
    }

    String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    String key(String rest) {
        // For example, key("a.html") gives test_user/<property id>/a.html.
        return USER + "/" + prop + "/" + rest;
    }

    /** Opens the subscription screen the tour started, taps subscribe, hands its result back. */
    SubScriptionActivity subscribe(JSActivity tour, boolean approve) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(SubScriptionActivity.class.getName(), started.intent.getComponent().getClassName());
        // The tour screen must start the subscription screen for a result, with request code 145.
        assertEquals(145, started.requestCode);
        if (approve) {
            // Approving before the screen is built lets its subscribe tap complete a purchase;
            // without approval the screen finishes with RESULT_CANCELED.
            BillingClient.approveNextTestPurchase();
        }
        SubScriptionActivity sub = Robolectric.buildActivity(SubScriptionActivity.class, started.intent).setup().get();
        idle();
        sub.findViewById(R.id.subscribe_cv).performClick();
        // Waits up to 5 s for the subscription screen to finish after the tap.
        waitFor(sub::isFinishing, 5000);
        // Delivers the subscription screen's result code and intent to the tour screen as an
        // activity result.
        shadowOf(tour).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        return sub;
    }

    /** Opening the tour writes cacheDir/<property>/tour/a.html and loads it through the asset loader. */
    @Test
    public void openingTheTourWritesAndLoadsThePage() throws Exception {
        seed(false);
        JSActivity tour = openTour();
        String url = shadowOf(webView(tour)).getLastLoadedUrl();
        // The page is loaded through the asset loader's URL rather than a file URL.
        assertEquals("https://appassets.androidplatform.net/file/tour/a.html", url);
        // The asset loader must serve exactly the bytes of the file the tour wrote.
        byte[] page = tour.assetLoader.shouldInterceptRequest(Uri.parse(url)).getData().readAllBytes();
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), prop + "/tour/a.html").toPath()), page);
        JSONObject floors = pageJson(page);
        assertEquals(2, floors.length());
        // One scene per pin of the Ground Floor: Hall, Kitchen and Stairs.
        assertEquals(3, floors.getJSONObject("Ground Floor").getJSONObject("scenes").length());
        // Panoramas are served from the Photo folder by file name through the same loader.
        assertEquals("https://appassets.androidplatform.net/file/Photo/" + new File(a1.getmImageURL()).getName(),
                scene(floors, "Ground Floor", a1).getString("panorama"));
        // The site map numbered the unnumbered Bedroom after the floor's highest number.
        assertEquals(2, scene(floors, "1st Floor", b1).getInt("order"));
    }

    /**
     * Global order: ground floor's plain pins, the stairs they lead to and that floor, the ground
     * floor's stairs last. Hotspot yaw: plan direction + 360 + rotation; pitch tilts nearer
     * neighbours down; a stairs hotspot opens its pair.
     */
    @Test
    public void pageOrdersScenesAndAimsHotspots() throws Exception {
        seed(false);
        openTour();
        JSONObject floors = tourPage();
        // Aligned with pins below: Hall 1, Kitchen 2, Stairs 5, Landing 3, Bedroom 4.
        int[] order = {1, 2, 5, 3, 4};
        PointsBean[] pins = {a1, a2, as, bs, b1};
        for (int i = 0; i < pins.length; i++) {
            assertEquals(order[i], tourPoint(pins[i]).getmGlobalOrder());
            // The first three pins belong to the Ground Floor and the rest to the 1st Floor.
            String floor = i < 3 ? "Ground Floor" : "1st Floor";
            assertEquals(order[i], scene(floors, floor, pins[i]).getInt("globalOrder"));
        }
        JSONObject kitchen = scene(floors, "Ground Floor", a2);
        // Hall lies 100 to the left (atan2 = 180), the farthest neighbour: pitch 0.
        JSONObject toHall = hotspotTo(kitchen, a1.getmPointId());
        // Worked yaw: a plan direction of 180 + 360 + a rotation of 0 gives 540.
        assertEquals(540.0, toHall.getDouble("yaw"), 1e-3);
        assertEquals(0.0, toHall.getDouble("pitch"), 1e-3);
        // The Kitchen scene's own yaw also comes out at 540 here.
        assertEquals(540.0, kitchen.getDouble("yaw"), 1e-3);
        // The stairs lie 50 below (atan2 = 90), half as far: pitch 0.5 * 25 - 25; it opens the Landing.
        assertNull(hotspotTo(kitchen, as.getmPointId()));
        JSONObject toStairs = hotspotTo(kitchen, bs.getmPointId());
        // Worked yaw: a plan direction of 90 + 360 gives 450.
        assertEquals(450.0, toStairs.getDouble("yaw"), 1e-3);
        assertEquals(-12.5, toStairs.getDouble("pitch"), 1e-3);
        // The hotspot's text is the stairs pin's name.
        assertEquals("Stairs", toStairs.getString("text"));
        // From the Bedroom, the Landing's hotspot leads down to the ground floor's stairs.
        assertNotNull(hotspotTo(scene(floors, "1st Floor", b1), as.getmPointId()));
    }

    /** On a middle floor, stairs reached from the floor below's second stairs come next in order, as the first's do. */
    @Test
    public void middleFloorStairsFromTheSecondStairsBelowComeNextInOrder() throws Exception {
        seed(false);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Adds Back stairs on the ground floor (order 4), paired with Back landing on the 1st
        // floor (order 2), and a 2nd floor whose only pin, the Attic, has no stairs.
        PointsBean gb = pin(ground, 4, 100, 150, "Back stairs", "#ff09ee");
        PointsBean bb = pin(first, 2, 350, 300, "Back landing", "#ff09ee");
        gb.setmStrairPointId(bb.getmPointId());
        gb.setmConnectedFloorId(first.getmId());
        bb.setmStrairPointId(gb.getmPointId());
        bb.setmConnectedFloorId(ground.getmId());
        FloorBean second = floor("2nd Floor", 3);
        PointsBean c1 = pin(second, 1, 100, 100, "Attic", "#ff0000");
        realm.insertOrUpdate(ground);
        realm.insertOrUpdate(first);
        realm.insertOrUpdate(second);
        realm.commitTransaction();
        openTour();
        // Hall 1, Kitchen 2, Stairs 8, Back stairs 7, Landing 3, Back landing 4, Bedroom 5, Attic
        // 6: the 1st floor comes before both ground stairs, and the unconnected Attic is still
        // numbered 6.
        int[] order = {1, 2, 8, 7, 3, 4, 5, 6};
        PointsBean[] pins = {a1, a2, as, gb, bs, bb, b1, c1};
        for (int i = 0; i < pins.length; i++) {
            assertEquals(order[i], tourPoint(pins[i]).getmGlobalOrder());
        }
    }

    /** Each rotate button turns the shown scene and rebuilds the page on it; reset sets 0. */
    @Test
    public void rotateButtonsTurnTheShownSceneAndReset() throws Exception {
        seed(false);
        JSActivity tour = openTour();
        String kitchen = a2.getmPointId();
        // Each pair is a button and the Kitchen's expected total after its click: +90 gives 90,
        // +30 gives 120, +5 gives 125, -5 gives 120, -90 gives 30, -30 gives 0, and a further -30
        // gives -30, so the total is not wrapped into 0..360.
        int[][] steps = {{R.id.right_ninty_iv, 90}, {R.id.right_thirty_iv, 120}, {R.id.right_five_iv, 125},
                {R.id.left_five_iv, 120}, {R.id.left_ninty_iv, 30}, {R.id.left_thirty_iv, 0}, {R.id.left_thirty_iv, -30}};
        for (int[] step : steps) {
            rotate(tour, step[0], kitchen);
            assertEquals(step[1], tourPoint(a2).getmRotateCount(), 1e-3);
        }
        // The rotation feeds the hotspot yaw: 540 + (-30) gives 510.
        assertEquals(540.0 - 30, hotspotTo(scene(tourPage(), "Ground Floor", a2), a1.getmPointId()).getDouble("yaw"), 1e-3);
        // The page reopens the shown scene: its push state travels base64 in the fragment.
        Uri url = Uri.parse(shadowOf(webView(tour)).getLastLoadedUrl());
        // The fragment is base64; any "#" is stripped before decoding.
        String state = new String(Base64.decode(url.getFragment().replace("#", ""), Base64.DEFAULT));
        assertTrue(state, state.contains(kitchen + "-P0.00-Y10.00"));
        // Only the scene reported as shown turns; the Hall keeps 0.
        assertEquals(0, tourPoint(a1).getmRotateCount(), 1e-3);

        rotate(tour, R.id.reset_btn, kitchen);
        assertEquals(0, tourPoint(a2).getmRotateCount(), 1e-3);
        // With no scene reported, the first scene of the first floor turns.
        rotate(tour, R.id.right_thirty_iv, null);
        // The first scene of the first floor is the Hall.
        assertEquals(30, tourPoint(a1).getmRotateCount(), 1e-3);
    }

    /** Publish (paid) uploads everything in chain order, merges the tour list, then copies the URL. */
    @Test
    public void publishUploadsEverythingThenCopiesTheUrl() throws Exception {
        // Paid, so Publish starts uploading without the subscription screen.
        seed(true);
        // A list entry for another property is stored beforehand, to check that publishing merges
        // into the list rather than replacing it.
        server.put(USER + "/tour.json", "[{\"mPropertyId\":\"Property_other\",\"Floor\":[]}]".getBytes(StandardCharsets.UTF_8));
        JSActivity tour = openTour();
        // Drops anything recorded while the screens opened, so only the publish chain is compared.
        uploads.clear();
        tour.findViewById(R.id.publish_tour_cv).performClick();
        waitFor(() -> copyDialog() != null, 60000);

        // Pending panoramas, floor plans, the page, the property image, then the merged list.
        List<String> expected = new ArrayList<>();
        // One panorama per tour record, in the order Realm's findAll returns them.
        for (VirtualTourBean t : Realm.getDefaultInstance().where(VirtualTourBean.class).findAll()) {
            expected.add(key(t.getmPointId() + ".jpg"));
        }
        String image = key(new File(propertyImage).getName());
        // Then the floor plans in floor order, the page, the property image, and last the merged
        // list.
        expected.addAll(List.of(key(ground.getmId() + ".jpg"), key(first.getmId() + ".jpg"), key("a.html"), image, USER + "/tour.json"));
        assertEquals(expected, uploads);
        // The panorama is uploaded with the photo's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(new File(a1.getmImageURL()).toPath()), server.get(key(a1.getmPointId() + ".jpg")));

        JSONObject floors = pageJson(server.get(key("a.html")));
        // The uploaded page names hosted URLs for panoramas and floor plans instead of the
        // asset-loader URLs of the local page.
        assertEquals("https://cdn.panohost.example/" + key(a1.getmPointId() + ".jpg"), scene(floors, "Ground Floor", a1).getString("panorama"));
        assertEquals("https://cdn.tourhost.example/" + key(ground.getmId() + ".jpg"), floors.getJSONObject("Ground Floor").getString("mFloorImage"));

        // This property's entry follows the entry that was already there.
        JSONObject mine = tourList().getJSONObject(1);
        assertEquals("https://cdn.tourhost.example/" + image, mine.getString("mImage"));
        JSONObject groundJson = mine.getJSONArray("Floor").getJSONObject(0);
        // The third ground point, the Stairs, keeps its pairing to the Landing in the list.
        assertEquals(bs.getmPointId(), groundJson.getJSONArray("Points").getJSONObject(2).getString("mStrairPointId"));
        assertEquals("online", groundJson.getJSONArray("VirtualTour").getJSONObject(0).getString("Status"));

        copyDialog().findViewById(R.id.copy_url_tv).performClick();
        // The copied URL is the hosted page, under the property's key.
        assertEquals("https://cdn.tourhost.example/" + key("a.html"), clipboard());
        assertEquals("URL copy to clipboard", ShadowToast.getTextOfLatestToast());

        // Republished: the online property image is kept, and the list holds the property once.
        tour.findViewById(R.id.publish_tour_cv).performClick();
        waitFor(() -> copyDialog() != null, 30000);
        JSONArray list = tourList();
        // The list still holds two entries, and this property's entry is the same JSON as after
        // the first publish.
        assertEquals(2, list.length());
        assertEquals("Property_other", list.getJSONObject(0).getString("mPropertyId"));
        assertEquals(mine.toString(), list.getJSONObject(1).toString());
    }

    /** A pin named with quotes and a dollar goes into the page literally, and its publishing reaches the copy dialog. */
    @Test
    public void pinNameWithQuotesAndDollarGoesIntoThePageLiterally() throws Exception {
        seed(true);
        // A name holding double quotes and a dollar sign, which have to reach the page's JSON text
        // as they are.
        String name = "Den \"Blue\" $2";
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(PointsBean.class).equalTo("mPointId", a1.getmPointId()).findFirst().setmImageName(name);
        realm.commitTransaction();
        JSActivity tour = openTour();
        // The Kitchen's hotspot to the Hall carries the name, in the local page.
        assertEquals(name, hotspotTo(scene(tourPage(), "Ground Floor", a2), a1.getmPointId()).getString("text"));
        tour.findViewById(R.id.publish_tour_cv).performClick();
        waitFor(() -> copyDialog() != null, 60000);
        JSONObject published = pageJson(server.get(key("a.html")));
        // The same holds in the page that was uploaded.
        assertEquals(name, hotspotTo(scene(published, "Ground Floor", a2), a1.getmPointId()).getString("text"));
    }

    JSONArray tourList() throws Exception {
        // The shared list of published tours for USER, read from the server.
        return new JSONArray(new String(server.get(USER + "/tour.json"), StandardCharsets.UTF_8));
    }

    /** Optimise (after a purchase) tiles and uploads each panorama, then the page and list; iFrame checks. */
    @Test
    public void optimiseTilesEveryPanoramaAndPublishesTheMultiresPage() throws Exception {
        seed(false);
        JSActivity tour = openTour();
        tour.findViewById(R.id.optimize_cv).performClick();
        // Unpaid, so Optimize opens the subscription screen; an approved purchase returns
        // isMultiRes true, which leads on to the optimise chain.
        assertTrue(shadowOf(subscribe(tour, true)).getResultIntent().getBooleanExtra("isMultiRes", false));
        // Tiling five panoramas can take long, hence the 600 s limit.
        waitFor(() -> copyDialog() != null, 600000);

        String[] levels = {"fallback", "1", "2", "3"};
        // Tiles per level: 6 for the fallback and for level 1 (one per cube face), 24 for level 2
        // (2x2 per face) and 96 for level 3 (4x4 per face), which adds up to 132 per pin.
        int[] tiles = {6, 6, 24, 96};
        for (PointsBean p : new PointsBean[]{a1, a2, as, bs, b1}) {
            String folder = "optimized/" + p.getmPointId() + "/";
            for (int l = 0; l < levels.length; l++) {
                // Tiles are written locally under cacheDir/<property>/<pointId>/<level> before
                // upload.
                String[] names = new File(app.getCacheDir(), prop + "/" + p.getmPointId() + "/" + levels[l]).list();
                assertEquals(levels[l], tiles[l], names.length);
                for (String tile : names) {
                    assertNotNull(server.get(key(folder + levels[l] + "/" + tile)));
                }
            }
            // No f.jpg is uploaded in the optimized folder, while config.json is.
            assertNull(server.get(key(folder + "f.jpg")));
            assertNotNull(server.get(key(folder + "config.json")));
            assertTrue(tourPoint(p).isMultires());
        }
        // Five pins times 133 online image records, against the 132 tiles per pin counted above.
        assertEquals(5 * 133, Realm.getDefaultInstance().where(PropertyImages.class).equalTo("status", "online").count());
        // Front face looks at the panorama's centre, right and left a quarter turn either way.
        assertTileColor("f", 128);
        assertTileColor("r", 191);
        assertTileColor("l", 64);

        // The optimized page is a separate object under optimized/a.html.
        JSONObject hall = scene(pageJson(server.get(key("optimized/a.html"))), "Ground Floor", a1);
        assertEquals("multires", hall.getString("type"));
        assertEquals("https://cdn.panohost.example/" + key("optimized/" + a1.getmPointId()),
                hall.getJSONObject("multiRes").getString("basePath"));
        // Entry 0, since no other property's entry was stored in this test.
        JSONObject mine = tourList().getJSONObject(0);
        assertTrue(mine.getJSONArray("Floor").getJSONObject(0).getJSONArray("Points").getJSONObject(0).getBoolean("isMultires"));

        copyDialog().findViewById(R.id.copy_iFrame_tv).performClick();
        Dialog frame = ShadowDialog.getLatestDialog();
        // The iFrame dialog validates both fields on cancel_cv, height first, and copies the
        // iframe only when both are filled.
        EditText width = frame.findViewById(R.id.width_et), height = frame.findViewById(R.id.height_et);
        width.setText("640");
        frame.findViewById(R.id.cancel_cv).performClick();
        assertEquals("Height must be entered.", ShadowToast.getTextOfLatestToast());
        width.setText("");
        height.setText("480");
        frame.findViewById(R.id.cancel_cv).performClick();
        assertEquals("Width must be entered.", ShadowToast.getTextOfLatestToast());
        width.setText("640");
        frame.findViewById(R.id.cancel_cv).performClick();
        // The iframe points at optimized/a.html under the property's key, on a different base URL
        // than the hosted CDN links.
        assertEquals("<iframe src=\"https://bucket.storage.example/" + key("optimized/a.html") + "\" width=\"640\" height=\"480\">\n"
                + "<p>Your browser does not support iframes.</p>\n</iframe>", clipboard());
    }

    /** A pin whose photo is updated goes back to not multires, so Optimize tiles it, and only it, anew. */
    @Test
    public void updatedPhotoIsTiledAnewByOptimise() throws Exception {
        seed(true);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Every pin starts as multires, so Optimize has nothing to tile until a photo changes.
        for (PointsBean p : realm.where(PointsBean.class).equalTo("mPropertyId", prop).findAll()) {
            p.setMultires(true);
        }
        realm.commitTransaction();
        openTour();
        // Opens the photo editor for the Kitchen with the extras it reads; the key "propertId" is
        // spelled as the screen expects.
        Intent edit = new Intent(app, UpdatePhotoActivity.class).putExtra("pointId", a2.getmPointId())
                .putExtra("pointName", "Kitchen").putExtra("pointImage", a2.getmImageURL()).putExtra("propertId", prop);
        UpdatePhotoActivity update = Robolectric.buildActivity(UpdatePhotoActivity.class, edit).setup().get();
        update.findViewById(R.id.update_image_cv).performClick();
        // Answers the picker the editor started with a fresh 256x128 JPEG.
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_File", jpeg(new File(app.getCacheDir(), prop + "/Photo"), 256, 128)));
        update.findViewById(R.id.save_tv).performClick();

        // A new navigation from the list, so the tour screen reads the updated pin.
        openTour().findViewById(R.id.optimize_cv).performClick();
        waitFor(() -> copyDialog() != null, 120000);
        assertTrue(tourPoint(a2).isMultires());
        // The Kitchen is tiled anew, with its 96 level-3 tiles.
        assertEquals(96, new File(app.getCacheDir(), prop + "/" + a2.getmPointId() + "/3").list().length);
        // The Hall, still multires, gets no tile folder at all.
        assertFalse(new File(app.getCacheDir(), prop + "/" + a1.getmPointId()).exists());
    }

    /** A property whose floors have no pins yet has no tour points: its farthest distance is 0 and it publishes an empty tour. */
    @Test
    public void propertyWithoutPinsPublishesAnEmptyTour() throws Exception {
        seed(true);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ground.getmListPoint().clear();
        first.getmListPoint().clear();
        realm.commitTransaction();
        JSActivity tour = openTour();
        // With no tour points the farthest distance comes out as 0.
        assertEquals(0, RealmController.getInstance().getMaxDistance(prop), 0);
        tour.findViewById(R.id.publish_tour_cv).performClick();
        waitFor(() -> copyDialog() != null, 30000);
        // The published page's floors object has no entries.
        assertEquals(0, pageJson(server.get(key("a.html"))).length());
    }

    /** Taps the button once for each key, the storage refusing it: the upload's dialog closes with a message. */
    void refuseInTurn(JSActivity tour, int button, String... keys) throws Exception {
        for (String refused : keys) {
            // Only this one key is refused for this tap, and the refusal is cleared before the
            // next key.
            server.refused.add(refused);
            // Clears the last toast, so waitFor sees only the one this tap produces.
            ShadowToast.reset();
            tour.findViewById(button).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
            // The refused key is the assertion's message, so a failure names the step.
            assertEquals(refused, "Upload failed, please try again", ShadowToast.getTextOfLatestToast());
            // The progress dialog must be closed once the upload fails.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            server.refused.clear();
        }
    }

    /** Each upload of publishing that the storage refuses ends it with a message; the next tap goes on from there. */
    @Test
    public void refusedPublishUploadsEndWithAMessage() throws Exception {
        seed(true);
        JSActivity tour = openTour();
        // One refused key from each stage, in chain order: the Hall's panorama, the Ground Floor
        // plan, the page, the property image, then the list.
        refuseInTurn(tour, R.id.publish_tour_cv, key(a1.getmPointId() + ".jpg"), key(ground.getmId() + ".jpg"), key("a.html"),
                key(new File(propertyImage).getName()), USER + "/tour.json");
        // With nothing refused, the last tap runs on to the copy dialog.
        tour.findViewById(R.id.publish_tour_cv).performClick();
        waitFor(() -> copyDialog() != null, 30000);
    }

    /** Each upload of optimising that the storage refuses ends it with a message; the next tap goes on from there. */
    @Test
    public void refusedOptimiseUploadsEndWithAMessage() throws Exception {
        seed(true);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (PointsBean p : realm.where(PointsBean.class).equalTo("mPropertyId", prop).findAll()) {
            p.setMultires(p != a1);
        }
        realm.commitTransaction();
        JSActivity tour = openTour();
        // The refused keys follow the optimise chain: the Hall's tile config, the optimized page,
        // the property image, then the list.
        refuseInTurn(tour, R.id.optimize_cv, key("optimized/" + a1.getmPointId() + "/config.json"), key("optimized/a.html"),
                key(new File(propertyImage).getName()), USER + "/tour.json");
        tour.findViewById(R.id.optimize_cv).performClick();
        waitFor(() -> copyDialog() != null, 30000);
    }

    /** The centre of a1's level-1 tile of a face has the panorama's colour there, give or take JPEG. */
    void assertTileColor(String face, int red) {
        // The level-1 tile of each face is the single tile <face>0_0.jpg.
        byte[] jpeg = server.get(key("optimized/" + a1.getmPointId() + "/1/" + face + "0_0.jpg"));
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Each channel may differ by up to 12 because of JPEG loss.
        assertEquals(red, Color.red(pixel), 12);
        assertEquals(128, Color.green(pixel), 12);
        assertEquals(255 - red, Color.blue(pixel), 12);
    }

    boolean paid() {
        // The paid flag stored on the property, which the subscription flow sets.
        return RealmController.getInstance().getProperty(prop).isPaid();
    }

    String label(Activity tour) {
        // The publish button's label, which reads "Download" after a purchase.
        return ((TextView) tour.findViewById(R.id.publish_tv)).getText().toString();
    }

    /** Unpaid, both buttons open the subscription screen, where cancelling marks nothing; a subscriber publishes. */
    @Test
    public void unpaidButtonsOpenTheSubscriptionScreenWhereCancellingMarksNothing() throws Exception {
        seed(false);
        JSActivity tour = openTour();
        tour.findViewById(R.id.optimize_cv).performClick();
        Intent optimise = shadowOf(tour).getNextStartedActivityForResult().intent;
        assertEquals(SubScriptionActivity.class.getName(), optimise.getComponent().getClassName());
        // The Optimize button asks the subscription screen for multires.
        assertTrue(optimise.getBooleanExtra("isMultiRes", false));
        tour.findViewById(R.id.publish_tour_cv).performClick();
        SubScriptionActivity sub = subscribe(tour, false);
        assertEquals(prop, sub.getIntent().getStringExtra("PropertyID"));
        // The Publish button asks for no multires; the default of true makes a missing extra fail
        // the check.
        assertFalse(sub.getIntent().getBooleanExtra("isMultiRes", true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sub).getResultCode());
        idle();
        assertFalse(paid());
        assertFalse(label(tour).equals("Download"));
        // Cancelling uploads nothing.
        assertTrue(server.keys().isEmpty());

        // Adds an existing subscription, so a tour screen built afterwards counts as subscribed.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, SubScriptionActivity.SUBSCRIPTION_ID);
        // A new tour screen from the same intent reads the subscription at start and publishes
        // without the subscription screen.
        JSActivity subscribed = Robolectric.buildActivity(JSActivity.class, tour.getIntent()).setup().get();
        idle();
        subscribed.findViewById(R.id.publish_tour_cv).performClick();
        // The whole chain ends here, so none of its uploads answers into the next test.
        waitFor(() -> copyDialog() != null, 60000);
        assertNotNull(server.get(key(a1.getmPointId() + ".jpg")));
    }

    /** A purchase marks the property paid and returns RESULT_OK; the tour screen then publishes. */
    @Test
    public void purchaseMarksPaidAndResumesPublishing() throws Exception {
        seed(false);
        JSActivity tour = openTour();
        tour.findViewById(R.id.publish_tour_cv).performClick();
        SubScriptionActivity sub = subscribe(tour, true);
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        // A publish purchase returns no multires request.
        assertFalse(shadowOf(sub).getResultIntent().getBooleanExtra("isMultiRes", true));
        assertTrue(paid());
        assertEquals("Download", label(tour));
        waitFor(() -> copyDialog() != null, 60000);
        assertNotNull(server.get(key("a.html")));
        // Publishing after the purchase uploads nothing under optimized/.
        assertTrue(server.keys().stream().noneMatch(k -> k.contains("/optimized/")));
    }
}
