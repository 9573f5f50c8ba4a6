import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalFilesTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
        new java.io.File(Phone.root, "sub").mkdir();
        Files.write(new java.io.File(Phone.root, "a.html").toPath(), "<h1>Local</h1>text<br>".getBytes());
        Files.write(new java.io.File(Phone.root, "notes.txt").toPath(), "n".getBytes());
        Files.write(new java.io.File(Phone.root, "sub/c.html").toPath(), "in sub<br>".getBytes());
    }

    @Test
    public void opensAFileFromTheFileRoot() throws Exception {
        Phone.open("file://a:/a.html");
        assertEquals("Local|text|", Phone.text());
    }

    @Test
    public void aMissingFileShowsFileNotFound() throws Exception {
        Phone.open("file://a:/nothing.html");
        Form message = Phone.screen(Form.class);
        // A missing local file shows a message form, which OK closes.
        assertEquals("File not found", ((StringItem) message.get(0)).getText());
        Phone.press("OK");
    }

    @Test
    public void browsesIntoAFolderBackUpAndChoosesAFile() throws Exception {
        Phone.press("Open URL");
        Phone.press("Browse...");
        List files = Phone.screen(List.class);
        assertEquals("a:/", files.getTitle());
        // The entries appear as a.html, notes.txt and sub, and the later selections of index 2
        // depend on that order.
        assertEquals("a.html", files.getString(0));
        assertEquals("notes.txt", files.getString(1));
        assertEquals("sub", files.getString(2));

        Phone.select(2);
        Phone.waitFor(() -> "a:/sub/".equals(Phone.current().getTitle()));
        // Back inside a folder returns to its parent's listing.
        Phone.press("Back");
        Phone.waitFor(() -> "a:/".equals(Phone.current().getTitle()));
        Phone.select(2);
        Phone.waitFor(() -> "a:/sub/".equals(Phone.current().getTitle()));
        assertEquals("c.html", ((List) Phone.current()).getString(0));
        Phone.select(0);
        TextBox url = Phone.screen(TextBox.class);
        assertEquals("file://a:/sub/c.html", url.getString());
        Phone.press("OK");
        assertEquals("in sub|", Phone.text());

        Phone.press("Open URL");
        Phone.press("Browse...");
        // Browse... opens again in the last folder visited, here sub.
        Phone.waitFor(() -> "a:/sub/".equals(Phone.current().getTitle()));
        Phone.press("Back");
        Phone.waitFor(() -> "a:/".equals(Phone.current().getTitle()));
        // Back at the root leaves the file list for the URL box, and Cancel there returns to the
        // page.
        Phone.press("Back");
        Phone.screen(TextBox.class);
        Phone.press("Cancel");
        Phone.screen(WebCanvas.class);
    }
}
