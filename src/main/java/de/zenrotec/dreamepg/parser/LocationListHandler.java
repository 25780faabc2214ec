/*
 * Collects location paths into a RecentPaths item by appending the cleaned text of each location
 * element to its history list in document order, so repeated paths are kept.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.RecentPaths;

public final class LocationListHandler extends BaseXmlHandler {

    public LocationListHandler(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new RecentPaths();
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        RecentPaths rp = ((RecentPaths) current);
        // Nothing is added while current is null.
        if ((rp != null) && "e2location".equals(localName)) {
            rp.history.add(EpgManager.cleanControlChars(text));
        }
        super.endElement(uri, localName, name);
    }
}
