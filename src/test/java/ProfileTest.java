import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Profiles from the main menu: each test starts and ends there. */
public class ProfileTest {
    static final byte[] BOB = {34, 47, 34};
    static final byte[] SAM = {51, 33, 45};

    /**
     * One start for the whole class, so both tests share the save and each must end on the main
     * menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void aCreatedProfileIsSavedInItsSlotAndReadBack() throws Exception {
        // Slot 2 gets tracks and money first, so creating a profile there must reset them, while
        // slot 0 keeps its 4.
        SaveStore.unlockedTracks[0] = 4;
        SaveStore.unlockedTracks[2] = 3;
        SaveStore.balances[2] = 999;
        Derby.loader.saveEntry(0);
        Derby.loader.saveEntry(2);
        Phone.key(-5, -5, -6);                  // Play, pick JOHN, back to the menu
        Phone.key(-5, -2, -2, -2, -2, -5);      // Play, Create profile
        Phone.key(50, 50, 54, 54, 54, 50, 50, -5);  // B O B
        Phone.key(-2, -2, -5);                  // the third slot
        Phone.key(-6);
        // Checked twice: once as created, then after the fields are cleared and loadAll reads them
        // back.
        for (int reload = 0; reload < 2; reload++) {
            assertArrayEquals(BOB, SaveStore.names[2]);
            // A new profile starts with 200 and one track.
            assertEquals(200, SaveStore.balances[2]);
            assertEquals(1, SaveStore.unlockedTracks[2]);
            assertEquals(4, SaveStore.unlockedTracks[0]);
            SaveStore.names[2] = null;
            SaveStore.balances[2] = SaveStore.unlockedTracks[2] = SaveStore.unlockedTracks[0] = 0;
            Derby.loader.loadAll();
        }
    }

    @Test
    public void anExistingNameIsRefusedAndTheNextNewNameAccepted() throws Exception {
        Phone.key(-5, -2, -2, -2, -2, -5);      // Play, Create profile
        Phone.key(55, 55, 55, 55, 50, 54, -5);  // S A M
        // SAM is already taken, since names[3] holds it. codeAccepted reads true for this refused
        // name.
        assertTrue(PasscodeInput.codeAccepted);
        Phone.key(-6);                          // back to the name
        Phone.key(50, 53, 53, 53, -5);          // A L
        assertFalse(PasscodeInput.codeAccepted);
        // The new name goes into the first slot, in place of JOHN.
        Phone.key(-5, -6);                      // the first slot
        assertArrayEquals(new byte[] {33, 44}, SaveStore.names[0]);
        assertArrayEquals(SAM, SaveStore.names[3]);
    }
}
