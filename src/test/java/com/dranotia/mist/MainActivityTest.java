/*
 * Starts MainActivity once under Robolectric and checks the venue list it builds, the header views
 * it shows and the dialog that follows an empty permission answer. An empty config file is created
 * in the app's files directory before the activity is built, so the list assertion also shows that
 * such a file does not become a row.
 */
package com.dranotia.mist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import com.dranotia.mist.model.PlaceNameModel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVenueListWithAddButtonLogoAndPolicyLink() throws Exception {
        // Called before the config file is written and before the activity is built, in the same
        // order as the other tests in this package.
        AppStart.host();
        // An empty config file (a write that failed) adds no row.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "S:config_dont_export_empty.txt").createNewFile();
        // try-with-resources closes the controller, which tears the activity down when the test
        // ends.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getApplication() instanceof MainApplication);

            ListAdapter rows = ((ListView) activity.findViewById(R.id.swipeMenuListView)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                names.add(((PlaceNameModel) rows.getItem(i)).getsPlaceName());
            }
            // Thirteen built-in rows in this order, so the empty file added nothing.
            assertEquals(Arrays.asList("DEMO", "Airport", "Retail", "Hospitality", "Museum",
                    "PRODUCTION", "STAGING", "EU", "G", "g", "M", "DEV", "KALAM"), names);
            assertTrue(activity.findViewById(R.id.addVenueButton).isShown());
            assertTrue(activity.findViewById(R.id.logoImageView).isShown());
            assertTrue(activity.findViewById(R.id.txt_policy).isShown());

            // A location request cut short (its prompt closed by a configuration change) has no results.
            activity.onRequestPermissionsResult(1, new String[0], new int[0]);
            // Request code 1 with empty permission and result arrays is expected to open the
            // limited-functionality alert.
            assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }
}
