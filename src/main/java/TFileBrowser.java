import com.siemens.mp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class TFileBrowser  implements CommandListener
{


  // System variables
  private WebBrowser webBrowser;
  private TextBox    text;
  private Command    backC   = new Command("Back",   Command.SCREEN, 1);
  private Command    cancelC = new Command("Cancel", Command.SCREEN, 2);
  private Image      folderImg; 
  private Image      htmlImg; 
  private List       files;
  private String []  names;
  private Image[]    images; 
  /**
   * Current directory; open and back keep it ending with '/'.
   */
  private String     dir = "a:/";

  /**
   * Name relative to dir, consumed and cleared by open.
   */
  public String     fileName;


  public TFileBrowser(WebBrowser wBrowser, TextBox tb) 
  {
    super();
    webBrowser = wBrowser;
    text = tb;
    fileName = "";
    try 
    {
      folderImg = Image.createImage("folder.png");
    } catch (Exception e) 
    {
      System.out.println(e.toString());
    }
    try 
    {
      htmlImg = Image.createImage("html.png");
    } catch (Exception e) 
    {
      System.out.println(e.toString());
    }
  }


  public void back()
  {
    // The root check ignores case.
    if (dir.toUpperCase().equals("A:/"))
      webBrowser.show(text);
    else
    {
      // Strip the trailing slash, then the last path component
      dir = dir.substring(0,dir.length()-1);
      // For example, "a:/x/y/" becomes "a:/x/y" and then "a:/x/", and open with an empty fileName
      // lists it.
      dir = dir.substring(0,dir.lastIndexOf('/')+1);
      open();
    }
  }


  private void processList()
  {
    if (names == null) return;
    // Matches names by index, so an empty folder gets an empty array, never a stale one. A
    // null entry shows no icon, including when the directory check throws.
    images = new Image[names.length];

    for (int i=0; i<names.length; i++)
    {
      String fullPath = dir.concat(names[i]);
      try
      {
        // Only names ending in ".html", in any case, get the page icon.
        if (File.isDirectory(fullPath))
          images[i]=folderImg;
        else if (fullPath.toUpperCase().endsWith(".HTML"))
          images[i]=htmlImg;
        else
          images[i]=null;
      }
      catch (Exception e)
      {
        System.out.println(e.toString());
      }
    }
  }


  public void open () 
  {
    try 
    {
      // For example, dir "a:/x/" with fileName "doc" gives "a:/x/doc".
      fileName = dir.concat(fileName);
      if (File.isDirectory(fileName)) 
      {
        // When the path already ends in '/', as it does when dir itself is reopened, dir is left
        // unchanged.
        if (!fileName.endsWith("/")) dir=fileName.concat("/");
        names  = File.list(fileName);
        processList();      
        // Each entry of images matches the name at the same index, because processList built it
        // from names.
        files = new List(dir, Choice.IMPLICIT, names, images);
        files.addCommand(backC);
        files.addCommand(cancelC);
        files.setCommandListener(this);
        webBrowser.show(files);
      } else 
      {
        text.setString("file://".concat(fileName));
        webBrowser.show(text);
      }
    } catch (Exception e) 
    {
      System.out.println(e.toString());
    }
    fileName = "";
  }


  public void commandAction(Command c, Displayable s) 
  {
    if (c == List.SELECT_COMMAND) 
    {
      // The List was built from names in the same order, so the selected index picks the matching
      // name.
      fileName = names[files.getSelectedIndex()];
      open();
    } else if (c==backC)
      back();
    else if (c==cancelC)
      webBrowser.show(text);
  }

}
