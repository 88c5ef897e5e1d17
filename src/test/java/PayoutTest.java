/*
 * Settles each bet type twice on a fixed finish order: once with the chosen horse at the place
 * that pays, once a place lower. The balance is checked in memory and again after a reload.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RaceScene2's settling of a bet on the results, for each bet type. */
public class PayoutTest {
    static final int[] ORDER = {114, 104, 119, 109};

    @Test
    public void eachBetTypePaysOnItsPlacesOnly() throws Exception {
        Phone.toMenu();
        BaseScreen.odds.generate();
        BaseScreen.profileIndex = 1;
        BaseScreen.stake = 40;
        RaceScene2 results = new RaceScene2();
        for (int type = 0; type < 3; type++) {
            for (int place = type; place <= type + 1; place++) {
                BaseScreen.finishOrder = ORDER.clone();
                BaseScreen.betType = type;
                // For type 1 and place 1, ORDER gives 104, so cursorIndex is 4 and player is 1.
                BaseScreen.cursorIndex = (ORDER[place] - 104) / 5 + 4;
                SaveStore.balances[1] = 500;
                // The 500 is saved first, so the reload afterwards shows the settled value.
                Derby.loader.saveEntry(1);
                Phone.set(RaceScene2.class, results, "animStep", 10);
                results.keyPressed(-7);
                int player = (ORDER[place] - 104) / 5 + 1;
                float odds = type == 0 ? BaseScreen.odds.winPayout(player, 40)
                        : type == 1 ? BaseScreen.odds.placePayout(player, 40) : BaseScreen.odds.showPayout(player, 40);
                int expected = place == type ? 500 + 40 + (int) odds : 500;
                assertEquals("type " + type + " place " + (place + 1), expected, SaveStore.balances[1]);
                SaveStore.balances[1] = 0;
                Derby.loader.loadAll();
                assertEquals(expected, SaveStore.balances[1]);
            }
        }
    }
}
