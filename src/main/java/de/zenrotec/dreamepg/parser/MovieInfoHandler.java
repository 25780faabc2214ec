/*
 * Turns recording entries into EventDetails objects, and every new item carries the serviceRef
 * given to the constructor. On each closing tag, the cleaned element text goes to the field or
 * setter chosen for that element name, and the tag is then forwarded to the base handler.
 * Exceptions, including a failed cast of current, are caught and logged at debug level so they do
 * not abort the parse.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EventDetails;

import org.xml.sax.Attributes;

public final class MovieInfoHandler extends BaseXmlHandler {

    /**
     * Copied into the category of every item this handler creates.
     */
    private final String serviceRef;

    public MovieInfoHandler(final String itemTag, final String serviceRef) {
        super(itemTag);
        this.serviceRef = serviceRef;
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // Delegates with no start-tag handling of its own.
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        EventDetails currentM = null;
        try {
            // Throws ClassCastException if current holds another type; the catch below logs it.
            currentM = (EventDetails) current;

            // With no current item, only the base handler sees the tag.
            if (currentM != null) {
                if ("e2title".equals(localName))
                    currentM.setTitle(EpgManager.cleanControlChars(text));
                else if ("e2servicereference".equals(localName))
                    currentM.subtitle = EpgManager.cleanControlChars(text);
                else if ("e2servicename".equals(localName))
                    currentM.setDescription(EpgManager.cleanControlChars(text));
                else if ("e2description".equals(localName))
                    currentM.setShortText(EpgManager.cleanControlChars(text));
                else if ("e2descriptionextended".equals(localName))
                    currentM.setLongText(EpgManager.cleanControlChars(text));
                else if ("e2time".equals(localName))
                    currentM.startTimestamp = EpgManager.cleanControlChars(text);
                else if ("e2length".equals(localName))
                    currentM.durationText = EpgManager.cleanControlChars(text);
                else if ("e2filename".equals(localName))
                    currentM.url = EpgManager.cleanControlChars(text);
                else if ("e2tags".equals(localName))
                    currentM.channel = EpgManager.cleanControlChars(text);
                else if ("e2filesize".equals(localName))
                    currentM.durationValue = EpgManager.cleanControlChars(text);
            }

            // Skipped if a setter above throws, because control jumps to the catch.
            super.endElement(uri, localName, name);
        } catch (Exception e) {
            // Logged only, so one bad element does not stop the rest of the document.
            EpgManager.logDebug(e.toString());
        }
    }

    @Override
    protected final void createItem() {
        EventDetails item = new EventDetails();
        // Set when the item is created, before any child element is read.
        item.category = serviceRef;
        current = item;
    }
}
