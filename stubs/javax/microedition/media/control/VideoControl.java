/*
 * Stand-in for the phone's JSR-135 VideoControl, which MicroEmulator does not serve.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    /**
     * Returns a picture in the asked encoding, such as "encoding=png" or
     * "encoding=jpeg&width=480&height=640"; null takes PNG.
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
