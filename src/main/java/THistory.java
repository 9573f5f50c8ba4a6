/*
 * Keeps up to 20 visited URLs in a ring indexed by historyPos, with a cacheName slot per entry
 * naming a cached copy. addHistory advances the position and clears that slot's cache name. back
 * steps backward over empty entries. findCache looks up a URL that has a cache name. clearCache
 * empties every slot's name and deletes the files named page[i].html. show rebuilds the list
 * screen, and choosing an entry navigates to it.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class THistory 
  implements CommandListener
{

  public final static int MAX_HISTORY = 20;

  // System variables
  WebBrowser webBrowser;

  private String[] history  = new String[MAX_HISTORY];
  private String[] cacheName= new String[MAX_HISTORY];	

  /**
   * Slot of the newest entry; addHistory increments before writing, so slot 0 is first filled only
   * after the ring wraps.
   */
  private int  historyPos  = 0;

  private List    historyList = null;
  private Command cancelC     = new Command("Cancel", Command.CANCEL, 2);


  public THistory(WebBrowser wBrowser) 
  {
    super();

    for (int i=0; i<MAX_HISTORY; i++) 
    {
      history[i] = "";
      cacheName[i] = "";
    }
    historyPos = 0;
    webBrowser = wBrowser;
			
    historyList = new List("History", Choice.IMPLICIT);
    historyList.addCommand(cancelC);
    historyList.setCommandListener(this);
  }
	
	
  public String getCache(int pos) 
  {
    return(cacheName[pos]);
  }


  public void setCache(int pos, String val) 
  {
    cacheName[pos] = val;
  }
	
	
  public int getHistoryPos() 
  {
    return(historyPos);
  }

	
  /**
   * Scans from slot 0 and returns the first match, which need not be the newest.
   */
  public int findCache(String url) 
  {
    for(int i=0; i<MAX_HISTORY; i++) 
      if ( history[i].equals(url) && !cacheName[i].equals("") ) 
        return(i);
    return(-1);
  }

	
  // History is a ring buffer; the oldest entry is overwritten
  public int addHistory(String his) 
  {
    historyPos++;
    if (historyPos >= MAX_HISTORY) historyPos = 0; 

    history[historyPos] = his;
    // The new entry starts uncached; callers can fill it with setCache using the returned index.
    cacheName[historyPos] = "";
		
    return(historyPos);
  }

	
  public String getHistory(int pos) 
  {
    return(history[pos]);
  }


  public void clearCache() 
  {
    for (int i=0; i<MAX_HISTORY; i++)	
    {
      cacheName[i] = "";
      // For example, slot 3 gives "page[3].html".
      String cName = "page[".concat(Integer.toString(i)).concat("].html");
      try 
      {
        if (File.exists(cName)>=0) File.delete(cName);
      } catch (Exception e) {
         System.out.println(e.toString());
      }
    }
  }


  public void show() 
  {
    while (historyList.size() > 0) historyList.delete(0);
    // Entries are listed in slot order, which differs from visit order once the ring has wrapped.
    for (int i=0; i<MAX_HISTORY; i++) 
      if (!history[i].equals("")) 
        historyList.append(history[i], null);
    webBrowser.show(historyList);
  }


  public String back() 
  {
    // For example, at position 0 with only slots 1 to 3 filled, it wraps to 19 and skips down to
    // 3. The loop stops at slot 0 even when that slot is empty.
    historyPos--;
    if (historyPos<0) historyPos=MAX_HISTORY-1;
    while (historyPos>0 && history[historyPos].equals("") ) historyPos--;
    return(history[historyPos]);
  }


  public void commandAction(Command c, Displayable s) 
  {
    if (c==List.SELECT_COMMAND) 
    {
      int i = historyList.getSelectedIndex();
      webBrowser.go(historyList.getString(i),WebBrowser.GET, false);
    } else if (c==cancelC) 
    {
      webBrowser.show(null);
    }
  }

}
