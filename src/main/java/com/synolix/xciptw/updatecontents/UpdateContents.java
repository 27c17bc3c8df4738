package com.synolix.xciptw.updatecontents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * "Update All": runs UpdateTvVodSeries, then UpdateLiveTVEPG, each in turn, and closes. Each of
 * the two claims Config.backgroundTaskState itself and shows its own busy dialog.
 */
public class UpdateContents extends Activity {
    static final int UPDATE_TV_VOD_SERIES = 1;
    static final int UPDATE_LIVE_TV_EPG = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(this, UpdateTvVodSeries.class), UPDATE_TV_VOD_SERIES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_TV_VOD_SERIES) {
            Log.d("XCIPTV_TAG", "UpdateContents: TV, VOD & Series done, now the TV Guide");
            startActivityForResult(new Intent(this, UpdateLiveTVEPG.class), UPDATE_LIVE_TV_EPG);
        } else {
            Log.d("XCIPTV_TAG", "UpdateContents: all contents updated");
            finish();
        }
    }
}
