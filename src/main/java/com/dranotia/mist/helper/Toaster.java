package com.dranotia.mist.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread. It keeps the application context, so passing an Activity to
 * init does not leak it.
 */
public class Toaster {

    private static Context context;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        Toaster.context = context.getApplicationContext();
    }

    public static void toast(final String message) {
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
