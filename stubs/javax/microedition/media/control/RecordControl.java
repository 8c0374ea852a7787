/*
 * Stand-in for the phone's JSR-135 RecordControl, which MicroEmulator does not serve.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    /**
     * Ends the recording and writes it whole to the record stream.
     */
    void commit() throws IOException;
}
