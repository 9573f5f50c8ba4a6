/*
 * Drives the bookmarks screens the way a user would, adding, editing and deleting entries, then
 * checks both the list on screen and what bookmarks.ini holds. Both tests share one browser that
 * is started once for the class, so bookmarks left by one test are still present in the next. That
 * is why the second test deletes everything first. reloaded builds a fresh TBookmarks from the
 * file, which shows that the saved state is right and not only the list in memory.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
        Phone.serve("/one.html", "page one<br>");
        Phone.serve("/two.html", "page two<br>");
    }

    /**
     * Waits until the current screen carries this title, so the typing goes into the intended Add
     * or Edit form. Field 0 is the name and field 1 the URL, and Save returns to the list.
     */
    static void fill(String title, String name, String url) throws Exception {
        Form form = Phone.screen(Form.class);
        Phone.waitFor(() -> title.equals(Phone.current().getTitle()));
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(url);
        Phone.press("Save");
    }

    /**
     * Each entry is followed by '|'. An empty list gives "", and an entry with an empty name shows
     * as a bare '|', as in "|Only|".
     */
    static String names(List list) {
        String names = "";
        for (int i = 0; i < list.size(); i++) {
            names += list.getString(i) + "|";
        }
        return names;
    }

    /** The bookmarks that a new start reads from bookmarks.ini. */
    static String reloaded() throws Exception {
        TBookmarks bookmarks = new TBookmarks(browser);
        bookmarks.load();
        bookmarks.show();
        Phone.waitFor(() -> "Bookmarks".equals(Phone.current().getTitle()));
        // The names on screen are followed by bookmarks.urls in its printed form, which the tests
        // expect as "[url, url]", or "[]" when the file holds none.
        String names = names((List) Phone.current()) + bookmarks.urls;
        browser.show(null);
        return names;
    }

    @Test
    public void addEditDeleteAndOpenBookmarksKeptInTheFile() throws Exception {
        Phone.open(Phone.url("/one.html"));
        Phone.press("Bookmarks");
        Phone.press("Add");
        Form form = Phone.screen(Form.class);
        // Add starts with the URL field filled with the address of the page being viewed.
        assertEquals(Phone.url("/one.html"), ((TextField) form.get(1)).getString());
        fill("Add", "Page one long name", Phone.url("/one.html"));
        // The Add form reached through addBookmark is then filled and saved just like the one
        // reached from the menu.
        browser.addBookmark("Second", "http://127.0.0.1/second.html");
        fill("Add", "Second", "http://127.0.0.1/second.html");
        List list = Phone.screen(List.class);
        assertEquals("Page one long name|Second|", names(list));

        list.setSelectedIndex(0, true);
        Phone.press("Edit");
        fill("Edit", "One", Phone.url("/one.html"));
        list.setSelectedIndex(1, true);
        Phone.press("Delete");
        assertEquals("One|", names(list));
        // The file keeps each bookmark as its name and then its URL, each ended by '\r'.
        assertEquals("One\r" + Phone.url("/one.html") + "\r", Phone.file("bookmarks.ini"));
        assertEquals("One|[" + Phone.url("/one.html") + "]", reloaded());

        // Another page is opened first, so selecting entry 0 visibly loads the bookmarked page
        // instead of leaving the current one.
        Phone.open(Phone.url("/two.html"));
        Phone.press("Bookmarks");
        Phone.select(0);
        assertEquals("page one|", Phone.text());
    }

    static void deleteAll() throws Exception {
        List list = Phone.screen(List.class);
        // Always deletes index 0, because the list shrinks after each Delete. An empty list exits
        // at once.
        while (list.size() > 0) {
            list.setSelectedIndex(0, true);
            Phone.press("Delete");
        }
    }

    @Test
    public void anUnnamedBookmarkKeepsItsPlaceAndDeletingTheLastLeavesNone() throws Exception {
        Phone.press("Bookmarks");
        deleteAll();
        Phone.press("Add");
        // An empty name is still stored as an entry and keeps its place ahead of the next
        // bookmark.
        fill("Add", "", Phone.url("/one.html"));
        Phone.press("Add");
        fill("Add", "Only", Phone.url("/two.html"));
        assertEquals("|Only|[" + Phone.url("/one.html") + ", " + Phone.url("/two.html") + "]", reloaded());
        Phone.press("Bookmarks");
        deleteAll();
        // Once the last entry is deleted, the file reloads to no URLs at all.
        assertEquals("[]", reloaded());
    }
}
