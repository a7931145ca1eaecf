package com.dranotia.mist.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints the touched ImageView with the given colour while it is pressed. It returns false, so the
 * view's click listener still gets the click.
 */
public class ImageEffectListener implements View.OnTouchListener {

    private final int color;

    public ImageEffectListener(int color) {
        this.color = color;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    imageView.setColorFilter(color);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    imageView.clearColorFilter();
                    break;
            }
        }
        return false;
    }
}
