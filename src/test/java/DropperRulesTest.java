/*
 * Drives GameModel's Die Dropper rules directly, without starting the host: each test gets a
 * seeded Normal game with a pair already falling, writes dice straight into the grid array that
 * GameModel.getGrid returns, steers with handleAction, drops by holding input 4, and runs tick
 * until the outcome shows. The helpers share the game and grid fields, so a board must be laid
 * after setup and before the drop it feeds. Results are read back through GameModel's static
 * getters for score, level, status, quota gauges and flash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of Die Dropper, driven tick by tick on a board laid out by each test. */
public class DropperRulesTest {
    private GameModel game;
    /**
     * The model's own board, indexed [row][col]; a write here is what the next tick sees.
     */
    private DiceState[][] grid;

    @Before
    public void startNormalGame() {
        // Seeding the shared generator before the model is built makes the dealt pairs, and so the
        // tick counts below, repeat on every run.
        GameModel.rng.setSeed(5);
        game = new GameModel();
        game.setModeAndDifficulty(0, 0);
        game.reset();
        grid = GameModel.getGrid();
        // Each test starts with a pair in play, so getFallingPieceA is not null for it.
        ticksUntilAPairFalls();
    }

    /** Until a pair falls, its B die then given another face than A, so that B matches nothing. */
    private void ticksUntilAPairFalls() {
        // At most 200 ticks; if no pair appears within them, the next lines fail on a null die.
        for (int i = 0; i < 200 && GameModel.getFallingPieceA() == null; i++) {
            game.tick();
        }
        DiceState a = GameModel.getFallingPieceA();
        // B gets 6, or 5 when A shows 6, so its face always differs from A's.
        GameModel.getFallingPieceB().top = (byte) (a.top == 6 ? 5 : 6);
    }

    private static DiceState die(int colour, int face) {
        // The third value is 3 for face 2 and 2 otherwise, so it never equals the face.
        return new DiceState(colour, face, face == 2 ? 3 : 2, 0);
    }

    /** Rows from `from` to the bottom, full, with no two neighbouring dice alike. */
    private void fillFrom(int from) {
        // A `from` past maxRow empties the board; colour cycles with the row and face 1 to 3 with
        // the column, so side neighbours differ in face and vertical ones in colour.
        for (int row = 0; row <= GameModel.maxRow; row++) {
            for (int col = 0; col <= GameModel.maxCol; col++) {
                grid[row][col] = row < from ? null : die(row % 3, 1 + col % 3);
            }
        }
    }

    private void drop() {
        // Input 4 stays held until A becomes null, meaning the pair has landed, or 100 ticks pass;
        // it is then set back to 0 so later ticks do not see it held.
        game.setLastInput(4);
        for (int i = 0; i < 100 && GameModel.getFallingPieceA() != null; i++) {
            game.tick();
        }
        game.setLastInput(0);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
    }

    @Test
    public void threeIdenticalFacesInALineClearScoreAndCountTowardTheirQuota() {
        // Starting past the last row empties the board.
        fillFrom(GameModel.maxRow + 1);
        DiceState falling = GameModel.getFallingPieceA();
        int colour = falling.getColour();
        int bottom = GameModel.maxRow;
        // Two dice of the falling colour and face at columns 0 and 1 of the bottom row; two left
        // moves from column 4 land the pair's A die in column 2, the third of the line.
        grid[bottom][0] = die(colour, falling.top);
        grid[bottom][1] = die(colour, falling.top);
        game.handleAction(1);
        game.handleAction(1);
        // The gauge is at full length, 35, before anything of this colour is cleared.
        assertEquals(35, game.getQuotaBarLength(colour + 1, 35));
        drop();
        ticks(6);
        assertNull(grid[bottom][0]);
        assertNull(grid[bottom][1]);
        // A lower bound only: for face 6 it is 3 × 6 + 25 = 43.
        assertTrue(GameModel.getScore() >= 3 * falling.top + 25);
        // Quota 2: one triple of the colour leaves half the gauge, which flashes meanwhile.
        int gauge = game.getQuotaBarLength(colour + 1, 35);
        // Half of 35 is 17.5, so either rounding passes.
        assertTrue(gauge == 17 || gauge == 18);
        assertTrue(GameModel.getFlash(colour + 1) > 0);
    }

    @Test
    public void twoInALineOrTheSameFaceInAnotherColourDoNotClear() {
        fillFrom(GameModel.maxRow + 1);
        DiceState falling = GameModel.getFallingPieceA();
        int bottom = GameModel.maxRow;
        // Same face, but (colour + 1) % 4 differs from the falling colour for every colour from 0
        // to 3.
        grid[bottom][0] = die((falling.getColour() + 1) % 4, falling.top);
        grid[bottom][1] = die(falling.getColour(), falling.top);
        game.handleAction(1);
        game.handleAction(1);
        drop();
        ticks(10);
        // Column 2 holds the landed die, so nothing of the line was cleared.
        assertTrue(grid[bottom][0] != null && grid[bottom][1] != null && grid[bottom][2] != null);
        assertEquals(0, GameModel.getScore());
    }

    @Test
    public void aMoveIntoADieOrPastTheWallDoesNotHappen() {
        fillFrom(GameModel.maxRow + 1);
        Point a = GameModel.getCursorA();
        // The cursor's row field is the pair's x position, read through the same Point the model
        // updates.
        int x = a.row;
        // Dice at column 3 beside the pair block action 1, so x must not change.
        grid[1][3] = die(0, 1);
        grid[2][3] = die(1, 1);
        game.handleAction(1);
        assertEquals(x, a.row);
        for (int i = 0; i < 10; i++) {
            // Ten moves right overshoot the wall; the extra ones must be refused.
            game.handleAction(2);
        }
        // A stops one die width, 11, short of maxPixelX, with B at the wall.
        assertEquals(GameModel.maxPixelX - 11, a.row);
        assertEquals(GameModel.maxPixelX, GameModel.getCursorB().row);
    }

    /** Two triples of each colour in rows 6 to 12, the rest dice that match nothing. */
    private void layTwoTriplesOfEachColour() {
        // Rows from 6 down get the no-match pattern, then rows 12, 10, 8 and 6 each get two
        // triples, columns 0 to 2 and 4 to 6, with a pattern die between them.
        fillFrom(6);
        int triple = 0;
        for (int row = 12; row >= 6; row -= 2) {
            for (int start = 0; start <= 4; start += 4) {
                for (int col = start; col < start + 3; col++) {
                    // triple runs 0 to 7: triple % 4 gives each colour twice, and face 4 + triple
                    // / 4 is 4 then 5, never one of the pattern's faces 1 to 3.
                    grid[row][col] = die(triple % 4, 4 + triple / 4);
                }
                triple++;
            }
        }
    }

    @Test
    public void meetingAllFourQuotasRaisesTheLevel() {
        layTwoTriplesOfEachColour();
        drop();
        ticks(8);
        assertEquals(2, GameModel.getLevelNumber());
        assertEquals(2, GameModel.getStatusCode());
        assertEquals(2, GameModel.getMessageValue());
        // Play stops between levels, and the colour-1 gauge is full again for level 2.
        assertFalse(GameModel.isRunning());
        assertEquals(35, game.getQuotaBarLength(1, 35));
    }

    /**
     * The first loop only waits for a step edge, since counting starts mid-step; the second counts
     * one whole step.
     */
    private int ticksPerStep() {
        Point a = GameModel.getCursorA();
        int y = a.col;
        int ticks = 0;
        while (a.col == y) {
            game.tick();
            ticks++;
        }
        y = a.col;
        ticks = 0;
        while (a.col == y) {
            game.tick();
            ticks++;
        }
        return ticks;
    }

    private int diceOnBoard() {
        int count = 0;
        for (DiceState[] row : grid) {
            for (DiceState die : row) {
                count += die == null ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    public void hardFallsFasterAndDealsARowAfterEachLevel() {
        // Normal moves the pair one step every 8 ticks, Hard every 6.
        assertEquals(8, ticksPerStep());
        game.setModeAndDifficulty(0, 1);
        game.reset();
        ticksUntilAPairFalls();
        assertEquals(6, ticksPerStep());

        layTwoTriplesOfEachColour();
        drop();
        ticks(8);
        assertEquals(2, GameModel.getLevelNumber());
        // Ticks through the break between levels until play resumes.
        while (!GameModel.isRunning()) {
            game.tick();
        }
        int before = diceOnBoard();
        while (diceOnBoard() == before) {
            game.tick();
        }
        // Exactly one full row, maxCol + 1 dice, is added after the Hard level-up.
        assertEquals(before + GameModel.maxCol + 1, diceOnBoard());
    }

    @Test
    public void theCanvasTakesTheRedrawAndShakeFlagsOnceEach() {
        // reset raised every flag; the shake timer is run out, so the shake flag answers.
        game.shakeTimer = 0;
        // Each take returns the flag and clears it, so the second call sees it gone.
        assertTrue(game.takeDirtyFlag());
        assertFalse(game.takeDirtyFlag());
        assertEquals(1, game.getShakeAmount());
        assertEquals(0, game.getShakeAmount());
    }

    @Test
    public void diceReachingTheSpawnRowEndTheGame() {
        // Dice from row 2 down leave only rows 0 and 1 free, so the pair lands there; status 10 is
        // game over.
        fillFrom(2);
        drop();
        ticks(12);
        assertEquals(10, GameModel.getStatusCode());
        assertFalse(GameModel.isRunning());
    }
}
