import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenTitleThenAKeyLeadsToTheMainMenu() throws Exception {
        DieManic midlet = Host.start();
        assertTrue(Host.await(() -> Host.current() instanceof SplashCanvas, 2000));
        // During the logo a key is ignored.
        Host.key(-5);
        Thread.sleep(300);
        assertTrue(Host.current() instanceof SplashCanvas);
        // The title blinks "Press any key" in white at y 100; the logo's white fill covers the
        // corner too.
        assertTrue(Host.await(() -> {
            int[] screen = Host.screen();
            if ((screen[0] & 0xFFFFFF) == 0xFFFFFF) {
                return false;
            }
            for (int i = 101 * 128; i < 116 * 128; i++) {
                if ((screen[i] & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
            return false;
        }, 10000));
        Host.key(-5);
        assertTrue(Host.await(() -> Host.current() instanceof List, 2000));
        List menu = (List) Host.current();
        assertEquals("Select Game", menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals("Die Dropper", menu.getString(0));
        assertEquals("Die Hunter", menu.getString(1));
        assertEquals("Sound: ON", menu.getString(3));
        assertEquals("Credits", menu.getString(4));
        assertEquals("Exit", menu.getString(5));
        assertEquals(1, midlet.screenState);
    }
}
