/*
 * Stands in for the phone's JSR-75 event (see PIM), read from an iCalendar VEVENT block.
 */
package javax.microedition.pim;

public class Event extends PIMItem {

    static final int END = 102;
    public static final int NOTE = 104;
    static final int START = 106;
    public static final int SUMMARY = 107;

    void read(String property, String value) {
        if (property.equals("SUMMARY")) {
            addText(SUMMARY, value);
        } else if (property.equals("DESCRIPTION")) {
            addText(NOTE, value);
        } else if (property.equals("DTSTART")) {
            addDate(START, value);
        } else if (property.equals("DTEND")) {
            addDate(END, value);
        }
    }
}
