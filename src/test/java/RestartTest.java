/*
 * Chooses Italian on a first start, exits, then starts the MIDlet again. It checks that the saved
 * language is loaded by the time the splash asks about music. The second start runs without
 * --usesystemclassloader, so its classes come from MicroEmulator's own loader. Every read
 * therefore goes through classes and fields taken from that loader, since the class names used
 * directly here refer to the first run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class RestartTest {
    @Test
    public void theNextStartLoadsTheLanguageChosenOnTheFirst() throws Exception {
        Phone.start();
        Phone.awaitSplash(1);
        Phone.key(-2, -2, -2, -2, -5);      // Italian
        Phone.awaitSplash(3);
        Phone.key(-2, -5);
        Phone.awaitSplash(7);
        Phone.key(-7);
        Phone.awaitMenu();
        Phone.key(-1, -5, -5);              // Exit, and yes
        Phone.await("the end", 5000, () -> MainCanvas.derby == null);

        // a new start, with classes of its own as MicroEmulator loads them
        Headless.main(new String[] {"--rms", "file", "Derby"});
        MIDlet second = MIDletBridge.getCurrentMIDlet();
        Class<?> saveStore = second.getClass().getClassLoader().loadClass("SaveStore");
        Class<?> baseScreen = second.getClass().getClassLoader().loadClass("BaseScreen");
        Class<?> mainCanvas = second.getClass().getClassLoader().loadClass("MainCanvas");
        Phone.await("the second splash", 10000, () -> Phone.field(mainCanvas, null, "currentScene") != null
                && Phone.field(baseScreen, null, "font") != null);
        // 5 is the language index that the first start's four down presses stored.
        assertEquals(5, saveStore.getField("language").get(null));
        Object splash = Phone.field(mainCanvas, null, "currentScene");
        Phone.await("the music question", 5000, () -> (Integer) Phone.field(splash.getClass(), splash, "step") == 3);
        short[][] loaded = (short[][]) Phone.field(baseScreen.getField("font").getType(),
                baseScreen.getField("font").get(null), "glyphSequences");
        // The font must hold the Italian file's first string.
        assertArrayEquals(Phone.text("It", 0), loaded[0]);
    }
}
