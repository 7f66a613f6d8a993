/*
 * Robolectric tests, drawing with native graphics, that follow the property screens from the first
 * launch. They use helpers inherited from PropertyTestBase: launch, launchImported, row, rows,
 * fill, pick, waitFor, the server map, app, CDN, tourJson and jpeg. Each test starts
 * PropertyActivity and follows the intent each click starts by building the next activity with
 * Robolectric. It then checks the Realm contents through RealmController, the screen's views, and
 * files under the app's cache directory. waitFor polls for work that finishes later, such as image
 * loading, list reloads and publishing.
 */
package com.app.vitualtour.activity.property;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.vitualtour.JSActivity;
import com.app.vitualtour.R;
import com.app.vitualtour.activity.sitemap.SiteMapActivity;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The property jobs from the app's start, against the storage stand-in serving a tour list of two properties. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertyJobsTest extends PropertyTestBase {

    @Test
    public void firstLaunchImportsToursWithStairPairsAndFloorImages() {
        // The first launch imports the tour list held under test_user/tour.json into Realm before
        // the assertions read it.
        launchImported();
        RealmController rc = RealmController.getInstance();
        PropertyBean p1 = rc.getProperty("P1");
        assertEquals("Sea View House", p1.getmName());
        assertTrue(p1.isPaid());
        assertEquals(51.5, p1.getMlatitude(), 0);
        assertEquals(2, rc.getFloorByProp("P1").size());
        FloorBean ground = rc.getFloorById("G");
        // The floor's online image URL is built from CDN plus the property id and the image's file
        // name.
        assertEquals(CDN + "P1/ground.jpg", ground.getmOnlineImage());
        assertEquals(2, ground.getmListPoint().size());
        assertEquals("A2", ground.getmListLines().get(0).getmSecondPointId());
        PointsBean a = rc.getPointtoUpdate("A");
        // Stairs pairing is imported both ways, on the points (A to B on floor F) and on the
        // virtual tour records (A to B and B to A), while A2 keeps none.
        assertEquals("B", a.getmStrairPointId());
        assertEquals("F", a.getmConnectedFloorId());
        assertNull(rc.getPointtoUpdate("A2").getmStrairPointId());
        assertEquals("B", rc.checkVirtualTourexist("A").getmStrairPointId());
        assertEquals("A", rc.checkVirtualTourexist("B").getmStrairPointId());
        assertNull(rc.checkVirtualTourexist("A2").getmStrairPointId());
        assertEquals("G", rc.checkVirtualTourexist("A").getmFloorId());
        // The second property imports one virtual tour point.
        assertEquals(1, rc.getvirtualPoints("P2"));
        for (String path : new String[]{"P1/Photo/ground.jpg", "P1/Photo/first.jpg", "P2/Photo/lodge.jpg"}) {
            // File.length() is 0 for a missing file, so this checks that each floor photo was
            // downloaded into the cache and is not empty.
            assertTrue(path, new File(app.getCacheDir(), path).length() > 0);
        }
    }

    @Test
    public void listShowsNameAddressAndImage() {
        PropertyActivity a = launchImported();
        View row = row(a, "Park Lodge");
        assertEquals("2 Park Road", ((TextView) row.findViewById(R.id.address_tv)).getText().toString());
        assertNotNull(row(a, "Sea View House"));
        ImageView image = row.findViewById(R.id.property_iv);
        // The property image loads later, so the test waits until the row's ImageView gets a
        // drawable.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheProperty() {
        PropertyActivity a = launchImported();
        row(a, "Park Lodge").findViewById(R.id.delete_tv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to Delete Property?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Until the dialog is confirmed, P2 is still stored.
        assertNotNull(RealmController.getInstance().getProperty("P2"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, the list drops to one row and only Sea View House remains.
        waitFor(() -> rows(a).getChildCount() == 1);
        assertNull(RealmController.getInstance().getProperty("P2"));
        assertNotNull(row(a, "Sea View House"));
    }

    @Test
    public void tapOpensTheProperty() {
        PropertyActivity a = launchImported();
        row(a, "Park Lodge").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        ViewPropertyActivity v = Robolectric.buildActivity(ViewPropertyActivity.class, next).setup().get();
        assertEquals("Park Lodge", ((TextView) v.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("2 Park Road", ((EditText) v.findViewById(R.id.address_et)).getText().toString());
        // The view screen opens with the tapped property's stored fields filled in, latitude shown
        // as text "52.2".
        assertEquals("52.2", ((EditText) v.findViewById(R.id.latitude_et)).getText().toString());
    }

    @Test
    public void createPropertyStoresItAndTheListShowsIt() throws Exception {
        ActivityController<PropertyActivity> pc = launch();
        PropertyActivity a = pc.get();
        // Waits for the two imported rows so the list is loaded before the create screen is
        // opened.
        waitFor(() -> rows(a).getChildCount() == 2);
        a.findViewById(R.id.create_property_tv).performClick();
        CreatePropertyActivity c = Robolectric.buildActivity(CreatePropertyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        fill(c, "Mill Cottage", "3 Mill Lane", "50.1", "-1.5");
        pick(c);
        c.findViewById(R.id.add_property_card).performClick();
        // Saving finishes the create screen.
        assertTrue(c.isFinishing());
        List<PropertyBean> created = new ArrayList<>();
        for (PropertyBean p : RealmController.getInstance().getAllProperties()) {
            if (p.getmName().equals("Mill Cottage")) {
                created.add(p);
            }
        }
        // Exactly one stored property may carry the new name, so a save that writes twice fails
        // here.
        assertEquals(1, created.size());
        PropertyBean p = created.get(0);
        assertTrue(p.getmPropertyId().startsWith("Property"));
        assertEquals("3 Mill Lane", p.getmAddress());
        assertEquals(-1.5, p.getMlongitude(), 0);
        assertFalse(p.isPaid());
        // The picked image is copied under the cache directory, and the stored path must point to
        // a non-empty file there.
        assertTrue(p.getmImage().startsWith(app.getCacheDir().getPath()) && new File(p.getmImage()).length() > 0);
        // The list shows the new row only after the screen is paused and resumed.
        pc.pause().resume();
        waitFor(() -> row(a, "Mill Cottage") != null);
    }

    /** A picked image answered with a document content URI (no file path) is copied, stored and shown. */
    @Test
    public void createPropertyTakesAnImageGivenAsADocumentUri() throws Exception {
        ActivityController<PropertyActivity> pc = launch();
        PropertyActivity a = pc.get();
        a.findViewById(R.id.create_property_tv).performClick();
        CreatePropertyActivity c = Robolectric.buildActivity(CreatePropertyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        fill(c, "Mill Cottage", "3 Mill Lane", "50.1", "-1.5");
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        byte[] image = jpeg();
        // The shadow content resolver answers this URI with the JPEG bytes, so the image can be
        // read only through the resolver, since the URI has no file path.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(image));
        pick(c, document);
        c.findViewById(R.id.add_property_card).performClick();
        assertTrue(c.isFinishing());
        pc.pause().resume();
        waitFor(() -> row(a, "Mill Cottage") != null);
        ImageView shown = row(a, "Mill Cottage").findViewById(R.id.property_iv);
        waitFor(() -> shown.getDrawable() != null);
    }

    /** A multires tour imported at first launch is optimised and published again, to the copy dialog. */
    @Test
    public void importedMultiresTourIsOptimisedAndPublishedAgain() throws Exception {
        // Every Points and VirtualTour item on each floor of the first tour is marked isMultires
        // before the list is served.
        JSONArray tours = tourJson();
        JSONArray floors = tours.getJSONObject(0).getJSONArray("Floor");
        for (int f = 0; f < floors.length(); f++) {
            for (String list : new String[]{"Points", "VirtualTour"}) {
                JSONArray items = floors.getJSONObject(f).getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    items.getJSONObject(i).put("isMultires", true);
                }
            }
        }
        // Hall pins apart, so the page's hotspots have a direction.
        floors.getJSONObject(0).getJSONArray("Points").getJSONObject(1).put("x", 300.0);
        // The changed list replaces the served tour.json before the first launch imports it.
        server.put("test_user/tour.json", tours.toString().getBytes("UTF-8"));
        PropertyActivity a = launchImported();
        row(a, "Sea View House").performClick();
        ViewPropertyActivity v = Robolectric.buildActivity(ViewPropertyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        v.findViewById(R.id.create_tour).performClick();
        SiteMapActivity s = Robolectric.buildActivity(SiteMapActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
        s.findViewById(R.id.virtual_tour_cv).performClick();
        JSActivity tour = Robolectric.buildActivity(JSActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // Emptying tour.json after import means the final check passes only if publishing writes
        // the list again.
        server.put("test_user/tour.json", "[]".getBytes("UTF-8"));
        tour.findViewById(R.id.optimize_cv).performClick();
        // Publishing has finished once the dialog holding the copy URL field is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.copy_url_tv) != null);
        String page = new String(server.get("test_user/P1/optimized/a.html"), "UTF-8");
        // The optimised page for pin a must describe a multires panorama and carry no
        // equirectangular thumbnail.
        assertTrue(page.contains("\"type\":\"multires\"") && !page.contains("equirectangularThumbnail"));
        assertEquals("P1", new JSONArray(new String(server.get("test_user/tour.json"), "UTF-8")).getJSONObject(0).getString("mPropertyId"));
    }

    @Test
    public void mapShowsAMarkerPerProperty() {
        PropertyActivity a = launchImported();
        a.findViewById(R.id.map_tv).performClick();
        MapActivity m = Robolectric.buildActivity(MapActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        List<String> titles = new ArrayList<>();
        for (Overlay o : ((MapView) m.findViewById(R.id.map_view)).getOverlays()) {
            if (o instanceof Marker) {
                Marker marker = (Marker) o;
                // Each marker is recorded as title, snippet (the address) and latitude, in overlay
                // order.
                titles.add(marker.getTitle() + " | " + marker.getSnippet() + " | " + marker.getPosition().getLatitude());
            }
        }
        // One marker per imported property, in import order.
        assertEquals("[Sea View House | 1 High Street | 51.5, Park Lodge | 2 Park Road | 52.2]", titles.toString());
    }

    @Test
    public void editPropertySavesItsFieldsAndImage() throws Exception {
        ActivityController<PropertyActivity> pc = launch();
        PropertyActivity a = pc.get();
        // Waits for the imported rows so Park Lodge can be tapped.
        waitFor(() -> rows(a).getChildCount() == 2);
        row(a, "Park Lodge").performClick();
        ViewPropertyActivity v = Robolectric.buildActivity(ViewPropertyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        fill(v, "Park Lodge East", "4 Park Road", "52.25", "0.15");
        pick(v);
        v.findViewById(R.id.add_property_card).performClick();
        assertTrue(v.isFinishing());
        // P2 keeps its id after editing; its name, address, coordinates and image path are all
        // replaced.
        PropertyBean p = RealmController.getInstance().getProperty("P2");
        assertEquals("Park Lodge East", p.getmName());
        assertEquals("4 Park Road", p.getmAddress());
        assertEquals(52.25, p.getMlatitude(), 0);
        assertEquals(0.15, p.getMlongitude(), 0);
        assertTrue(new File(p.getmImage()).length() > 0);
        pc.pause().resume();
        waitFor(() -> row(a, "Park Lodge East") != null);
    }

    @Test
    public void createTourOpensTheSiteMap() {
        PropertyActivity a = launchImported();
        row(a, "Sea View House").performClick();
        ViewPropertyActivity v = Robolectric.buildActivity(ViewPropertyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Create tour starts the site map for this property and finishes the view screen.
        v.findViewById(R.id.create_tour).performClick();
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(SiteMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(v.isFinishing());
        SiteMapActivity s = Robolectric.buildActivity(SiteMapActivity.class, next).setup().get();
        // The site map shows the name of the property it was opened for.
        assertEquals("Sea View House", ((TextView) s.findViewById(R.id.prop_name_tv)).getText().toString());
    }
}
