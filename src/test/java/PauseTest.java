/*
 * Hides the canvas on the menu and checks that the game enters state 1 and stops running frames. A
 * digit key then resumes it, on the same scene and screen, with no key flags left set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesTheGameAndAKeyResumesIt() throws Exception {
        Phone.toMenu();
        Phone.key(-2, -2);
        BaseScreen menu = Phone.scene();
        MainCanvas canvas = (MainCanvas) Phone.field(MainCanvas.class, null, "instance");
        canvas.hideNotify();
        assertEquals(1, Derby.state);
        long frame = BaseScreen.lastTime;
        Thread.sleep(300);
        assertEquals(frame, BaseScreen.lastTime);   // no frame runs while paused
        Phone.key(54);                          // a digit resumes it, and is not left held
        assertEquals(0, Derby.state);
        assertSame(menu, Phone.scene());
        // Screen 2 is where the two earlier presses left the menu.
        assertEquals(2, Phone.field(RaceMenuScreen.class, menu, "screen"));
        assertEquals(0, Phone.field(MainCanvas.class, canvas, "keyFlags"));
    }
}
