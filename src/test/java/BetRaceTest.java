/*
 * Plays a place bet through the menus as JOHN: it stakes 50 on the second horse, rides the first
 * track, and waits for the results. It checks that the stake is taken, that the four racers follow
 * four different paths and finish as four distinct entries, and that the payout is applied and
 * saved. menuState and animStep read private fields by reflection, so the waits follow the game's
 * progress instead of fixed sleeps.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BetRaceTest {
    static int menuState() throws Exception {
        return (Integer) Phone.field(RaceMenuScreen.class, Phone.scene(), "menuState");
    }

    static int animStep() throws Exception {
        return (Integer) Phone.field(RaceScene2.class, Phone.scene(), "animStep");
    }

    @Test
    public void aPlaceBetIsStakedRacedOnFourLanesAndSettled() throws Exception {
        Phone.toMenu();
        Phone.key(-5, -5, -2, -5);              // Play, JOHN, Bet
        Phone.key(-5);                          // the rules
        // The amount keys wait until the menu is in state 22 and PlayerStats.values is set.
        Phone.await("the odds", 5000, () -> menuState() == 22 && PlayerStats.values != null);
        Phone.key(-5, -5, 49, -5);              // Place your bet, Amount: 1 is refused
        assertEquals(131, Phone.field(RaceMenuScreen.class, Phone.scene(), "messageId"));
        Phone.key(53, 48, -22, -5);             // 50, confirmed with the other soft key, then fire
        Phone.key(-5, -2, -5);                  // Bet type: Place
        Phone.key(-5);                          // Horse
        Phone.await("the horses", 5000, () -> menuState() == 24);
        Phone.key(-4, -5);                      // the second horse
        // A new profile holds 200, so 150 shows the 50 staked when the horse is picked, before the
        // race runs.
        assertEquals(150, SaveStore.balances[0]); // the stake is taken
        Phone.await("the tracks", 5000, () -> menuState() == 25);
        Phone.key(-5);                          // the first track
        Phone.await("the race", 20000, () -> Phone.scene() instanceof RaceScene2 && Derby.state == 0);
        Phone.key(-7);                          // skip the parade
        Phone.await("the start", 20000, () -> (Integer) Phone.field(RaceScene2.class, Phone.scene(), "phase") == 1);
        Set<Object> lanes = new HashSet<>();
        for (int i = 1; i <= 4; i++)
            lanes.add(Phone.field(PathFollower.class, Phone.field(RaceScene2.class, Phone.scene(), "racer" + i + "Anim"), "path"));
        // Four entries in the set means no two racers share a path.
        assertEquals(4, lanes.size());
        Phone.await("the results", 150000, () -> animStep() == 10);
        Set<Integer> finishers = new HashSet<>();
        int place = -1;
        for (int i = 0; i < 4; i++) {
            finishers.add(BaseScreen.finishOrder[i]);
            // PayoutTest's (id - 104) / 5 + 1 turns 109 into horse 2, the one bet on, so place is
            // its finishing index.
            if (BaseScreen.finishOrder[i] == 109)
                place = i;
        }
        assertEquals(4, finishers.size());
        float bonus = BaseScreen.odds.placePayout(2, 50);
        Phone.key(-7);                          // the payout
        // A place bet pays on first or second: the stake back plus the truncated bonus. A 37.8
        // bonus gives 150 + 50 + 37 = 237; any other place leaves 150.
        assertEquals(place <= 1 ? 150 + 50 + (int) bonus : 150, SaveStore.balances[0]);
        // Zeroing the balance and reloading shows that the settled amount was written to storage.
        SaveStore.balances[0] = 0;
        Derby.loader.loadAll();
        assertEquals(place <= 1 ? 150 + 50 + (int) bonus : 150, SaveStore.balances[0]);
        Phone.key(-7);
        Phone.awaitMenu();
    }
}
