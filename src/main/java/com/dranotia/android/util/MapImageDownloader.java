/*
 * Downloads a map image on a background thread and caches it as a PNG in app-private storage.
 * executeTask starts the task with the URL given at construction; doInBackground fetches and
 * decodes it, and onPostExecute, on the main thread, writes the bitmap under the map name.
 * loadBitmap reads that file back by the same name, independent of any task instance.
 */
package com.dranotia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MapImageDownloader extends AsyncTask<String, Void, Bitmap> {
    public static final String TAG = "MapImageDownloader";

    private String mMapName;
    private String mUrl;
    /**
     * Held weakly so a pending download does not keep the context alive; if it is collected first,
     * get() returns null and saveFile's catch only logs.
     */
    private WeakReference<Context> contextWeakReference;

    public MapImageDownloader(Context context, String url, String mapName) {
        this.contextWeakReference = new WeakReference<Context>(context);
        this.mUrl = url;
        this.mMapName = mapName;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is read; executeTask passes exactly mUrl.
        return DownloadImageBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap means the download or decode failed, so any previously saved file is left
        // untouched.
        if (bitmap != null) {
            saveFile(contextWeakReference.get(), bitmap, mMapName);
        }
    }



    /*
    *  Download map image and load as bitmap
    */
    private Bitmap DownloadImageBitmap(String url) {
        // Returns null on a malformed URL, an I/O error, or data BitmapFactory cannot decode;
        // these checked errors are logged rather than thrown.
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            is = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException while downloading image");
        } catch (IOException e) {
            Log.e(TAG, "IOException while downloading image");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while downloading image");
            }
        }

        return bitmap;
    }

    /*
    *  Load map image from local file system as a bitmap
    */
    public static Bitmap loadBitmap(Context context, String fName){

        // Returns null when the file is missing or not a decodable image; any exception while
        // opening or decoding is caught.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fName);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            Log.e(TAG, fName + " file not found");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while loading file");
            }
        }

        return bitmap;
    }

    /*
    *  Save map image to local file system
    */
    public void saveFile(Context context, Bitmap bitmap, String name){
        FileOutputStream fos = null;
        try{
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument 100 has no effect; MODE_PRIVATE overwrites
            // any earlier file of the same name.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Log.e(TAG, "file not found");
        } finally {
            try{
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while saving file");
            }
        }
    }

    /*
    *  Trigger the map image download task
    */
    public void executeTask() {
        execute(mUrl);
    }
}
