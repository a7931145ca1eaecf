/*
 * Ties one venue's SDK session to the screen. onCreate starts the session through the application
 * and begins a once-a-second tick on the main looper; onDestroy stops both. SDK callbacks come in
 * on other threads, and most are posted to the UI thread. There onMapUpdated stores the map, and
 * showMap sizes the frame and rebuilds the wayfinding segments. onRelativeLocationUpdated feeds
 * showLocation, which turns metres into pixels, may snap to a segment, and redraws the dot and
 * trail. The settings panel saves preferences and then calls back here, mostly into applySettings,
 * so the saved preferences are the state the panel and this screen share.
 */
package com.dranotia.mist.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerDebugListener;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTCentralManagerStatusCode;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.android.MistLocationAdvanceListener;
import com.dranotia.android.SourceType;
import com.dranotia.android.util.MapImageDownloader;
import com.dranotia.mist.MainApplication;
import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.adapter.BeaconSearchListAdapter;
import com.dranotia.mist.customviews.DrawPath;
import com.dranotia.mist.dialogs.AddOrganizationDialogFragment;
import com.dranotia.mist.dialogs.BrowserAlertDialog;
import com.dranotia.mist.dialogs.DeviceDetailsDialog;
import com.dranotia.mist.dialogs.SelectSensorRateDialog;
import com.dranotia.mist.dialogs.SelectSurveyPathDialog;
import com.dranotia.mist.fragments.SettingsFragment;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.helper.Toaster;
import com.dranotia.mist.listeners.DialogListener;
import com.dranotia.mist.listeners.FragmentActivityListener;
import com.dranotia.mist.listeners.FragmentListener;
import com.dranotia.mist.listeners.SettingCallback;
import com.dranotia.mist.model.PlaceNameModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Venue screen: runs the venue's session through MainApplication and shows its floor plan with the
 * location dot, the virtual-beacon search, and the settings panel whose actions it carries out.
 * Map overlays are DrawPath layers in image pixels; a location in metres is drawn at metres * ppm.
 */
public class OrgActivity extends FragmentActivity implements MSTCentralManagerListener, MSTCentralManagerDebugListener,
        MistLocationAdvanceListener, FragmentActivityListener, DialogListener, SettingCallback, FragmentListener {

    /**
     * Static and public. onCreate resets it to false, showMap sets it from whether the map has a
     * micello value, and it is passed to SettingsFragment.newInstance when the panel is first
     * built.
     */
    public static boolean isMicelloMap;

    /**
     * Indices into paths, layers and LAYER_COLORS. Layers are added to the frame in this order, so
     * MARK draws over everything else and WAY under everything else. LE_RAW to DR_SNAPPED must
     * stay consecutive and in the order of dotKeys in applySettings, because that loop uses LE_RAW
     * + i.
     */
    private static final int WAY = 0, TRAIL = 1, DOT = 2, LE_RAW = 3, LE_SNAPPED = 4, DR_RAW = 5, DR_SNAPPED = 6, MARK = 7;
    /**
     * One colour per layer at the same index; the length of this array sets how many paths and
     * layers there are.
     */
    private static final int[] LAYER_COLORS = {Color.GREEN, 0x802196F3, Color.BLUE, Color.RED, Color.MAGENTA, 0xFFFF9800, Color.CYAN, Color.BLACK};
    /**
     * Recent dots kept for bread_crumb 0, 1 and 2.
     */
    private static final int[] TRAIL_LENGTHS = {0, 5, 20};

    private MainApplication app;
    private PreferenceHelper preferenceHelper;
    private PlaceNameModel placeNameModel;
    private SettingsFragment settingsFragment;
    private TextView xyTextView, cpuTextView, deviceLocationTextView, notificationTextView, consoleTextView, plfTextView,
            packetIntervalTextView, historicBeamTextView;
    private FrameLayout mapFrameLayout, settingsFrameLayout;
    private ImageView mapImageView;
    private EditText searchEditText;
    private BeaconSearchListAdapter searchListAdapter;
    /**
     * Refilled in place, never replaced, because this is the list handed to the search adapter.
     * onNotificationReceived also scans it.
     */
    private final ArrayList<MSTVirtualBeacon> virtualBeacons = new ArrayList<>();
    private final Path[] paths = new Path[LAYER_COLORS.length];
    private final DrawPath[] layers = new DrawPath[LAYER_COLORS.length];
    private final Paint wayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wayfinding edges in image pixels as {x1, y1, x2, y2}. showMap rebuilds them. When the list
     * is empty, showLocation does no snapping.
     */
    private final ArrayList<float[]> pathSegments = new ArrayList<>();
    /**
     * Recent dot positions in image pixels, oldest first, never more than trailLength().
     */
    private final ArrayDeque<float[]> trail = new ArrayDeque<>();
    /**
     * Console text, newest first, at most 40 lines.
     */
    private final ArrayDeque<String> consoleLines = new ArrayDeque<>();
    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MSTMap mstMap;
    /**
     * Radius in image pixels. showMap sets it to 10 / scale so the dot stays 10 screen pixels on
     * any map; before a map arrives it is 10.
     */
    private float dotRadius = 10;
    /**
     * Set by onStartRFRecordingResponse and passed back when a survey is stopped. It stays empty
     * until a start response arrives.
     */
    private String recordingId = "";
    /**
     * A lastCpuMs of -1 means no earlier sample, so the first showCpuUsage only records a
     * baseline.
     */
    private long lastCpuMs = -1, lastWallMs;
    /**
     * False until the first relative location is shown; applySettings attaches the advance
     * listener only once this is true.
     */
    private boolean located;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org);
        app = (MainApplication) getApplication();
        // A panel the system restores with the screen is the one the settings button shows.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFrameLayout);
        preferenceHelper = new PreferenceHelper(this);
        // Null when the intent carries no model; the name label and handleConnect are skipped in
        // that case.
        placeNameModel = (PlaceNameModel) getIntent().getSerializableExtra("placeNameModel");
        // The field is static and outlives any one screen, so each screen starts as not micello
        // until showMap says otherwise.
        isMicelloMap = false;

        xyTextView = findViewById(R.id.xyTextView);
        cpuTextView = findViewById(R.id.cpuTextView);
        deviceLocationTextView = findViewById(R.id.deviceLocationTextView);
        notificationTextView = findViewById(R.id.notificationTextView);
        consoleTextView = findViewById(R.id.consoleTextView);
        plfTextView = findViewById(R.id.plfTextView);
        packetIntervalTextView = findViewById(R.id.packetIntervalTextView);
        historicBeamTextView = findViewById(R.id.historicBeamTextView);
        mapFrameLayout = findViewById(R.id.mapFrameLayout);
        settingsFrameLayout = findViewById(R.id.settingsFrameLayout);
        mapImageView = findViewById(R.id.mapImageView);
        searchEditText = findViewById(R.id.searchEditText);
        ListView searchListView = findViewById(R.id.searchListView);
        TextView placeNameTextView = findViewById(R.id.placeNameTextView);
        if (placeNameModel != null)
            placeNameTextView.setText(placeNameModel.getsPlaceName());

        // Everything on the map is drawn in image pixels; showMap scales the frame to the screen.
        mapFrameLayout.setPivotX(0);
        mapFrameLayout.setPivotY(0);
        // Only the WAY paint strokes. The other layers keep the default fill style, so dots and
        // crumbs are solid circles.
        wayPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < layers.length; i++) {
            // wayPaint is kept as a field so showMap can set its stroke width once it knows the
            // scale.
            Paint paint = i == WAY ? wayPaint : new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(LAYER_COLORS[i]);
            paths[i] = new Path();
            layers[i] = new DrawPath(this, paths[i], paint);
            // Every layer fills the frame, so all of them share the map image's pixel coordinates.
            mapFrameLayout.addView(layers[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        searchListAdapter = new BeaconSearchListAdapter(this, virtualBeacons, this);
        searchListView.setAdapter(searchListAdapter);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit. onVirtualBeaconListUpdated reapplies the current text
                // after the list is refreshed.
                searchListAdapter.getFilter(s.toString());
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });

        app.setMainActivity(this);
        // Demo rows carry no config, so the screen opens without a session.
        if (placeNameModel != null && !TextUtils.isEmpty(placeNameModel.getVenueId())) {
            // This screen is passed as both the central and the debug listener.
            app.handleConnect(placeNameModel.getVenueId(), placeNameModel.getVenuePassword(), placeNameModel.getEnv(), this, this, "debug");
        }
        // Runs before any location has arrived, so located is false and no advance listener is set
        // yet.
        applySettings();
        // tick reschedules itself each run until onDestroy removes it.
        handler.post(tick);
    }

    @Override
    protected void onDestroy() {
        // Removed before disconnecting so no tick runs against a closed session.
        handler.removeCallbacks(tick);
        app.handleDisconnect();
        app.setMainActivity(null);
        super.onDestroy();
    }

    /**
     * requestPermissions answers asynchronously, so false means the caller must try again after
     * the user has responded (request code 1).
     */
    public boolean isWriteStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    /**
     * Closing the panel reapplies every display preference, so switches changed while it was open
     * take effect now.
     */
    private void toggleSettings() {
        if (settingsFrameLayout.getVisibility() == View.VISIBLE) {
            settingsFrameLayout.setVisibility(View.GONE);
            applySettings();
            return;
        }
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance(placeNameModel, isMicelloMap, this);
            getSupportFragmentManager().beginTransaction().add(R.id.settingsFrameLayout, settingsFragment).commit();
            // Runs the commit at once so the fragment is added before showFloorplanDebugfeature is
            // called on it below.
            getSupportFragmentManager().executePendingTransactions();
        }
        // The survey and dot rows are for a floor plan, so they show only once a map is here.
        settingsFragment.showFloorplanDebugfeature(mstMap != null);
        settingsFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Re-reads the display preferences the settings panel saves and shows or hides what they
     * name.
     */
    private void applySettings() {
        // show_xy and show_blue_dot default to shown; the other keys use the one-argument getter.
        xyTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_xy", true)));
        layers[DOT].setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_blue_dot", true)));
        // The path layer shows when either show_paths or enable_wayfinding is on.
        layers[WAY].setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_paths") || preferenceHelper.getBooleanValue("enable_wayfinding")));
        consoleTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("enable_console")));
        cpuTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_cpu_usage")));
        deviceLocationTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("enable_device_location")));
        plfTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_plf")));
        packetIntervalTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_packet_interval")));
        historicBeamTextView.setVisibility(visibleIf(preferenceHelper.getBooleanValue("show_historic_beams")));
        // This only hides the view; onNotificationReceived shows it again when a notification
        // arrives.
        if (!preferenceHelper.getBooleanValue("enable_notification"))
            notificationTextView.setVisibility(View.GONE);
        String[] dotKeys = {"show_raw_le_dot", "show_snapped_le_dot", "show_raw_dr_dot", "show_snapped_dr_dot"};
        boolean anyDot = false;
        // The key order maps onto the layer order: for example, i = 2 is show_raw_dr_dot and goes
        // to layer LE_RAW + 2 = DR_RAW.
        for (int i = 0; i < dotKeys.length; i++) {
            boolean shown = preferenceHelper.getBooleanValue(dotKeys[i]);
            layers[LE_RAW + i].setVisibility(visibleIf(shown));
            anyDot |= shown;
        }
        // The SDK reads the estimate parts while a listener is set and has them once it has
        // located the client, so it is set only then and when one of these dots is shown.
        app.setMistLocationAdvanceListener(anyDot && located ? this : null);
        // Shortens the trail at once when bread_crumb is lowered; going from 20 crumbs to 5 drops
        // the oldest 15.
        while (trail.size() > trailLength())
            trail.removeFirst();
        drawTrail();
    }

    private static int visibleIf(boolean shown) {
        return shown ? View.VISIBLE : View.GONE;
    }

    /**
     * bread_crumb 1 gives 5 crumbs and 2 gives 20; 0, negative values and values of 3 or more give
     * no trail.
     */
    private int trailLength() {
        int mode = preferenceHelper.getIntValue("bread_crumb");
        return mode > 0 && mode < TRAIL_LENGTHS.length ? TRAIL_LENGTHS[mode] : 0;
    }

    /**
     * Once a second: the app's CPU use, the OS location, and the map image once the SDK's download
     * has saved it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Tries to load the bitmap only while the map has a URL and no image. A null result
            // means the download is not saved yet, so the next tick tries again.
            if (mstMap != null && mstMap.map == null && mstMap.mapImageURL != null) {
                mstMap.map = MapImageDownloader.loadBitmap(OrgActivity.this, mstMap.mapId);
                if (mstMap.map != null)
                    showMap();
            }
            if (preferenceHelper.getBooleanValue("show_cpu_usage"))
                showCpuUsage();
            if (preferenceHelper.getBooleanValue("enable_device_location"))
                showDeviceLocation();
            // Scheduled after this run ends, so ticks are about one second apart rather than at a
            // fixed rate.
            handler.postDelayed(this, 1000);
        }
    };

    private void showCpuUsage() {
        // The \A delimiter makes the whole file a single token.
        try (Scanner scanner = new Scanner(new File("/proc/self/stat"))) {
            String stat = scanner.useDelimiter("\\A").next();
            // utime and stime, fields 14 and 15, in clock ticks of 10 ms.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // Cutting after the last ")" skips the process name, which may hold spaces. The split
            // then starts at field 3, so index 11 is field 14 and index 12 is field 15.
            long cpuMs = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) * 10;
            long wallMs = SystemClock.elapsedRealtime();
            // Share of CPU time over wall time since the last sample: 150 ms of CPU in 1000 ms
            // reads as 15.0%. The CPU time is summed over all threads, so it can go past 100%.
            if (lastCpuMs >= 0 && wallMs > lastWallMs)
                cpuTextView.setText(String.format(Locale.US, "CPU: %.1f%%", 100.0 * (cpuMs - lastCpuMs) / (wallMs - lastWallMs)));
            lastCpuMs = cpuMs;
            lastWallMs = wallMs;
        } catch (Exception e) {
            cpuTextView.setText("CPU: n/a");
        }
    }

    private void showDeviceLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        try {
            // Uses the last known fix only, GPS first and then network, without asking for a new
            // fix, so the value can be stale.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // no location permission: shown as unknown
        }
        deviceLocationTextView.setText(location == null ? "Device location: unknown" : String.format(Locale.US,
                "Device location: %.6f, %.6f (±%.0f m)", location.getLatitude(), location.getLongitude(), location.getAccuracy()));
    }

    /**
     * Shows mstMap's image (or a blank area of its size), fitted to the screen width, and its
     * wayfinding path.
     */
    private void showMap() {
        isMicelloMap = mstMap.micelloValue != null;
        // Uses the bitmap's size when one is loaded, and otherwise metres times ppm (for example
        // 40 m at 25 ppm is 1000 px). It is at least 1 so the scale below never divides by zero.
        int width = mstMap.map != null ? mstMap.map.getWidth() : (int) Math.max(1, mstMap.mapWidth * mstMap.ppm);
        int height = mstMap.map != null ? mstMap.map.getHeight() : (int) Math.max(1, mstMap.mapHeight * mstMap.ppm);
        mapImageView.setImageBitmap(mstMap.map);
        mapFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // Fits the map to the screen width: a 1080 px screen and a 2000 px image give 0.54. Both
        // axes use that factor, growing from the top-left pivot set in onCreate.
        float scale = (float) getResources().getDisplayMetrics().widthPixels / width;
        mapFrameLayout.setScaleX(scale);
        mapFrameLayout.setScaleY(scale);
        // Dividing by the scale keeps the dot at 10 screen pixels and the path at 4; at 0.54 the
        // dot is about 18.5 image pixels.
        dotRadius = 10 / scale;
        wayPaint.setStrokeWidth(4 / scale);

        // wayfinding_path: {"nodes":[{"name", "position":{"x","y"} in image pixels, "edges":{name: weight}}]}
        paths[WAY].reset();
        // Both are cleared first so a new map keeps none of the old map's edges, even when it has
        // no path.
        pathSegments.clear();
        try {
            // A null path becomes the text "null", which fails to parse and ends in the catch, as
            // a missing "nodes" array does.
            JSONArray nodes = new JSONObject(String.valueOf(mstMap.wayfindingPath)).getJSONArray("nodes");
            // A first pass maps names to positions so edges can name nodes listed later; a
            // duplicate name keeps its last position.
            HashMap<String, JSONObject> positions = new HashMap<>();
            for (int i = 0; i < nodes.length(); i++)
                positions.put(nodes.getJSONObject(i).getString("name"), nodes.getJSONObject(i).getJSONObject("position"));
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject from = nodes.getJSONObject(i).getJSONObject("position");
                JSONObject edges = nodes.getJSONObject(i).optJSONObject("edges");
                if (edges == null)
                    continue;
                for (Iterator<String> names = edges.keys(); names.hasNext(); ) {
                    JSONObject to = positions.get(names.next());
                    // Edges naming an unknown node are skipped. Edge weights are not used for
                    // drawing.
                    if (to == null)
                        continue;
                    float[] segment = {(float) from.getDouble("x"), (float) from.getDouble("y"), (float) to.getDouble("x"), (float) to.getDouble("y")};
                    pathSegments.add(segment);
                    paths[WAY].moveTo(segment[0], segment[1]);
                    paths[WAY].lineTo(segment[2], segment[3]);
                }
            }
        } catch (JSONException e) {
            log("No wayfinding path on map " + mstMap.mapName);
        }
        // Every layer is redrawn at the new scale.
        for (DrawPath layer : layers)
            layer.invalidate();
        // When the panel already exists its floor-plan rows are turned on here; otherwise
        // toggleSettings does it when the panel is built.
        if (settingsFragment != null)
            settingsFragment.showFloorplanDebugfeature(true);
    }

    private void showLocation(MSTPoint point, MSTMap map) {
        if (point == null || map == null)
            return;
        // The first location sets located and reapplies settings, so the advance listener can be
        // attached from now on.
        if (!located) {
            located = true;
            applySettings();
        }
        xyTextView.setText(String.format(Locale.US, "x: %.2f m  y: %.2f m", point.x, point.y));
        // Metres to image pixels: 12.5 m at ppm 20 is 250 px.
        float x = (float) (point.x * map.ppm), y = (float) (point.y * map.ppm);
        if (preferenceHelper.getBooleanValue("snap_to_path") && !pathSegments.isEmpty()) {
            float[] nearest = nearestOnPath(x, y);
            x = nearest[0];
            y = nearest[1];
        }
        drawDot(DOT, x, y);
        // The trail includes the current dot and is then capped. With trailLength 0 the new crumb
        // is dropped at once.
        trail.addLast(new float[]{x, y});
        while (trail.size() > trailLength())
            trail.removeFirst();
        drawTrail();
    }

    /**
     * Projects the point onto each segment, clamped to the segment's ends, and keeps the closest
     * projection. For segment (0,0)-(10,0), the point (4,3) gives t = 0.4 and (4,0) at distance 3,
     * while (15,2) gives t = 1.5, clamped to 1, and (10,0). A zero-length segment yields its start
     * point. An empty list returns the point unchanged.
     */
    private float[] nearestOnPath(float x, float y) {
        float[] nearest = {x, y};
        double best = Double.MAX_VALUE;
        for (float[] s : pathSegments) {
            float dx = s[2] - s[0], dy = s[3] - s[1];
            float lengthSquared = dx * dx + dy * dy;
            float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - s[0]) * dx + (y - s[1]) * dy) / lengthSquared));
            float px = s[0] + t * dx, py = s[1] + t * dy;
            double distance = Utility.distanceBetweenTwoPoints(x, y, px, py);
            // Because the test is strict, the earlier segment wins when two are equally close.
            if (distance < best) {
                best = distance;
                nearest = new float[]{px, py};
            }
        }
        return nearest;
    }

    /**
     * Each layer holds a single circle, so resetting removes the previous one. The MARK circle is
     * 1.5 times the dot radius.
     */
    private void drawDot(int layer, float x, float y) {
        paths[layer].reset();
        paths[layer].addCircle(x, y, layer == MARK ? dotRadius * 1.5f : dotRadius, Path.Direction.CW);
        layers[layer].invalidate();
    }

    /**
     * The whole trail is rebuilt each time, with crumbs at half the dot radius.
     */
    private void drawTrail() {
        paths[TRAIL].reset();
        for (float[] crumb : trail)
            paths[TRAIL].addCircle(crumb[0], crumb[1], dotRadius / 2, Path.Direction.CW);
        layers[TRAIL].invalidate();
    }

    /**
     * Called on SDK threads. The point is scaled with the ppm of the map sent with the estimate,
     * not mstMap's, and drawn on the UI thread.
     */
    private void drawAdvanceDot(final int layer, final MSTPoint point, final MSTMap map) {
        if (point == null || map == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawDot(layer, (float) (point.x * map.ppm), (float) (point.y * map.ppm));
            }
        });
    }

    /**
     * Lets callbacks on SDK threads update a view.
     */
    private void setText(final TextView textView, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    /**
     * Callable from any thread; the deque is touched only on the UI thread.
     */
    private void log(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Newest first, so the lines that fit are the latest.
                consoleLines.addFirst(message);
                while (consoleLines.size() > 40)
                    consoleLines.removeLast();
                consoleTextView.setText(TextUtils.join("\n", consoleLines));
            }
        });
    }

    private void show(DialogFragment dialog, String tag) {
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * sitesurvey_path entries (objects, or their text) with "id" and "name".
     */
    private JSONObject surveyPath(int index) throws JSONException {
        // Reparses siteSurveyPath on every call. An index past the end throws JSONException.
        Object path = new JSONArray(mstMap.siteSurveyPath).get(index);
        return path instanceof JSONObject ? (JSONObject) path : new JSONObject(path.toString());
    }

    private ArrayList<CharSequence> surveyNames() {
        ArrayList<CharSequence> names = new ArrayList<>();
        try {
            // The loop re-checks mstMap and the path list on each pass, so no map or no list gives
            // an empty list. Each name falls back to the entry's id.
            for (int i = 0; mstMap != null && mstMap.siteSurveyPath != null && i < new JSONArray(mstMap.siteSurveyPath).length(); i++)
                names.add(surveyPath(i).optString("name", surveyPath(i).optString("id")));
        } catch (JSONException e) {
            // An unreadable entry ends the list there and keeps the names already read.
            log("Unreadable site survey paths");
        }
        return names;
    }

    /**
     * Reads the toggle's saved state to choose: off stops the recording and resets the survey and
     * dwelling rows, and on starts a recording.
     */
    private void toggleSurvey(String key, MSTCentralManager.SurveyType type) {
        // With no map the site id is empty.
        String siteId = mstMap == null ? "" : mstMap.getSiteId();
        if (!preferenceHelper.getBooleanValue(key)) {
            // Stops the recording named in the last start response; the id is empty if none
            // arrived.
            app.stopRFDiagRecording(recordingId, siteId, type);
            settingsFragment.surveyState(false);
            // Dwelling ends with its survey.
            settingsFragment.disableDwellingToggle();
            return;
        }
        String pathId = "";
        try {
            // A negative saved index reads as the first path. A missing map or path list ends in
            // the catch, and recording goes ahead with an empty path id.
            pathId = surveyPath(Math.max(0, preferenceHelper.getIntValue("selected_survey_index"))).optString("id");
        } catch (JSONException | NullPointerException e) {
            log("Recording without a site survey path");
        }
        // A custom MAC wins. Otherwise the stored client_mac is used, and if that is missing too,
        // an empty string.
        String mac = preferenceHelper.getStringValue("custom_mac");
        if (TextUtils.isEmpty(mac))
            mac = getSharedPreferences("mist", MODE_PRIVATE).getString("client_mac", "");
        // The SDK sends the second argument as the site and the third as the survey path.
        app.startRFDiagRecording(placeNameModel.getsPlaceName(), siteId, pathId, Build.MODEL, type, mac);
    }

    @Override
    public void performFragmentActivityAction(String tag, Object object) {
        // Dialog tags open their dialogs, and any other tag falls through to applySettings.
        switch (tag) {
            case "ShowDeviceDetailsDialog":
                show(new DeviceDetailsDialog(), tag);
                break;
            case "ShowClientDialog":
                // A type matching no flag gives the client-name variant.
                show(AddOrganizationDialogFragment.newInstance(tag), tag);
                break;
            case "ShowSlidingWindowSizeDialog":
                show(AddOrganizationDialogFragment.newInstance("isSlidingWindowSizeDialog"), tag);
                break;
            case "ShowCompassOffsetDialog":
                show(AddOrganizationDialogFragment.newInstance("isShowCompassOffsetDialog"), tag);
                break;
            case "showDelayDialog":
                show(AddOrganizationDialogFragment.newInstance("isShowDelayDialog"), tag);
                break;
            case "SelectSurveyPath": {
                // Names are listed in the same order surveyPath indexes them, so a saved
                // selected_survey_index points back at the same entry.
                SelectSurveyPathDialog dialog = new SelectSurveyPathDialog();
                Bundle args = new Bundle();
                args.putCharSequenceArrayList("surveyNames", surveyNames());
                dialog.setArguments(args);
                dialog.setDialogListener(this);
                show(dialog, tag);
                break;
            }
            case "SelectSensorRate": {
                SelectSensorRateDialog dialog = new SelectSensorRateDialog();
                dialog.setDialogListener(this);
                show(dialog, tag);
                break;
            }
            default:
                // show_xy, show_blue_dot, enable_notification, enable_wayfinding, snap_to_path,
                // show_paths, enable_console, show_cpu_usage, bread_crumb: saved before the call.
                applySettings();
        }
    }

    @Override
    public void performDialogAction(String tag, Object object) {
        // Text values are passed on as strings. The two index tags require an Integer.
        String value = String.valueOf(object);
        switch (tag) {
            case "client_name_add_event":
                preferenceHelper.saveStringValue("client_name", value);
                app.saveClientInformation(value);
                settingsFragment.setClientName();
                break;
            case "sliding_window_size":
                preferenceHelper.saveStringValue("sliding_window_size", value);
                app.updateSlidingWindowSizeInfo(value);
                settingsFragment.setSlidingWindowSize();
                break;
            case "set_compass_offset":
                preferenceHelper.saveStringValue("set_compass_offset", value);
                app.setCompassOffset(value);
                settingsFragment.setCompassOffset();
                break;
            case "set_delay":
                // The delay is only saved and shown in the panel; nothing is passed to the
                // application here.
                preferenceHelper.saveStringValue("set_delay", value);
                settingsFragment.setSetDelay();
                break;
            case "call_select_sensor_rate_dialog":
                preferenceHelper.saveIntValue("selected_sensor_rate_index", (Integer) object);
                app.setSensorScanningRate((Integer) object);
                break;
            // Only saved here; toggleSurvey reads it when the next recording starts.
            case "call_select_survey_dialog":
                preferenceHelper.saveIntValue("selected_survey_index", (Integer) object);
                break;
        }
    }

    @Override
    public void performFragmentAction(String tag, Object object) {
        // Matches the tag as it is spelled. Clearing the search shows the full list again, and the
        // MARK circle stays until another beacon is tapped.
        if (tag.equals("seach_list_click_event")) {
            MSTVirtualBeacon beacon = (MSTVirtualBeacon) object;
            searchEditText.setText("");
            drawDot(MARK, beacon.x, beacon.y);
            Toaster.toast(beacon.getName());
        }
    }

    @Override
    public void onEmailSendClick() {
        // The whole packet log becomes the mail text. A missing or empty file throws inside the
        // try and shows the toast.
        File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/", Utility.PACKET_TIMESTAMP_FILENAME);
        try (Scanner scanner = new Scanner(log)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, Utility.PACKET_TIMESTAMP_FILENAME);
            intent.putExtra(Intent.EXTRA_TEXT, scanner.useDelimiter("\\A").next());
            startActivity(Intent.createChooser(intent, "Send packet log"));
        } catch (Exception e) {
            Toaster.toast("No packet log to send");
        }
    }

    @Override
    public void onEnableTestPathToggle() {
        // Each survey type has its own preference key, and all three share toggleSurvey.
        toggleSurvey("enable_test_path", MSTCentralManager.SurveyType.BLE);
    }

    @Override
    public void onEnableWifiTestPathToggle() {
        toggleSurvey("enable_test_wifi_path", MSTCentralManager.SurveyType.WIFI);
    }

    @Override
    public void onEnableAssetsTestPathToggle() {
        toggleSurvey("enable_test_assets_path", MSTCentralManager.SurveyType.ASSETS);
    }

    @Override
    public void onEnablePacketLogging(boolean isEnabled) {
        if (isEnabled)
            app.startPacketLogging();
        else
            app.stopPacketLogging();
    }

    @Override
    public void onEnableDeviceLocationToggle() {
        // Each of these toggles only needs the display preferences, and the advance listener, read
        // again.
        applySettings();
    }

    @Override
    public void onShowRawLEDotToggle() {
        applySettings();
    }

    @Override
    public void onShowRawDRDotToggle() {
        applySettings();
    }

    @Override
    public void onShowSnappedLEDotToggle() {
        applySettings();
    }

    @Override
    public void onShowSnappedDRDotToggle() {
        applySettings();
    }

    // MSTCentralManagerListener: called on the SDK's threads.

    @Override
    public void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code) {
        // log posts to the UI thread itself, so it can be called here from the SDK's threads.
        log(code + ": " + message);
    }

    @Override
    public void receivedVerboseLogMessage(String message) {
        log(message);
    }

    /**
     * The latitude and longitude are not used; this screen draws only relative positions.
     */
    @Override
    public void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date) {
    }

    @Override
    public void onRelativeLocationUpdated(final MSTPoint relativeLocation, final MSTMap[] maps, Date date) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the first map sent with the location, or the current mstMap when none is
                // sent. showLocation returns when both are missing.
                showLocation(relativeLocation, maps == null || maps.length == 0 ? mstMap : maps[0]);
            }
        });
    }

    @Override
    public void onPressureUpdated(double pressure, Date date) {
    }

    @Override
    public void onMistErrorReceived(String message, Date date) {
        log("Error: " + message);
    }

    @Override
    public void onMistRecommendedAction(String message) {
        log("Recommended: " + message);
    }

    @Override
    public void onBeaconDetected(JSONArray beacons, Date date) {
    }

    @Override
    public void onNotificationReceived(Date date, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A notification posted as the screen is left arrives after its dialogs can be shown.
                if (isDestroyed() || !preferenceHelper.getBooleanValue("enable_notification"))
                    return;
                JSONObject notification;
                try {
                    // A message that is not JSON shows nothing.
                    notification = new JSONObject(message);
                } catch (JSONException e) {
                    return;
                }
                // A virtual-beacon event names its beacon; its text and url come from that beacon
                // unless the event carries its own.
                JSONObject body = notification.optJSONObject("message");
                // "message" may be an object holding message, url and vbID, or plain text that
                // becomes the text with no url.
                String text = body == null ? notification.optString("message") : body.optString("message");
                String url = body == null ? "" : body.optString("url");
                for (MSTVirtualBeacon beacon : virtualBeacons) {
                    if (body != null && body.optString("vbID").equals(beacon.getVbid())) {
                        // Only an empty field is filled, so the first beacon that matches supplies
                        // the text and url.
                        text = TextUtils.isEmpty(text) ? beacon.getName() + ": " + beacon.message : text;
                        url = TextUtils.isEmpty(url) ? beacon.url : url;
                    }
                }
                // When no text is found, the raw JSON is shown.
                notificationTextView.setText(TextUtils.isEmpty(text) ? message : text);
                notificationTextView.setVisibility(View.VISIBLE);
                // The tag check keeps to one browser alert on screen at a time.
                if (preferenceHelper.getBooleanValue("show_browser_alert") && !TextUtils.isEmpty(url)
                        && getSupportFragmentManager().findFragmentByTag("browser_alert") == null) {
                    show(BrowserAlertDialog.newInstance(url), "browser_alert");
                }
            }
        });
    }

    @Override
    public void onMapUpdated(final MSTMap map, Date date) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assigned on the UI thread, where tick, showMap and the settings actions read it.
                mstMap = map;
                showMap();
            }
        });
    }

    @Override
    public void onVirtualBeaconListUpdated(final MSTVirtualBeacon[] virtualBeaconArray, Date date) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refilled in place, then filtered again with the current search text.
                virtualBeacons.clear();
                for (MSTVirtualBeacon beacon : virtualBeaconArray)
                    virtualBeacons.add(beacon);
                searchListAdapter.getFilter(searchEditText.getText().toString());
            }
        });
    }

    @Override
    public void onClientInformationUpdated(String clientName) {
        log("Client name: " + clientName);
    }

    // MSTCentralManagerDebugListener

    @Override
    public void onStartRFRecordingResponse(final String recordingId, final boolean success, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id is stored even when the start failed.
                OrgActivity.this.recordingId = recordingId;
                settingsFragment.surveyState(success);
                Toaster.toast(success ? "Recording " + recordingId + " started" : message);
            }
        });
    }

    @Override
    public void onStopRFRecordingResponse(boolean success, String message, int durationSeconds) {
        Toaster.toast(success ? "Recording stopped after " + durationSeconds + " s" : message);
    }

    @Override
    public void onMessageSentWithNoResponseCountUpdated(int count) {
    }

    @Override
    public void onLocationPacketStatsUpdated(long totalRequests, long totalResponses, String date) {
    }

    @Override
    public void onNoInternetCountUpdated(double seconds) {
    }

    @Override
    public void wifiLocationResponse(boolean empty) {
        // Passes the empty-reply state to the panel only if the panel has been built.
        if (settingsFragment != null)
            settingsFragment.showEmptyKeyState(empty);
    }

    @Override
    public void didReceivedAllMaps(JSONArray maps, Date date) {
    }

    @Override
    public void onUnansweredCountUpdated(long count, Date date) {
    }

    @Override
    public void onTimedOutRequestCountUpdated(long count, Date date) {
    }

    @Override
    public void didUpdateHeading(double magneticHeading, int accuracy, float[] valueXYZ) {
    }

    @Override
    public void onBeaconsSent(JSONArray beacons) {
    }

    @Override
    public void onPleAndInterceptUpdate(int ple, int intercept) {
        // setText posts to the UI thread, as these debug callbacks come from the SDK.
        setText(plfTextView, "PLE: " + ple + "  Intercept: " + intercept);
    }

    @Override
    public void onSendRateUpdate(long sendRateMs) {
        setText(packetIntervalTextView, "Packet interval: " + sendRateMs + " ms");
    }

    @Override
    public void onRestartScanRateUpdate(long scanRateMs) {
    }

    @Override
    public void onRequestInTimeInt(long latencyMs) {
    }

    @Override
    public void onRequestInTimeIntHistoric(HashMap<String, Integer> latencyCounts) {
        // Copied here: the SDK goes on counting into the same map on its own thread.
        setText(historicBeamTextView, "Replies by latency (s): " + new TreeMap<>(latencyCounts));
    }

    // MistLocationAdvanceListener: the dots the settings panel switches on.

    @Override
    public void onDRRelativeLocationUpdated(JSONObject drEstimate, MSTMap map, Date date) {
    }

    @Override
    public void onDRRawLocationUpdated(MSTPoint point, MSTMap map, Date date) {
        // Each of the four estimates goes to its own layer, converted from metres with the map
        // sent alongside it.
        drawAdvanceDot(DR_RAW, point, map);
    }

    @Override
    public void onDRSnappedLocationUpdated(MSTPoint point, MSTMap map, Date date) {
        drawAdvanceDot(DR_SNAPPED, point, map);
    }

    @Override
    public void onLERawLocationUpdated(MSTPoint point, MSTMap map, Date date) {
        drawAdvanceDot(LE_RAW, point, map);
    }

    @Override
    public void onLESnappedLocationUpdated(MSTPoint point, MSTMap map, Date date) {
        drawAdvanceDot(LE_SNAPPED, point, map);
    }
}
