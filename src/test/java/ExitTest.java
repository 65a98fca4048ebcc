/*
 * Checks that main-menu item 5 ends the MIDlet: the host drops its context, display is null, and
 * the high-score store opened at start-up throws RecordStoreNotOpenException when used.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
        DieManic midlet = Host.toMainMenu();
        RecordStore scores = midlet.highScoreStore;
        Host.choose(5);
        assertTrue(Host.await(() -> MIDletBridge.getMIDletContext(midlet) == null, 2000));
        assertNull(midlet.display);
        try {
            scores.getNumRecords();
            // Reached only when the call succeeded on a store still open.
            throw new AssertionError("the high-score store is still open");
        } catch (RecordStoreNotOpenException closed) {
            // closed, as it should be
        }
    }
}
