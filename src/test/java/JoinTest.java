import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Joining from the menu when no link can be made: the menu comes back instead of a wait for good. */
public class JoinTest {
    static void join() throws Exception {
        // Cleared, so the assert below proves that Join made a new scanner.
        BaseScreen.bluetoothScanner = null;
        Phone.key(-2, -5, 50, 53, -5, -2, -5);  // Multiplayer, A J, Join
        assertNotNull(BaseScreen.bluetoothScanner);
        // Both the join state and the menu must be back at 0. A hang shows as a timeout after 20
        // s.
        Phone.await("the main menu again", 20000, () -> BaseScreen.joinState == 0
                && (Integer) Phone.field(RaceMenuScreen.class, Phone.scene(), "menuState") == 0);
    }

    @Test
    public void aJoinerWithoutBluetoothOrWithNoHostAroundGoesBackToTheMenu() throws Exception {
        Phone.toMenu();
        join();                                 // no Bluetooth stack on this machine
        // The second round has Bluetooth and a device of its own, but no host.
        BluetoothTest.emulator();
        BluetoothTest.useDevice("0B1000000001");
        join();                                 // Bluetooth, but no host to find
    }
}
