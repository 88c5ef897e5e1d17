// Stand-in for the Vserv ad SDK's VservManager, which no registry serves: it shows no ad.
// At the start it hands over to the game as the SDK does; at the end it ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        Derby derby = (Derby) midlet;
        derby.constructorMainApp();
        derby.startMainApp();
    }

    public void showAtEnd() {
        // as when the ad takes the screen: the game loop stops drawing before the MIDlet ends
        Derby.state = 4;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        ((Derby) midlet).destroyApp(true);
        midlet.notifyDestroyed();
    }
}
