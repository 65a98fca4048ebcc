/*
 * Runs a MIDlet for two dice games: Dropper (mode 0) and Hunter (mode 2). It moves the player
 * through a title screen, menus, help, score lists and a game canvas. The constructor loads a
 * sound option and three five-entry high score tables from record stores, seeding defaults on
 * first run, and builds every menu and form. A background thread started in startApp polls
 * screenState: it waits on the splash canvas for title and credits, keeps music going in the menu
 * state, and steps the game canvas until that canvas asks to return to the game menu.
 * commandAction handles every menu, form and list command by switching the current screen and
 * screenState, while insertHighScore, saveRecords and updateScoreList keep the in-memory tables,
 * the stored records and the shown list in step.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run is the body of the one background thread, and commandAction is registered as the listener on
 * every List and Form built in the constructor.
 */
public class DieManic extends MIDlet implements Runnable, CommandListener {

    private GameCanvas gameCanvas;
    private SplashCanvas titleCanvas;
    public Display display;
    private boolean started = false, running = false;
    /**
     * Values used here: 0 title, 1 menus, 2 stepping advanceLoad until it goes negative, 3 game
     * running, 4 credits; run and startApp both branch on it.
     */
    public byte screenState;
    private Thread gameThread;
    private List mainMenu, gameMenu, difficultyMenu;
    public Form helpForm;
    public static Command backCommand, acceptCommand, declineCommand;
    public StringItem helpHeadingText, helpPauseText, helpRulesText;
    public ImageItem helpImage, helpDiagram;
    public Image loadedImage;
    public List scoreList;
    public Form disclaimerForm;
    public StringItem disclaimerText;

    public RecordStore optionStore, highScoreStore;
    /**
     * Three 50-byte records, indexed 0 for Hunter normal (store record 1), 1 for Dropper (record
     * 2) and 2 for Hunter hard (record 3); each holds five 10-byte entries in rank order.
     */
    public byte[][] recordData = new byte[3][50];
    /**
     * Twenty-seven characters, indexes 0 to 25 for A to Z and 26 for a space; the three name bytes
     * of each score entry are indexes into this array.
     */
    public char[] letters = new char[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',' '};
    /**
     * True when no background music is playing as far as stopMusic and startMusic know; it starts
     * true, so the first startMusic call plays.
     */
    public boolean bgmStopped;

    /**
     * gameMode is set from the main menu, 0 for Dropper and 2 for Hunter, and passed to startGame,
     * showHelp and the score checks.
     */
    public int gameMode, difficultyMenuPurpose;
    /**
     * Names and scores are stored by slot (0 to 4), not by position; the matching rank arrays map
     * table position to slot, so rank[0] is the slot of the best score.
     */
    public byte[][] normalNames = new byte[5][3], dropperNames = new byte[5][3], hardNames = new byte[5][3];
    public int[] normalScores = new int[5], normalRank = new int[5];
    public int[] dropperScores = new int[5], dropperRank = new int[5];
    public int[] hardScores = new int[5], hardRank = new int[5];

    /**
     * Four bytes read from store record 1; only byte 0, the sound flag (1 on, 0 off), is read or
     * written here.
     */
    public byte[] optionData;

    /**
     * One static buffer reused for building each score-list row; it is cleared before each row.
     */
    public static StringBuffer textBuffer = new StringBuffer();


    public DieManic() {
        // The instance is not kept; only SoundManager's static methods are used afterwards.
        new SoundManager();
        try {
            optionStore = RecordStore.openRecordStore("DM_Option", true);
            // A new store is seeded with four 1 bytes, which MIDP record stores give record ID 1,
            // the ID read back on later runs.
            if (optionStore.getNumRecords() == 0) {
                // create the default option records
                optionData = new byte[4];
                optionData[0] = 1;
                optionData[1] = 1;
                optionData[2] = 1;
                optionData[3] = 1;
                optionStore.addRecord(optionData, 0, optionData.length);
            } else {
                // retrieve information from the option RMS
                optionData = optionStore.getRecord(1);
            }

            // read in high score data
            highScoreStore = RecordStore.openRecordStore("DM_HighScore", true);
            // On first run all three tables get the same five default entries, added in the order
            // that makes them records 1, 2 and 3 to match the recordData indexes.
            if (highScoreStore.getNumRecords() == 0) {
                // set default values for high score record
                int dataLoc = 0;
                // Writes entry i at byte offset 10 × i, so the five entries fill all 50 bytes of
                // the record.
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        case 0:
                            encodeRecordEntry(recordData[0], dataLoc, 4, 1, 11, 5, 0);
                            break;
                        case 1:
                            encodeRecordEntry(recordData[0], dataLoc, 10, 14, 9, 4, 0);
                            break;
                        case 2:
                            encodeRecordEntry(recordData[0], dataLoc, 13, 8, 13, 3, 0);
                            break;
                        case 3:
                            encodeRecordEntry(recordData[0], dataLoc, 18, 20, 12, 2, 0);
                            break;
                        case 4:
                            encodeRecordEntry(recordData[0], dataLoc, 1, 8, 3, 1, 0);
                            break;
                    }
                    dataLoc += 10;
                }
                highScoreStore.addRecord(recordData[0], 0, recordData[0].length);

                dataLoc = 0;
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        case 0:
                            encodeRecordEntry(recordData[1], dataLoc, 4, 1, 11, 5, 0);
                            break;
                        case 1:
                            encodeRecordEntry(recordData[1], dataLoc, 10, 14, 9, 4, 0);
                            break;
                        case 2:
                            encodeRecordEntry(recordData[1], dataLoc, 13, 8, 13, 3, 0);
                            break;
                        case 3:
                            encodeRecordEntry(recordData[1], dataLoc, 18, 20, 12, 2, 0);
                            break;
                        case 4:
                            encodeRecordEntry(recordData[1], dataLoc, 1, 8, 3, 1, 0);
                            break;
                    }
                    dataLoc += 10;
                }
                highScoreStore.addRecord(recordData[1], 0, recordData[1].length);

                dataLoc = 0;
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        case 0:
                            encodeRecordEntry(recordData[2], dataLoc, 4, 1, 11, 5, 0);
                            break;
                        case 1:
                            encodeRecordEntry(recordData[2], dataLoc, 10, 14, 9, 4, 0);
                            break;
                        case 2:
                            encodeRecordEntry(recordData[2], dataLoc, 13, 8, 13, 3, 0);
                            break;
                        case 3:
                            encodeRecordEntry(recordData[2], dataLoc, 18, 20, 12, 2, 0);
                            break;
                        case 4:
                            encodeRecordEntry(recordData[2], dataLoc, 1, 8, 3, 1, 0);
                            break;
                    }
                    dataLoc += 10;
                }
                highScoreStore.addRecord(recordData[2], 0, recordData[2].length);
            } else {
                // Assumes records 1 to 3 exist, as the seeding branch above creates them together.
                recordData[0] = highScoreStore.getRecord(1);
                recordData[1] = highScoreStore.getRecord(2);
                recordData[2] = highScoreStore.getRecord(3);
            }

            // Unpacks each 10-byte entry: bytes 0 to 2 are the name, and bytes 3 to 9 are turned
            // into the score by parseDigits. Rank starts as the identity because saveRecords
            // always writes entries in rank order.
            int loc = 0;
            for (int i = 0; i < 5; i++) {
                normalNames[i][0] = recordData[0][loc];
                normalNames[i][1] = recordData[0][loc + 1];
                normalNames[i][2] = recordData[0][loc + 2];

                normalScores[i] = GameCanvas.parseDigits(recordData[0], loc + 3, 7);
                normalRank[i] = i;
                loc += 10;
            }

            loc = 0;
            for (int i = 0; i < 5; i++) {
                dropperNames[i][0] = recordData[1][loc];
                dropperNames[i][1] = recordData[1][loc + 1];
                dropperNames[i][2] = recordData[1][loc + 2];

                dropperScores[i] = GameCanvas.parseDigits(recordData[1], loc + 3, 7);
                dropperRank[i] = i;
                loc += 10;
            }

            loc = 0;
            for (int i = 0; i < 5; i++) {
                hardNames[i][0] = recordData[2][loc];
                hardNames[i][1] = recordData[2][loc + 1];
                hardNames[i][2] = recordData[2][loc + 2];

                hardScores[i] = GameCanvas.parseDigits(recordData[2], loc + 3, 7);
                hardRank[i] = i;
                loc += 10;
            }
        } catch (RecordStoreException e) {
            // A store failure is only printed; construction goes on to build the screens.
            e.printStackTrace();
        }

        gameCanvas = new GameCanvas(this);
        // Option byte 0 equal to 1 turns sound on; any other value turns it off.
        GameCanvas.setSoundOn(optionData[0] == 1);
        display = Display.getDisplay(this);
        titleCanvas = new SplashCanvas(this, 128, 160, "/image/tit.png", "Press any key", -1, 100, 0xFFFFFF, 0x000000);
        // Created here but started only once, from startApp on its first call or from the
        // disclaimer's Accept.
        gameThread = new Thread(this);
        screenState = 0;
        bgmStopped = true;

        backCommand = new Command("Back", Command.BACK, 1);
        // create main menu
        mainMenu = new List("Select Game", List.IMPLICIT);
        // commandAction depends on these positions: 0 Dropper, 1 Hunter, 2 a separator, 3 the
        // sound toggle, 4 credits, 5 exit (the last index).
        mainMenu.append("Die Dropper", null);
        mainMenu.append("Die Hunter", null);
        mainMenu.append("--------", null);
        if (GameCanvas.isSoundOn()) {
            mainMenu.append("Sound: ON", null);
        } else {
            mainMenu.append("Sound: OFF", null);
        }
        mainMenu.append("Credits", null);
        mainMenu.append("Exit", null);
        mainMenu.addCommand(List.SELECT_COMMAND);
        mainMenu.setCommandListener(this);

        gameMenu = new List(null, List.IMPLICIT);
        // Positions 0 start, 1 high score, 2 instructions and the last, back, are matched by index
        // in commandAction.
        gameMenu.append("Start Game", null);
        gameMenu.append("High Score", null);
        gameMenu.append("Instruction", null);
        gameMenu.append("Back", null);
        gameMenu.addCommand(backCommand);
        gameMenu.addCommand(List.SELECT_COMMAND);
        gameMenu.setCommandListener(this);

        // create difficulty menu
        difficultyMenu = new List(null, List.IMPLICIT);
        // The selected index, 0 for Normal or 1 for Hard, is passed to startGame as the difficulty
        // or used to pick a score table; Back must stay last.
        difficultyMenu.append("Normal", null);
        difficultyMenu.append("Hard", null);
        difficultyMenu.append("Back", null);
        difficultyMenu.addCommand(backCommand);
        difficultyMenu.addCommand(List.SELECT_COMMAND);
        difficultyMenu.setCommandListener(this);

        // create form for displaying help
        helpHeadingText = new StringItem(null, "");
        // These items are created empty and filled by showHelp for the chosen mode before the form
        // is shown.
        helpPauseText = new StringItem(null, "");
        helpRulesText = new StringItem(null, "");
        helpDiagram = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
        helpImage = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);

        helpForm = new Form(null);
        // A leading spaced line placed above the heading; the other items follow in the order
        // showHelp fills them.
        helpForm.append(new StringItem(null, "               \n"));
        helpForm.append(helpHeadingText);
        helpForm.append(helpImage);
        helpForm.append(helpPauseText);
        helpForm.append(helpDiagram);
        helpForm.append(helpRulesText);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        // create empty list for score list
        scoreList = new List(null, List.IMPLICIT);
        // Five placeholder rows that updateScoreList overwrites in place with set, so the list
        // must keep exactly five entries.
        scoreList.append("1.", null);
        scoreList.append("2.", null);
        scoreList.append("3.", null);
        scoreList.append("4.", null);
        scoreList.append("5.", null);
        scoreList.addCommand(backCommand);
        scoreList.setCommandListener(this);

        // Only the disclaimer form carries these two commands.
        acceptCommand = new Command("Accept", Command.OK, 1);
        declineCommand = new Command("Decline", Command.EXIT, 1);
        disclaimerText = new StringItem(null, "Copyright \u00a9 Example Games Inc.\nAll Rights Reserved.\n\n" +
                "All copyrights to Die Manic is exclusively owned by Example Games Inc.\n\n" +
                "Example Games Inc. strictly prohibits any reproduction, distribution, modification or transmission of this " +
                "software, program or JAR file.\n\n" +
                "This version of Die Manic is for the sole purpose of evaluation by Example Games' Distributors, Publishers and Business " +
                "Partners.\n\n" +
                "This version of Die Manic is not to be made available to End Users for any purpose including without limitation, evaluation, " +
                "demonstration, sale, resale or purchase.\n\n" +
                "By selecting 'Accept' you signify to Example Games that you have read, understood and agreed to the terms and conditions above."
                );

        // Accept on this form starts the title screen and game thread, and Decline ends the
        // MIDlet.
        disclaimerForm = new Form(null);
        disclaimerForm.append(disclaimerText);
        disclaimerForm.addCommand(acceptCommand);
        disclaimerForm.addCommand(declineCommand);
        disclaimerForm.setCommandListener(this);
    }

    /**
     * Writes one default 10-byte score entry at offset: three name indexes, then seven score bytes
     * that parseDigits reads, with d0 and d1 in the third and fourth and zero in the rest.
     */
    private static void encodeRecordEntry(byte[] dest, int offset, int c0, int c1, int c2, int d0, int d1) {
        dest[offset + 0] = (byte) c0;
        dest[offset + 1] = (byte) c1;
        dest[offset + 2] = (byte) c2;

        dest[offset + 3] = 0;
        dest[offset + 4] = 0;
        dest[offset + 5] = (byte) d0;
        dest[offset + 6] = (byte) d1;
        dest[offset + 7] = 0;
        dest[offset + 8] = 0;
        dest[offset + 9] = 0;
    }

    /**
     * Clearing the current screen hands the display back, and GameCanvas.pause is called whatever
     * screenState is.
     */
    public void pauseApp() {
        display.setCurrent(null);
        GameCanvas.pause();
    }

    /**
     * The first call starts the title screen and the thread. Later calls only restore a screen:
     * the title for state 0, the game canvas plus resume for states 2 and 3, and none for states 1
     * and 4.
     */
    public void startApp() {
        if (!started) {
            display.setCurrent(titleCanvas);
            started = true;
            running = true;
            screenState = 0;
            gameThread.start();
        } else if (screenState == 0) {
            display.setCurrent(titleCanvas);
        } else if (screenState == 1) {
        } else if (screenState == 2 || screenState == 3) {
            display.setCurrent(gameCanvas);
            GameCanvas.resume();
        }
    }

    /**
     * Stops the run loop by clearing running, frees both canvases, stops music and drops the
     * MIDlet's references before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        try {
            // The stores are closed before their fields are nulled below.
            highScoreStore.closeRecordStore();
            optionStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = false;
        display.setCurrent(null);
        gameCanvas.release();
        gameCanvas = null;
        titleCanvas.release();
        titleCanvas = null;

        stopMusic();
        display = null;
        gameThread = null;
        mainMenu = null;
        gameMenu = null;
        difficultyMenu = null;
        helpForm = null;
        backCommand = null;
        helpRulesText = null;
        helpPauseText = null;
        helpDiagram = null;
        loadedImage = null;
        scoreList = null;
        optionStore = null;
        highScoreStore = null;
        recordData = null;
        letters = null;
        normalNames = null;
        normalScores = null;
        normalRank = null;
        dropperNames = null;
        dropperScores = null;
        dropperRank = null;

        notifyDestroyed();
    }

    /**
     * Dispatches on the Displayable that raised the command. Most branches change the current
     * screen, and only some also set screenState.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == disclaimerForm) {
            if (c.equals(acceptCommand)) {
                display.setCurrent(titleCanvas);
                started = true;
                running = true;
                screenState = 0;
                gameThread.start();
                return;
            } else if (c.equals(declineCommand)) {
                destroyApp(true);
                return;
            }
        } else if (d == mainMenu) {
            if (c.equals(List.SELECT_COMMAND)) {
                // The exit check comes first, so the last item never reaches the index tests
                // below; index 2, the separator, falls through to a return that does nothing.
                if (mainMenu.getSelectedIndex() == mainMenu.size() - 1) {
                    destroyApp(true);
                    return;
                } else if (mainMenu.getSelectedIndex() >= 2) {
                    if (mainMenu.getSelectedIndex() == 3) {
                        if (GameCanvas.isSoundOn()) {
                            mainMenu.set(3, "Sound: OFF", null);
                            GameCanvas.setSoundOn(false);
                            stopMusic();
                        } else {
                            mainMenu.set(3, "Sound: ON", null);
                            GameCanvas.setSoundOn(true);
                            startMusic(true);
                        }
                        // The new sound state is written to option record 1 at once, so it is the
                        // value the constructor reads on the next launch.
                        optionData[0] = (byte) (GameCanvas.isSoundOn() ? 1 : 0);
                        try {
                            optionStore.setRecord(1, optionData, 0, optionData.length);
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (mainMenu.getSelectedIndex() == 4) {
                        titleCanvas.showCredits();
                        display.setCurrent(titleCanvas);
                        // State 4 makes the run loop poll the title canvas until it reports 1,
                        // then return to the main menu.
                        screenState = 4;
                        return;
                    }
                    return;
                } else if (mainMenu.getSelectedIndex() == 1) {
                    // set hunter mode
                    gameMode = 2;
                    gameMenu.setTitle("Die Hunter");
                } else if (mainMenu.getSelectedIndex() == 0) {
                    // set dropper mode
                    gameMode = 0;
                    gameMenu.setTitle("Die Dropper");
                }
                // Reached only for the two game items, after gameMode and the game menu title are
                // set.
                display.setCurrent(gameMenu);
            } else {
                return;
            }
        } else if (d == helpForm) {
            if (c.equals(backCommand)) {
                // In state 3 the help form goes back to the game canvas; in any other state it
                // goes to the main menu, not the game menu it may have been opened from.
                if (screenState == 3) {
                    display.setCurrent(gameCanvas);
                } else {
                    display.setCurrent(mainMenu);
                }
            } else {
                return;
            }
        } else if (d == gameMenu) {
            if (c.equals(backCommand)) {
                display.setCurrent(mainMenu);
                return;
            } else if (c.equals(List.SELECT_COMMAND)) {
                if (gameMenu.getSelectedIndex() == 0) {
                    // For Hunter, difficultyMenuPurpose records why the difficulty menu was
                    // opened: 0 to start a game, 1 to choose a score table. Dropper does not set it.
                    if (gameMode == 2) {
                        difficultyMenuPurpose = 0;
                        difficultyMenu.setTitle("Die Hunter");
                    } else if (gameMode == 0) {
                        difficultyMenu.setTitle("Die Dropper");
                    }
                    display.setCurrent(difficultyMenu);
                    return;
                } else if (gameMenu.getSelectedIndex() == 1) {
                    // Hunter chooses its score table through the difficulty menu; Dropper has one
                    // table, recordData[1], shown directly.
                    if (gameMode == 2) {
                        difficultyMenuPurpose = 1;
                        difficultyMenu.setTitle("Die Hunter");
                        display.setCurrent(difficultyMenu);
                        return;
                    } else if (gameMode == 0) {
                        scoreList.setTitle("Die Dropper");
                        updateScoreList(recordData[1]);
                        display.setCurrent(scoreList);
                        return;
                    }
                    return;
                } else if (gameMenu.getSelectedIndex() == 2) {
                    showHelp(gameMode);
                    return;
                } else if (gameMenu.getSelectedIndex() == gameMenu.size() - 1) {
                    display.setCurrent(mainMenu);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (d == difficultyMenu) {
            if (c.equals(backCommand)) {
                display.setCurrent(gameMenu);
                return;
            } else if (c.equals(List.SELECT_COMMAND)) {
                // Back is the last item and returns to the game menu without starting anything.
                if (difficultyMenu.getSelectedIndex() == difficultyMenu.size() - 1) {
                    display.setCurrent(gameMenu);
                    return;
                }

                // Dropper always starts a game here, whatever difficultyMenuPurpose holds.
                if (gameMode != 2) {
                    stopMusic();
                    GameCanvas.startGame(gameMode, difficultyMenu.getSelectedIndex());
                    display.setCurrent(gameCanvas);
                    screenState = 2;
                    return;
                }

                // For Hunter, purpose 0 starts a game at the chosen difficulty, and purpose 1
                // falls through to show a score table.
                if (difficultyMenuPurpose != 1) {
                    stopMusic();
                    GameCanvas.startGame(gameMode, difficultyMenu.getSelectedIndex());
                    display.setCurrent(gameCanvas);
                    screenState = 2;
                    return;
                }

                // Index 0 shows the normal table (recordData[0]) and any other index the hard
                // table (recordData[2]).
                if (difficultyMenu.getSelectedIndex() == 0) {
                    scoreList.setTitle("Die Hunter - Normal");
                    updateScoreList(recordData[0]);
                    display.setCurrent(scoreList);
                    return;
                } else {
                    scoreList.setTitle("Die Hunter - Hard");
                    updateScoreList(recordData[2]);
                    display.setCurrent(scoreList);
                    return;
                }
            } else {
                return;
            }
        } else if (d.equals(scoreList)) {
            if (c.equals(backCommand) || c.equals(List.SELECT_COMMAND)) {
                display.setCurrent(gameMenu);
            }
        }
    }

    /**
     * Fills the shared help items for type 2 (Hunter) or type 0 (Dropper) and shows the form; any
     * other type shows the form with whatever it last held.
     */
    public final void showHelp(int type) {
        if (type == 2) {
            try {
                loadedImage = Image.createImage("/image/control.png");
            } catch (IOException e) {
                System.out.println("Can't find::control.png");
            }
            // If the load fails, loadedImage keeps the image it held before, or null, and that is
            // what gets set.
            helpImage.setImage(loadedImage);
            helpForm.setTitle("How to Play");
            helpHeadingText.setText("Die Hunter\nControls:\n\n");
            helpPauseText.setText(
                    "\nTo Pause game press the * or # key.\n\n" +
                            "Get rid of all skull dice on the board to level up by surrounding them with any 3 identical dice faces (matching colour and number) as shown in examples below:\n\n");
            try {
                loadedImage = Image.createImage("/image/lshape.png");
            } catch (IOException e) {
                System.out.println("Can't find::lshape.png");
            }
            helpDiagram.setImage(loadedImage);
            helpRulesText.setText(
                    "\nYou must clear all of the skulls before the timer runs out in order to get more time for the next level. " +
                            "You can also create extra sequences or chains (lines vertically, horizontally, diagonally etc.) of 3 or more identical dice faces.\n\n" +
                            "Each extra sequence that is cleared shall be added to your bank. These will be converted into seconds that are added to the timer when you level up.\n\n" +
                            "Beware! Any skull dice left over will deducted from your time in the next level."
            );
        } else if (type == 0) {
            // Builds a 90 by 90 composite for Dropper: the control picture at the origin, the
            // second picture at (35, 14), then white over two corner squares.
            Image destImage = Image.createImage(90, 90);
            Graphics g;
            try {
                loadedImage = Image.createImage("/image/control.png");
                g = destImage.getGraphics();
                g.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                loadedImage = Image.createImage("/image/worm.png");
                g.drawImage(loadedImage, 35, 14, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                // Covers the 32 by 32 squares at the lower left (0, 58) and lower right (58, 58)
                // of the 90-pixel image.
                g.fillRect(0, 58, 32, 32);
                g.fillRect(58, 58, 32, 32);
            } catch (IOException e) {
                System.out.println("Can't find::control things");
            }
            helpImage.setImage(destImage);
            helpForm.setTitle("How to Play");
            helpHeadingText.setText("Die Dropper\nControls:\n\n");
            helpPauseText.setText("\nTo Pause game press the * or # key.\n\n" +
                    "Shuffle & spin the falling dice matching a minimum of 3 identical dice faces in a sequence or chain, vertically, horizontally, diagonally or in L shapes\n\n");
            try {
                loadedImage = Image.createImage("/image/ddr.png");
            } catch (IOException e) {
                System.out.println("Can't find::ddr.png");
            }
            helpDiagram.setImage(loadedImage);
            helpRulesText.setText("\nGet rid of as many dice as possible within the quota. The quota bars are at the top of the " +
                    "screen.  Any remaining dice are added to the next level. It is game over when the dice reach the top of the screen.");
        }
        // screenState is left unchanged, so the help form's back goes to the game canvas only if
        // state 3 was already set.
        display.setCurrent(helpForm);
    }

    public final void showMainMenu() {
        display.setCurrent(mainMenu);
        // State 1 makes the run loop keep background music going once a second.
        screenState = 1;
    }

    /**
     * For Hunter, the table is chosen by GameModel.isHardMode(), not by a parameter; the
     * fifth-place score is found through rank[4], as scores are stored by slot.
     */
    public final boolean isHighScore(int mode, int score) {
        if (mode == 2) {
            // A score equal to the current fifth place of the difficulty played still qualifies.
            if (score < (GameModel.isHardMode() ? hardScores[(hardRank[4])] : normalScores[(normalRank[4])])) {
                return false;
            }
        } else {
            if (score < dropperScores[(dropperRank[4])]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hunter is mode 2, where hardTable true selects the hard table and false the normal table;
     * every other mode uses Dropper. A score below fifth place changes nothing. Otherwise the
     * fifth-place slot is reused for the new entry, and the table is saved.
     */
    public final void insertHighScore(int mode, int score, byte[] letters, boolean hardTable) {
        if (mode == 2) {
            if (hardTable) {
                if (score < hardScores[(hardRank[4])]) {
                    return;
                }
            } else {
                if (score < normalScores[(normalRank[4])]) {
                    return;
                }
            }
        } else {
            if (score < dropperScores[(dropperRank[4])]) {
                return;
            }
        }

        // The variable rank ends up holding the slot of the current fifth place, which is
        // overwritten, and index the table position the new score takes.
        int rank = 0;
        int index = 0;
        if (mode == 2) {
            if (hardTable) {
                // The first position whose score the new one equals or beats is chosen, so a new
                // score goes ahead of an equal old one. For example, with 500, 400, 300, 200, 100
                // in slots 0 to 4, a score of 350 gives index 2 and rank slot 4.
                for (int i = 0; i < 5; i++) {
                    if (score >= hardScores[(hardRank[i])]) {
                        index = i;
                        rank = hardRank[4];
                        break;
                    }
                }
                // Moves positions index to 3 down one place, dropping the old fifth-place slot. In
                // the example, rank [0,1,2,3,4] becomes [0,1,2,2,3], and the assignment below
                // makes it [0,1,4,2,3], reading 500, 400, 350, 300, 200.
                for (int i = 4; i > index; i--) {
                    hardRank[i] = hardRank[i - 1];
                }
                // Here letters is the parameter, which hides the field of the same name; its first
                // three bytes are the name's letter indexes.
                hardNames[rank][0] = letters[0];
                hardNames[rank][1] = letters[1];
                hardNames[rank][2] = letters[2];
                hardScores[rank] = score;
                hardRank[index] = rank;
                // Type 3 rewrites only the hard record; the normal branch uses 1 and Dropper uses
                // 2.
                saveRecords(3);
            } else {
                for (int i = 0; i < 5; i++) {
                    if (score >= normalScores[(normalRank[i])]) {
                        index = i;
                        rank = normalRank[4];
                        break;
                    }
                }
                for (int i = 4; i > index; i--) {
                    normalRank[i] = normalRank[i - 1];
                }
                normalNames[rank][0] = letters[0];
                normalNames[rank][1] = letters[1];
                normalNames[rank][2] = letters[2];
                normalScores[rank] = score;
                normalRank[index] = rank;
                saveRecords(1);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (score >= dropperScores[(dropperRank[i])]) {
                    index = i;
                    rank = dropperRank[4];
                    break;
                }
            }
            for (int i = 4; i > index; i--) {
                dropperRank[i] = dropperRank[i - 1];
            }
            dropperNames[rank][0] = letters[0];
            dropperNames[rank][1] = letters[1];
            dropperNames[rank][2] = letters[2];
            dropperScores[rank] = score;
            dropperRank[index] = rank;
            saveRecords(2);
        }
    }

    /**
     * Reads the given 50-byte record by position, so the rows appear in the rank order saveRecords
     * wrote, and replaces the five list items.
     */
    public final void updateScoreList(byte[] dataSource) {
        int loc = 0;
        for (int i = 1; i <= 5; i++) {
            textBuffer.setLength(0);
            textBuffer.append(i);
            textBuffer.append(". ");
            // Each name byte must be within 0 to 26 to index letters.
            textBuffer.append(letters[dataSource[loc]]);
            textBuffer.append(" ");
            textBuffer.append(letters[dataSource[loc + 1]]);
            textBuffer.append(" ");
            textBuffer.append(letters[dataSource[loc + 2]]);
            textBuffer.append(" ... ");
            // The score comes from the seven bytes after the name, for example a row such as "1. A
            // B C ... 500" built from one 10-byte entry.
            textBuffer.append(GameCanvas.parseDigits(dataSource, loc + 3, 7));
            scoreList.set(i - 1, textBuffer.toString(), null);
            loc += 10;
        }
    }

    /**
     * Type 1 writes record 1 (Hunter normal), 2 writes record 2 (Dropper), 3 writes record 3
     * (Hunter hard), and 10 writes all three; other values write nothing.
     */
    public final void saveRecords(int type) {
        if (type == 1 || type == 10) {
            int loc = 0;
            // normal records
            for (int i = 0; i < 5; i++) {
                // Walks positions 0 to 4 through the rank array, so the record comes out sorted
                // even though the slot arrays are not; the rank arrays stay as they are.
                recordData[0][loc++] = normalNames[(normalRank[i])][0];
                recordData[0][loc++] = normalNames[(normalRank[i])][1];
                recordData[0][loc++] = normalNames[(normalRank[i])][2];

                // Only the first seven bytes returned by toDigits are copied, filling bytes 3 to 9
                // of the entry.
                byte[] scoreLett = GameCanvas.toDigits(normalScores[(normalRank[i])]);
                recordData[0][loc++] = scoreLett[0];
                recordData[0][loc++] = scoreLett[1];
                recordData[0][loc++] = scoreLett[2];
                recordData[0][loc++] = scoreLett[3];
                recordData[0][loc++] = scoreLett[4];
                recordData[0][loc++] = scoreLett[5];
                recordData[0][loc++] = scoreLett[6];
            }
            try {
                // The store is updated in place as record 1, and a failure is only printed,
                // leaving the in-memory tables ahead of the store.
                highScoreStore.setRecord(1, recordData[0], 0, recordData[0].length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type == 2 || type == 10) {
            int loc = 0;
            // dropper records
            for (int i = 0; i < 5; i++) {
                recordData[1][loc++] = dropperNames[(dropperRank[i])][0];
                recordData[1][loc++] = dropperNames[(dropperRank[i])][1];
                recordData[1][loc++] = dropperNames[(dropperRank[i])][2];

                byte[] scoreLett = GameCanvas.toDigits(dropperScores[(dropperRank[i])]);
                recordData[1][loc++] = scoreLett[0];
                recordData[1][loc++] = scoreLett[1];
                recordData[1][loc++] = scoreLett[2];
                recordData[1][loc++] = scoreLett[3];
                recordData[1][loc++] = scoreLett[4];
                recordData[1][loc++] = scoreLett[5];
                recordData[1][loc++] = scoreLett[6];
            }
            try {
                highScoreStore.setRecord(2, recordData[1], 0, recordData[1].length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type == 3 || type == 10) {
            int loc = 0;
            // hard records
            for (int i = 0; i < 5; i++) {
                recordData[2][loc++] = hardNames[(hardRank[i])][0];
                recordData[2][loc++] = hardNames[(hardRank[i])][1];
                recordData[2][loc++] = hardNames[(hardRank[i])][2];

                byte[] scoreLett = GameCanvas.toDigits(hardScores[(hardRank[i])]);
                recordData[2][loc++] = scoreLett[0];
                recordData[2][loc++] = scoreLett[1];
                recordData[2][loc++] = scoreLett[2];
                recordData[2][loc++] = scoreLett[3];
                recordData[2][loc++] = scoreLett[4];
                recordData[2][loc++] = scoreLett[5];
                recordData[2][loc++] = scoreLett[6];
            }
            try {
                highScoreStore.setRecord(3, recordData[2], 0, recordData[2].length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isSoundOn() {
        // Reads the flag held in GameCanvas, the same one commandAction toggles.
        return GameCanvas.isSoundOn();
    }

    /**
     * Calls stopBgm only once per start; repeated calls do nothing while bgmStopped is true.
     */
    public final void stopMusic() {
        if (!bgmStopped) {
            SoundManager.stopBgm();
            bgmStopped = true;
        }
    }

    /**
     * Without force it acts only when music is marked stopped; with force, as the sound toggle
     * uses, it plays again even if already marked playing.
     */
    public final void startMusic(boolean force) {
        if (bgmStopped || force) {
            if (GameCanvas.isSoundOn()) {
                SoundManager.playBgm();
                System.out.println("Play BGM");
            }
            // Set even when sound is off, so later unforced calls do nothing until stopMusic
            // clears the mark.
            bgmStopped = false;
        }
    }

    /**
     * Loops while running is true and lets screenState choose the work on each pass; an exception
     * from a sleep exits the VM with status -1.
     */
    public void run() {
        int menuResult;

        while (running) {
            if (screenState == 0) {
                // An update result of 1 moves to the main menu, and the continue skips the sleep
                // so state 1 starts at once.
                menuResult = titleCanvas.update();
                if (menuResult == 1) {
                    screenState = 1;
                    display.setCurrent(mainMenu);
                    continue;
                }
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    System.exit(-1);
                }
            } else if (screenState == 1) {
                // Called about once a second; after the first call, bgmStopped is false, so it
                // does nothing until something calls stopMusic.
                startMusic(false);
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    System.exit(-1);
                }
            } else if (screenState == 2) {
                // A negative value from advanceLoad ends this state, stops music and moves to
                // state 3; the canvas is repainted on each pass either way.
                if (gameCanvas.advanceLoad() < 0) {
                    stopMusic();
                    screenState = 3;
                }
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                // advanceLoad is called a second time, and the 100 ms pause is taken only when
                // that result is above 10.
                if (gameCanvas.advanceLoad() > 10) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        System.exit(-1);
                    }
                }
                // Runs a collection on each pass of this state.
                System.gc();
            } else if (screenState == 3) {
                // update runs only while isPlaying is true; a result of 1 returns to the game
                // menu, with state 1 resuming the menu music loop.
                if (gameCanvas.isPlaying()) {
                    if ((menuResult = gameCanvas.update()) == 1) {
                        screenState = 1;
                        display.setCurrent(gameMenu);
                        continue;
                    }
                }
                // Sleeps while the game is paused or hidden too, so the loop does not spin and
                // sees the menu close.
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    System.exit(-1);
                }
            } else if (screenState == 4) {    // credits screen
                // Same as state 0, except it always sleeps 100 ms, even on the pass that returns
                // to the main menu.
                menuResult = titleCanvas.update();
                if (menuResult == 1) {
                    screenState = 1;
                    display.setCurrent(mainMenu);
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    System.exit(-1);
                }
            }
        }
    }
}
