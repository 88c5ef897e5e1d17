import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Riding a race, from the main menu and back to it, as JOHN. */
public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    /**
     * Leaves the track list open at menuState 14, which both tests start from.
     */
    static void toTrackList() throws Exception {
        Phone.key(-5, -5, -5);                  // Play, JOHN, Race
        Phone.await("the jockeys", 10000, () -> Derby.state == 0 && menuState() == 11);
        Phone.key(-5);                          // the first jockey
        Phone.key(-2, -2, -2, -5);              // sleeves, shirt and cap seen, confirm
        Phone.key(-5);                          // ready
        assertEquals(14, menuState());
    }

    static int menuState() throws Exception {
        return (Integer) Phone.field(RaceMenuScreen.class, Phone.scene(), "menuState");
    }

    static int stage() throws Exception {
        return ((Number) Phone.field(RacingScreen.class, Phone.scene(), "stage")).intValue();
    }

    @Test
    public void aLockedTrackDoesNotStart() throws Exception {
        toTrackList();
        // Track four stays locked whichever test runs first, since a win here only brings JOHN to
        // 2.
        Phone.key(-3, -5);                      // the fourth track, locked for JOHN
        Thread.sleep(500);
        assertTrue(Phone.scene() instanceof RaceMenuScreen);
        assertEquals(14, menuState());
        // Backs out so the next test finds the main menu.
        Phone.key(-6);
    }

    @Test
    public void aWinAddsThePrizeAndUnlocksTheNextTrack() throws Exception {
        toTrackList();
        Phone.key(-5);                          // the first track
        Phone.await("the race", 20000, () -> Phone.scene() instanceof RacingScreen && Derby.state == 0);
        Phone.key(-7);                          // skip the parade
        Phone.await("the start", 20000, () -> stage() == 1);
        // the hero comes round ahead of the field and crosses the line
        RacingScreen race = (RacingScreen) Phone.scene();
        SceneNode hero = ((SceneNode[]) Phone.field(RacingScreen.class, race, "racers"))[0];
        // With lenIndex at the end of waypointLens and progress at 96, the hero is on its last
        // stretch. The position puts it 20 units past frameA[1] in z.
        Phone.set(RacingScreen.class, race, "lenIndex", ((int[]) Phone.field(RacingScreen.class, race, "waypointLens")).length);
        Phone.set(RacingScreen.class, race, "progress", 96);
        hero.setPosition(325, 0, ModelLoader.frameA[1] + 20);
        // The AI horses still have to finish, and up to 150 s is allowed for that.
        Phone.await("the field home", 150000, () -> stage() == 7);
        assertEquals(4, BaseScreen.finishOrder[0]);
        Phone.key(-7);                          // the results
        Phone.await("the results", 5000, () -> (Integer) Phone.field(RacingScreen.class, race, "subStage") == 7);
        Thread.sleep(500);
        // Within 1 unit of z 275, and still there after 500 ms.
        assertEquals(275, BaseScreen.raceScene.jockey.getZ(), 1);   // the winner stays on the podium
        // Checked as set, then after clearing and loadAll, so both values must have been saved.
        for (int reload = 0; reload < 2; reload++) {
            // 200 at the start plus 800 for winning the first track. The second track opens.
            assertEquals(200 + 800, SaveStore.balances[0]);
            assertEquals(2, SaveStore.unlockedTracks[0]);
            SaveStore.balances[0] = SaveStore.unlockedTracks[0] = 0;
            Derby.loader.loadAll();
        }
        Phone.key(-7, -7, -6);                  // standings, track choice, back to the menu
        Phone.awaitMenu();
    }
}
