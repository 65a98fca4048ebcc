import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenTitleThenAKeyLeadsToTheMainMenu() throws Exception {
        DieManic midlet = Host.start();
        assertTrue(Host.await(() -> Host.current() instanceof SplashCanvas, 2000));
        // During the logo a key is ignored.
        Host.key(-5);
        // The 300 ms give any reaction to the key time to show before checking that the logo is
        // still up.
        Thread.sleep(300);
        assertTrue(Host.current() instanceof SplashCanvas);
        // The title blinks "Press any key" in white at y 100; the logo's white fill covers the
        // corner too.
        assertTrue(Host.await(() -> {
            int[] screen = Host.screen();
            if ((screen[0] & 0xFFFFFF) == 0xFFFFFF) {
                return false;
            }
            // Pixels run row by row on the 128-pixel-wide screen, so 101*128 up to 116*128 covers
            // rows 101 to 115, below y 100 where the text is placed.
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

        // Frame 12 of the logo shows a quarter of it in the window at the screen's centre.
        SplashCanvas logo = new SplashCanvas(midlet, 128, 160, "/image/tit.png", "Press any key", -1, 100, 0xFFFFFF, 0);
        for (int i = 0; i < 12; i++) {
            logo.update();
        }
        Image image = Image.createImage(128, 160);
        logo.paint(image.getGraphics());
        int[] centre = new int[1];
        // Reads the single pixel at (64, 80), the centre of the 128 by 160 image; white there
        // would mean the fill rather than the logo.
        image.getRGB(centre, 0, 128, 64, 80, 1, 1);
        assertTrue((centre[0] & 0xFFFFFF) != 0xFFFFFF);
    }
}
