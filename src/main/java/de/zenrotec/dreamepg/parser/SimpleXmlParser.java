/*
 * Reads a state reply into an ApiResult: the state element sets the success flag, and the state
 * text element becomes the message. Each tag is then forwarded to the base handler.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;

import org.xml.sax.Attributes;

public final class SimpleXmlParser extends BaseXmlHandler {

    public SimpleXmlParser(final String itemTag) {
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
            if ("e2state".equals(localName)) {
                // "TRUE" or "True" count as success, but "1" or "yes" give false.
                currentC.setSuccess(EpgManager.cleanControlChars(text));
            } else if ("e2statetext".equals(localName)) {
                currentC.message = EpgManager.cleanControlChars(text);
            }
        }
        // Forwarded for every tag, matched or not.
        super.endElement(uri, localName, name);
    }
}
