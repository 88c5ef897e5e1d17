import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.app.Headless;

/**
 * Starts Derby in this JVM as MicroEmulator does, headless, with its RecordStores on file,
 * and plays it with the phone's keys. Started with --usesystemclassloader, the game's classes
 * are the ones the tests see.
 */
final class Phone {
    interface Check {
        boolean ok() throws Exception;
    }

    static void start() throws Exception {
        // A new home for each start gives an empty file RecordStore, so every toMenu is a first
        // start.
        System.setProperty("user.home", Files.createTempDirectory("derby").toString());
        // With the system class loader, the statics read here are the game's own. RestartTest
        // leaves the flag out to get separate classes.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Derby"});
        await("the canvas", 10000, () -> field(MainCanvas.class, null, "instance") != null);
    }

    /** A first start: English, music off, intro skipped, up to the main menu. */
    static void toMenu() throws Exception {
        start();
        // Splash steps 1, 3 and 7 are the language, music and intro screens that the keys below
        // answer.
        awaitSplash(1);
        key(-5);
        awaitSplash(3);
        key(-2, -5);
        awaitSplash(7);
        key(-7);
        awaitMenu();
    }

    static void awaitMenu() throws Exception {
        await("the main menu", 20000, () -> scene() instanceof RaceMenuScreen && Derby.state == 0);
    }

    static void awaitSplash(int state) throws Exception {
        await("splash state " + state, 20000,
                () -> scene() instanceof SplashScreen && (Integer) field(SplashScreen.class, scene(), "step") == state);
    }

    /** Presses and releases each key in turn, as a player does. */
    static void key(int... codes) throws Exception {
        MainCanvas canvas = (MainCanvas) field(MainCanvas.class, null, "instance");
        for (int code : codes) {
            canvas.keyPressed(code);
            // Held 60 ms, then 140 ms before the next key, so the game loop can see each press and
            // release apart.
            Thread.sleep(60);
            canvas.keyReleased(code);
            Thread.sleep(140);
        }
    }

    static BaseScreen scene() throws Exception {
        return (BaseScreen) field(MainCanvas.class, null, "currentScene");
    }

    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            // Fails with an AssertionError that names what was awaited. The check is polled every
            // 50 ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Reads a field the game keeps private, of an object or (object null) of a class. */
    static Object field(Class<?> type, Object object, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so callers must name the declaring
        // class, not a subclass.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static void set(Class<?> type, Object object, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    /** The glyphs of string index in a language file, as BitmapFont reads them. */
    static short[] text(String language, int index) throws Exception {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/Data_Music/7s_" + language + ".dat"));
        // A string longer than 900 glyphs would overflow this buffer.
        short[] run = new short[900];
        int length = 0;
        // Skips the strings before index. Each ends at -1, which is not kept, and an index past
        // the end throws EOFException.
        for (int i = 0; i <= index; i++)
            for (length = 0; (run[length] = in.readShort()) != -1; length++)
                ;
        short[] glyphs = new short[length];
        System.arraycopy(run, 0, glyphs, 0, length);
        return glyphs;
    }
}
