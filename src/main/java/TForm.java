/*
 * Collects a form's fields as indexes into a shared Vector of TItem and builds a GET URL from the
 * action plus name=value pairs. addElement records fields, ignoring any beyond 30. setRadio marks
 * one option of a radio group. addHidden appends a pair directly to action. getUrl appends the
 * fields whose opt is 1, with values percent-encoded by stringConvert.
 */
import java.util.Vector;

public class TForm 
{
	static final int MAX_ELEMENTS = 30;

	/**
	 * Indexes into items; only the first size slots are in use.
	 */
	int []	elements = new int[MAX_ELEMENTS];	
	int		size = 0;
	String  action = "";
	String  method;
	Vector  items = null;


	public TForm(Vector titems, String act) 
	{
		super();
		items = titems;
		action = act;
		size = 0;
	}


	public void removeAll() 
	{
		// Only the count is reset; old slots are overwritten by later adds.
		size = 0;
	}


	public void addElement(int num) 
	{
		if (size < MAX_ELEMENTS) 
		{
			elements[size] = num;
			size++;			
		}
	}

	/**
	 * Percent-encodes every char except ASCII letters; digits and spaces are encoded too, so
	 * "a 1" becomes "a%20%31".
	 */
	public String stringConvert(String text) 
	{
		String res = "";
		String hex = "";
		if (!text.equals("")) 
		{
			for (int i=0; i<text.length(); i++) 
			{
				char ch = text.charAt(i);
				if ( (((ch>='A') && (ch<='Z')) || ((ch>='a') && (ch<='z'))) )
					res += ch;
				else 
				{
					int ich = ch;
					// Map Cyrillic Unicode letters to their Windows-1251 codes
					if (ich>255) ich = ich + 192 - 1040;
					// For example, '-' (45) gives "2d", and Cyrillic 'Я' (1071) maps to 223, which
					// gives "df".
					hex = Integer.toHexString(ich);
					if (hex.length()<2) hex = '0' + hex;
					res = res.concat("%").concat(hex);
				}
			}
			return(res);
		} else
			return(res);
	}

	
	public void addHidden(String par, String val) 
	{
		// A '?' is added only if the action has none, and '&' only if it does not already end with
		// a separator.
		if (action.indexOf("?")==-1) action += '?';
		if (!action.endsWith("&") && !action.endsWith("?")) action += '&';
		action = action.concat(par).concat("=").concat(stringConvert(val));
	}


	public void setRadio(String rname, String rid) 
	{
		for (int i=0; i<size; i++) 
		{
			TItem item = (TItem)items.elementAt(elements[i]);
			// Only the item's name and id are uppercased, so rname and rid must be passed in upper
			// case to match.
			if ( item.name.toUpperCase().equals(rname) ) 
			{				
				if ( item.id.toUpperCase().equals(rid) )
					item.opt = 1;
				else
					item.opt = 0;
			}
		}
	}
	

	public String getUrl() 
	{

		String res=action;

		if (res.indexOf("?")==-1) res += '?';

		for(int i=0; i<size; i++) 
		{
			TItem item = (TItem)items.elementAt(elements[i]);

			// Buttons are never sent, and other items only when opt is 1.
			if (item.type != TItem.BUTTON)
				if (item.opt == 1 ) 
				{
					String par = item.name;
					String val = stringConvert(item.text);
					if ( (item.type==TItem.RADIO) && (item.opt==0) ) val="";
					if (!res.endsWith("&") && !res.endsWith("?")) res += '&';
					res = res.concat(par).concat("=").concat(val);
				} 
		}
		return(res);
	}	
}
