/*
 * Builds Service2 items from service lists by passing the cleaned name and reference texts to
 * their setters. Other child elements are ignored here, and every closing tag still goes to the
 * base handler.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;

import org.xml.sax.Attributes;

public final class ServiceNameHandler2 extends BaseXmlHandler {

    public ServiceNameHandler2(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        current = new Service2();
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // Pure delegation to the base class.
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        Service2 currentS = (Service2) current;
        // Each element sets its own field, so name and reference may arrive in either order.
        if (currentS != null) {
            if ("e2servicename".equals(localName)) {
                currentS.setServiceName(EpgManager.cleanControlChars(text));
            } else if ("e2servicereference".equals(localName)) {
                currentS.setServiceRef(EpgManager.cleanControlChars(text));
            }
        }
        super.endElement(uri, localName, name);
    }
}
