/*
 * Forwards painting to WebBrowser.redraw() and key presses, as game action and raw code, to
 * dokey(); releasing a key clears the raw code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class WebCanvas extends Canvas {
    WebBrowser webBrowser = null;

    public WebCanvas(WebBrowser wBrowser) {
        webBrowser = wBrowser;

    }

    public void paint(Graphics g) {
        webBrowser.redraw(g);
    }
    protected void keyPressed(int keyCode) {
        webBrowser.key = getGameAction(keyCode);
        webBrowser.keyr = keyCode;
        webBrowser.dokey();
    }

    protected void keyReleased(int keyCode) {
        webBrowser.keyr = 0;
    }
}
