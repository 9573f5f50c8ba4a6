/*
 * Checks HTML forms end to end. A served page with hidden, text, checkbox, radio and submit inputs
 * is filled with key presses, and the request the server receives is compared in full.
 * fillAndSubmit depends on the order in which DOWN moves through the form items, so changing the
 * form markup changes which key reaches which field. The last test calls TForm directly to check
 * its percent encoding and how fields are joined onto the action URL.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
    static WebBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Phone.start();
        Phone.serve("/get", "sent<br>");
        Phone.serve("/post", "sent<br>");
    }

    static void fillAndSubmit(String method) throws Exception {
        Phone.serve("/" + method + ".html", "<form action=\"/" + method + "\" method=\"" + method + "\">"
                + "<input type=\"hidden\" name=\"h\" value=\"1 2\">"
                + "<input type=\"text\" name=\"q\" value=\"old\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"on\">"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked>"
                + "<input type=\"radio\" name=\"r\" value=\"b\">"
                + "<input type=\"submit\" value=\"Go\"></form>");
        Phone.open(Phone.url("/" + method + ".html"));
        // The radio item with text "a" is the checked one, which shows as opt 1.
        assertEquals(1, Phone.item("a").opt);
        // The first FIRE reaches the text field, which opens a TextBox holding the field's current
        // value.
        Phone.key(Canvas.FIRE);
        TextBox input = Phone.screen(TextBox.class);
        assertEquals("old", input.getString());
        input.setString("a b");
        Phone.press("OK");
        Phone.screen(WebCanvas.class);
        // DOWN then FIRE ticks the checkbox. Two more DOWNs reach radio b and FIRE picks it, and
        // the last DOWN lands on the Go button.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.DOWN);
        // The log is cleared just before submitting, so it then holds only the form's own request.
        Phone.requests.clear();
        Phone.key(Canvas.FIRE);
    }

    @Test
    public void aFilledGetFormReachesTheServer() throws Exception {
        fillAndSubmit("get");
        // Every value is encoded, digits and spaces included: "1 2" becomes %31%20%32. Letters
        // stay plain.
        assertEquals("[GET /get?h=%31%20%32&q=a%20b&c=on&r=b]", Phone.requests.toString());
        assertEquals("sent|", Phone.text());
    }

    @Test
    public void aPostFormIsSentByPost() throws Exception {
        fillAndSubmit("post");
        // A post form still carries its fields in the query of the request line, as the expected
        // string shows.
        assertEquals("[POST /post?h=%31%20%32&q=a%20b&c=on&r=b]", Phone.requests.toString());
    }

    @Test
    public void fieldValuesArePercentEncodedIntoTheAction() {
        TForm form = new TForm(new Vector(), "http://h/s");
        assertEquals("Az%31%20%2f%c0%09", form.stringConvert("Az1 /\u0410\t"));
        assertEquals("", form.stringConvert(""));
        form.addHidden("a", "x");
        form.addHidden("b", "y");
        // The first hidden field starts the query with '?', and later fields join it with '&'.
        assertEquals("http://h/s?a=x&b=y", form.action);
        form = new TForm(new Vector(), "http://h/s?k=v");
        form.addHidden("a", "x");
        // When the action already has a query, even the first added field is joined with '&'.
        assertEquals("http://h/s?k=v&a=x", form.getUrl());
    }
}
