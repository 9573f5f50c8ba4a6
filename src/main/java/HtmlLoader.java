/*
 * Turns an HTML or WML byte stream, read from a local file or an HTTP connection, into the
 * browser's shared lists of display items, link targets and forms, and also saves raw downloads
 * straight to files. The constructor hands its three Vectors to the WebBrowser, so each page load
 * clears and refills the same lists the browser reads. browse picks the source (a cached file
 * recorded in history, a local path, or the network), and both page loaders feed every byte to
 * parseChar. parseChar keeps tag, entity, line and width state across calls and emits TItem
 * objects as text wraps or tags close, so clearAll must run before each parse. load skips parsing
 * and writes the response body to a named file while reporting progress.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

public class HtmlLoader {
    public static final int TAG_SIZE=20; // max number of tag name/parameter slots
    public static final int TEXT_COLOR=0x000000; // default text color
    public static final int BODY_COLOR=0xFFFFFF; // default body color
    public static final int LINK_COLOR=0x0000FF; // default link color


    public int bodyColor=BODY_COLOR;

    private WebBrowser webBrowser;
    private WebCanvas webCanvas;

    /**
     * Each Vector is created once and only cleared afterwards, never replaced, so the references
     * handed to the browser stay valid across page loads.
     */
    private Vector items=null;
    private Vector links=null;

    public Vector forms=null;

    /**
     * While parsing, bCount counts bytes within the current kilobyte and kbCount counts whole
     * kilobytes; load reuses bCount as its buffer fill level.
     */
    private int bCount; public int kbCount;
    public int rc;
    public String type;
    private int w,h;


    /**
     * Slot 0 holds the tag name, odd slots hold attribute names and the following even slots their
     * values; tpr is the slot being filled and is capped at TAG_SIZE-1, so any overflow piles into
     * the last slot.
     */
    private String[] tagParam=new String[TAG_SIZE];
    int tpr;
    /**
     * inTag is set between '<' and '>', noBrack is false inside double quotes, extChar is set
     * while an entity name is collected, hasLink and hasForm mark being inside A and FORM,
     * lastSpace records whether the previous char was a space, and noSkip is false inside SCRIPT
     * or STYLE.
     */
    private boolean inTag,noBrack,extChar,hasLink,hasForm,lastSpace,noSkip;

    private int curSize,curStyle,curColor,textColor;
    /**
     * curWidth is the pixel width already used on the current line and curLine the line number
     * stamped on new items, starting at 1.
     */
    int curWidth,curLine;
    /**
     * Filled once from decode, so parseChar maps each byte with a single array lookup.
     */
    private int[] win2utf=new int[256];

    /**
     * sword collects the text of the item being built; chr collects an entity name between '&' and
     * ';'.
     */
    String loadUrl,sword,tag,strColor,tmpLink,chr;
    /**
     * The pending item gets its font, color, line and link when a tag closes or text wraps, and
     * its text when it is added to items.
     */
    TItem item;
    Font webFont,curFont;
    File f;
    /**
     * The descriptor returned by f.open is what every later read, write and close on f takes.
     */
    int fileDesc;
    String cacheName="";


    /**
     * Needs webBrowser.webCanvas and webFont already set, since it copies them along with the
     * screen size w and h.
     */
    public HtmlLoader(WebBrowser wBrowser) {

        webBrowser=wBrowser; webCanvas=webBrowser.webCanvas;
        webFont=webBrowser.webFont;
        w=webBrowser.w;
        h=webBrowser.h;

        items = new Vector();
        links = new Vector();
        forms = new Vector();

        // From here on the browser and the parser share these lists, so anything parseChar adds is
        // visible to the browser at once.
        webBrowser.items=items;
        webBrowser.links=links;
        webBrowser.forms=forms;
        for (int i=0;i<win2utf.length;i++)
        {
            win2utf[i]=decode(i);
        }
    }

    /**
     * Takes the entity name without '&' and ';', in any case. "#65" is read as decimal and gives
     * (char)65, "#x41" as hex gives the same char; bad digits and unknown names give a space.
     */
    public char extendChar(String str)
    {
        String strch=str.toUpperCase();
        if (strch.startsWith("#"))
        {
            strch=strch.substring(1);
            try
            {
                if (strch.startsWith("X"))
                {
                    strch=strch.substring(1);
                    // An empty or malformed number makes valueOf throw; the catch below swallows
                    // it and control falls to the space at the end.
                    return (char) Integer.valueOf(strch, 16).intValue();
                }
                else   return (char) Integer.valueOf(strch).intValue();
            }
            catch (Exception npf) {}
        }
        else
        {
            if (strch.equals("NBSP")) return ' ';
            if (strch.equals("LT")) return '<';
            if (strch.equals("GT")) return '>';
            if (strch.equals("AMP")) return '&';
            if (strch.equals("QUOT")) return '\"';
            if (strch.equals("COPY")) return '\u00a9';
            if (strch.equals("RAQUO")) return (char)187;
            if (strch.equals("LAQUO")) return (char)171;
            if (strch.equals("MDASH")) return '-';
            if (strch.equals("PARA")) return (char)182;
            if (strch.equals("CURREN")) return (char)164;
            if (strch.equals("SECT")) return (char)167;
            if (strch.equals("REG")) return (char)174;
            if (strch.equals("DEG")) return (char)176;
        }
        return ' ';
    }

    /**
     * "#RRGGBB" is read as hex, e.g. "#FF8000" gives 0xFF8000, and bad hex yields defColor. Names
     * match the listed spellings in any case; anything else, including "", yields defColor.
     */
    public int stringColor(String strColor,int defColor)
    {
        if (strColor.startsWith("#"))
        {
            try
            {
                // Only the '#' is removed and the length is not checked, so "#FFF" gives 0xFFF.
                return Integer.valueOf(strColor.substring(1),16).intValue();
            }
            catch (Exception e  ) {return defColor;}
        }
        else
        {
            strColor=strColor.toUpperCase();
            if (strColor.equals("BLUE")) return 0x0000FF;
            if (strColor.equals("CYAN")) return 0x00FFFF;
            if (strColor.equals("DARKGRAY")) return 0xA9A9A9;
            if (strColor.equals("GRAY")) return 0x808080;
            if (strColor.equals("GREEN")) return 0x008000;
            if (strColor.equals("LIGHTGRAY")) return 0xD3D3D3;
            if (strColor.equals("MAGENTA")) return 0xFF00FF;
            if (strColor.equals("ORANGE")) return 0xFFA500;
            if (strColor.equals("PINK")) return 0xFFC0CB;
            if (strColor.equals("RED")) return 0xFF0000;
            if (strColor.equals("YELLOW")) return 0xFFFF00;
            if (strColor.equals("BLACK")) return 0x000000;
        }
        return defColor;
    }

    /**
     * Read by loadFromNet with method.equals, so it has to be set before a network load runs.
     */
    String method;
    public void setRequestMethod(String m)
    {
        method=m;
    }

    /**
     * Resets every piece of parse state and the browser's view position; both page loaders call it
     * before feeding parseChar, so a new page never inherits tags, colors or lines from the
     * previous one.
     */
    private void clearAll()
    {
        curFont=webFont;
        item=new TItem(); item.font=curFont;
        // Scrolls back to the first item and line with no link selected.
        webBrowser.startItem=0; webBrowser.startLine=1; webBrowser.curItem=0;
        webBrowser.selLink=-1;

        items.removeAllElements(); links.removeAllElements();forms.removeAllElements();
        bodyColor=BODY_COLOR;
        curColor=TEXT_COLOR; tpr=0;  inTag=false; noBrack=true; extChar=hasLink=hasForm=lastSpace=false;noSkip=true;
        curSize=webFont.getSize(); curStyle=webFont.getStyle(); curWidth=0; curLine=1; tag=""; sword="";strColor="";chr="";
        bCount=kbCount=0;
    }

    /**
     * Scans the attribute-name slots up to tpr and returns the value after the first name that
     * matches; par must be uppercase, and a missing name gives "". For <a href=x> the slots are
     * {"a","href","x"} with tpr=2, so i=1 matches and "x" is returned.
     */
    private String getParameter(String par)
    {
        for (int i=1;i<tpr;i+=2)
        {
            if (tagParam[i].toUpperCase().equals(par))
                return tagParam[i+1];
        }
        return "";
    }


    /**
     * Handles one byte in 0..255 and updates the shared state; tags act when their '>' arrives,
     * entities when their ';' arrives, and plain text builds up in sword until it wraps or a tag
     * closes it.
     */
    private void parseChar(int ch)
    {
        bCount++;
        if (bCount>=1024)
        { bCount=0; kbCount++; webCanvas.repaint(); } // show progress after each 1KB

        // Carriage return and line feed become a space before the table lookup. The lookup needs
        // ch in 0..255, which both loaders supply.
        if ((ch==13)||(ch==10)) ch=32;
        // After this lookup ch is a char code that may be above 255.
        ch=win2utf[ch];
        // An entity name holds only letters, digits and '#'. Any other char ends a pending one
        // undecoded, so the '&' and the name stay as written.
        if ((extChar)&&(ch!=';')&&(ch!='#')&&(!Character.isDigit((char)ch))&&(!Character.isLowerCase((char)ch))&&(!Character.isUpperCase((char)ch)))
        {
            extChar=false; lastSpace=false;
            // The undecoded text goes to the current tag slot or to the page text, wherever the
            // entity began.
            if (inTag) tagParam[tpr]+="&"+chr; else if (noSkip) sword+="&"+chr;
        }
        switch (ch)
        {
            case '\n' : break;
            // Entities are collected inside tags as well as in text.
            case '&' :extChar=true; chr=""; break;
            // Every slot is reset to "" so the appends below start fresh for the new tag.
            case '<' :inTag=true; for (int i=0;i<TAG_SIZE;i++) tagParam[i]=""; tpr=0; break;
            // The quote char itself is never stored; while noBrack is false, spaces and '=' are
            // kept inside the value.
            case '"' :noBrack=!noBrack; break;
            case '>' :
            {
                // A bare CHECKED that ends an INPUT tag gets its "1" here, as a space after it
                // would give.
                if ((hasForm)&&(tagParam[0].toUpperCase().equals("INPUT"))&&(tagParam[tpr].toUpperCase().equals("CHECKED"))&&(tpr%2==1))
                { tpr=Math.min(tpr+1,TAG_SIZE-1); tagParam[tpr]="1"; }
                // Pending text is flushed first so it keeps the attributes that were in force
                // before this tag.
                if ((!(sword.trim().equals("")))&&(noSkip==true))
                {
                    item.text=sword; // add item
                    curWidth+=item.font.stringWidth(item.text);
                    items.addElement(item);
                    item=new TItem(); sword="";
                }
                // Only the tag name is uppercased here; attributes are matched through
                // getParameter.
                inTag=false; tag=tagParam[0].toUpperCase();
                // Nothing changes at TITLE, so the title text is laid out as ordinary page text,
                // and /TITLE then closes it with a rule just as HR does.
                if (tag.equals("TITLE")) ;
                else if (tag.equals("A")) { hasLink=true; curStyle=Font.STYLE_UNDERLINED;
                    tmpLink=getParameter("HREF");
                    links.addElement(new String(tmpLink));
                }
                else if (tag.equals("/A")) { hasLink=false; curStyle=webFont.getStyle();}
                else if (tag.equals("IMG")) {
                    // The image placeholder goes on its own line and links to the SRC entry pushed
                    // just before it.
                    curLine++;
                    if (webBrowser.useImages)   {
                        item.line=curLine; item.font=webFont; item.opt=LINK_COLOR;
                        item.text="[img]";
                        tmpLink=getParameter("SRC");
                        links.addElement(new String(tmpLink));
                        item.link=links.size()-1;
                        items.addElement(item);
                    }
                    if (hasLink)   {
                        tmpLink=getParameter("ALT");
                        if (!tmpLink.equals(""))
                        {
                            item=new TItem(); item.line=curLine; item.font=webFont; item.opt=LINK_COLOR;
                            // With images on, the A's HREF now sits at size-2 behind SRC, so it is
                            // pushed again to be last: [h] becomes [h,s] and then [h,s,h], and the
                            // ALT item gets link 2. With images off, the HREF is already last.
                            if (webBrowser.useImages) links.addElement(links.elementAt(links.size()-2));
                            item.link=links.size()-1;
                            item.text=tmpLink;
                            items.addElement(item);
                        }
                    }
                    // Text after the image starts on a fresh line at width zero.
                    item=new TItem(); curLine++; curWidth=0;
                }
                else if (tag.equals("H1")) { curSize=Font.SIZE_LARGE; curLine++; curWidth=0;}
                else if (tag.equals("/H1")) { curSize=webFont.getSize();  curLine++; curWidth=0;}
                else if (tag.equals("H2")) { curSize=Font.SIZE_MEDIUM; curLine++; curWidth=0;}
                else if (tag.equals("/H2")) { curSize=webFont.getSize(); curLine++; curWidth=0;}
                else if (tag.equals("B")) { curStyle=Font.STYLE_BOLD;   }
                else if (tag.equals("/B")) { curStyle=webFont.getStyle(); }
                else if ((tag.equals("BR"))||(tag.equals("/TR")) ) { curLine++; curWidth=0; }
                else if ((tag.equals("HR"))||(tag.equals("/TITLE")) ) { // horizontal rule item
                    // A rule item has type HLINE and empty text, on its own line with a line
                    // skipped on each side.
                    curLine++; item.text="";  item.type=TItem.HLINE;  item.line=curLine; item.font=webFont; item.opt=TEXT_COLOR;
                    items.addElement(item); item=new TItem(); curLine++; curWidth=0;
                }
                else if (tag.equals("FONT"))
                {
                    // A missing or unreadable COLOR gives "" or bad hex, which falls back to
                    // TEXT_COLOR.
                    curColor=stringColor(getParameter("COLOR"),TEXT_COLOR);
                }
                else if (tag.equals("/FONT"))
                {
                    curColor=TEXT_COLOR;
                }
                else if ((tag.equals("SCRIPT"))||(tag.equals("STYLE")) )  noSkip=false; // дизейблится обработка из-за скриптов
                else if ((tag.equals("/SCRIPT"))||(tag.equals("/STYLE")) )  noSkip=true;
                else if (tag.equals("FORM")) { hasForm=true;
                    // The form gets the shared items Vector and the action resolved by globLink;
                    // its fields are recorded below by index.
                    forms.addElement(new TForm(items,webBrowser.globLink(getParameter("ACTION"))));
                    tmpLink=getParameter("METHOD").toUpperCase();
                    // Only an exact POST, in any case, selects POST; anything else, including no
                    // METHOD, gives GET.
                    if (tmpLink.equals(WebBrowser.POST)) ((TForm)forms.lastElement()).method=WebBrowser.POST;
                    else ((TForm)forms.lastElement()).method=WebBrowser.GET;
                }
                else if (tag.equals("/FORM")) hasForm=false;
                else if ((tag.equals("INPUT"))&&(hasForm))
                {
                    // A field starts on a new line when text is already on the current one.
                    if (curWidth!=0) curLine++;
                    tmpLink=getParameter("TYPE").toUpperCase();
                    if ((tmpLink.equals("TEXT"))||(tmpLink.equals("PASSWORD")))
                    {
                        item.line=curLine; item.font=webFont;
                        // Only TEXT or PASSWORD reach here, so a leading P means PASSWORD;
                        // TEXT is TEXTBOX.
                        if (tmpLink.startsWith("P")) item.type=TItem.PASSWORD;
                        else item.type=TItem.TEXTBOX;
                        item.text=getParameter("VALUE");
                        item.name=getParameter("NAME");
                        // Each field records its form's index, and the form records the field's
                        // index in items.
                        item.form=forms.size()-1;
                        item.opt=1;
                        items.addElement(item);
                        ((TForm)forms.lastElement()).addElement(items.size()-1);
                        item=new TItem(); curLine++;  curWidth=0;

                    }
                    else if (tmpLink.equals("CHECKBOX"))
                    {
                        item.line=curLine; item.type=TItem.CHECKBOX; item.font=webFont;
                        item.text=getParameter("VALUE");
                        item.name=getParameter("NAME");
                        item.form=forms.size()-1;
                        items.addElement(item);
                        ((TForm)forms.lastElement()).addElement(items.size()-1);
                        // The checkbox shares the line with what follows; curWidth is set to 10,
                        // so later text is measured from there.
                        item=new TItem(); curWidth=10;
                    }
                    else if (tmpLink.equals("RADIO"))
                    {
                        item.line=curLine; item.type=TItem.RADIO; item.font=webFont;
                        item.text=getParameter("VALUE");
                        item.name=getParameter("NAME");
                        item.id=getParameter("ID");
                        // A radio without ID uses its VALUE as id.
                        if (item.id.equals("")) item.id=item.text;
                        // A bare CHECKED only reads as "1" because of the "1" slot added when the
                        // attribute ended at a space or '>'.
                        if (getParameter("CHECKED").equals("1")) item.opt=1;
                        else item.opt=0;
                        item.form=forms.size()-1;
                        items.addElement(item);
                        ((TForm)forms.lastElement()).addElement(items.size()-1);
                        item=new TItem(); curWidth=10;
                    }
                    else if (tmpLink.equals("SUBMIT"))
                    {
                        item.line=curLine; item.font=webFont;
                        item.type=TItem.BUTTON;
                        item.text=getParameter("VALUE");
                        item.name=getParameter("NAME");
                        item.form=forms.size()-1;
                        items.addElement(item);
                        ((TForm)forms.lastElement()).addElement(items.size()-1);
                        item=new TItem(); curLine++; curWidth=0;
                    }
                    else if (tmpLink.equals("HIDDEN"))
                    {
                        ((TForm)forms.lastElement()).addHidden(getParameter("NAME"),getParameter("VALUE"));
                    }
                }
                else if (tag.equals("BODY"))
                {
                    // A missing or unreadable BGCOLOR leaves the default body color.
                    bodyColor=stringColor(getParameter("BGCOLOR"),BODY_COLOR);
                    textColor=stringColor(getParameter("TEXTCOLOR"),TEXT_COLOR);
                }
                if (noSkip) // prepare next text item with current attributes
                {
                    item.font=Font.getFont(Font.FACE_PROPORTIONAL,curStyle,curSize);
                    item.opt=curColor;  item.line=curLine;
                    item.text=sword;
                    // Inside a link, items point at the newest link and the default text color
                    // becomes LINK_COLOR; a FONT color other than TEXT_COLOR is kept.
                    if (hasLink)
                    {     item.link=links.size()-1;   if (curColor==TEXT_COLOR) item.opt=LINK_COLOR;  }
                    else item.link=-1;
                }
                break;
            } //case '>'

            default :
            {
                if (extChar) // расширение символа
                {
                    // On ';' the collected name is decoded and ch becomes that char, which then
                    // passes through the text handling below like any other char.
                    if (ch==';')
                    {
                        extChar=false;
                        ch=extendChar(chr);
                    }
                    else chr+=(char)ch;
                }
                // A char that was just added to the entity name is not handled as text or tag
                // content.
                if (!extChar)
                {
                    if (inTag)
                    {
                        if (noBrack)
                        {
                            // Outside quotes, '=' or the first space of a run moves to the next
                            // slot. <input type=checkbox checked> fills
                            // "input","type","checkbox","checked", and '>' then adds "1" in slot
                            // 4.
                            if ((ch=='=')||((ch==' ')&&(!lastSpace))) {
                                // Without this "1", a bare CHECKED followed by another attribute
                                // would shift every later name into a value slot.
                                if ((hasForm)&&(tagParam[0].toUpperCase().equals("INPUT"))&&(tagParam[tpr].toUpperCase().equals("CHECKED"))&&(tpr%2==1))
                                { tpr=Math.min(tpr+1,TAG_SIZE-1); tagParam[tpr]="1"; }
                                tpr=Math.min(tpr+1,TAG_SIZE-1);
                            }
                            if ((ch!=' ')&&(ch!='='))
                                tagParam[tpr]+=(char)ch;
                        }
                        else
                            tagParam[tpr]+=(char)ch;
                    }
                    else
                    {
                        if (noSkip)
                        {
                            // Wraps per character, not per word: when the used width plus the
                            // pending text plus one 'W' reaches the screen width, the text is
                            // flushed. With curWidth 100, text 20 and 'W' 9 on a 128-pixel screen,
                            // 129 >= 128 wraps.
                            if (curWidth+item.font.stringWidth(sword)+item.font.charWidth('W')>=w)
                            {
                                item.text=sword;  sword="";items.addElement(item);
                                curLine++;  item=new TItem(); item.font=Font.getFont(Font.FACE_PROPORTIONAL,curStyle,curSize);
                                item.opt=curColor;  item.line=curLine;
                                if (hasLink)
                                {     item.link=links.size()-1;   if (curColor==TEXT_COLOR) item.opt=LINK_COLOR;  }
                                else item.link=-1;
                                item.text=sword;
                                // sword was just emptied, so this sets curWidth to 0 for the new
                                // line.
                                curWidth=item.font.stringWidth(item.text);
                            }

                            if ((lastSpace)&&(ch==' '))
                            { // collapse repeated spaces
                            }
                            else  sword+=(char)ch;
                        }
                    }
                    // Tracked inside tags too, which is what lets a run of spaces between
                    // attributes open only one new slot.
                    lastSpace=(ch==' ');
                }
                break;
            }} // switch
        }

        /**
         * Strips the 7-char file prefix, reports a missing file, and otherwise parses the file in
         * 1024-byte blocks until a read returns 0 or less.
         */
        public void loadFromFile(String url)
        {
            if (url.startsWith("file://")) url=url.substring(7);
            if (File.exists(url)>=0)
            {
                try
                {
                    clearAll();
                    f=new File();
                    fileDesc=f.open(url);
                    byte[] buf=new byte[1024];
                    int readCount=0;
                    do
                    {
                        readCount=f.read(fileDesc,buf,0,buf.length);
                        for (int i=0;i<readCount;i++)
                        {
                            // Bytes are signed, so a negative value is shifted into 0..255; -56
                            // becomes 200, the range the win2utf lookup needs.
                            int ch2=buf[i];if (buf[i]<0) ch2=256+buf[i];
                            parseChar(ch2);
                        }
                    }while (readCount>0);
                }
                catch (Exception e1) {webBrowser.showMessage("Error",e1.toString());}
                finally
                {
                    // Runs on success and on error alike, so the handle opened above is given
                    // back.
                    try
                    { f.close(fileDesc); } catch (Exception e3) {System.out.println(e3.toString());}
                }
            }
            else {
                webBrowser.showMessage("Error","File not found");
            }
        }

        /**
         * Reads the page over HTTP. A non-200 code is thrown and then shown by the catch, only
         * HTML or WML content types are parsed, and anything else goes to webBrowser.save(); the
         * connection is dropped in every case.
         */
        public void loadFromNet(String url)
        {
            try
            {
                webBrowser.conHttp=(HttpConnection)Connector.open(url);
                // Only POST changes the request; any other value leaves the connection's default
                // method.
                if (method.equals(WebBrowser.POST))
                {
                    webBrowser.conHttp.setRequestMethod(HttpConnection.POST);
                    webBrowser.conHttp.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
                }
                rc=webBrowser.conHttp.getResponseCode();

                if (rc!=HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP response code: "
                            + Integer.toString(rc)+"\n"+webBrowser.conHttp.getResponseMessage());
                }
                System.out.println(url);
                webBrowser.inp=webBrowser.conHttp.openInputStream();
                type=webBrowser.conHttp.getType();

                if ((type.toUpperCase().indexOf("HTML")!=-1)||(type.toUpperCase().indexOf("WML")!=-1))
                {
                    clearAll();
                    if (webBrowser.useCache)
                    {
                        // The cache file is named after the current history position, so position
                        // 3 gives "page[3].html", and it is recorded there before any bytes
                        // arrive.
                        cacheName="page["+Integer.toString(webBrowser.history.getHistoryPos())+"].html";
                        webBrowser.history.setCache(webBrowser.history.getHistoryPos(),cacheName);
                        f=new File();
                        // The old file is deleted so the cache holds only this response.
                        if (File.exists(cacheName)>=0) File.delete(cacheName);
                        fileDesc=f.open(cacheName);
                        int buffPos=0,read;
                        byte[] buf=new byte[1024];
                        // Each byte is parsed and also buffered; a full 1024-byte buffer is
                        // written out, and the remainder is written after the loop.
                        while ((read=webBrowser.inp.read())!=-1)
                        {
                            parseChar(read);

                            buf[buffPos]=(byte)(read);
                            buffPos++;
                            if (buffPos==buf.length)
                            {
                                f.write(fileDesc,buf,0,buffPos);
                                buffPos=0;
                            }
                        }
                        if (buffPos>0) f.write(fileDesc,buf,0,buffPos);

                    }
                    else
                    {
                        int ch;
                        while ( (ch=webBrowser.inp.read())!=-1)  {         parseChar(ch);   }
                    }

                }
                else webBrowser.save();
            }
            catch (Exception ex) { webBrowser.showMessage("Error",ex.toString()); }
            finally {  webBrowser.disconnect();  }

        }

        /**
         * Marks the browser as loading and pushes url into history unless it is already the
         * current entry. Network URLs are fetched when update is true; otherwise a cached copy is
         * reused if its file still exists, and anything that is not a network URL is read as a
         * local file.
         */
        public void browse(String url,boolean update) throws IOException
        {    webBrowser.loading=true;    kbCount=0; webCanvas.repaint();
            if (!webBrowser.history.getHistory(webBrowser.history.getHistoryPos()).equals(url))
                webBrowser.history.addHistory(url);
            if (url.startsWith("http://"))
            {
                if (update) loadFromNet(url);
                else
                {
                    // A cache hit is rebound to the current history position so it stays linked to
                    // this entry.
                    int his=webBrowser.history.findCache(url);
                    if (his!=-1) {
                        cacheName=webBrowser.history.getCache(his);
                        if (File.exists(cacheName)>=0)  {
                            webBrowser.history.setCache(webBrowser.history.getHistoryPos(),cacheName);
                            loadFromFile(cacheName);
                        }
                        else loadFromNet(url);
                    }
                    else loadFromNet(url);
                }
            }
            else loadFromFile(url);
            // Both loaders catch their own exceptions and show them, so loading is cleared here
            // after a failed load as well.
            webBrowser.loading=false; webCanvas.repaint();
        }

        /**
         * Saves the response body to filename with no parsing. When fast is false it reads byte by
         * byte and reports progress per kilobyte; otherwise it reads whole buffers and reports
         * after each read.
         */
        public void load(String url,String filename,boolean fast) throws IOException
        {
            webBrowser.setProgressTitle("Connecting");
            f=new File();
            try
            {
                // The old file is removed first, so the saved file holds only the download.
                if (File.exists(filename)>=0) File.delete(filename);
                fileDesc=f.open(filename);
                // A negative descriptor from open counts as failure and goes to the catch.
                if (fileDesc<0) throw new IOException("Failed to open file");
                byte[] buf=new byte[1024];
                webBrowser.conHttp=(HttpConnection)Connector.open(url);
                rc=webBrowser.conHttp.getResponseCode();
                if (rc!=HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP response code: "
                            + rc);
                }
                // The length is turned into kilobytes by integer division: 5000 bytes gives 4, and
                // an unknown length of -1 gives 0.
                int len=(int)webBrowser.conHttp.getLength();
                len/=1024;
                webBrowser.initProgress(len); //Now initiate progress object
                webBrowser.inp=webBrowser.conHttp.openInputStream();
                kbCount=0;
                if (!fast)
                { bCount=0;
                    int read;
                    // bCount is the buffer fill level here; each full kilobyte is written and
                    // advances the progress count.
                    while((read=webBrowser.inp.read())!=-1)
                    {
                        buf[bCount]=(byte)read;
                        bCount++;
                        if (bCount==buf.length)
                        {
                            f.write(fileDesc,buf,0,bCount);
                            bCount=0;
                            kbCount++;
                            webBrowser.setProgress(kbCount,len);
                        }
                    }
                    if (bCount>0)  f.write(fileDesc,buf,0,bCount);
                }
                else
                {
                    // Reads blocks, short ones included, until the stream ends; kbCount here
                    // counts reads.
                    do
                    {
                        // read returns -1 at end of stream, which ends the loop along with a
                        // 0-byte read, and nothing is written for either.
                        bCount=webBrowser.inp.read(buf);
                        kbCount++;
                        if (bCount>0) f.write(fileDesc,buf,0,bCount);
                        webBrowser.setProgress(kbCount,len);


                    }while (bCount>0);

                }
                webBrowser.showMessage("Download","Download complete");
            }
            catch (Exception e2) {webBrowser.showMessage("Error",e2.toString());}
            finally
            {
                webBrowser.disconnect();
            }
        }

        /**
         * Bytes 32..126 map to themselves, 168 to 1025, 184 to 1105, and 192..255 to 1040..1103
         * (200 gives 1048); every other byte, control bytes included, is returned unchanged.
         */
        char decode(int b)
        {
            if ((b>31)&&(b<127)) return (char)b;
            if (b==168) return (char)1025;
            if (b==184) return (char)1105;
            if ((b>191)&&(b<256)) return (char)(b-192+1040);
            return (char)b;
        }

    }
