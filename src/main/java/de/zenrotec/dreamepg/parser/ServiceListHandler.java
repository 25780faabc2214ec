/*
 * Builds Bouquet objects, each holding its services, from a service-list document. Name and
 * reference tags set the bouquet's own values when they appear outside e2servicelist, and the
 * current service's values when they appear inside it. Each e2service is added to the bouquet when
 * it closes.
 */
package de.zenrotec.dreamepg.parser;

import org.xml.sax.Attributes;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;

public final class ServiceListHandler extends BaseXmlHandler {


	private Service2 currentService;
	private boolean inServiceList = false;
	/**
	 * Passed unchanged to every Bouquet this handler creates.
	 */
	private final int listType;

	public ServiceListHandler(String tagName, int listType) {
		super(tagName);
		this.listType = listType;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("e2service"))
		{
			currentService = new Service2();
		}
		else
			if (localName.equals("e2servicelist"))
			{
				inServiceList = true;
			}
	}

	public void endElement(String uri, String localName, String qName)
	{
		Bouquet currentBouquet = (Bouquet) current;
		if (currentBouquet != null)
		{
			if ("e2service".equals(localName))
			{
				// Services that never received a reference are dropped; a service with only a name
				// is not added.
				if (currentService.getServiceRef() != null)
					currentBouquet.addService(currentService);
			}
			else
				if ("e2servicename".equals(localName))
				{
					// Example: an e2servicename reading "News" before e2servicelist names the
					// bouquet, while the same tag inside the list names the current service.
					if (inServiceList)
						currentService.setServiceName(EpgManager.cleanControlChars(text));
					else
						currentBouquet.setName(EpgManager.cleanControlChars(text));
				}
				else
					if ("e2servicereference".equals(localName))
					{
						if (inServiceList)
							currentService.setServiceRef(EpgManager.cleanControlChars(text));
						else
							currentBouquet.reference = EpgManager.cleanControlChars(text);
					}
					else
						if (localName.equals("e2servicelist"))
						{
							inServiceList = false;
						}
		}
		super.endElement(uri, localName, qName);

		// Cleared only after super has added the bouquet to items; clearing it earlier would drop
		// the bouquet, and keeping it would let later tags change a finished bouquet.
		if (tagName.equals(localName))
			current = null;
	}

	protected void createItem() {
		current = new Bouquet(listType);
	}

}
