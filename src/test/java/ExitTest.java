/*
 * Exits from the main menu and checks that the MIDlet has ended: Derby, the graphics and the
 * loader are cleared, and no frame ran afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.key(-1, -5, -5);                  // Exit, and yes
        Phone.await("the end", 5000, () -> MainCanvas.derby == null);
        Thread.sleep(300);
        assertNull(BaseScreen.graphics);
        assertNull(Derby.loader);
        assertEquals(0L, BaseScreen.lastTime);  // no frame ran since
    }
}
