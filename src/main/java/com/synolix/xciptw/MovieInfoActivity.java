package com.synolix.xciptw;

import android.app.Activity;

// Placeholder: written whole by the issue that owns this screen.
public class MovieInfoActivity extends Activity {
}
