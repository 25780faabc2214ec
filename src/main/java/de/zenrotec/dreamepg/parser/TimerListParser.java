/*
 * Maps timer list entries onto TimerEntry objects. On each closing tag, the element name selects
 * one field or setter of the current entry, and the cleaned text is passed in as a string; no
 * conversion is done in this class. Unrecognized elements change nothing. Every tag, mapped or
 * not, is forwarded to the base handler afterwards.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.timer.TimerEntry;

import org.xml.sax.Attributes;

public final class TimerListParser extends BaseXmlHandler {

    public TimerListParser(final String itemTag) {
        super(itemTag);
    }

    @Override
    protected final void createItem() {
        // Each call yields a new, empty TimerEntry, so no field values carry over from an earlier
        // timer.
        current = new TimerEntry();
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // Delegates unchanged.
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        // No try block here, unlike the event and movie handlers, so a wrong type in current makes
        // a ClassCastException leave this callback.
        TimerEntry te = (TimerEntry) current;
        // With no current entry the whole chain is skipped.
        if (te != null) {
            // Names are matched exactly and case-sensitively, so each element sets at most one
            // field; a name not listed, for example e2foo, matches no branch.
            if ("e2eit".equals(localName)) {
                // Branches that assign a field directly store the cleaned text as it is, while the
                // others hand it to a TimerEntry method.
                te.serviceRef = EpgManager.cleanControlChars(text);
            } else if ("e2disabled".equals(localName)) {
                te.setStatus(EpgManager.cleanControlChars(text));
            } else if ("e2timebegin".equals(localName)) {
                te.setBegin(EpgManager.cleanControlChars(text));
            } else if ("e2timeend".equals(localName)) {
                te.setEnd(EpgManager.cleanControlChars(text));
            } else if ("e2startprepare".equals(localName)) {
                te.setDate(EpgManager.cleanControlChars(text));
            } else if ("e2justplay".equals(localName)) {
                te.setRetries(EpgManager.cleanControlChars(text));
            } else if ("e2alwayszap".equals(localName)) {
                te.setType(EpgManager.cleanControlChars(text));
            } else if ("e2afterevent".equals(localName)) {
                te.setPadding(EpgManager.cleanControlChars(text));
            } else if ("e2duration".equals(localName)) {
                te.setDurationMinutes(EpgManager.cleanControlChars(text));
            } else if ("e2name".equals(localName)) {
                te.setName(EpgManager.cleanControlChars(text));
            } else if ("e2description".equals(localName)) {
                te.setShortDescription(EpgManager.cleanControlChars(text));
            } else if ("e2descriptionextended".equals(localName)) {
                te.setExtendedDescription(EpgManager.cleanControlChars(text));
            } else if ("e2servicename".equals(localName)) {
                te.setLocation(EpgManager.cleanControlChars(text));
            } else if ("e2servicereference".equals(localName)) {
                te.serviceName = EpgManager.cleanControlChars(text);
            } else if ("e2location".equals(localName)) {
                te.setFolder(EpgManager.cleanControlChars(text));
            } else if ("e2tags".equals(localName)) {
                te.path = EpgManager.cleanControlChars(text);
            } else if ("e2logentries".equals(localName)) {
                te.parseAutoTimerName(EpgManager.cleanControlChars(text));
            } else if ("e2filename".equals(localName)) {
                te.fileName = EpgManager.cleanControlChars(text);
            } else if ("e2nextactivation".equals(localName)) {
                te.nextActivation = EpgManager.cleanControlChars(text);
            } else if ("e2firsttryprepare".equals(localName)) {
                te.firstTryPrepare = EpgManager.cleanControlChars(text);
            } else if ("e2state".equals(localName)) {
                te.setResult(EpgManager.cleanControlChars(text));
            } else if ("e2repeated".equals(localName)) {
                te.setWeight(EpgManager.cleanControlChars(text));
            } else if ("e2dontsave".equals(localName)) {
                te.setPriority(EpgManager.cleanControlChars(text));
            } else if ("e2cancled".equals(localName)) {
                te.cancelled = EpgManager.cleanControlChars(text);
            } else if ("e2toggledisabled".equals(localName)) {
                te.setDuration(EpgManager.cleanControlChars(text));
            } else if ("e2toggledisabledimg".equals(localName)) {
                te.toggleDisabledImg = EpgManager.cleanControlChars(text);
            } else if ("e2vpsplugin_enabled".equals(localName)) {
                te.setEnabled(EpgManager.cleanControlChars(text));
            } else if ("e2vpsplugin_overwrite".equals(localName)) {
                te.setManual(EpgManager.cleanControlChars(text));
            } else if ("e2vpsplugin_time".equals(localName)) {
                te.setEndedAt(EpgManager.cleanControlChars(text));
            }

        }
        // Runs after the mapping, so when the closing item tag arrives, every child field of the
        // entry has already been set.
        super.endElement(uri, localName, name);
    }
}
