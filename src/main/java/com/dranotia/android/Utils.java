/*
 * Static file helpers. Three methods read, measure or delete files in the app's internal
 * Mist/Marvis folder, one appends lines there, and two write or delete log files in Mist on
 * external storage. appendStringAsNewLineToFile and readJsonLinesFromFile work as a pair:
 * appending one JSON object per call builds a file that the reader turns back into a JSONArray
 * with one element per line. Errors are caught and logged. Callers learn of failure only through
 * false, -1 or null, and the external-storage methods report nothing.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants; each method builds its path afresh from the Context or from the external
 * storage root.
 */
class Utils {

    static final String PACKET_TIMESTAMP_FILENAME = "packet_timestamp.txt";
    /**
     * Three column titles separated by tabs, each after the first starting with a space.
     */
    static final String TIMESTAMP_HEADER = "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number";
    static final String HASHKEY = "HashKey";
    private final static String TAG = "Utils";


    /**
     * Returns null when the file is missing and an empty array for an empty file. Parsing stops at
     * the first line that is not one complete JSON object, including a blank line, and the array
     * keeps only the earlier lines. For example, a three-line file with a bad second line gives a
     * one-element array.
     */
    static JSONArray readJsonLinesFromFile(String filename, Context context) {

        JSONArray jsonArray = null;
        Scanner s = null;
        try {

            ContextWrapper cw = new ContextWrapper(context);
            // This is the folder appendStringAsNewLineToFile writes to, so its lines can be read
            // back here.
            String path = cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/" + filename;
            File file = new File(path);


            if (file.exists()) {


                jsonArray = new JSONArray();
                s = new Scanner(file);
                while (s.hasNextLine()) {
                    jsonArray.put(new JSONObject(s.nextLine()));
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found.");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "Error converting string to JSON in file.");
            e.printStackTrace();
        } finally {
            if (s != null)
                s.close();
        }
        return jsonArray;
    }

    /**
     * Integer division by 1024, so 1500 bytes gives 1 and 1023 bytes gives 0. A result of 0
     * therefore means an existing file under 1 KB. -1 covers a null or empty name, a missing
     * folder or file, and any exception.
     */
    static long getFileSizeInKB(String filename, Context context) {
        if (filename == null || filename.isEmpty())
            return -1L;

        String dataPath = "";

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File file = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!file.exists()) {
                return -1L;
            } else
                dataPath = file.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
            return -1L;
        }

        try {

            File f = new File(dataPath + File.separator + filename);
            if (f.exists()) {
                return (f.length() / 1024L);
            } else
                return -1L;

        } catch (Exception e) {
            Log.e(TAG, "Error while deleting a file.");
            e.printStackTrace();
        }

        return -1L;
    }

    /**
     * Creates the folder and the file when absent, then appends the text plus a line separator, so
     * each call adds exactly one line as long as the text has no line breaks of its own. A JSON
     * object spread over several lines would fail in readJsonLinesFromFile. Returns false when
     * folder setup or writing throws.
     */
    static boolean appendStringAsNewLineToFile(String dataToWrite, String filename, Context context) {
        String dataPath = "";

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File file = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!file.exists()) {
                file.mkdirs();
                dataPath = file.getAbsolutePath();
            } else if (file.exists()) {
                dataPath = file.getAbsolutePath();
            } else
                dataPath = "";

        } catch (Exception e) {
            Log.e(TAG, "Error while creating folder.");
            e.printStackTrace();
            return false;
        }

        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            File f = new File(dataPath + File.separator + filename);
            if (!f.exists()) {
                f.createNewFile();
            }

            // true = append file
            fw = new FileWriter(f.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);

            bw.write(dataToWrite);
            bw.newLine();
            // Closing flushes the buffer before true is returned; the finally block closes again,
            // which has no effect on a closed writer.
            bw.close();

        } catch (IOException e) {
            Log.e(TAG, "Unable to write to file.");
            e.printStackTrace();
            return false;
        } finally {

            if (bw != null)
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }

            if (fw != null)
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
        }
        return true;

    }

    /**
     * True once an existing file has been passed to delete(); the boolean that delete() returns is
     * not checked. Gives false for a null or empty name, a missing folder or file, or an
     * exception.
     */
    static boolean deleteFileWithName(String filename, Context context) {
        if (filename == null || filename.isEmpty())
            return false;

        String dataPath = "";

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File file = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!file.exists()) {
                return false;
            } else
                dataPath = file.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
            return false;
        }

        try {

            File f = new File(dataPath + File.separator + filename);
            if (f.exists()) {
                f.delete();
                return true;
            } else
                return false;

        } catch (Exception e) {
            Log.e(TAG, "Error while deleting a file.");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A file created by this call gets the callers' column header as its first line. Every call
     * then appends the entry.
     */
    static void saveLogInFile(String fileName, String entry, String header) {

        // If the folder step throws, dataPath stays empty and the file is looked up at
        // File.separator + fileName.
        String dataPath = "";

        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");

            if (!file.exists()) {
                file.mkdirs();
                dataPath = file.getAbsolutePath();
            } else if (file.exists()) {
                dataPath = file.getAbsolutePath();
            } else
                dataPath = "";

        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }


        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // A new file gets the header line before the entry, while an existing one is opened in
            // append mode without it, so the header appears once at the top. Lines end with an
            // explicit "\n".
            File f = new File(dataPath + File.separator + fileName);
            if (!f.exists()) {
                f.createNewFile();
                fw = new FileWriter(f.getAbsoluteFile(), true);
                bw = new BufferedWriter(fw);

                bw.write(header);
                bw.write("\n");
            } else {
                fw = new FileWriter(f.getAbsoluteFile(), true);
                bw = new BufferedWriter(fw);
            }
            bw.write(entry);
            bw.write("\n");

            bw.close();
            fw.close();

        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {

            if (bw != null)
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }

            if (fw != null)
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
        }
    }

    /**
     * Removes a log file saveLogInFile would write, if present, and reports nothing. With no
     * external Mist folder, dataPath is empty and the lookup goes to File.separator + fileName.
     */
    static void deleteFile(String fileName) {
        String dataPath = "";

        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");

            if (!file.exists()) {
                dataPath = "";
            } else if (file.exists()) {
                dataPath = file.getAbsolutePath();
            } else
                dataPath = "";

        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
        }

        try {
            File f = new File(dataPath + File.separator + fileName);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while deleting the file");
            e.printStackTrace();
        }
    }

    /**
     * Gives a UTC timestamp with a literal Z. "SSS" gives the milliseconds as three digits, so
     * 45 ms prints as ".045". A new formatter is built per call because SimpleDateFormat is not
     * thread-safe.
     */
    static String getDateString() {
        Date currDate = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(currDate);
    }

}
