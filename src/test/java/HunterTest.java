/*
 * Plays Die Hunter through the host with real key events: it waits for the board to settle, walks
 * the cursor into both corners, then checks that key 7 turns the bottom-right block and key 1
 * rolls its dice. The cursor Point is read live, its row field giving the block's column and col
 * its row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HunterTest {
    /** Waits until the board has stood still for half a second: no banner, move, clear or refill. */
    private static boolean settled() throws Exception {
        return Host.await(() -> {
            // Twenty-five checks 20 ms apart; any sign of activity fails this poll, and await
            // tries the whole half second again.
            for (int i = 0; i < 25; i++) {
                if (!GameModel.isRunning() || GameModel.phase != 2 || GameModel.busy != 0
                        || GameModel.getCursor().moveCount != 0 || GameModel.getStatusCode() != 0) {
                    return false;
                }
                Thread.sleep(20);
            }
            return true;
        }, 20000);
    }

    @Test
    public void theCursorMovesOnTheBoardAndTheKeysTurnAndRollTheBlock() throws Exception {
        Host.toMainMenu();
        Host.choose(1); // Die Hunter
        Host.choose(0); // Start Game
        Host.choose(0); // Normal
        assertTrue(Host.await(() -> Host.current() instanceof GameCanvas, 1000));
        assertTrue(settled());
        Point cursor = GameModel.getCursor();
        // Play starts with the block at column 3, row 4.
        assertEquals(3, cursor.row);
        assertEquals(4, cursor.col);
        for (int i = 0; i < 9; i++) {
            Host.key(-3); // LEFT
            Host.key(-1); // UP
        }
        // The cursor stops at the edges and is drawn round the top-left block.
        assertEquals(0, cursor.row);
        assertEquals(0, cursor.col);
        assertTrue(Host.await(() -> (Host.screen()[10 * 128 + 10] & 0xFFFFFF) == 0x00C0C0, 2000));
        for (int i = 0; i < 9; i++) {
            Host.key(-4); // RIGHT
            Host.key(-2); // DOWN
        }
        // Two cells wide and tall, the block stops at maxCol - 1 and maxRow - 1.
        assertEquals(GameModel.maxCol - 1, cursor.row);
        assertEquals(GameModel.maxRow - 1, cursor.col);

        DiceState[][] grid = GameModel.getGrid();
        int row = cursor.col;
        int col = cursor.row;
        DiceState topLeft = grid[row][col];
        DiceState topRight = grid[row][col + 1];
        Host.key(Canvas.KEY_NUM7);
        assertTrue(Host.await(() -> cursor.moveCount == 0, 3000));
        // Key 7 carries top-right into top-left and top-left down to bottom-left.
        assertSame(topRight, grid[row][col]);
        assertSame(topLeft, grid[row + 1][col]);

        assertTrue(settled());
        // The block in clockwise order from top-left; each entry expects its back face after key
        // 1, or its special top face unchanged.
        DiceState[] block = {grid[row][col], grid[row][col + 1], grid[row + 1][col + 1], grid[row + 1][col]};
        byte[] backs = new byte[4];
        for (int i = 0; i < 4; i++) {
            backs[i] = block[i].isTopSpecial() ? block[i].top : block[i].back;
        }
        Host.key(Canvas.KEY_NUM1);
        assertTrue(Host.await(() -> cursor.moveCount == 0, 3000));
        for (int i = 0; i < 4; i++) {
            assertEquals(backs[i], block[i].top); // a skull stays a skull
        }
    }
}
