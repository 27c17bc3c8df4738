package com.synolix.xciptw.speedtest;

import android.app.Activity;

// Placeholder: written whole by the issue that owns this screen.
public class SpeedTestActivity extends Activity {
}
