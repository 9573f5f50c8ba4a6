/*
 * Runs a small web browser on a MIDP device: this MIDlet owns every screen and command, starts
 * page loads or file downloads on a background thread, and draws the current page from a list of
 * laid-out items. A command or link calls go(), which stops any load, resolves the address against
 * curUrl and starts run(). run() hands the work to HtmlLoader in browse or download mode, chosen
 * by the download flag. items, links and forms hold the current page; redraw() paints items from
 * startItem into an off-screen image and records endItem, and dokey() moves focus and scrolls
 * using those indices, so focus handling depends on the last redraw(). The history, bookmark and
 * file browser helpers are built with a reference to this MIDlet, and the progress, disconnect and
 * message methods are public.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the command listener for every screen and as the Runnable for the load thread, so one
 * run() serves both downloads and page loads.
 */
public class WebBrowser extends MIDlet implements CommandListener, Runnable {
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final int BAR_HEIGHT = 20;
    /**
     * Game action of the last key pressed, stored by WebCanvas just before it calls dokey(), which
     * switches on it.
     */
    public int key = 0;
    /**
     * Raw key code of the key currently held, or 0 once it is released.
     */
    public int keyr = 0;
    // forms and other components
    private Form saveForm, loadForm, msgForm;
    private StringItem msg;
    private TextField urlSave;
    public TextField fileName;
    /**
     * Non-interactive gauge on loadForm that shows download progress; initProgress() resets its
     * range.
     */
    private Gauge progbar;
    /**
     * Exclusive choice whose index 0 is Fast and index 1 is Safe, in the order startApp() appends
     * them; the getC handler reads index 0 as fastLoad.
     */
    private ChoiceGroup downloadOpt;
    private Display display;
    public WebCanvas webCanvas;
    private Thread loadThread;
    // current page components
    public Vector items = null;
    /**
     * Link targets indexed by an item's link number, read when FIRE is pressed on link text.
     */
    public Vector links = null;
    /**
     * Form objects indexed by an item's form number, used for radio buttons and submit buttons.
     */
    public Vector forms = null;
    /**
     * Selects what run() does: true saves loadUrl to a file, false browses curUrl.
     */
    public boolean download = true;
    /**
     * While true, redraw() shortens the page area to leave room for the receiving panel at the
     * bottom.
     */
    public boolean loading = false;
    /**
     * Canvas size captured once in the constructor; the off-screen image is created with these
     * dimensions.
     */
    public int w, h;
    /**
     * webImg is an off-screen buffer that redraw() fills completely before copying it to the
     * screen in one drawImage call.
     */
    private Image webImg, logo;
    private Graphics webG;
    public Font webFont;
    // current page offset
    public int curItem = 0;
    /**
     * Index of the first item drawn at the top of the screen.
     */
    public int startItem = 0;
    /**
     * Set by redraw() to the first item of the last row that still starts with a full font height
     * to spare, or to items.size() when the last line fits; dokey() treats it as the scroll
     * boundary.
     */
    public int endItem = 0;
    // current page link
    public int selLink = 0;
    /**
     * Line number of startItem, refreshed by redraw() and used for the scroll marker and the
     * goto-percent value.
     */
    public int startLine = 1;
    // last requested url
    public String curUrl = "http://";
    public String lastUrl = "http://";
    /**
     * Target of run() in download mode; go() also stores the previous curUrl here.
     */
    private String loadUrl;
    // commands
    private Command backC = new Command("Back", Command.SCREEN, 1),
            stopC = new Command("Stop", Command.SCREEN, 2),
            urlC = new Command("Open URL", Command.SCREEN, 3),
            saveC = new Command("Save", Command.SCREEN, 4),
            bmkC = new Command("Bookmarks", Command.SCREEN, 5),
            historyC = new Command("History", Command.SCREEN, 6),
            optionsC = new Command("Options", Command.SCREEN, 7),
            clearC = new Command("Clear cache", Command.SCREEN, 8),
            refrC = new Command("Refresh", Command.SCREEN, 9),
            aboutC = new Command("About", Command.SCREEN, 10),
            exitC = new Command("Exit", Command.SCREEN, 11);

    private List options;
    private Command saveoptC = new Command("Save", Command.SCREEN, 1),
            getC = new Command("Get", Command.SCREEN, 1),
            cancelC = new Command("Cancel", Command.CANCEL, 3),
            okmsgC = new Command("OK", Command.OK, 1),
            gotoC = new Command("OK", Command.OK, 1),
            okC = new Command("OK", Command.OK, 1),
            browseC = new Command("Browse...", Command.SCREEN, 2),
            okinputC = new Command("OK", Command.OK, 1);
    private TextBox urlTb = null;
    /**
     * Accepts at most three digits, the percentage read by the gotoC handler.
     */
    private TextBox gotoTb = null;
    /**
     * Edits the text of a focused text or password field; the okinputC handler copies the result
     * back into the item.
     */
    private TextBox inputTb = null;
    // connection state
    protected HttpConnection conHttp = null;
    protected int rc = 0;
    protected InputStream inp = null;
    protected OutputStream outs = null;
    // cache, bookmarks and history
    public THistory history;
    private TBookmarks bookmarks;
    TFileBrowser fileBrowser;
    HtmlLoader htmlLoader;
    // options for internal use
    public boolean useCache = true, useImages = true;
    /**
     * update is set by go() and passed to browse(); fastLoad is chosen on the download form and
     * passed to load().
     */
    private boolean update = false, fastLoad = false;
    /**
     * Flag arrays reused to move values between the boolean fields and the download choice or the
     * options list.
     */
    private boolean[] loadOpt = new boolean[2], mainOpt = new boolean[2];
    /**
     * Builds every screen but attaches no commands; startApp() does that. The canvas must exist
     * before its width and height are read to size the off-screen image.
     */
    public WebBrowser() {
        display = Display.getDisplay(this);
        webCanvas = new WebCanvas(this);
        urlTb = new TextBox("URL", "http://", 255, TextField.URL);
        gotoTb = new TextBox("Goto %", "0", 3, TextField.NUMERIC);
        inputTb = new TextBox("Input", "", 256, TextField.ANY);
        saveForm = new Form("Download");
        downloadOpt = new ChoiceGroup("Download options:", ChoiceGroup.EXCLUSIVE);
        options = new List("Options", List.MULTIPLE);
        loadForm = new Form("Loading");
        msgForm = new Form("Message");
        msg = new StringItem("", "");
        urlSave = new TextField("URL:", "", 255, TextField.URL);
        fileName = new TextField("Save as:", "a:/", 255, TextField.ANY);
        progbar = new Gauge("Connecting...", false, 9, 0);
        w = webCanvas.getWidth();
        h = webCanvas.getHeight();
        webImg = Image.createImage(w, h);
        // A missing or unreadable logo leaves logo null, and redraw() then draws a text title in
        // its place.
        try {
            logo = Image.createImage("logo.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        webG = webImg.getGraphics();
        // Default font, used for row spacing, the loading panel and the test of whether a row
        // fits.
        webFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        history = new THistory(this);
        bookmarks = new TBookmarks(this);
        fileBrowser = new TFileBrowser(this, urlTb);
        htmlLoader = new HtmlLoader(this);
    }

    /**
     * Attaches commands and listeners to each screen, so it has to run before any screen other
     * than the canvas is shown. cancelC is shared by several screens, and commandAction() answers
     * it by returning to the canvas. Bookmarks are loaded before the canvas appears.
     */
    public void startApp() {
        webCanvas.addCommand(backC);
        webCanvas.addCommand(stopC);
        webCanvas.addCommand(urlC);
        webCanvas.addCommand(saveC);
        webCanvas.addCommand(bmkC);
        webCanvas.addCommand(historyC);
        webCanvas.addCommand(optionsC);
        webCanvas.addCommand(refrC);
        webCanvas.addCommand(clearC);
        webCanvas.addCommand(aboutC);
        webCanvas.addCommand(exitC);
        webCanvas.setCommandListener(this);
        urlTb.addCommand(okC);
        urlTb.addCommand(browseC);
        urlTb.addCommand(cancelC);
        urlTb.setCommandListener(this);
        gotoTb.addCommand(gotoC);
        gotoTb.addCommand(cancelC);
        gotoTb.setCommandListener(this);
        inputTb.addCommand(okinputC);
        inputTb.addCommand(cancelC);
        inputTb.setCommandListener(this);
        saveForm.addCommand(getC);
        saveForm.addCommand(cancelC);
        saveForm.append(urlSave);
        saveForm.append(fileName);
        downloadOpt.append("Fast", null);
        downloadOpt.append("Safe", null);
        saveForm.append(downloadOpt);
        saveForm.setCommandListener(this);
        options.append("Images", null);
        options.append("Cache", null);
        options.addCommand(saveoptC);
        options.addCommand(cancelC);
        options.setCommandListener(this);
        loadForm.addCommand(stopC);
        loadForm.append(progbar);
        loadForm.setCommandListener(this);
        msgForm.addCommand(okmsgC);
        msgForm.append(msg);
        msgForm.setCommandListener(this);
        bookmarks.load();
        show(webCanvas);
    }

    /**
     * Loads the address returned by history.back() with GET and without the update flag.
     */
    public void goBack() {
        go(history.back(), GET, false);
    }

    /**
     * A null argument means the page canvas, which callers use to return from any dialog.
     */
    public void show(Displayable d) {
        if (d == null) {
            display.setCurrent(webCanvas);
        } else {
            display.setCurrent(d);
        }
    }

    /**
     * Paints the whole page into webImg and then copies it to g, so the screen never shows a
     * partly drawn frame.
     */
    public void redraw(Graphics g) {
        webG.setColor(htmlLoader.bodyColor);
        webG.fillRect(0, 0, w, h);
        // Items are laid out left to right; x resets to 0 on each new row and y grows by the
        // height of the last item drawn plus one pixel.
        int x = 0, y = 0, curLine = 1, i = startItem, itemw = 0, itemh = 0, lastLine = 0,
                endh = h, hpanel = webFont.getHeight() + 3;
        // Example: a 12-pixel font gives hpanel 15, so on a 200-pixel screen the page area ends at
        // 185 while loading.
        if (loading) {
            endh = h - hpanel;
        }
        int posH = 0, curPos = 0;
        TItem item;
        webG.setFont(webFont);
        webG.setColor(0, 0, 0);
        if (items != null) {
            if (!items.isEmpty()) {
                item = (TItem) items.elementAt(i);
                // Line number of the last item, the total used to place the scroll marker.
                int maxLine = ((TItem) items.lastElement()).line;
                startLine = item.line;
                lastLine = item.line;
                // Draws until y reaches the bottom of the page area or the items run out.
                while (y < endh && i < items.size()) {
                    item = (TItem) items.elementAt(i);
                    // A new line number starts a new row; endItem moves to this row's first item
                    // only while a full font height still fits above endh.
                    if (item.line != lastLine) {
                        if (y + webFont.getHeight() < endh) {
                            endItem = i;
                        }
                        lastLine = item.line;
                        x = 0;
                        y += itemh + 1;
                    }
                    curLine = item.line;
                    webG.setFont(item.font);
                    switch (item.type) {
                        // No break here on purpose, so after drawing the rule the code goes on to
                        // draw the item's text as TEXT does.
                        case TItem.HLINE: // line, drawn above its text
                            itemh = 2;
                            webG.setColor(item.opt);
                            webG.drawLine(x, y, w - 4, y);
                        case TItem.TEXT: // text
                            itemw = item.font.stringWidth(item.text);
                            itemh = item.font.getHeight();
                            webG.setColor(item.opt);
                            // Every text item of the selected link gets a filled background and is
                            // drawn in the body colour, which inverts the whole link.
                            if (selLink >= 0) // paint link
                            {
                                if (item.link == selLink) {
                                    webG.fillRect(x, y, itemw, itemh);
                                    webG.setColor(htmlLoader.bodyColor);
                                }
                            }
                            webG.drawString(item.text, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        // Text fields span the width, are filled with the highlight colour when
                        // focused and get a sunken bevel from darker top-left and lighter
                        // bottom-right edges.
                        case TItem.TEXTBOX: // edit
                            itemw = w - 1;
                            itemh = item.font.getHeight() + 3;
                            if (i == curItem) {
                                webG.setColor(0xffff00);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0xa9a9a9);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1, y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1, y + itemh - 1);
                            webG.setColor(0x0);
                            webG.drawLine(x + 1, y + 1, x + itemw - 2, y + 1);
                            webG.drawLine(x + 1, y + 1, x + 1, y + itemh - 2);
                            webG.drawString(item.text, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                            break;
                        // Drawn the same way as TEXTBOX, showing item.text as stored.
                        case TItem.PASSWORD: // field
                            itemw = w - 1;
                            itemh = item.font.getHeight() + 3;
                            if (i == curItem) {
                                webG.setColor(0xffff00);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0xa9a9a9);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1, y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1, y + itemh - 1);
                            webG.setColor(0x0);
                            webG.drawLine(x + 1, y + 1, x + itemw - 2, y + 1);
                            webG.drawLine(x + 1, y + 1, x + 1, y + itemh - 2);
                            webG.drawString(item.text, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                            break;
                        // A 10-pixel circle; opt value 1 adds a centred dot.
                        case TItem.RADIO: // radio
                            itemw = 10;
                            itemh = 10;
                            if (i == curItem) {
                                webG.setColor(0xffff00);
                                webG.fillArc(x, y, itemw, itemh, 0, 360);
                            }
                            webG.setColor(0x808080);
                            webG.drawArc(x, y, itemw, itemh, 45, 180);
                            webG.setColor(0xd3d3d3);
                            webG.drawArc(x, y, itemw, itemh, 224, 180);
                            if (item.opt == 1) {
                                webG.setColor(0, 0, 0);
                                webG.fillArc(x + itemw / 2 - 2, y + itemh / 2 - 2, 5, 5, 0, 360);
                            }
                            break;
                        // A 10-pixel box; opt value 1 draws a cross inside it.
                        case TItem.CHECKBOX: // checked
                            itemw = 10;
                            itemh = 10;
                            if (i == curItem) {
                                webG.setColor(0xffff00);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0x808080);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1, y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1, y + itemh - 1);
                            if (item.opt == 1) {
                                webG.setColor(0);
                                webG.drawLine(x + 2, y + 2, x + itemw - 3, y + itemh - 3);
                                webG.drawLine(x + itemw - 3, y + 2, x + 2, y + itemh - 3);
                            }
                            break;
                        // Width is the text width plus 4, capped at w - 3 so a long caption stays
                        // on screen; the focused button is filled with the highlight colour
                        // instead of grey.
                        case TItem.BUTTON: // button
                            itemw = Math.min(item.font.stringWidth(item.text) + 4, w - 3);
                            itemh = item.font.getHeight() + 3;
                            if (i == curItem) {
                                webG.setColor(0xffff00);
                            } else {
                                webG.setColor(0xa9a9a9);
                            }
                            webG.fillRect(x, y, itemw, itemh);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0x808080);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1, y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1, y + itemh - 1);
                            webG.setColor(0x0);
                            webG.drawString(item.text, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    i++;
                    // x advances by the width just drawn, so the next item on the row starts after
                    // it.
                    x += itemw;
                }
                // A last line that fits is visible too, so every item is then before endItem.
                if (i == items.size() && y + webFont.getHeight() < endh) {
                    endItem = i;
                }
                webG.setColor(0, 0, 0);
                // A dotted line on the right edge is the scroll track, and a 4-pixel solid segment
                // marks the position.
                webG.setStrokeStyle(Graphics.DOTTED);
                webG.drawLine(w - 1, 0, w - 1, endh);
                webG.setStrokeStyle(Graphics.SOLID);
                posH = 4;
                // The marker sits at startLine/maxLine of the page height, capped to stay inside:
                // startLine 50 of 100 with endh 200 gives 100, and startLine 100 gives 200, capped
                // to 196.
                curPos = Math.min((startLine * endh) / maxLine, endh - posH);
                webG.drawLine(w - 1, curPos, w - 1, curPos + posH - 1);
            } else if (logo != null) {
                webG.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                webG.setColor(0xff);
                webG.drawString("CoolBrowser", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
        // The receiving panel below endh reports htmlLoader.kbCount with a K suffix.
        if (loading) {
            webG.setColor(0xd3d3d3);
            webG.fillRect(0, endh, w, hpanel);
            webG.setColor(0xa9a9a9);
            webG.drawLine(0, endh, w - 1, endh);
            webG.setColor(0x808080);
            webG.drawLine(0, endh + 2, w - 1, endh + 2);
            webG.setFont(webFont);
            webG.setColor(0);
            webG.drawString("Receiving... ".concat(Integer.toString(htmlLoader.kbCount)).concat(" K"), 1, endh + 4, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(webImg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles one key press on the canvas using the game action in key; it needs items to be
     * non-empty and relies on startItem and endItem from the last redraw().
     */
    public void dokey() {
        if (items != null && items.size() > 0) {
            int i = curItem, curLink, curLine;
            TItem item = (TItem) items.elementAt(curItem);
            switch (key) {
                // Moves focus forward to the next item worth stopping on. Before endItem it skips
                // plain text that has no link or belongs to the current link, but the first item
                // at or past endItem is always taken. The loop never passes the last index, so
                // focus stays put on the last item.
                case Canvas.DOWN:
                    curLink = item.link;
                    curLine = item.line;
                    if (i < items.size() - 1) {
                        i++;
                        for (; i < items.size() - 1; i++) {
                            item = (TItem) items.elementAt(i);
                            if (i < endItem) {
                                if (item.link < 0 || item.link == curLink) {
                                    if (item.type == TItem.TEXT) {
                                        continue;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    curItem = i;
                    // selLink takes the link of the focused item.
                    selLink = ((TItem) items.elementAt(curItem)).link;
                    // Focus beyond the visible part scrolls one screen, so the first row that did
                    // not fit becomes the top. Example: with endItem 10, focus moving from 7 over
                    // plain text at 8 and 9 lands on 10, so startItem becomes 10.
                    if (curItem >= endItem) {
                        startItem = endItem;
                    }
                    webCanvas.repaint();
                    break;
                // Moves focus backward, skipping the current item and any item that is text with
                // no link or on the current link. Stepping above startItem instead scrolls and
                // puts focus on that item. Index 0 is the lowest it reaches.
                case Canvas.UP:
                    curLink = item.link;
                    curLine = item.line;
                    for (; i > 0; i--) {
                        item = (TItem) items.elementAt(i);
                        if (i < startItem) {
                            startItem = i;
                            // scroll back to the first item of the line
                            while (startItem > 0) {
                                item = (TItem) items.elementAt(startItem);
                                if (((TItem) items.elementAt(startItem - 1)).line > 1
                                        && ((TItem) items.elementAt(startItem - 1)).line != item.line) {
                                    break;
                                }
                                startItem--;
                            }
                            break;
                        }
                        if (item.type == TItem.TEXT || i == curItem) {
                            if ((item.link < 0) || (item.link == curLink)) {
                                continue;
                            }
                        }
                        break;
                    }
                    curItem = i;
                    selLink = ((TItem) items.elementAt(curItem)).link;
                    webCanvas.repaint();
                    break;
                // Activates the focused item according to its type.
                case Canvas.FIRE: // fire
                    switch (item.type) {
                        default: // none
                            break;
                        case TItem.TEXT: // go link
                            // Follows the selected link; selLink was set from the item when focus
                            // moved to it.
                            if (selLink >= 0) {
                                go((String) links.elementAt(selLink), GET, false);
                            }
                            break;
                        case TItem.TEXTBOX: // edit
                        case TItem.PASSWORD: // field - edit
                            // Opens the input box prefilled with the field's text; the okinputC
                            // handler writes the result back to items[curItem].
                            inputTb.setString(item.text);
                            display.setCurrent(inputTb);
                            break;
                        case TItem.CHECKBOX: // checked
                            if (item.opt == 0) {
                                item.opt = 1;
                            } else {
                                item.opt = 0;
                            }
                            webCanvas.repaint();
                            break;
                        case TItem.RADIO: // radio
                            ((TForm) forms.elementAt(item.form)).setRadio(item.name.toUpperCase(), item.id.toUpperCase());
                            webCanvas.repaint();
                            break;
                        case TItem.BUTTON: // submit
                            // Submits with the URL and method that the item's form supplies.
                            go(((TForm) forms.elementAt(item.form)).getUrl(), ((TForm) forms.elementAt(item.form)).method, false);
                            break;
                    }
                    break;
                case Canvas.RIGHT: // goto percent
                    if (items != null && items.size() > 0) {
                        // Prefills the goto box with the current position as a percentage of the
                        // last line: startLine 30 of 120 gives 25.
                        gotoTb.setString(Integer.toString((100 * startLine) / ((TItem) items.lastElement()).line));
                        display.setCurrent(gotoTb);
                    }
                    break;
                default: // other
                    break;
            }
        }

    }

    /**
     * Body of the load thread. download decides between saving loadUrl to the file named on the
     * download form and browsing curUrl. Exceptions are printed, and loadThread is cleared when
     * the work ends.
     */
    public void run() {
        try {
            if (download) {
                htmlLoader.load(loadUrl, fileName.getString(), fastLoad);
            } else {
                htmlLoader.browse(curUrl, update);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        loadThread = null;
    }

    public void setProgressTitle(String title) {
        progbar.setLabel(title);
    }

    /**
     * A non-positive count still sets the maximum to 1, because a gauge needs a positive maximum
     * even when the size is unknown.
     */
    public void initProgress(int maxCount) {
        if (maxCount > 0) {
            progbar.setMaxValue(maxCount);
        } else {
            progbar.setMaxValue(1);
        }
        progbar.setValue(0);
    }

    /**
     * With a known total the label reads, for example, Saving: 12K/40K and the gauge advances;
     * with no total only the label changes, for example Saving: 12K.
     */
    public void setProgress(int curCount, int maxCount) {
        if (maxCount > 0) {
            progbar.setLabel("Saving: ".concat(Integer.toString(curCount)).concat("K/").concat(Integer.toString(maxCount)).concat("K" ));
            progbar.setValue(curCount);
        } else {
            progbar.setLabel("Saving: ".concat(Integer.toString(curCount)).concat("K"));
        }
    }

    /**
     * Starts browsing url in the background. stop() runs first because disconnect() resets the
     * request method to GET, so setRequestMethod() has to follow it or a POST would be lost.
     * loadUrl takes the previous curUrl, and globLink() runs while curUrl still holds the old
     * page, so relative links resolve against it.
     */
    public void go(String url, String method, boolean updt) {
        stop();
        download = false;
        update = updt;
        loadUrl = curUrl;
        curUrl = globLink(url);
        show(null);
        htmlLoader.setRequestMethod(method);
        loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * Resets the method to GET and closes the connection, the input stream and the loader's open
     * file. One try covers all three, so an exception from one close skips the ones after it and
     * is only printed.
     */
    public void disconnect() {
        try {
            htmlLoader.setRequestMethod(GET);
            if (conHttp != null) {
                conHttp.close();
            }
            if (inp != null) {
                inp.close();
            }
            if (htmlLoader.f != null) {
                htmlLoader.f.close(htmlLoader.fileDesc);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Clears loading so the next redraw drops the receiving panel, forgets the thread reference
     * and closes open resources.
     */
    public void stop() {
        loading = false;
        loadThread = null;
        disconnect();
    }

    /**
     * Prepares the download form from the current page: the URL field gets curUrl, and the
     * Fast/Safe choice reflects fastLoad, because an exclusive group takes exactly one true flag.
     */
    public void save() {
        loadUrl = curUrl;
        urlSave.setString(loadUrl);
        loadOpt[0] = fastLoad;
        loadOpt[1] = !loadOpt[0];
        downloadOpt.setSelectedFlags(loadOpt);
        show(saveForm);
    }

    public String globLink(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("file://")) {
                int l;
                String base = curUrl;
                if (url.charAt(0) == '/') {
                    if (base.length() > 6) {
                        l = base.indexOf("/", 7);
                    } else {
                        l = -1;
                    }
                    if (l == -1) {
                        l = base.length();
                    }
                    base = base.substring(0, l);
                } else {
                    l = base.lastIndexOf('/');
                    if (l < 7) {
                        base = base + '/';
                    } else {
                        base = base.substring(0, l + 1);
                    }
                }
                return base.concat(url);
            } else {
                return url;
            }
        } catch (Exception e) {
            System.out.println("globLink()");
            return url;
        }
    }

    /**
     * Shows a message screen whose OK command returns to the canvas.
     */
    public void showMessage(String title, String message) {
        msgForm.setTitle(title);
        msg.setText(message);
        display.setCurrent(msgForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void addBookmark(String bmkname, String bmkurl) {
        bookmarks.add(bmkname, bmkurl);
    }

    /**
     * Single listener for every screen, dispatching on the command object alone; several distinct
     * commands share the OK label, so identity, not label, picks the action.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitC) {
            loadThread = null;
            destroyApp(false);
            notifyDestroyed();
        } else if (c == urlC) {
            urlTb.setString(curUrl);
            display.setCurrent(urlTb);
        } else if (c == getC) {
            // fastLoad is true when Fast, index 0, is chosen. The URL comes from the editable
            // field, so it may differ from curUrl.
            download = true;
            fastLoad = downloadOpt.getSelectedIndex() == 0;
            loadUrl = urlSave.getString();
            show(loadForm);
            loadThread = new Thread(this);
            loadThread.start();
        } else if (c == okC) {
            go(urlTb.getString(), GET, false);
        } else if (c == browseC) {
            fileBrowser.open();
        } else if (c == backC) {
            goBack();
        } else if (c == cancelC || c == okmsgC) {
            show(null);
        } else if (c == refrC) {
            // Reloads the current address with the update flag set for browse().
            go(curUrl, GET, true);
        } else if (c == saveC) {
            save();
        } else if (c == stopC) {
            stop();
            show(null);
        } else if (c == aboutC) {
            showMessage("About", "Created by Sample Author, author@mail.example");
        } else if (c == gotoC) {
            if (items != null && items.size() > 0) {
                int gotoLine = startLine;
                try {
                    gotoLine = (Integer.valueOf(gotoTb.getString()).intValue() * ((TItem) items.lastElement()).line) / 100;
                } catch (Exception e) {
                }
                for (int i = 0; i < items.size(); i++) {
                    // The first item on or after the target line becomes both the top of the view
                    // and the focus.
                    if (((TItem) items.elementAt(i)).line >= gotoLine) {
                        startItem = i;
                        curItem = i;
                        break;
                    }
                }
                show(null);
            }
        } else if (c == okinputC) {
            ((TItem) items.elementAt(curItem)).text = inputTb.getString();
            display.setCurrent(webCanvas);
        } else if (c == clearC) {
            history.clearCache();
        } else if (c == bmkC) {
            bookmarks.show();
        } else if (c == historyC) {
            history.show();
        } else if (c == optionsC) {
            // Flags follow the append order in startApp(): index 0 is Images, index 1 is Cache.
            mainOpt[0] = useImages;
            mainOpt[1] = useCache;
            options.setSelectedFlags(mainOpt);
            show(options);
        } else if (c == saveoptC) {
            options.getSelectedFlags(mainOpt);
            useImages = mainOpt[0];
            useCache = mainOpt[1];
            show(null);
        }
    }
}
