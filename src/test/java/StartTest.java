/*
 * Plays a first start: French and music on at the splash, then the intro is skipped. It checks
 * that the menu is running, with French in SaveStore and music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndMusicThenIntroSkipsToTheMenu() throws Exception {
        Phone.start();
        Phone.awaitSplash(1);
        Phone.key(-2, -2, -5);              // French
        Phone.awaitSplash(3);
        Phone.key(-5);                      // music on
        assertEquals(3, SaveStore.language);
        Phone.awaitSplash(7);
        Phone.key(-7);                      // skip the 3D intro
        Phone.await("the main menu", 3000, () -> Phone.scene() instanceof RaceMenuScreen);
        assertTrue(Derby.musicOn);
        assertEquals(73, BaseScreen.loadingProgress);
        assertEquals(0, Derby.state);
    }
}
