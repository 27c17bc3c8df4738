/*
 * Reads the XMLTV guide file in one pass with a pull parser. Each programme start tag begins an
 * EpgProgram, its title and desc children fill in the text, and the matching end tag adds it to
 * the EpgData list. Each load() call opens the file again and returns a new EpgData, so the guide
 * activity can call it from its background task.
 */
package com.synolix.xciptw.epg;

import android.util.Log;
import android.util.Xml;

import com.synolix.xciptw.util.Config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the guide downloaded to /data/data/PACKAGE_NAME/epg.xml (XMLTV) into its programmes.
 */
public class EpgLoader {

    /** One XMLTV programme; start and stop as in the file ("yyyyMMddHHmmss +zzzz"). */
    public static class EpgProgram {
        public String channelId;
        public String start;
        public String stop;
        /**
         * Empty rather than null, so a programme with no title or desc element still reads as
         * text.
         */
        public String title = "";
        public String description = "";
    }

    public static class EpgData {
        public List<EpgProgram> programs = new ArrayList<>();
    }

    /**
     * Parses the guide file in file order. A missing or broken file gives the programmes read up
     * to that point (none if the file is missing).
     */
    public static EpgData load() {
        EpgData data = new EpgData();
        try {
            // This is the path the guide activity checks before it starts loading.
            InputStream in = new FileInputStream("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                EpgProgram program = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if (tag.equals("programme")) {
                            program = new EpgProgram();
                            // Each of these three is null when its attribute is missing from the
                            // tag.
                            program.channelId = parser.getAttributeValue(null, "channel");
                            program.start = parser.getAttributeValue(null, "start");
                            program.stop = parser.getAttributeValue(null, "stop");
                        } else if (program != null && tag.equals("title")) {
                            // Read only inside a programme, so title tags elsewhere are skipped; a
                            // repeated title or desc in one programme keeps the last one.
                            program.title = parser.nextText();
                        } else if (program != null && tag.equals("desc")) {
                            program.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                        // A programme is added only at its end tag, so one cut off by a read or
                        // parse error is dropped.
                        data.programs.add(program);
                        program = null;
                    }
                    event = parser.next();
                }
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.d("XCIPTV_TAG", "EpgLoader: " + e.toString());
        }
        Log.d("XCIPTV_TAG", "EpgLoader: " + data.programs.size() + " programmes");
        return data;
    }
}
