/*
 * Runs a falling-dice puzzle in two modes that share one grid held in static fields. In classic, a
 * pair of dice drops from the top and lines of three matching dice clear toward a quota for each
 * colour. In score attack, a full board is changed by turning or rolling 2x2 blocks to clear runs
 * and enclose skull targets before the time runs out. Callers set mode and difficulty with
 * setModeAndDifficulty, call reset, store each key with setLastInput, call tick once per frame and
 * draw from the getters. tick runs a phase machine (0 start, 1 pack columns, 2 input and dropping,
 * 3 remove cleared dice); markForClear switches to phase 3 and removeCell back to phase 1, and
 * status banners pause play through running until their timer ends.
 */
import java.util.Random;
import java.util.Vector;

public final class GameModel
{
    /**
     * Shared by nextRandomInt, and so by every die and every target placement; the clock seed
     * gives a different sequence each run. release sets it to null, after which no die can be
     * created.
     */
    public static Random rng = new Random(System.currentTimeMillis());
    /**
     * maxRow and maxCol are the highest usable indexes, not sizes. reset sets them to 12 and 9 for
     * classic and other modes, or to 9 and 7 for score attack. The grid array keeps the 13 by 10
     * size made from the starting values, so the smaller board uses its upper-left part.
     */
    public static byte maxRow = 12;
    public static byte maxCol = 9;
    /**
     * minRow is the top row that packing, refilling and target placement touch: 1 in classic and
     * other modes, 0 in score attack. minCol is only read in this class, so here it stays 0 and is
     * the left limit of the score-attack cursor.
     */
    public static byte minRow;
    public static byte minCol;
    /**
     * These three are computed once, while the class loads with maxRow 12 and maxCol 9, and do not
     * follow later changes to the bounds. thresholdY is 143, where the bottom row 12 ends
     * (rowToY(12) is 132, plus one 11-pixel cell). maxPixelX is 109, the x of column 9. startX is
     * 54, the x of column 4, at 11 pixels per cell as in columnToX.
     */
    public static final int thresholdY = 11 + 11 * maxRow;
    public static final int maxPixelX = 10 + 11 * maxCol;
    public static final int startX = 10 + (maxCol >> 1) * 11;
    /**
     * 0 is easy; every other value is treated as hard, except in rebuildLayout, which tests for
     * exactly 1.
     */
    private static byte difficulty;
    /**
     * Sounds play only when this is 1.
     */
    private static byte soundEnabled;
    /**
     * 0 is classic and 2 is score attack. reset gives any other value the classic board size
     * without the prefilled bottom row and a target count of 15 or 10.
     */
    private static byte mode = 0;
    /**
     * Counts only the ticks taken while running; tick returns it.
     */
    private static int tickCount = 0;
    /**
     * 1 while dice are clearing or the top row is being refilled, or after packing while a banner
     * shows; handleInput ignores every key while it is 1.
     */
    public static byte busy = 0;
    /**
     * The newest key code, read by tick in phase 2. tick clears it after use unless it is 4, so
     * classic action 4 repeats every tick until another key replaces it.
     */
    private static byte lastInput = 0;
    /**
     * Indexed grid[row][column] with row 0 at the top; packing moves dice toward maxRow, and
     * rowToY puts larger rows lower on screen. null marks an empty cell.
     */
    private static DiceState[][] grid = new DiceState[maxRow + 1][maxCol + 1];
    /**
     * True only while handleAction runs action 4; placePiece then gives the landing die and up to
     * two dice below it staggered timers instead of a single one.
     */
    public boolean dropping;
    /**
     * The preview pair; spawnNextPieces moves it into fallingA and fallingB and deals a new one.
     */
    private static DiceState nextPieceA;
    private static DiceState nextPieceB;
    /**
     * In classic, fallingA and fallingB are the two dropping dice, and cursor and cursorB hold
     * their pixel positions, the row field being x and the col field y. In score attack, cursor
     * holds the selected 2x2 block instead (row field = grid column, col field = grid row), and
     * fallingA holds one die of a block that is turning or rolling.
     */
    private static DiceState fallingA;
    private static Point cursor;
    private static DiceState fallingB;
    private static Point cursorB;
    /**
     * Phase of tick's state machine: 0 start, 1 pack columns, 2 input and dropping, 3 clearing.
     * handleInput takes keys only in phase 2.
     */
    public static byte phase;
    /**
     * Grid cells of fallingA (rowA, colA) and fallingB (rowB, colB); tryDropPiece keeps the rows
     * in step with the pixel y through rowForHeight.
     */
    private static byte rowA;
    private static byte colA;
    private static byte rowB;
    private static byte colB;
    /**
     * Where fallingB sits next to fallingA: 1 above, 2 right, 3 below, 4 left. Rotation in
     * handleAction steps it 1, 2, 3, 4 and back to 1, spawnNextPieces starts at 2, and placePiece
     * resets it to 1.
     */
    private static byte pieceOrient;
    /**
     * Score-attack meter: each scoring clear adds 2 and each long run adds 5, capped at 99. At
     * level end it buys points and time and is reset to 0; running out of time with it at 0 ends
     * the game at once.
     */
    private static byte bank;
    /**
     * dropTimer counts ticks down to the next automatic step of the classic pair; dropInterval is
     * its reload value from setDropInterval, and dropStep is the pixels moved per step.
     */
    private static int dropTimer;
    private static int dropInterval;
    public static int dropStep;
    /**
     * In score attack, the time left in the units that GameCanvas.timesTen produces, lowered by
     * one on each phase-2 tick and stopping at -1. In classic it is a speed level from 0 to 10
     * that setDropInterval turns into a drop interval.
     */
    private static int timeLeft;
    /**
     * Set when the score-attack top row may have gaps; phase 2 then refills and repacks until the
     * row is full before it takes keys.
     */
    private static boolean needsRefill;
    /**
     * The latest run of five or more found by markRuns: its length, top face and colour.
     * countClearable sweeps the board with them and phase 3 scores and clears them; matchType 0
     * means no long run is pending.
     */
    private static int matchLen;
    private static int matchType;
    private static int matchValue;
    /**
     * Classic spawn delay. Once nonzero it rises by one per phase-2 tick, and at 9 or more
     * spawnNextPieces runs and it returns to 0. dropPieces sets 5 when both dice are down and the
     * same tick raises it to 6, so the next pair comes on the third phase-2 tick after; automatic
     * dropping runs only while it is below 5.
     */
    private static int lockTimer;
    /**
     * Classic rows still to push in at minRow before the next pair appears; spawnNextPieces adds
     * one row per call.
     */
    private static byte pendingRows;
    /**
     * Kept at or below MAX_SCORE by addScore.
     */
    private static int score;
    /**
     * Counts from 0; getLevelNumber adds 1.
     */
    private static byte levelNum;
    /**
     * targetsCleared counts targets replaced this level and targetCount the targets on the board;
     * the level is won when they are equal.
     */
    private static byte targetsCleared;
    private static byte targetCount;
    /**
     * Target count for the next score-attack board before the leftover targets are added; it grows
     * with the level.
     */
    private static byte baseTargetCount;
    /**
     * Number of consecutive phase-3 ticks that removed dice; bonus grows with it and is paid
     * through addScore when the chain ends.
     */
    private static byte chainCount;
    private static int bonus;
    /**
     * In score attack, the targets left when a level ended, added to the next board's count by
     * fillGarbage.
     */
    public static byte garbage;
    /**
     * Text of the level-end banner, rewritten by finishLevelIfDone; getMessage hands out this same
     * buffer.
     */
    private static StringBuffer message = new StringBuffer();
    /**
     * Number shown with the current banner, such as chain length, level number or points; -1 when
     * no banner is up.
     */
    private static int messageValue;
    /**
     * statusCode also takes 5 (long run) and 6 and 7 (getTimeBarLength's time warnings), which have
     * no named constants.
     */
    private static byte statusCode;
    /**
     * Ticks left for the current banner; tick lowers it each call and acts on the banner at 0 or
     * below.
     */
    private static int statusTimer;
    /**
     * Vertical pixel position of the banner text.
     */
    private static int statusY;
    /**
     * False while a banner pauses play; tick then skips all board work and runs only the shake and
     * banner timers.
     */
    private static boolean running = false;
    /**
     * Classic triples matched this level for colours 0 to 3 (A to D), and the quotas they must
     * reach.
     */
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;
    private static int quotaA;
    private static int quotaB;
    private static int quotaC;
    private static int quotaD;
    /**
     * Ticks left to flash each colour's counter: set to 10 when its count rises and lowered on
     * each classic phase-2 tick.
     */
    private static byte flashA;
    private static byte flashB;
    private static byte flashC;
    private static byte flashD;
    /**
     * Classic points scored this level; levelUpIfReady multiplies it by 5 on easy or 10 on hard
     * and adds it as a level bonus.
     */
    private static int bonusAccum;

    private static final byte MODE_CLASSIC = 0;
    private static final byte MODE_SCORE_ATTACK = 2;
    private static final byte DIFFICULTY_EASY = 0;
    private static final byte STATUS_INTRO = 1;
    private static final byte STATUS_LEVEL = 2;
    private static final byte STATUS_CLEARED = 3;
    private static final byte STATUS_CHAIN = 4;
    private static final byte STATUS_GAMEOVER = 10;
    /**
     * Banner text starts at y 96 and rises 2 pixels per tick.
     */
    private static final int STATUS_START_Y = 96;
    private static final int STATUS_RISE_STEP = 2;
    /**
     * Highest score addScore keeps.
     */
    private static final int MAX_SCORE = 9999999;
    /**
     * Bits of dirtyFlags: FLAG_DIRTY asks for a redraw and is taken by takeDirtyFlag, FLAG_SHAKE
     * gives a one-off shake through getShakeAmount, and FLAG_GARBAGE is set by tick for
     * score-attack dice on the top row or left column.
     */
    private static final int FLAG_DIRTY = 1;
    private static final int FLAG_SHAKE = 2;
    private static final int FLAG_GARBAGE = 4;

    /**
     * Bit 1, 2, 4 or 8 is set once colour 0, 1, 2 or 3 meets its quota. createPiece deals no
     * colour whose bit is set, and levelUpIfReady resets the mask to 0 once all four are set.
     */
    public byte clearMask;
    private int dirtyFlags;
    /**
     * True while dropPieces runs; handleAction returns at once while it is set.
     */
    public boolean placing;
    /**
     * Set when a die starts clearing; phase 3 plays the clear sound once and resets it.
     */
    public boolean clearMarked;
    /**
     * 1 after a score-attack clear enclosed a target. Phase 3 then scores that clear as 0 and
     * resets it, and getTimeBarLength shows no warning banner while it is 1.
     */
    public byte targetReplaced;
    /**
     * Result of the last SoundManager.playSound call. tick resets it to 0 at its end, and many
     * sounds play only while it is 0, so at most one of those plays per tick.
     */
    public byte soundId;
    /**
     * Set once a time warning has played so it does not repeat; cleared when the bar reads exactly
     * 10 or at level end.
     */
    public boolean warned;
    /**
     * Ticks of screen shake left; addScore sets 9 and tick lowers it.
     */
    public int shakeTimer;
    /**
     * Nonzero when the board changed since the last scan; processMatches scans only then and sets
     * it back to 0.
     */
    public int updateCount;

    /**
     * Sets the instance flags only; board, score and timers come from reset, which must run before
     * tick.
     */
    public GameModel()
    {
        placing = false;
        clearMarked = false;
        shakeTimer = 0;
        updateCount = 0;
    }

    /**
     * Math.abs leaves Integer.MIN_VALUE negative, but every caller here masks the result with &,
     * which still gives a value from 0 to the mask.
     */
    public static int nextRandomInt()
    {
        return Math.abs(rng.nextInt());
    }

    /**
     * Clears the board within the current bounds and resets score, chain, timers and banner, then
     * builds the start position for the mode. Play does not start here: the intro banner keeps
     * running false until tick lets it expire.
     */
    public final void reset()
    {
        for (int row = maxRow; row >= 0; row--)
        {
            for (int col = maxCol; col >= 0; col--)
            {
                grid[row][col] = null;
            }
        }
        needsRefill = false;
        score = 0;
        levelNum = 0;
        chainCount = 0;
        bonus = 0;
        lockTimer = 0;
        // Classic starts at speed level 1 on easy or 3 on hard, which setDropInterval turns into 7
        // or 5 ticks per step. Score attack overwrites timeLeft with its clock below.
        timeLeft = (difficulty == DIFFICULTY_EASY) ? 1 : 3;
        setDropInterval(timeLeft);
        dropTimer = dropInterval;
        matchLen = 0;
        matchType = 0;
        matchValue = 0;
        // Intro banner for 15 ticks; in classic the level banner follows it, and in score attack
        // play starts when it ends.
        statusCode = STATUS_INTRO;
        messageValue = 20;
        statusTimer = 15;
        statusY = STATUS_START_Y;
        running = false;
        tickCount = 0;
        // The pair's pixel start: x 54 and 65 (columns 4 and 5), y 0.
        cursor = new Point(startX, 0);
        cursorB = new Point(startX + 11, 0);
        // With the preview null here, the first spawnNextPieces yields no falling dice and only
        // fills the preview; since nothing is falling, the next phase-2 tick spawns again and
        // brings those dice into play.
        nextPieceA = null;
        nextPieceB = null;
        fallingA = null;
        fallingB = null;
        pendingRows = 0;
        clearMask = 0;
        targetsCleared = 0;
        targetCount = 0;
        garbage = 0;
        dropping = false;
        warned = false;

        // Score attack fills a 10 by 8 board completely, from row 0 down. fillGarbage then places
        // baseTargetCount targets: 3 on easy, 5 on hard.
        if (mode == MODE_SCORE_ATTACK)
        {
            // Score attack uses 10 rows by 8 columns with row 0 in play, and the bank starts
            // empty.
            maxRow = 9;
            maxCol = 7;
            minRow = 0;
            bank = 0;
            if (difficulty == DIFFICULTY_EASY)
            {
                baseTargetCount = 3;
                // Clock start of 119 on easy or 89 on hard, scaled by GameCanvas.timesTen into
                // timeLeft's units below.
                timeLeft = 119;
            }
            else
            {
                baseTargetCount = 5;
                timeLeft = 89;
            }
            timeLeft = GameCanvas.timesTen(timeLeft);
            // Every cell gets a new die marked busy first, so fillGarbage has a full board to
            // place its targets on.
            for (int row = maxRow; row >= minRow; row--)
            {
                for (int col = maxCol; col >= 0; col--)
                {
                    grid[row][col] = createPiece();
                    grid[row][col].markBusy();
                }
            }
            fillGarbage(baseTargetCount, 0);
            // Forces the first match scan.
            updateCount++;
            // The selected block starts at column 3 (row field) and row 4 (col field).
            cursor.row = 3;
            cursor.col = 4;
            phase = 0;
        }
        else
        {
            // Classic level-one quotas: two triples of each colour.
            countA = 0;
            countB = 0;
            countC = 0;
            countD = 0;
            quotaA = 2;
            quotaB = 2;
            quotaC = 2;
            quotaD = 2;
            maxRow = 12;
            maxCol = 9;
            // minRow 1 keeps row 0 out of packing. lockTimer 5 is replaced with 0 when the intro
            // banner hands over to the level banner.
            minRow = 1;
            lockTimer = 5;
            phase = 0;

            // Classic starts with a full random bottom row in phase 1, so the first running tick
            // packs it and asks for a scan.
            if (mode == MODE_CLASSIC)
            {
                targetCount = 5;
                for (int i = 0; i <= maxCol; i++)
                {
                    if (grid[maxRow][i] == null)
                    {
                        grid[maxRow][i] = createPiece();
                    }
                }
                phase = 1;
            }
            else
            {
                // Other modes keep an empty board, with a target count of 15 on easy or 10 on
                // hard.
                targetCount = (difficulty == DIFFICULTY_EASY) ? (byte) 15 : (byte) 10;
            }
        }
        // 127 sets every flag bit, so the first frame redraws and gets a shake.
        dirtyFlags = 127;

        // Asks the runtime to collect the dice dropped from the old board.
        System.gc();
    }

    /**
     * Drops the shared references for garbage collection. rng and grid become null, so reset or
     * any die creation after this throws NullPointerException.
     */
    public static void release()
    {
        rng = null;
        grid = null;
        nextPieceA = null;
        nextPieceB = null;
        fallingA = null;
        cursor = null;
        fallingB = null;
        cursorB = null;
        message = null;
    }

    public static boolean isHardMode()
    {
        return difficulty != DIFFICULTY_EASY;
    }

    /**
     * Stored as a byte; only 1 turns sounds on.
     */
    public static void setSoundEnabled(int newSoundEnabled)
    {
        soundEnabled = (byte) newSoundEnabled;
    }

    public static int getBonus()
    {
        return bonus;
    }

    /**
     * True for any banner, including the time warnings 6 and 7 and the game-over banner.
     */
    public static boolean hasStatus()
    {
        return (statusCode != 0);
    }

    /**
     * Returns the live buffer, which finishLevelIfDone empties and refills at each score-attack
     * level end.
     */
    public static StringBuffer getMessage()
    {
        return message;
    }

    public static int getStatusCode()
    {
        return statusCode;
    }

    public static int getMessageValue()
    {
        return messageValue;
    }

    public static int getStatusTimer()
    {
        return statusTimer;
    }

    public static int getStatusY()
    {
        return statusY;
    }

    /**
     * 1 to 4 select the flash counters of colours 0 to 3; any other value gives 0.
     */
    public static int getFlash(int which)
    {
        switch (which)
        {
            case 1:
                return flashA;
            case 2:
                return flashB;
            case 3:
                return flashC;
            case 4:
                return flashD;
            default:
                return 0;
        }
    }

    /**
     * Returns 0 once the type's count has reached its quota; an unknown type also gives 0, since
     * both are 0. Otherwise it returns fullLength scaled by the remaining share: fullLength 100,
     * quota 2, count 1 gives 50.
     */
    public final int getQuotaBarLength(int type, int fullLength)
    {
        int count = 0;
        int quota = 0;
        switch (type)
        {
            case 1:
                count = countA;
                quota = quotaA;
                break;

            case 2:
                count = countB;
                quota = quotaB;
                break;

            case 3:
                count = countC;
                quota = quotaC;
                break;

            case 4:
                count = countD;
                quota = quotaD;
                break;

            default:
                break;
        }

        if (count >= quota)
        {
            return 0;
        }

        // Example: fullLength 90, quota 3, count 1 gives scaleRounded(90, 3, 2) = 60.
        return scaleRounded(fullLength, quota, quota - count);
    }

    /**
     * Scales fullLength by the share of score-attack time left: timeLeft/10 against 120 (easy) or
     * 90 (hard). The result is capped at fullLength and floored at 0. Example on easy: fullLength
     * 100 and timeLeft 600 give 49.
     */
    public final int getTimeBarLength(int fullLength)
    {
        int fullTime;

        if (difficulty == DIFFICULTY_EASY)
        {
            fullTime = 120;
        }
        else
        {
            fullTime = 90;
        }
        // Integer division truncates toward zero, so a timeLeft of -1 also counts as no time left.
        int barLength = scaleRounded(fullLength, fullTime, timeLeft / 10);

        if (barLength > fullLength)
        {
            return fullLength;
        }
        if (barLength < 0)
        {
            barLength = 0;
        }

        // A result in 11..19 raises status 6 once, and a result below 10 raises status 7 once.
        // Only a result of exactly 10 clears warned here (finishLevelIfDone also clears it), so the
        // second warning needs the result to pass through 10. The sound plays even when
        // targetReplaced or an active status hides the banner. warned is set either way, so the
        // warning does not repeat.
        byte warning;
        if (barLength < 10)
        {
            if (warned)
            {
                return barLength;
            }
            if (soundEnabled == 1)
            {
                soundId = SoundManager.playSound(13);
            }
            warned = true;
            if ((targetReplaced == 1) || (statusCode != 0))
            {
                return barLength;
            }
            warning = 7;
        }
        else
        {
            if (barLength == 10)
            {
                warned = false;
                return barLength;
            }
            if (barLength >= 20 || warned)
            {
                return barLength;
            }
            if (soundEnabled == 1)
            {
                soundId = SoundManager.playSound(13);
            }
            warned = true;
            if ((targetReplaced == 1) || (statusCode != 0))
            {
                return barLength;
            }
            warning = 6;
        }
        // The warning banner shows for 10 ticks from the start height; finishLevelIfDone still
        // runs while code 6 or 7 is up.
        statusCode = warning;
        statusTimer = 10;
        statusY = STATUS_START_Y;

        return barLength;
    }

    /**
     * Returns value * scale / reference, worked to one extra decimal place and rounded half up.
     * Example: value 100, reference 120, scale 60: 100000 / 120 is 833, times 60 is 49980, divided
     * by 100 is 499, and remainder 9 rounds 49 up to 50. value * 1000 must fit in an int, so value
     * must stay at or below 2147483.
     */
    private static int scaleRounded(int value, int reference, int scale)
    {
        int scaled = value * 1000 / reference * scale / 100;
        int remainder = scaled % 10;
        int rounded = (scaled - remainder) / 10;

        if (remainder >= 5)
        {
            rounded++;
        }

        return rounded;
    }

    /**
     * Targets not yet cleared, since targetsCleared counts replaced targets.
     */
    public static int getGarbageCount()
    {
        return targetCount - targetsCleared;
    }

    public static byte getBank()
    {
        return bank;
    }

    public static int getMode()
    {
        return mode;
    }

    /**
     * Takes effect at the next reset, which picks board size, clock and targets from these values.
     */
    public final void setModeAndDifficulty(int modeType, int level)
    {
        mode = (byte) modeType;
        difficulty = (byte) level;
    }

    /**
     * Returns the shared cursor itself, and null outside score attack.
     */
    public static Point getCursor()
    {
        if (mode == MODE_SCORE_ATTACK)
        {
            return cursor;
        }
        return null;
    }

    /**
     * Top-left pixel of the selected block's frame, 13 pixels per cell after an 11-pixel margin:
     * column 3, row 4 gives (50, 63). Null outside score attack.
     */
    public static Point getCursorPixels()
    {
        if (mode != MODE_SCORE_ATTACK)
        {
            return null;
        }
        return new Point(13 + cursor.row * 13 - 2, 13 + cursor.col * 13 - 2);
    }

    /**
     * levelNum counts from 0, so the first level reports 1.
     */
    public static int getLevelNumber()
    {
        return levelNum + 1;
    }

    public static String getScoreText()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(score);
        return sb.toString();
    }

    public static int getScore()
    {
        return score;
    }

    /**
     * Returns the array itself, so changes made through it alter the board that tick works on.
     */
    public static DiceState[][] getGrid()
    {
        return grid;
    }

    public static DiceState getNextPieceA()
    {
        return nextPieceA;
    }

    public static DiceState getNextPieceB()
    {
        return nextPieceB;
    }

    public static DiceState getFallingPieceA()
    {
        return fallingA;
    }

    public static Point getCursorA()
    {
        return cursor;
    }

    public static DiceState getFallingPieceB()
    {
        return fallingB;
    }

    public static Point getCursorB()
    {
        return cursorB;
    }

    public static boolean isRunning()
    {
        return running;
    }

    /**
     * Read and clear: only the first call after the flag is set returns true.
     */
    public final boolean takeDirtyFlag()
    {
        boolean res = false;
        if ((dirtyFlags & FLAG_DIRTY) == FLAG_DIRTY)
        {
            res = true;
            dirtyFlags &= ~FLAG_DIRTY;
        }
        return res;
    }

    /**
     * Returns true on every call.
     */
    public static boolean needsPanelRedraw()
    {
        return true;
    }

    /**
     * While shakeTimer runs, returns its remaining count and leaves FLAG_SHAKE alone; otherwise
     * returns 1 once for a set FLAG_SHAKE and clears it, then 0.
     */
    public final int getShakeAmount()
    {
        if (shakeTimer > 0)
        {
            return shakeTimer;
        }
        int shake = 0;
        if ((dirtyFlags & FLAG_SHAKE) == FLAG_SHAKE)
        {
            shake = 1;
            dirtyFlags &= ~FLAG_SHAKE;
        }
        return shake;
    }

    public static boolean needsGaugeRedraw()
    {
        return true;
    }

    /**
     * Requests a redraw and a one-off shake; returns true on every call.
     */
    public final boolean markDirty()
    {
        dirtyFlags |= (FLAG_DIRTY + FLAG_SHAKE);
        return true;
    }

    /**
     * Starts a new classic level: lifts every die off the board, sets the quotas for the new
     * levelNum, repacks the dice into the bottom rows, pays points for a low stack and adjusts the
     * speed.
     */
    private void rebuildLayout()
    {
        quotaA = 0;
        quotaB = 0;
        quotaC = 0;
        quotaD = 0;
        Vector stack = new Vector();

        // collect every piece on the board, top to bottom
        for (int i = maxRow; i >= 0; i--)
        {
            for (int j = maxCol; j >= 0; j--)
            {
                if (grid[i][j] != null)
                {
                    grid[i][j].setDelay(grid[i][j].delay + 10);
                    stack.addElement(grid[i][j]);
                    grid[i][j] = null;
                }
            }
        }

        // levelNum has already been raised by levelUpIfReady: levels 1 to 3 (counted from 0) need
        // 2 triples of each colour, 4 to 6 need 3, 7 to 9 need 4, and 10 and above need 5.
        switch (levelNum)
        {
            case 1:
            case 2:
            case 3:
                quotaA = 2; quotaB = 2; quotaC = 2; quotaD = 2;
                break;

            case 4:
            case 5:
            case 6:
                quotaA = 3; quotaB = 3; quotaC = 3; quotaD = 3;
                break;

            case 7:
            case 8:
            case 9:
                quotaA = 4; quotaB = 4; quotaC = 4; quotaD = 4;
                break;

            default:
                quotaA = 5; quotaB = 5; quotaC = 5; quotaD = 5;
                break;
        }

        int size = stack.size();
        // Example: 27 pieces give rowsLeft 2. The award is 600 - 50 per row on easy and 1200 - 100
        // per row on hard, and it turns negative past 12 rows.
        int rowsLeft = size / (maxCol + 1);
        int index = 0;
        // Refills from the bottom row upward and right to left, in the order the dice were lifted,
        // so the stack keeps its order but loses its gaps. Example: 27 dice fill rows 12 and 11
        // and the right seven cells of row 10, columns 9 down to 3.
        for (int i = maxRow; i >= 0; i--)
        {
            for (int j = maxCol; j >= 0; j--)
            {
                if (index < size)
                {
                    grid[i][j] = (DiceState) stack.elementAt(index);
                    index++;
                }
            }
        }

        // Example: rowsLeft 2 pays 500 on easy or 1000 on hard.
        if (difficulty == DIFFICULTY_EASY)
        {
            addScore(600 - rowsLeft * 50);
        }
        else
        {
            addScore(1200 - rowsLeft * 100);
        }

        // A stack of 3 rows or fewer raises the speed level by 2, and a result above 10 becomes 8,
        // so level 9 goes to 8, not 11. A stack of 7 rows or more lowers it by 2, not below 0; 4
        // to 6 rows leave it unchanged.
        if (rowsLeft <= 3)
        {
            timeLeft += 2;

            if (timeLeft > 10)
            {
                timeLeft = 8;
            }
        }
        else if (rowsLeft >= 7)
        {
            timeLeft -= 2;

            if (timeLeft < 0)
            {
                timeLeft = 0;
            }
        }

        setDropInterval(timeLeft);

        // On hard, and on easy past level 10, one row is pushed in at the top before the next
        // pair.
        if (difficulty == 1)
        {
            if (quotaA > 5)
            {
                quotaA = 5;
                quotaB = 5;
                quotaC = 5;
                quotaD = 5;
            }

            pendingRows = 1;
        }
        else if (levelNum > 10)
        {
            pendingRows = 1;
        }

        System.gc();
    }

    /**
     * dropStep is always 11 pixels, one cell per automatic step. dropInterval is the number of
     * ticks between steps: 0..1 gives 7, 2 gives 6, 3 and 5 give 5, 6..7 give 4, and any other
     * value (including 4) gives 3.
     */
    private static void setDropInterval(int speed)
    {
        final int DROP_STEP_PIXELS = 11;
        switch (speed)
        {
            case 0:
            case 1:
                dropStep = DROP_STEP_PIXELS; dropInterval = 7;
                break;

            case 2:
                dropStep = DROP_STEP_PIXELS; dropInterval = 6;
                break;

            case 3:
                dropStep = DROP_STEP_PIXELS; dropInterval = 5;
                break;

            case 5:
                dropStep = DROP_STEP_PIXELS; dropInterval = 5;
                break;

            case 6:
                dropStep = DROP_STEP_PIXELS; dropInterval = 4;
                break;

            case 7:
                dropStep = DROP_STEP_PIXELS; dropInterval = 4;
                break;

            case 8:
                dropStep = DROP_STEP_PIXELS; dropInterval = 3;
                break;

            default:
                dropStep = DROP_STEP_PIXELS; dropInterval = 3;
                break;
        }
    }

    private void incrementUpdate()
    {
        updateCount++;
    }

    /**
     * Scans for matches when the board changed since the last scan. The loops visit only inner
     * cells, columns 1 to maxCol-1 and rows 1 to maxRow-1, because each helper also reads the
     * eight neighbours of the cell. Overlapping windows can find the same line more than once;
     * markForClear and tallyPiece ignore dice already clearing, so a repeat changes nothing.
     */
    private void processMatches()
    {
        if (updateCount == 0)
            return;

        int matched = 0;

        for (int j = 1; j < maxCol; j++)
        {
            for (int i = maxRow - 1; i > 0; i--)
            {
                // Classic also tests straight lines; both modes test L shapes and diagonals, and
                // score attack adds whole-row and whole-column runs through countClearable.
                if (mode != MODE_SCORE_ATTACK)
                {
                    matched += clearHorizontalSquares(i, j);
                    matched += clearVerticalSquares(i, j);
                }
                matched += clearLShapeSquares(i, j);
                matched += clearDiagonalSquares(i, j);
            }
        }

        if (mode == MODE_SCORE_ATTACK)
            matched += countClearable();

        // Nothing matched, a chain is running and no banner timer is counting: the chain ends and
        // its bonus is paid.
        if ((matched == 0) && (chainCount > 0) && (statusTimer == 0))
        {
            addScore(bonus);
            bonus = 0;
            chainCount = 0;
        }

        updateCount = 0;
    }

    /**
     * Score attack: marks runs of three or more along each row and each column. It returns how
     * many rows and columns held a run, plus one for each die marked by the long-run sweep;
     * processMatches only tests whether the total is zero.
     */
    private int countClearable()
    {
        DiceState[] gridBuffer = new DiceState[maxRow + 1];
        int chains = 0;
        for (int x = maxRow; x >= minRow; x--)
        {
            if (countRunsIn(grid[x]) != 0)
                chains++;
        }

        // Each column is copied bottom to top into gridBuffer so countRunsIn can scan it like a
        // row; a column with no dice is skipped.
        for (int i = 0; i <= maxCol; i++)
        {
            int n = 0;
            boolean any = false;
            for (int x = maxRow; x >= minRow; x--)
            {
                gridBuffer[n] = grid[x][i];
                if (gridBuffer[n] != null)
                    any = true;
                n++;
            }

            if (any && countRunsIn(gridBuffer) != 0)
            {
                chains++;
            }
        }

        // a long run also clears every matching piece on the board
        if (mode == MODE_SCORE_ATTACK && matchType != 0)
        {
            for (int i = maxRow; i >= minRow; i--)
            {
                for (int j = maxCol; j >= 0; j--)
                {
                    if (grid[i][j] == null)
                        continue;
                    // Runs of six or more also take every die with the run's top face, and runs of
                    // five or more take every die of the run's colour. Each die marked here adds
                    // 1, even one already clearing.
                    if (matchLen > 5 && grid[i][j].top == matchType)
                    {
                        markForClear(grid[i][j]);
                        chains++;
                    }
                    if (grid[i][j].getColour() == matchValue)
                    {
                        markForClear(grid[i][j]);
                        chains++;
                    }
                }
            }
        }
        return chains;
    }

    /**
     * Classic only. One count per matched triple, chosen by getColour 0..3, with a 10-tick flash.
     * Other colour values are ignored.
     */
    private static void tallyPiece(DiceState dice)
    {
        if (mode != MODE_CLASSIC)
            return;
        if (dice.isClearing())
            return;
        switch (dice.getColour())
        {
            case 0:
                flashA = 10;
                countA++;
                break;
            case 1:
                flashB = 10;
                countB++;
                break;
            case 2:
                flashC = 10;
                countC++;
                break;
            case 3:
                flashD = 10;
                countD++;
                break;
            default:
                break;
        }
    }

    /**
     * Tests horizontal triples in rows row-1, row and row+1, centred on column. Only the
     * right-hand piece is passed to tallyPiece, so one triple adds one to a colour count.
     * tallyPiece runs before markForClear on the same piece; both skip a piece that already
     * reports isClearing.
     */
    private int clearHorizontalSquares(int row, int column)
    {
        int matchCount = 0;

        boolean adjACellMatchA = canMatchAt(row - 1, column - 1, row - 1, column);
        boolean adjACellMatchB = canMatchAt(row - 1, column, row - 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row - 1][column]);
            tallyPiece(grid[row - 1][column + 1]);
            markForClear(grid[row - 1][column + 1]);
            matchCount++;
        }

        adjACellMatchA = canMatchAt(row, column - 1, row, column);
        adjACellMatchB = canMatchAt(row, column, row, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column - 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row][column + 1]);
            markForClear(grid[row][column + 1]);
            matchCount++;
        }

        adjACellMatchA = canMatchAt(row + 1, column - 1, row + 1, column);
        adjACellMatchB = canMatchAt(row + 1, column, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row + 1][column - 1]);
            markForClear(grid[row + 1][column]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;
        }

        return matchCount;
    }

    /**
     * Tests vertical triples in columns column-1, column and column+1, each spanning rows row-1 to
     * row+1. As with the horizontal test, only the bottom die is tallied, and the return value
     * counts the triples found.
     */
    private int clearVerticalSquares(int row, int column)
    {
        int matchCount = 0;

        boolean adjACellMatchA = canMatchAt(row - 1, column - 1, row, column - 1);
        boolean adjACellMatchB = canMatchAt(row, column - 1, row + 1, column - 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row][column - 1]);
            tallyPiece(grid[row + 1][column - 1]);
            markForClear(grid[row + 1][column - 1]);
            matchCount++;
        }

        adjACellMatchA = canMatchAt(row - 1, column, row, column);
        adjACellMatchB = canMatchAt(row, column, row + 1, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row + 1][column]);
            markForClear(grid[row + 1][column]);
            matchCount++;
        }

        adjACellMatchA = canMatchAt(row - 1, column + 1, row, column + 1);
        adjACellMatchB = canMatchAt(row, column + 1, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column + 1]);
            markForClear(grid[row][column + 1]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;
        }

        return matchCount;
    }

    /**
     * Tests the two diagonals through (row, column), top-left to bottom-right and then top-right
     * to bottom-left; the bottom die of each is the one tallied.
     */
    private int clearDiagonalSquares(int row, int column)
    {
        int matchCount = 0;

        boolean adjACellMatchA = canMatchAt(row - 1, column - 1, row, column);
        boolean adjACellMatchB = canMatchAt(row, column, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;
        }

        adjACellMatchA = canMatchAt(row - 1, column + 1, row, column);
        adjACellMatchB = canMatchAt(row, column, row + 1, column - 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column + 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row + 1][column - 1]);
            markForClear(grid[row + 1][column - 1]);
            matchCount++;
        }

        return matchCount;
    }

    /**
     * Tests every L-shaped triple inside the four 2x2 blocks that share cell (row, column).
     * Suppose, in score attack, an L has a piece reporting isSkullUp in the block's fourth
     * corner. That piece is replaced through replaceTarget. Such pieces never match in canMatchAt,
     * so being enclosed is how matching removes them.
     */
    private int clearLShapeSquares(int row, int column)
    {
        int matchCount = 0;

        // First the 2x2 block above and left of (row, column). Each of its four L shapes leaves
        // one corner out, and that left-out corner is the one checked for a skull.
        boolean adjACellMatchA = canMatchAt(row - 1, column - 1, row - 1, column);
        boolean adjACellMatchB = canMatchAt(row - 1, column, row, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row - 1][column]);
            tallyPiece(grid[row][column]);
            markForClear(grid[row][column]);
            matchCount++;

            // replaceTarget does nothing outside score attack, so in classic only the three marked
            // dice are affected.
            if ((grid[row][column - 1] != null) && grid[row][column - 1].isSkullUp())
            {
                replaceTarget(row, column - 1);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column - 1, row, column - 1);
        adjACellMatchB = canMatchAt(row, column - 1, row, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row][column - 1]);
            tallyPiece(grid[row][column]);
            markForClear(grid[row][column]);
            matchCount++;

            if ((grid[row - 1][column] != null) && grid[row - 1][column].isSkullUp())
            {
                replaceTarget(row - 1, column);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column, row, column - 1);
        adjACellMatchB = canMatchAt(row, column - 1, row, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column]);
            markForClear(grid[row][column - 1]);
            tallyPiece(grid[row][column]);
            markForClear(grid[row][column]);
            matchCount++;

            if ((grid[row - 1][column - 1] != null) && grid[row - 1][column - 1].isSkullUp())
            {
                replaceTarget(row - 1, column - 1);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column - 1, row - 1, column);
        adjACellMatchB = canMatchAt(row - 1, column, row, column - 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column - 1]);
            markForClear(grid[row - 1][column]);
            tallyPiece(grid[row][column - 1]);
            markForClear(grid[row][column - 1]);
            matchCount++;

            if ((grid[row][column] != null) && grid[row][column].isSkullUp())
            {
                replaceTarget(row, column);
            }
        }

        // Next the block above and to the right, with the same four L shapes.
        adjACellMatchA = canMatchAt(row - 1, column, row - 1, column + 1);
        adjACellMatchB = canMatchAt(row - 1, column + 1, row, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column]);
            markForClear(grid[row - 1][column + 1]);
            tallyPiece(grid[row][column + 1]);
            markForClear(grid[row][column + 1]);
            matchCount++;

            if ((grid[row][column] != null) && grid[row][column].isSkullUp())
            {
                replaceTarget(row, column);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column, row, column);
        adjACellMatchB = canMatchAt(row, column, row, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row][column + 1]);
            markForClear(grid[row][column + 1]);
            matchCount++;

            if ((grid[row - 1][column + 1] != null) && grid[row - 1][column + 1].isSkullUp())
            {
                replaceTarget(row - 1, column + 1);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column, row - 1, column + 1);
        adjACellMatchB = canMatchAt(row - 1, column + 1, row, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column]);
            markForClear(grid[row - 1][column + 1]);
            tallyPiece(grid[row][column]);
            markForClear(grid[row][column]);
            matchCount++;

            if ((grid[row][column + 1] != null) && grid[row][column + 1].isSkullUp())
            {
                replaceTarget(row, column + 1);
            }
        }

        adjACellMatchA = canMatchAt(row - 1, column + 1, row, column);
        adjACellMatchB = canMatchAt(row, column, row, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row - 1][column + 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row][column + 1]);
            markForClear(grid[row][column + 1]);
            matchCount++;

            if ((grid[row - 1][column] != null) && grid[row - 1][column].isSkullUp())
            {
                replaceTarget(row - 1, column);
            }
        }

        // Next the block below and to the left.
        adjACellMatchA = canMatchAt(row, column - 1, row + 1, column - 1);
        adjACellMatchB = canMatchAt(row + 1, column - 1, row + 1, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column - 1]);
            markForClear(grid[row + 1][column - 1]);
            tallyPiece(grid[row + 1][column]);
            markForClear(grid[row + 1][column]);
            matchCount++;

            if ((grid[row][column] != null) && grid[row][column].isSkullUp())
            {
                replaceTarget(row, column);
            }
        }

        adjACellMatchA = canMatchAt(row, column - 1, row, column);
        adjACellMatchB = canMatchAt(row, column, row + 1, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column - 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row + 1][column]);
            markForClear(grid[row + 1][column]);
            matchCount++;

            if ((grid[row + 1][column - 1] != null) && grid[row + 1][column - 1].isSkullUp())
            {
                replaceTarget(row + 1, column - 1);
            }
        }

        adjACellMatchA = canMatchAt(row, column, row + 1, column - 1);
        adjACellMatchB = canMatchAt(row + 1, column - 1, row + 1, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column]);
            markForClear(grid[row + 1][column - 1]);
            tallyPiece(grid[row + 1][column]);
            markForClear(grid[row + 1][column]);
            matchCount++;

            if ((grid[row][column - 1] != null) && grid[row][column - 1].isSkullUp())
            {
                replaceTarget(row, column - 1);
            }
        }

        adjACellMatchA = canMatchAt(row, column - 1, row, column);
        adjACellMatchB = canMatchAt(row, column, row + 1, column - 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column - 1]);
            markForClear(grid[row][column]);
            tallyPiece(grid[row + 1][column - 1]);
            markForClear(grid[row + 1][column - 1]);
            matchCount++;

            if ((grid[row + 1][column] != null) && grid[row + 1][column].isSkullUp())
            {
                replaceTarget(row + 1, column);
            }
        }

        // Last the block below and to the right.
        adjACellMatchA = canMatchAt(row, column, row, column + 1);
        adjACellMatchB = canMatchAt(row, column + 1, row + 1, column);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column]);
            markForClear(grid[row][column + 1]);
            tallyPiece(grid[row + 1][column]);
            markForClear(grid[row + 1][column]);
            matchCount++;

            if ((grid[row + 1][column + 1] != null) && grid[row + 1][column + 1].isSkullUp())
            {
                replaceTarget(row + 1, column + 1);
            }
        }

        adjACellMatchA = canMatchAt(row, column, row, column + 1);
        adjACellMatchB = canMatchAt(row, column + 1, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column]);
            markForClear(grid[row][column + 1]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;

            if ((grid[row + 1][column] != null) && grid[row + 1][column].isSkullUp())
            {
                replaceTarget(row + 1, column);
            }
        }

        adjACellMatchA = canMatchAt(row, column, row + 1, column);
        adjACellMatchB = canMatchAt(row + 1, column, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column]);
            markForClear(grid[row + 1][column]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;

            if ((grid[row][column + 1] != null) && grid[row][column + 1].isSkullUp())
            {
                replaceTarget(row, column + 1);
            }
        }

        adjACellMatchA = canMatchAt(row, column + 1, row + 1, column);
        adjACellMatchB = canMatchAt(row + 1, column, row + 1, column + 1);

        if (adjACellMatchA && adjACellMatchB)
        {
            markForClear(grid[row][column + 1]);
            markForClear(grid[row + 1][column]);
            tallyPiece(grid[row + 1][column + 1]);
            markForClear(grid[row + 1][column + 1]);
            matchCount++;

            if ((grid[row][column] != null) && grid[row][column].isSkullUp())
            {
                replaceTarget(row, column);
            }
        }

        return matchCount;
    }

    /**
     * True when both cells hold dice that can belong to one line: neither is skull up, their
     * colours are equal, and their top faces are equal or one of them is 0. Example: colour 2 top
     * 0 with colour 2 top 5 matches; tops 3 and 5 do not. Only the upper column bound is tested
     * here, so callers must keep rows in 0..maxRow and columns at 0 or above, as processMatches's
     * inner-cell loops do.
     */
    private static boolean canMatchAt(int row1, int col1, int row2, int col2)
    {
        if ((col1 <= maxCol) && (col2 <= maxCol))
        {
            if ((grid[row1][col1] != null) && (grid[row2][col2] != null))
            {
                if (grid[row1][col1].isSkullUp() || grid[row2][col2].isSkullUp())
                    return false;
                if (grid[row1][col1].getColour() != grid[row2][col2].getColour())
                    return false;

                if (grid[row1][col1].top == grid[row2][col2].top)
                {
                    return true;
                }

                if ((grid[row1][col1].top != 0) && (grid[row2][col2].top != 0))
                {
                    return false;
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Null cells split the array into segments, and only segments of three or more pieces go to
     * markRuns. An empty or all-null array gives 0.
     */
    private int countRunsIn(DiceState[] pieces)
    {
        int startIdx = -1;
        int count = 0;
        int total = 0;

        for (int i = 0; i < pieces.length; i++)
        {
            if (pieces[i] != null)
            {
                if (startIdx == -1)
                {
                    startIdx = i;
                }

                count++;
            }
            else
            {
                // Example: [d, d, d, null, d, d] sends the first three to markRuns and drops the
                // last two.
                if (count >= 3)
                {
                    total += markRuns(pieces, startIdx, count);
                }

                startIdx = -1;
                count = 0;
            }
        }

        if (count >= 3)
        {
            total += markRuns(pieces, startIdx, count);
        }

        return total;
    }

    /**
     * Splits one segment into runs of dice that match the run's first die under sameKind and marks
     * each run of three or more. Only the final run's length is returned, or 0 when it is under 3;
     * earlier runs are marked but not added. Example: three dice of top 4 colour 1 then two of top
     * 2 colour 1 mark the first three and return 0.
     */
    private int markRuns(DiceState[] pieces, int start, int span)
    {
        int runLength = 1;
        int startIdx = start;
        byte kind = pieces[start].top;
        int value = pieces[start].getColour();
        for (int i = start + 1; (i < pieces.length) && (i < start + span); i++)
        {
            if (sameKind(kind, value, pieces[i].top, pieces[i].getColour()))
            {
                runLength++;
            }
            else
            {
                if (runLength >= 3)
                {
                    markRange(pieces, startIdx, runLength);
                    // A run of five or more is recorded; a later long run in the same scan
                    // replaces it.
                    if (runLength >= 5)
                    {
                        matchLen = runLength;
                        matchType = kind;
                        matchValue = value;
                    }
                }

                runLength = 1;
                kind = pieces[i].top;
                value = pieces[i].getColour();
                startIdx = i;
            }
        }

        if (runLength >= 5)
        {
            matchLen = runLength;
            matchType = kind;
            matchValue = value;
        }

        if (runLength >= 3)
        {
            markRange(pieces, startIdx, runLength);
            return runLength;
        }
        return 0;
    }

    // kind 101 never matches, kind 0 matches any kind with the same roll
    private static boolean sameKind(int kindA, int rollA, int kindB, int rollB)
    {
        if ((kindA == 101) || (kindB == 101))
            return false;
        if (rollA != rollB)
            return false;
        if (kindA == kindB)
            return true;
        if ((kindA != 0) && (kindB != 0))
            return false;
        return true;
    }

    /**
     * Keeps the score at or below MAX_SCORE; once the cap is reached, every further value,
     * negative ones included, is ignored. Example: 9999900 plus 500 gives 9999999. Each call also
     * starts a nine-tick shake, even for 0 points.
     */
    private void addScore(int scoreValue)
    {
        if (score < MAX_SCORE)
        {
            score += scoreValue;
            if (score > MAX_SCORE)
                score = MAX_SCORE;
        }
        shakeTimer = 9;
        dirtyFlags |= FLAG_SHAKE;
    }

    /**
     * Offset of pixel y within row as rowForHeight counts rows, 0 to 10: row 2 with y 20 gives 20
     * + 8 - 22 = 6. canMove treats an offset above 3 as already reaching into the row below.
     */
    private static int calcRowOffset(int row, int cursorY)
    {
        return cursorY + 8 - row * 11;
    }

    /**
     * Maps a pixel y to a row with (y + 8) / 11: y 22 gives row 2 and y 33 row 3; any y below 11
     * gives row 0.
     */
    private static byte rowForHeight(int cursorY)
    {
        if (cursorY < 11)
        {
            return 0;
        }
        return (byte) ((cursorY + 8) / 11);
    }

    /**
     * 11 pixels per cell; column 0 is at x 10 and column 9 at 109.
     */
    public static int columnToX(int column)
    {
        return 10 + column * 11;
    }

    /**
     * Row 1 is at y 11 and row 12 at 132; row 0 gives 0.
     */
    public static int rowToY(int row)
    {
        return 11 + (row - 1) * 11;
    }

    /**
     * Stores the key for the next tick; returns 0 on every call.
     */
    public final int setLastInput(int action)
    {
        lastInput = (byte) action;
        return 0;
    }

    /**
     * Score-attack key handling. Keys count only in phase 2 with busy not 1 and no refill pending,
     * and each action also needs moveCount 0, meaning no move is in progress. 1 and 2 move the
     * block a column left or right, 3 and 4 a row up or down, within bounds that keep the whole
     * 2x2 block on the board; 5 does nothing, and 6 to 9 start turning or rolling the block.
     * Returns 0 on every call.
     */
    public final int handleInput(int action)
    {
        if (busy != 1 && !needsRefill && phase == 2)
        {
            if (action == 1)
            {
                if (cursor.moveCount == 0 && cursor.row > minCol)
                {
                    // A move sound plays only if no other sound has played this tick.
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursor.row--;
                }
            }
            else if (action == 2)
            {
                if (cursor.moveCount == 0 && cursor.row < maxCol - 1)
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursor.row++;
                }
            }
            else if (action == 3)
            {
                if (cursor.moveCount == 0 && cursor.col > minRow)
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursor.col--;
                }
            }
            else if (action == 4)
            {
                if (cursor.moveCount == 0 && cursor.col < maxRow - 1)
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursor.col++;
                }
            }
            else if ((action != 5) && (action > 5) && (cursor.moveCount == 0))
            {
                // skullCorners bits: 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left.
                // For turns, fallingA becomes the first of these, in that order, that is not a
                // skull. If all four are skulls, fallingA keeps its previous value.
                int skullCorners = 0;
                // All four cells of the block are read, so they must hold dice here.
                if (grid[cursor.col][cursor.row].isTopSpecial())
                {
                    skullCorners = 1;
                }
                if (grid[cursor.col][cursor.row + 1].isTopSpecial())
                {
                    skullCorners |= 2;
                }
                if (grid[cursor.col + 1][cursor.row + 1].isTopSpecial())
                {
                    skullCorners |= 4;
                }
                if (grid[cursor.col + 1][cursor.row].isTopSpecial())
                {
                    skullCorners |= 8;
                }
                if (action == 6)
                {
                    if (cursor.moveCount == 0)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        // 6 and 7 only schedule the rotation. Each piece gets startTurnCountdown(4), and
                        // moveCount 1 or 2 tells tick which way to cycle the cells later.
                        fallingA = grid[cursor.col][cursor.row];
                        grid[cursor.col][cursor.row].startTurnCountdown(4);
                        grid[cursor.col][cursor.row + 1].startTurnCountdown(4);
                        grid[cursor.col + 1][cursor.row].startTurnCountdown(4);
                        grid[cursor.col + 1][cursor.row + 1].startTurnCountdown(4);
                        // moveCount 1 makes tick later move each die one corner counter-clockwise:
                        // top-right to top-left, top-left to bottom-left, bottom-left to
                        // bottom-right, bottom-right to top-right.
                        cursor.moveCount = 1;
                    }
                }
                else if (action == 7)
                {
                    if (cursor.moveCount == 0)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        fallingA = grid[cursor.col][cursor.row];
                        grid[cursor.col][cursor.row].startTurnCountdown(4);
                        grid[cursor.col][cursor.row + 1].startTurnCountdown(4);
                        grid[cursor.col + 1][cursor.row].startTurnCountdown(4);
                        grid[cursor.col + 1][cursor.row + 1].startTurnCountdown(4);
                        // moveCount 2 makes tick later move each die one corner clockwise:
                        // top-left to top-right, top-right to bottom-right, bottom-right to
                        // bottom-left, bottom-left to top-left.
                        cursor.moveCount = 2;
                    }
                }
                else if (action == 8)
                {
                    if (cursor.moveCount == 0)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(11);
                        }

                        if ((skullCorners & 1) == 0)
                        {
                            fallingA = grid[cursor.col][cursor.row];
                        }
                        else if ((skullCorners & 2) == 0)
                        {
                            fallingA = grid[cursor.col][cursor.row + 1];
                        }
                        else if ((skullCorners & 4) == 0)
                        {
                            fallingA = grid[cursor.col + 1][cursor.row + 1];
                        }
                        else if ((skullCorners & 8) == 0)
                        {
                            fallingA = grid[cursor.col + 1][cursor.row];
                        }

                        // If no corner qualified and fallingA was already null, no roll starts and
                        // moveCount stays 0, so the key only plays its sound. moveCount 3 makes
                        // tick wait until fallingA stops rolling.
                        if (fallingA != null)
                        {
                            grid[cursor.col][cursor.row].startRollLeft();
                            grid[cursor.col][cursor.row + 1].startRollLeft();
                            grid[cursor.col + 1][cursor.row + 1].startRollLeft();
                            grid[cursor.col + 1][cursor.row].startRollLeft();
                            cursor.moveCount = 3;
                        }
                    }
                }
                else if (action == 9 && cursor.moveCount == 0)
                {
                    if (soundEnabled == 1)
                    {
                        soundId = SoundManager.playSound(11);
                    }

                    if ((skullCorners & 1) == 0)
                    {
                        fallingA = grid[cursor.col][cursor.row];
                    }
                    else if ((skullCorners & 2) == 0)
                    {
                        fallingA = grid[cursor.col][cursor.row + 1];
                    }
                    else if ((skullCorners & 4) == 0)
                    {
                        fallingA = grid[cursor.col + 1][cursor.row + 1];
                    }
                    else if ((skullCorners & 8) == 0)
                    {
                        fallingA = grid[cursor.col + 1][cursor.row];
                    }

                    if (fallingA != null)
                    {
                        grid[cursor.col][cursor.row].startRollRight();
                        grid[cursor.col][cursor.row + 1].startRollRight();
                        grid[cursor.col + 1][cursor.row + 1].startRollRight();
                        grid[cursor.col + 1][cursor.row].startRollRight();
                        cursor.moveCount = 3;
                    }
                }
            }
        }

        // Each stored key acts in one call only; this also clears action 4, which classic would
        // otherwise repeat.
        lastInput = 0;
        return 0;
    }

    /**
     * Classic key handling for the falling pair: 1 and 2 move it a column, 3 rotates it, 4 drops
     * it one cell at once, 8 and 9 roll the dice. Keys are ignored while paused, while dropPieces
     * is placing dice or when nothing is falling. It is synchronized with dropPieces, so a move
     * and a drop step cannot interleave.
     */
    public final synchronized void handleAction(int action)
    {
        if (!running || placing)
        {
            return;
        }
        if ((fallingA == null) && (fallingB == null))
        {
            return;
        }
        if (action == 1)
        {
            // Moving left needs a falling die with x above 10, the x of column 0.
            if ((fallingA != null && cursor.row > 10) || (fallingB != null && cursorB.row > 10))
            {
                // Side by side, only the die on the left is tested: fallingA when fallingB is on
                // its right (2), fallingB when it is on the left (4); the other die moves into the
                // cell being left. Stacked (1 or 3), both dice are tested; with one die left, only
                // that die is tested.
                if ((pieceOrient != 1) && (pieceOrient != 3))
                {
                    if (pieceOrient == 2)
                    {
                        if (canMove(rowA, colA, 0, -1, cursor.col))
                        {
                            if ((soundEnabled == 1) && (soundId == 0))
                            {
                                soundId = SoundManager.playSound(10);
                            }
                            // Each step moves 11 pixels, one cell, and the column index with it.
                            cursor.row -= 11;
                            colA--;
                            cursorB.row -= 11;
                            colB--;
                            return;
                        }
                    }
                    else if (canMove(rowB, colB, 0, -1, cursorB.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        cursor.row -= 11;
                        colA--;
                        cursorB.row -= 11;
                        colB--;
                        return;
                    }
                }
                else if (fallingA != null && fallingB != null)
                {
                    if (pieceOrient == 1)
                    {
                        if (canMove(rowB, colB, 0, -1, cursorB.col)
                            && canMove(rowA, colA, 0, -1, cursor.col))
                        {
                            if ((soundEnabled == 1) && (soundId == 0))
                            {
                                soundId = SoundManager.playSound(10);
                            }
                            cursor.row -= 11;
                            colA--;
                            cursorB.row -= 11;
                            colB--;
                            return;
                        }
                    }
                    else if (canMove(rowA, colA, 0, -1, cursor.col)
                        && canMove(rowB, colB, 0, -1, cursorB.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        cursor.row -= 11;
                        colA--;
                        cursorB.row -= 11;
                        colB--;
                        return;
                    }
                }
                else if (fallingA != null)
                {
                    if (canMove(rowA, colA, 0, -1, cursor.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        cursor.row -= 11;
                        colA--;
                        return;
                    }
                }
                else if (canMove(rowB, colB, 0, -1, cursorB.col))
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursorB.row -= 11;
                    colB--;
                    return;
                }
            }
        }
        else if (action == 2)
        {
            // Moving right mirrors moving left: side by side only the die on the right is tested
            // (fallingA for 4, fallingB for 2), and it must be left of x 109, the last column.
            if ((pieceOrient != 1) && (pieceOrient != 3))
            {
                if (pieceOrient == 4)
                {
                    if (fallingA != null && cursor.row < maxPixelX && canMove(rowA, colA, 0, 1, cursor.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        cursor.row += 11;
                        colA++;
                        cursorB.row += 11;
                        colB++;
                        return;
                    }
                }
                else if (fallingB != null && cursorB.row < maxPixelX && canMove(rowB, colB, 0, 1, cursorB.col))
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursor.row += 11;
                    colA++;
                    cursorB.row += 11;
                    colB++;
                    return;
                }
            }
            else if ((fallingA != null && cursor.row < maxPixelX)
                || (fallingB != null && cursorB.row < maxPixelX))
            {
                if (fallingA != null && fallingB != null)
                {
                    if (pieceOrient == 1)
                    {
                        if (canMove(rowB, colB, 0, 1, cursorB.col)
                            && canMove(rowA, colA, 0, 1, cursor.col))
                        {
                            if ((soundEnabled == 1) && (soundId == 0))
                            {
                                soundId = SoundManager.playSound(10);
                            }
                            cursor.row += 11;
                            colA++;
                            fallingB.setPendingCount(-cursorB.row);
                            cursorB.row += 11;
                            colB++;
                            return;
                        }
                    }
                    else if (canMove(rowA, colA, 0, 1, cursor.col)
                        && canMove(rowB, colB, 0, 1, cursorB.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        fallingA.setPendingCount(-cursor.row);
                        cursor.row += 11;
                        colA++;
                        cursorB.row += 11;
                        colB++;
                        return;
                    }
                }
                else if (fallingA != null)
                {
                    if (canMove(rowA, colA, 0, 1, cursor.col))
                    {
                        if ((soundEnabled == 1) && (soundId == 0))
                        {
                            soundId = SoundManager.playSound(10);
                        }
                        cursor.row += 11;
                        colA++;
                        return;
                    }
                }
                else if (canMove(rowB, colB, 0, 1, cursorB.col))
                {
                    if ((soundEnabled == 1) && (soundId == 0))
                    {
                        soundId = SoundManager.playSound(10);
                    }
                    cursorB.row += 11;
                    colB++;
                    return;
                }
            }
        }
        else if (action == 3) // rotate the pair
        {
            // Rotation moves fallingB a quarter turn around fallingA, from above (1) to right (2)
            // to below (3) to left (4) and back; it needs both dice still falling.
            if ((fallingA != null) && (fallingB != null))
            {
                if (pieceOrient == 1)
                {
                    // At the right wall (fallingA in column 9) the pair first moves one column
                    // left so fallingB has room on the right.
                    if (cursor.row == maxPixelX)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        cursor.row -= 11;
                        colA--;
                        cursorB.row -= 11;
                        colB--;
                        pieceOrient = 2;
                        cursorB.row += 11;
                        cursorB.col += 11;
                        rowB++;
                        colB++;
                        return;
                    }
                    // Otherwise the cells right of both dice, and the one right of fallingA a row
                    // lower, must be empty.
                    if ((grid[rowB][colB + 1] == null)
                        && (grid[rowA][colA + 1] == null)
                        && (rowA + 1 <= maxRow && grid[rowA + 1][colA + 1] == null))
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        pieceOrient = 2;
                        cursorB.row += 11;
                        cursorB.col += 11;
                        rowB++;
                        colB++;
                        return;
                    }
                }
                else if (pieceOrient == 2)
                {
                    // fallingB moves under fallingA, so the two cells below fallingA and the cell
                    // below fallingB must be empty and on the board.
                    if ((rowA + 1 <= maxRow && grid[rowA + 1][colA] == null)
                        && (rowA + 2 <= maxRow && grid[rowA + 2][colA] == null)
                        && (rowB + 1 <= maxRow && grid[rowB + 1][colB] == null))
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        pieceOrient = 3;
                        cursorB.row -= 11;
                        cursorB.col += 11;
                        rowB++;
                        colB--;
                        return;
                    }
                }
                else if (pieceOrient == 3)
                {
                    // At the left wall (x 10) the pair first moves one column right so fallingB
                    // has room on the left.
                    if (cursor.row == 10)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        cursor.row += 11;
                        colA++;
                        cursorB.row += 11;
                        colB++;
                        pieceOrient = 4;
                        cursorB.row -= 11;
                        cursorB.col -= 11;
                        rowB--;
                        colB--;
                        return;
                    }

                    // Otherwise the cells left of both dice must be empty.
                    if (grid[rowA][colA - 1] == null && grid[rowB][colB - 1] == null)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(5);
                        }
                        pieceOrient = 4;
                        cursorB.row -= 11;
                        cursorB.col -= 11;
                        rowB--;
                        colB--;
                        return;
                    }
                }
                else if (pieceOrient == 4
                    && rowA - 1 >= 0 && grid[rowA - 1][colA] == null
                    && rowB - 1 >= 0 && grid[rowB - 1][colB] == null)
                {
                    if (soundEnabled == 1)
                    {
                        soundId = SoundManager.playSound(5);
                    }
                    pieceOrient = 1;
                    cursorB.row += 11;
                    cursorB.col -= 11;
                    rowB--;
                    colB++;
                    return;
                }
            }
        }
        else if (action == 4) // hard drop
        {
            // Moves the pair one cell with dropping set, so a landing die gets the staggered
            // timers. tick keeps action 4 in lastInput, so this repeats every tick until another
            // key arrives.
            dropping = true;
            dropPieces(11);
            dropping = false;
        }
        else if (action == 5)
        {
            return;
        }
        else if (action == 8)
        {
            // The sound plays at most once per press, and only when a piece reports isRolling false.
            // The turn happens either way; classic only.
            boolean actionCompleted = false;
            if (fallingA != null && mode == MODE_CLASSIC)
            {
                if (!fallingA.isRolling() && soundEnabled == 1)
                {
                    soundId = SoundManager.playSound(11);
                    actionCompleted = true;
                }
                fallingA.startRollLeft();
            }
            if (fallingB != null && mode == MODE_CLASSIC)
            {
                if (!fallingB.isRolling() && !actionCompleted && soundEnabled == 1)
                {
                    soundId = SoundManager.playSound(11);
                }
                fallingB.startRollLeft();
            }
        }
        else if (action == 9)
        {
            boolean actionCompleted = false;
            if (fallingA != null && mode == MODE_CLASSIC)
            {
                if (!fallingA.isRolling() && soundEnabled == 1)
                {
                    soundId = SoundManager.playSound(11);
                    actionCompleted = true;
                }
                fallingA.startRollRight();
            }
            if (fallingB != null && mode == MODE_CLASSIC)
            {
                if (!fallingB.isRolling() && !actionCompleted && soundEnabled == 1)
                {
                    soundId = SoundManager.playSound(11);
                }
                fallingB.startRollRight();
            }
        }
    }

    /**
     * Tests a sideways move by dCol. The target cell must be on the board and empty. When the
     * die's y is more than 3 pixels into its row, it already reaches into the row below, so the
     * cell below the target must be empty too unless the die is on the bottom row. Both
     * orientation branches give the same result. A nonzero dRow only checks bounds; every call
     * here passes 0.
     */
    private static boolean canMove(int row, int col, int dRow, int dCol, int cursorY)
    {
        if ((row + dRow >= 0) && (row + dRow <= maxRow)
            && (col + dCol >= 0) && (col + dCol <= maxCol))
        {
            if (dRow == 0)
            {
                boolean belowClear;
                if ((pieceOrient != 2) && (pieceOrient != 4))
                {
                    if (calcRowOffset(row, cursorY) > 3)
                    {
                        if (row + 1 > maxRow)
                        {
                            belowClear = true;
                        }
                        else if (grid[row + 1][col + dCol] != null)
                        {
                            belowClear = false;
                        }
                        else
                        {
                            belowClear = true;
                        }
                    }
                    else
                    {
                        belowClear = true;
                    }
                }
                else
                {
                    if (calcRowOffset(row, cursorY) <= 3)
                    {
                        belowClear = true;
                    }
                    else if (row + 1 > maxRow)
                    {
                        belowClear = true;
                    }
                    else if (grid[row + 1][col + dCol] != null)
                    {
                        belowClear = false;
                    }
                    else
                    {
                        belowClear = true;
                    }
                }
                boolean free = grid[row][col + dCol] == null;
                return free && belowClear;
            }
            return true;
        }
        return false;
    }

    /**
     * Advances one falling die (which 1 is fallingA, 2 is fallingB) by one step. The die lands if
     * it is on the bottom row or the cell below is taken; otherwise its y moves by dropLength and
     * its row is derived from the new y. Returns true only when the die was placed, and that
     * falling reference is then null.
     */
    private boolean tryDropPiece(int which, int col, int dropLength)
    {
        if (which == 1 && fallingA == null)
        {
            return false;
        }
        if (which == 2 && fallingB == null)
        {
            return false;
        }
        if (col > maxCol)
        {
            return false;
        }
        byte row;
        // The row is raised by one in advance; the move branch below overwrites it through
        // rowForHeight.
        if (which == 1)
        {
            row = rowA;
            rowA = (byte) (row + 1);
        }
        else
        {
            row = rowB;
            rowB = (byte) (row + 1);
        }
        DiceState fall = which == 1 ? fallingA : fallingB;
        if (row == maxRow)
        {
            if (placePiece(fall, row, col))
            {
                if (which == 1)
                {
                    fallingA = null;
                }
                else
                {
                    fallingB = null;
                }
                return true;
            }
            return false;
        }
        if (row + 1 > maxRow)
        {
            return false;
        }
        if (grid[row + 1][col] != null && placePiece(fall, row, col))
        {
            if (which == 1)
            {
                fallingA = null;
            }
            else
            {
                fallingB = null;
            }
            return true;
        }
        // Example: y 22 with dropLength 11 becomes y 33, which rowForHeight maps to row 3.
        if (which == 1)
        {
            cursor.col += dropLength;
            rowA = rowForHeight(cursor.col);
        }
        else
        {
            cursorB.col += dropLength;
            rowB = rowForHeight(cursorB.col);
        }
        return false;
    }

    /**
     * Puts a falling die into an empty cell and returns true; an occupied cell returns false and
     * changes nothing. A roll in progress is first stepped once in its direction and the die is
     * marked busy. On a hard drop the landed die and up to two dice below get timers 1, 8 and 15
     * (9 and 16 one row from the bottom, 17 on it); otherwise the die gets 17. It then resets the
     * pair's orientation and the drop timer and asks for a match scan.
     */
    private boolean placePiece(DiceState fall, int row, int col)
    {
        if (grid[row][col] == null)
        {
            if (fall.isRolling())
            {
                if (fall.isRollingLeft())
                {
                    fall.rollLeft(1);
                }
                else
                {
                    fall.rollRight(1);
                }
            }
            fall.markBusy();
            grid[row][col] = fall;
            if (dropping)
            {
                if (maxRow - row >= 2)
                {
                    grid[row][col].setTimer((byte) 1);
                    grid[row + 1][col].setTimer((byte) 8);
                    grid[row + 2][col].setTimer((byte) 15);
                }
                else if (maxRow - row >= 1)
                {
                    grid[row][col].setTimer((byte) 9);
                    grid[row + 1][col].setTimer((byte) 16);
                }
                else if (maxRow - row >= 0)
                {
                    grid[row][col].setTimer((byte) 17);
                }
            }
            else if (maxRow - row >= 0)
            {
                grid[row][col].setTimer((byte) 17);
            }
            pieceOrient = 1;
            dropTimer = dropInterval;

            if ((soundEnabled == 1) && (soundId == 0))
            {
                soundId = SoundManager.playSound(4);
            }

            incrementUpdate();
            return true;
        }
        return false;
    }

    /**
     * Pieces that already report isClearing are skipped, so overlapping matches can mark the
     * same piece safely. Phase 3 makes the next tick remove the piece once its cooldown ends.
     */
    private void markForClear(DiceState piece)
    {
        if (!piece.isClearing())
        {
            piece.startClearing();
            clearMarked = true;
            phase = 3;
        }
    }

    /**
     * Marks span dice from start, stopping at the array end; returns 0 on every call.
     */
    private int markRange(DiceState[] buffer, int start, int span)
    {
        for (int i = start; i < buffer.length && i < start + span; i++)
        {
            markForClear(buffer[i]);
        }
        return 0;
    }

    /**
     * Only upper bounds are checked. In score attack, a hasSkull piece is turned skull up and
     * stays on the board; others are removed, and fallingA is dropped if it pointed at the removed
     * piece. Phase 1 closes the gap on the next tick.
     */
    private static void removeCell(int row, int col)
    {
        if ((row > maxRow) || (col > maxCol))
        {
            return;
        }

        if (mode == MODE_SCORE_ATTACK)
        {
            if (grid[row][col].hasSkull())
            {
                grid[row][col].turnSkullUp();
            }
            else
            {
                if (grid[row][col] == fallingA)
                    fallingA = null;
                grid[row][col] = null;
            }
        }
        else
        {
            grid[row][col] = null;
        }
        phase = 1;
    }

    /**
     * Runs when classic's lock delay ends. If either spawn cell (row 1, columns 4 and 5) is taken,
     * the game-over banner starts. Pending rows come first: each call fills the empty cells of row
     * minRow, switches to phase 1 so they fall, and returns without a pair; with nothing falling,
     * the next phase-2 tick calls again, until pendingRows reaches 0.
     */
    private void spawnNextPieces()
    {
        if ((grid[1][4] != null) || (grid[1][5] != null))
        {
            enterGameOver();
        }
        if (pendingRows != 0)
        {
            for (int j = 0; j <= maxCol; j++)
            {
                if (grid[minRow][j] == null)
                {
                    grid[minRow][j] = createPiece();
                }
            }

            phase = 1;
            pendingRows--;
            return;
        }
        // The pair restarts at pixel x 54 and 65 and y 0, in row 1, columns 4 and 5, side by side
        // (orientation 2).
        cursor.row = startX;
        cursor.col = 0;
        cursorB.row = startX + 11;
        cursorB.col = 0;

        colA = 4;
        rowA = 1;
        colB = 5;
        rowB = 1;
        pieceOrient = 2;
        fallingA = nextPieceA;
        fallingB = nextPieceB;
        nextPieceA = createPiece();
        nextPieceB = createPiece();

        // In classic both preview dice share a colour.
        if (mode == MODE_CLASSIC)
        {
            nextPieceB.setColour(nextPieceA.getColour());
        }
    }

    /**
     * Deals a random die: colour 0 to 3, top face 1 to 6, and front and side faces taken from the
     * four faces around the top.
     */
    private DiceState createPiece()
    {
        int colour = nextRandomInt() & 3;
        int topFace = nextRandomInt() & 7;

        // Mapping 7 to 6 and 0 to 1 gives faces 1 and 6 a chance of 2 in 8 each and faces 2 to 5 a
        // chance of 1 in 8.
        if (topFace == 7)
        {
            topFace = 6;
        }

        if (topFace == 0)
        {
            topFace = 1;
        }

        int ringIndex = nextRandomInt() & 3;

        // faces around each face of the die, in order
        final byte[][] faceRings = {
            {2, 3, 5, 4},
            {1, 4, 6, 3},
            {1, 2, 6, 5},
            {1, 5, 6, 2},
            {1, 3, 6, 4},
            {2, 4, 5, 3}};
        // frontFace is entry ringIndex of that face's ring, and sideFace is the entry before it,
        // wrapping from index 0 to 3. Example: face 1 with ringIndex 0 gives frontFace 2 and sideFace 4.
        byte frontFace = faceRings[topFace - 1][ringIndex];
        byte sideFace;
        if (ringIndex == 0)
            sideFace = faceRings[topFace - 1][3];
        else
            sideFace = faceRings[topFace - 1][ringIndex - 1];

        // skip colors whose quota is already met
        for (int i = 0; i < 5; i++)
        {
            // One pass can advance colour several times, and 3 wraps to 0. Five passes reach a clear
            // bit whenever one exists. levelUpIfReady zeroes clearMask once all four bits are set.
            if ((clearMask & 1) == 1 && colour == 0)
            {
                colour++;
            }
            if ((clearMask & 2) == 2 && colour == 1)
            {
                colour++;
            }
            if ((clearMask & 4) == 4 && colour == 2)
            {
                colour++;
            }
            if ((clearMask & 8) == 8 && colour == 3)
            {
                colour = 0;
            }
        }

        return new DiceState(colour, topFace, frontFace, sideFace);
    }

    /**
     * Score attack only. targetsCleared counts replaced targets toward targetCount. targetReplaced
     * zeroes the points for this clear in phase 3 and suppresses the time-warning banner.
     */
    private void replaceTarget(int row, int column)
    {
        if (mode == MODE_SCORE_ATTACK)
        {
            targetsCleared++;
            grid[row][column] = createPiece();
            grid[row][column].triggerFlash();
            targetReplaced = 1;
        }
    }

    /**
     * Ends a score-attack level when every target is cleared (combo == targetCount) or time is
     * out. Does nothing while a banner other than the time warnings 6 and 7 is up. Running out of
     * time with an empty bank is game over at once.
     */
    private void finishLevelIfDone()
    {
        if ((statusCode != 0) && (statusCode != 6) && (statusCode != 7))
        {
            return;
        }
        if ((timeLeft <= 0) && (bank == 0))
        {
            enterGameOver();
            return;
        }

        int result = 0;
        boolean cleared = false;
        // result is 1 when every target is gone, 2 when time ran out, and 3 when both happen at
        // once.
        if (targetsCleared == targetCount)
        {
            result = 1;
            cleared = true;
        }
        if (timeLeft <= 0)
        {
            result += 2;
        }

        if (result != 0)
        {
            levelNum++;
            int oldTimeLeft = timeLeft;
            // The time bonus and bank bonus apply only when targets were cleared with time left
            // (result exactly 1). Example on easy: targetsCleared 5, timeLeft 300, bank 30 gives
            // 250 + 150 + 25 = 425.
            int added = targetsCleared * 50;
            if (result == 1)
            {
                if (difficulty == DIFFICULTY_EASY)
                {
                    added += (timeLeft / 2);
                    if (bank > 25)
                    {
                        added += ((bank - 25) * 5);
                    }
                }
                else
                {
                    added += (timeLeft * 2);
                    if (bank > 22)
                    {
                        added += ((bank - 22) * 10);
                    }
                }
            }

            // New time: on easy, 15, 10 or 5 by the new levelNum (below 3, 6 or 9; nothing from 9
            // on) plus 5 per bank point; on hard, 4 per bank point. Then 3 per target left is
            // taken off, all scaled by timesTen. Example on easy at new levelNum 1 with bank 30
            // and 2 targets left: plus 15 and 150, minus 6. If no time remains, the game is over.
            boolean bonusTime = false;
            if (difficulty == DIFFICULTY_EASY)
            {
                if (levelNum < 3)
                {
                    timeLeft += GameCanvas.timesTen(15);
                }
                else if (levelNum < 6)
                {
                    timeLeft += GameCanvas.timesTen(10);
                }
                else if (levelNum < 9)
                {
                    timeLeft += GameCanvas.timesTen(5);
                }
                timeLeft += GameCanvas.timesTen(bank * 5);
            }
            else
            {
                timeLeft += GameCanvas.timesTen(bank * 4);
            }
            timeLeft -= GameCanvas.timesTen(getGarbageCount() * 3);

            if (timeLeft <= 0)
            {
                enterGameOver();
                return;
            }

            // A cleared board and a time-out play different sounds.
            if (cleared)
            {
                if (soundEnabled == 1)
                {
                    soundId = SoundManager.playSound(1);
                }
            }
            else if (soundEnabled == 1)
            {
                soundId = SoundManager.playSound(9);
            }

            // The warning can play again next level; garbage keeps the leftover targets for
            // fillGarbage.
            warned = false;
            garbage = (byte) (targetCount - targetsCleared);
            // The clock is capped at 120 on easy or 90 on hard, scaled by timesTen. If it went
            // over and no targets are left, it is set above the cap and bonusTime is set: 125 on
            // easy; on hard 120, 105 or 91 as the old time was above 20, above 10 or lower. With
            // targets left it is set just under the cap, to 119 or 89.
            if (difficulty == DIFFICULTY_EASY)
            {
                if (timeLeft > GameCanvas.timesTen(120))
                {
                    if (garbage == 0)
                    {
                        timeLeft = GameCanvas.timesTen(125);
                        bonusTime = true;
                    }
                    else
                    {
                        timeLeft = GameCanvas.timesTen(119);
                    }
                }
            }
            else if (timeLeft > GameCanvas.timesTen(90))
            {
                if (garbage == 0)
                {
                    int newSeconds;
                    if (oldTimeLeft > GameCanvas.timesTen(20))
                    {
                        newSeconds = 120;
                    }
                    else if (oldTimeLeft > GameCanvas.timesTen(10))
                    {
                        newSeconds = 105;
                    }
                    else
                    {
                        newSeconds = 91;
                    }
                    timeLeft = GameCanvas.timesTen(newSeconds);
                    bonusTime = true;
                }
                else
                {
                    timeLeft = GameCanvas.timesTen(89);
                }
            }

            if (difficulty == DIFFICULTY_EASY)
            {
                // Easy speed rises on levels 2 and 4 and then on every even level from 6, up to
                // 30. Hard speed rises by 1 on levels 4..10 and by 2 above 10, up to 60.
                // baseTargetCount is the base target count for the next fillGarbage.
                if (levelNum > 5 ? (levelNum & 1) == 0 : (levelNum == 2 || levelNum == 4))
                {
                    baseTargetCount++;
                }
                if (baseTargetCount > 30)
                {
                    baseTargetCount = 30;
                }
            }
            else
            {
                if (levelNum > 10)
                {
                    baseTargetCount += 2;
                }
                else if (levelNum > 3)
                {
                    baseTargetCount++;
                }
                if (baseTargetCount > 60)
                {
                    baseTargetCount = 60;
                }
            }

            // The banner text and extra points depend on bonusTime, the old time and the bank, a
            // larger bank giving a stronger message and more points. With bonusTime but an old
            // time of 10 or less only "LEVEL UP" shows, and without bonusTime "LEVEL UP!".
            message.setLength(0);
            if (bonusTime)
            {
                if (difficulty == DIFFICULTY_EASY)
                {
                    if (oldTimeLeft > GameCanvas.timesTen(20))
                    {
                        if (bank > 40)
                        {
                            message.append("ON FIRE!");
                            added += 400;
                        }
                        else if (bank > 30)
                        {
                            message.append("BURNING!");
                            added += 350;
                        }
                        else
                        {
                            message.append("PERFECT");
                            added += 300;
                        }
                    }
                    else if (oldTimeLeft > GameCanvas.timesTen(10))
                    {
                        if (bank > 40)
                        {
                            message.append("BURNING!");
                            added += 350;
                        }
                        else if (bank > 30)
                        {
                            message.append("FLAME ON!!");
                            added += 300;
                        }
                        else
                        {
                            message.append("PERFECT");
                            added += 250;
                        }
                    }
                    else
                    {
                        message.append("LEVEL UP");
                    }
                }
                else if (oldTimeLeft > GameCanvas.timesTen(20))
                {
                    // 99 is the bank cap set in phase 3. Here added is replaced rather than
                    // increased.
                    if (bank == 99)
                    {
                        message.append("SUPER FIRE!");
                        added = 99999;
                    }
                    else if (bank > 40)
                    {
                        message.append("MAX FLAME!");
                        added += 700;
                    }
                    else if (bank > 30)
                    {
                        message.append("ON FIRE!");
                        added += 700;
                    }
                    else
                    {
                        message.append("PERFECT");
                        added += 500;
                    }
                }
                else if (oldTimeLeft > GameCanvas.timesTen(10))
                {
                    if (bank == 99)
                    {
                        message.append("GREAT MOVES!");
                        added = 9999;
                    }
                    else if (bank > 45)
                    {
                        message.append("BURNING!");
                        added += 600;
                    }
                    else if (bank > 35)
                    {
                        message.append("FLAME ON!");
                        added += 600;
                    }
                    else
                    {
                        message.append("PERFECT");
                        added += 500;
                    }
                }
                else
                {
                    message.append("LEVEL UP");
                }
            }
            else
            {
                message.append("LEVEL UP!");
            }

            // garbage holds the targets left over. When the STATUS_CLEARED banner expires, tick
            // passes it to fillGarbage along with baseTargetCount; play stays paused until then.
            statusCode = STATUS_CLEARED;
            messageValue = added;
            statusTimer = 15;
            cursor.moveCount = 0;
            // Play pauses until the banner ends; the bank and the level's replaced targets start
            // again from 0.
            running = false;
            addScore(added);
            bank = 0;
            targetsCleared = 0;
        }

        // A redraw is requested even when the level goes on.
        dirtyFlags |= FLAG_DIRTY;
    }

    /**
     * Classic level end: each colour whose count reached its quota sets its clearMask bit, and
     * createPiece stops dealing that colour. All four bits (15) finish the level. rebuildLayout
     * runs after levelNum++, so it picks the quotas for the new level. The falling pair is
     * discarded and STATUS_LEVEL shows the next level number for 15 ticks while play is paused.
     */
    private void levelUpIfReady()
    {
        if (countA >= quotaA)
        {
            clearMask |= 1;
        }
        if (countB >= quotaB)
        {
            clearMask |= 2;
        }
        if (countC >= quotaC)
        {
            clearMask |= 4;
        }
        if (countD >= quotaD)
        {
            clearMask |= 8;
        }

        if (clearMask >= 15)
        {
            if (soundEnabled == 1)
            {
                soundId = SoundManager.playSound(1);
            }
            clearMask = 0;
            levelNum++;
            countA = 0;
            countB = 0;
            countC = 0;
            countD = 0;
            rebuildLayout();
            if (quotaA == 0)
            {
                quotaA = 10;
            }
            if (quotaB == 0)
            {
                quotaB = 10;
            }
            if (quotaC == 0)
            {
                quotaC = 10;
            }
            if (quotaD == 0)
            {
                quotaD = 10;
            }
            // Example: 400 points this level pay 2000 on easy or 4000 on hard.
            if (difficulty == DIFFICULTY_EASY)
            {
                bonusAccum *= 5;
            }
            else
            {
                bonusAccum *= 10;
            }
            addScore(bonusAccum);
            bonusAccum = 0;
            fallingA = null;
            fallingB = null;
            statusCode = STATUS_LEVEL;
            messageValue = (byte) (levelNum + 1);
            statusTimer = 15;
            lockTimer = 0;
            running = false;

            dirtyFlags |= FLAG_DIRTY;
        }
    }

    /**
     * Moves the falling dice one step of amount pixels. When both are falling and stacked, the
     * lower die goes first, so if it lands the upper die finds it in the cell below and lands on
     * top. Example: fallingB above fallingA (1), fallingA lands in row 12, then fallingB sees row
     * 12 taken and lands in row 11.
     */
    private synchronized void dropPieces(int amount)
    {
        placing = true;
        if ((fallingA != null) && (fallingB != null))
        {
            if (pieceOrient == 1)
            {
                // Once the die's y reaches thresholdY (143), past the bottom row, a die that
                // cannot be placed is discarded instead of moving on.
                if (cursor.col < thresholdY)
                {
                    tryDropPiece(1, colA, amount);
                    tryDropPiece(2, colB, amount);
                }
                else
                {
                    if (!tryDropPiece(1, colA, amount))
                    {
                        fallingA = null;
                    }
                    if (!tryDropPiece(2, colB, amount))
                    {
                        fallingB = null;
                    }
                }
            }
            else if (pieceOrient == 3)
            {
                if (cursorB.col < thresholdY)
                {
                    tryDropPiece(2, colB, amount);
                    tryDropPiece(1, colA, amount);
                }
                else
                {
                    if (!tryDropPiece(2, colB, amount))
                    {
                        fallingB = null;
                    }
                    if (!tryDropPiece(1, colA, amount))
                    {
                        fallingA = null;
                    }
                }
            }
            else if (cursor.col < thresholdY)
            {
                tryDropPiece(1, colA, amount);
                tryDropPiece(2, colB, amount);
            }
            else
            {
                if (!tryDropPiece(1, colA, amount))
                {
                    fallingA = null;
                }
                if (!tryDropPiece(2, colB, amount))
                {
                    fallingB = null;
                }
            }
        }
        else if (fallingA != null)
        {
            if (cursor.col < thresholdY)
            {
                tryDropPiece(1, colA, amount);
            }
            else if (!tryDropPiece(1, colA, amount))
            {
                fallingA = null;
            }
        }
        else if (fallingB != null)
        {
            if (cursorB.col < thresholdY)
            {
                tryDropPiece(2, colB, amount);
            }
            else if (!tryDropPiece(2, colB, amount))
            {
                fallingB = null;
            }
        }
        // With both dice down, the lock delay starts at 5; the same tick raises it to 6, and the
        // next pair spawns on the third phase-2 tick after. Phase-3 ticks in between do not count.
        if (fallingA == null && fallingB == null)
        {
            lockTimer = 5;
        }
        placing = false;
    }

    /**
     * One game step. While running it scans for matches, runs the current phase and animates the
     * dice; on every call it counts down shake and banner timers and ends an expired banner.
     * Returns the number of running ticks so far.
     */
    public final int tick()
    {
        if (running)
        {
            tickCount++;
            // The scan runs before the phase work, so dice settled or swapped on the last tick are
            // checked first; a match switches the phase to 3 before the phase is examined below.
            processMatches();

            if (phase == 0)
            {
                phase = 2;
            }
            else if (phase == 1) // let pieces settle into the gaps
            {
                // Packs each column toward maxRow, and pieces above the first gap get markBusy.
                // Each piece is copied before its old cell is nulled, and writeRow != i keeps a
                // piece that did not move. Row 0 is not packed in classic, because minRow is 1
                // there.
                for (int j = 0; j <= maxCol; j++)
                {
                    int writeRow = maxRow;
                    boolean gapFound = false;

                    for (int i = maxRow; i >= minRow; i--)
                    {
                        if (grid[i][j] != null)
                        {
                            grid[writeRow][j] = grid[i][j];
                            if (gapFound)
                            {
                                grid[writeRow][j].markBusy();
                            }
                            if (writeRow != i)
                            {
                                grid[i][j] = null;
                            }
                            writeRow--;
                        }
                        else
                        {
                            gapFound = true;
                        }
                    }

                    // A score-attack column whose top cell is empty after packing needs new dice.
                    if (mode == MODE_SCORE_ATTACK && grid[minRow][j] == null)
                    {
                        needsRefill = true;
                    }
                }

                phase = 2;
                incrementUpdate();
                dropTimer = dropInterval;
                // busy is released unless a banner is up.
                busy = 0;

                if (statusCode != 0)
                {
                    busy = 1;
                }
            }
            else if (phase == 2) // process input
            {
                if (mode == MODE_CLASSIC)
                {
                    // Classic: apply the stored key, then drop the pair automatically.
                    handleAction(lastInput);
                    if ((fallingA == null) && (fallingB == null))
                    {
                        // A pair gone with no lock delay running, as after a chain resets
                        // lockTimer, gets 15, which the increment below raises to 16, so the next
                        // pair spawns in this same tick.
                        if (lockTimer == 0)
                        {
                            lockTimer = 15;
                        }
                    }
                    else
                    {
                        // Example: with dropInterval 7 the timer is reloaded to 7 and lowered to 6
                        // in the same tick, reaches -1 seven ticks later, and the step runs on the
                        // eighth.
                        if (dropTimer < 0 && lockTimer < 5)
                        {
                            dropPieces(dropStep);
                            dropTimer = dropInterval;
                        }
                        dropTimer--;
                    }

                    if (lockTimer != 0)
                    {
                        lockTimer++;

                        if (lockTimer >= 9)
                        {
                            spawnNextPieces();
                            lockTimer = 0;
                        }
                    }

                    // Action 4 is kept so the hard drop repeats every tick; other keys act once.
                    if (lastInput != 4)
                    {
                        lastInput = 0;
                    }

                    if (mode == MODE_CLASSIC)
                    {
                        if (flashA > 0)
                        {
                            flashA--;
                        }
                        if (flashB > 0)
                        {
                            flashB--;
                        }
                        if (flashC > 0)
                        {
                            flashC--;
                        }
                        if (flashD > 0)
                        {
                            flashD--;
                        }
                    }
                }
                else
                {
                    // Outside classic the clock runs on every phase-2 tick and stops at -1.
                    if (timeLeft >= 0)
                    {
                        timeLeft--;
                    }
                    // Each empty top cell gets a new busy die and phase 1 packs the columns; this
                    // repeats until a pass finds the top row full, and only then are keys taken
                    // again.
                    if (needsRefill)
                    {
                        boolean hasEmpty = false;
                        for (int j = 0; j <= maxCol; j++)
                        {
                            if (grid[minRow][j] == null)
                            {
                                grid[minRow][j] = createPiece();
                                grid[minRow][j].markBusy();
                                hasEmpty = true;
                                busy = 1;
                            }
                        }
                        if (hasEmpty)
                        {
                            phase = 1;
                        }
                        else
                        {
                            needsRefill = false;
                            busy = 0;
                        }
                    }
                    else
                    {
                        handleInput(lastInput);
                        if (lastInput != 4)
                        {
                            lastInput = 0;
                        }
                        if (cursor.moveCount != 0)
                        {
                            swap:
                            {
                                // A roll (3) finishes once fallingA stops rolling; if fallingA was
                                // removed meanwhile, the roll is abandoned and moveCount cleared.
                                if (cursor.moveCount == 3)
                                {
                                    if ((fallingA == null) || fallingA.isRolling())
                                    {
                                        if (fallingA == null)
                                        {
                                            cursor.moveCount = 0;
                                            System.out.println("HA!! HA!!");
                                        }
                                        break swap;
                                    }
                                }
                                else
                                {
                                    // A turn (1 or 2) waits until the top-left die reports
                                    // cooldown 0, then moves all four dice in one step.
                                    if (grid[cursor.col][cursor.row] == null
                                        || grid[cursor.col][cursor.row].cooldown != 0)
                                    {
                                        break swap;
                                    }

                                    DiceState temp;
                                    if (cursor.moveCount == 1)
                                    {
                                        temp = grid[cursor.col][cursor.row];
                                        grid[cursor.col][cursor.row] = grid[cursor.col][cursor.row + 1];
                                        grid[cursor.col][cursor.row + 1] = grid[cursor.col + 1][cursor.row + 1];
                                        grid[cursor.col + 1][cursor.row + 1] = grid[cursor.col + 1][cursor.row];
                                        grid[cursor.col + 1][cursor.row] = temp;
                                    }
                                    else if (cursor.moveCount == 2)
                                    {
                                        temp = grid[cursor.col][cursor.row];
                                        grid[cursor.col][cursor.row] = grid[cursor.col + 1][cursor.row];
                                        grid[cursor.col + 1][cursor.row] = grid[cursor.col + 1][cursor.row + 1];
                                        grid[cursor.col + 1][cursor.row + 1] = grid[cursor.col][cursor.row + 1];
                                        grid[cursor.col][cursor.row + 1] = temp;
                                    }
                                    grid[cursor.col][cursor.row].markBusy();
                                    grid[cursor.col][cursor.row + 1].markBusy();
                                    grid[cursor.col + 1][cursor.row + 1].markBusy();
                                    grid[cursor.col + 1][cursor.row].markBusy();
                                }
                                // The finished move frees the cursor and asks for a scan.
                                cursor.moveCount = 0;
                                busy = 0;
                                fallingA = null;
                                incrementUpdate();
                                // Scanned at once, so no key starts a move on dice about to clear.
                                processMatches();
                            }

                            // While a move is pending, the four dice of the block are ticked to
                            // animate it.
                            if (fallingA != null)
                            {
                                grid[cursor.col][cursor.row].tick();
                                grid[cursor.col][cursor.row + 1].tick();
                                grid[cursor.col + 1][cursor.row + 1].tick();
                                grid[cursor.col + 1][cursor.row].tick();
                            }
                        }
                        else if (timeLeft <= 0)
                        {
                            // Time-out is checked only when no move is pending.
                            finishLevelIfDone();
                        }
                    }
                }
            }
            else if (phase == 3) // remove cleared pieces and score them
            {
                // Clearing can leave gaps in the top row, which score attack's phase 2 refills
                // next.
                needsRefill = true;
                int clearCount = 0;
                int basePoints = 0;

                for (int i = maxRow; i >= 0; i--)
                {
                    for (int j = maxCol; j >= 0; j--)
                    {
                        // Each clearing die steps its animation. When stepClearing reports true,
                        // its top face is added to basePoints and removeCell takes it off, or in
                        // score attack turns a target skull up; dice still animating set busy to
                        // 1.
                        if (grid[i][j] != null && grid[i][j].isClearing())
                        {
                            if (grid[i][j].stepClearing())
                            {
                                basePoints += grid[i][j].top;
                                removeCell(i, j);
                                clearCount++;
                            }
                            else
                            {
                                busy = 1;
                            }
                        }
                    }
                }

                // The clear sound plays once per new marking, and only for the first link of a
                // chain.
                if (soundEnabled == 1 && clearMarked && chainCount <= 1)
                {
                    soundId = SoundManager.playSound(6);
                    clearMarked = false;
                }

                if (clearCount != 0)
                {
                    int points;
                    if (mode == MODE_SCORE_ATTACK)
                    {
                        // A clear that enclosed a target (targetReplaced) scores 0, bank unchanged.
                        // targetReplaced is reset right after, so only this clear is affected.
                        if (targetReplaced != 1)
                        {
                            // Score attack pays 1 point per removed die and adds 2 to the bank, or
                            // pays nothing when the clear enclosed a target.
                            points = clearCount;
                            bank += 2;
                            if (bank > 99)
                            {
                                bank = 99;
                            }
                        }
                        else
                        {
                            points = 0;
                        }
                        targetReplaced = 0;

                        // A long run gives bank +5 (cap 99) and +500 points, plus 250 more if
                        // over 5 pieces went this tick. Clearing the match state stops
                        // countClearable reusing it.
                        if (matchType != 0)
                        {
                            if (soundEnabled == 1)
                            {
                                soundId = SoundManager.playSound(12);
                            }
                            bank += 5;
                            if (bank > 99)
                            {
                                bank = 99;
                            }

                            points += 500;
                            if (clearCount > 5)
                            {
                                points += 250;
                            }

                            statusCode = 5;
                            messageValue = matchLen;
                            statusTimer = 10;
                            statusY = STATUS_START_Y;
                            matchLen = 0;
                            matchType = 0;
                            matchValue = 0;
                        }
                        finishLevelIfDone();
                    }
                    else
                    {
                        // Classic pays the sum of top faces plus 25 for three dice and 25 more for
                        // each extra die: tops 2, 3 and 4 give 9 + 25 = 34, and four dice with
                        // tops summing to 10 give 10 + 50 = 60.
                        points = basePoints + (25 + (clearCount - 3) * 25);
                        bonusAccum += points;
                        levelUpIfReady();
                    }

                    addScore(points);
                    // Each phase-3 tick that removed dice is one chain link. The first sets bonus
                    // to 500 in score attack or points + 500 in classic; each later link shows the
                    // chain banner and adds 100 times its number. Classic example: a first clear
                    // of 34 gives 534, the second link adds 200 for 734, the third 300 for 1034.
                    // The bonus is paid when the chain banner ends or a scan finds nothing.
                    chainCount++;

                    if (chainCount == 1)
                    {
                        if (mode == MODE_SCORE_ATTACK)
                        {
                            bonus = 500;
                        }
                        else
                        {
                            bonus = points + 500;
                        }
                    }
                    else if (chainCount > 1)
                    {
                        if (soundEnabled == 1)
                        {
                            soundId = SoundManager.playSound(3);
                        }
                        if (targetReplaced == 1)
                        {
                            targetReplaced = 0;
                        }
                        if (mode != MODE_SCORE_ATTACK)
                        {
                            garbage += bonus;
                        }
                        statusCode = STATUS_CHAIN;
                        messageValue = chainCount;
                        statusTimer = 10;
                        statusY = STATUS_START_Y;

                        bonus += 100 * chainCount;
                        // lockTimer 0 lets the next classic pair spawn without delay once nothing
                        // is falling.
                        lockTimer = 0;
                    }
                }
            }

            // Classic falling dice animate on every running tick, whatever the phase.
            if (mode != MODE_SCORE_ATTACK)
            {
                if (fallingA != null)
                {
                    fallingA.tick();
                    fallingA.update();
                }

                if (fallingB != null)
                {
                    fallingB.tick();
                    fallingB.update();
                }
            }

            // Every die on the board updates its animation on each running tick.
            for (int j = maxRow; j >= 0; j--)
            {
                for (int k = maxCol; k >= 0; k--)
                {
                    if (grid[j][k] != null)
                    {
                        grid[j][k].update();
                        if (mode == MODE_SCORE_ATTACK)
                        {
                            // Pieces not reporting isSkullUp whose delay is 6 or more skip
                            // setStateIdle. Pieces on the top row or the left column set
                            // FLAG_GARBAGE.
                            if (!grid[j][k].isSkullUp())
                            {
                                if (grid[j][k].delay >= 6)
                                {
                                    continue;
                                }
                                if (j == minRow || k == 0)
                                {
                                    dirtyFlags |= FLAG_GARBAGE;
                                }
                            }
                            grid[j][k].setStateIdle();
                        }
                    }
                }
            }
        }

        // These timers run even while paused, so banners can end and restart play.
        if (shakeTimer > 0)
        {
            shakeTimer--;
        }
        if (statusCode != 0)
        {
            statusTimer--;

            // statusY rises by 2 from 96 and stops once no longer above 55: 96, 94 ... 56, 54.
            // It returns to 96 when the banner expires.
            if (statusY > 55)
            {
                statusY -= STATUS_RISE_STEP;
            }

            if (statusTimer <= 0)
            {
                // Game over keeps statusCode 10 and running false, so the game stays stopped; only
                // the value and busy are cleared.
                if (statusCode == STATUS_GAMEOVER)
                {
                    messageValue = 0;
                    busy = 0;
                }
                else if (statusCode == STATUS_INTRO)
                {
                    // In classic the intro leads into a 10-tick level banner with the lock delay
                    // at 0, so spawning starts on the first phase-2 tick.
                    if (mode != MODE_SCORE_ATTACK)
                    {
                        statusCode = STATUS_LEVEL;
                        messageValue = (byte) (levelNum + 1);
                        statusTimer = 10;
                        statusY = STATUS_START_Y;
                        lockTimer = 0;
                    }
                    else
                    {
                        statusCode = 0;
                        messageValue = -1;
                        running = true;
                        busy = 0;
                    }
                }
                else if (statusCode == STATUS_LEVEL)
                {
                    addScore(bonus);
                    bonus = 0;
                    chainCount = 0;
                    statusCode = 0;
                    messageValue = -1;
                    running = true;
                    busy = 0;
                }
                else if (statusCode == STATUS_CLEARED)
                {
                    addScore(bonus);
                    bonus = 0;
                    chainCount = 0;

                    if (mode == MODE_SCORE_ATTACK)
                    {
                        // Builds the next score-attack board with baseTargetCount plus the
                        // leftover targets kept in garbage.
                        fillGarbage(baseTargetCount, garbage);
                        statusCode = 0;
                        messageValue = -1;
                        running = true;
                        cursor.moveCount = 0;
                    }
                    else
                    {
                        statusCode = 0;
                        messageValue = -1;
                        running = true;
                    }

                    busy = 0;
                }
                else if (statusCode == STATUS_CHAIN)
                {
                    addScore(bonus);
                    bonus = 0;
                    chainCount = 0;
                    statusCode = 0;
                    messageValue = -1;
                    running = true;
                    busy = 0;

                    if (mode == MODE_SCORE_ATTACK)
                    {
                        // A chain that removed the last target ends the level here, since
                        // finishLevelIfDone returns early while banner 4 is up.
                        finishLevelIfDone();
                    }
                }
                else
                {
                    statusCode = 0;
                    messageValue = -1;
                    running = true;
                    busy = 0;

                    // finishLevelIfDone returned early under a long-run banner (5), whose clear may
                    // have replaced the last target.
                    if (mode == MODE_SCORE_ATTACK)
                    {
                        finishLevelIfDone();
                    }
                }

                statusY = STATUS_START_Y;
            }
        }

        // Lets one sound play again on the next tick.
        soundId = 0;

        return tickCount;
    }

    /**
     * Shows the game-over banner for 40 ticks and stops play; tick keeps it stopped after the
     * timer ends.
     */
    private void enterGameOver()
    {
        if (soundEnabled == 1)
        {
            soundId = SoundManager.playSound(2);
        }

        statusCode = STATUS_GAMEOVER;
        messageValue = -1;
        statusTimer = 40;
        statusY = STATUS_START_Y;
        running = false;
    }

    /**
     * Prepares a score-attack level. Skull targets left from before count toward the total,
     * every other piece gets stepClearing, and empty cells get new pieces. The total is capped
     * at 60, and targetCount is recounted from 0.
     */
    private void fillGarbage(byte baseGarbage, int deltaGarbage)
    {
        int garbageLeft = baseGarbage + deltaGarbage;

        if (garbageLeft > 60)
        {
            garbageLeft = 60;
        }

        targetCount = 0;
        for (int i = maxRow; i >= minRow; i--)
        {
            for (int j = maxCol; j >= 0; j--)
            {
                if (grid[i][j] != null)
                {
                    if (grid[i][j].hasSkull())
                    {
                        garbageLeft--;
                        targetCount++;
                    }
                    grid[i][j].stepClearing();
                }
                else
                {
                    grid[i][j] = null;
                    grid[i][j] = createPiece();
                }
                // Every cell is marked busy, whether its die is old or new.
                grid[i][j].markBusy();
            }
        }

        // mark random cells until enough targets are placed
        for (int k = 0; k < garbageLeft; k++)
        {
            // rand is 0..63 plus 0..31, so 0..94, and not uniform. With 8 columns, row is rand/8
            // (0..11) and column is rand%8. Row 0 is moved to 1, which makes row 1 twice as
            // likely. Rows 9..11 and cells holding a skull retry, so targets land in rows 1..8.
            // Those 64 cells exceed the cap of 60, so the retry loop can always finish.
            int rand = (nextRandomInt() & 0x3f) + (nextRandomInt() & 0x1f);
            // Example: rand 45 gives row 5, column 5; rand 3 gives row 0, moved to 1, column 3;
            // rand 80 gives row 10, which is retried.
            int row = Math.abs(rand / (maxCol + 1));
            int column = Math.abs(rand - row * (maxCol + 1));

            if (row == 0)
            {
                row++;
            }

            if ((row < maxRow) && (column <= maxCol))
            {
                // A cell already holding a skull is retried, so each counted pass adds exactly one
                // new target.
                if (!grid[row][column].hasSkull())
                {
                    grid[row][column].placeSkull(true);
                    targetCount++;
                }
                else
                {
                    k--;
                }
            }
            else
            {
                k--;
            }
        }
        dirtyFlags |= FLAG_DIRTY;

        System.gc();
    }
}
