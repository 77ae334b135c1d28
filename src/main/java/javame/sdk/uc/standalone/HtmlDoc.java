/*
 * An HTML document filled by appending strings of HTML tags with fixed Tahoma fonts and colours.
 * When registered as a hyperlink listener, it opens activated links in the system browser. The
 * expected call order is startHtml, then any insert methods, then endHtml; removeAllText empties
 * it for reuse.
 */
package javame.sdk.uc.standalone;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

public class HtmlDoc extends HTMLDocument implements HyperlinkListener {

	public HtmlDoc() {
		super();
	}
		
	public void startHtml() {
		try {
			// Inserts at offset 0, so calling it after other inserts would place the opening tags
			// before them.
			insertString(0, "<html> <head></head><body style='overflow:auto'>", null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void endHtml() {
		try {
			insertString(getLength(), "</body></html>", null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void insertBoldBlackStringAtTheEnd(String text) {
		try {
			// The text is concatenated without escaping, so any tags it contains become part of
			// the markup.
			String str = "<font color=black face=Tahoma size=\"-1\"><B>" + text + "</B></font>";
			insertString(getLength(), str, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void insertBlackTitleStringAtTheEnd(String text) {
		try {
			String str = "<font color=black face=Tahoma size=\"+1\"><BR><BR>" + text + "</font><BR><BR>";
			insertString(getLength(), str, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void insertBlackStringAtTheEnd(String text) {
		try {
			String str = "<font color=black face=Tahoma size=\"-1\">" + text + "</font><BR>";
			insertString(getLength(), str, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void removeAllText() {
		try {
			remove(0, getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void insertLinkAtTheEnd(String link, String text) {
		try {
			// Both the link and the text are placed into the markup exactly as given.
			String str = "<A href=" + link + "><font color=blue face=Tahoma size=\"-1\">" + text + "</B></font></A><BR>";
			insertString(getLength(), str, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	private void showURL(URL url) {
		try {		
			// Any failure, including a platform without Desktop browse support, is ignored, so the
			// click does nothing.
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			// disregard
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent evt) {
		// Only ACTIVATED events open a browser; ENTERED and EXITED hover events are ignored.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			showURL(evt.getURL());
		}
	}
}
