/*
 * Stands in for the phone's JSR-75 contact list (see PIM).
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Unlike the JSR-75 interface, ContactList is a class here, and it searches only these six fields.
 */
public class ContactList extends PIMList {

    private static final int[] FIELDS = {Contact.FORMATTED_NAME, Contact.TEL, Contact.EMAIL,
        Contact.URL, Contact.PHOTO_URL, Contact.NOTE};

    ContactList(Vector items) {
        super(items, FIELDS);
    }

    /**
     * The contacts that have a text field containing matchingValue, ignoring case.
     */
    public Enumeration items(String matchingValue) throws PIMException {
        String wanted = matchingValue.toLowerCase();
        Vector found = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Contact contact = (Contact) items.elementAt(i);
            boolean match = false;
            for (int f = 0; f < FIELDS.length && !match; f++) {
                for (int v = 0; v < contact.countValues(FIELDS[f]) && !match; v++) {
                    match = contact.getString(FIELDS[f], v).toLowerCase().indexOf(wanted) != -1;
                }
            }
            if (match) {
                found.addElement(contact);
            }
        }
        return found.elements();
    }
}
