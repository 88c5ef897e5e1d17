/*
 * Switches the language to Dutch in Settings and checks that the font reloaded its glyphs. A
 * second visit must leave it unchanged, and the choice must survive a reload from storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void aLanguageChosenInSettingsIsUsedSavedAndKeptByTheNextVisit() throws Exception {
        Phone.toMenu();
        Phone.key(-2, -2, -5);                  // Settings
        Phone.key(-2, -2, -4, -6);              // Language: English -> Dutch, back
        assertEquals(2, SaveStore.language);
        short[][] loaded = (short[][]) Phone.field(BitmapFont.class, BaseScreen.font, "glyphSequences");
        assertArrayEquals(Phone.text("Du", 11), loaded[11]);
        Phone.key(-5, -6);                      // Settings again, back unchanged
        assertEquals(2, SaveStore.language);
        // Clearing it to 0 first makes the reloaded value come from storage.
        SaveStore.language = 0;
        Derby.loader.loadAll();
        assertEquals(2, SaveStore.language);
    }
}
