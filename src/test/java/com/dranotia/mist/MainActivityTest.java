package com.dranotia.mist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import com.dranotia.mist.model.PlaceNameModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVenueListWithAddButtonLogoAndPolicyLink() {
        AppStart.host();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getApplication() instanceof MainApplication);

            ListAdapter rows = ((ListView) activity.findViewById(R.id.swipeMenuListView)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                names.add(((PlaceNameModel) rows.getItem(i)).getsPlaceName());
            }
            assertEquals(Arrays.asList("DEMO", "Airport", "Retail", "Hospitality", "Museum",
                    "PRODUCTION", "STAGING", "EU", "G", "g", "M", "DEV", "KALAM"), names);
            assertTrue(activity.findViewById(R.id.addVenueButton).isShown());
            assertTrue(activity.findViewById(R.id.logoImageView).isShown());
            assertTrue(activity.findViewById(R.id.txt_policy).isShown());
        }
    }
}
