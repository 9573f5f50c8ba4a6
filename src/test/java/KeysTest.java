/*
 * Checks keypad navigation on a served page. DOWN and UP move the current item between links, FIRE
 * follows the highlighted link, and RIGHT opens the Goto % box. The links page mixes a relative, a
 * root-relative and an absolute link around a plain text line, so the tests also show how each
 * kind resolves against /d/. The last test calls globLink directly with several current URLs.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
        Phone.serve("/d/one.html", "one<br>");
        Phone.serve("/two.html", "two<br>");
        Phone.serve("/d/three.html", "three<br>");
        Phone.serve("/d/links.html", "<a href=\"one.html\">one</a><br>text<br><a href=\"/two.html\">two</a><br>"
                + "<a href=\"" + Phone.url("/d/three.html") + "\">three</a><br>");
    }

    @Test
    public void downMovesToALinkAndFireFollowsIt() throws Exception {
        Phone.open(Phone.url("/d/links.html"));
        Phone.key(Canvas.DOWN);
        // One DOWN from the first link skips the plain "text" item and lands on the link "two".
        assertEquals("two", ((TItem) browser.items.elementAt(browser.curItem)).text);
        Phone.key(Canvas.FIRE);
        assertEquals(Phone.url("/two.html"), browser.curUrl);
        assertEquals("two|", Phone.text());
    }

    @Test
    public void downOntoTheLastLinkHighlightsAndFollowsThatLink() throws Exception {
        Phone.open(Phone.url("/d/links.html"));
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        assertEquals(3, browser.curItem);
        // selLink holds the link index of the highlighted item, and FIRE follows that index.
        assertEquals(((TItem) browser.items.elementAt(3)).link, browser.selLink);
        Phone.key(Canvas.FIRE);
        assertEquals("three|", Phone.text());
    }

    @Test
    public void upReachesTheFirstLink() throws Exception {
        Phone.open(Phone.url("/d/links.html"));
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.UP);
        // UP from "two" returns to item 0, the first link.
        assertEquals(0, browser.curItem);
        Phone.key(Canvas.FIRE);
        assertEquals(Phone.url("/d/one.html"), browser.curUrl);
    }

    @Test
    public void gotoPercentJumpsToThatPartOfThePage() throws Exception {
        String lines = "";
        for (int i = 1; i <= 100; i++) {
            lines += "line" + i + "<br>";
        }
        Phone.serve("/long.html", lines);
        Phone.open(Phone.url("/long.html"));
        Phone.key(Canvas.RIGHT);
        TextBox percent = Phone.screen(TextBox.class);
        assertEquals("Goto %", percent.getTitle());
        // On a page just opened at its top, the box starts at "1".
        assertEquals("1", percent.getString());
        percent.setString("50");
        Phone.press("OK");
        // 50 percent of a 100-line page makes line50 the first item shown.
        assertEquals("line50", ((TItem) browser.items.elementAt(browser.startItem)).text);
    }

    @Test
    public void linksResolveAgainstTheCurrentPage() {
        browser.curUrl = "http://host:8/d/p.html";
        // A relative link replaces the last path segment, a root-relative link keeps only the
        // scheme, host and port, and an absolute link is returned as it is.
        assertEquals("http://host:8/d/b.html", browser.globLink("b.html"));
        assertEquals("http://host:8/c.html", browser.globLink("/c.html"));
        assertEquals("http://other/x.html", browser.globLink("http://other/x.html"));
        browser.curUrl = "http://host";
        // When the current URL has no path, both kinds are joined to the host with a single '/'.
        assertEquals("http://host/b.html", browser.globLink("b.html"));
        assertEquals("http://host/c.html", browser.globLink("/c.html"));
        browser.curUrl = "file://a:/d/p.html";
        assertEquals("file://a:/d/b.html", browser.globLink("b.html"));
        assertEquals("file://a:/c.html", browser.globLink("/c.html"));
    }
}
