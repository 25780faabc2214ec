/*
 * Extracts a session identifier into a SessionInfo item from the cleaned text of the session id
 * element. All other elements only reach the base handler.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;

import org.xml.sax.Attributes;

public final class SessionHandler extends BaseXmlHandler {

    public SessionHandler(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new SessionInfo();
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // Delegates unchanged.
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        SessionInfo currentS = ((SessionInfo) current);
        // Plain assignment, so if several session id elements appear in one item, the last one
        // wins.
        if ((currentS != null) && "e2sessionid".equals(localName)) {
            currentS.sessionId = EpgManager.cleanControlChars(text);
        }
        super.endElement(uri, localName, name);
    }
}
