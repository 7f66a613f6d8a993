/*
 * Checks the property screens against the storage server and HTTPS redirect set up by
 * PropertyTestBase. It covers the first-launch tour import, how list rows bind images, the
 * GetImages download chain and the checks on the property forms. Each test starts the launcher
 * activity through launch or launchImported, turns the main looper with waitFor, and reads results
 * back through RealmController and the RecyclerView that rows returns. AsyncTask work either runs
 * freely or is held in a PausedExecutorService, so each queued task can be stepped and checked in
 * turn.
 */
package com.app.vitualtour.activity.property;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.vitualtour.R;
import com.app.vitualtour.async.GetImages;
import com.app.vitualtour.model.ImageDownloadBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import standin.HttpsRedirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the property jobs rest on: what the import takes and leaves, the image chain, the form checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertyRulesTest extends PropertyTestBase {

    @Test
    public void missingOrEmptyTourListImportsNothing() throws Exception {
        // Three cases share one test. A user with no list on the server, a list of zero bytes, and
        // a JSON array with no entries. The two test_user cases overwrite the full list that the
        // base class published before the test.
        String[] cases = {"nobody", "test_user", "test_user"};
        byte[][] lists = {null, new byte[0], "[]".getBytes()};
        for (int i = 0; i < cases.length; i++) {
            // clear() drops the user id left by the previous case before setting the new one.
            // commit writes synchronously, so the launch below already sees it.
            app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().putString("User_id", cases[i]).commit();
            // A null entry leaves the server with no list for that user.
            if (lists[i] != null) {
                server.put("test_user/tour.json", lists[i]);
            }
            PropertyActivity a = launch().get();
            // The import attempt counts as over once the latest dialog is hidden, whether it
            // succeeded or not.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Realm persists across iterations, so each case also proves the earlier cases stored
            // nothing.
            assertEquals(0, RealmController.getInstance().getAllProperties().size());
            assertEquals(0, rows(a).getChildCount());
            assertFalse(a.prgDialog.isShowing());
        }
    }

    @Test
    public void storedPropertyIsLeftAsItIsAndLaterLaunchesDoNotFetch() throws Exception {
        // P1 is stored before the first launch, with values that differ from the list's P1 and an
        // image path that does not exist.
        PropertyBean mine = new PropertyBean();
        mine.setmPropertyId("P1");
        mine.setmName("My Own Name");
        mine.setmAddress("Here");
        mine.setmImage("/nowhere.jpg");
        Realm realm = RealmController.with(app).getRealm();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(mine);
        realm.commitTransaction();
        // launchImported waits for the import to finish. The stored P1 must keep its name, gain no
        // floors and get no photo folder, while P2 comes from the list.
        launchImported();
        assertEquals("My Own Name", RealmController.getInstance().getProperty("P1").getmName());
        assertEquals(0, RealmController.getInstance().getFloorByPropSitemap("P1").size());
        assertFalse(new File(app.getCacheDir(), "P1/Photo").exists());
        assertEquals("Park Lodge", RealmController.getInstance().getProperty("P2").getmName());

        // Deleting P2 and launching again shows whether the import runs a second time, since a
        // fetch would bring P2 back.
        realm.beginTransaction();
        RealmController.getInstance().getProperty("P2").deleteFromRealm();
        realm.commitTransaction();
        // With the executor paused, any fetch the second launch starts stays queued, where
        // hasQueuedTasks sees it.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        PropertyActivity again = launch().get();
        assertFalse("no second fetch", background.hasQueuedTasks());
        assertNull(RealmController.getInstance().getProperty("P2"));
        // Only the stored P1 is left as a row.
        assertEquals(1, rows(again).getChildCount());
    }

    @Test
    public void failedFirstFetchIsTriedAgainAtTheNextLaunch() throws Exception {
        // No clear() here, so only the user id changes. The server has no list under "later", so
        // the first attempt fails.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("User_id", "later").commit();
        launch();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(RealmController.getInstance().getProperty("P2"));
        // The list is published only after the failed attempt, so P2 can appear only through a
        // fetch on the second launch.
        server.put("later/tour.json", tourJson().toString().getBytes("UTF-8"));
        launch();
        // If the second launch does not fetch again, waitFor fails after its 20 s limit.
        waitFor(() -> RealmController.getInstance().getProperty("P2") != null);
    }

    /** A row bound again before its remote image arrives shows only the image of its latest binding. */
    @Test
    public void reboundRowShowsTheImageOfItsLatestBindingOnly() throws Exception {
        PropertyActivity a = launchImported();
        // P2 gets a local file path, so its image loads without any request.
        File blue = new File(app.getCacheDir(), "blue.png");
        java.nio.file.Files.write(blue.toPath(), png(Color.BLUE));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // P1 gets a remote address. Its request will reach the held socket below and get no answer
        // until the test replies.
        RealmController.getInstance().getProperty("P1").setmImage(CDN + "P1/late.png");
        RealmController.getInstance().getProperty("P2").setmImage(blue.getPath());
        realm.commitTransaction();
        // The adapter's order is not assumed. With exactly two properties, P2 sits at 1 - p1.
        int p1 = RealmController.getInstance().getAllProperties().indexOf(RealmController.getInstance().getProperty("P1"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows(a).getAdapter();
        RecyclerView.ViewHolder row = rows(a).findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder other = rows(a).findViewHolderForAdapterPosition(1);
        byte[] red = png(Color.RED);
        // The loopback socket on a free port, with a backlog of 1, accepts the pending request
        // only when the test calls accept. HttpsRedirect is pointed at it in place of the storage
        // server.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpsRedirect.install(held.getLocalPort());
            // The same holder is bound to P1, whose download is left pending, and right away bound
            // again to P2, whose local blue image loads.
            adapter.onBindViewHolder(row, p1);
            adapter.onBindViewHolder(row, 1 - p1);
            waitFor(() -> pixel(row) == Color.BLUE);
            // Binding the other holder to P1 gives the pending remote image a current target.
            adapter.onBindViewHolder(other, p1);
            // The remote image, held back until now, arrives for both bindings of P1.
            try (Socket s = held.accept()) {
                // Reads the request head up to the empty line that ends it. The content of the
                // request is ignored.
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!request.readLine().isEmpty()) {
                }
                // Content-Length and Connection: close let the client read exactly the PNG bytes
                // and then see the end of the stream.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + red.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                s.getOutputStream().write(red);
                // The other holder turning red shows the remote image has been delivered to the
                // bindings of P1.
                waitFor(() -> pixel(other) == Color.RED);
            }
        }
        // The first holder still shows blue, so the late P1 result did not overwrite its later
        // binding to P2.
        assertEquals(Color.BLUE, pixel(row));
    }

    /**
     * Builds an 8x6 PNG filled with one colour. java.awt.Color(int) takes the low 24 bits as RGB,
     * so Color.BLUE (0xFF0000FF) fills with 0x0000FF. The alpha comes back as FF when Android
     * decodes the opaque PNG.
     */
    static byte[] png(int color) throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(color));
        g.fillRect(0, 0, 8, 6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Returns the colour at (1, 1) of the row's image, or 0 when no bitmap is shown yet. 0 can
     * never equal BLUE or RED, whose alpha is FF, so a waitFor on this value keeps polling until a
     * bitmap really arrives.
     */
    static int pixel(RecyclerView.ViewHolder row) {
        ImageView image = row.itemView.findViewById(R.id.property_iv);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) : 0;
    }

    @Test
    public void getImagesSavesEachFloorImageInTurnAndClosesTheDialog() {
        // Downloads run on this paused executor, so each one runs only when runNext is called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ImageDownloadBean> list = new ArrayList<>();
        // The server serves P1/ground.jpg and P2/lodge.jpg. P1/missing.jpg was never put there, so
        // its download fails.
        for (String url : new String[]{"P1/ground.jpg", "P1/missing.jpg", "P2/lodge.jpg"}) {
            ImageDownloadBean bean = new ImageDownloadBean();
            bean.setImageURL(CDN + url);
            // The first two characters of each key give the property id, "P1" or "P2", which names
            // the folder the file is saved in.
            bean.setPropertyId(url.substring(0, 2));
            list.add(bean);
        }
        ProgressDialog dialog = new ProgressDialog(host);
        dialog.show();
        // Index 0 starts the chain at the first entry of the list.
        new GetImages(host, list, 0, dialog).execute();
        File ground = new File(app.getCacheDir(), "P1/Photo/ground.jpg");
        File lodge = new File(app.getCacheDir(), "P2/Photo/lodge.jpg");
        // Trace: at i=0, ground.jpg is not written until the main looper idles. At i=1, the
        // missing image writes nothing. At i=2, lodge.jpg appears on the idle and the dialog
        // closes. The empty queue after each step shows the next download is queued only after the
        // previous one is handled.
        for (int i = 0; i < 3; i++) {
            assertTrue(background.runNext());
            assertFalse("one download at a time", background.hasQueuedTasks());
            assertEquals(i > 0, ground.exists());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i == 2, lodge.exists());
            assertEquals(i < 2, dialog.isShowing());
        }
        // Both saved files hold bytes, not empty placeholders.
        assertTrue(ground.length() > 0 && lodge.length() > 0);
        assertFalse(new File(app.getCacheDir(), "P1/Photo/missing.jpg").exists());
    }

    @Test
    public void emptyFieldsAnswerWithTheirMessagesAndSaveNothing() throws Exception {
        PropertyActivity a = launchImported();
        row(a, "Park Lodge").performClick();
        // Tapping the Park Lodge row starts the view screen, which is built from the intent that
        // tap produced.
        Activity view = Robolectric.buildActivity(ViewPropertyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.create_property_tv).performClick();
        Activity create = Robolectric.buildActivity(CreatePropertyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // messages and fields line up by index, so field i blank must raise message i.
        String[] messages = {"Property name must be entered.", "Property address must be entered.",
                "Latitude must be entered.", "Longitude must be entered."};
        int[] fields = {R.id.name_et, R.id.address_et, R.id.latitude_et, R.id.longitude_et};
        for (Activity form : new Activity[]{view, create}) {
            for (int i = 0; i < fields.length; i++) {
                // All four fields are filled again each round, so only field i is blank. Two
                // spaces must count as empty.
                fill(form, "New Name", "New Address", "1.0", "2.0");
                ((EditText) form.findViewById(fields[i])).setText("  ");
                form.findViewById(R.id.add_property_card).performClick();
                assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
                assertFalse(form.isFinishing());
            }
        }
        // On the create form, valid fields alone are not enough until an image is picked.
        fill(create, "New Name", "New Address", "1.0", "2.0");
        create.findViewById(R.id.add_property_card).performClick();
        assertEquals("Property image must be selected.", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // No form wrote anything. There are still two properties, and P2 keeps the values from the
        // list.
        assertEquals(2, RealmController.getInstance().getAllProperties().size());
        PropertyBean p2 = RealmController.getInstance().getProperty("P2");
        assertEquals("Park Lodge", p2.getmName());
        assertEquals("2 Park Road", p2.getmAddress());
        assertEquals(52.2, p2.getMlatitude(), 0);
        assertEquals(0.1, p2.getMlongitude(), 0);
        // With an image picked, the create form gets past the image check to the number check.
        pick(create);
        for (Activity form : new Activity[]{view, create}) {
            // "-" and "." are not numbers, so both forms must stop there without leaving a Realm
            // transaction open.
            fill(form, "New Name", "New Address", "-", ".");
            form.findViewById(R.id.add_property_card).performClick();
            assertEquals("Latitude and longitude must be numbers.", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
            assertFalse(Realm.getDefaultInstance().isInTransaction());
        }
        // p2 is a live Realm object, so this reads its current stored name, not a copy.
        assertEquals("Park Lodge", p2.getmName());
    }
}
