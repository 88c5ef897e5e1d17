import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/** The game's Bluetooth host and client over BlueCove's emulator: two stacks in this JVM. */
public class BluetoothTest {
    /**
     * Lets next poll either side's reader, the host's or the joiner's.
     */
    interface Source {
        byte[] next();
    }

    /** Makes the stack of a new device the one that threads started from now on use. */
    static void useDevice(final String address) throws Exception {
        // Cleared first, so the new thread takes no stack from the default and LocalDevice makes
        // one for this address.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        final Object[] id = new Object[1];
        // A thread of its own, since with thread-local stacks a thread keeps the stack it first
        // gets.
        Thread maker = new Thread() {
            public void run() {
                try {
                    BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
                    LocalDevice.getLocalDevice();
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        maker.start();
        maker.join();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(id[0]);
    }

    /** The next message with content (a fresh reader first hands back its empty buffer). */
    static byte[] next(Source source) throws Exception {
        // Up to 100 polls 50 ms apart, about five seconds. A message whose first byte is 0 counts
        // as empty and is never returned.
        for (int i = 0; i < 100; i++) {
            byte[] data = source.next();
            if (data != null && data[0] != 0)
                return data.clone();
            Thread.sleep(50);
        }
        throw new AssertionError("nothing arrived");
    }

    /** BlueCove's emulator in this JVM, with a stack of its own for each device. */
    static void emulator() throws Exception {
        // Ends any stacks left by an earlier test, so the properties below apply when the next
        // stack starts.
        BlueCoveImpl.shutdown();
        // Reset, so the awaits on state 2 see this connection and not an earlier one.
        BaseScreen.hostState = BaseScreen.joinState = 0;
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("bluecove.emulator.properties", "bluecove.emulator.properties");
        // Each thread gets its own stack, which lets host and joiner run as two devices in one
        // JVM.
        BlueCoveImpl.useThreadLocalBluetoothStack();
    }

    /** A joiner that has found the host and connected, as the menu's Join makes it. */
    static BluetoothScanner join(BluetoothServer host) throws Exception {
        // The joiner only searches once the host's notifier exists, so the service is there before
        // the search starts.
        Phone.await("the service", 5000, () -> Phone.field(BluetoothServer.class, host, "notifier") != null);
        // The joiner's device must be current before BluetoothScanner is made, so its threads take
        // that stack.
        useDevice("0B1000000001");
        BluetoothScanner joiner = new BluetoothScanner();
        Phone.await("the connection", 30000, () -> BaseScreen.joinState == 2);
        return joiner;
    }

    /** A host and a joiner that have found each other, as the menu's Host and Join make them. */
    static BluetoothScanner connect() throws Exception {
        emulator();
        useDevice("0B1000000000");
        BluetoothScanner joiner = join(new BluetoothServer());
        Phone.await("the host's side", 5000, () -> BaseScreen.hostState == 2);
        return joiner;
    }

    @Test
    public void hostAndJoinerConnectAndEveryQueuedMessageArrives() throws Exception {
        connect();

        // a one-shot message right behind a per-frame one is not dropped, on either side
        BluetoothServer.sender.queue(new byte[] {2, 1});
        BluetoothServer.sender.queue(new byte[] {3, 3});
        BluetoothScanner.sendThread.queueMessage(new byte[] {1, 7, 7, 7, 7});
        BluetoothScanner.sendThread.queueMessage(new byte[] {14, 2});
        // Only the message's own length is compared, because the array handed back can be longer.
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOf(next(() -> BluetoothScanner.receiverThread.consumeData()), 2));
        assertArrayEquals(new byte[] {3, 3}, Arrays.copyOf(next(() -> BluetoothScanner.receiverThread.consumeData()), 2));
        assertArrayEquals(new byte[] {1, 7, 7, 7, 7}, Arrays.copyOf(next(() -> BluetoothServer.receiver.takeData()), 5));
        assertEquals(14, next(() -> BluetoothServer.receiver.takeData())[0]);
    }

    @Test
    public void theJoinerGoesBackToTheMenuWhenTheHostLeavesMidRace() throws Exception {
        Phone.toMenu();
        BaseScreen menu = Phone.scene();
        // Set in BaseScreen, so the game's lost-link handling acts on this joiner. It must be null
        // again at the end.
        BluetoothScanner joiner = BaseScreen.bluetoothScanner = connect();
        // the host's last frames reach the joiner, then it leaves as RacingScreen2's stage 16 does
        BluetoothServer.sender.queue(new byte[] {2, 1});
        BluetoothServer.sender.queue(new byte[] {2, 2});
        BluetoothServer.receiver.close();
        BluetoothServer.sender.close();
        // the joiner's race frames: its key state out, the host's snapshot in
        Thread frames = new Thread() {
            public void run() {
                // Ends once the joiner drops its connection. join(10000) below fails the test if
                // it never does.
                while (BluetoothScanner.getConnection(joiner) != null) {
                    BluetoothScanner.sendThread.queueMessage(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0});
                    BluetoothScanner.receiverThread.consumeData();
                }
            }
        };
        frames.start();
        frames.join(10000);
        assertFalse("the joiner froze in its race", frames.isAlive());
        Phone.await("the joiner's lost link back to the menu", 20000, () -> Phone.scene() != menu);
        Phone.awaitMenu();
        assertNull(BaseScreen.bluetoothScanner);
    }
}
