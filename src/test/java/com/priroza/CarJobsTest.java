/*
 * Drives the driver's car screens of MainActivity against the backend replacement. Each test first
 * creates and logs in a driver through logsIn, which sets main. It then reaches the profile's cars
 * tab or option screens by clicking through the drawer and acts on their views. Every check is
 * made twice: once on what the screen lists and once on what the server now holds, read through
 * taxis() or profile(). Camera and storage permissions are granted before each test for the photo
 * steps.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.AddNewCarsFragment;
import com.priroza.fragment.ChangeTaxiFragment;
import com.priroza.fragment.ChangeTaxiOptions2Fragment;
import com.priroza.fragment.ChangeTaxiOptionsFragment;
import com.priroza.fragment.ProfileCarTabFragment;
import com.priroza.fragment.ProfileFragmentMain;
import com.priroza.fragment.ProfileTabFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The driver's cars: list, add, delete, photos, options and the current car. */
public class CarJobsTest extends DrawerHarness {

    /**
     * Set by logsIn and read by every helper and assertion, so it stays null until logsIn runs in
     * the test.
     */
    private MainActivity main;

    /**
     * Runs before every test and marks both permissions as already held on the application's
     * shadow.
     */
    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** A driver with the sign-up's car and, when asked, a second one, logged in. */
    private void logsIn(boolean secondCar) throws Exception {
        driver();
        // The second car is added straight on the server before logIn, so the app sees two cars
        // from its first screen.
        if (secondCar) {
            call("api/driver/add-taxi", auth, "Taxi[type]", "Hatch Onix", "Taxi[license_plate]", "XYZ 9876");
        }
        main = logIn(EMAIL, PASS);
    }

    /** The cars tab of the profile. */
    private ExpandableListView carsTab() {
        // The profile comes from the drawer item, is switched to its car tab, and the list is dug
        // out of the nested ProfileCarTabFragment.
        Fragment profile = drawer(main, R.id.myProfileTextCTV);
        click(profile.getView(), R.id.carLL);
        return (ExpandableListView) child(profile, ProfileCarTabFragment.class).getView().findViewById(R.id.carsLV);
    }

    /**
     * Joins the texts of every group row, each built by getGroupView with no convert view. The
     * result therefore follows the adapter's data, not what is laid out on screen. One car gives
     * "Car 1\nSedan\nABC 1234\n", and an empty adapter gives "".
     */
    private static String cars(ExpandableListView list) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        String s = "";
        for (int i = 0; i < a.getGroupCount(); i++) {
            s += texts(a.getGroupView(i, false, null, list));
        }
        return s;
    }

    /**
     * The driver's cars as the server's profile lists them under taxiDatas, used to check what
     * really reached the backend.
     */
    private JSONArray taxis() throws Exception {
        return profile().getJSONArray("taxiDatas");
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void carsAreListedAndOneAddedWithItsTwoPhotos() throws Exception {
        logsIn(false);
        ExpandableListView list = carsTab();
        assertEquals("Car 1\nSedan\nABC 1234\n", cars(list));
        View only = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // With a single car its row keeps the delete icon hidden.
        assertEquals(View.GONE, only.findViewById(R.id.delete1IV).getVisibility());

        click(list.getRootView(), R.id.addCarBT);
        Fragment add = shown(main);
        assertTrue(add instanceof AddNewCarsFragment);
        View form = add.getView();
        type(form, R.id.vehicletypeET, "Hatch");
        type(form, R.id.carModelET, "Onix");
        type(form, R.id.letterLicenseplateET, "XYZ");
        type(form, R.id.licenseplateET, "9876");
        click(form, R.id.continueBT);
        assertEquals(main.getString(R.string.please_eselct_image), toast());
        click(form, R.id.addImageIB);
        pickImage(main);
        click(form, R.id.continueBT);
        // One photo is not enough: the same toast comes back, and the server still lists only the
        // sign-up car, so both photos are required.
        assertEquals(main.getString(R.string.please_eselct_image), toast());
        assertEquals(1, taxis().length());

        click(form, R.id.addStampImageIB);
        pickImage(main);
        click(form, R.id.continueBT);
        // Index 1 is the new car; both image URLs point into the backend replacement's files/
        // path.
        JSONObject added = taxis().getJSONObject(1);
        assertEquals("Hatch Onix", added.getString("type"));
        assertEquals("XYZ 9876", added.getString("license_plate"));
        assertTrue(added.getString("image_file").startsWith(server.baseUrl() + "files/"));
        assertTrue(added.getString("stamp_image").startsWith(server.baseUrl() + "files/"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);
        // After saving, the app shows a new profile fragment, so the list is looked up again
        // rather than reused.
        list = (ExpandableListView) child(shown(main), ProfileCarTabFragment.class).getView().findViewById(R.id.carsLV);
        assertEquals("Car 1\nSedan\nABC 1234\nCar 2\nHatch Onix\nXYZ 9876\n", cars(list));
    }

    @Test
    public void carsAreFetchedAgainFromTheServer() throws Exception {
        logsIn(false);
        ExpandableListView list = carsTab();
        // The car is added behind the app's back; setCarData refetches, so the same list view and
        // the stored profile both end up with two cars.
        call("api/driver/add-taxi", auth, "Taxi[type]", "Hatch Onix", "Taxi[license_plate]", "XYZ 9876");
        child(shown(main), ProfileCarTabFragment.class).setCarData();
        settle();
        assertEquals("Car 1\nSedan\nABC 1234\nCar 2\nHatch Onix\nXYZ 9876\n", cars(list));
        assertEquals(2, main.getUserProfileDataFromPrefStore().taxiDatas.size());
    }

    @Test
    public void carPhotosAreReplacedAndACarDeleted() throws Exception {
        logsIn(true);
        ExpandableListView list = carsTab();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        JSONObject before = taxis().getJSONObject(1);
        // Child 0 of group 1 is the second car's photo row; tapping each update icon and picking
        // an image replaces that image on the server.
        View photos = a.getChildView(1, 0, true, null, list);
        click(photos, R.id.carDocUpdateIV);
        pickImage(main);
        click(photos, R.id.stampUpdateIV);
        pickImage(main);
        JSONObject after = taxis().getJSONObject(1);
        assertNotEquals(before.getString("image_file"), after.getString("image_file"));
        assertNotEquals(before.getString("stamp_image"), after.getString("stamp_image"));
        assertTrue(after.getString("stamp_image").startsWith(server.baseUrl() + "files/"));
        assertEquals(after.getString("stamp_image"), main.getUserProfileDataFromPrefStore().taxiDatas.get(1).stamp_image);

        // a document picked offline for the first car is not sent later, in place of the second car's stamp
        online(false);
        click(a.getChildView(0, 0, true, null, list), R.id.carDocUpdateIV);
        pickImage(main);
        online(true);
        click(photos, R.id.stampUpdateIV);
        pickImage(main);
        JSONObject last = taxis().getJSONObject(1);
        // Compared with after, not before: image_file must be unchanged since the last online
        // upload, while stamp_image has moved on.
        assertEquals(after.getString("image_file"), last.getString("image_file"));
        assertNotEquals(after.getString("stamp_image"), last.getString("stamp_image"));

        View second = a.getGroupView(1, false, null, list);
        // With two cars the delete icon shows; deleting the second leaves one car on the server
        // and a rebuilt list with only Car 1.
        assertEquals(View.VISIBLE, second.findViewById(R.id.delete1IV).getVisibility());
        click(second, R.id.delete1IV);
        assertEquals("Car deleted", toast());
        assertEquals(1, taxis().length());
        list = (ExpandableListView) child(shown(main), ProfileCarTabFragment.class).getView().findViewById(R.id.carsLV);
        assertEquals("Car 1\nSedan\nABC 1234\n", cars(list));
    }

    @Test
    public void carOptionsAreChanged() throws Exception {
        logsIn(false);
        Fragment profile = drawer(main, R.id.myProfileTextCTV);
        // Car options open from the profile's own tab; tapping the first car type leads to the
        // checkbox screen.
        click(child(profile, ProfileTabFragment.class).getView(), R.id.carOptionsTV);
        assertTrue(shown(main) instanceof ChangeTaxiOptionsFragment);
        ListView cars = (ListView) shown(main).getView().findViewById(R.id.carTypesLV);
        // The item click gets a row view built by the adapter, at position 0 with id 0.
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        settle();
        Fragment options = shown(main);
        assertTrue(options instanceof ChangeTaxiOptions2Fragment);
        View v = options.getView();
        // The sign-up car starts with every option off; ticking ac and pets reveals confirm.
        assertTrue(!((CheckBox) v.findViewById(R.id.acCB)).isChecked());
        click(v, R.id.acCB);
        click(v, R.id.petsCB);
        assertEquals(View.VISIBLE, v.findViewById(R.id.confirmBT).getVisibility());
        click(v, R.id.confirmBT);
        // Confirm saves the options as 0/1 flags: have_ac and carry_pets are 1, and the three
        // untouched flags sum to 0.
        JSONObject taxi = taxis().getJSONObject(0);
        assertEquals(1, taxi.getInt("have_ac"));
        assertEquals(1, taxi.getInt("carry_pets"));
        assertEquals(0, taxi.getInt("is_mini") + taxi.getInt("is_sedan") + taxi.getInt("carry_needs"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);

        // Opened again it shows them; undoing a change leaves only cancel.
        click(child(shown(main), ProfileTabFragment.class).getView(), R.id.carOptionsTV);
        cars = (ListView) shown(main).getView().findViewById(R.id.carTypesLV);
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        settle();
        v = shown(main).getView();
        assertTrue(((CheckBox) v.findViewById(R.id.acCB)).isChecked() && ((CheckBox) v.findViewById(R.id.petsCB)).isChecked());
        // Ticking and unticking trunk returns to the saved state, so confirm hides and cancel
        // stays.
        click(v, R.id.trunkCB);
        click(v, R.id.trunkCB);
        assertEquals(View.GONE, v.findViewById(R.id.confirmBT).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cancelBT).getVisibility());
    }

    @Test
    public void currentCarIsSetFromTheDrawer() throws Exception {
        logsIn(true);
        // The drawer header shows the current car as "type | plate".
        TextView car = (TextView) main.findViewById(R.id.cartypeTV);
        assertEquals("Sedan | ABC 1234", car.getText().toString());
        Fragment change = drawer(main, R.id.changeCarIV);
        assertTrue(change instanceof ChangeTaxiFragment);
        ListView list = (ListView) change.getView().findViewById(R.id.carLV);
        // Row 0 starts marked; tapping row 1 makes Hatch Onix the server's current_taxi, updates
        // the header and moves the mark.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.selectedIV).getVisibility());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        settle();
        assertEquals("Hatch Onix", profile().getJSONObject("current_taxi").getString("type"));
        assertEquals("Hatch Onix | XYZ 9876", car.getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.selectedIV).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.selectedIV).getVisibility());
    }
}
