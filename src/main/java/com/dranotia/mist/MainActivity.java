/*
 * Lists venue configurations stored as JSON files in the app's private files folder, grouped by
 * environment under header rows, and lets the user add them by QR scan or typed tokens, open them,
 * or delete them by swiping. addPlaceNames rebuilds the shared placeNameModelArrayList from disk;
 * the SwipeListAdapter was given that same list instance, so each rebuild or removal is followed
 * by notifyDataSetChanged. Enrollment goes through MSTOrgCredentialsManager, whose callback writes
 * a new file with createConfigFile and then rebuilds the list. Location permission is requested
 * from onCreate and again on any row tap while it is missing. Nine taps on the logo open a debug
 * dialog whose choice comes back through performDialogAction.
 */
package com.dranotia.mist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dranotia.android.MSTOrgCredentialsCallback;
import com.dranotia.android.MSTOrgCredentialsManager;
import com.dranotia.mist.activity.AnyOrientationCaptureActivity;
import com.dranotia.mist.activity.OrgActivity;
import com.dranotia.mist.adapter.SwipeListAdapter;
import com.dranotia.mist.dialogs.AddOrganizationDialogFragment;
import com.dranotia.mist.dialogs.AddVenueDialog;
import com.dranotia.mist.dialogs.EnableDebugDialog;
import com.dranotia.mist.helper.Common;
import com.dranotia.mist.helper.EnvHelper;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.helper.Toaster;
import com.dranotia.mist.listeners.DialogListener;
import com.dranotia.mist.model.PlaceNameModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener, DialogListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    Button addVenueButton;
    ImageView logoImageView;
    SwipeMenuListView swipeMenuListView;
    SwipeListAdapter swipeListAdapter;
    private TextView txtPolicy;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Taps on the logo since the last time the debug dialog opened; reset to 0 when it opens.
     */
    private int logoClickedCount = 0;
    // Store place names
    ArrayList<PlaceNameModel> placeNameModelArrayList = new ArrayList<>();

    // Store created files name - Configurations
    private String[] fileList;
    /**
     * Names of config files known to this activity, built on the first createConfigFile call and
     * then only grown there; addPlaceNames does not use it.
     */
    private String[] configFileList;

    /**
     * Refills fileList with the bare names of every entry in the app's private files folder, in
     * the order listFiles returns them; addPlaceNames and createConfigFile both read fileList
     * right after calling this.
     */
    private void getFileList() {
        File f = getApplicationContext().getFilesDir();
        File[] files = f.listFiles();
        fileList = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileList[i] = files[i].getName();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Runtime permissions exist only from API 23, so older devices skip the check and the
        // explanation dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                    .PERMISSION_GRANTED) {
                showLocationPermissionDialog();
            }
        }
        mPreferenceHelper = new PreferenceHelper(this);
        // The list must be filled before the adapter is built below, since the adapter receives
        // this same list object.
        addPlaceNames();
        /*Add Event*/
        addVenueButton = (Button) findViewById(R.id.addVenueButton);
        addVenueButton.setOnClickListener(this);

        /*Debug dialog*/
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        logoImageView.setOnClickListener(this);

        /*Org list*/
        swipeMenuListView = (SwipeMenuListView) findViewById(R.id.swipeMenuListView);
        // The creator supplies the single Delete item, so onMenuItemClickListener only has to
        // handle index 0.
        swipeMenuListView.setMenuCreator(creator);
        swipeMenuListView.setOnMenuItemClickListener(onMenuItemClickListener);

        swipeListAdapter = new SwipeListAdapter(this, placeNameModelArrayList);
        swipeMenuListView.setAdapter(swipeListAdapter);
        swipeMenuListView.setOnItemClickListener(onItemClickListener);


        /* Delete organization*/
        swipeMenuListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            // Row whose menu was last opened; swiping the same row again does nothing, so its open
            // menu is not closed and reopened.
            private int previousOpen = -1;

            @Override
            public void onSwipeStart(final int index) {
                // Rows whose place name Utility.isEmptyString reports empty get no menu; any open
                // menu is closed instead.
                if (!Utility.isEmptyString(placeNameModelArrayList.get(index).getsPlaceName())) {
                    if (previousOpen != index) {
                        previousOpen = index;
                        swipeMenuListView.smoothCloseMenu();
                        swipeMenuListView.smoothOpenMenu(index);
                    }
                } else {
                    swipeMenuListView.smoothCloseMenu();
                }
            }

            @Override
            public void onSwipeEnd(int i) {

            }
        });

        txtPolicy = (TextView) findViewById(R.id.txt_policy);

        txtPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPolicyWebView();
            }
        });
    }

    /**
     * Explains why location is needed; the system request is made only when the dialog is
     * dismissed, so it follows whether the user taps OK or backs out.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("This app needs location access");
        builder.setMessage("Please grant location access so this app can detect beacons in the background.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }

        });
        builder.show();
    }

    /**
     * Builds the one Delete item shown on every swiped row: red background, 90 passed through
     * Common.dp2px for width, white 18-size title.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem openItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            openItem.setBackground(new ColorDrawable(Color.parseColor("#FF0000")));
            // set item width
            openItem.setWidth(Common.dp2px(getApplicationContext(), 90));
            // set item title
            openItem.setTitle("Delete");
            // set item title fontsize
            openItem.setTitleSize(18);
            // set item title font color
            openItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(openItem);

        }
    };


    /**
     * Rebuilds placeNameModelArrayList from scratch: the DEMO header and four demo rows first,
     * then eight groups in a fixed order (PRODUCTION, STAGING, EU, G, g, M, DEV, KALAM), each a
     * header row followed by the files whose "env" matched it. Every header is added even when its
     * group is empty. Within a group, rows keep the order in which getFileList listed the files.
     */
    private void addPlaceNames() {

        getFileList();
        placeNameModelArrayList.clear();
        // Default demo place
        placeNameModelArrayList.add(new PlaceNameModel("DEMO", "", "DEMO", true));
        placeNameModelArrayList.add(new PlaceNameModel("Airport", "", "DEMO", false));
        placeNameModelArrayList.add(new PlaceNameModel("Retail", "", "DEMO", false));
        placeNameModelArrayList.add(new PlaceNameModel("Hospitality", "", "DEMO", false));
        placeNameModelArrayList.add(new PlaceNameModel("Museum", "", "DEMO", false));

        ArrayList<PlaceNameModel> productionList = new ArrayList<>();
        ArrayList<PlaceNameModel> stagingList = new ArrayList<>();
        ArrayList<PlaceNameModel> devList = new ArrayList<>();
        ArrayList<PlaceNameModel> kalamList = new ArrayList<>();
        ArrayList<PlaceNameModel> euList = new ArrayList<>();
        ArrayList<PlaceNameModel> gcpProductionList = new ArrayList<>();
        ArrayList<PlaceNameModel> gcpStagingList = new ArrayList<>();
        ArrayList<PlaceNameModel> awsEastList = new ArrayList<>();

        // Only files whose name contains "config" are read; names prefixed by createConfigFile,
        // such as "P:config_dont_export_x.txt", still match.
        if (!Utility.isEmpty(fileList) && fileList.length > 0) {

            for (String sFileName : fileList) {
                if (sFileName.contains("config")) {
                    try {

                        // getOrgContentFromFile returns "" for a missing or empty file, and new
                        // JSONObject("") throws, so such files land in the catch below and are
                        // skipped; a file with no "env" key also throws from getString.
                        JSONObject config = new JSONObject(getOrgContentFromFile(sFileName));
                        String env = config.getString("env");
                        // Comparisons are case-sensitive, so "G" and "g" go to separate groups; an
                        // env value not listed here is read but never shown.
                        if (env.equals("Production")) {
                            productionList.add(new PlaceNameModel((String) config.get("name"), sFileName, "PRODUCTION", false, config));

                        } else if (env.equals("Staging")) {
                            stagingList.add(new PlaceNameModel((String) config.get("name"), sFileName, "STAGING", false, config));

                        } else if (env.equals("EU")) {
                            euList.add(new PlaceNameModel((String) config.get("name"), sFileName, "EU", false, config));

                        }  else if (env.equals("G")) {
                            gcpProductionList.add(new PlaceNameModel((String) config.get("name"), sFileName, "PRODUCTION-GCP", false,config));

                        } else if (env.equals("g")) {
                            gcpStagingList.add(new PlaceNameModel((String) config.get("name"), sFileName, "STAGING-GCP", false,config));

                        } else if (env.equals("M")) {
                            awsEastList.add(new PlaceNameModel((String) config.get("name"), sFileName, "AWS-EAST", false,config));

                        } else if (env.equals("Dev")) {
                            devList.add(new PlaceNameModel((String) config.get("name"), sFileName, "DEV", false,config));

                        } else if (env.equals("Kalam")) {
                            kalamList.add(new PlaceNameModel((String) config.get("name"), sFileName, "KALAM", false,config));
                        }
                    } catch (JSONException e) {
                        // Only this one file is dropped; the loop goes on with the remaining
                        // files.
                        Log.e("JSONException", e.getMessage());
                    }
                }
            }

        }
        /*Add production(aws) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("PRODUCTION", "", "PRODUCTION-AWS", true));
        for (PlaceNameModel placeNameModelProduction : productionList) {
            placeNameModelArrayList.add(placeNameModelProduction);
        }

        /*Add staging(aws) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("STAGING", "", "STAGING-AWS", true));
        for (PlaceNameModel placeNameModelStaging : stagingList) {
            placeNameModelArrayList.add(placeNameModelStaging);
        }

        /*Add EU(aws) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("EU", "", "EU-AWS", true));
        for (PlaceNameModel placeNameModelEu : euList) {
            placeNameModelArrayList.add(placeNameModelEu);
        }

        /*Add GCP(production) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("G", "", "PRODUCTION-GCP", true));
        for (PlaceNameModel placeNameModelProductionGCP : gcpProductionList) {
            placeNameModelArrayList.add(placeNameModelProductionGCP);
        }

        /*Add GCP(staging) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("g", "", "STAGING-GCP", true));
        for (PlaceNameModel placeNameModelStagingGCP : gcpStagingList) {
            placeNameModelArrayList.add(placeNameModelStagingGCP);
        }


        /*Add AWS east list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("M", "", "AWS-EAST", true));
        for (PlaceNameModel placeNameModelAwsEast : awsEastList) {
            placeNameModelArrayList.add(placeNameModelAwsEast);
        }

        /*Add DEV list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("DEV", "", "DEV", true));

        for (PlaceNameModel placeNameModelDev : devList) {
            placeNameModelArrayList.add(placeNameModelDev);
        }

        /*Add kalam(aws) list with header*/
        placeNameModelArrayList.add(new PlaceNameModel("KALAM", "", "KALAM", true));
        for (PlaceNameModel placeNameModelKalam : kalamList) {
            placeNameModelArrayList.add(placeNameModelKalam);
        }

    }


    /**
     * Shows EnableDebugDialog with the given tag and flag on the transparent theme; used both to
     * open the toggle and to report the result after it is saved.
     */
    private void callDebuggingDialog(String tag, boolean isEnable) {
        FragmentManager fm = getSupportFragmentManager();
        EnableDebugDialog debugDialog = EnableDebugDialog.newInstance(tag, isEnable);
        debugDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
        debugDialog.show(fm, "DIALOG_DEBUG_VIEW");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addVenueButton: {
                FragmentManager fm = getSupportFragmentManager();
                AddVenueDialog addVenueDialog = new AddVenueDialog();
                addVenueDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
                addVenueDialog.show(fm, "DIALOG_PROGRESS_VIEW");

                break;
            }
            case R.id.logoImageView: {
                ++logoClickedCount;
                // The ninth tap opens the dialog: taps one to eight raise the count to 8, the
                // ninth makes it 9, which is over 8.
                if (logoClickedCount > 8) {
                    logoClickedCount = 0;
                    callDebuggingDialog("debug_dialog", false);
                }
                break;
            }
        }

    }

    /**
     * Receives results from the dialogs by tag: "add_multi_event" opens the organization dialog,
     * "qr_code_event" starts a QR scan whose result arrives in onActivityResult,
     * "secret_key_add_event" passes the typed text to addMultipleOrgs, and "call_debug_dialog"
     * stores the debug flag. Unknown tags are ignored.
     */
    @Override
    public void performDialogAction(String tag, Object object) {
        if (tag.equals("add_multi_event")) {
            FragmentManager fm = getSupportFragmentManager();
            AddOrganizationDialogFragment mAddOrganizationDialogFragment = AddOrganizationDialogFragment.newInstance("isMultiAddVenueDialog");
            mAddOrganizationDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
            mAddOrganizationDialogFragment.show(fm, "DIALOG_PROGRESS_VIEW");
        } else if (tag.equals("qr_code_event")) {
            IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
            integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            // Restricts scanning to QR codes; the decoded text is read back in onActivityResult.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt("Scan something");
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();
        } else if (tag.equals("secret_key_add_event")) {
            String org_key = (String) object;
            if (!Utility.isEmptyString(org_key)) {
                addMultipleOrgs(org_key);
            }
        } else if (tag.equals("call_debug_dialog")) {
            // The object must be a Boolean here; the unboxing cast throws on null or on another
            // type.
            boolean is_enable = (boolean) object;
            mPreferenceHelper.saveBooleanValue("enable_debugging", is_enable);

            // Turning debugging off also clears the two related flags; turning it on leaves them
            // as they were.
            if (!is_enable) {
                mPreferenceHelper.saveBooleanValue("enable_device_location", is_enable);
                mPreferenceHelper.saveBooleanValue("rssi_timestamping", is_enable);
            }
            ((MainApplication) getApplication()).sendRssiTimeStamp();
            // Shows the outcome with the value just stored.
            callDebuggingDialog("debug_success_dialog", is_enable);
        }
    }

    /**
     * Opens OrgActivity for a tapped row, passing its PlaceNameModel as the "placeNameModel"
     * extra.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The permission is checked on every tap; without it the explanation dialog is shown
            // and nothing opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
                    showLocationPermissionDialog();
                    return;
                }
            }
            PlaceNameModel placeNameModel = placeNameModelArrayList.get(i);

            // Header rows only label a group and open nothing; demo rows are not headers, so they
            // do open.
            if (!placeNameModel.isShowHeader()){
                Intent intent = new Intent(MainActivity.this, OrgActivity.class);
                intent.putExtra("placeNameModel",placeNameModel);
                startActivity(intent);
            }


        }
    };


    /**
     * Handles the Delete item: removes the row's config file and then the row; rows without a
     * place name or without a file name, such as demo and header rows, are left alone.
     */
    SwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            PlaceNameModel placeNameModel = placeNameModelArrayList.get(position);

            if (Utility.isEmptyString(placeNameModel.getsPlaceName())) {
                // Returning false lets the swipe list close the menu after the click.
                return false;
            }

            switch (index) {
                case 0:

                    String file_name = placeNameModel.getsConfigFileName();

                    if (Utility.isEmptyString(file_name)) {
                        return false;
                    }
                    String filename = getApplicationContext().getFilesDir().getPath() + "/" + file_name;
                    File file = new File(filename);
                    // The row is removed only when the file was really deleted, so the list and
                    // disk stay in step; a failed delete leaves both unchanged.
                    if (file.delete()) {
                        placeNameModelArrayList.remove(position);
                        swipeListAdapter.notifyDataSetChanged();
                    }

                    break;
            }
            return false;
        }
    };

    /**
     * Returns the "name" field of the JSON in the file's first line, or null when that line cannot
     * be parsed.
     */
    private String getNameFromFile(String fileName) {
        String name = null;

        try {
            JSONObject config = new JSONObject(getOrgContentFromFile(fileName));
            name = (String) config.get("name");
        } catch (JSONException e) {
            System.out.println("JSONException: " + e.getMessage());
        }
        return name;
    }

    /**
     * Returns only the first line of the file. It returns an empty string if the file is empty,
     * missing or cannot be read.
     */
    private String getOrgContentFromFile(String fileName) {
        // Stays null when the file cannot be opened or read, or is empty.
        String ret = null;

        try {
            InputStream inputStream = openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                // Each config is written by createConfigFile as one JSON string without a line
                // break, so one line holds the whole object.
                ret = bufferedReader.readLine();

                bufferedReader.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("App Error", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("App Error", "Can not read file: " + e.toString());
        }

        return ret != null ? ret : "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the location request code is handled; other codes fall through without effect.
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // Only the first result is checked, because the request asks for a single
                // permission. An interrupted request has no results and counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("App", "coarse location permission granted");
                } else {
                    // Denial is only reported; the app keeps running and asks again on the next
                    // row tap.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, which are
        // passed on to the superclass below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                String qrString = intent.getStringExtra("SCAN_RESULT");
                // The greedy ".*" makes group 1 everything after the last slash that still has
                // text after it: a path ending "/enroll/abc123" gives "abc123". Text that is not
                // an http or https address, or has no slash after the host, does not match and
                // leaves key empty, so nothing is enrolled and no message is shown.
                Pattern mPattern = Pattern.compile("^http[s]?:\\/\\/.*\\/(.+)");
                Matcher mMatcher = mPattern.matcher(qrString);
                String key = "";
                if (mMatcher.find()) {
                    key = mMatcher.group(1);
                }
                if (!TextUtils.isEmpty(key)) {
                    MSTOrgCredentialsManager.enrollDeviceWithToken(MainActivity.this, key, new MSTOrgCredentialsCallback() {
                        @Override
                        public void onReceivedSecret(String venueName, String user, String password, String error, String environment) {
                            // Success is judged by a non-empty user and password; only then is a
                            // file written.
                            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(user)) {
                                Toaster.toast("Received credential");
                                createConfigFile(venueName, user, password, environment);
                            } else if (!Utility.isEmptyString(error)) {
                                Toaster.toast(error);
                            }
                            // The list is rebuilt after both success and failure, reading whatever
                            // is now on disk.
                            addPlaceNames();
                            swipeListAdapter.notifyDataSetChanged();

                        }
                    });
                }


            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Splits the input on commas, trims each piece and enrolls each non-empty one separately, so "
     * a, ,b" makes two calls with "a" and "b". Each callback writes its own file and rebuilds the
     * list, so the list refreshes once per token.
     */
    public void addMultipleOrgs(String token) {
        if (!Utility.isEmptyString(token)) {
            String[] tokens = token.split(",");
            for (String orgToken : tokens) {
                orgToken = orgToken.trim();
                if (!Utility.isEmptyString(orgToken)) {
                    MSTOrgCredentialsManager.enrollDeviceWithToken(MainActivity.this, orgToken, new MSTOrgCredentialsCallback() {
                        @Override
                        public void onReceivedSecret(String venueName, String user, String password, String error, String environment) {
                            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(user)) {
                                Toaster.toast("Received credential");
                                createConfigFile(venueName, user, password, environment);

                            } else if (!Utility.isEmptyString(error)) {
                                Toaster.toast(error);
                            }
                            addPlaceNames();
                            swipeListAdapter.notifyDataSetChanged();

                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Add and write file, add to current configurations file list (Organization list)
    private void createConfigFile(String name, String user, String password, String envType) {
        // Example: name "Main Hall's Lobby/A" becomes "Main_Hall's_Lobby/A", then
        // "Main_Hall_Lobby/A", then "Main_Hall_Lobby_A", then lowercase, giving
        // "config_dont_export_main_hall_lobby_a.txt".
        String unprefixedFileName = "config_dont_export_" + name.replace(" ", "_").replace("'s", "").replace("/", "_").toLowerCase() + ".txt";
        // The env returned here is both stored in the JSON and matched below to choose the prefix;
        // addPlaceNames later uses the same value to choose the group.
        String env = EnvHelper.getEnvForEnvType(envType);
        String topic = EnvHelper.getTopicForEnv(env);
        JSONObject dict = new JSONObject();

        try {
            dict.put("name", name);
            dict.put("env", env);
            dict.put("venueID", user);
            dict.put("venuePassword", password);
            // The host field receives the venue name, the same value as "name".
            dict.put("host", name);
            dict.put("topic", topic);

            String json = dict.toString();
            // This produces the same string as unprefixedFileName. Below, it gains a prefix such as
            // "P:" for Production. An env value not in the list below keeps the unprefixed name,
            // which is the file just deleted.
            String filename = "config_dont_export_" + name.replace(" ", "_").replace("/", "_").replace("'s", "").toLowerCase() + ".txt";

            /*set env prefix on the file name*/
            File filesDir = getFilesDir();
            File unprefixedFile = new File(filesDir, unprefixedFileName);
            // Any earlier unprefixed copy of this config is deleted so it does not show up as a
            // second row next to the prefixed file.
            unprefixedFile.delete();
            // With env "Production", the example name becomes
            // "P:config_dont_export_main_hall_lobby_a.txt"; every prefix ends in a colon and keeps
            // "config" in the name, so addPlaceNames still finds it.
            if (env.equals("Production")) {
                filename = "P:" + filename;
            } else if (env.equals("Staging")) {
                filename = "S:" + filename;
            } else if (env.equals("Dev")) {
                filename = "D:" + filename;
            } else if (env.equals("EU")) {
                filename = "E:" + filename;
            } else if (env.equals("Kalam")) {
                filename = "K:" + filename;
            } else if (env.equals("g")) {
                filename = "g:" + filename;
            } else if (env.equals("G")) {
                filename = "G:" + filename;
            } else if (env.equals("M")) {
                filename = "M:" + filename;
            }
            File prefixedFile = new File(filesDir, filename);
            // An existing file for the same name and env is removed first, so enrolling the same
            // venue again replaces its config rather than adding a second file.
            prefixedFile.delete();
            OutputStreamWriter outputStreamWriter = null;
            try {
                // MODE_PRIVATE writes into the same folder that getFilesDir and openFileInput use,
                // so the prefixed name here is exactly what addPlaceNames later lists.
                outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
                outputStreamWriter.write(json);
                outputStreamWriter.close();
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());

                // Even after a failed write, the name is still added to configFileList and
                // "Configuration Added." is shown below.
                Toaster.toast("Configuration failed to add. Cannot write file.");

            } finally {
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On the first call the list is seeded from disk; the file just written contains
            // "config", so it is already included there.
            if (configFileList == null) {
                getFileList();
                ArrayList<String> orgNamesList = new ArrayList<String>();
                ArrayList<String> configFiles = new ArrayList<String>();
                for (String sFileName : fileList) {
                    if (sFileName.contains("config")) {
                        configFiles.add(sFileName);
                        orgNamesList.add(getNameFromFile(sFileName));
                    }
                }
                configFileList = configFiles.toArray(new String[configFiles.size()]);
            }
            ArrayList<String> filenameList = new ArrayList<>(Arrays.asList(configFileList));

            // New names go to the front; a name already present, as when re-enrolling, is not
            // added twice.
            if (!filenameList.contains(filename)) {
                filenameList.add(0, filename);
                configFileList = filenameList.toArray(new String[filenameList.size()]);
            }
            Toaster.toast("Configuration Added.");
        } catch (JSONException e) {
            Log.e(getClass().toString(), "JSONException: " + e.toString());
            // Reached only if building the JSON object fails; no file is written in that case.
            Toaster.toast("Configuration failed to add. JSON is invalid or doesn't exist");
        }


    }

    /**
     * Shows the privacy policy in a full-screen dialog holding a WebView, with a close button and
     * a refresh button that reloads the same page.
     */
    private void showPolicyWebView() {

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.browser_alert_item, null);


        final TextView urlText = (TextView) customView.findViewById(R.id.txt_url);
        ImageView refresh = (ImageView) customView.findViewById(R.id.img_refresh);
        ImageView cancel = (ImageView) customView.findViewById(R.id.img_cancel);

        final WebView webView = (WebView) customView.findViewById(R.id.webView);

        String url = "https://www.policy.example/privacy-policy/";
        urlText.setText(url);
        loadWebView(webView, url);

        alertDialog.setView(customView);

        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        // Starts from the dialog's current window attributes so that only width and height change.
        lWindowParams.copyFrom(alertDialog.getWindow().getAttributes());
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        alertDialog.show();
        // The attributes are applied after show(), once the dialog's window is in place, so the
        // full-screen size takes effect.
        alertDialog.getWindow().setAttributes(lWindowParams);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadWebView(webView, "https://www.policy.example/privacy-policy/");
            }
        });

    }

    /**
     * Loads the page and keeps every link followed from it inside this WebView by loading it here
     * and returning true, instead of handing it to another app; the client is set again on each
     * call.
     */
    private void loadWebView(WebView webView, String url) {
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
