/*
 * Static helpers shared across the app. They cover null-or-"null" string checks, network status,
 * reading text views, showing and hiding the soft keyboard, screen size and dp/px conversion,
 * email validation, planar distance, appending to or deleting files in the Mist folder on external
 * storage, and UTC timestamps. The methods keep no shared state beyond the constants.
 * saveLogInFile and deleteFile both resolve file names against the same Mist folder.
 */
package com.dranotia.mist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {
    public final static String PACKET_TIMESTAMP_FILENAME = "packet_timestamp.txt";
    public final static String APP_SIDE_LOGGING_FILENAME = "mist_app_side_log.txt";
    /**
     * Used as the log tag for the error messages of the file helpers.
     */
    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Returns empty string (or null if isNullable) if the provided string is null, empty or "null"
     */
    public static String emptyOrNullString(String str, boolean isNullable) {
        // The literal text "null" is matched in any letter case. equalsIgnoreCase only runs when
        // str is non-empty, so a null str never reaches it.
        if (TextUtils.isEmpty(str) || str.equalsIgnoreCase("null")) {
            if (isNullable) {
                return null;
            } else {
                return "";
            }
        }
        return str;
    }

    /**
     * Returns empty string if the provided string is null, empty or "null"
     */
    public static String emptyOrNullString(String str) {
        return emptyOrNullString(str, false);
    }

    /**
     * Check for whether string is null or empty.
     *
     * @return boolean - true if string is Null or Empty.
     */
    public static boolean isEmptyString(String str) {
        // Same test as emptyOrNullString, so "NULL" counts as empty here too.
        return TextUtils.isEmpty(str) || str.equalsIgnoreCase("null");
    }

    /**
     * Check whether app is connected to network or not
     *
     * @return true if is connected, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        // Stays false when context is null or when the system returns no connectivity manager.
        boolean isAvailable = false;

        if (context != null) {
            // Retrieve Current Connectivity Details
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                // if no network is available get null value of networkInfo
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // A network that is still connecting also counts as available. A null NetworkInfo
                // means no active network.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Returns trimmed string from text view
     */
    public static String getText(TextView editText) {
        return getText(editText, true);
    }

    /**
     * Returns trimmed string from edit text
     */
    public static String getText(EditText editText) {
        // EditText extends TextView, so this call resolves to the two-argument TextView version.
        return getText(editText, true);
    }

    /**
     * Returns string from text view, trimmed if shouldTrim is set
     */
    public static String getText(TextView textView, boolean shouldTrim) {
        // Throws if textView is null.
        String stringFromText = textView.getText().toString();
        return shouldTrim ? stringFromText.trim() : stringFromText;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Hides nothing when no view has focus.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Focus is still required, but the keyboard is hidden through the given field's window
            // token rather than the focused view's.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Dialog dialog) {
        if (dialog.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) dialog
                    .getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(final View view, final Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focus is requested first so the keyboard attaches to this view.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    public static int[] getWindowHeightWidth(Activity activity) {
        int[] windowHeightWidth = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Index 0 holds the width and index 1 the height.
        windowHeightWidth[0] = display.getWidth();
        windowHeightWidth[1] = display.getHeight();
        return windowHeightWidth;
    }


    /**
     * Validate email id.
     */
    public final static boolean isValidEmail(CharSequence email) {
        // The text "null" is rejected before the pattern check, like a null or empty value.
        if (email == null || isEmptyString(email.toString())) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * Returns the distance between 2 points
     */
    public static double distanceBetweenTwoPoints(double xPoint1, double yPoint1, double xPoint2,
                                                  double yPoint2) {
        // Euclidean distance in the plane. For example, (0,0) and (3,4) give 5.
        return Math.sqrt((xPoint1 - xPoint2) * (xPoint1 - xPoint2)
                + (yPoint1 - yPoint2) * (yPoint1 - yPoint2));
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the display density. At density 2.0, 10 dp gives 20 px.
        return Math.round(dp * getPixelScaleFactor(context));
    }

    public static int pxToDp(Context context, int px) {
        // Divides by the density and rounds. At density 2.0, 15 px gives 7.5, which rounds to 8.
        return Math.round(px / getPixelScaleFactor(context));
    }

    private static float getPixelScaleFactor(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (displayMetrics.density);
    }

    /**
     * Appends dataToWrite and then a newline to the named file in the Mist folder, creating the
     * folder and the file when they are missing. Errors are logged rather than thrown.
     */
    public static void saveLogInFile(String fileName, String dataToWrite) {

        String filepath = "";
        try {
            String folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/";
            File logDirectory = new File(folderName);
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
                filepath = logDirectory.getAbsolutePath();
            } else {
                if (logDirectory.exists())
                    filepath = logDirectory.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(filepath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The second argument opens the file in append mode, so earlier lines are kept.
            fileWriter = new FileWriter(file.getAbsoluteFile(), true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(dataToWrite);
            bufferedWriter.write("\n");

            bufferedWriter.close();
            fileWriter.close();
        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            // Closes the writers again when a write throws before the closes in the try block.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing file is ignored. Unlike saveLogInFile, this never creates the folder.
     */
    public static void deleteFile(String fileName) {

        String filepath = "";
        try {
            String folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/";
            File logDirectory = new File(folderName);
            if (logDirectory.exists())
                filepath = logDirectory.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
        }

        try {
            File file = new File(filepath + File.separator + fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while deleting the file");
            e.printStackTrace();
        }

    }

    public static String getDateString() {
        Date date = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Time is in UTC, and Locale.US keeps the digits in ASCII. Milliseconds are three fraction
        // digits, so 123 ms prints as .123.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        // A new formatter is built on every call, so calls share no formatter state.
        return simpleDateFormat.format(date);
    }

    /**
     * Only null counts as empty; an empty string or collection returns false.
     */
    public static boolean isEmpty(Object o) {
        if (o == null)
            return true;
        else
            return false;
    }

}
