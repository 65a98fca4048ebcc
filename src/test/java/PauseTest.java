import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int PAUSE = -7;

    /** Whether the game ticks: every tick counts down each die's delay. */
    private static boolean ticking() throws Exception {
        // The same die object is read before and after a 400 ms sleep, so any change in its delay
        // means at least one tick ran.
        DiceState die = GameModel.getGrid()[GameModel.maxRow][0];
        int delay = die.delay;
        Thread.sleep(400);
        return die.delay != delay;
    }

    @Test
    public void thePauseMenuResumesShowsHelpTogglesSoundAndQuits() throws Exception {
        DieManic midlet = Host.toMainMenu();
        Host.choose(0);
        Host.choose(0);
        Host.choose(0);
        GameCanvas canvas = (GameCanvas) Host.current();
        // Pausing before the first piece appears would pause an idle game, so wait up to 15
        // seconds for one.
        assertTrue(Host.await(() -> GameModel.getFallingPieceA() != null, 15000));

        Host.key(PAUSE);
        assertFalse(canvas.isPlaying());
        assertFalse(ticking());

        Host.key(DOWN);
        Host.key(FIRE); // Instructions: the help of the game being played
        assertTrue(Host.current() instanceof Form);
        assertEquals("Die Dropper\nControls:\n\n", midlet.helpHeadingText.getText());
        Host.back();
        assertSame(canvas, Host.current());
        assertFalse(canvas.isPlaying());

        Host.key(DOWN);
        Host.key(FIRE); // Sound
        // Sound starts on, so the first FIRE turns it off and the second turns it back on.
        assertFalse(GameCanvas.isSoundOn());
        Host.key(FIRE);
        assertTrue(GameCanvas.isSoundOn());

        // The pause menu holds Resume, Instructions, Sound and Quit Game; from Sound, two DOWNs
        // pass Quit Game and wrap to Resume.
        Host.key(DOWN);
        Host.key(DOWN); // wraps to Resume
        Host.key(FIRE);
        assertTrue(canvas.isPlaying());
        assertTrue(ticking());

        // The host pauses and resumes the MIDlet: play goes on on the game canvas.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.handled();
        assertSame(canvas, Host.current());
        assertTrue(ticking());

        Host.key(PAUSE);
        Host.key(UP); // wraps to Quit Game
        Host.key(FIRE);
        Host.key(FIRE); // No is picked first: back to the menu list
        assertSame(canvas, Host.current());
        Host.key(FIRE); // Quit Game again
        Host.key(RIGHT); // Yes
        Host.key(FIRE);
        assertTrue(Host.current() instanceof List);
        assertEquals("Select Game", Host.current().getTitle());
        // Screen state 1 is the main menu, as the start test also asserts.
        assertEquals(1, midlet.screenState);

        // A new game starts cleanly.
        Host.choose(1);
        Host.choose(0);
        Host.choose(1);
        // The new game reuses the same canvas object.
        assertSame(canvas, Host.current());
        assertTrue(Host.await(() -> GameModel.isRunning() && GameModel.getMode() == 2, 15000));
        assertTrue(canvas.isPlaying());
        assertEquals(5, GameModel.getGarbageCount());

        // The host pauses during Die Hunter: FIRE in the pause menu does not quit the game.
        assertTrue(Host.await(() -> midlet.screenState == 3 && GameModel.getStatusCode() == 0, 15000));
        Host.screen(); // a frame drawn, as the phone draws them
        MIDletBridge.getMIDletAccess().pauseApp();
        Host.key(FIRE);
        assertEquals(3, midlet.screenState);
        MIDletBridge.getMIDletAccess().startApp();
        Host.handled();
        assertTrue(canvas.isPlaying());
    }
}
