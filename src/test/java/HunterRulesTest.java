import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Die Hunter, driven tick by tick on a board laid out by each test. The host is
 * started because the model reads the canvas's timesTen, whose class needs fonts.
 */
public class HunterRulesTest {
    private GameModel game;
    private DiceState[][] grid;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    private void start(int difficulty) {
        // A fixed seed makes each start deal the same board and skulls.
        GameModel.rng.setSeed(11);
        game = new GameModel();
        game.setModeAndDifficulty(2, difficulty);
        game.reset();
        grid = GameModel.getGrid();
        quiet();
    }

    /** Ticks until no banner, move, clear or refill is under way. */
    private void quiet() {
        int calm = 0;
        for (int i = 0; i < 1000 && calm < 3; i++) {
            game.tick();
            // Three calm ticks in a row are needed, because a single quiet tick may fall between
            // two steps.
            boolean still = GameModel.isRunning() && GameModel.phase == 2 && GameModel.busy == 0
                    && GameModel.getStatusCode() == 0 && GameModel.getCursor().moveCount == 0;
            calm = still ? calm + 1 : 0;
        }
        // Fails if the board has not settled within 1000 ticks.
        assertEquals(3, calm);
    }

    private static DiceState die(int colour, int face) {
        return new DiceState(colour, face, face == 2 ? 3 : 2, 0);
    }

    private static DiceState skull() {
        DiceState skull = die(2, 1);
        skull.placeSkull(true);
        return skull;
    }

    /** Fills the board with nine kinds of dice (faces 1 to 3) such that no two neighbours match. */
    private void layPattern() {
        for (int row = 0; row <= GameModel.maxRow; row++) {
            for (int col = 0; col <= GameModel.maxCol; col++) {
                // Colour by row and face by column, three of each, so no two neighbours are alike.
                grid[row][col] = die(row % 3, 1 + col % 3);
            }
        }
    }

    /** Moves the cursor with the arrow actions so that the block's top-left cell is (row, col). */
    private void cursorTo(int row, int col) {
        Point cursor = GameModel.getCursor();
        // The cursor keeps the column in row and the row in col; actions 1 and 2 move left and
        // right, 3 and 4 up and down.
        while (cursor.row != col) {
            game.handleInput(cursor.row < col ? 2 : 1);
        }
        while (cursor.col != row) {
            game.handleInput(cursor.col < row ? 4 : 3);
        }
    }

    /** A key action on the block, then ticks until the move has finished. */
    private void move(int action) {
        game.handleInput(action);
        // The action must start a move; otherwise the loop would end at once and prove nothing.
        assertTrue(GameModel.getCursor().moveCount != 0);
        for (int i = 0; i < 50 && GameModel.getCursor().moveCount != 0; i++) {
            game.tick();
        }
    }

    @Test
    public void aSkullClearsOnlyWhenSurroundedAndClearingAllLevelsUpWithMoreTime() {
        start(0);
        // Normal deals three skulls.
        assertEquals(3, GameModel.getGarbageCount());
        layPattern();
        // Skull 1, in the top-left corner, has two identical dice beside it and a third below,
        // which key 9 on the block at (1, 1) turns up; skull 2 is surrounded already; skull 3 has
        // two, and a third lies below, where rotating the block at (8, 1) with key 7 lifts it.
        grid[0][1] = skull();
        grid[0][0] = die(0, 4);
        grid[1][0] = die(0, 4);
        grid[2][1] = die(0, 4);
        grid[2][5] = skull();
        grid[2][6] = die(1, 4);
        grid[3][5] = die(1, 4);
        grid[3][6] = die(1, 4);
        DiceState third = skull();
        grid[7][2] = third;
        grid[7][3] = die(3, 5);
        grid[8][3] = die(3, 5);
        grid[9][2] = die(3, 5);

        cursorTo(1, 1);
        move(7);
        // Skulls 1 and 2 are cleared; skull 3 lacks a third die.
        assertEquals(1, GameModel.getGarbageCount());
        // A skull with only two matching dice beside it stays, even face up.
        assertSame(third, grid[7][2]);
        assertTrue(third.isSkullUp());
        quiet();
        assertSame(third, grid[7][2]);

        // Noted before the last skull clears, to show that clearing adds time.
        int bar = game.getTimeBarLength(66);
        cursorTo(8, 1);
        move(6);
        assertNotSame(third, grid[7][2]);
        assertEquals(0, GameModel.getGarbageCount());
        // Up to ten ticks for the level-up status 3.
        for (int i = 0; i < 10 && GameModel.getStatusCode() != 3; i++) {
            game.tick();
        }
        assertEquals(3, GameModel.getStatusCode());
        assertEquals(2, GameModel.getLevelNumber());
        assertTrue(game.getTimeBarLength(66) > bar);
        quiet();
        // The next level deals skulls anew.
        assertEquals(3, GameModel.getGarbageCount());
    }

    @Test
    public void anExtraRunAddsToTheBankAndScores() {
        start(0);
        layPattern();
        grid[4][0] = die(2, 6);
        grid[4][1] = die(2, 6);
        grid[4][3] = die(2, 6);
        int bank = GameModel.getBank();
        int score = GameModel.getScore();
        cursorTo(4, 2);
        move(6); // key 7: (4, 3) turns into (4, 2), completing the run
        quiet();
        // A triple of sixes adds 2 to the bank and 3 + 500 to the score.
        assertEquals(bank + 2, GameModel.getBank());
        assertEquals(score + 3 + 500, GameModel.getScore());
        // No skull was cleared.
        assertEquals(3, GameModel.getGarbageCount());
    }

    @Test
    public void keysSevenAndNineTurnTheBlockAndOneAndThreeRollItsDiceButNotItsSkull() {
        start(0);
        layPattern();
        DiceState skull = skull();
        grid[5][3] = skull;
        cursorTo(4, 2);
        DiceState topLeft = grid[4][2];
        DiceState topRight = grid[4][3];
        DiceState bottomLeft = grid[5][2];
        move(6); // key 7: every die one cell round the block, counter-clockwise
        assertSame(topRight, grid[4][2]);
        assertSame(skull, grid[4][3]);
        assertSame(bottomLeft, grid[5][3]);
        assertSame(topLeft, grid[5][2]);
        move(7); // key 9: clockwise, back to the start
        assertSame(topLeft, grid[4][2]);
        assertSame(topRight, grid[4][3]);
        assertSame(skull, grid[5][3]);
        assertSame(bottomLeft, grid[5][2]);

        // Kept to check that key 1 brings up the back face and key 3 undoes it.
        byte top = topLeft.top;
        byte back = topLeft.back;
        move(8); // key 1: the back face comes up
        assertEquals(back, topLeft.top);
        assertEquals(101, skull.top);
        move(9); // key 3: the front face comes up, which undoes key 1
        assertEquals(top, topLeft.top);
        assertEquals(101, skull.top);
    }

    private int ticksToHurryUp() {
        for (int ticks = 1; ticks < 2000; ticks++) {
            game.tick();
            game.getTimeBarLength(66); // as the canvas does on every frame
            if (GameModel.getStatusCode() == 6) {
                return ticks;
            }
        }
        // -1 if no hurry-up came within 2000 ticks; the caller asserts a positive count.
        return -1;
    }

    @Test
    public void theTimeRunsDownWarnsTwiceAndRunningOutEndsTheGame() {
        start(0);
        layPattern();
        int normal = ticksToHurryUp();
        assertTrue(normal > 0);
        boolean comeOn = false;
        for (int i = 0; i < 2000 && GameModel.getStatusCode() != 10; i++) {
            game.tick();
            game.getTimeBarLength(66);
            // Status 7 is the second warning, which comes between hurry-up (6) and the end (10).
            comeOn |= GameModel.getStatusCode() == 7;
        }
        assertTrue(comeOn);
        assertEquals(10, GameModel.getStatusCode());
        assertFalse(GameModel.isRunning());
        // The time bar is empty once time has run out.
        assertEquals(0, game.getTimeBarLength(66));

        // Hard deals five skulls and less time.
        start(1);
        assertEquals(5, GameModel.getGarbageCount());
        layPattern();
        // Hard reaches hurry-up in fewer ticks than normal.
        assertTrue(ticksToHurryUp() < normal);
    }
}
