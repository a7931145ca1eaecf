/*
 * Shows the motion screen: a full-screen layout with no title bar whose content frame is filled by
 * a new MotionFragment placed under a fixed tag, so the fragment can be found again by that tag.
 */
package com.dranotia.mist.activity;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.dranotia.mist.R;
import com.dranotia.mist.fragments.MotionFragment;

public class MotionActivity extends FragmentActivity {

    public static final String FRAGMENT_TAG = "MOTION_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can only be requested before
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_motion);


        MotionFragment motionFragment = MotionFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrameLayout, motionFragment, FRAGMENT_TAG)
                .commit();
    }
}
