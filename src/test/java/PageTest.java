/*
 * Loads served HTML pages and checks the items the browser lays out from them: their text, fonts,
 * colours, line numbers and links, plus the page's background colour. The first test packs
 * headings, bold text, links, a font colour, a rule, entities, an image link, Cyrillic text in
 * windows-1251 and a run of words that must wrap. It then compares the item list and the cached
 * file. Other tests cover colour names, line feeds, a bare ampersand, a 404 status and a response
 * that is not HTML.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
    }

    @Test
    public void showsTheItemsLinksAndColoursOfAServedPage() throws Exception {
        String words = "";
        for (int i = 0; i < 40; i++) {
            words += "word ";
        }
        String html = "<html><head><title>T</title><script>var hidden=1;</script><style>p{}</style></head>"
                + "<body bgcolor=\"#FFFFE0\"><h1>Big</h1>plain <b>bold</b> <a href=\"b.html\">link one</a>"
                + "<br><font color=\"#00FF00\">green</font><hr>A&amp;B &#65;&#x42;<br>"
                + "<a href=\"/c.html\"><img src=\"p.png\" alt=\"pic\"></a>"
                + "<br>Привет<br>" + words + "</body></html>";
        // The page is encoded as windows-1251 and served with that charset, so the Cyrillic word
        // must come out as the right characters.
        byte[] page = html.getBytes("windows-1251");
        Phone.serve("/dir/a.html", "text/html; charset=windows-1251", page);
        Phone.open(Phone.url("/dir/a.html"));
        String text = Phone.text();
        // The title gives item "T", and the script and style content does not appear. Entities
        // decode, so A&amp;B becomes A&B and &#65;&#x42; becomes AB. The image shows as "[img]"
        // followed by its alt text.
        assertTrue(text, text.startsWith("T||Big|plain |bold| link one|green||A&B AB|[img]|pic|\u041f\u0440\u0438\u0432\u0435\u0442|"));
        assertEquals(TItem.HLINE, ((TItem) browser.items.elementAt(1)).type);
        assertEquals(Font.SIZE_LARGE, Phone.item("Big").font.getSize());
        assertTrue(Phone.item("Big").line < Phone.item("plain ").line);
        assertEquals(Font.STYLE_BOLD, Phone.item("bold").font.getStyle());
        TItem link = Phone.item(" link one");
        assertEquals(0x0000FF, link.opt);
        assertEquals(Font.STYLE_UNDERLINED, link.font.getStyle());
        // The item holds an index into browser.links, which keeps the href exactly as written, not
        // resolved.
        assertEquals("b.html", browser.links.elementAt(link.link));
        assertEquals(0x00FF00, Phone.item("green").opt);
        assertTrue(Phone.item("green").line > link.line);
        assertEquals("p.png", browser.links.elementAt(Phone.item("[img]").link));
        assertEquals("/c.html", browser.links.elementAt(Phone.item("pic").link));
        // bgcolor "#FFFFE0" is parsed into bodyColor as the RGB value 0xFFFFE0.
        assertEquals(0xFFFFE0, browser.htmlLoader.bodyColor);
        TItem last = (TItem) browser.items.lastElement();
        // The 40 words wrap onto several lines below the Cyrillic line, and no item is wider than
        // the screen.
        assertTrue(last.line > Phone.item("\u041f\u0440\u0438\u0432\u0435\u0442").line + 2);
        for (Object item : browser.items) {
            assertTrue(((TItem) item).font.stringWidth(((TItem) item).text) < browser.w);
        }
        String cache = browser.history.getCache(browser.history.getHistoryPos());
        // The cache holds the bytes as received. Reading them as ISO-8859-1 maps each byte to one
        // char, so the comparison is byte for byte.
        assertEquals(new String(page, "ISO-8859-1"), Phone.file(cache));
    }

    @Test
    public void lowerCaseColourNamesAreDrawnInTheirColour() throws Exception {
        Phone.serve("/colour.html", "<body bgcolor=\"yellow\"><font color=\"red\">red text</font></body>");
        Phone.open(Phone.url("/colour.html"));
        assertEquals(0xFF0000, Phone.item("red text").opt);
        // The lower-case names red and yellow map to 0xFF0000 and 0xFFFF00.
        assertEquals(0xFFFF00, browser.htmlLoader.bodyColor);
    }

    @Test
    public void lineFeedsSeparateWordsAndABareAmpersandStaysText() throws Exception {
        Phone.serve("/lf.html", "<a\nhref=\"q.html?a=1&b=2\">Tom & Jerry</a>\nnext\nline<br>");
        Phone.open(Phone.url("/lf.html"));
        // The line feed inside the tag separates it from its attribute, and line feeds in the text
        // become spaces. An '&' with no entity after it stays as it is, both in the text and in
        // the href.
        assertEquals("Tom & Jerry| next line|", Phone.text());
        assertEquals("q.html?a=1&b=2", browser.links.elementAt(Phone.item("Tom & Jerry").link));
    }

    @Test
    public void aBadStatusShowsAnErrorAndParsesNothing() throws Exception {
        Phone.open(Phone.url("/missing.html"));
        Form error = Phone.screen(Form.class);
        assertEquals("Error", error.getTitle());
        // The message names the status code the server sent.
        assertTrue(((StringItem) error.get(0)).getText().contains("HTTP response code: 404"));
        Phone.press("OK");
    }

    @Test
    public void aTypeThatIsNotHtmlOpensTheDownloadForm() throws Exception {
        Phone.serve("/file.bin", "application/octet-stream", new byte[] {1, 2, 3});
        Phone.open(Phone.url("/file.bin"));
        Form download = Phone.screen(Form.class);
        assertEquals("Download", download.getTitle());
        // application/octet-stream makes the browser offer a download, with the URL already filled
        // in.
        assertEquals(Phone.url("/file.bin"), ((TextField) download.get(0)).getString());
        Phone.press("Cancel");
    }
}
