import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * Abstract base class for screens.
 * 
 */
public abstract class BaseScreen
{
    public static Graphics graphics = null; // reference to global graphics object

    public static Graphics3D graphics3D = null; // reference to global graphics3D object

    /**
     * Shared by every screen because the field is static; a change made by one screen is seen by
     * all of them.
     */
    public static Background background = new Background (); // 3D background

    public static int frameDelta = 0;       // milliseconds between the last two frames

    public static long lastTime = 0;        // time of the last frame

    private static long previousTime = 0;   // time of previous frame

    public static BitmapFont font;          // reference to the global bitmap font

    public static CameraController cameraController;  // reference to the global camera controller

    public static int selectedIndex = 0;

    public static int cursorIndex = 0;

    public static int sleevesColor = 0;

    public static int capColor = 0;

    public static int score = 0;

    public static boolean betting = false; 

    public static int stake = 0;
    public static int heroSpeed;

    static int[] finishOrder = null;

    public static int[] racerSkins = new int[4];

    static int[] finishTimes = new int[4];

    static int index = 0;

    static RaceScene raceScene = null;

    public static PlayerStats odds = null;

    public static int profileIndex;
    public static int betType = 0;
    public static int routeSelector = 0;
    static int initTime = 0;
    static int loadingProgress = 0; // 0..73, followed by the loading bar
    static int finishedCount = 0;   // racers finished so far
    static int raceSeconds = 0;     // race clock

    public byte[] playerName = new byte[10];
    public static byte[] matchData = new byte[15];
    public static boolean multiplayer;

    static BluetoothServer bluetoothServer = null;

    static BluetoothScanner bluetoothScanner = null;
    static boolean isHost = true;

    static int hostState = 0;

    static int joinState = 0;
    static boolean initialized;
    public Image okImage;
    public Image backImage;
    public Image menuImage;
    public Image backgroundImage;
    public Image exitImage;
    public Image skipImage;

    public BaseScreen()
    {
      // One failing image load jumps to the catch, so every image after it in this order stays
      // null.
      try 
      {
        // This flag is static, so building any new screen clears it for all screens.
        initialized = false;
        // load button images

        if (okImage == null)
        {
          okImage = Image.createImage ("/Images/ok.png");
        }

        if (backImage == null)
        {
          backImage = Image.createImage ("/Images/back.png");
        }
        if (menuImage == null)
        {
          menuImage = Image.createImage ("/Images/menu.png");
        }
        if (exitImage == null)
        {
          exitImage = Image.createImage ("/Images/exit.png");
        }
        if (skipImage == null)
        {
          skipImage = Image.createImage ("/Images/skip.png");
        }
        if (backgroundImage == null)
        {
          // The background is stretched to the full screen width and a fixed height of 120 pixels.
          backgroundImage = ScreenUtil.scaleImage (
              Image.createImage ("/bg.png"), 
              ScreenUtil.screenWidth, 
              120);
        }
        System.gc ();
      }
      catch (Exception e)
      {
        e.printStackTrace ();
      }
    }
   

    /**
     * Must be implemented by sub classes.
     * 
     * @param k Key code of the key pressed.
     */
    public abstract void keyPressed (int k);

    /**
     * Called every frame, first, with the keys held down.
     */
    public abstract void update (int keys);

    public static void updateFrameDelta ()
    {
      // Save the old time before overwriting it; reversing these two lines would make the delta
      // always 0.
      previousTime = lastTime;
      lastTime = System.currentTimeMillis ();
      // Call once per frame. On the first call lastTime is still 0, so the delta is the whole
      // clock value narrowed to int.
      frameDelta = (int)(lastTime - previousTime);
    }

    public abstract void render3D ();

    public abstract void render2D ();

    /**
     * Frees the screen's resources.
     */
    public abstract void release ();
}
