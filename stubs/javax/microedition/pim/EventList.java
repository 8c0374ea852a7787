/*
 * Stands in for the phone's JSR-75 event list (see PIM). Events do not repeat here.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class EventList extends PIMList {

    public static final int ENDING = 1;

    EventList(Vector items) {
        super(items, new int[] {Event.SUMMARY, Event.NOTE, Event.START, Event.END});
    }

    /**
     * With ENDING, the events that end from startDate to endDate.
     */
    public Enumeration items(int searchType, long startDate, long endDate, boolean initialEventOnly)
            throws PIMException {
        // STARTING and OCCURRING, which the real EventList takes, throw here.
        if (searchType != ENDING) {
            throw new IllegalArgumentException("search type " + searchType);
        }
        return itemsDated(Event.END, startDate, endDate).elements();
    }
}
