/*
 * Starts the browser MIDlet in the emulator and checks that it opens with no page items and with
 * the full command menu. It then presses About, OK and Exit, waiting after each press for the
 * screen or the running MIDlet to change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsOnEmptyPageWithMenuAboutAndExit() throws Exception {
        WebBrowser browser = Phone.start();
        assertTrue(browser.items.isEmpty());
        StringBuilder menu = new StringBuilder();
        // Each label gets a trailing comma, so the expected string fixes both which commands
        // appear and their order.
        for (Object ui : Phone.display().getCurrentUI().getCommandsUI()) {
            menu.append(((org.microemu.device.ui.CommandUI) ui).getCommand().getLabel()).append(',');
        }
        assertEquals("Back,Stop,Open URL,Save,Bookmarks,History,Options,Clear cache,Refresh,About,Exit,",
                menu.toString());

        Phone.press("About");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("About", Phone.current().getTitle());
        assertEquals("Created by Sample Author, author@mail.example",
                ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.press("OK");
        Phone.waitFor(() -> Phone.current() == browser.webCanvas);

        Phone.press("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != browser);
        assertNotSame(browser, MIDletBridge.getCurrentMIDlet());
    }
}
