/*
 * Finds a nearby peer over Bluetooth and opens an L2CAP link to it, reporting progress through
 * BaseScreen.joinState. The constructor starts a worker thread whose run begins a general inquiry
 * with this object as listener. deviceDiscovered collects devices, inquiryCompleted starts a
 * service search for one fixed UUID on each, servicesDiscovered keeps a record whose URL uses the
 * btl2cap scheme, and serviceSearchCompleted opens it and starts the static send and receive
 * threads. Failures along the way set joinState to -1 and success sets it to 2, and the helper
 * threads reach the connection and buffers through the static accessors.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothScanner implements Runnable, DiscoveryListener
{
    private Thread worker;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    private ServiceRecord serviceRecord;
    private L2CAPConnection connection;
    /**
     * Devices reported during the inquiry, kept without duplicates; each gets its own service
     * search once the inquiry ends.
     */
    private Vector foundDevices;
    private Vector pendingDevices;
    /**
     * Allocated only in the constructor, at 5 bytes to send and 128 to receive; after resetState
     * both accessors return null.
     */
    private byte[] sendBuffer, receiveBuffer;
    /**
     * Static, so each new scanner overwrites them; they are given the instance so they can use the
     * static accessors below.
     */
    static SendThread sendThread;
    static ReceiverThread receiverThread;
    /**
     * Attribute list passed to searchServices; only servicesDiscovered fills it, so the searches
     * started after the first inquiry get whatever it holds then, null at first.
     */
    private int[] attributeIds;

    BluetoothScanner()
    {
        try
        {
            foundDevices = new Vector();
            pendingDevices = new Vector();
            sendBuffer = new byte[5];
            receiveBuffer = new byte[128];
            worker = new Thread(this);
            sendThread = new SendThread(this);
            receiverThread = new ReceiverThread(this);
            // Starting the worker last means run, and with it every listener callback, begins only
            // after all fields above are set.
            worker.start();
        }
        catch(Exception e)
        {
        }
    }

    // Device discovery

    public final void inquiryCompleted(int discType)
    {
        switch(discType)
        {
        case DiscoveryListener.INQUIRY_COMPLETED:
            // Start discovering services
            final UUID privateUUID = new UUID("F0E0D0C0B0A000908070", false);
            final UUID[] serviceUUIDs = {privateUUID};
            // Counts only searches that started, since a throw from searchServices means that
            // device will never report serviceSearchCompleted.
            int searches = 0;
            for(int i = 0; i < foundDevices.size(); i++)
            {
                final RemoteDevice device = (RemoteDevice) foundDevices.elementAt(i);
                try
                {
                    discoveryAgent.searchServices(attributeIds, serviceUUIDs, device, this);
                    searches++;
                }
                catch(Exception e)
                {
                }
            }
            // no device found, or no search started: no completion will come
            if(searches == 0)
                BaseScreen.joinState = -1;
            break;
        case DiscoveryListener.INQUIRY_ERROR:
            BaseScreen.joinState = -1;
            break;
        case DiscoveryListener.INQUIRY_TERMINATED:
            BaseScreen.joinState = -1;
            break;
        }
    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
    {
        // Inquiries can report the same device more than once; the indexOf check keeps one entry
        // per equal RemoteDevice so it is searched once.
        if(foundDevices.indexOf(btDevice) == -1)
            foundDevices.addElement(btDevice);
    }

    // Service discovery

    public final void serviceSearchCompleted(int transID, int respCode)
    {
        switch(respCode)
        {
        case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
            // Uses an authenticated, unencrypted URL from the record chosen in servicesDiscovered,
            // unlike the unauthenticated URL used there only to read the scheme.
            final String connURL = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
            try
            {
                connection = (L2CAPConnection) Connector.open(connURL);
                // Both threads start after the connection is assigned because they read it through
                // getConnection; joinState 2 then reports the link as up.
                new Thread(receiverThread).start();
                new Thread(sendThread).start();
                BaseScreen.joinState = 2;
            }
            catch(Exception exc)
            {
                BaseScreen.joinState = -1;
            }
            break;
        case DiscoveryListener.SERVICE_SEARCH_ERROR:
            BaseScreen.joinState = -1;
            break;
        case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
            BaseScreen.joinState = -1;
            break;
        case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
            BaseScreen.joinState = -1;
            break;
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
    {
        for(int i = 0; i < servRecord.length; i++)
        {
            // Each record overwrites attributeIds, so the last record's IDs are the ones kept for
            // later searches.
            attributeIds = servRecord[i].getAttributeIDs();
            int index = -1;
            String connectionURL = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            // The scheme is the text before the first colon, for example btl2cap for a URL
            // beginning btl2cap: and a later btl2cap record replaces an earlier one.
            index = connectionURL.indexOf(":");
            String name = connectionURL.substring(0, index);
            if(name.equals("btl2cap"))
                serviceRecord = servRecord[i];
        }
    }

    public final void run()
    {
        try
        {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            // GIAC asks for all generally discoverable devices; results arrive through
            // deviceDiscovered and inquiryCompleted, so run returns without waiting.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch(Exception e)
        {
            BaseScreen.joinState = -1;
        }
    }

    public final void resetState()
    {
        // Buffers are only created in the constructor, so after this the send and receive buffers
        // stay null for this instance.
        receiveBuffer = null;
        sendBuffer = null;
        foundDevices.removeAllElements();
        pendingDevices.removeAllElements();
        try
        {
            // A close error is swallowed, so the worker, device and agent references below are
            // still cleared.
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch(Exception e)
        {
        }
        worker = null;
        localDevice = null;
        discoveryAgent = null;
    }

    static L2CAPConnection getConnection(BluetoothScanner instance)
    {
        return instance.connection;
    }

    static byte[] getSendBuffer(BluetoothScanner instance)
    {
        return instance.sendBuffer;
    }

    /**
     * Returns the stored array so a caller can assign and use it in one expression.
     */
    static byte[] setSendBuffer(BluetoothScanner instance, byte[] bt1)
    {
        instance.sendBuffer = bt1;
        return bt1;
    }

    static byte[] getReceiveBuffer(BluetoothScanner instance)
    {
        return instance.receiveBuffer;
    }
}
