/*
 * Tests the swh2109led applet by building it through appletviewer with the params and images of
 * web/index.html. It overrides the port and interval so the applet polls an HttpServer on a free
 * loopback port. The server answers every request with the current value of served, so a test
 * changes the status page by assigning that field while the applet keeps polling. waitFor retries
 * a condition against a five-second limit, and stop halts the applet and checks its t has ended.
 * paint waits for every image before drawing into an offscreen panel whose pixels are compared
 * with the source GIFs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Makes the applet through the start's host with web/index.html's params and images, polling a
 * status text that the test serves on a free loopback port.
 */
public class swh2109ledTest {
    /**
     * CPU entry and ports 00 to 09 all at value 2; tests feed it to translate_to_value first, so a
     * later change to gray, or a green paint, is observable.
     */
    static final String ALL_GREEN = "CPU=2,2,2,2,u,d,t;Port00=2,2,2;Port01=2,2,2;Port02=2,2,2;"
            + "Port03=2,2,2;Port04=2,2,2;Port05=2,2,2;Port06=2,2,2;Port07=2,2,2;Port08=2,2,2;Port09=2,2,2";

    HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it; an
     * empty page until a test sets one.
     */
    volatile String served = "";

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; applet() reads the chosen one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getBytes uses the platform default charset, and the byte count is sent as the
            // content length.
            byte[] body = served.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Each flag becomes a param with value 1, e.g. applet("esh2109") adds esh2109=1; port and
     * interval replace whatever the page gives. The applet is initialised but not started.
     */
    swh2109led applet(String... flags) throws Exception {
        Map<String, String> params = appletviewer.readParams(new File("web/index.html"));
        params.put("port", String.valueOf(server.getAddress().getPort()));
        params.put("interval", "20");
        for (String flag : flags) {
            params.put(flag, "1");
        }
        // Both bases are the web directory, matching what main derives for web/index.html.
        swh2109led applet = new appletviewer(params, new File("web").toURI().toURL()).applet;
        applet.init();
        return applet;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 5000 ms from now; the condition is rechecked every 10 ms and the
        // assertion fails the test once the deadline passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void stop(swh2109led applet) throws InterruptedException {
        applet.stop();
        // Joins applet.t for up to 2000 ms and fails the test if it is still alive afterwards.
        applet.t.join(2000);
        assertFalse(applet.t.isAlive());
    }

    static boolean allGray(swh2109led applet) {
        // All four CPU LEDs and the link, speed and duplex LEDs of ports 0 to 9 must hold value 1.
        boolean gray = applet.led_console.value == 1 && applet.led_power.value == 1
                && applet.led_tp.value == 1 && applet.led_fiber.value == 1;
        for (int port = 0; port < 10; port++) {
            gray &= applet.led_link[port].value == 1 && applet.led_speed[port].value == 1
                    && applet.led_duplex[port].value == 1;
        }
        return gray;
    }

    @Test
    public void pollsTheStatusPageAndFollowsItsChanges() throws Exception {
        // CPU fields are console, power, tp, fiber, uptime, UTC date and UTC time; Port00 gives
        // link, speed and duplex, here 2, 3 and 1.
        served = "CPU=2,1,1,1,1d 02:03:04,2026-12-12,07:30:00;\nPort00=2,3,1;\n";
        swh2109led applet = applet();
        assertEquals("ACK", applet.testScriptToApplet());
        applet.start();
        // Waits for the first poll to land, then checks each field of that page.
        waitFor(() -> applet.led_link[0].value == 2);
        assertEquals(3, applet.led_speed[0].value);
        assertEquals(1, applet.led_duplex[0].value);
        assertEquals(2, applet.led_console.value);
        assertEquals("1d 02:03:04", applet.up_time);
        assertEquals("2026-12-12", applet.utc_date);
        assertEquals("07:30:00", applet.utc_time);

        // Waiting for duplex to become 3 shows a later poll replaced the earlier values.
        served = "CPU=3,1,1,1,1d 02:03:05,2026-12-12,07:30:01;\nPort00=1,2,3;\n";
        waitFor(() -> applet.led_duplex[0].value == 3);
        assertEquals(1, applet.led_link[0].value);
        assertEquals(2, applet.led_speed[0].value);
        assertEquals(3, applet.led_console.value);
        assertEquals("07:30:01", applet.utc_time);
        stop(applet);
    }

    @Test
    public void pageWithoutCpuOrUnreachableSwitchTurnsEveryLedGray() throws Exception {
        swh2109led applet = applet();
        // One page has no CPU entry, the other puts it after the port entry; both must turn every
        // LED to 1.
        for (String page : new String[] {"Port00=2,2,2;", "Port00=2,2,2;CPU=2,2,2,2,u,d,t"}) {
            served = page;
            applet.translate_to_value(ALL_GREEN);
            applet.start();
            waitFor(() -> allGray(applet));
            stop(applet);
        }

        // With the server stopped, fetch_status returns "exception", and polling then grays every
        // LED as well.
        server.stop(0);
        assertEquals("exception", applet.fetch_status());
        applet.translate_to_value(ALL_GREEN);
        applet.start();
        waitFor(() -> allGray(applet));
        stop(applet);
    }

    @Test
    public void parsingMarksOnlyRealChangesAndSplitKeepsTheTrailingEmptyField() throws Exception {
        swh2109led applet = applet();
        // changed is set only where a value differs: console and link 0 go from 1 to 2, power and
        // speed 0 stay 1, and port 01 is absent.
        applet.translate_to_value("CPU=2,1,1,1,u,d,t;Port00=2,1,1");
        assertTrue(applet.led_console.changed);
        assertFalse(applet.led_power.changed);
        assertTrue(applet.led_link[0].changed);
        assertFalse(applet.led_speed[0].changed);
        assertFalse(applet.led_link[1].changed);

        // Flags are cleared here by hand; parsing the same text again must not set them.
        applet.led_console.changed = false;
        applet.led_link[0].changed = false;
        applet.translate_to_value("CPU=2,1,1,1,u,d,t;Port00=2,1,1");
        assertFalse(applet.led_console.changed);
        assertFalse(applet.led_link[0].changed);

        // Empty text acts like a page without CPU: console moves from 2 back to 1 and is marked,
        // power stays 1 and is not.
        applet.translate_to_value("");
        assertTrue(applet.led_console.changed);
        assertFalse(applet.led_power.changed);

        // Unlike String.split, which drops trailing empty strings, the applet's split keeps the
        // empty field after the last comma.
        assertArrayEquals(new String[] {"1", "2", ""}, applet.split("1,2,", ","));
    }

    static int color(String image) throws Exception {
        // Reference colour is the top-left pixel of web/<name>.gif.
        return ImageIO.read(new File("web/" + image + ".gif")).getRGB(0, 0);
    }

    static int at(BufferedImage panel, swh2109led.LED led) {
        // Samples 5 pixels right and 5 down from the LED's x, y position.
        return panel.getRGB(led.x + 5, led.y + 5);
    }

    static BufferedImage paint(swh2109led applet) throws InterruptedException {
        // Images load asynchronously; the tracker blocks until all eight are ready and fails on
        // any load error, so paint draws complete images.
        MediaTracker tracker = new MediaTracker(applet);
        for (Image image : new Image[] {applet.img_bg, applet.img_green, applet.img_gray,
                applet.img_orange, applet.img_red_gray, applet.img_green_gray, applet.img_linkdown,
                applet.img_linkup}) {
            tracker.addImage(image, 0);
        }
        tracker.waitForAll();
        assertFalse(tracker.isErrorAny());
        // A 910 by 98 panel covers every LED and jack position the tests sample.
        BufferedImage panel = new BufferedImage(910, 98, BufferedImage.TYPE_INT_RGB);
        Graphics g = panel.getGraphics();
        applet.paint(g);
        g.dispose();
        return panel;
    }

    BufferedImage allGreenPanel(String... flags) throws Exception {
        swh2109led applet = applet(flags);
        applet.translate_to_value(ALL_GREEN);
        return paint(applet);
    }

    @Test
    public void paintsEachLedWithItsValuesImageAndEachJackByItsLink() throws Exception {
        swh2109led applet = applet();
        // CPU 2,3,4,5 paints console, power, tp and fiber green, orange, red_gray and green_gray;
        // for ports, 1 paints gray, 2 green and 3 orange.
        applet.translate_to_value("CPU=2,3,4,5,u,d,t;Port00=2,3,1;Port07=3,5,2;Port09=2,2,3");
        BufferedImage panel = paint(applet);
        assertEquals(color("green"), at(panel, applet.led_console));
        assertEquals(color("orange"), at(panel, applet.led_power));
        assertEquals(color("red_gray"), at(panel, applet.led_tp));
        assertEquals(color("green_gray"), at(panel, applet.led_fiber));
        assertEquals(color("green"), at(panel, applet.led_link[0]));
        assertEquals(color("orange"), at(panel, applet.led_speed[0]));
        assertEquals(color("gray"), at(panel, applet.led_duplex[0]));
        assertEquals(color("orange"), at(panel, applet.led_duplex[9]));
        // Jacks start at x 357, y 31 and are 57 pixels apart, sampled 28 pixels in: port 0 with
        // link 2 shows linkup, and port 7 with link 3 shows linkdown.
        assertEquals(color("linkup"), panel.getRGB(357 + 28, 31 + 28));
        assertEquals(color("linkdown"), panel.getRGB(357 + 57 * 7 + 28, 31 + 28));
    }

    @Test
    public void modelsLeaveOutTheLedsTheyLack() throws Exception {
        // Only its LED coordinates are used; each panel below comes from a fresh applet.
        swh2109led applet = applet();
        int green = color("green");
        int background = color("background");

        BufferedImage base = allGreenPanel();
        assertEquals(green, at(base, applet.led_tp));
        assertEquals(green, at(base, applet.led_fiber));
        assertEquals(green, at(base, applet.led_duplex[9]));

        // Each flag hides tp and fiber; nofiber2 also hides port 8's link, swh2109c hides port 9's
        // link, and esh2109 hides port 8's link plus port 9's speed and duplex.
        BufferedImage nofiber2 = allGreenPanel("nofiber2");
        BufferedImage swh2109c = allGreenPanel("swh2109c");
        BufferedImage esh2109 = allGreenPanel("esh2109");
        for (BufferedImage panel : new BufferedImage[] {nofiber2, swh2109c, esh2109}) {
            assertEquals(background, at(panel, applet.led_tp));
            assertEquals(background, at(panel, applet.led_fiber));
            assertEquals(green, at(panel, applet.led_duplex[7]));
        }
        assertEquals(background, at(nofiber2, applet.led_link[8]));
        assertEquals(green, at(swh2109c, applet.led_link[8]));
        assertEquals(background, at(swh2109c, applet.led_link[9]));
        assertEquals(background, at(esh2109, applet.led_link[8]));
        assertEquals(green, at(esh2109, applet.led_link[9]));
        assertEquals(background, at(esh2109, applet.led_speed[9]));
        assertEquals(background, at(esh2109, applet.led_duplex[9]));
        // With nofiber2 and swh2109c together, port 8's link stays hidden while port 7's still
        // shows.
        BufferedImage both = allGreenPanel("nofiber2", "swh2109c");
        assertEquals(background, at(both, applet.led_link[8]));
        assertEquals(green, at(both, applet.led_link[7]));
    }
}
