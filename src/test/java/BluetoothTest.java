import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/** The game's Bluetooth host and client over BlueCove's emulator: two stacks in this JVM. */
public class BluetoothTest {
    interface Source {
        byte[] next();
    }

    /** Makes the stack of a new device the one that threads started from now on use. */
    static void useDevice(final String address) throws Exception {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        final Object[] id = new Object[1];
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
        for (int i = 0; i < 100; i++) {
            byte[] data = source.next();
            if (data != null && data[0] != 0)
                return data.clone();
            Thread.sleep(50);
        }
        throw new AssertionError("nothing arrived");
    }

    @Test
    public void hostAndJoinerConnectAndEveryQueuedMessageArrives() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("bluecove.emulator.properties", "bluecove.emulator.properties");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        useDevice("0B1000000000");
        BluetoothServer host = new BluetoothServer();
        Phone.await("the service", 5000, () -> Phone.field(BluetoothServer.class, host, "notifier") != null);
        useDevice("0B1000000001");
        new BluetoothScanner();
        Phone.await("the connection", 30000, () -> BaseScreen.animationStep == 2 && BaseScreen.animationLimit == 2);

        // a one-shot message right behind a per-frame one is not dropped, on either side
        BluetoothServer.receiver.queue(new byte[] {2, 1});
        BluetoothServer.receiver.queue(new byte[] {3, 3});
        BluetoothScanner.inquiryListener.queueMessage(new byte[] {1, 7, 7, 7, 7});
        BluetoothScanner.inquiryListener.queueMessage(new byte[] {14, 2});
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOf(next(() -> BluetoothScanner.serviceListener.consumeData()), 2));
        assertArrayEquals(new byte[] {3, 3}, Arrays.copyOf(next(() -> BluetoothScanner.serviceListener.consumeData()), 2));
        assertArrayEquals(new byte[] {1, 7, 7, 7, 7}, Arrays.copyOf(next(() -> BluetoothServer.sender.takeData()), 5));
        assertEquals(14, next(() -> BluetoothServer.sender.takeData())[0]);
    }
}
