import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class HighScoreTest {
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    @Test
    public void aQualifyingScoreTakesThreeLettersAndIsKeptAfterARestart() throws Exception {
        File home = Files.createTempDirectory("diemanic").toFile();
        // Set before the start so the stores land in a fresh directory that no earlier run has
        // written to.
        System.setProperty("user.home", home.getPath()); // where file record stores go
        DieManic midlet = Host.toMainMenu("--rms", "file");
        // Fifth place holds 0 points, so that any score qualifies.
        midlet.dropperScores[midlet.dropperRank[4]] = 0;

        Host.choose(0);
        Host.choose(0);
        Host.choose(0);
        assertTrue(Host.await(() -> GameModel.getFallingPieceA() != null, 15000));
        // Dice up to row 2, none alike: the falling pair lands on the spawn row.
        DiceState[][] grid = GameModel.getGrid();
        for (int row = GameModel.maxRow; row >= 2; row--) {
            for (int col = 0; col <= GameModel.maxCol; col++) {
                // Colour by row, face by column and back one above the face, so no neighbours
                // match.
                grid[row][col] = new DiceState(row % 3, 1 + col % 3, 2 + col % 3, 0);
            }
        }
        assertTrue(Host.await(() -> GameModel.getStatusCode() == 10, 10000));
        int score = GameModel.getScore();
        // Once the game-over screen has run, a key opens the entry screen with its letter tiles.
        assertTrue(Host.await(() -> {
            Host.key(Canvas.KEY_NUM5);
            // The grey pixel at x 50, y 105 shows the entry screen's letter tiles.
            return (Host.screen()[105 * 128 + 50] & 0xFFFFFF) == 0xC0C0C0;
        }, 10000));

        Host.key(UP); // A wraps to the blank
        Host.key(UP); // Z
        Host.key(RIGHT);
        Host.key(DOWN); // B
        Host.key(RIGHT); // A stays
        Host.key(RIGHT); // OK
        Host.key(FIRE);
        assertTrue(Host.await(() -> Host.current() instanceof List, 5000));
        assertEquals("Die Dropper", Host.current().getTitle());
        Host.choose(1);
        String entry = "5. Z B A ... " + score;
        assertEquals(entry, ((List) Host.current()).getString(4));

        // Exit, and start again from the same record stores.
        Host.back();
        Host.back();
        Host.choose(5);
        // The file store lies under the user.home set above.
        assertTrue(new File(home, ".microemulator/suite-null/DM_HighScore.rs").isFile());
        // A second start reads the same file, so the entry must survive it.
        Host.toMainMenu("--rms", "file");
        Host.choose(0);
        Host.choose(1);
        // Fifth place still holds the entry made before the restart.
        assertEquals(entry, ((List) Host.current()).getString(4));
    }
}
