import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This is the main class which contains all the objects like canvas, thread etc.
 * This class is the one which is referred to be the entry point of the application.
 */
public class Derby extends MIDlet implements Runnable {
    private static Display display = null;  // This holds the display of the device.
    private MainCanvas screen;              // This is the object of MainCanvas.
    private volatile boolean mainAppStarted; // This boolean is used to denote whether the game has started or not
    private Thread mainThread;              // This is current game thread.
    public static SaveStore loader;         // Loaded at the start of the game thread.
    public static boolean musicOn = false;  // This boolean denotes whether the music is on.
    public static boolean vibrationEnabled = false; // This boolean denotes whether vibration is enabled.
    public static byte state;                       // This holds the current state of the application.

    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;


    /**
     * Shows the canvas and starts the game thread, only the first time it is called.
     */
    protected void startMainApp() {
        // Guards against a second start, since a Thread can be started only once.
        if (!mainAppStarted) {
            display.setCurrent(screen);
            mainAppStarted = true;
            mainThread.start();
        }
    }

    /**
     * Nothing to do when the main application is paused.
     */
    protected void pauseMainApp() {
    }

    /**
     * Function to destroy the Application.
     */
    protected void destroyApp(boolean unconditional) {
        mainAppStarted = false;
        // Clearing mainAppStarted ends the game loop in run.
        mainThread = null;
        // With state 4 the receiver's error handler skips its switch to the loading screen, which
        // it makes only in state 1.
        state = 4;

        BaseScreen.hostState = 0;
        BaseScreen.joinState = 0;

        // Only one role is active. As server, the receiver and sender are closed before the server
        // stops; as client, the scanner is reset.
        if (BaseScreen.bluetoothServer != null) {
            if (BluetoothServer.receiver != null) {
                BluetoothServer.receiver.close();
            }
            if (BluetoothServer.sender != null) {
                BluetoothServer.sender.close();
            }
            BaseScreen.bluetoothServer.stop();
        } else if (BaseScreen.bluetoothScanner != null) {
            BaseScreen.bluetoothScanner.resetState();
        }

        BaseScreen.bluetoothServer = null;
        BaseScreen.bluetoothScanner = null;
        display = null;
        MainCanvas.shutdown();
        screen = null;
        loader = null;
        BaseScreen.cameraController = null;
    }


    public final void showEndAd() {
        // Set before the guard, so a repeat call still updates it.
        vservMidlet = this;
        if (isEndInstanceRunning)       //run showAtEnd only once
            return;
        isEndInstanceRunning = true;    //run showAtEnd only once

        configHashTable = new Hashtable();

        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");

        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90|240x320");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");


        VservManager vservManager = new VservManager(vservMidlet, configHashTable);
        vservManager.showAtEnd();
    }


    /**
     * This is the thread function which is actually the game thread nothing but just this.
     * This just loads the save state and the font to render the text, and the local loop starts the
     * current state to carry out its processes.
     */
    public void run() {
        // Save data and font are loaded on the game thread before its first frame, so startApp
        // does not wait for them.
        loader = new SaveStore();
        loader.loadAll();

        BaseScreen.font = new BitmapFont(BaseScreen.graphics);

        while (mainAppStarted) {
            // State 0 runs a frame and state 1 draws loading progress; any other state only
            // sleeps.
            switch (state) {
                case 0:
                    screen.runFrame();
                    break;

                case 1:
                    screen.drawProgress();
                    break;
            }
            try {
                // The 5 ms sleep yields the CPU between frames.
                Thread.sleep(5);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * This function is utilized by the menu screens to vibrate the mobile for 50 milliseconds.
     */
    public static void vibrate() {
        if (vibrationEnabled == true) {
            display.vibrate(50);
        }
    }

    /**
     * Passes the pause on to pauseMainApp once the main application has been started.
     */
    protected void pauseApp() {
        // Pauses that come before VservManager allows the main app are ignored.
        if (VservManager.startMainApp == false) {
            return;
        }
        pauseMainApp();
    }

    /**
     * This functions is just an helper function which assigns be default all the varaiables.
     */
    public void constructorMainApp() {
        screen = null;
        mainAppStarted = false;
        mainThread = null;
        // constructorMainApp must run before startMainApp, which uses display, screen and
        // mainThread.
        display = Display.getDisplay(this);
        mainThread = new Thread(this);
        screen = new MainCanvas(this);
    }

    /**
     * Starts the main application if VservManager allows it, otherwise shows the start ad once.
     */
    protected void startApp() {
        if (VservManager.startMainApp == true) {
            startMainApp();
            return;
        }

        // startApp is called again on every resume, so this keeps the start ad from showing twice.
        if (isStartInstanceRunning)				//run showAtStart only once
            return;
        isStartInstanceRunning = true;			//run showAtStart only once

        configHashTable = new Hashtable();

        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90|240x320");
        configHashTable.put("showAds", "true");


        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
        //StartMainApp is Called Externally from VservManager Class.

    }
}
