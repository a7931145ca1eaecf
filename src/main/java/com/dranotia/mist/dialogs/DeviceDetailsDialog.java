/*
 * A dialog lists the device's manufacturer, model, OS release, API level and screen size in a
 * ListView. The strings are built once in onCreateView and shown through an ArrayAdapter, and
 * tapping the image closes the dialog.
 */
package com.dranotia.mist.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.ImageEffectListener;

import java.util.ArrayList;

public class DeviceDetailsDialog extends DialogFragment implements View.OnClickListener {


    public DeviceDetailsDialog() {
        // Required empty public constructor
    }


    ImageView imageView;
    ListView listView;
    int screenWidth, screenHeight;
    /**
     * onCreateView fills this list, and the adapter below displays it.
     */
    ArrayList<String> deviceDetailList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_details,
                container);

        // request a window without the title
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(false);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Transparent);

        listView = (ListView) view.findViewById(R.id.listView);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setOnClickListener(this);
        imageView.setOnTouchListener(new ImageEffectListener(Color.GRAY));

        // Here the screen size only feeds the DISPLAY line; it is not used to size the dialog.
        int[] screenSize = Utility.getWindowHeightWidth(getActivity());
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        // The manufacturer is uppercased only when non-empty, so "samsung" shows as "SAMSUNG".
        // toUpperCase uses the default locale.
        if (!Utility.isEmptyString(Build.MANUFACTURER)) {
            deviceDetailList.add("MANUFACTURER: " + Build.MANUFACTURER.toUpperCase());
        } else {
            deviceDetailList.add("MANUFACTURER: " + Build.MANUFACTURER);
        }
        deviceDetailList.add("MODEL: " + Build.MODEL);
        deviceDetailList.add("VERSION.RELEASE: " + Build.VERSION.RELEASE);
        deviceDetailList.add("API LEVEL: " + Build.VERSION.SDK_INT);
        // The width comes first, for example "DISPLAY: 1080X1920".
        deviceDetailList.add("DISPLAY: " + screenWidth + "X" + screenHeight);

        // Each string is written into the infoTextview of one list_item_deviceinfo row.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item_deviceinfo, R.id.infoTextview, deviceDetailList);

        listView.setAdapter(dataAdapter);
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imageView) {
            dismiss();
        }
    }
}
