/*
 * Builds and runs a settings screen. It inflates a layout of toggles, segmented pickers and
 * tappable rows, loads most toggles from PreferenceHelper, and writes each change back under the
 * same keys. onCreateView runs a fixed sequence: bind views and set visibility, load stored
 * values, then attach listeners, so that loading values does not fire the shared toggle listener.
 * Each change then goes one or more of three ways: stored preferences, string-keyed actions sent
 * to the host through FragmentActivityListener, and direct calls on SettingCallback or the
 * MainApplication instance. Whole groups of rows are shown or hidden by showViews and
 * showFloorplanDebugfeature, which the host may call at any time and which both depend on the
 * enable_debugging flag, while two dialogs store or clear a custom MAC that takes the place of the
 * one kept in the separate "mist" preferences file.
 */
package com.dranotia.mist.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dranotia.android.MistIDGenerator;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.mist.MainApplication;
import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.activity.MotionActivity;
import com.dranotia.mist.activity.OrgActivity;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.helper.Toaster;
import com.dranotia.mist.listeners.FragmentActivityListener;
import com.dranotia.mist.listeners.SettingCallback;
import com.dranotia.mist.model.PlaceNameModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener itself, so every tappable text row and the motion row share one
 * onClick that tells them apart by view id. Toggles instead share the onCheckedChangeListener
 * field. The host activity must implement FragmentActivityListener, because onCreateView casts to
 * it without a check. SettingCallback comes from newInstance or, failing that, from the host when
 * it implements the interface.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "SettingsFragment";
    /**
     * The MAC text currently shown: the stored custom_mac when it is non-empty, otherwise
     * client_mac from sdkSharedPreference. It is refreshed by showFloorplanDebugfeature and by
     * both MAC dialogs.
     */
    private String macAddress = "";
    /**
     * Read from the arguments bundle in onCreateView. When it is null, or its environment string
     * is empty, setPreferenceValues hides the environment rows.
     */
    PlaceNameModel placeNameModel;
    /**
     * Starts as the bundle flag, but showViews overwrites it with its own argument on every call,
     * so it holds whatever visibility was last requested.
     */
    boolean isEnhancedView;
    /**
     * True only when the last showFloorplanDebugfeature call passed true and enable_debugging was
     * on; it decides whether the MAC text is refreshed.
     */
    private boolean isFloorplanVisible;
    /**
     * Set by setPreferenceValues when the place has an environment. showViews toggles the
     * environment rows only while it is true, so rows hidden for a missing environment stay
     * hidden.
     */
    boolean showEnv;

    /**
     * Set in onActivityCreated. Several toggle cases fill it again from getActivity() when it is
     * still null, while others skip their app call when it is null.
     */
    MainApplication app;
    PreferenceHelper preferenceHelper;
    TextView deviceTextView;
    TextView clientNameTextView;
    /**
     * The host activity, cast in onCreateView. It receives string action keys such as
     * "bread_crumb" or "ShowClientDialog" together with a boolean.
     */
    FragmentActivityListener fragmentActivityListener;
    TextView versionTextView, buildDateTextView, keyTextView, breadcrumbLeftTextView, breadcrumbCenterTextView, breadcrumbRightTextView,
            smootheningLeftTextView, smootheningCenterTextView, smootheningRightTextView, breadcrumbTextView, reportLocationTextView, txtSdkVersion,
            txtDrVersion, uiTextView, featureTextView, wayfinderTextView, environmentTextView, environmentValueTextView;
    TextView restTextView1, restTextView2, restTextView3, restTextView4;

    RelativeLayout showxyRelativeLayout, moveOnMotionRelativeLayout, showBrowserAlertRelativeLayout, notificationRelativeLayout, enableWayfindingRelativeLayout,
            showPathsRelativeLayout, breadcrumbRelativeLayout, restRelativeLayout, showPlfLayout, showPacketIntervalLayout, showHistoricBeamLayout, enableTestPathLayout, enableDwellingLayout,
            enableRssiLayout, enableTestWifiPathLayout, enableDeviceLocationLayout, enableUseOffsetLayout, enableTestAssetsPathLayout,
            enablePacketLoggingLayout, enableDRUnitTestLayout, disableDeadReckoningLayout, sendRawRssiLayout, showRawLEDotLayout, showSnappedLEDotLayout,
            showSnappedDRDotLayout, showRawDRDotLayout, sendPressureLayout, writeDRResultsLayout, sendDrInternalsAlwaysLayout, sendAllBeaconsLayout;
    ToggleButton toggleShowXYButton, enableDeviceLocationToggleButton, showBlueDotToggleButton, enableOutdoorToggleButton, enableNotificationToggleButton,
            enableWayfindingToggleButton, snaptopathToggleButton, showPathsToggleButton, smartOrientationToggleButton, lockScreenNotificationToggleButton, useLEToggleButton,
            showBrowserAlertToggleButton, showCPUusageToggleButton, enableConsoleToggleButton, showHistoricBeamToggleButton, showPlfToggleButton, showPacketIntervalToggleButton,
            enableTestPathToggleButton, enableDwellingToggleButton, enableRssiToggleButton, enableTestWifiPathToggleButton, enableTestAssetsPathToggleButton, enablePacketLoggingToggleButton,
            writeDRResultsToggleButton, enableUseOffsetToggleButton, disableDeadReckoningToggleButton, sendRawRssiToggleButton, showRawLEDotToggleButton, showSnappedLEDotToggleButton,
            showSnappedDRDotToggleButton, showRawDRDotToggleButton, sendPressureToggleButton, sendDrInternalsAlwaysToggleButton, sendAllBeaconsToggleButton;
    LinearLayout debuggerLayout, macLayout, resetMacLayout;
    View showxyBorder, showBrowserAlertBorder, showPathsBorder, enableWayfindingBorder, smootheningBorder, bluedotBorder, showPlfBorder, showPacketIntervalBorder, showHistoricBeamBorder,
            enableTestPathBorder, enableTestWifiPathBorder, enableRssiBorder, enableDwellingBorder, enableDeviceLocationBorder, enableTestAssetsPathBorder, enablePacketLoggingBorder,
            enableDRUnitTestBorder, setCompassOffsetBorder, setDelayOffSetBorder, enableUseOffsetBorder, disableDeadReckoningBorder, sendRawRssiBorder, showRawLEDotBorder, showSnappedLEDotBorder,
            selectSurveyPathBorder, emailPacketLogBorder, loadSurveyPathBorder, selectSensorRateBorder,
            showSnappedDRDotBorder, showRawDRDotBorder, sendDrInternalsAlwaysBorder, sendAllBeaconsBorder, sendPressureBorder, txtEmptyBorder;
    TextView txtEmptyKey, txtMacAddress;
    FrameLayout loadSurveyPathLayout, selectSurveyPathLayout, emailPacketLogLayout, slidingWindowSizeLayout, setCompassOffsetLayout, setDelayLayout, selectSensorRateLayout;
    TextView slidingWindowSizeTextView, setCompassOffsetTextView, loadSurveyPathTextView, setDelay, emailPacketLogTextView, selectSurveyPathTextView, selectSensorRateTextView;
    /**
     * Supplied by newInstance or taken from the host in onCreateView. It receives survey,
     * device-location, packet-logging, dot-display and email events, most of them with no
     * argument, so the new state is only in the preference saved just before.
     */
    SettingCallback settingCallback;
    /**
     * Opened in onCreateView. Only its client_mac entry is read here, as the fallback when no
     * custom MAC is stored.
     */
    private SharedPreferences sdkSharedPreference;
    RelativeLayout layoutEmptyKey;


    /**
     * The callback is kept only in the field, not in the arguments bundle. An instance the system
     * recreates from its arguments takes its host activity as settingCallback in onCreateView,
     * while placeNameModel and isEnhancedView survive through the bundle.
     */
    public static SettingsFragment newInstance(PlaceNameModel placeNameModel, boolean isEnhancedView, SettingCallback settingCallback) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.settingCallback = settingCallback;
        Bundle args = new Bundle();
        // The keys "isEnhancedView" and "placeNameModel" are read back in onCreateView, so
        // renaming either side alone loses the value on every creation.
        args.putBoolean("isEnhancedView", isEnhancedView);
        args.putSerializable("placeNameModel", placeNameModel);
        // Arguments are set on the fresh instance before anyone can attach it, which the fragment
        // framework requires.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the Application as MainApplication for the toggle cases that call into it. In the
     * fragment lifecycle this runs after onCreateView, which is why several listener cases fill
     * app themselves when it is still null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = ((MainApplication) getActivity().getApplication());
    }

    /**
     * Builds the view and wires it in a set order. PreferenceHelper and the host references come
     * first because initViews already calls showViews, which reads preferences.
     * setPreferenceValues loads the toggles before setListeners attaches the shared listener, so
     * the setChecked calls made while loading write nothing back and reach no callback. The three
     * segmented pickers are highlighted last, from their stored indexes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        preferenceHelper = new PreferenceHelper(getActivity());
        // Unchecked cast: if the host does not implement FragmentActivityListener, this throws
        // ClassCastException and the view is never built.
        fragmentActivityListener = (FragmentActivityListener) getActivity();
        // Covers instances created without newInstance or recreated by the system, where the field
        // starts null. A callback passed to newInstance takes priority over the host.
        if (settingCallback == null && getActivity() instanceof SettingCallback)
            settingCallback = (SettingCallback) getActivity();
        // With no arguments the fields keep their defaults, isEnhancedView false and
        // placeNameModel null, and the environment rows are hidden later.
        Bundle args = getArguments();
        if (args != null) {
            isEnhancedView = args.getBoolean("isEnhancedView");
            placeNameModel = (PlaceNameModel) args.getSerializable("placeNameModel");
        }
        // Read later for the client_mac fallback in showFloorplanDebugfeature and in the reset
        // dialog.
        sdkSharedPreference = getActivity().getSharedPreferences("mist", Context.MODE_PRIVATE);
        // Must run before any Toaster.toast call that the listeners make.
        Toaster.init(getActivity());
        initViews(view);
        setPreferenceValues();
        setListeners();
        // Each picker restyles only for the indexes it knows, 0 to 2, or 0 to 3 for the rest
        // picker; any other stored value leaves the layout's own styling.
        changeBreadCrumbBackground(preferenceHelper.getIntValue("bread_crumb"));
        changeSmootheningBackground(preferenceHelper.getIntValue("smoothing_value"));
        changeRestBackground(preferenceHelper.getIntValue("rest_value"));

        return view;
    }

    /**
     * Pushes stored values into the controls, using a default per key when nothing is stored: most
     * toggles default off, while show_xy, show_blue_dot, enable_outdoor, smart_orientation,
     * lock_screen_notification, send_raw_rssi and send_pressure default on. It also fills the
     * client name, version, build date, the three numeric rows and the UUID row, builds the
     * environment label, and sets the debugger section's visibility. It must run before
     * setListeners, since once listeners are attached every state-changing setChecked here would
     * also save and forward the value.
     */
    private void setPreferenceValues() {
        toggleShowXYButton.setChecked(preferenceHelper.getBooleanValue("show_xy", true));
        showBlueDotToggleButton.setChecked(preferenceHelper.getBooleanValue("show_blue_dot", true));
        enableOutdoorToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_outdoor", true));
        enableNotificationToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_notification", false));
        enableWayfindingToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_wayfinding", false));
        snaptopathToggleButton.setChecked(preferenceHelper.getBooleanValue("snap_to_path", false));
        showPathsToggleButton.setChecked(preferenceHelper.getBooleanValue("show_paths", false));
        smartOrientationToggleButton.setChecked(preferenceHelper.getBooleanValue("smart_orientation", true));
        lockScreenNotificationToggleButton.setChecked(preferenceHelper.getBooleanValue("lock_screen_notification", true));
        showBrowserAlertToggleButton.setChecked(preferenceHelper.getBooleanValue("show_browser_alert", false));
        showCPUusageToggleButton.setChecked(preferenceHelper.getBooleanValue("show_cpu_usage", false));
        enableConsoleToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_console", false));
        showHistoricBeamToggleButton.setChecked(preferenceHelper.getBooleanValue("show_historic_beams", false));
        showPlfToggleButton.setChecked(preferenceHelper.getBooleanValue("show_plf", false));
        showPacketIntervalToggleButton.setChecked(preferenceHelper.getBooleanValue("show_packet_interval", false));
        enableTestPathToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_test_path", false));
        enableRssiToggleButton.setChecked(preferenceHelper.getBooleanValue("rssi_timestamping", false));
        enableDwellingToggleButton.setChecked(preferenceHelper.getBooleanValue("dwelling", false));
        enableTestAssetsPathToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_test_assets_path", false));
        enableTestWifiPathToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_test_wifi_path", false));
        // No listener is attached yet, so this does not rewrite the preference.
        enableDeviceLocationToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_device_location", false));
        writeDRResultsToggleButton.setChecked(preferenceHelper.getBooleanValue("write_dr_result", false));
        enableUseOffsetToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_compass_offset", false));
        disableDeadReckoningToggleButton.setChecked(preferenceHelper.getBooleanValue("disable_dead_reckoning", false));
        setClientName();
        buildDateTextView.setText(getString(R.string.build_date));
        // version_placeholder is a format string and getAppVersion supplies the value placed into
        // it.
        versionTextView.setText(String.format(getContext().getString(R.string.version_placeholder),getAppVersion()));
        setSlidingWindowSize();
        setCompassOffset();
        setSetDelay();
        sendRawRssiToggleButton.setChecked(preferenceHelper.getBooleanValue("send_raw_rssi", true));
        sendPressureToggleButton.setChecked(preferenceHelper.getBooleanValue("send_pressure", true));
        showRawDRDotToggleButton.setChecked(preferenceHelper.getBooleanValue("show_raw_dr_dot", false));
        showRawLEDotToggleButton.setChecked(preferenceHelper.getBooleanValue("show_raw_le_dot", false));
        showSnappedDRDotToggleButton.setChecked(preferenceHelper.getBooleanValue("show_snapped_dr_dot", false));
        showSnappedLEDotToggleButton.setChecked(preferenceHelper.getBooleanValue("show_snapped_le_dot", false));
        enablePacketLoggingToggleButton.setChecked(preferenceHelper.getBooleanValue("enable_packet_logging", false));
        sendDrInternalsAlwaysToggleButton.setChecked(preferenceHelper.getBooleanValue("send_drinternals_always", false));
        sendAllBeaconsToggleButton.setChecked(preferenceHelper.getBooleanValue("send_all_beacons", false));
        // A null UUID leaves the key row blank rather than printing "null".
        String mistUUID = MistIDGenerator.getMistUUID(getActivity());
        if (mistUUID != null) {
            keyTextView.setText("MIST UUID: " + mistUUID);
        } else {
            keyTextView.setText("");
        }



        // The label is a one-letter prefix chosen from the environment, then the place name made
        // file-safe, then ".txt". Exact names are checked before prefixes, and the prefix checks
        // are case-sensitive: "Staging" gives "S:", "Mars" gives "M:", "gamma" gives "g:", and
        // "Production2" matches no exact name or prefix and falls to "D:".
        if ((placeNameModel != null) && !Utility.isEmptyString(placeNameModel.getEnv())) {
            showEnv = true;
            String envString = null;
            String env = placeNameModel.getEnv();
            if (env.equals("Production")) {
                envString = "P:";
            } else if (env.equals("Staging")) {
                envString = "S:";
            } else if (env.equals("Kalam")) {
                envString = "K:";
            } else if (env.equals("EU")) {
                envString = "E:";
            } else if (env.startsWith("M")) {
                envString = "M:";
            } else if (env.startsWith("G")) {
                envString = "G:";
            } else if (env.startsWith("g")) {
                envString = "g:";
            } else {
                envString = "D:";
            }

            // The name is cleaned in this order: spaces to underscores, slashes to underscores,
            // then every "'s" removed. For "Main's Hall/B" under Staging the steps give
            // "Main's_Hall/B", "Main's_Hall_B", "Main_Hall_B", so the row reads
            // "S:Main_Hall_B.txt".
            environmentValueTextView.setText(envString + placeNameModel.getsPlaceName().replace(" ", "_").replace("/", "_").replace("'s", "") + ".txt");

        } else {
            // Hiding both rows here sticks, because showViews leaves the environment rows alone
            // while showEnv is false.
            showEnv = false;
            environmentValueTextView.setVisibility(View.GONE);
            environmentTextView.setVisibility(View.GONE);
        }


        // With debugging on, the debugger block shows and the rest picker row is removed from
        // layout. With it off, the debugger block is removed and the rest row becomes invisible
        // while still keeping its space.
        if (preferenceHelper.getBooleanValue("enable_debugging", false)) {
            debuggerLayout.setVisibility(View.VISIBLE);
            restRelativeLayout.setVisibility(View.GONE);
        } else {
            debuggerLayout.setVisibility(View.GONE);
            restRelativeLayout.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Sends tappable text rows to this fragment's onClick and every toggle to the one shared
     * onCheckedChangeListener, which tells them apart by view id. From this point on, any
     * setChecked that changes a button's state, whether made here or by the host, runs that
     * listener and its side effects.
     */
    private void setListeners() {
        breadcrumbLeftTextView.setOnClickListener(this);
        breadcrumbCenterTextView.setOnClickListener(this);
        breadcrumbRightTextView.setOnClickListener(this);

        restTextView1.setOnClickListener(this);
        restTextView2.setOnClickListener(this);
        restTextView3.setOnClickListener(this);
        restTextView4.setOnClickListener(this);

        clientNameTextView.setOnClickListener(this);
        deviceTextView.setOnClickListener(this);
        smootheningLeftTextView.setOnClickListener(this);
        smootheningCenterTextView.setOnClickListener(this);
        smootheningRightTextView.setOnClickListener(this);
        reportLocationTextView.setOnClickListener(this);
        moveOnMotionRelativeLayout.setOnClickListener(this);

        toggleShowXYButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showBlueDotToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableOutdoorToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableNotificationToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableWayfindingToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        snaptopathToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showPathsToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        smartOrientationToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        lockScreenNotificationToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

        showBrowserAlertToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showCPUusageToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableConsoleToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showHistoricBeamToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showPlfToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showPacketIntervalToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

        enableTestPathToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableTestWifiPathToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableTestAssetsPathToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableDwellingToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableRssiToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableDeviceLocationToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

        writeDRResultsToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        // useLEToggleButton gets the listener but is never loaded from a preference, so it starts
        // in the state its layout gives it.
        useLEToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enableUseOffsetToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        disableDeadReckoningToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        slidingWindowSizeTextView.setOnClickListener(this);
        setCompassOffsetTextView.setOnClickListener(this);
        setDelay.setOnClickListener(this);
        loadSurveyPathTextView.setOnClickListener(this);
        selectSurveyPathTextView.setOnClickListener(this);
        emailPacketLogTextView.setOnClickListener(this);
        selectSensorRateTextView.setOnClickListener(this);

        sendRawRssiToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        sendPressureToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showRawLEDotToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showRawDRDotToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showSnappedLEDotToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        showSnappedDRDotToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        enablePacketLoggingToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        sendDrInternalsAlwaysToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        sendAllBeaconsToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

    }

    /**
     * Binds every field to its view by id and then applies visibility through showViews. Nothing
     * here reads stored toggle values; those are loaded afterwards by setPreferenceValues. The two
     * version rows are filled once, from the LocalCloud singleton and a string resource, and the
     * method ends by wiring the two MAC rows, whose click handlers are separate from onClick.
     */
    private void initViews(View view) {
        versionTextView = view.findViewById(R.id.versionTextView);
        buildDateTextView = view.findViewById(R.id.buildDateTextView);
        keyTextView = view.findViewById(R.id.keyTextView);
        breadcrumbLeftTextView = view.findViewById(R.id.breadcrumbLeftTextView);
        breadcrumbCenterTextView = view.findViewById(R.id.breadcrumbCenterTextView);
        breadcrumbRightTextView = view.findViewById(R.id.breadcrumbRightTextView);
        environmentValueTextView = view.findViewById(R.id.environmentValueTextView);
        restTextView1 = view.findViewById(R.id.restTextView1);
        restTextView2 = view.findViewById(R.id.restTextView2);
        restTextView3 = view.findViewById(R.id.restTextView3);
        restTextView4 = view.findViewById(R.id.restTextView4);
        uiTextView = view.findViewById(R.id.uiTextView);
        featureTextView = view.findViewById(R.id.featureTextView);
        wayfinderTextView = view.findViewById(R.id.wayfinderTextView);
        deviceTextView = view.findViewById(R.id.deviceTextView);
        clientNameTextView = view.findViewById(R.id.clientNameTextView);
        txtSdkVersion = view.findViewById(R.id.txtSDKVersion);
        txtDrVersion = view.findViewById(R.id.txtDrVersion);
        txtMacAddress = view.findViewById(R.id.txtMacAddress);
        macLayout = view.findViewById(R.id.view_mac);
        resetMacLayout = view.findViewById(R.id.view_reset_mac);

        // Read once per view creation, so a different reported version appears only after the view
        // is built again.
        String drVersion = "DR SDK Version: " + LocalCloud.getInstance().getDRVersion();
        String mistSdkVersion = "MIST SDK Version: " + getResources().getString(R.string.mist_sdk_version);
        txtDrVersion.setText(drVersion);
        txtSdkVersion.setText(mistSdkVersion);

        toggleShowXYButton = view.findViewById(R.id.toggleShowXYButton);
        showBlueDotToggleButton = view.findViewById(R.id.showBlueDotToggleButton);
        enableOutdoorToggleButton = view.findViewById(R.id.enableOutdoorToggleButton);
        enableNotificationToggleButton = view.findViewById(R.id.enableNotificationToggleButton);
        enableWayfindingToggleButton = view.findViewById(R.id.enableWayfindingToggleButton);
        snaptopathToggleButton = view.findViewById(R.id.snaptopathToggleButton);
        showPathsToggleButton = view.findViewById(R.id.showPathsToggleButton);
        smartOrientationToggleButton = view.findViewById(R.id.smartOrientationToggleButton);
        showCPUusageToggleButton = view.findViewById(R.id.showCPUusageToggleButton);
        lockScreenNotificationToggleButton = view.findViewById(R.id.lockScreenNotificationToggleButton);
        showBrowserAlertToggleButton = view.findViewById(R.id.showBrowserAlertToggleButton);
        moveOnMotionRelativeLayout = view.findViewById(R.id.moveOnMotionRelativeLayout);
        breadcrumbTextView = view.findViewById(R.id.breadcrumbTextView);
        environmentTextView = view.findViewById(R.id.environmentTextView);
        breadcrumbRelativeLayout = view.findViewById(R.id.breadcrumbRelativeLayout);
        showxyRelativeLayout = view.findViewById(R.id.showxyRelativeLayout);
        showBrowserAlertRelativeLayout = view.findViewById(R.id.showBrowserAlertRelativeLayout);
        showPathsRelativeLayout = view.findViewById(R.id.showPathsRelativeLayout);
        enableWayfindingRelativeLayout = view.findViewById(R.id.enableWayfindingRelativeLayout);
        notificationRelativeLayout = view.findViewById(R.id.notificationRelativeLayout);
        restRelativeLayout = view.findViewById(R.id.restRelativeLayout);
        showPlfLayout = view.findViewById(R.id.showPlfLayout);
        showPacketIntervalLayout = view.findViewById(R.id.showPacketIntervalLayout);
        showHistoricBeamLayout = view.findViewById(R.id.showHistoricBeamLayout);

        debuggerLayout = view.findViewById(R.id.debuggerLayout);
        enableConsoleToggleButton = view.findViewById(R.id.enableConsoleToggleButton);

        showHistoricBeamToggleButton = view.findViewById(R.id.showHistoricBeamToggleButton);
        showPlfToggleButton = view.findViewById(R.id.showPlfToggleButton);
        showPacketIntervalToggleButton = view.findViewById(R.id.showPacketIntervalToggleButton);
        reportLocationTextView = view.findViewById(R.id.reportLocationTextView);
        smootheningLeftTextView = view.findViewById(R.id.smootheningLeftTextView);
        smootheningCenterTextView = view.findViewById(R.id.smootheningCenterTextView);
        smootheningRightTextView = view.findViewById(R.id.smootheningRightTextView);
        showxyBorder = view.findViewById(R.id.showxyBorder);
        showBrowserAlertBorder = view.findViewById(R.id.showBrowserAlertBorder);
        showPathsBorder = view.findViewById(R.id.showPathsBorder);
        enableWayfindingBorder = view.findViewById(R.id.enableWayfindingBorder);
        smootheningBorder = view.findViewById(R.id.smootheningBorder);
        bluedotBorder = view.findViewById(R.id.bluedotBorder);

        showHistoricBeamBorder = view.findViewById(R.id.showHistoricBeamBorder);
        showPlfBorder = view.findViewById(R.id.showPlfBorder);
        showPacketIntervalBorder = view.findViewById(R.id.showPacketIntervalBorder);

        enableTestPathToggleButton = view.findViewById(R.id.enableTestPathToggleButton);
        enableTestWifiPathToggleButton = view.findViewById(R.id.enableTestWifiPathToggleButton);
        enableTestAssetsPathToggleButton = view.findViewById(R.id.enableTestAssetsPathToggleButton);
        enableRssiToggleButton = view.findViewById(R.id.enableRssiToggleButton);
        enableDwellingToggleButton = view.findViewById(R.id.enableDwellingToggleButton);
        enableDeviceLocationToggleButton = view.findViewById(R.id.enableDeviceLocationToggleButton);
        useLEToggleButton = view.findViewById(R.id.useLEToggleButton);

        enableTestPathLayout = view.findViewById(R.id.enableTestPathLayout);
        enableTestWifiPathLayout = view.findViewById(R.id.enableTestWifiPathLayout);
        enableTestAssetsPathLayout = view.findViewById(R.id.enableTestAssetsPathLayout);
        enableDwellingLayout = view.findViewById(R.id.enableDwellingLayout);
        enableDeviceLocationLayout = view.findViewById(R.id.enableDeviceLocationLayout);

        enableTestPathBorder = view.findViewById(R.id.enableTestPathBorder);
        enableDwellingBorder = view.findViewById(R.id.enableDwellingBorder);
        enableRssiLayout = view.findViewById(R.id.enableRssiLayout);
        enableDeviceLocationLayout = view.findViewById(R.id.enableDeviceLocationLayout);
        enableTestPathBorder = view.findViewById(R.id.enableTestPathBorder);
        enableTestWifiPathBorder = view.findViewById(R.id.enableTestWifiPathBorder);
        enableRssiBorder = view.findViewById(R.id.enableRssiBorder);
        enableTestAssetsPathBorder = view.findViewById(R.id.enableTestAssetsPathBorder);
        enableDeviceLocationBorder = view.findViewById(R.id.enableDeviceLocationBorder);
        loadSurveyPathLayout = view.findViewById(R.id.loadSurveyPathLayout);
        loadSurveyPathTextView = view.findViewById(R.id.loadSurveyPathTextView);
        txtEmptyKey = view.findViewById(R.id.txtEmptyKey);
        loadSurveyPathBorder = view.findViewById(R.id.loadSurveyPathBorder);
        selectSurveyPathLayout = view.findViewById(R.id.selectSurveyPathLayout);
        layoutEmptyKey = view.findViewById(R.id.layoutEmptyKey);
        selectSurveyPathTextView = view.findViewById(R.id.selectSurveyPathTextView);
        selectSurveyPathBorder = view.findViewById(R.id.selectSurveyPathBorder);
        txtEmptyBorder = view.findViewById(R.id.txtEmptyBorder);
        emailPacketLogLayout = view.findViewById(R.id.emailPacketLogLayout);
        emailPacketLogTextView = view.findViewById(R.id.emailPacketLogTextView);
        emailPacketLogBorder = view.findViewById(R.id.emailPacketLogBorder);
        selectSensorRateLayout = view.findViewById(R.id.selectSensorRateLayout);
        selectSensorRateTextView = view.findViewById(R.id.selectSensorRateTextView);
        selectSensorRateBorder = view.findViewById(R.id.selectSensorRateBorder);
        writeDRResultsToggleButton = view.findViewById(R.id.writeDRResultsToggleButton);
        enableDRUnitTestLayout = view.findViewById(R.id.enableDRUnitTestLayout);
        writeDRResultsLayout = view.findViewById(R.id.writeDRResultsLayout);

        enableDRUnitTestBorder = view.findViewById(R.id.enableDRUnitTestBorder);
        enableUseOffsetLayout = view.findViewById(R.id.enableUseOffsetLayout);
        enableUseOffsetToggleButton = view.findViewById(R.id.enableUseOffsetToggleButton);
        enableUseOffsetBorder = view.findViewById(R.id.enableUseOffsetBorder);
        disableDeadReckoningLayout = view.findViewById(R.id.disableDeadReckoningLayout);
        disableDeadReckoningToggleButton = view.findViewById(R.id.disableDeadReckoningToggleButton);
        disableDeadReckoningBorder = view.findViewById(R.id.disableDeadReckoningBorder);

        setCompassOffsetLayout = view.findViewById(R.id.setCompassOffsetLayout);
        setDelayLayout = view.findViewById(R.id.setDelayLayout);
        slidingWindowSizeTextView = view.findViewById(R.id.slidingWindowSizeTextView);
        setCompassOffsetTextView = view.findViewById(R.id.setCompassOffsetTextView);
        setDelay = view.findViewById(R.id.setDelay);

        setCompassOffsetBorder = view.findViewById(R.id.setCompassOffsetBorder);
        setDelayOffSetBorder = view.findViewById(R.id.setDelayOffSetBorder);
        sendRawRssiToggleButton = view.findViewById(R.id.sendRawRssiToggleButton);
        slidingWindowSizeLayout = view.findViewById(R.id.slidingWindowSizeLayout);
        sendRawRssiBorder = view.findViewById(R.id.sendRawRssiBorder);

        sendRawRssiLayout = view.findViewById(R.id.sendRawRssiLayout);
        sendPressureLayout = view.findViewById(R.id.sendPressureLayout);
        sendPressureBorder = view.findViewById(R.id.sendPressureBorder);
        sendPressureToggleButton = view.findViewById(R.id.sendPressureToggleButton);
        showRawLEDotLayout = view.findViewById(R.id.showRawLEDotLayout);
        showRawLEDotBorder = view.findViewById(R.id.showRawLEDotBorder);
        showRawLEDotToggleButton = view.findViewById(R.id.showRawLEDotToggleButton);

        showSnappedLEDotLayout = view.findViewById(R.id.showSnappedLEDotLayout);
        showSnappedLEDotBorder = view.findViewById(R.id.showSnappedLEDotBorder);
        showSnappedLEDotToggleButton = view.findViewById(R.id.showSnappedLEDotToggleButton);

        showSnappedDRDotLayout = view.findViewById(R.id.showSnappedDRDotLayout);
        showSnappedDRDotBorder = view.findViewById(R.id.showSnappedDRDotBorder);
        showSnappedDRDotToggleButton = view.findViewById(R.id.showSnappedDRDotToggleButton);

        showRawDRDotLayout = view.findViewById(R.id.showRawDRDotLayout);
        showRawDRDotBorder = view.findViewById(R.id.showRawDRDotBorder);
        showRawDRDotToggleButton = view.findViewById(R.id.showRawDRDotToggleButton);

        enablePacketLoggingLayout = view.findViewById(R.id.enablePacketLoggingLayout);
        enablePacketLoggingBorder = view.findViewById(R.id.enablePacketLoggingBorder);
        enablePacketLoggingToggleButton = view.findViewById(R.id.enablePacketLoggingToggleButton);

        sendDrInternalsAlwaysLayout = view.findViewById(R.id.sendDrInternalsAlwaysLayout);
        sendDrInternalsAlwaysBorder = view.findViewById(R.id.sendDrInternalsAlwaysBorder);
        sendDrInternalsAlwaysToggleButton = view.findViewById(R.id.sendDrInternalsAlwaysToggleButton);


        sendAllBeaconsLayout = view.findViewById(R.id.sendAllBeaconsLayout);
        sendAllBeaconsBorder = view.findViewById(R.id.sendAllBeaconsBorder);
        sendAllBeaconsToggleButton = view.findViewById(R.id.sendAllBeaconsToggleButton);


        // Runs before setPreferenceValues and setListeners. On first creation showEnv is still
        // false, so the environment rows are not touched here, and with debugging off the
        // preferences that showViews clears are then loaded as off. It passes the negation of the
        // bundle flag, and showViews stores its argument, so isEnhancedView then holds that
        // negation.
        showViews(!isEnhancedView);
        setUpDialogListeners();
    }

    /**
     * Both MAC rows share one guard: while surveyState is true and either the test path or the
     * Wi-Fi test path flag is on, a tap only shows a toast. The assets survey flag is not
     * consulted in this check.
     */
    private void setUpDialogListeners() {
        macLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (surveyState && (preferenceHelper.getBooleanValue("enable_test_wifi_path") || preferenceHelper.getBooleanValue("enable_test_path"))) {
                    Toaster.toast("Cannot update the Mac Address while ongoing recording.");
                } else {
                    showCustomMacInputDialog();
                }
            }
        });
        // The reset row uses the same guard as the custom MAC row and then asks for confirmation
        // before changing anything.
        resetMacLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (surveyState && (preferenceHelper.getBooleanValue("enable_test_wifi_path") || preferenceHelper.getBooleanValue("enable_test_path"))) {
                    Toaster.toast("Cannot update the Mac Address while ongoing recording.");
                } else {
                    showMacResetDialog();
                }
            }
        });
    }

    /**
     * Shows or hides the optional rows as one group, with true showing them. It returns early
     * while the views are unbound, so the host may call it before onCreateView without failing.
     * The debug rows follow the same flag only while enable_debugging is on; otherwise the
     * debugger block is hidden and a fixed set of preferences is reset on every call, including
     * each onResume.
     */
    public void showViews(boolean isChecked) {
        if (breadcrumbTextView == null)
            return;

        // Overwrites the field with the argument, so after any call isEnhancedView reflects the
        // last visibility requested rather than the bundle.
        isEnhancedView = isChecked;

        breadcrumbTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        breadcrumbRelativeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // Environment rows are toggled only when setPreferenceValues found an environment;
        // otherwise they stay hidden whatever the argument.
        if (showEnv) {
            environmentTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            environmentValueTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
        showxyRelativeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        showxyBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        showBrowserAlertBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // bluedotBorder is the only view here driven by the opposite value, so it shows exactly
        // when the other rows are hidden.
        bluedotBorder.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
        showPathsRelativeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        showPathsBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        notificationRelativeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        enableWayfindingRelativeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        enableWayfindingBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        uiTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        featureTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        wayfinderTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        if (preferenceHelper.getBooleanValue("enable_debugging", false)) {
            debuggerLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            smootheningBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            enableUseOffsetLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            enableUseOffsetBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            disableDeadReckoningLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            disableDeadReckoningBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            setCompassOffsetBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            setDelayOffSetBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendRawRssiLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendRawRssiBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            slidingWindowSizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            setCompassOffsetLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            setDelayLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendPressureLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendPressureBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            emailPacketLogLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            emailPacketLogBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            enablePacketLoggingBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            enablePacketLoggingLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendDrInternalsAlwaysBorder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sendDrInternalsAlwaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else {
            // Resets the survey, device-location, dot, beacon and packet-logging flags to off and
            // selected_survey_index to 0. Only stored values change: no toggle is touched, so no
            // listener runs and no callback or app call is made for these resets.
            debuggerLayout.setVisibility(View.GONE);
            preferenceHelper.saveBooleanValue("enable_test_path", false);
            preferenceHelper.saveBooleanValue("enable_test_wifi_path", false);
            preferenceHelper.saveIntValue("selected_survey_index", 0);
            preferenceHelper.saveBooleanValue("enable_device_location", false);
            preferenceHelper.saveBooleanValue("show_snapped_dr_dot", false);
            preferenceHelper.saveBooleanValue("show_snapped_le_dot", false);
            preferenceHelper.saveBooleanValue("show_raw_dr_dot", false);
            preferenceHelper.saveBooleanValue("show_raw_le_dot", false);
            preferenceHelper.saveBooleanValue("send_all_beacons", false);
            preferenceHelper.saveBooleanValue("enable_packet_logging", false);

        }

    }

    /**
     * Shows the survey, dot, beacon, MAC and related debug rows only when isChecked is true and
     * enable_debugging is on. It does nothing until onCreateView has created preferenceHelper, so
     * an early call from the host is ignored rather than failing.
     */
    public void showFloorplanDebugfeature(boolean isChecked) {
        if (preferenceHelper != null) {
            // Debugging off overrides the argument: with enable_debugging false, every row below
            // is hidden even when isChecked is true.
            isFloorplanVisible = isChecked && preferenceHelper.getBooleanValue("enable_debugging", false);
            showPlfLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showPacketIntervalLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showHistoricBeamLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showHistoricBeamBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showPlfBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestPathBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestWifiPathBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestAssetsPathBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableRssiBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestPathLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestWifiPathLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableRssiLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestAssetsPathLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableDwellingBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableTestPathLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableDwellingLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showPacketIntervalBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            selectSurveyPathLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            layoutEmptyKey.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            selectSurveyPathBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            txtEmptyBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            selectSensorRateLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            selectSensorRateBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            writeDRResultsLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableDRUnitTestBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableDeviceLocationBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            enableDeviceLocationLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            showRawLEDotBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showRawLEDotLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            showSnappedLEDotBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showSnappedLEDotLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            showSnappedDRDotBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showSnappedDRDotLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            showRawDRDotBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            showRawDRDotLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            sendAllBeaconsLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            sendAllBeaconsBorder.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            macLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);
            resetMacLayout.setVisibility(isFloorplanVisible ? View.VISIBLE : View.GONE);

            // The MAC text is refreshed only when the rows become visible, so a custom MAC saved
            // while they are hidden appears on the next visible call.
            if (isFloorplanVisible) {
                // A custom MAC, when set, overrides the one reported by the SDK
                macAddress = !TextUtils.isEmpty(preferenceHelper.getStringValue("custom_mac")) ? preferenceHelper.getStringValue("custom_mac") : sdkSharedPreference.getString("client_mac", "");
                // Uses the "WIFI / ASSET MAC : " label, which replaces the label written by either
                // dialog the next time the rows are shown.
                txtMacAddress.setText("WIFI / ASSET MAC : " + macAddress);
                macLayout.setVisibility(View.VISIBLE);
            } else {
                macLayout.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Shows a dialog for entering a custom MAC. OK stores the text as custom_mac only when
     * isValidMac accepts it; otherwise a toast appears and the dialog stays open for another try.
     * The button listeners are attached after show(), which works because they are only read when
     * tapped.
     */
    private void showCustomMacInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_mac, null);
        builder.setView(dialogView);
        final EditText edtMacText = (EditText) dialogView.findViewById(R.id.edt_mac);
        final TextView cancelButton = (TextView) dialogView.findViewById(R.id.btn_cancel);
        final TextView okButton = (TextView) dialogView.findViewById(R.id.btn_ok);

        final AlertDialog alertDialog = builder.create();
        // Not cancelable, so back presses and taps outside the dialog do nothing and only the two
        // buttons close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                dismissKeyboard();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is checked exactly as typed, with no trimming, so a trailing space
                // fails the pattern.
                if (isValidMac(edtMacText.getText().toString())) {
                    preferenceHelper.saveStringValue("custom_mac", edtMacText.getText().toString());
                    // Reads the value back from PreferenceHelper rather than from the EditText, so
                    // the row shows what was stored.
                    macAddress = preferenceHelper.getStringValue("custom_mac");
                    txtMacAddress.setText("MAC Address: " + macAddress);
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "Please enter a valid Mac Address", Toast.LENGTH_SHORT).show();
                }
                // Runs on both outcomes, including the invalid case where the dialog stays open.
                dismissKeyboard();
            }
        });
    }

    /**
     * Sets the host window's soft-input mode to always hidden; it changes the window setting
     * rather than closing the keyboard through InputMethodManager.
     */
    private void dismissKeyboard() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }


    /**
     * Asks before clearing the custom MAC. Confirming stores an empty custom_mac, which
     * showFloorplanDebugfeature treats as unset, and shows client_mac from sdkSharedPreference
     * instead. Cancel only closes, and the dialog cannot be dismissed any other way.
     */
    private void showMacResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reset_mac, null);
        builder.setView(dialogView);
        final TextView okButton = (TextView) dialogView.findViewById(R.id.btn_yes);
        final TextView cancelButton = (TextView) dialogView.findViewById(R.id.btn_cancel);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows an empty string when client_mac was never stored.
                macAddress = sdkSharedPreference.getString("client_mac", "");
                preferenceHelper.saveStringValue("custom_mac", "");
                txtMacAddress.setText("MAC Address: " + macAddress);

                alertDialog.dismiss();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Accepts two notations: six hex pairs joined by hyphens, such as "01-23-45-67-89-AB", or
     * three groups of four hex digits joined by dots, such as "0123.4567.89ab". Hex digits may be
     * in either case. Colon-separated text such as "01:23:45:67:89:AB" matches neither branch.
     */
    private static final String MAC_PATTERN = "(([0-9A-Fa-f]{2}[-]){5}[0-9A-Fa-f]{2})|(([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4})";

    /**
     * Uses matches(), which needs the whole string to fit the pattern, so an address with extra
     * characters before or after it fails, as does an empty string. The pattern is compiled again
     * on each call.
     */
    private boolean isValidMac(String mac) {
        Pattern pattern = Pattern.compile(MAC_PATTERN);
        Matcher matcher = pattern.matcher(mac);
        return matcher.matches();
    }


    /**
     * Dispatches taps by view id. Picker segments store their index and restyle their picker, and
     * only the breadcrumb picker also notifies the host. Rows that open dialogs forward a string
     * action key to the host. The survey-path selector is refused with a toast until at least one
     * of the three survey flags is on.
     */
    @Override
    public void onClick(View view) {


        switch (view.getId()) {
            case R.id.breadcrumbLeftTextView:
                preferenceHelper.saveIntValue("bread_crumb", 0);
                changeBreadCrumbBackground(0);
                // The action carries no index; the chosen value exists only in the bread_crumb
                // preference saved above.
                fragmentActivityListener.performFragmentActivityAction("bread_crumb", true);
                break;
            case R.id.breadcrumbCenterTextView:
                preferenceHelper.saveIntValue("bread_crumb", 1);
                changeBreadCrumbBackground(1);
                fragmentActivityListener.performFragmentActivityAction("bread_crumb", true);
                break;
            case R.id.breadcrumbRightTextView:
                preferenceHelper.saveIntValue("bread_crumb", 2);
                changeBreadCrumbBackground(2);
                fragmentActivityListener.performFragmentActivityAction("bread_crumb", true);
                break;
            // Smoothing and rest choices are only stored and restyled; nothing is forwarded to the
            // host or the app here.
            case R.id.smootheningLeftTextView:
                preferenceHelper.saveIntValue("smoothing_value", 0);
                changeSmootheningBackground(0);
                break;
            case R.id.smootheningCenterTextView:
                preferenceHelper.saveIntValue("smoothing_value", 1);
                changeSmootheningBackground(1);
                break;
            case R.id.smootheningRightTextView:
                changeSmootheningBackground(2);
                preferenceHelper.saveIntValue("smoothing_value", 2);
                break;
            case R.id.deviceTextView:
                fragmentActivityListener.performFragmentActivityAction("ShowDeviceDetailsDialog", true);
                break;
            case R.id.clientNameTextView:
                fragmentActivityListener.performFragmentActivityAction("ShowClientDialog", true);
                break;
            case R.id.restTextView1:
                preferenceHelper.saveIntValue("rest_value", 0);
                changeRestBackground(0);
                break;
            case R.id.restTextView2:
                preferenceHelper.saveIntValue("rest_value", 1);
                changeRestBackground(1);
                break;
            case R.id.restTextView3:
                preferenceHelper.saveIntValue("rest_value", 2);
                changeRestBackground(2);
                break;
            case R.id.restTextView4:
                preferenceHelper.saveIntValue("rest_value", 3);
                changeRestBackground(3);
                break;
            // Opens MotionActivity directly instead of going through the host listener.
            case R.id.moveOnMotionRelativeLayout:
                Intent intent = new Intent(getActivity(), MotionActivity.class);
                startActivity(intent);
                break;
            case R.id.slidingWindowSizeTextView:
                fragmentActivityListener.performFragmentActivityAction("ShowSlidingWindowSizeDialog", true);
                break;
            case R.id.setCompassOffsetTextView:
                fragmentActivityListener.performFragmentActivityAction("ShowCompassOffsetDialog", true);
                break;
            case R.id.loadSurveyPathTextView:
                // This row only shows a toast; no path is loaded.
                Toaster.toast("Manual entry survey path is now not supported");
                break;
            case R.id.setDelay:
                fragmentActivityListener.performFragmentActivityAction("showDelayDialog", true);
                break;
            case R.id.selectSurveyPathTextView:
                if (!(preferenceHelper.getBooleanValue("enable_test_path",false) || preferenceHelper.getBooleanValue("enable_test_wifi_path",false)||preferenceHelper.getBooleanValue("enable_test_assets_path",false))) {
                    Toaster.toast("Please enable BLE / WIFI / ASSETS Survey Path first.");
                } else {
                    fragmentActivityListener.performFragmentActivityAction("SelectSurveyPath", true);
                }
                break;
            // After the callback, turning the toggle off re-enters the shared listener when it was
            // on, which saves false and reports onEnablePacketLogging(false). The explicit save
            // that follows covers the case where the toggle was already off and no listener ran.
            case R.id.emailPacketLogTextView:
                settingCallback.onEmailSendClick();
                enablePacketLoggingToggleButton.setChecked(false);
                preferenceHelper.saveBooleanValue("enable_packet_logging", false);
                break;

            case R.id.selectSensorRateTextView:
                fragmentActivityListener.performFragmentActivityAction("SelectSensorRate", true);
                break;
        }

    }

    //Highlight the selected Rest option 1,2,3,4
    private void changeRestBackground(int position) {

        // Exactly one of the four segments gets black text and a selected drawable. The outer
        // segments use the left and right shapes and the middle two share the center shapes.
        // Positions outside 0 to 3 change nothing.
        if (position == 0) {
            restTextView1.setTextColor(getResources().getColor(R.color.colorBlack));
            restTextView2.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView3.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView4.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            restTextView1.setBackgroundResource(R.drawable.breadcrumb_left_selected);
            restTextView2.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView3.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView4.setBackgroundResource(R.drawable.breadcrumb_right_unselected);


        } else if (position == 1) {
            restTextView1.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView2.setTextColor(getResources().getColor(R.color.colorBlack));
            restTextView3.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView4.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            restTextView1.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            restTextView2.setBackgroundResource(R.drawable.breadcrumb_center_selected);
            restTextView3.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView4.setBackgroundResource(R.drawable.breadcrumb_right_unselected);


        } else if (position == 2) {
            restTextView1.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView2.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView3.setTextColor(getResources().getColor(R.color.colorBlack));
            restTextView4.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            restTextView1.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            restTextView2.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView3.setBackgroundResource(R.drawable.breadcrumb_center_selected);
            restTextView4.setBackgroundResource(R.drawable.breadcrumb_right_unselected);

        } else if (position == 3) {
            restTextView1.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView2.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView3.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            restTextView4.setTextColor(getResources().getColor(R.color.colorBlack));

            restTextView1.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            restTextView2.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView3.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            restTextView4.setBackgroundResource(R.drawable.breadcrumb_right_selected);

        }

    }

    //Highlight the selected BreadCrumb option Left, Center, Right
    private void changeBreadCrumbBackground(int position) {

        // Positions 0, 1 and 2 map to left, center and right; any other value, such as a stored
        // index this picker does not know, leaves the views as they are.
        if (position == 0) {
            breadcrumbLeftTextView.setTextColor(getResources().getColor(R.color.colorBlack));
            breadcrumbCenterTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            breadcrumbRightTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            breadcrumbLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_selected);
            breadcrumbCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            breadcrumbRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_unselected);

        } else if (position == 1) {
            breadcrumbLeftTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            breadcrumbCenterTextView.setTextColor(getResources().getColor(R.color.colorBlack));
            breadcrumbRightTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            breadcrumbLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            breadcrumbCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_selected);
            breadcrumbRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_unselected);

        } else if (position == 2) {
            breadcrumbLeftTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            breadcrumbCenterTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            breadcrumbRightTextView.setTextColor(getResources().getColor(R.color.colorBlack));

            breadcrumbLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            breadcrumbCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            breadcrumbRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_selected);

        }
    }

    //Change Smootheining Background
    private void changeSmootheningBackground(int position) {

        // Same three-way styling as the breadcrumb picker, driven by smoothing_value; positions
        // other than 0 to 2 change nothing.
        if (position == 0) {
            smootheningLeftTextView.setTextColor(getResources().getColor(R.color.colorBlack));
            smootheningCenterTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            smootheningRightTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            smootheningLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_selected);
            smootheningCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            smootheningRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_unselected);

        } else if (position == 1) {
            smootheningLeftTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            smootheningCenterTextView.setTextColor(getResources().getColor(R.color.colorBlack));
            smootheningRightTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));

            smootheningLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            smootheningCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_selected);
            smootheningRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_unselected);

        } else if (position == 2) {
            smootheningLeftTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            smootheningCenterTextView.setTextColor(getResources().getColor(R.color.colorBreadCrumb));
            smootheningRightTextView.setTextColor(getResources().getColor(R.color.colorBlack));

            smootheningLeftTextView.setBackgroundResource(R.drawable.breadcrumb_left_unselected);
            smootheningCenterTextView.setBackgroundResource(R.drawable.breadcrumb_center_unselected);
            smootheningRightTextView.setBackgroundResource(R.drawable.breadcrumb_right_selected);

        }
    }


    /**
     * One listener for every toggle, created with the fragment and shared by all buttons; it tells
     * them apart by view id. It runs on user taps and on any setChecked that changes a button's
     * state after setListeners, including calls made inside these cases, which re-enter it with
     * the new value. Most cases save the new state under its preference key first, then notify the
     * host, SettingCallback or MainApplication.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.toggleShowXYButton:
                    // Saving first means the preference already holds the new value when the host
                    // action runs.
                    preferenceHelper.saveBooleanValue("show_xy", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("show_xy", isChecked);
                    break;
                case R.id.showBlueDotToggleButton:
                    Toaster.toast("Save settings");
                    preferenceHelper.saveBooleanValue("show_blue_dot", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("show_blue_dot", isChecked);
                    break;
                case R.id.showBrowserAlertToggleButton:
                    preferenceHelper.saveBooleanValue("show_browser_alert", isChecked);
                    Toaster.toast("Save settings");
                    break;
                // Like smart_orientation and lock_screen_notification below, this is only stored;
                // nothing is forwarded.
                case R.id.enableOutdoorToggleButton:
                    preferenceHelper.saveBooleanValue("enable_outdoor", isChecked);
                    break;
                case R.id.enableNotificationToggleButton:
                    Toaster.toast("Save settings");
                    preferenceHelper.saveBooleanValue("enable_notification", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("enable_notification", isChecked);
                    break;
                case R.id.enableWayfindingToggleButton:
                    Toaster.toast("Save settings");
                    preferenceHelper.saveBooleanValue("enable_wayfinding", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("enable_wayfinding", isChecked);
                    break;
                case R.id.snaptopathToggleButton:
                    preferenceHelper.saveBooleanValue("snap_to_path", isChecked);
                    Toaster.toast("Save settings");
                    fragmentActivityListener.performFragmentActivityAction("snap_to_path", isChecked);
                    break;
                case R.id.showPathsToggleButton:
                    Toaster.toast("Save settings");
                    preferenceHelper.saveBooleanValue("show_paths", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("show_paths", isChecked);
                    break;
                case R.id.smartOrientationToggleButton:
                    preferenceHelper.saveBooleanValue("smart_orientation", isChecked);
                    break;
                case R.id.enableConsoleToggleButton:
                    preferenceHelper.saveBooleanValue("enable_console", isChecked);
                    Toaster.toast("Save settings");
                    fragmentActivityListener.performFragmentActivityAction("enable_console", isChecked);
                    break;
                case R.id.showHistoricBeamToggleButton:
                    preferenceHelper.saveBooleanValue("show_historic_beams", isChecked);
                    Toaster.toast("Save settings");
                    break;
                case R.id.showPlfToggleButton:
                    preferenceHelper.saveBooleanValue("show_plf", isChecked);
                    Toaster.toast("Save settings");
                    break;
                case R.id.showPacketIntervalToggleButton:
                    preferenceHelper.saveBooleanValue("show_packet_interval", isChecked);
                    Toaster.toast("Save settings");
                    break;
                case R.id.showCPUusageToggleButton:
                    preferenceHelper.saveBooleanValue("show_cpu_usage", isChecked);
                    fragmentActivityListener.performFragmentActivityAction("show_cpu_usage", isChecked);
                    Toaster.toast("Save settings");
                    break;
                case R.id.lockScreenNotificationToggleButton:
                    preferenceHelper.saveBooleanValue("lock_screen_notification", isChecked);
                    break;
                case R.id.enableTestPathToggleButton:
                    // Only one survey type may be active at a time
                    if (preferenceHelper.getBooleanValue("enable_test_wifi_path") || preferenceHelper.getBooleanValue("enable_test_assets_path")) {
                        // Refusing a turn-on: setChecked(false) re-enters this case with isChecked
                        // false before the save below runs, so the outer write of !isChecked,
                        // which is false, comes last and the preference ends off. That re-entry
                        // also clears surveyState.
                        enableTestPathToggleButton.setChecked(false);
                        preferenceHelper.saveBooleanValue("enable_test_path", !isChecked);
                        Toaster.toast("Please disable Other Surveys First");
                    } else {
                        preferenceHelper.saveBooleanValue("enable_test_path", isChecked);
                        // The callback takes no argument; the new state is only in the
                        // enable_test_path preference saved just above.
                        settingCallback.onEnableTestPathToggle();
                        Toaster.toast("Test Path Toggled");
                    }
                    // surveyState is cleared whenever the toggle goes off, whichever branch ran,
                    // which lifts the guard on the MAC rows.
                    if (!isChecked) {
                        surveyState = false;
                    }
                    break;
                case R.id.enableTestWifiPathToggleButton:
                    // Same exclusion as the test-path case, checking the test path and assets
                    // flags instead.
                    if (preferenceHelper.getBooleanValue("enable_test_path") || preferenceHelper.getBooleanValue("enable_test_assets_path")) {
                        enableTestWifiPathToggleButton.setChecked(false);
                        preferenceHelper.saveBooleanValue("enable_test_wifi_path", !isChecked);
                        Toaster.toast("Please disable Other Surveys First");
                    } else {
                        preferenceHelper.saveBooleanValue("enable_test_wifi_path", isChecked);
                        settingCallback.onEnableWifiTestPathToggle();
                        // app is filled here when still null, for the cases that use it later.
                        if (app == null) {
                            app = (MainApplication) getActivity().getApplication();
                        }
                    }
                    if (!isChecked) {
                        surveyState = false;
                    }
                    break;
                // Same exclusion again, checking the test path and Wi-Fi test path flags; no toast
                // confirms a successful toggle in this case.
                case R.id.enableTestAssetsPathToggleButton:
                    if (preferenceHelper.getBooleanValue("enable_test_path") || preferenceHelper.getBooleanValue("enable_test_wifi_path")) {
                        enableTestAssetsPathToggleButton.setChecked(false);
                        preferenceHelper.saveBooleanValue("enable_test_assets_path", !isChecked);
                        Toaster.toast("Please disable Other Surveys First");
                    } else {
                        preferenceHelper.saveBooleanValue("enable_test_assets_path", isChecked);
                        settingCallback.onEnableAssetsTestPathToggle();
                    }
                    if (!isChecked) {
                        surveyState = false;
                    }
                    break;

                // Turning on is saved first, then kept only when the host, cast to OrgActivity,
                // reports write-storage permission; without it the callback gets false and the
                // toggle is switched back. The cast assumes the host is an OrgActivity.
                case R.id.enablePacketLoggingToggleButton:
                    if (isChecked) {
                        preferenceHelper.saveBooleanValue("enable_packet_logging", true);
                        OrgActivity orgActivity = ((OrgActivity) getActivity());
                        if (orgActivity != null && orgActivity.isWriteStoragePermissionGranted()) {
                            Toaster.toast("Packet Logging Toggled");
                            if (settingCallback != null) {
                                settingCallback.onEnablePacketLogging(true);
                            }
                        } else {
                            if (settingCallback != null) {
                                settingCallback.onEnablePacketLogging(false);
                            }
                            // Switching back re-enters this case with isChecked false, which saves
                            // false and reports false again; the save on the next line repeats the
                            // same value.
                            enablePacketLoggingToggleButton.setChecked(false);
                            preferenceHelper.saveBooleanValue("enable_packet_logging", false);
                        }
                    } else {
                        // Turning off needs no permission check: it saves false and reports false
                        // when a callback is present.
                        Toaster.toast("Packet Logging Toggled");
                        preferenceHelper.saveBooleanValue("enable_packet_logging", false);
                        if (settingCallback != null) {
                            settingCallback.onEnablePacketLogging(false);
                        }

                    }
                    break;

                // Saved before the app call, so the stored flag already holds the new state when
                // sendRssiTimeStamp runs.
                case R.id.enableRssiToggleButton:
                    if (app == null) {
                        app = (MainApplication) getActivity().getApplication();
                    }
                    preferenceHelper.saveBooleanValue("rssi_timestamping", isChecked);
                    app.sendRssiTimeStamp();
                    break;

                case R.id.enableDwellingToggleButton:
                    // Dwelling needs an active survey to go on; it can always go off. When
                    // refused, the toggle is switched back without re-entering the listener, and
                    // the dwelling preference is not written.
                    if (isChecked && !(preferenceHelper.getBooleanValue("enable_test_path",false) || preferenceHelper.getBooleanValue("enable_test_wifi_path",false)||preferenceHelper.getBooleanValue("enable_test_assets_path",false))) {
                        // setChecked(false) does fire this listener again with isChecked false.
                        // That pass takes the else branch, saving dwelling false and, when app is
                        // set, sending a false status.
                        enableDwellingToggleButton.setChecked(false);
                        Toaster.toast("Please Enable Survey Path first");
                    } else {
                        preferenceHelper.saveBooleanValue("dwelling", isChecked);
                        // The status goes out only when app is set; this case does not fill app
                        // from the activity.
                        if (app != null) {
                            Date date = new Date();
                            // UTC timestamp with milliseconds as three fraction digits, so 123 ms
                            // prints as ".123".
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                            // UTC is set explicitly because the formatter otherwise uses the
                            // device time zone, while the literal 'Z' in the pattern would still
                            // mark the time as UTC.
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Sends the new dwelling state together with the time of the toggle,
                            // formatted as above.
                            app.sendDwellingStatus(isChecked, sdf.format(date.getTime()));
                        }
                    }
                    break;

                // Not saved to a preference: the state goes only to the app, so it is not restored
                // when the screen is built again.
                case R.id.useLEToggleButton:
                    if (app != null) {
                        app.useLE(isChecked);
                    } else {
                        app = (MainApplication) getActivity().getApplication();
                        app.useLE(isChecked);
                    }
                    break;
                case R.id.writeDRResultsToggleButton:
                    preferenceHelper.saveBooleanValue("write_dr_result", isChecked);
                    // app is filled from the activity when null, so the call is made even before
                    // onActivityCreated has run.
                    if (app != null) {
                        app.isWriteDRResult(isChecked);
                    } else {
                        app = (MainApplication) getActivity().getApplication();
                        app.isWriteDRResult(isChecked);
                    }
                    break;
                case R.id.enableUseOffsetToggleButton:
                    preferenceHelper.saveBooleanValue("enable_compass_offset", isChecked);
                    if (app != null) {
                        app.setUseOffset(isChecked);
                    } else {
                        app = (MainApplication) getActivity().getApplication();
                        app.setUseOffset(isChecked);
                    }
                    Toaster.toast("Compass Offset Toggled");
                    break;

                case R.id.disableDeadReckoningToggleButton:
                    preferenceHelper.saveBooleanValue("disable_dead_reckoning", isChecked);
                    if (app != null) {
                        app.setDeadReckoningDisabled(isChecked);
                    } else {
                        app = (MainApplication) getActivity().getApplication();
                        app.setDeadReckoningDisabled(isChecked);
                    }
                    Toaster.toast("Disable DeadReckoning Toggled");
                    break;
                case R.id.enableDeviceLocationToggleButton:
                    // Saved before the callback, which gets no argument and so learns the state
                    // only from storage.
                    preferenceHelper.saveBooleanValue("enable_device_location", isChecked);
                    settingCallback.onEnableDeviceLocationToggle();
                    Toaster.toast("Device Location Toggled");
                    if (app == null) {
                        app = (MainApplication) getActivity().getApplication();
                    }
                    break;
                case R.id.sendRawRssiToggleButton:
                    preferenceHelper.saveBooleanValue("send_raw_rssi", isChecked);
                    // When app is null only the preference changes and the app is not told.
                    if (app != null) {
                        app.updateSendRawRssiInfo(isChecked);
                    }
                    break;
                case R.id.sendPressureToggleButton:
                    preferenceHelper.saveBooleanValue("send_pressure", isChecked);
                    if (app != null) {
                        app.setSendPressure(isChecked);
                    }
                    break;
                // The four dot toggles follow one pattern: save, toast, then a null-checked
                // callback with no argument, so the state itself is not passed.
                case R.id.showRawLEDotToggleButton:
                    preferenceHelper.saveBooleanValue("show_raw_le_dot", isChecked);
                    Toaster.toast("Show Raw LE Dot Toggled");
                    if (settingCallback != null) {
                        settingCallback.onShowRawLEDotToggle();
                    }
                    break;
                case R.id.showRawDRDotToggleButton:
                    preferenceHelper.saveBooleanValue("show_raw_dr_dot", isChecked);
                    Toaster.toast("Show Raw DR Dot Toggled");
                    if (settingCallback != null) {
                        settingCallback.onShowRawDRDotToggle();
                    }
                    break;
                case R.id.showSnappedLEDotToggleButton:
                    preferenceHelper.saveBooleanValue("show_snapped_le_dot", isChecked);
                    Toaster.toast("Show Snapped LE Dot Toggled");
                    if (settingCallback != null) {
                        settingCallback.onShowSnappedLEDotToggle();
                    }
                    break;
                case R.id.showSnappedDRDotToggleButton:
                    preferenceHelper.saveBooleanValue("show_snapped_dr_dot", isChecked);
                    Toaster.toast("Show Snapped DR Dot Toggled");
                    if (settingCallback != null) {
                        settingCallback.onShowSnappedDRDotToggle();
                    }
                    break;
                case R.id.sendDrInternalsAlwaysToggleButton:
                    preferenceHelper.saveBooleanValue("send_drinternals_always", isChecked);
                    Toaster.toast("Send DRInternals Always Toggled");
                    // Forwarded to the app only when it is set; otherwise only the preference
                    // changes.
                    if (app != null) {
                        app.sendDRInternalsAlways(isChecked);
                    }
                    break;
                case R.id.sendAllBeaconsToggleButton:
                    preferenceHelper.saveBooleanValue("send_all_beacons", isChecked);
                    Toaster.toast("Send All Beacons Toggled");
                    if (app != null) {
                        app.enableSendingAllBeaconsData(isChecked);
                    }
                    break;
            }
        }
    };


    /**
     * Applies showViews again on every return to the screen, using the static
     * OrgActivity.isMicelloMap flag rather than the bundle. With debugging off, this repeats the
     * preference resets in showViews each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        showViews(!OrgActivity.isMicelloMap);
    }

    public void setClientName() {
        if (!Utility.isEmpty(clientNameTextView))
            clientNameTextView.setSingleLine(true);
        // Shows the stored client_name through the client_name_placeholder format, or "Unknown"
        // when none is stored.
        clientNameTextView.setText(String.format(getString(R.string.client_name_placeholder), preferenceHelper.getStringValue("client_name", "Unknown")));
    }

    public void setSlidingWindowSize() {
        // %1s sets a minimum width of one character: a stored "12" prints as "Sliding Window Size
        // : 12", and an empty stored string prints as a single space. "1" is shown when nothing is
        // stored.
        slidingWindowSizeTextView.setText(String.format("Sliding Window Size : %1s", preferenceHelper.getStringValue("sliding_window_size", "1")));
    }

    public void setCompassOffset() {
        // Same formatting as the sliding window row, with "0" shown when set_compass_offset is
        // unset.
        setCompassOffsetTextView.setText(String.format("Compass Offset : %1s", preferenceHelper.getStringValue("set_compass_offset", "0")));
    }

    public void setSetDelay() {
        // Shows "7" when set_delay is unset. Like the other two rows, it is public so the row can
        // be refreshed after the stored value changes.
        setDelay.setText(String.format("Delay : %1s", preferenceHelper.getStringValue("set_delay", "7")));
    }

    /**
     * Called from outside the listener. If the toggle was on, this runs the dwelling branch of the
     * listener with isChecked false.
     */
    public void disableDwellingToggle() {
        enableDwellingToggleButton.setChecked(false);
    }

    /**
     * Set from outside through surveyState(boolean) and cleared whenever a survey toggle turns
     * off; only the MAC row guards read it. It starts false, so a new fragment does not block the
     * MAC dialogs.
     */
    private boolean surveyState = false;

    public void surveyState(boolean active) {
        // Only overwrites the flag; the MAC rows read it on their next tap.
        surveyState = active;
    }

    /**
     * Posts the update to the main looper, so callers on any thread can use it. The text changes
     * on a later main-thread turn, not during this call, and isEmpty is captured by the Runnable.
     */
    public void showEmptyKeyState(boolean isEmpty) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the boolean as text, for example "Empty : true".
                txtEmptyKey.setText("Empty : " + isEmpty);
            }
        });
    }

    private String getAppVersion() {
        // Returns a fixed string, so the version row changes only when this literal does.
        return "1.9.6(75)";
    }

}
