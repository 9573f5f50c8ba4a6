/*
 * Test driver shared by all the test classes. start brings up a local HTTP server on a free port
 * and the browser in headless MicroEmulator, and the other methods act on the current screen and
 * wait for whatever they started. Commands are found by their label on the current screen, so
 * renaming a label in the browser breaks every test that presses it. Each action that can start a
 * load joins the browser's loadThread, which is read by reflection. waitFor polls every 20 ms for
 * up to 10 s.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the real WebBrowser in MicroEmulator, headless, in this JVM, with a
 * temporary folder as file.root and a page server on 127.0.0.1, and works its screens as a user
 * would: by the labels of their commands.
 */
public class Phone {
    /**
     * start sets these three fields and replaces them each time it runs.
     */
    static WebBrowser browser;
    static java.io.File root;
    static HttpServer server;
    /** Path to {content type, body} of the served pages. */
    static final Map<String, Object[]> pages = new HashMap<String, Object[]>();
    /** "METHOD /path?query" of each request received, in order. */
    static final List<String> requests = Collections.synchronizedList(new Vector<String>());

    static WebBrowser start() throws Exception {
        root = Files.createTempDirectory("fileroot").toFile();
        System.setProperty("file.root", root.getPath());
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request is logged before the lookup, so requests that get a 404 are recorded
            // too.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Only the path is matched and the query is ignored, so a request for /get?q=... is
            // served by "/get".
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = (byte[]) page[1];
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
                // The exact body length is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Starts the WebBrowser MIDlet with an in-memory record store, loading it through the
        // system class loader so the test reaches the same classes and fields.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WebBrowser"});
        browser = (WebBrowser) MIDletBridge.getCurrentMIDlet();
        // start returns only once the page canvas is showing.
        waitFor(() -> current() == browser.webCanvas);
        return browser;
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void serve(String path, String type, byte[] body) {
        pages.put(path, new Object[] {type, body});
    }

    static void serve(String path, String html) {
        serve(path, "text/html", html.getBytes());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(browser).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Fires the command with this label, then waits for the load that it started. */
    static void press(String label) throws Exception {
        fire(label);
        finishLoad();
    }

    /** Fires the command with this label on the current screen, once a screen that has one is shown. */
    static void fire(String label) throws Exception {
        // A one-element array is used because the lambda cannot assign a local variable. If two
        // commands share a label, the last one found is fired.
        Command[] found = new Command[1];
        waitFor(() -> {
            for (Object ui : display().getCurrentUI().getCommandsUI()) {
                if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                    found[0] = ((CommandUI) ui).getCommand();
                }
            }
            return found[0] != null;
        });
        // The command is delivered as if the user had picked it from the menu.
        display().commandAction(found[0], current());
    }

    /** Menu > Open URL, the address typed into the URL box, OK. */
    static void open(String url) throws Exception {
        press("Open URL");
        screen(TextBox.class).setString(url);
        press("OK");
    }

    /** Selects an entry of the list on the screen, then waits for the load that it started. */
    static void select(int index) throws Exception {
        javax.microedition.lcdui.List list = screen(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(index, true);
        // SELECT_COMMAND is the command a list delivers when an entry is chosen.
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        finishLoad();
    }

    /** The load or download thread that a command started, or null. */
    static Thread loadThread() throws Exception {
        // Reads the private loadThread field by reflection, so renaming that field in WebBrowser
        // breaks this helper.
        Field field = WebBrowser.class.getDeclaredField("loadThread");
        field.setAccessible(true);
        return (Thread) field.get(browser);
    }

    static void finishLoad() throws Exception {
        Thread load = loadThread();
        if (load != null) {
            // Waits at most 20 s. If the load is still running after that, the caller carries on
            // anyway.
            load.join(20000);
        }
    }

    /** Presses a key on the page as seen on the screen, then waits for the load it started. */
    static void key(int gameAction) throws Exception {
        // The page is painted before the key and again after it, as the real screen would be, so
        // the key acts on a drawn page and leaves a drawn result.
        paint();
        browser.webCanvas.keyPressed(browser.webCanvas.getKeyCode(gameAction));
        finishLoad();
        paint();
    }

    /** Paints the page as the phone's screen would; the headless emulator does not. */
    static void paint() {
        browser.webCanvas.paint(Image.createImage(browser.w, browser.h).getGraphics());
    }

    /** The text of the page's items, each item followed by '|'. */
    static String text() {
        StringBuilder text = new StringBuilder();
        for (Object item : browser.items) {
            text.append(((TItem) item).text).append('|');
        }
        return text.toString();
    }

    static TItem item(String text) {
        for (Object item : browser.items) {
            if (((TItem) item).text.equals(text)) {
                return (TItem) item;
            }
        }
        // The failure message includes the whole page text, to show what was there instead.
        throw new AssertionError("no item " + text + " in " + text());
    }

    static String file(String name) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the string can be compared byte for byte.
        return new String(Files.readAllBytes(new java.io.File(root, name).toPath()), "ISO-8859-1");
    }

    /** Waits until the display shows a screen of this type, and returns it. */
    static <T> T screen(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s deadline counts from the first check. A condition that throws ends the wait
        // with that exception.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
