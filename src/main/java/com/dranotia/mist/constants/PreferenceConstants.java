/*
 * Gathers string constants that other code refers to by name: one name string, one web address and
 * otherwise lowercase snake_case keys, with no two values equal. Every field is public static
 * final and set from a literal, so Java treats each as a compile-time constant and copies its
 * value into every class that uses it. After a value changes, each class that refers to it must be
 * recompiled to pick up the new string. The class declares no methods and no instance state.
 */
package com.dranotia.mist.constants;

public class PreferenceConstants {
    public static final String KEY_LOCK_SCREEN_NOTIFICATION = "lock_screen_notification";
    /**
     * Unlike the keys around it, this value is the package name written out in full rather than a
     * snake_case key.
     */
    public static final String PREFERENCE_NAME_MAIN = "com.dranotia.mist";
    public static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    public static final String KEY_SMART_ORIENTATION = "smart_orientation";
    public static final String KEY_SNAP_TO_PATH = "snap_to_path";
    public static final String KEY_SHOW_BLUEDOT = "show_blue_dot";
    public static final String KEY_SHOW_PATHS = "show_paths";
    public static final String KEY_BREAD_CRUMB = "bread_crumb";
    public static final String KEY_SHOW_PLF = "show_plf";
    public static final String KEY_SHOW_RAW_DR_DOT = "show_raw_dr_dot";
    public static final String KEY_SHOW_SNAPPED_DR_DOT = "show_snapped_dr_dot";
    public static final String KEY_SHOW_RAW_LE_DOT = "show_raw_le_dot";
    public static final String KEY_SHOW_SNAPPED_LE_DOT = "show_snapped_le_dot";
    public static final String KEY_SHOW_HISTORIC_BEAMS = "show_historic_beams";
    /**
     * The value has an underscore, show_xy, that the constant's name lacks.
     */
    public static final String KEY_SHOWXY = "show_xy";
    public static final String KEY_ENABLE_REMOTE_LOGGING = "enable_remote_logging";
    public static final String KEY_ENABLE_PACKET_LOGGING = "enable_packet_logging";
    public static final String KEY_SELECTED_SURVEY_INDEX = "selected_survey_index";
    public static final String KEY_SHOW_CPU_USAGE = "show_cpu_usage";
    public static final String KEY_ENABLE_CONSOLE = "enable_console";
    public static final String KEY_ENABLE_NOTIFICATION = "enable_notification";
    public static final String KEY_RSSI_TIMESTAMPING = "rssi_timestamping";
    public static final String KEY_ENABLE_DEBUGGING = "enable_debugging";
    public static final String KEY_ENABLE_DEVICE_LOCATION = "enable_device_location";
    public static final String KEY_ENABLE_TEST_PATH = "enable_test_path";
    public static final String KEY_ENABLE_WAYFINDING = "enable_wayfinding";
    public static final String KEY_ENABLE_OUTDOOR = "enable_outdoor";
    public static final String KEY_ENABLE_STP_FOR_DR = "enable_stp_for_dr";
    public static final String KEY_SELECTED_SENSOR_RATE_INDEX = "selected_sensor_rate_index";
    public static final String KEY_SENSOR_RATE_TOGGLED = "sensor_rate_toggled";
    public static final String KEY_WRITE_DR_RESULT = "write_dr_result";
    /**
     * The words in the value run in a different order from the name: the string is
     * enable_test_assets_path.
     */
    public static final String KEY_ENABLE_ASSETS_TEST_PATH = "enable_test_assets_path";
    /**
     * Holds a web address rather than a key, and it is the only such value in the class.
     */
    public static final String PRIVACY_POLICY_URL = "https://www.company.example/us/en/privacy-policy/";
    public static final String KEY_DWELLING = "dwelling";
    public static final String KEY_SET_DELAY = "set_delay";
    public static final String KEY_REST_VALUE = "rest_value";
    /**
     * The stored string is smoothing_value, so any literal written by hand must match that and not
     * the spelling in the constant's name.
     */
    public static final String KEY_SMOOTHENING_VALUE = "smoothing_value";
    public static final String KEY_SHOW_PACKET_INTERVAL = "show_packet_interval";
    public static final String KEY_SEND_RAW_RSSI = "send_raw_rssi";
    public static final String KEY_SEND_PRESSURE = "send_pressure";
    public static final String KEY_DISABLE_DEAD_RECKONING = "disable_dead_reckoning";
    public static final String KEY_SET_COMPASS_OFFSET = "set_compass_offset";
    public static final String KEY_ENABLE_COMPASS_OFFSET = "enable_compass_offset";
    public static final String KEY_SLIDING_WINDOW_SIZE = "sliding_window_size";
    public static final String KEY_SHOW_BROWSER_ALERT = "show_browser_alert";
    public static final String KEY_SEND_ALL_BEACONS = "send_all_beacons";
    /**
     * As with the assets path key, the value puts test before wifi: enable_test_wifi_path.
     */
    public static final String KEY_ENABLE_WIFI_TEST_PATH = "enable_test_wifi_path";
    public static final String KEY_CUSTOM_MAC = "custom_mac";
    public static final String KEY_SEND_DRINTERNALS_ALWAYS = "send_drinternals_always";
}
