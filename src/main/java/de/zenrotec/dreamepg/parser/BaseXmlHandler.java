/*
 * Collects one object per occurrence of a chosen element from a SAX parse into items. startElement
 * clears the text buffer and, on the chosen tag, calls createItem so a subclass sets current.
 * characters appends to text, and endElement adds current to items when the chosen tag closes.
 * Subclasses read text in their own endElement before calling this one, so each value is set
 * before its item is added.
 */
package de.zenrotec.dreamepg.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

import de.zenrotec.dreamepg.model.Searchable;

public abstract class BaseXmlHandler implements Searchable, ContentHandler {

	final public ArrayList<Object> items = new ArrayList<Object>();
	final String tagName;
	Object current;
	String text;

	public BaseXmlHandler(String tagName) {
		this.tagName = tagName;
	}

	public void characters(char[] ch, int start, int length)
	{
		try {
			// A SAX parser may deliver one element's text in several chunks, so they are joined
			// here; if the joined string cannot be built, the buffer is emptied instead.
			text = text + new String(ch, start, length);
		} catch (OutOfMemoryError e) {
			text = "";
		}
	}

	public void endDocument()
	{
	}

	public void endElement(String uri, String localName, String qName)
	{
		// current is not reset here, so it still points at the last item after that item's tag has
		// closed.
		if (tagName.equals(localName) && current != null)
		{
			items.add(current);
		}
	}

	public void endPrefixMapping(String arg0)
	{
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	public void processingInstruction(String arg0, String arg1)
	{
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void skippedEntity(String arg0)
	{
	}

	public void startDocument()
	{
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Because every opening tag clears the buffer, text holds only what came after the most
		// recent opening tag: in <e2name>Box</e2name>, endElement sees "Box".
		text = "";
		if (tagName.equals(localName))
			createItem();
	}

	public void startPrefixMapping(String prefix, String uri)
	{
	}

	protected abstract void createItem();

}
