package com.dranotia.mist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.dranotia.mist.AppStart;
import com.dranotia.mist.MainActivity;
import com.dranotia.mist.MainApplication;
import com.dranotia.mist.R;
import com.dranotia.mist.StandInSession;
import com.dranotia.mist.dialogs.AddOrganizationDialogFragment;
import com.dranotia.mist.model.PlaceNameModel;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import standin.CloudStandIn;

/**
 * The venue screen with a session: opened from its row in the venue list, against the cloud stand-in
 * (Production Hall of stubs/venues.json), with beacon readings fed through the scanner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrgSessionTest {

    /** RSSIs of the hall's NW, NE, SW and SE beacons that put the client near the "Entrance" virtual beacon. */
    private static final int[] NEAR_ENTRANCE = {-50, -75, -75, -85};

    private ActivityController<OrgActivity> controller;
    private OrgActivity activity;

    @Test
    public void venueRowShowsFloorPlanDotWhereStandInLocatedAndBrowserForNearVirtualBeacon() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            openProductionHallRow();
            ImageView floorPlan = activity.findViewById(R.id.mapImageView);
            // The venue is found from the heard beacons; the SDK downloads the image the stand-in serves and the screen picks it up.
            assertTrue(StandInSession.await(15_000, () -> floorPlan.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) floorPlan.getDrawable()).getBitmap() != null,
                    () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
            Bitmap image = ((BitmapDrawable) floorPlan.getDrawable()).getBitmap();
            assertEquals(300, image.getWidth());
            assertEquals(200, image.getHeight());

            activity.findViewById(R.id.settingsButton).performClick();
            click(R.id.enableNotificationToggleButton);
            click(R.id.showBrowserAlertToggleButton);
            click(R.id.showPlfToggleButton);
            click(R.id.showPacketIntervalToggleButton);
            click(R.id.showHistoricBeamToggleButton);
            click(R.id.settingsButton);

            JSONObject reply = locate(standIn);
            // The SDK hands on the path-loss fit of the stand-in's reply, the interval between its packets and its replies' latencies.
            assertTrue(StandInSession.await(5_000, () -> text(R.id.plfTextView).equals("PLE: " + reply.optInt("Ple") + "  Intercept: " + reply.optInt("Intercept"))
                    && text(R.id.packetIntervalTextView).matches("Packet interval: [1-9]\\d* ms")
                    && text(R.id.historicBeamTextView).matches("Replies by latency \\(s\\): \\{-?\\d+\\.\\d=\\d+.*\\}"),
                    () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
            double x = reply.getDouble("XFloat"), y = reply.getDouble("YFloat");
            assertTrue(activity.findViewById(R.id.xyTextView).isShown());
            assertEquals(Color.BLUE, mapPixel((int) Math.round(x * 10), (int) Math.round(y * 10)));
            assertEquals(Color.rgb(0xE0, 0xE0, 0xE0), mapPixel(150, 100));
            AppStart.screenshot(activity.getWindow().getDecorView(), "org-session.png");

            assertTrue(StandInSession.await(10_000, () -> activity.getSupportFragmentManager().findFragmentByTag("browser_alert") != null,
                    () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
            Fragment browser = activity.getSupportFragmentManager().findFragmentByTag("browser_alert");
            assertEquals("https://production-hall.example/welcome",
                    ((EditText) browser.requireView().findViewById(R.id.urlEditText)).getText().toString());
            assertEquals("Entrance: Welcome to Production Hall", text(R.id.notificationTextView));

            // Leaving the screen ends the session: no manager, and the stand-in hears no more packets.
            MainApplication app = (MainApplication) activity.getApplication();
            controller.pause().stop().destroy();
            assertFalse(app.checkMstConnection());
            StandInSession.await(1_000, () -> false, () -> { });
            int packets = standIn.getLocationPackets().size();
            StandInSession.await(2_000, () -> false, () -> StandInSession.hearVenue(NEAR_ENTRANCE));
            assertEquals(packets, standIn.getLocationPackets().size());
        }
    }

    @Test
    public void surveyTogglesPacketLoggingAndClientNameReachTheStandIn() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            openProductionHallRow();
            // A recording is made on the map of the client's location, so the stand-in must have placed it.
            locate(standIn);
            activity.findViewById(R.id.settingsButton).performClick();

            // BLE (rfdiags), Wi-Fi and assets (surveys): each recording started and stopped by the stand-in. The
            // assets stop is the session's eleventh kind of REST query, so its answer comes back on a handle past 9.
            // Dwelling, on during a recording, goes off with it.
            CompoundButton dwelling = activity.findViewById(R.id.enableDwellingToggleButton);
            for (int toggle : new int[]{R.id.enableTestPathToggleButton, R.id.enableTestWifiPathToggleButton, R.id.enableTestAssetsPathToggleButton}) {
                assertTrue(clickShowsToast(toggle, "Recording .+ started"));
                click(R.id.enableDwellingToggleButton);
                assertTrue(dwelling.isChecked());
                assertTrue(clickShowsToast(toggle, "Recording stopped after \\d+ s"));
                assertFalse(dwelling.isChecked());
            }
            // The panel's Empty row shows the flag of the stand-in's location replies.
            assertTrue(StandInSession.await(5_000, () -> text(R.id.txtEmptyKey).equals("Empty : false"), () -> StandInSession.hearVenue(NEAR_ENTRANCE)));

            File packetLog = new File(Environment.getExternalStorageDirectory(), "Mist/packet_timestamp.txt");
            click(R.id.enablePacketLoggingToggleButton);
            assertTrue(StandInSession.await(5_000, () -> packetLog.length() > 0, () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
            click(R.id.enablePacketLoggingToggleButton);
            StandInSession.await(1_000, () -> false, () -> { });
            long logged = packetLog.length();
            StandInSession.await(2_000, () -> false, () -> StandInSession.hearVenue(NEAR_ENTRANCE));
            assertEquals(logged, packetLog.length());
            // The log starts with its column header, and every entry after it is logged as itself.
            List<String> lines = Files.readAllLines(packetLog.toPath());
            assertTrue(lines.size() > 2 && lines.get(0).startsWith("WebSocket Client Timestamp")
                    && lines.stream().skip(1).noneMatch(line -> line.startsWith("WebSocket Client Timestamp")));

            // The stand-in keeps the name from PUT /self and answers with it; the SDK reports it to the screen's console.
            click(R.id.clientNameTextView);
            AddOrganizationDialogFragment dialog = (AddOrganizationDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowClientDialog");
            ((EditText) dialog.requireView().findViewById(R.id.secret_key_et)).setText("Kiosk 7");
            dialog.requireView().findViewById(R.id.add_bt).performClick();
            assertTrue(StandInSession.await(10_000, () -> text(R.id.consoleTextView).contains("Client name: Kiosk 7"), () -> { }));
        }
    }

    @Test
    public void estimateDotsDeviceLocationAndEmailedPacketLogFromTheSettingsPanel() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            openProductionHallRow();
            // Switched on before the SDK has any estimate, as the dots saved on an earlier visit are.
            activity.findViewById(R.id.settingsButton).performClick();
            int[] dots = {R.id.showSnappedDRDotToggleButton, R.id.showRawDRDotToggleButton, R.id.showSnappedLEDotToggleButton, R.id.showRawLEDotToggleButton};
            for (int toggle : dots) {
                click(toggle);
            }
            click(R.id.enableDeviceLocationToggleButton);
            click(R.id.enablePacketLoggingToggleButton);
            click(R.id.settingsButton);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setLongitude(-0.12);
            fix.setAccuracy(5);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

            // Standing still, dead reckoning stays at the stand-in's location, and inside the map snapping keeps it:
            // the four dots lie on one another there, DR snapped (cyan) on top, then DR raw, LE snapped, LE raw.
            JSONObject reply = locate(standIn);
            int x = (int) Math.round(reply.getDouble("XFloat") * 10), y = (int) Math.round(reply.getDouble("YFloat") * 10);
            assertTrue(StandInSession.await(5_000, () -> mapPixel(x, y) == Color.CYAN, () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
            assertTrue(StandInSession.await(2_000, () -> text(R.id.deviceLocationTextView).equals("Device location: 51.500000, -0.120000 (±5 m)"), () -> { }));
            AppStart.screenshot(activity.getWindow().getDecorView(), "org-estimate-dots.png");
            // Each switched off from the top shows the one beneath it, and the last the location dot.
            click(R.id.settingsButton);
            int[] beneath = {0xFFFF9800, Color.MAGENTA, Color.RED, Color.BLUE};
            for (int i = 0; i < dots.length; i++) {
                click(dots[i]);
                assertEquals(beneath[i], mapPixel(x, y));
            }

            // The email carries the packet log as logging had written it until then.
            click(R.id.emailPacketLogTextView);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            String sent = send.getStringExtra(Intent.EXTRA_TEXT);
            assertFalse(sent.isEmpty());
            assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Mist/packet_timestamp.txt").toPath()),
                    StandardCharsets.UTF_8).startsWith(sent));
        }
    }

    @After
    public void leaveScreen() {
        if (controller != null) {
            controller.close();
        }
    }

    /** Saves Production Hall's config as MainActivity does for an enrolled venue, taps its row and opens what it starts. */
    private void openProductionHallRow() throws Exception {
        AppStart.host();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JSONObject config = new JSONObject().put("name", "Production Hall").put("env", "Production")
                .put("venueID", StandInSession.ORG_ID).put("venuePassword", StandInSession.SECRET);
        try (FileOutputStream out = context.openFileOutput("P:config_dont_export_production_hall.txt", Context.MODE_PRIVATE)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent started;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            ListView rows = main.get().findViewById(R.id.swipeMenuListView);
            int row = 0;
            while (!"Production Hall".equals(((PlaceNameModel) rows.getAdapter().getItem(row)).getsPlaceName())) {
                row++;
            }
            rows.performItemClick(null, row, row);
            started = shadowOf(main.get()).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(OrgActivity.class, started).setup();
        activity = controller.get();
    }

    /**
     * Hears the hall near its entrance until the x/y line shows the stand-in's latest location reply; returns it.
     */
    private JSONObject locate(CloudStandIn standIn) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        assertTrue(StandInSession.await(20_000, () -> {
            List<JSONObject> replies = standIn.getLocationReplies();
            reply[0] = replies.isEmpty() ? null : replies.get(replies.size() - 1);
            return reply[0] != null && text(R.id.xyTextView).equals(String.format(Locale.US, "x: %.2f m  y: %.2f m",
                    reply[0].optDouble("XFloat"), reply[0].optDouble("YFloat")));
        }, () -> StandInSession.hearVenue(NEAR_ENTRANCE)));
        return reply[0];
    }

    /**
     * Clicks the view and hears the venue until a toast shown since the click matches: the SDK's answer may come
     * before or after the settings panel's own toast.
     */
    private boolean clickShowsToast(int id, String pattern) throws InterruptedException {
        int before = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        click(id);
        BooleanSupplier shown = () -> {
            List<Toast> toasts = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts());
            return toasts.subList(before, toasts.size()).stream()
                    .map(toast -> ReflectionHelpers.<String>getField(shadowOf(toast), "text")).anyMatch(text -> text != null && text.matches(pattern));
        };
        return StandInSession.await(10_000, shown, () -> StandInSession.hearVenue(NEAR_ENTRANCE));
    }

    private int mapPixel(int x, int y) {
        return OrgActivityTest.mapPixel(activity, x, y);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
