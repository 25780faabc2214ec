/*
 * Builds EpgEvent objects from SAX end-tag callbacks by copying the cleaned text of each
 * recognized child element into the event held in current. The start element is read as epoch
 * seconds and turned into a Date. Both the start and duration elements trigger recalculateEnd.
 * When merging is enabled, an event whose most recently seen service name equals the previous
 * event's service name is appended to the end of that event's linked chain and is not passed to
 * the base handler. lastServiceName and previousEvent keep their values across items, so reusing
 * an instance for a second document carries them over.
 */
package de.zenrotec.dreamepg.parser;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;

import java.util.Date;

public final class EpgEventHandler extends BaseXmlHandler {

    private final boolean mergeEnabled;
    /**
     * Never reset between items, so an event without its own service name element is compared
     * using the name seen last.
     */
    private String lastServiceName = "";
    /**
     * Set only for events handed to the base handler. Linked events never replace it, so a chain
     * always grows from the first event of a run.
     */
    private EpgEvent previousEvent = null;

    public EpgEventHandler(final String itemTag, final boolean mergeEnabled) {
        super(itemTag);
        this.mergeEnabled = mergeEnabled;
    }

    @Override
    protected final void createItem() {
        current = new EpgEvent();
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        EpgEvent event = null;
        try {
            // If current holds another type, this cast throws, and the outer catch only logs it.
            event = (EpgEvent) current;
            if (event != null) {
                if ("e2eventid".equals(localName))
                    event.eventId = EpgManager.cleanControlChars(text);
                else if ("e2eventstart".equals(localName)) {
                    String str = EpgManager.cleanControlChars(text);
                    try {
                        // The text is epoch seconds, so 1700000000 becomes 1700000000000 ms. A
                        // non-numeric value leaves startTime and startMinute as they were.
                        event.startTime = new Date(Long.parseLong(str) * 1000L);
                        event.startMinute = EpgEvent.truncateToMinute(event.startTime);
                    } catch (Exception e) {
                        // ignore invalid value
                    }
                    // Called even when parsing failed. Start and duration both call it, so
                    // whichever element comes second completes the pair.
                    event.recalculateEnd();
                } else if ("e2eventduration".equals(localName)) {
                    String str = EpgManager.cleanControlChars(text);
                    try {
                        // A non-integer value keeps the earlier durationSeconds.
                        event.durationSeconds = Integer.parseInt(str);
                    } catch (Exception e) {
                        // ignore invalid value
                    }
                    event.recalculateEnd();
                } else if ("e2eventcurrenttime".equals(localName))
                    event.genre = EpgManager.cleanControlChars(text);
                else if ("e2eventtitle".equals(localName))
                    event.setName(EpgManager.cleanControlChars(text));
                else if ("e2eventdescription".equals(localName))
                    event.setShortText(EpgManager.cleanControlChars(text));
                else if ("e2eventdescriptionextended".equals(localName))
                    event.setLongText(EpgManager.cleanControlChars(text));
                else if ("e2eventservicereference".equals(localName))
                    event.setServiceRef(EpgManager.cleanControlChars(text));
                else if ("e2eventservicename".equals(localName)) {
                    event.setServiceName(EpgManager.cleanControlChars(text));
                    // Stored outside the event so the merge check below compares against the
                    // latest name seen.
                    lastServiceName = EpgManager.cleanControlChars(text);
                }

                // Only the closing item tag finishes an event; child tags end here.
                if (tagName.equals(localName)) {
                    // Merging needs a previous event and equal service names. The first event of a
                    // parse always reaches the base handler because previousEvent is still null.
                    if (mergeEnabled && (lastServiceName != null) && (previousEvent != null) && lastServiceName.equals(previousEvent.getServiceName())) {
                        // same service as the previous event: link it instead of adding a new item
                        EpgEvent tail = previousEvent;
                        // Walks to the last linked event, so three consecutive events for one
                        // service form the chain previous, second, third.
                        while (tail.linked != null)
                            tail = tail.linked;
                        tail.linked = event;
                        // Returning skips super.endElement and leaves previousEvent unchanged.
                        return;
                    }

                    super.endElement(uri, localName, name);
                    // Recorded after the base handler has the event, which makes it the head for
                    // later merges.
                    previousEvent = event;
                }
            }
        } catch (Exception e) {
            // Any exception in this callback is logged at debug level and swallowed, so the parse
            // goes on.
            EpgManager.logDebug(e.toString());
        }
    }
}
