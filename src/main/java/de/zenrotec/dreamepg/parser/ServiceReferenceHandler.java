/*
 * Builds Service2 items that receive only the cleaned service reference text; name elements are
 * not read.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;

public final class ServiceReferenceHandler extends BaseXmlHandler {

    public ServiceReferenceHandler(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new Service2();
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        Service2 currentS = (Service2) current;
        // Needs both a current item and the reference element; otherwise nothing is set.
        if ((currentS != null) && "e2servicereference".equals(localName)) {
            currentS.setServiceRef(EpgManager.cleanControlChars(text));
        }
        // Called for every tag, so the base handler receives each closing tag, including the item
        // tag.
        super.endElement(uri, localName, name);
    }
}
