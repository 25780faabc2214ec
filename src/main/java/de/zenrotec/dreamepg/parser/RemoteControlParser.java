/*
 * Reads a command reply into an ApiResult: the result element sets the success flag, and the
 * result text element becomes the message. Each closing tag is then forwarded to the base handler.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;

import org.xml.sax.Attributes;

public final class RemoteControlParser extends BaseXmlHandler {

    public RemoteControlParser(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new ApiResult();
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        ApiResult currentC = (ApiResult) current;
        if (currentC != null) {
            if ("e2result".equals(localName)) {
                // Any value other than "true" in some letter case, including empty text, sets
                // success to false.
                currentC.setSuccess(EpgManager.cleanControlChars(text));
            } else if ("e2resulttext".equals(localName)) {
                currentC.message = EpgManager.cleanControlChars(text);
            }
        }
        // Forwarded even when no item is current.
        super.endElement(uri, localName, name);
    }
}
