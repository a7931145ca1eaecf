/*
 * Home screen with three image buttons: play opens the camera screen, stop closes this screen, and
 * the silent image has a click listener but matches no case, so clicking it does nothing. The play
 * image blinks without end.
 */
package com.dranotia.mist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dranotia.mist.R;

public class PokeMistHomeActivity extends Activity implements View.OnClickListener {

    private ImageView playImageView;
    private ImageView stopImageView;
    private ImageView silentImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_poke_home);

        // initView must run first because setListeners uses the fields it fills.
        initView();
        setListeners();
    }

    private void setListeners() {
        playImageView.setOnClickListener(this);
        stopImageView.setOnClickListener(this);
        silentImageView.setOnClickListener(this);

        // Fades from fully opaque to transparent over 200 ms, then reverses, so one full blink
        // takes 400 ms and repeats forever.
        Animation anim = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        anim.setDuration(200); //200 ms duration for each animation cycle
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        anim.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
        playImageView.startAnimation(anim); //to start animation
    }

    private void initView() {
        playImageView = (ImageView) findViewById(R.id.playImageView);
        stopImageView = (ImageView) findViewById(R.id.stopImageView);
        silentImageView = (ImageView) findViewById(R.id.silentImageView);
    }

    @Override
    public void onClick(View view) {
        // Compares view ids, so only the views registered in setListeners reach this switch.
        int id = view.getId();
        switch (id){
            case R.id.playImageView:
                // Starts the camera screen on top; this screen stays underneath on the back stack.
                startActivity(new Intent(this, PokeMistActivity.class));
            break;
            case R.id.stopImageView:
                finish();
            break;
        }
    }
}
