import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class DropperTest {
    @Test
    public void aPairFallsMovesTurnsRollsLandsAndStackingToTheTopEndsTheGame() throws Exception {
        DieManic midlet = Host.toMainMenu();
        Host.choose(0); // Die Dropper
        Host.choose(0); // Start Game
        Host.choose(0); // Normal
        assertTrue(Host.await(() -> Host.current() instanceof GameCanvas, 1000));
        // A col above 0 means the pair has started down from its spawn.
        assertTrue(Host.await(() -> GameModel.getFallingPieceA() != null && GameModel.getCursorA().col > 0, 15000));
        DiceState a = GameModel.getFallingPieceA();
        DiceState b = GameModel.getFallingPieceB();
        assertEquals(a.getColour(), b.getColour());
        Point posA = GameModel.getCursorA();
        Point posB = GameModel.getCursorB();
        // B spawns one cell, 11 pixels, right of A.
        assertEquals(posA.row + 11, posB.row);

        Host.key(-3); // LEFT
        assertEquals(GameModel.startX - 11, posA.row);
        assertEquals(posA.row + 11, posB.row);
        Host.key(-1); // UP turns the pair: B goes under A
        assertEquals(posA.row, posB.row);
        assertEquals(posA.col + 11, posB.col);

        byte back = a.back;
        Host.key(Canvas.KEY_NUM1); // rolls both dice; the turn shows over a few ticks
        assertTrue(Host.await(() -> !a.isRolling(), 3000));
        // Rolling brings the back face to the top.
        assertEquals(back, a.top);

        Host.press(-2); // DOWN held drops
        assertTrue(Host.await(() -> GameModel.getFallingPieceA() == null, 5000));
        Host.release(-2);
        DiceState[][] grid = GameModel.getGrid();
        // Turned, the pair lands in column 3 with B below A.
        assertSame(b, grid[GameModel.maxRow - 1][3]);
        assertSame(a, grid[GameModel.maxRow - 2][3]);

        // Dropping every pair where it spawns stacks the dice up to the spawn row: game over.
        Host.press(-2);
        // The long wait leaves time for enough pairs to fall and fill the column.
        assertTrue(Host.await(() -> GameModel.getStatusCode() == 10, 90000));
        Host.release(-2);
        // The die that ended the game sits in row 1, in spawn column 4 or 5.
        assertNotNull(grid[1][4] != null ? grid[1][4] : grid[1][5]);
        // The game-over screen counts down, then a key leaves; 0 points do not make the table.
        assertTrue(Host.await(() -> { Host.key(Canvas.KEY_NUM5); return Host.current() instanceof List; }, 10000));
        assertEquals("Die Dropper", Host.current().getTitle());
        assertEquals(1, midlet.screenState);
    }
}
