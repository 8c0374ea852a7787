/*
 * Stands in for the phone's JSR-75 contact (see PIM), read from a vCard block.
 */
package javax.microedition.pim;

/**
 * Unlike the JSR-75 interface, Contact is a class here, and it drops any vCard property other than
 * these six.
 */
public class Contact extends PIMItem {

    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;
    public static final int EMAIL = 103;
    public static final int URL = 116;
    public static final int PHOTO_URL = 111;
    public static final int NOTE = 108;

    void read(String property, String value) {
        if (property.equals("FN")) {
            addText(FORMATTED_NAME, value);
        } else if (property.equals("TEL")) {
            addText(TEL, value);
        } else if (property.equals("EMAIL")) {
            addText(EMAIL, value);
        } else if (property.equals("URL")) {
            addText(URL, value);
        } else if (property.equals("PHOTO")) {
            addText(PHOTO_URL, value);
        } else if (property.equals("NOTE")) {
            addText(NOTE, value);
        }
    }
}
