package stubserver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Runs the stand-in server on a free port against stubs/data and checks its own rules.
public class StubServerTest {
    private static StubServer server;
    private static final String API = "/player_api.php?username=demo&password=demo";

    @BeforeClass
    public static void startServer() { server = StubServer.start(0, new File("stubs/data")); }

    @AfterClass
    public static void stopServer() { server.stop(); }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
    }

    private String get(String path) throws IOException {
        try (InputStream in = open(path).getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    private Object json(String path) throws IOException { return StubServer.parse(get(path)); }

    @Test
    public void refusesWrongCredentials() throws IOException {
        assertEquals(0L, StubServer.obj(StubServer.obj(json("/player_api.php?username=demo&password=nope")).get("user_info")).get("auth"));
        assertEquals(1L, StubServer.obj(StubServer.obj(json(API)).get("user_info")).get("auth"));
        assertEquals(401, open("/xmltv.php?username=demo&password=nope").getResponseCode());
        assertEquals(401, open("/live/demo/nope/101.ts").getResponseCode());
        assertEquals(404, open("/live/demo/demo/999.ts").getResponseCode());
        assertEquals(200, open("/live/demo/demo/101.ts").getResponseCode());
    }

    @Test
    public void filtersByCategory() throws IOException {
        List<Object> all = StubServer.list(json(API + "&action=get_live_streams"));
        Object cat = StubServer.obj(StubServer.list(json(API + "&action=get_live_categories")).get(0)).get("category_id");
        List<Object> some = StubServer.list(json(API + "&action=get_live_streams&category_id=" + cat));
        assertTrue(some.size() > 0 && some.size() < all.size());
        for (Object o : some) assertEquals(cat, StubServer.obj(o).get("category_id"));
    }

    @Test
    public void laysGuideAroundNow() throws IOException {
        HttpURLConnection c = open("/xmltv.php?username=demo&password=demo");
        String xml = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(xml.getBytes("UTF-8").length, c.getContentLength());
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss xx");
        OffsetDateTime now = OffsetDateTime.now(), first = null, last = null;
        boolean onNow = false;
        Matcher m = Pattern.compile("start=\"([^\"]+)\" stop=\"([^\"]+)\" channel=\"news.stub\"").matcher(xml);
        while (m.find()) {
            OffsetDateTime start = OffsetDateTime.parse(m.group(1), f), stop = OffsetDateTime.parse(m.group(2), f);
            if (first == null) first = start;
            last = stop;
            onNow |= !start.isAfter(now) && stop.isAfter(now);
        }
        assertTrue(onNow);
        assertTrue(first.isBefore(now.minusHours(12)) && last.isAfter(now.plusHours(24)));
        Map<String, Object> next = StubServer.obj(StubServer.list(StubServer.obj(
                json(API + "&action=get_short_epg&stream_id=101&limit=2")).get("epg_listings")).get(0));
        assertTrue(Long.parseLong((String) next.get("stop_timestamp")) > now.toEpochSecond());
    }
}
