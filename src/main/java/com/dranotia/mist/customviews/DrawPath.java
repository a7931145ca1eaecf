/*
 * Draws the path with the paint handed to the constructor. Both are kept by reference, so changes
 * made to them later show whenever onDraw next runs.
 */
package com.dranotia.mist.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * View that draws a given path with a given paint.
 */
public class DrawPath extends View {
    Paint paint;
    Path path;

    public DrawPath(Context context, Path path, Paint paint) {
        super(context);
        this.path = path;
        this.paint = paint;
    }

    @Override
    public void onDraw(Canvas c) {
        c.drawPath(path, paint);
    }
}
