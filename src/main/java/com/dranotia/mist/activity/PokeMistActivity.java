/*
 * Runs a live camera preview that saves JPEG pictures into the DCIM/Camera folder of external
 * storage. Each onResume checks for camera hardware and a mounted card, toasting and finishing
 * when either is missing, then opens the camera, sets JPEG output at quality 85 and adds a
 * CameraPreview to the preview frame. onPause releases the camera and removes that preview, so
 * resume and pause together keep at most one camera and one preview in use. The picture callback
 * names the file by timestamp, writes the bytes, stamps the EXIF orientation tag and asks the
 * media scanner to index the file.
 */
package com.dranotia.mist.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;

import com.dranotia.mist.R;
import com.dranotia.mist.customviews.CameraPreview;
import com.dranotia.mist.helper.Toaster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PokeMistActivity extends Activity {

    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Root of external storage; joined with dir to form the save folder, both set once in
     * onCreate.
     */
    private File sdRoot;
    /**
     * Written as the EXIF orientation tag of every saved picture.
     */
    private int orientation;
    private String dir;
    private String fileName;
    private ExifInterface exif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_poke_camera);

        sdRoot = Environment.getExternalStorageDirectory();
        dir = "/DCIM/Camera/";
    }

    /**
     * Leaves mCamera null and adds no preview when getCameraInstance cannot open a camera.
     */
    private void createCamera() {
        // Create an instance of Camera
        mCamera = getCameraInstance();

        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(85);
            mCamera.setParameters(parameters);
            // Create our Preview view and set it as the content of our activity.
            mPreview = new CameraPreview(this, mCamera);
            // Adding at index 0 places the preview beneath any views already in the frame.
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            // onPause removes this preview view again; with no camera none is added.
            preview.addView(mPreview, 0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Check for the camera-hardware
        if (!checkCameraHardware(this)) {
            Toaster.toast(getString(R.string.explenation));
            finish();
        }
        // check for mounted SD card
        else if (!checkSDCard()) {
            Toaster.toast(getString(R.string.nosdcard));
            finish();
        }
        createCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera while this screen is in the background; onResume opens
        // it again.
        releaseCamera();
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.removeView(mPreview);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * True only when the storage state is exactly MEDIA_MOUNTED; read-only or removed states give
     * false.
     */
    private boolean checkSDCard() {
        boolean state = false;

        String sd = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sd)) {
            state = true;
        }
        return state;
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The name is IMG_ plus an eight-digit date, an underscore and a six-digit time, so
            // two pictures taken in the same second share a name and the later one overwrites the
            // earlier.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date date = new Date();
            fileName = "IMG_" + dateFormat.format(date) + ".jpg";

            (new File(sdRoot, dir)).mkdirs();

            // The folder tree is created just before this, so opening the output stream does not
            // fail on a missing DCIM/Camera folder.
            File file = new File(sdRoot, dir + fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(data);
                fos.close();
            } catch (FileNotFoundException e) {
                // On a write failure the method returns before tagging or scanning, leaving any
                // partly written file in place.
                Log.d("DG_DEBUG", "File not found: " + e.getMessage());
                Toaster.toast(getString(R.string.picture_not_saved));
                return;
            } catch (IOException e) {
                Log.d("DG_DEBUG", "Error accessing file: " + e.getMessage());
                Toaster.toast(getString(R.string.picture_not_saved));
                return;
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            try {
                // The EXIF tag is written after the stream is closed, by reopening the saved file
                // through its path and rewriting it with the new attribute.
                exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Scanning the new picture's file makes it show up in galleries.
            MediaScannerConnection.scanFile(PokeMistActivity.this, new String[]{file.getAbsolutePath()}, null, null);
        }
    };

    /**
     * Returns null instead of throwing when Camera.open fails, so callers must check for null;
     * Camera.open opens the first back-facing camera.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

}
