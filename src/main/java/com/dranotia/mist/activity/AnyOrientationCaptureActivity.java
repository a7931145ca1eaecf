/*
 * Reuses the barcode library's capture screen as is, adding no behavior of its own.
 */
package com.dranotia.mist.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {

}
