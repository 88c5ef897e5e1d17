/*
 * Runs the game's display: a full-screen canvas that builds the shared 3D state and holds one
 * active scene. Each runFrame passes that scene the current key bits, renders it in 3D and then in
 * 2D, and flushes. Keys are folded into a bitmask while Derby.state is 0. hideNotify moves the
 * game to another state, and the next key press puts back the saved one. Most of the state is
 * static and is reached through instance.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class MainCanvas extends GameCanvas {
	public static Derby derby;

	private static BaseScreen currentScene;

	/**
	 * One bit per held key, set in keyPressed and cleared in keyReleased. Codes -1 to -4 use bits
	 * 1, 2, 4 and 8, and the keys 0 to 9, star and pound use 16 up to 32768.
	 */
	private int keyFlags = 0;

	private static MainCanvas instance;

	static LoadingScreen loadingScreen;

	public static boolean running;

	/**
	 * Holds the Derby.state saved by hideNotify, which the next key press puts back.
	 */
	private byte savedState;
	/**
	 * Counts sizeChanged calls so that the second one can be skipped.
	 */
	static int vservDisplaybleSet = 0;

	public MainCanvas(Derby derb) {
		super(false);
		instance = this;
		setFullScreenMode(true);
		MainCanvas.running = true;
		// Screen size and the graphics contexts are stored before any scene object is built below.
		ScreenUtil.screenWidth = this.getWidth();
		ScreenUtil.screenHeight = this.getHeight();
		MainCanvas.derby = derb;
		BaseScreen.graphics = this.getGraphics();
		BaseScreen.graphics3D = Graphics3D.getInstance();
		(BaseScreen.cameraController = new CameraController())
				.setPerspective(53.0f, 0.1f, 50.0f);
		BaseScreen.background = new Background();
		BaseScreen.raceScene = new RaceScene();
		MainCanvas.setScene(0);
	}

	/**
	 * Replaces the active scene with a new object each time. An index outside 0 to 5 leaves the
	 * current scene in place.
	 */
	public static void setScene(int scene) {
		switch (scene) {
		case 0:
			MainCanvas.currentScene = new SplashScreen();
			break;
		case 1:
			MainCanvas.currentScene = new RaceMenuScreen();
			break;
		case 2:
			MainCanvas.currentScene = new RacingScreen();
			break;
		case 3:
			MainCanvas.currentScene = new RaceScene2();
			break;
		case 4:
			MainCanvas.currentScene = new RacingScreen2();
			break;
		case 5:
			MainCanvas.currentScene = new RaceScreen();
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		if (!MainCanvas.running)
			return;
		// State 0 is normal play. In any other state the press only resumes the game and is not
		// passed to the scene.
		if (Derby.state == 0) {
			MainCanvas.currentScene.keyPressed(keyCode);
			// The scene sees every key first. Codes -6, -21, -7, -22 and -5 then return without
			// setting a bit, and codes 48 to 57, 42 and 35 are the MIDP number, star and pound
			// keys.
			switch (keyCode) {
			case -21:
			case -6:
				return;
			case -22:
			case -7:
				return;
			case -5:
				return;
			case -4:
				this.keyFlags |= 8;
				break;
			case -3:
				this.keyFlags |= 4;
				break;
			case -2:
				this.keyFlags |= 2;
				break;
			case -1:
				this.keyFlags |= 1;
				break;
			case 48:
				this.keyFlags |= 16;
				break;
			case 49:
				this.keyFlags |= 32;
				break;
			case 50:
				this.keyFlags |= 64;
				break;
			case 51:
				this.keyFlags |= 128;
				break;
			case 52:
				this.keyFlags |= 256;
				break;
			case 53:
				this.keyFlags |= 512;
				break;
			case 54:
				this.keyFlags |= 1024;
				break;
			case 55:
				this.keyFlags |= 2048;
				break;
			case 56:
				this.keyFlags |= 4096;
				break;
			case 57:
				this.keyFlags |= 8192;
				break;
			case 42:
				this.keyFlags |= 16384;
				break;
			case 35:
				this.keyFlags |= 32768;
				break;
			}
		} else {
			if (Derby.musicOn)
				MusicPlayer.resume();
			Derby.state = this.savedState;
			// The frame timer base is reset to now before play goes on.
			BaseScreen.lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Clears the bit that keyPressed set, whatever the state, so a key released while paused does
	 * not stay held. Example: releasing code -3 ANDs the mask with -5, which clears bit 4 only.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
		case -21:
		case -6:
			return;
		case -22:
		case -7:
			return;
		case -5:
			return;
		case -4:
			this.keyFlags &= -9;
			return;
		case -3:
			this.keyFlags &= -5;
			return;
		case -2:
			this.keyFlags &= -3;
			return;
		case -1:
			this.keyFlags &= -2;
			return;
		case 48:
			this.keyFlags &= -17;
			return;
		case 49:
			this.keyFlags &= -33;
			return;
		case 50:
			this.keyFlags &= -65;
			return;
		case 51:
			this.keyFlags &= -129;
			return;
		case 52:
			this.keyFlags &= -257;
			return;
		case 53:
			this.keyFlags &= -513;
			return;
		case 54:
			this.keyFlags &= -1025;
			return;
		case 55:
			this.keyFlags &= -2049;
			return;
		case 56:
			this.keyFlags &= -4097;
			return;
		case 57:
			this.keyFlags &= -8193;
			return;
		case 42:
			this.keyFlags &= -16385;
			return;
		case 35:
			this.keyFlags &= -32769;
			return;
		}
	}

	public final void sizeChangedMainApp(int width, int height) {
		BaseScreen.graphics = this.getGraphics();
		ScreenUtil.screenWidth = width;
		ScreenUtil.screenHeight = height;
	}

	/**
	 * Saves state 0 or 2 for the later restore and stops the music. Outside multiplayer the game
	 * is then put in state 1, so the next key press resumes it.
	 */
	public final void hideNotify() {
		MainCanvas.running = true;
		if (Derby.state == 0 || Derby.state == 2) {
			this.savedState = Derby.state;
			if (ScreenUtil.sound != null) {
				MusicPlayer.stop();
				MusicPlayer.currentTrack = 0;
			}
		}
		if (!BaseScreen.multiplayer)
			Derby.state = 1;
	}

	/**
	 * The steps run in this order every frame. An exception skips the rest of the frame, is
	 * printed, and does not leave this method.
	 */
	public final void runFrame() {
		try {
			BaseScreen.updateFrameDelta();
			MainCanvas.currentScene.update(this.keyFlags);
			MainCanvas.currentScene.render3D();
			MainCanvas.currentScene.render2D();
			this.flushGraphics();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the active scene and drops the shared references, so currentScene must be set when
	 * this is called.
	 */
	public static void shutdown() {
		MainCanvas.derby = null;
		if (MainCanvas.loadingScreen != null)
			MainCanvas.loadingScreen.stop();
		MainCanvas.loadingScreen = null;
		MainCanvas.currentScene.release();
		MainCanvas.currentScene.okImage = null;
		MainCanvas.currentScene.backImage = null;
		MainCanvas.currentScene.skipImage = null;
		MainCanvas.currentScene.exitImage = null;
		MainCanvas.currentScene.menuImage = null;
		MainCanvas.currentScene = null;
		BaseScreen.graphics = null;
		BaseScreen.graphics3D = null;
		BaseScreen.frameDelta = 0;
		BaseScreen.lastTime = 0L;
		BaseScreen.font = null;
		BaseScreen.cameraController = null;
	}

	public static void createLoadingScreen() {
		MainCanvas.loadingScreen = new LoadingScreen(instance);
	}

	/**
	 * Example: on a screen 240 wide, a sequence 100 pixels wide is drawn at x 120 - 50 = 70. A
	 * sequence as wide as the screen or wider is wrapped from x 5 instead.
	 */
	public final void drawProgress() {
		if (BaseScreen.font.measureSequence(139) < ScreenUtil.screenWidth) {
			BaseScreen.graphics.setColor(1193046);
			BaseScreen.graphics.fillRect(0, 0, ScreenUtil.screenWidth,
					ScreenUtil.screenHeight);
			BaseScreen.graphics.setColor(6636321);
			BaseScreen.font.drawSequence(139, (ScreenUtil.screenWidth >> 1)
					- (BaseScreen.font.measureSequence(139) >> 1),
					ScreenUtil.screenHeight >> 1);
		} else {
			BaseScreen.graphics.setColor(1193046);
			BaseScreen.graphics.fillRect(0, 0, ScreenUtil.screenWidth,
					ScreenUtil.screenHeight);
			BaseScreen.graphics.setColor(6636321);
			BaseScreen.font.drawWrapped(139, 5, ScreenUtil.screenHeight >> 1);
		}
		this.flushGraphics();
	}
	/**
	 * Only the second call is ignored; every other call passes the new size on.
	 */
	public final void sizeChanged(int currentWidth, int currentHeight) {
		vservDisplaybleSet++;
		if (vservDisplaybleSet == 2) {
			return;
		}
		sizeChangedMainApp(currentWidth, currentHeight);	
	}
}
