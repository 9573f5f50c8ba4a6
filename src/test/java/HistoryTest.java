/*
 * Exercises the history list, Back, the page cache, Refresh, Stop and the Options screen, using
 * one browser shared by all tests in the class. cacheFile returns the name of the cache file that
 * the history keeps for the current position, so a test can inspect that file on disk under
 * Phone.root. Phone.requests tells a cache hit, which makes no request, from a fresh load. Because
 * state carries over between tests, each test serves its own paths and leaves the options and
 * screens as the others expect them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
    }

    /**
     * Gives the name, relative to the file root, of the file caching the page at the current
     * history position. It is "" when that page was not cached, as the options test expects.
     */
    static String cacheFile() {
        return browser.history.getCache(browser.history.getHistoryPos());
    }

    @Test
    public void historyListsVisitedPagesAndOpensOne() throws Exception {
        Phone.serve("/h1.html", "first<br>");
        Phone.serve("/h2.html", "second<br>");
        Phone.open(Phone.url("/h1.html"));
        Phone.open(Phone.url("/h2.html"));
        Phone.press("History");
        List history = Phone.screen(List.class);
        // Earlier tests may already have filled the history, so the two new entries are located
        // from the end of the list.
        int first = history.size() - 2;
        assertEquals(Phone.url("/h1.html"), history.getString(first));
        assertEquals(Phone.url("/h2.html"), history.getString(first + 1));
        Phone.select(first);
        assertEquals("first|", Phone.text());
        Phone.press("History");
        // Cancel closes the history list without opening anything and goes back to the page.
        Phone.press("Cancel");
        Phone.screen(WebCanvas.class);
    }

    @Test
    public void backOpensThePreviousPage() throws Exception {
        Phone.serve("/b1.html", "back one<br>");
        Phone.serve("/b2.html", "back two<br>");
        Phone.open(Phone.url("/b1.html"));
        Phone.open(Phone.url("/b2.html"));
        Phone.press("Back");
        assertEquals("back one|", Phone.text());
        assertEquals(Phone.url("/b1.html"), browser.curUrl);
    }

    @Test
    public void aRevisitReadsTheCacheAndRefreshReloads() throws Exception {
        Phone.serve("/c.html", "old<br>");
        Phone.serve("/other.html", "other<br>");
        Phone.open(Phone.url("/c.html"));
        assertEquals("old<br>", Phone.file(cacheFile()));
        Phone.open(Phone.url("/other.html"));
        // The server now sends new content, yet opening the URL again must show the cached copy
        // and make no request.
        Phone.serve("/c.html", "new<br>");
        Phone.requests.clear();
        Phone.open(Phone.url("/c.html"));
        assertEquals("old|", Phone.text());
        assertTrue(Phone.requests.isEmpty());
        // Refresh skips the cache and fetches exactly once, replacing the shown text.
        Phone.press("Refresh");
        assertEquals("new|", Phone.text());
        assertEquals("[GET /c.html]", Phone.requests.toString());
    }

    @Test
    public void clearCacheDeletesTheCachedPages() throws Exception {
        Phone.serve("/k.html", "kept<br>");
        Phone.open(Phone.url("/k.html"));
        String name = cacheFile();
        assertTrue(new java.io.File(Phone.root, name).exists());
        Phone.press("Clear cache");
        assertFalse(new java.io.File(Phone.root, name).exists());
        // findCache gives -1 once the URL no longer has a cached copy.
        assertEquals(-1, browser.history.findCache(Phone.url("/k.html")));
    }

    @Test
    public void aSlotReusedForAShorterPageCachesOnlyThatPage() throws Exception {
        Phone.serve("/r1.html", "<a href=\"r3.html\">short</a><br>");
        Phone.serve("/r2.html", "a much longer page than the next one<br>");
        Phone.serve("/r3.html", "short<br>");
        Phone.open(Phone.url("/r1.html"));
        Phone.open(Phone.url("/r2.html"));
        String reused = cacheFile();
        // Back returns to r1, whose link UP then FIRE follows. r3 then becomes the entry after r1
        // and reuses the cache file that r2 had.
        Phone.press("Back");
        Phone.key(javax.microedition.lcdui.Canvas.UP);
        Phone.key(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(reused, cacheFile());
        assertEquals("short<br>", Phone.file(reused));
    }

    @Test
    public void stopEndsALoadUnderWay() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends 3000 bytes at once and then one space every 50 ms until released, so the load
        // stays under way with data still arriving.
        Phone.server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3000]);
            out.flush();
            try {
                // A trickle, so that closing the stream never waits on a read that has no data.
                while (!release.await(50, TimeUnit.MILLISECONDS)) {
                    out.write(' ');
                    out.flush();
                }
                out.close();
            } catch (Exception e) {
                // the browser closed the connection
            }
        });
        Phone.press("Open URL");
        Phone.screen(javax.microedition.lcdui.TextBox.class).setString(Phone.url("/slow"));
        Phone.fire("OK");
        Thread load = Phone.loadThread();
        // Waits until kbCount reaches 2, so Stop is pressed in the middle of the load rather than
        // before it has started.
        Phone.waitFor(() -> browser.htmlLoader.kbCount == 2);
        assertTrue(browser.loading);
        Phone.press("Stop");
        load.join(5000);
        assertFalse(load.isAlive());
        assertFalse(browser.loading);
        // Releasing the latch lets the server handler finish its thread now that the browser has
        // stopped reading.
        release.countDown();
        // The stopped load reports its closed stream; once the screens settle, that message is closed.
        Thread.sleep(300);
        // OK is pressed only if a message, rather than the page, is the current screen, because
        // that message may or may not have appeared yet.
        if (Phone.current() != browser.webCanvas) {
            Phone.press("OK");
        }
    }

    @Test
    public void optionsAreShownSavedAndObeyed() throws Exception {
        Phone.press("Options");
        List options = Phone.screen(List.class);
        // Both options start on. Unticking one and pressing Cancel must leave the stored setting
        // unchanged.
        assertTrue(options.isSelected(0) && options.isSelected(1));
        options.setSelectedIndex(0, false);
        Phone.press("Cancel");
        Phone.press("Options");
        options = Phone.screen(List.class);
        assertTrue(options.isSelected(0));
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, false);
        Phone.press("Save");
        Phone.screen(WebCanvas.class);

        // With both options off, the image page lays out no image item and writes nothing to the
        // cache.
        Phone.serve("/img.html", "before<img src=\"i.png\">after<br>");
        Phone.press("Clear cache");
        Phone.open(Phone.url("/img.html"));
        assertEquals("before|after|", Phone.text());
        assertEquals("", cacheFile());
        // No page[n].html file exists for the current history position either.
        assertFalse(new java.io.File(Phone.root, "page[" + browser.history.getHistoryPos() + "].html").exists());

        Phone.press("Options");
        options = Phone.screen(List.class);
        // Both options are ticked and saved again at the end, so the shared browser is left with
        // them on.
        assertFalse(options.isSelected(0) || options.isSelected(1));
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, true);
        Phone.press("Save");
    }
}
