/*
 * Builds Box objects describing a receiver's status from a SAX parse. The item tag creates a Box.
 * Each e2nim opening tag appends a new KeyValue to its nims, and each e2hddinfo opening tag
 * appends a new StorageInfo to its hdds. The inTuner and inHdd flags tell endElement whether short
 * child names such as name, model or free belong to the newest tuner entry, to the newest disk or
 * to the box itself. Any other closing tag that matches one of the e2 names copies its cleaned
 * text into the matching Box field.
 */
package de.zenrotec.dreamepg.parser;

import org.xml.sax.Attributes;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Box;
import de.zenrotec.dreamepg.model.KeyValue;
import de.zenrotec.dreamepg.model.StorageInfo;

public final class ReceiverInfoHandler extends BaseXmlHandler  {

	/**
	 * Newest tuner entry; the name and type children that close inside e2tunerinfo are written to
	 * it.
	 */
	private KeyValue nim;
	private boolean inTuner = false;
	private boolean inHdd = false;
	private StorageInfo hdd;

	public ReceiverInfoHandler(String tagName) {
		super(tagName);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// super runs first so the buffer is cleared and a new Box exists before entries are
		// attached to it.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("e2nim"))
		{
			nim = new KeyValue();
			// Added by reference before it is filled, and only when an item is open.
			if (current != null)
				((Box)current).nims.add(nim);
		}
		else
			if (localName.equals("e2tunerinfo"))
			{
				inTuner = true;
			}
			else
				if (localName.equals("e2hddinfo"))
				{
					// The disk opening tag both creates the entry and sets its own flag, so each
					// e2hddinfo block yields one StorageInfo, filled by its capacity, model and
					// free children.
					hdd = new StorageInfo();
					if (current != null)
						((Box)current).hdds.add(hdd);
					inHdd = true;
				}
	}

	public void endElement(String uri, String localName, String qName)
	{
		Box currentBox = (Box)current;
		if (currentBox != null)
		{
			// inTuner is tested before inHdd, so a tag inside both sections would fill the tuner
			// entry. Outside both sections, the long chain below maps each e2 tag name to one Box
			// field, and any name not listed is ignored.
			if (inTuner)
			{
				// Example: inside e2tunerinfo, <name>Tuner A</name> sets the key of the KeyValue
				// created by the latest e2nim, and the following <type> sets its value.
				if ("name".equals(localName))
				{
					nim.key = EpgManager.cleanControlChars(text);
				}
				else
					if ("type".equals(localName))
						nim.value = EpgManager.cleanControlChars(text);
			}
			else
				if (inHdd)
				{
					if ("capacity".equals(localName))
					{
						hdd.device = EpgManager.cleanControlChars(text);
					}
					else
						if ("model".equals(localName))
							hdd.mountPoint = EpgManager.cleanControlChars(text);
						else
							if ("free".equals(localName))
								hdd.sizeText = EpgManager.cleanControlChars(text);
				}
				else
					if ("e2enigmaversion".equals(localName))
						currentBox.enigmaVersion = EpgManager.cleanControlChars(text);
					else
						if ("e2imageversion".equals(localName))
							currentBox.imageVersion = EpgManager.cleanControlChars(text);
						else
							if ("e2webifversion".equals(localName))
								currentBox.webifVersion = EpgManager.cleanControlChars(text);
							else
								if ("e2fpversion".equals(localName))
									currentBox.fpVersion = EpgManager.cleanControlChars(text);
								else
									if ("e2model".equals(localName))
										currentBox.model = EpgManager.cleanControlChars(text);
									else
										if ("e2lanmac".equals(localName))
											currentBox.lanMac = EpgManager.cleanControlChars(text);
										else
											if ("e2landhcp".equals(localName))
												currentBox.lanDhcp = EpgManager.cleanControlChars(text);
											else
												if ("e2lanip".equals(localName))
													currentBox.lanIp = EpgManager.cleanControlChars(text);
												else
													if ("e2lanmask".equals(localName))
														currentBox.lanMask = EpgManager.cleanControlChars(text);
													else
														if ("e2langw".equals(localName))
															currentBox.lanGateway = EpgManager.cleanControlChars(text);
														else
															if ("e2servicename".equals(localName))
																currentBox.serviceName = EpgManager.cleanControlChars(text);
															else
																if ("e2servicenamespace".equals(localName))
																	currentBox.serviceNamespace = EpgManager.cleanControlChars(text);
																else
																	if ("e2serviceaspect".equals(localName))
																		currentBox.serviceAspect = EpgManager.cleanControlChars(text);
																	else
																		if ("e2serviceprovider".equals(localName))
																			currentBox.serviceProvider = EpgManager.cleanControlChars(text);
																		else
																			if ("e2videowidth".equals(localName))
																				currentBox.videoWidth = EpgManager.cleanControlChars(text);
																			else
																				if ("e2videoheight".equals(localName))
																					currentBox.videoHeight = EpgManager.cleanControlChars(text);
																				else
																					if ("e2servicevideosize".equals(localName))
																						currentBox.serviceVideoSize = EpgManager.cleanControlChars(text);
																					else
																						if ("e2apid".equals(localName))
																							currentBox.audioPid = EpgManager.cleanControlChars(text);
																						else
																							if ("e2vpid".equals(localName))
																								currentBox.videoPid = EpgManager.cleanControlChars(text);
																							else
																								if ("e2pcrpid".equals(localName))
																									currentBox.pcrPid = EpgManager.cleanControlChars(text);
																								else
																									if ("e2pmtpid".equals(localName))
																										currentBox.pmtPid = EpgManager.cleanControlChars(text);
																									else
																										if ("e2txtpid".equals(localName))
																											currentBox.txtPid = EpgManager.cleanControlChars(text);
																										else
																											if ("e2tsid".equals(localName))
																												currentBox.tsId = EpgManager.cleanControlChars(text);
																											else
																												if ("e2onid".equals(localName))
																													currentBox.onId = EpgManager.cleanControlChars(text);
																												else
																													if ("e2sid".equals(localName))
																														currentBox.sId = EpgManager.cleanControlChars(text);

			// Flags are cleared after the field chain has run, and only while a box exists.
			if (localName.equals("e2tunerinfo"))
			{
				inTuner = false;
			}
			else
				if (localName.equals("e2hddinfo"))
				{
					inHdd = false;
				}
		}
		// Called last so the box reaches items only after its final fields are set.
		super.endElement(uri, localName, qName);
	}

	protected void createItem() {
		current = new Box();
	}

}
