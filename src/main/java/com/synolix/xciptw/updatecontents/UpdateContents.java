package com.synolix.xciptw.updatecontents;

import android.app.Activity;

// Placeholder: written whole by the issue that owns this screen.
public class UpdateContents extends Activity {
}
