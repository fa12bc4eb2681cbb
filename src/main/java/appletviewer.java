/*
 * Runs the swh2109led applet outside a browser. readParams reads the first applet tag's attributes
 * and every param name/value pair from an HTML page into one map. The viewer object hands that map
 * and the page's directory URL to the applet as its stub and context. main sizes the applet from
 * the width and height entries and packs it into a Frame. It then drives the lifecycle in the
 * order init, show, mark active, start, and closing the window runs inactive, stop, destroy and
 * exit. Most context services answer with null, an empty result or nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the browser's applet host: reads the applet tag's attributes and params from a
 * page, answers the applet as its AppletStub and AppletContext, and shows it in a Frame.
 * Usage: java -cp target/classes appletviewer web/index.html
 */
public class appletviewer implements AppletStub, AppletContext {
    /**
     * Tag attributes and param pairs in one map; getParameter looks names up here
     * case-sensitively, so an absent name yields null.
     */
    Map<String, String> params;
    /**
     * Directory holding the page, returned as both the document base and the code base.
     */
    URL base;
    swh2109led applet;
    /**
     * Reported by isActive; set true just before start is called and false when the window closes.
     */
    boolean active = false;

    appletviewer(Map<String, String> params, URL base) {
        this.params = params;
        this.base = base;
        applet = new swh2109led();
        // Set right after construction so the applet can reach its parameters through this object
        // from init onward.
        applet.setStub(this);
    }

    /** The attributes of the page's applet tag and its param pairs, in one map. */
    static Map<String, String> readParams(File page) throws IOException {
        String html = Files.readString(page.toPath());
        Map<String, String> params = new HashMap<>();
        // Only the first applet tag is read, and its attribute text is whatever sits between
        // "<applet" and the first ">".
        Matcher tag = Pattern.compile("<applet([^>]*)>").matcher(html);
        if (tag.find()) {
            // Only double-quoted name="value" attributes are captured, e.g. width="910" gives
            // width mapped to 910; unquoted attributes are skipped.
            Matcher attribute = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(tag.group(1));
            while (attribute.find()) {
                params.put(attribute.group(1), attribute.group(2));
            }
        }
        // A param needs name before value, both double-quoted; params are matched over the whole
        // page and put after the attributes, so one sharing an attribute's name overwrites it.
        Matcher param = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"")
                .matcher(html);
        while (param.find()) {
            params.put(param.group(1), param.group(2));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        // Made absolute so getParentFile is non-null even for a bare file name such as index.html.
        File page = new File(args[0]).getAbsoluteFile();
        appletviewer host = new appletviewer(readParams(page), page.getParentFile().toURI().toURL());
        Frame frame = new Frame("swh2109led");
        // parseInt throws if the tag lacks width or height, because get then returns null.
        host.applet.setPreferredSize(new Dimension(Integer.parseInt(host.params.get("width")),
                Integer.parseInt(host.params.get("height"))));
        frame.add(host.applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.active = false;
                host.applet.stop();
                host.applet.destroy();
                System.exit(0);
            }
        });
        host.applet.init();
        frame.setVisible(true);
        host.active = true;
        host.applet.start();
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Resize requests are ignored, so the size stays the preferred size set in main.
     */
    public void appletResize(int width, int height) {
    }

    public Image getImage(URL url) {
        // The default toolkit loads the image lazily, so its pixels may arrive after this returns.
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
