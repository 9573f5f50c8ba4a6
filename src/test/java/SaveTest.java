/*
 * Checks Menu > Save, which downloads a URL to a file under the file root in Fast or Safe mode.
 * Each test compares the resulting message and the saved bytes with what the server sent. Bodies
 * are random bytes seeded with their size, so a given size always gives the same data. save fills
 * the form, presses Get, returns the text of the message form that follows and closes it with OK.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
    }

    static byte[] serve(String path, int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the data repeatable from run to run.
        new Random(size).nextBytes(data);
        Phone.serve(path, "application/octet-stream", data);
        return data;
    }

    /** Menu > Save, the URL and file name typed, Fast or Safe picked, Get; returns the message. */
    static String save(String path, String name, boolean fast) throws Exception {
        Phone.press("Save");
        Form form = Phone.screen(Form.class);
        ((TextField) form.get(0)).setString(Phone.url(path));
        ((TextField) form.get(1)).setString(name);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(fast ? 0 : 1, true);
        Phone.press("Get");
        // Waits for a Form other than the Save form whose first item is a StringItem, which is the
        // result message.
        Phone.waitFor(() -> Phone.current() != form && Phone.current() instanceof Form
                && ((Form) Phone.current()).get(0) instanceof StringItem);
        String message = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        Phone.press("OK");
        return message;
    }

    static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new java.io.File(Phone.root, name).toPath());
    }

    @Test
    public void aSafeDownloadSavesTheServedBytes() throws Exception {
        byte[] data = serve("/five.bin", 5000);
        assertEquals("Download complete", save("/five.bin", "a:/x.bin", false));
        assertArrayEquals(data, saved("x.bin"));
        Field progress = WebBrowser.class.getDeclaredField("progbar");
        progress.setAccessible(true);
        Gauge gauge = (Gauge) progress.get(browser);
        // 5000 bytes count as 4K, whole kilobytes rounded down, and the gauge value matches that
        // count.
        assertEquals("Saving: 4K/4K", gauge.getLabel());
        assertEquals(4, gauge.getValue());
    }

    @Test
    public void aFastDownloadSavesAllOfAStreamThatPauses() throws Exception {
        byte[] data = new byte[3000];
        new Random(3000).nextBytes(data);
        Phone.server.createContext("/pause.bin", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            // Sends 600 bytes, pauses and then sends the rest. A fast save must keep reading past
            // the pause and not stop when no data is ready yet.
            out.write(data, 0, 600);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            out.write(data, 600, data.length - 600);
            exchange.close();
        });
        // The upper-case drive name "A:" still names the same root folder.
        assertEquals("Download complete", save("/pause.bin", "A:/pause.bin", true));
        assertArrayEquals(data, saved("pause.bin"));
    }

    @Test
    public void aBadStatusShowsAnError() throws Exception {
        // A 404 puts the status code into the message.
        assertTrue(save("/none.bin", "a:/none.bin", false).contains("HTTP response code: 404"));
    }

    @Test
    public void savingOverALongerFileKeepsOnlyTheDownload() throws Exception {
        // A 3000-byte file already exists. After 100 bytes are saved over it, none of its old tail
        // may remain.
        Files.write(new java.io.File(Phone.root, "y.bin").toPath(), new byte[3000]);
        byte[] data = serve("/short.bin", 100);
        assertEquals("Download complete", save("/short.bin", "a:/y.bin", false));
        assertArrayEquals(data, saved("y.bin"));
    }
}
