/*
 * Plain holder for one page element or form field; TForm reads name, id, text and type, and sends
 * the field only when opt is 1.
 */
import javax.microedition.lcdui.Font;

public class TItem 
{

  final static int TEXT			= 0;
  final static int TEXTBOX 		= 1;
  final static int PASSWORD		= 2;
  final static int RADIO 			= 3;
  final static int CHECKBOX 		= 4;
  final static int BUTTON 		= 5;
  final static int HLINE 			= 6;


  Font font;
  String text = "";
  String name = "";
  String id   = "";
  int link = -1;
  int line = 1;
  int type = TEXT;
  int opt  = 0;
  int form =-1;
	

  public TItem() 
  {
	super();
  }

}
