/*
 * Keeps a list of named URLs: names live in the List's entries and URLs in urls at the same
 * indexes, so every change touches both together. Commands on the list open the form to add or
 * edit, delete an entry, or navigate through the browser. The form's Save appends when selBmk is
 * -1 and otherwise overwrites that index, then rewrites the file. load appends what the file holds
 * to both structures without clearing them first.
 */
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TBookmarks
  implements CommandListener
{

  // Constants
  public static final String FILENAME = "bookmarks.ini";  
  /**
   * Ends every field in the file, names and URLs alike.
   */
  public static final String CR = String.valueOf('\r');


  // System variables
  private WebBrowser  webBrowser;
  private List        bmkList;
  private Form        bmkForm;
  public  TextField   bmkName;
  private TextField   bmkUrl;

  private Command addC    = new Command("Add",    Command.SCREEN, 1);
  private Command editC   = new Command("Edit",   Command.SCREEN, 2);
  private Command deleteC = new Command("Delete", Command.SCREEN, 3);
  private Command backC   = new Command("Back",   Command.CANCEL, 4);

  private Command saveC   = new Command("Save",   Command.SCREEN, 1);
  private Command cancelC = new Command("Cancel", Command.CANCEL, 2);

  /**
   * Holds the URL strings; element i belongs to the List entry at index i.
   */
  Vector urls     = new Vector();
		
  /**
   * Index of the bookmark open in the form, or -1 when the form is adding a new one; the Save
   * branch of commandAction reads it.
   */
  private int selBmk = -1;


  public TBookmarks(WebBrowser wBrowser) 
  {
    super();
    webBrowser = wBrowser;
			
    bmkList = new List("Bookmarks", Choice.IMPLICIT);
    bmkList.addCommand(addC);
    bmkList.addCommand(editC);
    bmkList.addCommand(deleteC);
    bmkList.addCommand(backC);
    bmkList.setCommandListener(this);

    bmkForm = new Form("");
    bmkName = new TextField("Name:", "", 255, TextField.ANY);
    bmkUrl  = new TextField("URL:",  "", 255, TextField.URL);
    bmkForm.append(bmkName);
    bmkForm.append(bmkUrl);
    bmkForm.addCommand(saveC);
    bmkForm.addCommand(cancelC);
    bmkForm.setCommandListener(this);
  }


  public void show() 
  {
    webBrowser.show(bmkList);
  }


  /**
   * Only fills and shows the form; nothing is stored until Save is chosen.
   */
  public void add(String name, String url) 
  {
    // Reset so that Save appends instead of overwriting the last edited entry.
    selBmk = -1;

    bmkForm.setTitle("Add");
    bmkName.setString(name);
    bmkUrl.setString(url);
 
    webBrowser.show(bmkForm);
  }


  private void delete(int num) 
  {
    // Removed from both structures at the same index to keep them aligned, then the file is
    // rewritten.
    bmkList.delete(num);
    urls.removeElementAt(num);

    save();
  }

  private void edit(int num) 
  {
    selBmk = num;

    bmkForm.setTitle("Edit");
    bmkName.setString(bmkList.getString(num));
    bmkUrl.setString((String)urls.elementAt(num));

    webBrowser.show(bmkForm);
  }

	
  // Writes name and URL of each bookmark, each followed by CR
  private void save() 
  {
    // The old file is removed first, so it keeps no stale tail, and with no bookmarks none is
    // left.
    try 
    {
      // A result of 0 or more is taken to mean the file is present.
      if (File.exists(FILENAME)>=0) 
        File.delete(FILENAME);
    }
    catch (Exception e) 
    {
      System.out.println(e.toString());
    }
    // With no bookmarks no file is written, so a later load finds nothing.
    if (urls.size() > 0) 
    {
      String bufStr = new String();
      // For example, bookmarks ("A", "u1") and ("B", "u2") give "A\ru1\rB\ru2\r".
      for (int i=0; i<urls.size(); i++) 
      {
        bufStr = bufStr.concat(bmkList.getString(i));
        bufStr = bufStr.concat(CR);
        bufStr = bufStr.concat((String)urls.elementAt(i));
        bufStr = bufStr.concat(CR);
      }

      File f = new File();
      // Starts at 0 so the finally block has a value to pass to close even when open throws.
      int fd = 0;
      try 
      {
        fd = f.open(FILENAME);
        byte [] buf = bufStr.getBytes();
        f.write(fd, buf, 0, buf.length);
      }
      catch (Exception e) 
      {
        System.out.println(e.toString());
      } 
      finally 
      {
        try 
        {
          f.close(fd);
        } 
        catch (Exception e) 
        {
          System.out.println(e.toString());
        }
      }
    }
  }


  public void load() 
  {
    File f = new File();
    int fd = 0;

    if (File.exists(FILENAME)>=0) 
    {

      try 
      {
         fd = f.open(FILENAME);
         // The whole file is read into one buffer sized by its length.
         byte buf[] = new byte[f.length(fd)];
         f.read(fd, buf, 0, buf.length);
         // Decoded with the platform default encoding, the same one getBytes used when saving.
         String bufStr = new String(buf);

         // Words alternate between name and URL; an empty one, such as an empty name, keeps its
         // place
         boolean isName = true;
         String word = "";
         for (int i=0; i<bufStr.length(); i++) 
         {
           char ch = bufStr.charAt(i);
           // '\n' is dropped, so CRLF line ends read the same as bare CR; text after the last CR
           // is never stored.
           if (ch != '\n')
           if (ch != '\r') 
             word += ch;
           else 
           {
             // For example, "A\ru1\r" appends "A" to the list and then adds "u1" to urls.
             if (isName)
               bmkList.append(word, null);
             else
               urls.addElement(new String(word));
             word = "";
             isName = !isName;
           } 
         }

      } 
      catch (Exception e) 
      {
        System.out.println(e.toString());
      } 
      finally 
      {
        try 
        {
          f.close(fd);
        } 
        catch (Exception e) 
        {
          System.out.println(e.toString());
        }
      }
    }
  }


  public void commandAction(Command c, Displayable s) 
  {
    // Read before dispatch; it is -1 when the list is empty.
    int i = bmkList.getSelectedIndex();

    if (c==List.SELECT_COMMAND)
      webBrowser.go((String)urls.elementAt(i),WebBrowser.GET,false);
    else if (c==backC)
      webBrowser.show(null);
    else if (c==cancelC) 
      show();
    else if (c==addC) 
      add("", webBrowser.curUrl);
    else if (c==editC) 
    {
      if (i!=-1) 
        edit(i);
    } else if (c==deleteC) 
    {
      if (i!=-1) 
        delete(i);
    } else if (c==saveC) 
    {
      if (selBmk==-1) 
      {
        bmkList.append(bmkName.getString(), null);
        urls.addElement(new String(bmkUrl.getString()));
      } else 
      {
        bmkList.set(selBmk, bmkName.getString(), null); 
        urls.setElementAt(new String(bmkUrl.getString()), selBmk);
      }
      // The file is rewritten after every add or edit.
      save();
      webBrowser.show(bmkList);
    }
  }


}
