/*
 * Reads one tag string per Label item from the cleaned text of the tag element.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Label;

public final class TagHandler extends BaseXmlHandler {

    public TagHandler(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new Label();
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        Label currentS = (Label) current;
        if ((currentS != null) && "e2tag".equals(localName)) {
            // Plain assignment, so a second tag element in the same item replaces the first
            // instead of adding to it.
            currentS.value = EpgManager.cleanControlChars(text);
        }
        super.endElement(uri, localName, name);
    }
}
