/*
 * Works the main menu of one MIDlet started for the whole class; each test begins with mainMenu,
 * which waits for the Select Game list, and ends back on it, so the tests may run in any order. It
 * covers the sound toggle, the credits, each game's help form and the high-score lists, checking
 * DieManic's fields and, through reflection, SoundManager's private static bgmPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs, each starting from and returning to the main menu. */
public class MenuTest {
    private static DieManic midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Host.toMainMenu();
    }

    private static List mainMenu() throws Exception {
        // Fails unless the Select Game list is showing within 2 seconds.
        assertTrue(Host.await(() -> Host.current() instanceof List && "Select Game".equals(Host.current().getTitle()), 2000));
        return (List) Host.current();
    }

    /** The background music's player, which SoundManager keeps to itself. */
    private static int musicState() throws Exception {
        // The field is private and static, so it is opened by reflection and read with a null
        // instance.
        Field music = SoundManager.class.getDeclaredField("bgmPlayer");
        music.setAccessible(true);
        return ((Player) music.get(null)).getState();
    }

    @Test
    public void soundFlipsItsLabelAndStartsOrStopsTheMusic() throws Exception {
        List menu = mainMenu();
        // Music plays on the menu within 3 seconds.
        assertTrue(Host.await(() -> musicState() == Player.STARTED, 3000));
        // Item 3 toggles sound and rewrites its own label on the same list.
        Host.choose(3);
        assertEquals("Sound: OFF", menu.getString(3));
        assertFalse(GameCanvas.isSoundOn());
        assertTrue(musicState() != Player.STARTED);
        Thread.sleep(1200); // the menu loop leaves the music off
        assertTrue(musicState() != Player.STARTED);
        Host.choose(3);
        assertEquals("Sound: ON", menu.getString(3));
        assertTrue(GameCanvas.isSoundOn());
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void creditsScrollUntilAKey() throws Exception {
        mainMenu();
        Host.choose(4);
        assertTrue(Host.await(() -> Host.current() instanceof SplashCanvas, 2000));
        // screenState is 4 while the credits show and 1 back on the menu.
        assertEquals(4, midlet.screenState);
        Thread.sleep(500);
        int[] before = Host.screen();
        Thread.sleep(500);
        // Two frames half a second apart differ, so the credits move.
        assertFalse(Arrays.equals(before, Host.screen()));
        Host.key(Canvas.KEY_NUM5);
        mainMenu();
        assertEquals(1, midlet.screenState);
    }

    @Test
    public void instructionsShowEachGamesHelpAndBackReturns() throws Exception {
        String[] headings = {"Die Dropper\nControls:\n\n", "Die Hunter\nControls:\n\n"};
        for (int game = 0; game < 2; game++) {
            mainMenu();
            Host.choose(game);
            // Items 0 and 1 open each game's submenu, where item 2 is the help form.
            Host.choose(2);
            assertTrue(Host.current() instanceof Form);
            assertEquals("How to Play", Host.current().getTitle());
            assertEquals(headings[game], midlet.helpHeadingText.getText());
            assertNotNull(midlet.helpImage.getImage());
            assertNotNull(midlet.helpDiagram.getImage());
            Host.back();
            mainMenu();
        }
    }

    @Test
    public void highScoresShowTheDropperTableAndBothHunterTables() throws Exception {
        mainMenu();
        Host.choose(0);
        // Die Dropper's submenu item 1 is its table, still holding the start-up defaults.
        Host.choose(1);
        List scores = (List) Host.current();
        assertEquals("Die Dropper", scores.getTitle());
        assertEquals("1. E B L ... 50000", scores.getString(0));
        assertEquals("5. B I D ... 10000", scores.getString(4));
        Host.back();
        // Back from a table returns to the game's submenu.
        assertEquals("Die Dropper", Host.current().getTitle());
        Host.back();

        mainMenu();
        Host.choose(1);
        String[] tables = {"Die Hunter - Normal", "Die Hunter - Hard"};
        for (int difficulty = 0; difficulty < 2; difficulty++) {
            // Die Hunter's item 1 opens one more list, where the difficulty picks the table.
            Host.choose(1);
            assertEquals("Die Hunter", Host.current().getTitle());
            Host.choose(difficulty);
            scores = (List) Host.current();
            assertEquals(tables[difficulty], scores.getTitle());
            assertEquals("2. K O J ... 40000", scores.getString(1));
            Host.back();
        }
        // Back from the submenu returns to the main menu.
        Host.back();
        mainMenu();
    }
}
