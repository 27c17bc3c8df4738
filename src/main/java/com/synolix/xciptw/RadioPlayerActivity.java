/*
 * Plays a radio stream while the screen is visible. onCreate reads the extras and shows the name
 * and icon; each onStart builds a new player and starts it, and onStop releases it.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.picasso.Picasso;

/**
 * Plays a radio station (the "stream" extra) with ExoPlayer, under its name and icon.
 * Leaving the screen stops it.
 */
public class RadioPlayerActivity extends Activity {
    SimpleExoPlayer exoPlayer;
    String streamUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_player);

        Bundle extras = getIntent().getExtras();
        streamUrl = extras.getString("stream");
        String icon = extras.getString("stream_icon");

        TextView nameText = (TextView) findViewById(R.id.txt_radio_name);
        ImageView iconImage = (ImageView) findViewById(R.id.img_radio_icon);
        nameText.setText(extras.getString("radioname").toUpperCase());
        if (icon.equals("")) {
            iconImage.setImageResource(R.drawable.logo);
        } else {
            Picasso.get().load(icon).placeholder(R.drawable.logo).error(R.drawable.logo).fit().centerInside().into(iconImage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new player is built on each start, so coming back to the screen reconnects to the
        // stream.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl));
        // With playWhenReady set before prepare, playback starts as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    @Override
    protected void onStop() {
        super.onStop();
        exoPlayer.release();
        // Cleared so a released player is never reused; the next onStart builds another.
        exoPlayer = null;
    }
}
