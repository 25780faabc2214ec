/*
 * Builds Receiver objects from a device-information document. Each item tag gets a new Receiver.
 * The e2frontend, e2interface and e2hdd opening tags each create a KeyValue, NetworkEntry or
 * StorageInfo and append it to the receiver's lists at once, and later closing tags of their
 * children fill the newest one. Three flags record which section (e2frontends, e2network or
 * e2hdds) the parser is inside, so that child names used in several places, such as e2name or
 * e2model, land on the right object.
 */
package de.zenrotec.dreamepg.parser;

import org.xml.sax.Attributes;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.KeyValue;
import de.zenrotec.dreamepg.model.NetworkEntry;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.StorageInfo;

public final class NetworkInfoHandler extends BaseXmlHandler {


	/**
	 * Newest entry of each kind; it is replaced when the next matching opening tag arrives, and
	 * the child tags that close after that go to the new one.
	 */
	private KeyValue frontend;
	private StorageInfo hdd;
	private NetworkEntry iface;
	private boolean inFrontends = false;
	private boolean inHdds = false;
	private boolean inNetwork = false;

	public NetworkInfoHandler(String tagName) {
		super(tagName);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// super runs first so the text is cleared and, on the item tag, current exists before any
		// entry is attached to it.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("e2frontend"))
		{
			frontend = new KeyValue();
			// Entries are added by reference before their fields are set, so values written later
			// in endElement show up in the receiver's list. Outside an item nothing is attached.
			if (current != null)
				((Receiver)current).packages.add(frontend);
		}
		else
			if (localName.equals("e2frontends"))
			{
				inFrontends = true;
			}
			else
				if (localName.equals("e2interface"))
				{
					iface = new NetworkEntry();
					if (current != null)
						((Receiver)current).interfaces.add(iface);
				}
				else
					if (localName.equals("e2network"))
					{
						inNetwork = true;
					}
					else
						if (localName.equals("e2hdd"))
						{
							hdd = new StorageInfo();
							if (current != null)
								((Receiver)current).volumes.add(hdd);
						}
						else
							if (localName.equals("e2hdds"))
							{
								inHdds = true;
							}
	}

	public void endElement(String uri, String localName, String qName)
	{
		Receiver currentReceiver = (Receiver)current;
		if (currentReceiver != null)
		{
			// The flags are checked in this order, so if more than one were set, frontends would
			// take precedence over network, and network over hdds.
			if (inFrontends)
			{
				if ("e2name".equals(localName))
					frontend.key = EpgManager.cleanControlChars(text);
				else
					if ("e2model".equals(localName))
						frontend.value = EpgManager.cleanControlChars(text);
			}
			else if (inNetwork)
			{
				if ("e2name".equals(localName) && iface != null)
					iface.name = EpgManager.cleanControlChars(text);
				else
					if ("e2mac".equals(localName) && iface != null)
						iface.type = EpgManager.cleanControlChars(text);
					else
						if ("e2ip".equals(localName) && iface != null)
							iface.address = EpgManager.cleanControlChars(text);
						else
							if ("e2dhcp".equals(localName) && iface != null)
								iface.mac = EpgManager.cleanControlChars(text);
							else
								if ("e2gateway".equals(localName) && iface != null)
									iface.gateway = EpgManager.cleanControlChars(text);
								else
									if ("e2netmask".equals(localName) && iface != null)
										iface.netmask = EpgManager.cleanControlChars(text);
			}
			else if (inHdds)
			{
				if ("e2capacity".equals(localName) && hdd != null)
					hdd.device = EpgManager.cleanControlChars(text);
				else
					if ("e2model".equals(localName) && hdd != null)
						hdd.mountPoint = EpgManager.cleanControlChars(text);
					else
						if ("e2free".equals(localName) && hdd != null)
							hdd.sizeText = EpgManager.cleanControlChars(text);
			}
			else
				if ("e2enigmaversion".equals(localName) && currentReceiver != null)
				{
					currentReceiver.hostname = EpgManager.cleanControlChars(text);
				}
				else
					if ("e2imageversion".equals(localName) && currentReceiver != null)
					{
						currentReceiver.model = EpgManager.cleanControlChars(text);
					}
					else
						if ("e2webifversion".equals(localName))
							currentReceiver.firmware = EpgManager.cleanControlChars(text);
						else
							if ("e2fpversion".equals(localName) && currentReceiver != null)
								currentReceiver.address = EpgManager.cleanControlChars(text);
							else
								if ("e2devicename".equals(localName) && currentReceiver != null)
									currentReceiver.mac = EpgManager.cleanControlChars(text);
			// Flags are cleared after the field branch, so the closing section tag first passes
			// through its own branch, where no name matches. They are cleared only while a
			// receiver exists.
			if (localName.equals("e2frontends"))
			{
				inFrontends = false;
			}
			else
				if (localName.equals("e2hdds"))
				{
					inHdds = false;
				}
				else
					if (localName.equals("e2network"))
					{
						inNetwork = false;
					}
		}
		// Called last so that the receiver is added to items only after the fields from its final
		// closing tags are set.
		super.endElement(uri, localName, qName);
	}

	protected void createItem() {
		current = new Receiver();
	}

}
