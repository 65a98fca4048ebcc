/*
 * Calls DieManic's high-score methods directly on one MIDlet started for the class;
 * insertHighScore takes game and hard flag and writes record 2 for game 0, 1 for Normal Die Hunter
 * and 3 for Hard, so each test touches its own records. rows loads a record into scoreList and
 * reads its five lines; slice copies one ten-byte place out of a raw record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score tables of DM_HighScore, from the first start's defaults. */
public class HighScoreRulesTest {
    private static DieManic midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Host.start();
    }

    private static String[] rows(int record) throws Exception {
        // updateScoreList fills the shared scoreList from the raw bytes, which are read straight
        // back.
        midlet.updateScoreList(midlet.highScoreStore.getRecord(record));
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = midlet.scoreList.getString(i);
        }
        return rows;
    }

    @Test
    public void aScoreGoesAboveEqualScoresAndPushesTheFifthOut() throws Exception {
        // Fifth place holds 10000, so a score equal to it qualifies and 9999 does not.
        assertTrue(midlet.isHighScore(0, 10000));
        assertFalse(midlet.isHighScore(0, 9999));
        // 9999 leaves the table unchanged; 30000 ties third place, goes above it, and pushes 10000
        // out.
        midlet.insertHighScore(0, 9999, new byte[] {0, 0, 0}, false);
        midlet.insertHighScore(0, 30000, new byte[] {0, 1, 2}, false);
        assertArrayEquals(new String[] {
            "1. E B L ... 50000",
            "2. K O J ... 40000",
            "3. A B C ... 30000",
            "4. N I N ... 30000",
            "5. S U M ... 20000"}, rows(2));
        // Letters 25, 26, 25 print as Z, blank, Z.
        midlet.insertHighScore(0, 60000, new byte[] {25, 26, 25}, false);
        assertEquals("1. Z   Z ... 60000", rows(2)[0]);
        assertEquals("5. N I N ... 30000", rows(2)[4]);
    }

    @Test
    public void eachGameAndDifficultyHasItsOwnRecord() throws Exception {
        midlet.insertHighScore(2, 45000, new byte[] {7, 8, 9}, false);
        midlet.insertHighScore(2, 12345, new byte[] {3, 4, 5}, true);
        RecordStore store = midlet.highScoreStore;
        byte[] normal = store.getRecord(1);
        byte[] hard = store.getRecord(3);
        // Ten bytes a place: three letters, then seven decimal digits.
        assertArrayEquals(new byte[] {7, 8, 9, 0, 0, 4, 5, 0, 0, 0}, slice(normal, 10));
        // Place 5 starts at byte 40; 12345 is stored as digits 0012345.
        assertArrayEquals(new byte[] {3, 4, 5, 0, 0, 1, 2, 3, 4, 5}, slice(hard, 40));
        assertEquals("2. H I J ... 45000", rows(1)[1]);
        assertEquals("5. D E F ... 12345", rows(3)[4]);
        assertEquals("2. K O J ... 40000", rows(3)[1]);

        // Before the entry screen, Die Hunter's score is held against the table of its difficulty.
        GameModel game = new GameModel();
        game.setModeAndDifficulty(2, 1);
        // 15000 beats Hard's fifth place, now 12345, but not Normal's.
        assertTrue(midlet.isHighScore(2, 15000));
        game.setModeAndDifficulty(2, 0);
        assertFalse(midlet.isHighScore(2, 15000));
    }

    private static byte[] slice(byte[] record, int from) {
        byte[] place = new byte[10];
        System.arraycopy(record, from, place, 0, 10);
        return place;
    }
}
