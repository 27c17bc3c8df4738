package com.synolix.xciptw.epg;

import android.app.Activity;

// Placeholder: written whole by the issue that owns this screen.
public class EPGActivityXMLTV extends Activity {
    public static java.util.List<EpgLoader.EpgProgram> programmeList = new java.util.ArrayList<>();
    public static org.json.JSONArray channelArray = new org.json.JSONArray(), categoryList = new org.json.JSONArray();
    public static String hourStamp;
    public static android.widget.TextView txtProgrammeTitle, txtProgrammeTime, txtProgrammeDescription;
}
