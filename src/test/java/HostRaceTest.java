import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A two-player race hosted from the menu; the test plays the joiner over BlueCove's emulator. */
public class HostRaceTest {
    static int stage(RacingScreen2 race) throws Exception {
        return (Integer) Phone.field(RacingScreen2.class, race, "stage");
    }

    @Test
    public void theHostsRaceWaitsForTheJoinersCountdownMessage() throws Exception {
        Phone.toMenu();
        BluetoothTest.emulator();
        BluetoothTest.useDevice("0B1000000000");
        Phone.key(-2, -5, 50, 53, -5, -5, -5);  // Multiplayer, A J, Host, Race
        Phone.await("the host's service", 5000, () -> BaseScreen.bluetoothServer != null);
        // The test's joiner connects as a second device once the menu's host service is up.
        BluetoothTest.join(BaseScreen.bluetoothServer);
        Phone.await("the host's race", 30000, () -> Phone.scene() instanceof RacingScreen2 && Derby.state == 0);
        RacingScreen2 race = (RacingScreen2) Phone.scene();
        Phone.await("the wait for the joiner", 30000, () -> stage(race) == 11);
        // frames with no message from the joiner yet run through and keep waiting
        race.update(0);
        race.update(0);
        assertEquals(11, stage(race));
        // The joiner's {0, 8} is what moves the host from stage 11 to the countdown at 8. Stage 12
        // follows.
        BluetoothScanner.sendThread.queueMessage(new byte[] {0, 8});
        Phone.await("the countdown", 5000, () -> stage(race) == 8);
        Phone.await("the race", 20000, () -> stage(race) == 12);
    }
}
