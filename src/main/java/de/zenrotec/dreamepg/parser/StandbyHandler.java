/*
 * Captures the cleaned text of the standby element unconverted in a StringFlag; no interpretation
 * of the value happens here.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.StringFlag;

public final class StandbyHandler extends BaseXmlHandler {

    public StandbyHandler(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new StringFlag();
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        StringFlag currentS = (StringFlag) current;
        // Without a current item the value is dropped.
        if ((currentS != null) && "e2instandby".equals(localName)) {
            currentS.rawValue = EpgManager.cleanControlChars(text);
        }
        super.endElement(uri, localName, name);
    }
}
