/*
 * Drives MainActivity's add-venue, delete, debug-unlock and policy flows through its views and
 * dialogs, while an EnrollmentServer started in setUp answers the key lookups. Each test gets a
 * fresh server and activity, and tearDown closes the activity before the server. The helpers build
 * on each other: clickAddVenueChoice opens the add dialog and picks an item, enterSecretKeys uses
 * it to submit keys, and rowNames reads the list adapter. Enrollment answers arrive
 * asynchronously, so tests poll with waitFor before asserting.
 */
package com.dranotia.mist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.dranotia.mist.activity.AnyOrientationCaptureActivity;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.model.PlaceNameModel;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.EnrollmentServer;

/** MainActivity's venue list jobs, through its views and dialogs, against the enrollment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VenueListTest {

    /**
     * Config file names the activity is expected to write in its files directory once the staging
     * key and the production key are enrolled.
     */
    private static final String STAGING_FILE = "S:config_dont_export_staging_cafe.txt";
    private static final String PRODUCTION_FILE = "P:config_dont_export_production_hall.txt";

    private EnrollmentServer enrollmentServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Location permission is granted before setup() so the activity's creation already sees it
     * granted.
     */
    @Before
    public void setUp() throws Exception {
        AppStart.host();
        enrollmentServer = EnrollmentServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The activity is closed first so nothing in it still uses the server when the server closes.
     */
    @After
    public void tearDown() {
        controller.close();
        enrollmentServer.close();
    }

    @Test
    public void typedStagingAndProductionKeysAddBothRowsAndFiles() throws Exception {
        // Both keys go in one entry, separated by a comma, and each is expected to add its own row
        // and file.
        enterSecretKeys("S5e1a7c0d2b9f,P3b8d4f6a1c2e");
        // Thirteen built-in rows plus the two enrolled venues gives 15.
        waitFor(() -> rowNames().size() == 15);

        // Each enrolled venue sits right after its environment's header row: Production Hall after
        // PRODUCTION, Staging Cafe after STAGING.
        assertEquals(Arrays.asList("DEMO", "Airport", "Retail", "Hospitality", "Museum",
                "PRODUCTION", "Production Hall", "STAGING", "Staging Cafe", "EU", "G", "g", "M", "DEV", "KALAM"), rowNames());
        assertTrue(new File(activity.getFilesDir(), STAGING_FILE).isFile());
        assertTrue(new File(activity.getFilesDir(), PRODUCTION_FILE).isFile());
    }

    @Test
    public void unknownKeyShowsServiceErrorAndAddsNothing() throws Exception {
        // A key the server does not know.
        enterSecretKeys("S000000000000");
        waitFor(() -> ShadowToast.showedToast("Unknown enrollment token"));

        assertTrue(ShadowToast.showedToast("Unknown enrollment token"));
        // The list keeps only its thirteen built-in rows.
        assertEquals(13, rowNames().size());
        // Nothing was written to the files directory: a failed enrollment leaves no config file.
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void scannedQrCodeAddsItsVenue() throws Exception {
        // Item 1 of the add dialog starts the QR scanner for a result.
        clickAddVenueChoice(1);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scanner activity is built from the started intent only to check that it shows its
        // barcode view; it is closed before the result is delivered.
        try (ActivityController<AnyOrientationCaptureActivity> scanner =
                Robolectric.buildActivity(AnyOrientationCaptureActivity.class, scan.intent).setup()) {
            assertTrue(scanner.get().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner).isShown());
        }

        // The scanned text is a URL whose last path segment is the production key from the first
        // test, with the extras the zxing integrator reads back.
        Intent result = new Intent().putExtra("SCAN_RESULT", "https://any.example/P3b8d4f6a1c2e")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        waitFor(() -> rowNames().contains("Production Hall"));

        // Index 6 is right after the PRODUCTION header at index 5.
        assertEquals(6, rowNames().indexOf("Production Hall"));
        assertTrue(new File(activity.getFilesDir(), PRODUCTION_FILE).isFile());
    }

    @Test
    public void swipeDeleteRemovesRowAndFile() throws Exception {
        enterSecretKeys("S5e1a7c0d2b9f");
        waitFor(() -> rowNames().contains("Staging Cafe"));
        int position = rowNames().indexOf("Staging Cafe");

        // setSelection scrolls the row into view and idling lays it out, so getChildAt can find it
        // at its position less the first visible one.
        ListView list = activity.findViewById(R.id.swipeMenuListView);
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The swipe runs along the row's vertical middle: down at the list's right edge, then move
        // and up at x 1, a leftward drag that opens the row's swipe menu.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 1, y, 0));
        // The opened menu is the row's second child and its first item is Delete.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        assertEquals("Delete", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();

        // Deleting takes effect without waiting: both the row and its config file are already
        // gone.
        assertFalse(rowNames().contains("Staging Cafe"));
        assertFalse(new File(activity.getFilesDir(), STAGING_FILE).exists());
    }

    /**
     * The same nine-tap unlock is run twice: the right password enables debugging and stores true,
     * and a wrong one disables it and stores false.
     */
    @Test
    public void debugPasswordTurnsDebugOnAndWrongOneTurnsItOff() {
        assertTrue(unlockDebug("bfriday").contains(" Enabled Debug Mode "));
        assertTrue(new PreferenceHelper(activity).getBooleanValue("enable_debugging"));

        assertEquals("Disabled Debug Mode", unlockDebug("not-the-password"));
        assertFalse(new PreferenceHelper(activity).getBooleanValue("enable_debugging"));
    }

    /**
     * The policy link opens an alert dialog whose WebView has loaded the policy URL.
     */
    @Test
    public void policyLinkOpensItsWebView() {
        activity.findViewById(R.id.txt_policy).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals("https://www.policy.example/privacy-policy/", shadowOf(webView).getLastLoadedUrl());
    }

    /** Nine taps on the logo, the password typed and Enter; returns the confirmation's message. */
    private String unlockDebug(String password) {
        // Nine taps on the logo open the password dialog.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.logoImageView).performClick();
        }
        ShadowLooper.idleMainLooper();
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.password_et)).setText(password);
        passwordDialog.findViewById(R.id.enter_bt).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        // The confirmation must be a new dialog, not the password dialog still being the latest.
        assertTrue(confirmation != passwordDialog && confirmation.isShowing());
        return ((TextView) confirmation.findViewById(R.id.dialog_message_tv)).getText().toString();
    }

    /** Add → "Enter secret keys" → the keys typed → Add. */
    private void enterSecretKeys(String keys) {
        // Item 0 of the add dialog opens the secret-key entry.
        clickAddVenueChoice(0);
        Dialog keysDialog = ShadowDialog.getLatestDialog();
        ((EditText) keysDialog.findViewById(R.id.secret_key_et)).setText(keys);
        keysDialog.findViewById(R.id.add_bt).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The main looper is idled after each click so the add dialog is showing before its item is
     * clicked, and whatever that item opens is showing on return.
     */
    private void clickAddVenueChoice(int choice) {
        activity.findViewById(R.id.addVenueButton).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the adapter, not the child views, so rows scrolled off screen are counted too.
     */
    private List<String> rowNames() {
        ListView list = activity.findViewById(R.id.swipeMenuListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PlaceNameModel) list.getAdapter().getItem(i)).getsPlaceName());
        }
        return names;
    }

    /** The enrollment answer comes on a background thread, then on the main looper: idles it, 10 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; on timeout it returns quietly and the test's
        // own assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
