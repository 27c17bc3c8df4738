/*
 * Writes a small XMLTV file, with a DOCTYPE, one channel and two programmes, into the app's data
 * folder. It then checks that EpgLoader.load() returns both programmes in file order with their
 * channel, their start and stop text as written, their title and their description.
 */
package com.synolix.xciptw.epg;

import static org.junit.Assert.assertEquals;

import com.synolix.xciptw.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EpgLoaderTest {

    @Test
    public void loadsTheProgrammesOfTheGuideFile() throws Exception {
        File folder = new File("/data/data/" + Config.PACKAGE_NAME);
        folder.mkdirs();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
                + "<channel id=\"news.stub\"><display-name>News</display-name></channel>\n"
                + "<programme start=\"20240105140000 +0000\" stop=\"20240105143000 +0000\" channel=\"news.stub\">"
                + "<title lang=\"en\">Headlines</title><desc lang=\"en\">Top &amp; more</desc></programme>\n"
                + "<programme start=\"20240105143000 +0000\" stop=\"20240105150000 +0000\" channel=\"news.stub\">"
                + "<title>Weather</title></programme>\n</tv>\n";
        FileOutputStream out = new FileOutputStream(new File(folder, "epg.xml"));
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();

        // load() takes no path, so it has to find epg.xml in this folder.
        EpgLoader.EpgData data = EpgLoader.load();

        assertEquals(2, data.programs.size());
        EpgLoader.EpgProgram first = data.programs.get(0);
        assertEquals("news.stub", first.channelId);
        // Times are kept as text exactly as written, offset included.
        assertEquals("20240105140000 +0000", first.start);
        assertEquals("20240105143000 +0000", first.stop);
        assertEquals("Headlines", first.title);
        // The &amp; entity comes back as a plain &, and the lang attributes do not appear in the
        // text.
        assertEquals("Top & more", first.description);
        // A programme with no desc gets an empty string, not null.
        assertEquals("", data.programs.get(1).description);
    }
}
