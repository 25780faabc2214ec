/*
 * Fills a Progress object from status elements: the cleaned text of three child elements is passed
 * to the end, current and start percent setters. Every closing tag, whether mapped or not, is then
 * passed to the base handler.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Progress;

import org.xml.sax.Attributes;

public final class FrontendStatusParser extends BaseXmlHandler {

    public FrontendStatusParser(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new Progress();
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // Only delegates to the base class.
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        Progress currentF = (Progress) current;
        // With no current item no field is set, but the tag is still forwarded.
        if (currentF != null) {
            if ("e2snr".equals(localName)) {
                currentF.setEndPercent(EpgManager.cleanControlChars(text));
            } else if ("e2ber".equals(localName)) {
                currentF.setCurrentPercent(EpgManager.cleanControlChars(text));
            } else if ("e2acg".equals(localName)) {
                currentF.setStartPercent(EpgManager.cleanControlChars(text));
            }
        }
        super.endElement(uri, localName, name);
    }
}
