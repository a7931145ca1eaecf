/*
 * Tests OrgActivity, the venue screen, by calling its SDK callbacks directly and reading the
 * results off its views and off pixels of its map area. open builds the activity into the
 * controller and activity fields, which every helper then uses; feedMap must follow open because
 * it hands the map to that activity. GraphicsMode NATIVE makes mapPixel's drawing of the map view
 * into a bitmap produce real pixels, so dots, paths and marks can be checked by colour. Settings
 * are changed by opening the panel with settingsButton and tapping its toggles through click,
 * which idles the main looper after each tap so the change has been applied before the next
 * assertion.
 */
package com.dranotia.mist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.mist.AppStart;
import com.dranotia.mist.MainActivity;
import com.dranotia.mist.MainApplication;
import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.dialogs.AddOrganizationDialogFragment;
import com.dranotia.mist.dialogs.BrowserAlertDialog;
import com.dranotia.mist.dialogs.DeviceDetailsDialog;
import com.dranotia.mist.dialogs.SelectSensorRateDialog;
import com.dranotia.mist.dialogs.SelectSurveyPathDialog;
import com.dranotia.mist.fragments.SettingsFragment;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.model.PlaceNameModel;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The venue screen without a session: SDK callbacks are fed to it directly, and what they and the
 * settings panel change is read off the screen (map pixels are image pixels of the floor plan).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrgActivityTest {

    /**
     * Set by open and replaced after recreate; the helpers read these fields, so a test must open
     * the screen first.
     */
    private ActivityController<OrgActivity> controller;
    private OrgActivity activity;

    /**
     * Row position 1 in MainActivity's list is Airport, the second built-in row, and tapping it is
     * expected to start OrgActivity with that row.
     */
    @Test
    public void tappingVenueRowOpensTheScreenWithThatRow() {
        AppStart.host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            ListView rows = main.get().findViewById(R.id.swipeMenuListView);
            rows.performItemClick(null, 1, 1);
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(OrgActivity.class.getName(), started.getComponent().getClassName());
            // The started intent is opened as the screen, so the screen gets exactly the extras
            // MainActivity put in it.
            open(started);
        }
        assertEquals("Airport", ((TextView) activity.findViewById(R.id.placeNameTextView)).getText().toString());
        // A demo row has no config, so no session starts.
        assertFalse(((MainApplication) activity.getApplication()).checkMstConnection());
    }

    /**
     * The SDK callbacks are fed before any toggle is changed, so their values must be kept and
     * shown once the matching lines are turned on.
     */
    @Test
    public void floorPlanShowsDotAndXyLineAndDisplayTogglesChangeThem() throws Exception {
        openDemo();
        MSTMap map = feedMap();
        activity.receivedVerboseLogMessage("hello from the SDK");
        activity.onPleAndInterceptUpdate(3, -41);
        activity.onSendRateUpdate(1000);
        HashMap<String, Integer> latencyCounts = new HashMap<>();
        latencyCounts.put("0.2", 4);
        activity.onRequestInTimeIntHistoric(latencyCounts);
        // At 10 px a metre, (20, 13) m lands on image pixel (200, 130).
        locate(map, 20, 13);

        TextView xy = activity.findViewById(R.id.xyTextView);
        assertTrue(xy.isShown());
        assertEquals("x: 20.00 m  y: 13.00 m", xy.getText().toString());
        // Away from the dot the floor plan keeps its grey fill.
        assertEquals(Color.LTGRAY, mapPixel(10, 10));
        assertEquals(Color.BLUE, mapPixel(200, 130));
        // Console, CPU and the three debug lines start hidden.
        assertFalse(activity.findViewById(R.id.consoleTextView).isShown());
        assertFalse(activity.findViewById(R.id.cpuTextView).isShown());
        int[] debugLines = {R.id.plfTextView, R.id.packetIntervalTextView, R.id.historicBeamTextView};
        for (int line : debugLines)
            assertFalse(activity.findViewById(line).isShown());
        AppStart.screenshot(activity.getWindow().getDecorView(), "org-map.png");

        // The first settingsButton tap opens the panel as a SettingsFragment in
        // settingsFrameLayout.
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.settingsFrameLayout).isShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settingsFrameLayout) instanceof SettingsFragment);
        AppStart.screenshot(activity.getWindow().getDecorView(), "org-settings.png");
        // Turns the XY line and blue dot off and the console, CPU and three debug lines on.
        click(R.id.toggleShowXYButton);
        click(R.id.showBlueDotToggleButton);
        click(R.id.enableConsoleToggleButton);
        click(R.id.showCPUusageToggleButton);
        click(R.id.showPlfToggleButton);
        click(R.id.showPacketIntervalToggleButton);
        click(R.id.showHistoricBeamToggleButton);
        // Expected to set the Empty line in the panel to true.
        activity.wifiLocationResponse(true);
        idle();
        assertEquals("Empty : true", text(R.id.txtEmptyKey));
        // The second tap closes the panel; advancing the looper clock 2 s runs tasks posted with a
        // delay up to then, after which the CPU line is expected to have text.
        activity.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(xy.isShown());
        // With the blue dot off, pixel (200, 130) shows the floor plan again.
        assertEquals(Color.LTGRAY, mapPixel(200, 130));
        TextView console = activity.findViewById(R.id.consoleTextView);
        assertTrue(console.isShown());
        assertTrue(console.getText().toString().contains("hello from the SDK"));
        TextView cpu = activity.findViewById(R.id.cpuTextView);
        assertTrue(cpu.isShown());
        assertTrue(cpu.getText().toString(), cpu.getText().toString().startsWith("CPU: "));
        // Texts built from the values fed earlier: PLE 3 and intercept -41, a 1000 ms rate, and
        // the latency map with one entry, 0.2 to 4.
        String[] shown = {"PLE: 3  Intercept: -41", "Packet interval: 1000 ms", "Replies by latency (s): {0.2=4}"};
        for (int i = 0; i < debugLines.length; i++) {
            assertTrue(activity.findViewById(debugLines[i]).isShown());
            assertEquals(shown[i], text(debugLines[i]));
        }
    }

    /**
     * Uses feedMap's path, which runs along y 150 px, and locations at 10 px a metre to check
     * path, breadcrumb and snap drawing by pixel colour.
     */
    @Test
    public void pathsTrailAndSnapFollowTheirToggles() throws Exception {
        openDemo();
        MSTMap map = feedMap();
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        assertEquals(Color.LTGRAY, mapPixel(100, 150));
        click(R.id.enableWayfindingToggleButton);
        // Wayfinding on draws the path in green across y 150.
        assertEquals(Color.GREEN, mapPixel(100, 150));
        // With the paths toggle on, the path stays drawn after wayfinding is turned off again.
        click(R.id.showPathsToggleButton);
        click(R.id.enableWayfindingToggleButton);
        assertEquals(Color.GREEN, mapPixel(100, 150));

        // Three fixes at y 5 m land on pixels (50, 50), (100, 50) and (150, 50); the dot is at the
        // last, so the first shows a crumb colour that is neither the grey fill nor the dot's
        // blue.
        click(R.id.breadcrumbCenterTextView);
        locate(map, 5, 5);
        locate(map, 10, 5);
        locate(map, 15, 5);
        int crumb = mapPixel(50, 50);
        assertNotEquals(Color.LTGRAY, crumb);
        assertNotEquals(Color.BLUE, crumb);
        assertEquals(Color.BLUE, mapPixel(150, 50));
        // The left breadcrumb option removes the crumbs, leaving grey at (50, 50).
        click(R.id.breadcrumbLeftTextView);
        assertEquals(Color.LTGRAY, mapPixel(50, 50));

        // With snapping on, a fix at (20, 13) m, pixel (200, 130), is drawn on the path at (200,
        // 150) instead.
        click(R.id.snaptopathToggleButton);
        locate(map, 20, 13);
        assertEquals(Color.BLUE, mapPixel(200, 150));
        assertEquals(Color.LTGRAY, mapPixel(200, 130));
    }

    /**
     * Walks the settings panel's rows: text dialogs save and show their answers, other rows open
     * their dialogs or screens, and the survey and dwelling toggles are checked against each other
     * and against a pause and resume.
     */
    @Test
    public void settingsRowsOpenDialogsWhoseAnswersAreSavedAndShown() {
        openDemo();
        MSTMap map = feedMap();
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        PreferenceHelper preferences = new PreferenceHelper(activity);

        // Each answer is typed into the dialog the row opens, looked up by its fragment tag, then
        // saved and shown back on the row.
        answer(R.id.clientNameTextView, "ShowClientDialog", "Bob");
        assertEquals("Bob", preferences.getStringValue("client_name"));
        assertTrue(text(R.id.clientNameTextView).contains("Bob"));
        answer(R.id.slidingWindowSizeTextView, "ShowSlidingWindowSizeDialog", "3");
        assertEquals("Sliding Window Size : 3", text(R.id.slidingWindowSizeTextView));
        answer(R.id.setCompassOffsetTextView, "ShowCompassOffsetDialog", "12");
        assertEquals("Compass Offset : 12", text(R.id.setCompassOffsetTextView));
        answer(R.id.setDelay, "showDelayDialog", "9");
        assertEquals("Delay : 9", text(R.id.setDelay));

        click(R.id.deviceTextView);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ShowDeviceDetailsDialog") instanceof DeviceDetailsDialog);
        // The motion screen's Cancel closes it without saving.
        click(R.id.moveOnMotionRelativeLayout);
        // The motion screen is built from the intent the row started.
        try (ActivityController<MotionActivity> motion = Robolectric.buildActivity(MotionActivity.class, shadowOf(activity).getNextStartedActivity()).setup()) {
            motion.get().findViewById(R.id.toggleStickyMotion).performClick();
            motion.get().findViewById(R.id.cancelTextView).performClick();
            assertTrue(motion.get().isFinishing());
            assertFalse(preferences.getBooleanValue("isStickyMotionOn"));
        }
        // The email row sends the packet log from its first entry.
        Utility.saveLogInFile(Utility.PACKET_TIMESTAMP_FILENAME, "first entry");
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, and its
        // text is the log file's content, one line per entry.
        click(R.id.emailPacketLogTextView);
        assertEquals("first entry\n", shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

        // Picking spinner position 1 stores index 1.
        click(R.id.selectSensorRateTextView);
        pick((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectSensorRate"), SelectSensorRateDialog.class, 1);
        assertEquals(1, preferences.getIntValue("selected_sensor_rate_index"));

        // The survey is turned on before dwelling is.
        click(R.id.enableTestPathToggleButton);
        click(R.id.enableDwellingToggleButton);
        assertTrue(preferences.getBooleanValue("dwelling"));
        click(R.id.selectSurveyPathTextView);
        DialogFragment survey = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectSurveyPath");
        Spinner paths = survey.requireView().findViewById(R.id.survey_spinner);
        // The survey spinner lists feedMap's two paths in order.
        assertEquals("Path two", paths.getAdapter().getItem(1).toString());
        pick(survey, SelectSurveyPathDialog.class, 1);
        assertEquals(1, preferences.getIntValue("selected_survey_index"));
        // On a map with one survey path the stored second is out of range: the dialog opens on the first.
        map.siteSurveyPath = "[{\"id\":\"p3\",\"name\":\"Path three\"}]";
        // The map is fed again with a single survey path while index 1 is still stored.
        activity.onMapUpdated(map, new Date());
        click(R.id.selectSurveyPathTextView);
        survey = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectSurveyPath");
        assertEquals(0, ((Spinner) survey.requireView().findViewById(R.id.survey_spinner)).getSelectedItemPosition());
        pick(survey, SelectSurveyPathDialog.class, 0);
        // Stopping the survey ends dwelling with it.
        click(R.id.enableTestPathToggleButton);
        assertFalse(((CompoundButton) activity.findViewById(R.id.enableDwellingToggleButton)).isChecked());
        assertFalse(preferences.getBooleanValue("dwelling"));
        // Back on the screen with debugging off, the survey preferences are cleared while dwelling stays on: a tap
        // still ends it.
        click(R.id.enableTestPathToggleButton);
        click(R.id.enableDwellingToggleButton);
        controller.pause().resume();
        click(R.id.enableDwellingToggleButton);
        assertFalse(preferences.getBooleanValue("dwelling"));
    }

    /**
     * After recreate the panel is restored by the system, not created by a tap, and must still
     * drive the survey and dwelling toggles of the new screen.
     */
    @Test
    public void panelRecreatedByTheSystemStillReachesTheScreen() {
        openDemo();
        activity.findViewById(R.id.settingsButton).performClick();
        // The panel the system restores with the screen still starts and stops a survey, and dwelling ends with it.
        controller.recreate();
        // recreate makes a new activity instance, so the field is updated before the helpers use
        // it.
        activity = controller.get();
        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        click(R.id.enableTestPathToggleButton);
        click(R.id.enableDwellingToggleButton);
        click(R.id.enableTestPathToggleButton);
        assertFalse(((CompoundButton) activity.findViewById(R.id.enableDwellingToggleButton)).isChecked());
    }

    /**
     * Feeds one virtual beacon at x 300, y 60, checks search and the map mark at pixel (300, 60),
     * then checks notifications and the browser alert after their toggles are turned on.
     */
    @Test
    public void virtualBeaconSearchMarksMapAndNotificationWithUrlOpensBrowser() throws Exception {
        openDemo();
        feedMap();
        MSTVirtualBeacon beacon = new MSTVirtualBeacon();
        beacon.vbid = "vb1";
        beacon.name = "Lab";
        beacon.x = 300;
        beacon.y = 60;
        beacon.message = "Welcome";
        beacon.url = "https://example.com/lab";
        activity.onVirtualBeaconListUpdated(new MSTVirtualBeacon[]{beacon}, new Date());
        idle();

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("la");
        idle();
        ListView results = activity.findViewById(R.id.searchListView);
        assertEquals(1, results.getChildCount());
        assertEquals(Color.LTGRAY, mapPixel(300, 60));
        // Tapping the result marks the beacon in black and empties the result list.
        results.getChildAt(0).performClick();
        idle();
        assertEquals(Color.BLACK, mapPixel(300, 60));
        assertEquals(0, results.getChildCount());

        // A zone event for vbID vb1, the beacon fed above.
        String event = "{\"type\":\"zone-event-vb\",\"message\":{\"vbID\":\"vb1\",\"proximity\":\"near\"}}";
        TextView notification = activity.findViewById(R.id.notificationTextView);
        activity.onNotificationReceived(new Date(), event);
        idle();
        // Notifications start off, so the event shows nothing.
        assertFalse(notification.isShown());

        activity.findViewById(R.id.settingsButton).performClick();
        idle();
        // Notifications and the browser alert are turned on and the panel is closed before the
        // same event is sent again.
        click(R.id.enableNotificationToggleButton);
        click(R.id.showBrowserAlertToggleButton);
        activity.findViewById(R.id.settingsButton).performClick();
        activity.onNotificationReceived(new Date(), event);
        idle();
        assertTrue(notification.isShown());
        // The notification is the beacon's name and message joined by a colon.
        assertEquals("Lab: Welcome", notification.getText().toString());
        Fragment browser = activity.getSupportFragmentManager().findFragmentByTag("browser_alert");
        assertTrue(browser instanceof BrowserAlertDialog);
        assertEquals("https://example.com/lab", ((EditText) browser.requireView().findViewById(R.id.urlEditText)).getText().toString());
        // A certificate error is not proceeded past, whichever button is tapped.
        WebView page = browser.requireView().findViewById(R.id.browserAlertWebview);
        // Records whether proceed or cancel is called on the handler.
        boolean[] proceededCancelled = new boolean[2];
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceededCancelled[0] = true;
            }

            @Override
            public void cancel() {
                proceededCancelled[1] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("lab", "unknown CA", "", ""), "https://example.com/lab"));
        // Taps the positive button of the alert the SSL error raised.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(proceededCancelled[0]);
        assertTrue(proceededCancelled[1]);
    }

    /**
     * A row with a config starts a session when the screen opens, and destroying the screen ends
     * it.
     */
    @Test
    public void leavingTheScreenStopsTheSession() throws Exception {
        // The config's venueID, venuePassword and env are what the row passes to the session.
        JSONObject config = new JSONObject().put("venueID", "venue-1").put("venuePassword", "secret").put("env", "Staging");
        open(new Intent().putExtra("placeNameModel", new PlaceNameModel("Venue", "S:Venue.txt", "STAGING", false, config)));
        MainApplication app = (MainApplication) activity.getApplication();
        assertTrue(app.checkMstConnection());
        controller.pause().stop().destroy();
        assertFalse(app.checkMstConnection());
        // With no session the map queries answer that there is no map.
        assertNull(app.getMapOrigin());
        assertEquals("Map not obtained", app.getMapDetails());
        assertNull(app.getMapname());
    }

    /**
     * A demo row with no file name and no config, so no session starts.
     */
    private void openDemo() {
        open(new Intent().putExtra("placeNameModel", new PlaceNameModel("Airport", "", "DEMO", false)));
    }

    /**
     * Also idles the main looper so work posted during creation has run before the test goes on.
     */
    private void open(Intent intent) {
        AppStart.host();
        controller = Robolectric.buildActivity(OrgActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** A 400 x 300 px grey floor plan at 10 px a metre, a path across it at y 150 px and two survey paths. */
    private MSTMap feedMap() {
        // ppm 10 means a metre is 10 px, so a location in metres times ten is its image pixel.
        MSTMap map = new MSTMap();
        map.mapId = "map-1";
        map.mapName = "Floor 1";
        map.siteId = "site-1";
        map.ppm = 10;
        map.map = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The grey fill is what every untouched pixel reads back as.
        map.map.eraseColor(Color.LTGRAY);
        // Two nodes at y 150 px joined by edges both ways, so the path spans x 20 to 380 on that
        // line.
        map.wayfindingPath = "{\"nodes\":[{\"name\":\"a\",\"position\":{\"x\":20,\"y\":150},\"edges\":{\"b\":1}},"
                + "{\"name\":\"b\",\"position\":{\"x\":380,\"y\":150},\"edges\":{\"a\":1}}]}";
        map.siteSurveyPath = "[{\"id\":\"p1\",\"name\":\"Path one\"},{\"id\":\"p2\",\"name\":\"Path two\"}]";
        // Needs activity set, so open must run first.
        activity.onMapUpdated(map, new Date());
        idle();
        return map;
    }

    private void locate(MSTMap map, double x, double y) {
        activity.onRelativeLocationUpdated(new MSTPoint(x, y), new MSTMap[]{map}, new Date());
        idle();
    }

    /** The colour at an image pixel of the map area as drawn (floor plan and its overlays). */
    private int mapPixel(int x, int y) {
        return mapPixel(activity, x, y);
    }

    /**
     * Draws the whole map frame into a bitmap of the view's size and reads one pixel; it reflects
     * only what has been drawn after the last idle.
     */
    static int mapPixel(OrgActivity activity, int x, int y) {
        View mapView = activity.findViewById(R.id.mapFrameLayout);
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Idles after the tap so the toggle's effect is applied before the next step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a settings row, types the answer into the dialog it opens and saves it. */
    private void answer(int row, String tag, String value) {
        // The settings text dialogs are AddOrganizationDialogFragment instances using the same key
        // field and Add button as the venue-key dialog.
        click(row);
        AddOrganizationDialogFragment dialog = (AddOrganizationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.requireView().findViewById(R.id.secret_key_et)).setText(value);
        dialog.requireView().findViewById(R.id.add_bt).performClick();
        idle();
    }

    /**
     * Checks the dialog's class, then sets its spinner and taps Enter, the field and button both
     * dialog classes share.
     */
    private void pick(DialogFragment dialog, Class<?> type, int position) {
        assertTrue(type.isInstance(dialog));
        ((Spinner) dialog.requireView().findViewById(R.id.survey_spinner)).setSelection(position);
        dialog.requireView().findViewById(R.id.enter_bt).performClick();
        idle();
    }

    /**
     * Runs the main looper's tasks that are due now; delayed ones wait for idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
