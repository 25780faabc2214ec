/*
 * Builds Bouquet objects that hold only a name and a reference. Every e2servicename or
 * e2servicereference that closes while a bouquet is current overwrites that bouquet's value, so
 * the last one wins.
 */
package de.zenrotec.dreamepg.parser;

import org.xml.sax.Attributes;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;

public final class ServiceNameHandler extends BaseXmlHandler {

	private final int listType;

	public ServiceNameHandler(String tagName, int listType) {
		super(tagName);
		this.listType = listType;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Only delegates; the base class clears the buffer and creates the bouquet on the item
		// tag.
		super.startElement(uri, localName, qName, attributes);
	}

	public void endElement(String uri, String localName, String qName)
	{
		Bouquet currentBouquet = (Bouquet) current;
		if (currentBouquet != null)
		{
			if ("e2servicename".equals(localName))
			{
				currentBouquet.setName(EpgManager.cleanControlChars(text));
			}
			else
				if ("e2servicereference".equals(localName))
				{
					currentBouquet.reference = EpgManager.cleanControlChars(text);
				}
		}
		super.endElement(uri, localName, qName);
	}

	protected void createItem() {
		current = new Bouquet(listType);
	}

}
