/*
 * Stands in for the phone's JSR-75 PIM item (see PIM): the values of one vCard or iCalendar
 * block, by field.
 */
package javax.microedition.pim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public abstract class PIMItem {

    private final Hashtable values = new Hashtable();

    /**
     * Takes one property line of the item's block.
     */
    abstract void read(String property, String value);

    /**
     * A field the list does not support gives 0 here, while the real PIMItem throws
     * IllegalArgumentException for it.
     */
    public int countValues(int field) {
        Vector list = (Vector) values.get(new Integer(field));
        return list == null ? 0 : list.size();
    }

    public String getString(int field, int index) {
        return (String) value(field, index);
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index)).booleanValue();
    }

    Object value(int field, int index) {
        if (index >= countValues(field)) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return ((Vector) values.get(new Integer(field))).elementAt(index);
    }

    void add(int field, Object value) {
        Vector list = (Vector) values.get(new Integer(field));
        if (list == null) {
            list = new Vector();
            values.put(new Integer(field), list);
        }
        list.addElement(value);
    }

    /**
     * Replaces the values of field with this one.
     */
    void set(int field, Object value) {
        values.remove(new Integer(field));
        add(field, value);
    }

    /**
     * Adds a text value, undoing the escapes \n, \, \; and \\.
     */
    void addText(int field, String value) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                if (c == 'n' || c == 'N') {
                    c = '\n';
                }
            }
            text.append(c);
        }
        add(field, text.toString());
    }

    /**
     * Adds a date value given as 20261212T093000Z (UTC), 20261212T093000 (local time) or
     * 20261212 (local midnight).
     */
    void addDate(int field, String value) {
        String pattern = value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (value.endsWith("Z")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            add(field, new Long(format.parse(value).getTime()));
        } catch (ParseException e) {
            // A date that cannot be read is left out, as the phone would not store it.
        }
    }
}
