/*
 * Runs one four-racer race screen from loading to results. The constructor loads the track, HUD
 * images and waypoint data, places the racers and publishes loadingProgress steps as it goes.
 * update(keys) advances a state machine held in stage and subStage: intro camera sweeps,
 * countdown, live racing, finish spin and snapshot, coasting, then the results and track-selection
 * screens. render3D and render2D read the same fields to draw the 3D scene and 2D overlays for the
 * current state. keyPressed moves between these states and drives the pause, options and track
 * menus. Static BaseScreen fields such as selectedIndex, finishOrder, finishTimes and raceSeconds
 * carry the track choice and race outcome between these methods.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacingScreen extends BaseScreen {
   private PlayerAi playerAi;
   private int screenHeight;
   private int screenWidth;
   private SceneNode sceneGroup;
   private float carX;
   private float carZ;
   private RaceSceneSetup assets;
   private PathFollower opponentOne;
   private PathFollower opponentTwo;
   private PathFollower opponentThree;
   /**
    * Slot 0 is the hero, moved by update from key input. Slots 1 to 3 are moved by opponentOne,
    * opponentTwo and opponentThree along the frameA, frameB and frameC paths.
    */
   private SceneNode[] racers = new SceneNode[4];
   /**
    * menuFirst, menuLast and menuCursor are reused by several menus. In the pause list they bound
    * the label ids drawn, with menuLast excluded (135 to 138 gives three rows). In the options
    * page they hold 0 or 1 toggles for music and vibration. In track selection they are label
    * bases 58 and selectedDistance + 1, shifted by menuCursor.
    */
   private int menuFirst = 147;
   private int menuLast = 147;
   private int menuCursor = 0;
   /**
    * Highlighted row: 0 to 2 in the pause list, 0 or 1 in the options page.
    */
   private int subMenuIndex;
   private boolean menuOpen;
   private Image timeIcon;
   private Image downStrip;
   private Image energyLabel;
   private Image speedIcon;
   private Image speedFill;
   private Image whipIcon;
   private Image whipFill;
   private Image energyFill;
   private Image backStrip;
   private Image emptyRect;
   private Image gameMap;
   private Image posStrip;
   private Image frameImage;
   private int elapsedMs;
   private SceneNode playerCar;
   private PathFollower doorAnim;
   private SceneNode finishModel;
   /**
    * Hero forward speed in world units per second. update turns it into a step of speed *
    * frameDelta / 1000 and mostly holds it between 15 and 30 while racing.
    */
   private float speed = 15.0F;
   /**
    * Seconds of boost left. While it is non-negative, update drains both it and speed by 0.001 per
    * millisecond, so the +8 speed from one boost fades over its 8 seconds.
    */
   private float boostTimer;
   /**
    * Boost counter, starting at 1. Boosts are accepted while it is 5 or less, so at most five per
    * race.
    */
   private byte lapCount = 1;
   /**
    * Pixel width of the whip bar in the HUD. It starts at 12 and grows by 6 per boost, up to 42
    * after five boosts.
    */
   private int whipMax = 12;
   /**
    * Energy units spent since the last fuel point. Each lapLength units costs one fuel.
    */
   private int distanceCount;
   /**
    * Milliseconds since the last energy sample. Divided into distanceAcc to get average speed.
    */
   private double totalTime;
   private float segmentDist;
   private float lastX;
   private float lastZ;
   /**
    * Race progress, from distanceTotal / checkpointDist. Drawn as a bar width in pixels, and
    * tested against 95, 98 and 100 for finish and pacing rules.
    */
   private int progress = 0;
   /**
    * Fuel from 100 down to 0, also drawn as a bar width in pixels. Below 30 the hero cannot
    * accelerate and loses speed.
    */
   private int fuel = 100;
   private float distanceAcc;
   /**
    * Per-track divisor that turns waypoint distance into progress. It is also the distance after
    * which opponent speeds start being re-rolled.
    */
   private float checkpointDist;
   /**
    * Per-track number of energy units that cost one fuel point.
    */
   private float lapLength;
   private float avgSpeed;
   /**
    * Holds the hero's wall-check result, not a racer collision. The next three flags hold hero
    * collisions with racers 1, 2 and 3.
    */
   private boolean hitOpponentOne;
   private boolean hitOpponentTwo;
   private boolean hitOpponentThree;
   private boolean hitWall;
   /**
    * Hero place from 1 to 4. It stays 0 until the first race frame, and the HUD draws no rank icon
    * while it is 0.
    */
   private int racePosition;
   private SceneNode stageCar;
   private SceneNode finishLine;
   /**
    * Main state. 0 is pre-race and menu screens chosen by subStage, 1 is racing, 2 is coasting
    * after the finish, 3 switches to results, 4 is the finish spin, 5 takes the snapshot, 6 is the
    * corner wipe and 7 is the win screen.
    */
   private byte stage = 0;
   private int subStage = 1;
   /**
    * Used as the camera's distance from playerCar along its facing axis, not as a racer speed.
    * Every offsetX/offsetZ update multiplies by it.
    */
   private float carSpeed = 0.0F;
   private float offsetX;
   /**
    * Used as the camera height above the hero while racing. Changed in steps of 0.3 by key bits
    * 16384 and 32768.
    */
   private float targetSpeed = 0.0F;
   private float offsetZ;
   /**
    * In subStage 6 it is the orbit angle in radians. In subStage 8 it counts countdown
    * milliseconds.
    */
   private float angle;
   /**
    * Z coordinate the hero must cross to finish, taken from frameA[1].
    */
   private float startZ;
   private boolean passedFinish;
   private boolean turboActive;
   private SceneNode rivalCar;
   /**
    * Hero start X, computed by loadWayPoints from the first value of one path array plus or minus
    * 5.
    */
   private float startOffset;
   private Image countdown3;
   private Image countdown2;
   private Image countdown1;
   private Image backBuffer;
   private Graphics backGraphics;
   private SceneNode trackModel;
   private Calendar clock;
   /**
    * Track-menu panel top. render2D slides it up 10 pixels per frame until it is below
    * screenHeight - 56, and opening the track menu resets it to screenHeight.
    */
   private int scrollY = screenHeight;
   private Image profileImage;
   /**
    * Track-selection label id: 62, 67, 72 or 77. The expression (selectedDistance - 62) / 5 turns
    * it into track index 0 to 3.
    */
   private int selectedDistance;
   private Random random = ScreenUtil.random;
   private Image anchorImage;
   /**
    * Inset of the corner anchors in the stage-6 wipe. Both coordinates grow by 2 per frame.
    */
   private int wipeX;
   private int wipeY;
   /**
    * Menu page: 0 is the pause list, 1 is the options toggles, and 2 is handled like 0.
    */
   private int subMode;
   /**
    * Distance from the hero's camera-follow point to the current waypoint. distanceTotal adds it
    * to distanceBase, the summed lengths of finished segments.
    */
   private float segmentLen;
   private float distanceBase = 0.0F;
   private float distanceTotal = 0.0F;
   /**
    * Index of the current waypoint's X in waypointsX. It steps by 2, and the Z sits at the next
    * index.
    */
   private int waypointIndex = 0;
   /**
    * Flattened x,z waypoint pairs per track, e.g. track 0 starts at (325, 275).
    */
   private int[] waypointsX;
   /**
    * Segment length thresholds, read from index 1 since lenIndex starts at 1. Index i belongs to
    * the waypoint at waypointIndex 2*(i - 1).
    */
   private int[] waypointLens;
   private int lenIndex = 1;
   /**
    * Centre crop of the back buffer taken at the finish. snapshotReady sends one render3D pass
    * into backBuffer so there is a frame to crop.
    */
   private Image snapshot;
   private boolean snapshotReady;
   /**
    * Selects what render3D draws: 0 pre-race scene with barricades, 1 race scene, 2 results, 3
    * track selection. update also sets 4 on a win, which render3D draws nothing for.
    */
   private byte mode;
   /**
    * Counts up to 45 in subStage 10 before the race starts. It is also passed to
    * stageCar.renderPair while mode is 0.
    */
   private int modeTimer;
   private float spinAngle;
   /**
    * Milliseconds waited after an intro camera move finishes, before the next subStage starts.
    * Each move holds for 100 ms.
    */
   private int modeTicks;
   /**
    * Upper bound (1 to 5) for the random part of opponent speeds.
    */
   private int randomRange;
   /**
    * Progress value for intro camera moves. It grows at a fixed rate per millisecond, and each
    * subStage has its own end value.
    */
   private float introTimer;
   private Image rankImage;
   /**
    * Despite its name, holds a label id per finishing slot: (finishOrder - 1) * 5 + 30. The hero's
    * slot uses score * 5 + 30 instead. render2D draws these ids as racer names.
    */
   private int[] bestTimes;

   /**
    * Builds everything the race needs in order and raises loadingProgress from 12 to 73 for a
    * loading screen. If anything in the image and model block throws, the exception is printed and
    * construction goes on with the remaining fields left null.
    */
   public RacingScreen() {
      this.screenHeight = ScreenUtil.screenHeight;
      this.screenWidth = ScreenUtil.screenWidth;
      finishOrder = new int[4];
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
      // The track file is chosen by selectedIndex + 1, e.g. index 2 loads the third track model.
      this.trackModel = new SceneNode(ModelLoader.loadNode("/7s_Track" + (selectedIndex + 1) + ".m3g"));
      loadingProgress = 12;
      this.assets = new RaceSceneSetup();
      // Static scene setup must run after the RaceSceneSetup instance exists. sceneGroup is read
      // from it at the end of this block.
      RaceSceneSetup.applyTrackFencing();
      loadingProgress = 20;
      this.assets.setupPlayers();
      RaceSceneSetup.buildScenery();
      this.carSpeed = 10.0F;
      this.targetSpeed = 0.0F;
      loadingProgress = 30;

      try {
         background.setColor(2050947);
         this.downStrip = ScreenUtil.scaleImage(Image.createImage("/Images/7s_Racing_Down.png"), this.screenWidth, 10);
         this.backStrip = ScreenUtil.scaleImage(Image.createImage("/Images/7s_backStrip.png"), this.screenWidth, 30);
         loadingProgress = 35;
         this.timeIcon = Image.createImage("/Images/7s_Time.png");
         this.energyLabel = Image.createImage("/Images/7s_Energy_Distance.png");
         this.speedIcon = Image.createImage("/Images/7s_Speed.png");
         this.speedFill = Image.createImage("/Images/7s_Speedfill.png");
         this.whipIcon = Image.createImage("/Images/7s_whip.png");
         loadingProgress = 40;
         this.whipFill = Image.createImage("/Images/7s_whipfill.png");
         this.energyFill = Image.createImage("/Images/7s_energyFill.png");
         Image.createImage("/Images/7s_distanceFill.png");
         this.emptyRect = Image.createImage("/Images/7s_emptyRect.png");
         this.posStrip = Image.createImage("/Images/7s_posStrip.png");
         loadingProgress = 45;
         this.countdown3 = Image.createImage("/7s_3.png");
         this.countdown2 = Image.createImage("/7s_2.png");
         this.countdown1 = Image.createImage("/7s_1.png");
         this.profileImage = Image.createImage("/7s_Profile.png");
         this.anchorImage = Image.createImage("/7s_Anchor.png");
         Image.createImage("/7s_Lock.png");
         this.rankImage = Image.createImage("/Images/1234.png");
         // The countdown image shown first, before subStage 8 cycles through 3, 2 and 1.
         this.frameImage = this.countdown3;
         this.sceneGroup = RaceSceneSetup.sceneGroup;
         loadingProgress = 50;
         // pickBackground needs sceneGroup, set just above. loadLevel fills ModelLoader.frameA,
         // frameB and frameC, which the PathFollowers below read.
         this.pickBackground();
         this.loadLevel();
         this.racers[0] = this.assets.heroPlayer;
         this.racers[1] = this.assets.opponentPlayer;
         this.racers[2] = this.assets.opponentTwo;
         this.racers[3] = this.assets.opponentThree;
         this.playerCar = new SceneNode(ModelLoader.loadNode("/7s_Door.m3g"));
         this.finishLine = new SceneNode(ModelLoader.loadNode("/Models/7s_FinishLine.m3g"));
         this.opponentOne = new PathFollower(this.racers[1], ModelLoader.frameA, 1);
         this.opponentTwo = new PathFollower(this.racers[2], ModelLoader.frameB, 2);
         this.opponentThree = new PathFollower(this.racers[3], ModelLoader.frameC, 3);
         // Pointer and particle models are added to the hero only. Later setPartVisible calls
         // toggle its last child.
         this.racers[0].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
         this.racers[0].addChild(ModelLoader.loadNode("/Models/7s_Particles.m3g"));
         this.playerAi = new PlayerAi(this.racers, this.playerCar);
         this.playerAi.applyLayout(selectedIndex);
         loadingProgress = 55;
         // finishModel shares playerCar's node, and doorAnim moves it along frameC. update ranks
         // racers by their distance to this moving node.
         this.finishModel = new SceneNode(this.playerCar.node);
         this.doorAnim = new PathFollower(this.finishModel, ModelLoader.frameC, 10);
         ScreenUtil.sound.play(2, -1);
      } catch (Exception e) {
         System.out.println("racing :" + e);
      }

      this.stageCar = RaceSceneSetup.barricadeLeft;
      this.rivalCar = RaceSceneSetup.barricadeRight;
      loadingProgress = 60;
      // On track 0 the racers start in a line at x = 60, 13 units apart in z, and the intro starts
      // at subStage 1 with the camera 20 units to the side. Other tracks skip straight to subStage
      // 4, which calls resetRace.
      if (selectedIndex == 0) {
         this.racers[1].setPosition(60.0F, 0.0F, -7.0F);
         this.racers[0].setPosition(60.0F, 0.0F, -20.0F);
         this.racers[2].setPosition(60.0F, 0.0F, -33.0F);
         this.racers[3].setPosition(60.0F, 0.0F, -46.0F);
         this.stage = 0;
         this.racers[0].frame = 0;
         this.racers[1].frame = 0;
         this.racers[2].frame = 0;
         this.racers[3].frame = 0;
         this.stageCar.setPosition(325.0F, 5.0F, 275.0F);
         this.stageCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.rivalCar.setPosition(325.0F, 5.0F, 275.0F);
         this.rivalCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.playerCar.setPosition(this.racers[0].getX(), this.racers[0].getY() + 8.0F, this.racers[0].getZ());
         cameraController.setTranslation(this.playerCar.getX() + 20.0F, 7.0F, this.playerCar.getZ());
         cameraController.lookAt(this.playerCar.getX(), -5.0F, this.playerCar.getZ());
      } else {
         this.subStage = 4;
         this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
         this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
      }

      loadingProgress = 65;
      // nextInt() % 5 ranges from -4 to 4, so abs gives 0 to 4 and the result is 1 to 5. It is
      // later used as a nextInt bound, which must be positive.
      this.randomRange = Math.abs(this.random.nextInt() % 5) + 1;
      // Finish threshold taken from frameA[1], which loadLevel has just filled.
      this.startZ = ModelLoader.frameA[1];
      loadingProgress = 73;
      // lastTime is read by code outside this class, so it is reset here after the slow loading.
      lastTime = System.currentTimeMillis();
   }

   /**
    * Picks one of four looks at random. The last child of sceneGroup gets texture choice + 8, and
    * the clear colour is set to match, so the two always change together.
    */
   private void pickBackground() {
      int choice = ScreenUtil.random.nextInt(4);
      ModelLoader.setTextureFromArray(this.sceneGroup.getChild(this.sceneGroup.children.length - 1, 0), 0, choice + 8);
      switch(choice) {
      case 0:
         background.setColor(1787775);
         break;
      case 1:
         background.setColor(3239907);
         break;
      case 2:
         background.setColor(682679);
         break;
      case 3:
         background.setColor(2170394);
      }

   }

   /**
    * Sets everything that depends on the track index: camera field of view and far plane, waypoint
    * file, progress divisor, fuel rate, minimap image and waypoint tables. The divisor roughly
    * matches the track length, e.g. track 0's segment lengths sum to 1850 and 1850 / 19 is about
    * 97. Any index other than 0 to 3 leaves mapPath null.
    */
   private void loadLevel() {
      String mapPath = null;
      switch(selectedIndex) {
      case 0:
         cameraController.setPerspective(85.0F, 0.1F, 1000.0F);
         this.loadWayPoints("/Data_Music/Gen_WayPoint1.txt");
         this.checkpointDist = 19.0F;
         this.lapLength = 100.0F;
         mapPath = "/Images/7s_GameMap1.png";
         // Eight x,z waypoints match the eight waypointLens entries, so waypointIndex reaches 14
         // when lenIndex reaches the last entry.
         this.waypointsX = new int[]{325, 275, 326, 375, 150, 550, -25, 375, -25, -75, 150, -250, 326, -75, 325, 275};
         this.waypointLens = new int[]{0, 110, 235, 235, 450, 235, 235, 350};
         break;
      case 1:
         cameraController.setPerspective(85.0F, 0.1F, 1300.0F);
         this.loadWayPoints("Data_Music/Gen_WayPoint2.txt");
         this.checkpointDist = 26.0F;
         this.lapLength = 130.0F;
         mapPath = "/Images/7s_GameMap2.png";
         this.waypointIndex = 0;
         this.lenIndex = 1;
         this.waypointIndex = 0;
         this.lenIndex = 1;
         this.waypointsX = new int[]{-27, 175, -25, -375, 150, -550, 325, -375, 325, 375, 150, 550, -25, 375, -27, 175};
         this.waypointLens = new int[]{0, 550, 247, 247, 750, 247, 247, 200};
         break;
      case 2:
         cameraController.setPerspective(60.0F, 0.1F, 1550.0F);
         this.loadWayPoints("/Data_Music/Gen_WayPoint3.txt");
         this.checkpointDist = 33.0F;
         this.lapLength = 150.0F;
         mapPath = "/Images/7s_GameMap3.png";
         this.lenIndex = 1;
         this.waypointIndex = 0;
         this.waypointsX = new int[]{367, -450, 375, 550, 225, 700, 75, 550, 75, -550, 225, -700, 375, -550, 367, -450};
         this.waypointLens = new int[]{0, 1000, 393, 393, 1100, 393, 393, 100};
         break;
      case 3:
         cameraController.setPerspective(60.0F, 0.1F, 1950.0F);
         this.loadWayPoints("/Data_Music/Gen_WayPoint4.txt");
         mapPath = "/Images/7s_GameMap4.png";
         this.checkpointDist = 40.0F;
         this.lapLength = 200.0F;
         this.lenIndex = 1;
         this.waypointIndex = 0;
         // Track 3 has eleven waypoints and eleven length entries, against eight on the other
         // tracks.
         this.waypointsX = new int[]{372, 450, 375, 550, 263, 694, 95, 624, -454, -327, -462, -459, -364, -547, 186, -694, 315, -668, 375, -550, 372, 450};
         this.waypointLens = new int[]{0, 100, 196, 196, 1100, 196, 196, 570, 196, 196, 1000};
      }

      // A map image that fails to load is ignored, and gameMap keeps its previous value.
      try {
         this.gameMap = Image.createImage(mapPath);
      } catch (Exception e) {
      }

   }

   /**
    * Chooses one of five random ways to load the waypoint file into ModelLoader's three path
    * arrays, with different index arguments. It sets the hero's start X 5 units beside the first
    * value of one of those arrays. The sign of the 5 flips when selectedIndex is 1, e.g. in case 0
    * with frameC[0] = 120 the start is 125 on track 0 and 115 on track 1.
    */
   private void loadWayPoints(String path) {
      switch(this.random.nextInt(5)) {
      case 0:
         ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 0, 1, 2, 0);
         if (selectedIndex != 1) {
            this.startOffset = (float)(ModelLoader.frameC[0] + 5);
         } else {
            this.startOffset = (float)(ModelLoader.frameC[0] - 5);
         }
         break;
      case 1:
         ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 1, 2, 3, 0);
         if (selectedIndex == 1) {
            this.startOffset = (float)(ModelLoader.frameA[0] + 5);
         } else {
            this.startOffset = (float)(ModelLoader.frameA[0] - 5);
         }
         break;
      case 2:
         ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 0, 1, 3, 0);
         if (selectedIndex == 1) {
            this.startOffset = (float)(ModelLoader.frameB[0] - 5);
         } else {
            this.startOffset = (float)(ModelLoader.frameB[0] + 5);
         }
         break;
      case 3:
         ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 0, 2, 3, 0);
         if (selectedIndex == 1) {
            this.startOffset = (float)(ModelLoader.frameA[0] - 5);
         } else {
            this.startOffset = (float)(ModelLoader.frameA[0] + 5);
         }
         break;
      case 4:
         ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 2, 3, 1, 0);
         if (selectedIndex == 1) {
            this.startOffset = (float)(ModelLoader.frameC[0] + 5);
         } else {
            this.startOffset = (float)(ModelLoader.frameC[0] - 5);
         }
      }

   }

   /**
    * Handles key codes by current state. Within each key, the conditions are checked top to bottom
    * and the first match wins, so the same key can skip the intro, advance results, start a race,
    * open the pause menu or pick a pause entry.
    */
   public final void keyPressed(int key) {
      switch(key) {
      // Key -7 acts as confirm. Stage 7 (win screen) goes to stage 3, which update turns into
      // results. Results (subStage 7) go to the full standings (15), standings go to track
      // selection (16), and track selection starts a race.
      case -7:
         if (this.stage == 7) {
            this.mode = 2;
            this.stage = 3;
            return;
         } else if (this.stage == 0 && this.subStage == 7) {
            this.subStage = 15;
            this.mode = 2;
            MusicPlayer.release();
            MusicPlayer.currentTrack = 0;
            return;
         } else {
            // During intro subStages 1 to 4 this skips ahead to subStage 4, where update resets
            // the race and starts the pre-race camera.
            if (this.stage == 0 && this.subStage < 5) {
               this.subStage = 4;
               return;
            }
            if (this.subStage == 16) {
               // Turns the label id back into a track index: 62 gives 0, 77 gives 3.
               selectedIndex = (this.selectedDistance - 62) / 5;
               // A track is playable only if its 1-based number is within the profile's unlocked
               // count. A locked choice leaves everything unchanged.
               if (selectedIndex + 1 <= SaveStore.unlockedTracks[profileIndex]) {
                  raceScene.stage = 7;
                  MainCanvas.createLoadingScreen();
                  MainCanvas.loadingScreen.start();

                  // restart the race on the newly chosen track
                  try {
                     System.out.println("continue game:");
                     // loadLevel runs first because it refills the waypoint arrays and frame paths
                     // that the followers and startZ below depend on.
                     this.loadLevel();
                     this.passedFinish = false;
                     this.snapshot = null;
                     // Ends the track-selection stage shown by raceScene before the race is
                     // rebuilt.
                     raceScene.leaveStage(3);
                     System.gc();
                     loadingProgress = 10;
                     this.mode = 0;
                     RaceSceneSetup.applyTrackFencing();
                     RaceSceneSetup.buildScenery();
                     this.wipeX = 0;
                     this.wipeY = 0;
                     loadingProgress = 20;
                     raceSeconds = 0;
                     this.racePosition = 0;
                     this.pickBackground();
                     this.targetSpeed = 9.0F;
                     this.distanceAcc = 0.0F;
                     this.lenIndex = 1;
                     this.waypointIndex = 0;
                     this.progress = 0;
                     this.fuel = 100;
                     this.distanceCount = 0;
                     raceSeconds = 0;
                     this.elapsedMs = 0;
                     this.totalTime = 0.0D;
                     this.speed = 15.0F;
                     this.segmentLen = 0.0F;
                     this.distanceBase = 0.0F;
                     this.distanceTotal = 0.0F;
                     this.hitWall = false;
                     this.hitOpponentThree = false;
                     this.hitOpponentTwo = false;
                     this.hitOpponentOne = false;
                     this.racePosition = 0;
                     loadingProgress = 30;
                     loadingProgress = 40;
                     finishedCount = 0;

                     // Clears the finish table so the previous race's places and times do not leak
                     // into this one.
                     for(int racer = 0; racer < 4; ++racer) {
                        finishOrder[racer] = 0;
                        finishTimes[racer] = 0;
                     }

                     this.startZ = ModelLoader.frameA[1];
                     this.lapCount = 1;
                     this.whipMax = 12;
                     this.turboActive = false;
                     // Paths are reassigned because loadLevel has just reloaded the frame arrays.
                     // doorAnim is moved to frameA here, while the constructor gave it frameC.
                     this.doorAnim.setPath(ModelLoader.frameA);
                     this.opponentOne.setPath(ModelLoader.frameA);
                     this.opponentTwo.setPath(ModelLoader.frameB);
                     this.opponentThree.setPath(ModelLoader.frameC);
                     loadingProgress = 50;
                     this.playerAi.applyLayout(selectedIndex);
                     loadingProgress = 60;
                     this.randomRange = Math.abs(this.random.nextInt() % 5) + 1;
                     // The track model is reloaded for the new index. The racers are placed 10
                     // units apart, and subStage 4 makes the next update call resetRace.
                     this.trackModel = new SceneNode(ModelLoader.loadNode("/7s_Track" + (selectedIndex + 1) + ".m3g"));
                     if (selectedIndex == 0) {
                        this.racers[1].setPosition(60.0F, 0.0F, -10.0F);
                        this.racers[0].setPosition(60.0F, 0.0F, -20.0F);
                        this.racers[2].setPosition(60.0F, 0.0F, -30.0F);
                        this.racers[3].setPosition(60.0F, 0.0F, -40.0F);
                        this.stage = 0;
                        this.racers[0].frame = 0;
                        this.racers[1].frame = 0;
                        this.racers[2].frame = 0;
                        this.racers[3].frame = 0;
                        this.subStage = 4;
                     } else {
                        this.subStage = 4;
                        this.stage = 0;
                        this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
                        this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
                     }

                     loadingProgress = 73;
                     ScreenUtil.sound.play(2, -1);
                     lastTime = System.currentTimeMillis();
                  } catch (Exception e) {
                     return;
                  }
               }

               return;
            }

            // From the standings this opens track selection with the first track (label 62)
            // selected. It resets scrollY so the panel slides in again, and shows raceScene stage
            // 3.
            if (this.subStage == 15) {
               this.subStage = 16;
               this.mode = 3;
               this.selectedDistance = 62;
               this.menuFirst = 58;
               this.menuLast = 63;
               this.scrollY = this.screenHeight;

               try {
                  raceScene.stage = 3;
                  raceScene.enterStage();
                  return;
               } catch (Exception e) {
                  return;
               }
            }

            // Opening the pause menu. Rows are labels 135 to 137. subStage 20 matches no case in
            // update or render2D, so the race freezes while render2D draws the menu instead.
            if (this.stage == 1 && !this.menuOpen) {
               this.subMenuIndex = 0;
               this.menuFirst = 135;
               this.menuLast = 138;
               this.menuOpen = true;
               if (Derby.musicOn) {
                  MusicPlayer.stop();
               }

               this.stage = 0;
               this.subStage = 20;
               return;
            }

            // Pause menu rows: 0 restarts this track, 1 opens options, 2 quits. Quitting sets
            // subStage 17, which render2D handles by releasing the screen and switching scenes.
            if (this.menuOpen && this.subMode == 0) {
               switch(this.subMenuIndex) {
               case 0:
                  // The restart resets boosts, clock, fuel and speed. It then jumps to subStage 5,
                  // the camera pull-back before the countdown, so the intro is not replayed.
                  this.lapCount = 1;
                  this.whipMax = 12;
                  this.elapsedMs = 0;
                  this.mode = 0;
                  this.resetRace();
                  this.menuOpen = false;
                  if (Derby.musicOn) {
                     MusicPlayer.stop();
                  }

                  this.stage = 0;
                  this.subStage = 5;
                  this.carSpeed = 10.0F;
                  this.targetSpeed = 9.0F;
                  this.angle = 50.0F;
                  this.fuel = 100;
                  this.progress = 0;
                  this.speed = 15.0F;
                  this.boostTimer = 0.0F;
                  this.hitOpponentOne = false;
                  this.hitOpponentTwo = false;
                  this.hitOpponentThree = false;
                  this.hitWall = false;
                  this.racePosition = 0;
                  return;
               // Options reuse menuFirst and menuLast as toggles, where 0 means on and 1 means
               // off, seeded from the current music and vibration flags.
               case 1:
                  this.subMenuIndex = 0;
                  if (Derby.musicOn) {
                     this.menuFirst = 0;
                  } else {
                     this.menuFirst = 1;
                  }

                  if (Derby.vibrationEnabled) {
                     this.menuLast = 0;
                  } else {
                     this.menuLast = 1;
                  }

                  this.subMode = 1;
                  return;
               case 2:
                  this.stage = 0;
                  this.subStage = 17;
                  this.menuOpen = false;
                  break;
               }
            }
         }

         return;
      // Key -6 acts as back. From the pause list it resumes racing and music. From options it
      // returns to the pause list with the options row highlighted. From track selection it quits
      // through subStage 17.
      case -6:
         if (this.menuOpen && (this.subMode == 0 || this.subMode == 2)) {
            this.menuOpen = false;
            if (Derby.musicOn) {
               MusicPlayer.resume();
            }

            this.stage = 1;
            this.subMode = 0;
            return;
         } else if (this.menuOpen && this.subMode == 1) {
            this.stage = 0;
            this.subMode = 0;
            this.subMenuIndex = 1;
            this.menuFirst = 135;
            this.menuLast = 138;
            return;
         } else {
            if (this.subStage == 16) {
               this.subStage = 17;
               return;
            }

            return;
         }
      // Boost on key -5 or 53 (Canvas.KEY_NUM5). It works only while racing and not already
      // boosting, and each use adds 8 speed (capped at 30), 6 whip bar pixels and 8 seconds of
      // boostTimer. turboActive starts the boost animation, and a new boost is refused until
      // update clears it.
      case -5:
      case 53:
         if (this.lapCount <= 5 && !this.turboActive && this.stage == 1) {
            ++this.lapCount;
            this.whipMax += 6;
            this.boostTimer = 8.0F;
            this.speed += 8.0F;
            if (this.speed >= 30.0F) {
               this.speed = 30.0F;
            }

            this.turboActive = true;
            return;
         }

         return;
      // Key -4 moves forward through the four tracks, wrapping from 77 back to 62. It shows the
      // matching raceScene stage 3 to 6, e.g. 72 gives stage 5. In options it flips the
      // highlighted toggle.
      case -4:
         if (this.stage == 0 && this.subStage == 16) {
            this.selectedDistance += 5;
            if (this.selectedDistance > 77) {
               this.selectedDistance = 62;
            }

            this.menuLast = this.selectedDistance + 1;
            this.menuCursor = 0;
            raceScene.stage = 3 + (this.selectedDistance - 62) / 5;
            raceScene.enterStage();
            return;
         } else if (this.stage == 0 && this.menuOpen && this.subMode == 1) {
            if (this.subMenuIndex == 0) {
               ++this.menuFirst;
               if (this.menuFirst > 1) {
                  this.menuFirst = 0;
               }

               // The toggle value is applied at once to the shared flag. Switching vibration on
               // vibrates once.
               if (this.menuFirst == 0) {
                  Derby.musicOn = true;
               } else {
                  Derby.musicOn = false;
               }
            } else {
               ++this.menuLast;
               if (this.menuLast > 1) {
                  this.menuLast = 0;
               }

               if (this.menuLast == 0) {
                  Derby.vibrationEnabled = true;
                  Derby.vibrate();
               } else {
                  Derby.vibrationEnabled = false;
               }
            }

            return;
         } else {
            return;
         }
      // Key -3 moves backward through the tracks, wrapping from 62 to 77, or flips the highlighted
      // option.
      case -3:
         if (this.stage == 0 && this.subStage == 16) {
            this.selectedDistance -= 5;
            if (this.selectedDistance < 62) {
               this.selectedDistance = 77;
            }

            this.menuLast = this.selectedDistance + 1;
            this.menuCursor = 0;
            raceScene.stage = 3 + (this.selectedDistance - 62) / 5;
            raceScene.enterStage();
            return;
         } else if (this.stage == 0 && this.menuOpen && this.subMode == 1) {
            if (this.subMenuIndex == 0) {
               --this.menuFirst;
               if (this.menuFirst < 0) {
                  this.menuFirst = 1;
               }

               if (this.menuFirst == 0) {
                  Derby.musicOn = true;
               } else {
                  Derby.musicOn = false;
               }
            } else {
               --this.menuLast;
               if (this.menuLast < 0) {
                  this.menuLast = 1;
               }

               if (this.menuLast == 0) {
                  Derby.vibrationEnabled = true;
                  Derby.vibrate();
               } else {
                  Derby.vibrationEnabled = false;
               }
            }

            return;
         } else {
            return;
         }
      // Key -2 moves the pause-list row down with wrap from 2 to 0, switches between the two
      // option rows, or moves the track-menu cursor, which stops at 2.
      case -2:
         if (this.menuOpen && this.subMode == 0) {
            ++this.subMenuIndex;
            if (this.subMenuIndex > 2) {
               this.subMenuIndex = 0;
               return;
            }
         } else if (this.menuOpen && this.subMode == 1) {
            this.subMenuIndex = this.subMenuIndex == 0 ? 1 : 0;
            return;
         } else if (this.stage == 0 && this.subStage == 16) {
            ++this.menuCursor;
            if (this.menuCursor > 2) {
               this.menuCursor = 2;
               return;
            }
         }

         return;
      // Key -1 is the reverse: the row moves up with wrap from 0 to 2, and the track-menu cursor
      // stops at 0.
      case -1:
         if (this.menuOpen && this.subMode == 0) {
            --this.subMenuIndex;
            if (this.subMenuIndex < 0) {
               this.subMenuIndex = 2;
               return;
            }
         } else if (this.menuOpen && this.subMode == 1) {
            this.subMenuIndex = this.subMenuIndex == 0 ? 1 : 0;
            return;
         } else if (this.stage == 0 && this.subStage == 16) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = 0;
               return;
            }
         }

         return;
      }
   }

   /**
    * Advances one frame. keys is a bitmask of held inputs. frameDelta is elapsed milliseconds, as
    * the / 1000 conversions show. The branch taken depends on stage, and in stage 0 on subStage.
    */
   public final void update(int keys) {
      // carX and carZ are sampled before this frame's moves, so the camera aims at where playerCar
      // was at the start of the frame.
      this.carX = this.playerCar.getX();
      this.carZ = this.playerCar.getZ();
      if (this.stage == 1) {
         // Acceleration needs bit 1 or 64 held and fuel above 30. Otherwise bit 2 or 4096 brakes
         // by 0.5 per frame, down to 15.
         if ((keys & 1) == 0 && (keys & 64) == 0 || this.fuel <= 30 || this.stage == 0) {
            if (((keys & 2) != 0 || (keys & 4096) != 0) && this.stage != 0) {
               if (this.speed > 15.0F) {
                  this.speed -= 0.5F;
               } else {
                  this.speed = 15.0F;
               }

               heroSpeed = (int)this.speed;
            }
         } else {
            // While accelerating, speed rises by 1 per frame up to 30. If the wall flag from the
            // previous frame is set, it falls by 0.5 instead.
            if (this.speed < 30.0F && !this.hitOpponentOne) {
               ++this.speed;
            } else if (this.speed < 30.0F && this.hitOpponentOne) {
               this.speed -= 0.5F;
            } else if (this.fuel < 30 && this.speed > 15.0F) {
               this.speed -= 0.5F;
            }

            heroSpeed = (int)this.speed;
         }

         // Bits 4 or 256 steer left, and bits 8 or 1024 steer right only when left is not held.
         // The turn is frameDelta divided by a playerAi cap, so a longer frame turns further. Hero
         // and playerCar turn together so the camera keeps its angle.
         if ((keys & 4) == 0 && (keys & 256) == 0 || this.stage == 0) {
            if (((keys & 8) != 0 || (keys & 1024) != 0) && this.stage != 0) {
               this.racers[0].turnRight(frameDelta / this.playerAi.steerCap);
               this.playerCar.turnRight(frameDelta / this.playerAi.steerCap);
               this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
               this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
            }
         } else {
            this.racers[0].turnLeft(frameDelta / this.playerAi.velocityCap);
            this.playerCar.turnLeft(frameDelta / this.playerAi.velocityCap);
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         }

         // Camera height steps by 0.3 per frame: lowering stops once it is not above 3, raising
         // stops once it passes 30.
         if ((keys & 16384) != 0 && this.targetSpeed > 3.0F) {
            this.targetSpeed -= 0.3F;
         }

         if ((keys & 32768) != 0 && this.targetSpeed <= 30.0F) {
            this.targetSpeed += 0.3F;
         }

         // Bits 2048 and 8192 turn only playerCar, by 4 per frame, which swings the camera around
         // the hero without changing its course.
         if ((keys & 2048) != 0) {
            this.playerCar.turnRight(4.0F);
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         }

         if ((keys & 8192) != 0) {
            this.playerCar.turnLeft(4.0F);
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         }

         // Bit 128 moves the camera back by 1 per frame, up to 31. Bit 32 brings it closer, down
         // to 9.
         if ((keys & 128) != 0 && this.carSpeed <= 30.0F) {
            ++this.carSpeed;
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         } else if ((keys & 32) != 0 && this.carSpeed >= 10.0F) {
            --this.carSpeed;
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         }

         // animationEnd is read only when turbo is off, so the normal loop is frames 3001 to 3800.
         // Turbo instead advances the frame by elapsed milliseconds from at least 3800, and ends
         // once it passes 4500.
         int animationEnd = this.turboActive ? 4550 : 3800;
         if (this.turboActive) {
            this.racers[0].frame += frameDelta;
            if (this.racers[0].frame <= 3800) {
               this.racers[0].frame = 3800;
            } else if (this.racers[0].frame > 4500) {
               this.turboActive = false;
            }
         } else {
            this.racers[0].advanceLooping(3001, animationEnd);
         }

         // playerCar follows 5 units behind the hero, using elements 2 and 10 of the hero's
         // transform as its forward direction on the ground plane.
         this.playerCar.setPosition(this.racers[0].getX() - 5.0F * this.racers[0].getMatrixElement(2), 0.0F, this.racers[0].getZ() - 5.0F * this.racers[0].getMatrixElement(10));
         this.doorAnim.update();
         this.opponentOne.update();
         this.opponentTwo.update();
         this.opponentThree.update();
         // The camera sits carSpeed units from the car along playerCar's direction, targetSpeed
         // above the hero's height.
         cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + this.targetSpeed, this.carZ + this.offsetZ);
         cameraController.lookAt(this.carX, 0.0F, this.carZ);
         this.elapsedMs += frameDelta;
         raceSeconds = this.elapsedMs / 1000;
         // e.g. speed 20 with a 50 ms frame moves the hero 1 unit.
         float step = this.speed * (frameDelta / 1000.0F);
         this.racers[0].moveForward(step);
         this.totalTime += (double)frameDelta;
         float heroX = this.racers[0].getX();
         float heroZ = this.racers[0].getZ();
         // Distance actually moved, measured from the previous frame's position. resetRace seeds
         // lastX and lastZ with the start, so the first frame does not count a jump from the old
         // spot.
         float moved = (float)Math.sqrt((double)((heroX - this.lastX) * (heroX - this.lastX) + (heroZ - this.lastZ) * (heroZ - this.lastZ)));
         this.lastX = heroX;
         this.lastZ = heroZ;
         this.distanceAcc += moved;
         this.segmentDist += moved;
         // segmentDist only grows, so once it passes checkpointDist every frame re-rolls opponent
         // speeds until progress reaches 98. The first two get 28 plus 0 to randomRange - 1, the
         // third one less, e.g. 28 to 32 with a range of 5.
         if (this.progress < 98 && this.segmentDist > this.checkpointDist) {
            if (!this.opponentOne.finished) {
               this.opponentOne.speed = 28 + this.random.nextInt(this.randomRange);
            }

            if (!this.opponentTwo.finished) {
               this.opponentTwo.speed = 28 + this.random.nextInt(this.randomRange);
            }

            if (!this.opponentThree.finished) {
               this.opponentThree.speed = 27 + this.random.nextInt(this.randomRange);
            }
         }

         // Samples energy use after every 5 units of travel. distanceAcc / totalTime is units per
         // millisecond, so times 1000 and truncated gives whole units per second, capped at 30.
         if (this.distanceAcc >= 5.0F && this.progress <= 100) {
            this.avgSpeed = (float)((double)this.distanceAcc / this.totalTime);
            this.avgSpeed = (float)((int)(this.avgSpeed * 1000.0F));
            if (this.avgSpeed > 30.0F) {
               this.avgSpeed = 30.0F;
            }

            this.totalTime = 0.0D;
            this.distanceAcc = 0.0F;

            // energy use grows as e^(3.2 + 0.0065 * avgSpeed), summed as a Taylor series
            float exponent = (float)(3.2F + this.avgSpeed * 0.0065D);
            // Worked values: avgSpeed 0 gives e^3.2, about 24.5, which floors to 24 units.
            // avgSpeed 30 gives e^3.395, about 29.8, which floors to 29.
            float sum = 1.0F;
            float divisor = 1.0F;

            // Each pass adds the current term and then builds the next one, x^n / n!, from it. The
            // loop stops once a term is no larger than 0.01.
            for(float term = exponent; Math.abs(term) > 0.01F; term *= exponent / divisor) {
               sum += term;
               ++divisor;
            }

            // Each sample adds 24 to 29 units, and at most one fuel point is taken per sample. On
            // track 0, with lapLength 100, that is about one fuel point per four samples, or 20
            // units of travel.
            this.distanceCount += (int)Math.floor((double)sum);
            if ((float)this.distanceCount >= this.lapLength && this.fuel > 0) {
               --this.fuel;
               this.distanceCount = (int)((float)this.distanceCount - this.lapLength);
            }
         }

         // Ranks by planar distance to finishModel, which moves along frameC, and nearer counts as
         // ahead. The place is 4 minus the number of opponents the hero is nearer than, e.g.
         // nearer than two of them gives 2nd.
         float heroDist = distance(this.finishModel, this.racers[0]);
         float firstDist = distance(this.finishModel, this.racers[1]);
         float secondDist = distance(this.finishModel, this.racers[2]);
         float thirdDist = distance(this.finishModel, this.racers[3]);
         if (heroDist < firstDist && heroDist < secondDist && heroDist < thirdDist) {
            this.racePosition = 1;
         } else if (heroDist < firstDist && heroDist < secondDist || heroDist < secondDist && heroDist < thirdDist || heroDist < firstDist && heroDist < thirdDist) {
            this.racePosition = 2;
         } else if (heroDist < firstDist || heroDist < secondDist || heroDist < thirdDist) {
            this.racePosition = 3;
         } else {
            this.racePosition = 4;
         }

         // Under 30 fuel, speed drains 0.002 per millisecond while above 15. Otherwise an active
         // boost drains speed and boostTimer together at 0.001 per millisecond, taking back about
         // 8 speed over 8 seconds.
         if ((float)this.fuel >= 0.0F && this.fuel < 30 && this.speed > 15.0F) {
            this.speed -= (float)frameDelta * 0.002F;
         } else if (this.boostTimer >= 0.0F) {
            this.speed -= (float)frameDelta * 0.001F;
            this.boostTimer -= (float)frameDelta * 0.001F;
         }

         // Fuel of 1 or less before the finish is zeroed and pins speed to 15.
         if ((float)this.fuel <= 1.0F && this.progress < 100) {
            this.fuel = 0;
            this.speed = 15.0F;
         }

         // Track index 3 has its own wall checks. playerAi reports whether the hero hit a wall and
         // pushes each opponent back inside the track.
         if (selectedIndex == 3) {
            this.hitOpponentOne = this.playerAi.checkPlayerWallsTrackFour();
            this.playerAi.keepInsideTrackFour(this.racers[1]);
            this.playerAi.keepInsideTrackFour(this.racers[2]);
            this.playerAi.keepInsideTrackFour(this.racers[3]);
         } else {
            this.hitOpponentOne = this.playerAi.checkPlayerWalls();
            this.playerAi.keepInside(this.racers[1]);
            this.playerAi.keepInside(this.racers[2]);
            this.playerAi.keepInside(this.racers[3]);
         }

         // Hero collisions with each opponent set the flags below. Opponent-to-opponent collisions
         // are resolved too, but their results are not used.
         this.hitOpponentTwo = this.playerAi.collide(this.racers[0], this.racers[1]);
         this.hitOpponentThree = this.playerAi.collide(this.racers[0], this.racers[2]);
         this.hitWall = this.playerAi.collide(this.racers[0], this.racers[3]);
         this.playerAi.collide(this.racers[1], this.racers[2]);
         this.playerAi.collide(this.racers[1], this.racers[3]);
         this.playerAi.collide(this.racers[2], this.racers[3]);
         // Any contact costs 0.4 speed per frame, not below 15, and vibrates if vibration is on.
         if (this.hitOpponentOne || this.hitOpponentTwo || this.hitOpponentThree || this.hitWall) {
            this.speed -= 0.4F;
            if (this.speed <= 15.0F) {
               this.speed = 15.0F;
            }

            if (Derby.vibrationEnabled) {
               Derby.vibrate();
            }
         }

         this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
         this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         // The finish can only trigger once progress reaches 95, so starting on the line does not
         // count. Track 1 is crossed toward smaller Z, where the hero also starts unrotated.
         // passedFinish makes the crossing count once.
         if (this.progress >= 95) {
            boolean crossed;
            if (selectedIndex == 1) {
               crossed = this.carZ < this.startZ + 1.0F && !this.passedFinish;
            } else {
               crossed = this.carZ > this.startZ + 1.0F && !this.passedFinish;
            }

            if (crossed) {
               this.passedFinish = true;
               // The hero is recorded as code 4 in the next free finish slot, with the race clock
               // in seconds.
               finishOrder[finishedCount] = 4;
               finishTimes[finishedCount] = raceSeconds;
               ++finishedCount;
               MusicPlayer.release();
               // If this made finishedCount 1, the hero finished first: stage 4 spins playerCar
               // around the hero before the snapshot. Otherwise stage 2 starts coasting directly.
               if (finishedCount == 1) {
                  this.stage = 4;
                  this.carSpeed = 20.0F;
                  this.playerCar.resetRotation();
                  if (selectedIndex != 1) {
                     this.playerCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                  }

                  this.playerCar.setPosition(this.racers[0].getX() - 5.0F * this.racers[0].getMatrixElement(2), 0.0F, this.racers[0].getZ() - 5.0F * this.racers[0].getMatrixElement(10));
                  this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
                  this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
                  cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + 10.0F, this.carZ + this.offsetZ);
                  cameraController.lookAt(this.carX, 0.0F, this.carZ);
               } else {
                  this.stage = 2;
                  cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + 10.0F, this.carZ + this.offsetZ);
                  cameraController.lookAt(this.carX, 0.0F, this.carZ);
               }
            }
         }

         // Progress along waypoints: the segment length is the car's distance from the current
         // waypoint. Once it exceeds that waypoint's threshold, the threshold is banked and the
         // next waypoint pair is used. e.g. on track 0, after more than 110 units from (325, 275),
         // distanceBase becomes 110 and progress is 110 / 19 = 5.
         if (this.lenIndex < this.waypointLens.length) {
            try {
               this.segmentLen = (float)Math.sqrt((double)((this.carX - (float)this.waypointsX[this.waypointIndex]) * (this.carX - (float)this.waypointsX[this.waypointIndex]) + (this.carZ - (float)this.waypointsX[this.waypointIndex + 1]) * (this.carZ - (float)this.waypointsX[this.waypointIndex + 1])));
               this.distanceTotal = this.distanceBase + this.segmentLen;
               if (this.segmentLen > (float)this.waypointLens[this.lenIndex] && this.lenIndex < this.waypointLens.length) {
                  this.waypointIndex += 2;
                  this.distanceBase += (float)this.waypointLens[this.lenIndex];
                  this.distanceTotal = this.distanceBase;
                  ++this.lenIndex;
               }

               this.progress = (int)(this.distanceTotal / this.checkpointDist);
               // Returning here skips nothing, since the rest of this branch is the final return.
               // The catch absorbs an index past the end of the tables.
               return;
            } catch (Exception e) {
            }
         }

         return;
      } else if (this.stage == 0) {
         switch(this.subStage) {
         // Intro walk: all racers move forward frameDelta / 100 units and loop frames 0 to 1350.
         // The camera stays 20 units to the side. introTimer reaches 200 after about 2857 ms, and
         // after a 100 ms hold the orbit begins from -45.
         case 1:
            if (this.introTimer > 200.0F) {
               this.modeTicks += frameDelta;
               if (this.modeTicks >= 100) {
                  this.introTimer = -45.0F;
                  this.subStage = 2;
                  this.modeTicks = 0;
                  this.targetSpeed = 0.0F;
                  this.playerCar.rotate(-45.0F, 0.0F, 1.0F, 0.0F);
               }

               return;
            }

            float walkStep = (float)frameDelta / 100.0F;

            for(int racer = 0; racer < 4; ++racer) {
               this.racers[racer].moveForward(walkStep);
               this.racers[racer].advanceLooping(0, 1350);
            }

            this.playerCar.setPosition(this.racers[0].getX(), this.racers[0].getY() + 8.0F, this.racers[0].getZ());
            cameraController.setTranslation(this.carX + 20.0F, 7.0F, this.carZ);
            cameraController.lookAt(this.carX, -5.0F, this.carZ);
            this.introTimer += (float)frameDelta * 0.07F;
            return;
         // Intro orbit: playerCar turns 0.07 per millisecond around the hero while the camera
         // rises by 0.001 per millisecond. introTimer goes from -45 to 135 in about 2571 ms, then
         // the racers are lined up 10 units apart.
         case 2:
            if (this.introTimer > 135.0F) {
               this.modeTicks += frameDelta;
               if (this.modeTicks >= 100) {
                  this.introTimer = 0.0F;
                  this.subStage = 3;
                  this.racers[1].setPosition(60.0F, 0.0F, -10.0F);
                  this.racers[0].setPosition(60.0F, 0.0F, -20.0F);
                  this.racers[2].setPosition(60.0F, 0.0F, -30.0F);
                  this.racers[3].setPosition(60.0F, 0.0F, -40.0F);
                  this.modeTicks = 0;
               }

               return;
            }

            float circleStep = (float)frameDelta / 100.0F;

            for(int racer = 0; racer < 4; ++racer) {
               this.racers[racer].moveForward(circleStep);
               this.racers[racer].advanceLooping(0, 1350);
            }

            this.playerCar.setPosition(this.racers[0].getX(), this.racers[0].getY() + 8.0F, this.racers[0].getZ());
            this.playerCar.rotate((float)frameDelta * 0.07F, 0.0F, 1.0F, 0.0F);
            cameraController.setTranslation(this.carX + this.carSpeed * this.playerCar.getMatrixElement(2), 7.0F + this.targetSpeed, this.carZ + this.carSpeed * this.playerCar.getMatrixElement(10));
            cameraController.lookAt(this.carX, 0.0F, this.carZ);
            this.introTimer += (float)frameDelta * 0.07F;
            this.targetSpeed += (float)frameDelta * 0.001F;
            return;
         // Intro approach: the camera starts 80 units behind in Z and rises to 10 as introTimer
         // goes from 0 to 100 at 0.03 per millisecond, about 3333 ms.
         case 3:
            if (this.introTimer > 100.0F) {
               this.modeTicks += frameDelta;
               if (this.modeTicks >= 100) {
                  this.introTimer = 0.0F;
                  this.subStage = 4;
                  this.modeTicks = 0;
               }

               return;
            }

            float approachStep = (float)frameDelta / 120.0F;

            for(int racer = 0; racer < 4; ++racer) {
               this.racers[racer].moveForward(approachStep);
               this.racers[racer].advanceLooping(0, 1350);
            }

            this.playerCar.setPosition(this.racers[0].getX(), this.racers[0].getY() + 8.0F, this.racers[0].getZ());
            cameraController.setTranslation(this.carX - 7.0F, 0.1F * this.introTimer, this.carZ - 80.0F + this.introTimer);
            cameraController.lookAt(this.carX, 1.0F, this.carZ);
            this.introTimer += (float)frameDelta * 0.03F;
            return;
         // resetRace places everything at the start. Staggered animation frames keep the four
         // racers from moving in step while they wait.
         case 4:
            this.resetRace();
            this.racers[0].frame = 1351;
            this.racers[1].frame = 1451;
            this.racers[2].frame = 1301;
            this.racers[3].frame = 1371;
            this.subStage = 5;
            this.carSpeed = 8.0F;
            this.angle = 50.0F;
            return;
         // Camera pull-back: the distance grows from 8 to 30 at 0.03 per millisecond, about 733
         // ms. The Z side is mirrored on track 1 because that track runs the other way.
         case 5:
            for(int racer = 0; racer < 4; ++racer) {
               this.racers[racer].advanceLooping(1351, 3000);
            }

            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
            if (selectedIndex == 1) {
               this.offsetZ = -this.offsetZ;
            }

            cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + this.targetSpeed, this.carZ + this.offsetZ);
            this.carSpeed += (float)frameDelta * 0.03F;
            if (this.carSpeed > 30.0F) {
               this.subStage = 6;
               this.carSpeed = 30.0F;
               this.angle = 50.0F;
            }

            cameraController.lookAt(this.carX, 0.0F, this.carZ);
            return;
         // Camera orbit in radians: angle goes from 50 to 53.3 at 0.003 per millisecond, about
         // 1100 ms, then the countdown starts with angle reused as a millisecond counter.
         case 6:
            this.angle += (float)frameDelta * 0.003F;
            if (selectedIndex == 1) {
               cameraController.setTranslation(this.carX - this.carSpeed * (float)Math.sin((double)this.angle), 10.0F, this.carZ - this.carSpeed * (float)Math.cos((double)this.angle));
            } else {
               cameraController.setTranslation(this.carX + this.carSpeed * (float)Math.sin((double)this.angle), 10.0F, this.carZ + this.carSpeed * (float)Math.cos((double)this.angle));
            }

            cameraController.lookAt(this.carX, 0.0F, this.carZ);
            if (this.angle > 53.3F) {
               this.angle = 0.0F;
               this.subStage = 8;
               this.rivalCar.frame = 0;
               this.frameImage = this.countdown1;
            }
            break;
         // Result and menu states hand their per-frame work to raceScene.
         case 7:
         case 15:
         case 16:
            raceScene.updateStage();
            return;
         // Countdown: 3 is shown below 500 ms, 2 below 1000 ms, then 1 until 2100 ms. After that
         // playerCar turns to face along the track, except on track 1.
         case 8:
            if (this.angle < 2100.0F) {
               this.angle += (float)frameDelta;

               for(int racer = 0; racer < 4; ++racer) {
                  this.racers[racer].advanceLooping(1351, 3000);
               }

               this.frameImage = this.angle < 1000.0F ? (this.angle < 500.0F ? this.countdown3 : this.countdown2) : this.countdown1;
               return;
            }

            this.subStage = 9;
            if (selectedIndex != 1) {
               this.playerCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            }
            break;
         // Camera closes in from 30 to 16 units at 0.03 per millisecond, about 467 ms, using
         // setPosition instead of setTranslation.
         case 9:
            if (this.carSpeed > 16.0F) {
               this.carSpeed -= (float)frameDelta * 0.03F;
               this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
               this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
               cameraController.setPosition(this.carX + this.offsetX, 10.0F, this.carZ + this.offsetZ);
               cameraController.lookAt(this.carX, 0.0F, this.carZ);
               return;
            }

            this.subStage = 10;
            return;
         // Holds until modeTimer reaches 45 at 0.25 per millisecond, about 180 ms. Then the race
         // starts in stage 1, with staggered racing frames and the hero's last child shown.
         case 10:
            if (this.modeTimer < 45) {
               this.modeTimer = (int)((float)this.modeTimer + (float)frameDelta * 0.25F);
               return;
            }

            this.stage = 1;
            this.mode = 1;
            this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
            this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
            this.racers[0].frame = 3001;
            this.racers[1].frame = 3051;
            this.racers[2].frame = 3101;
            this.racers[3].frame = 3075;
            this.racers[0].setPartVisible(3, this.racers[0].children.length - 1, true);
            if (Derby.musicOn) {
               MusicPlayer.resume();
            }
         }
      } else if (this.stage == 4) {
         this.playerCar.rotate(3.0F, 0.0F, 1.0F, 0.0F);
         this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
         this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + 10.0F, this.carZ + this.offsetZ);
         cameraController.lookAt(this.carX, 0.0F, this.carZ);
         this.spinAngle += 3.0F;
         if (this.spinAngle >= 235.0F) {
            this.stage = 5;
            this.snapshotReady = true;
         }
      } else if (this.stage == 5) {
         this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
         this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
         cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + 10.0F, this.carZ + this.offsetZ);
         cameraController.lookAt(this.carX, 0.0F, this.carZ);
         this.stage = 6;
      } else if (this.stage == 2) {
         if (this.speed > 0.0F) {
            this.speed -= 0.3F;
            this.racers[0].advanceLooping(3001, 3800);
            if (finishOrder[0] == 4) {
               this.playerCar.rotate(3.0F, 0.0F, 1.0F, 0.0F);
               this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
               this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
               cameraController.setTranslation(this.carX + this.offsetX, this.racers[0].getY() + 10.0F, this.carZ + this.offsetZ);
               cameraController.lookAt(this.carX, 0.0F, this.carZ);
               if (this.spinAngle < 360.0F) {
                  this.spinAngle += 2.0F;
               }
            } else {
               cameraController.lookAt(this.carX, 0.0F, this.carZ);
            }
         } else {
            this.speed = 0.0F;
            this.racers[0].advanceLooping(1351, 3000);
         }

         // Results are built once four finishes are recorded, or once the hero and all three
         // followers report finished. Codes 1 to 4 become labels 30, 35, 40 and 45.
         if (finishedCount >= 4 || this.passedFinish && this.opponentOne.finished && this.opponentTwo.finished && this.opponentThree.finished) {
            this.bestTimes = new int[4];
            int swappedLabel = 0;
            int heroSlot = 0;

            for(int racer = 0; racer < 4; ++racer) {
               this.bestTimes[racer] = (finishOrder[racer] - 1) * 5 + 30;
            }

            // the racer flagged with 4 takes the score label; whoever held it gets that racer's old label
            for(int racer = 0; racer < 4; ++racer) {
               // e.g. score 1 makes the hero's label 35. An opponent holding code 2, also 35, then
               // takes 45, the label the hero's code 4 produced, so no two slots show the same
               // name.
               if (finishOrder[racer] == 4) {
                  swappedLabel = this.bestTimes[racer];
                  heroSlot = racer;
                  this.bestTimes[racer] = score * 5 + 30;
               }
            }

            for(int racer = 0; racer < 4; ++racer) {
               if (racer != heroSlot && this.bestTimes[racer] == score * 5 + 30) {
                  this.bestTimes[racer] = swappedLabel;
               }
            }

            // The finish line moves out of the way and part 4 is hidden. resetRace puts both back.
            this.finishLine.setPosition(420.0F, -2.0F, 275.0F);
            this.finishLine.setPartVisible(4, 0, false);
            // A win shows the stage-7 screen with today's date. Otherwise results open on the next
            // frame through stage 3.
            if (finishOrder[0] == 4) {
               this.stage = 7;
               this.mode = 4;
               this.clock = Calendar.getInstance();
            } else {
               this.stage = 3;
            }
         }

         // Racers and the clock keep running while coasting, so the remaining opponents can still
         // finish.
         float step = this.speed * ((float)frameDelta / 1000.0F);
         this.racers[0].moveForward(step);
         this.playerCar.setPosition(this.racers[0].getX(), 0.0F, this.racers[0].getZ());
         this.doorAnim.update();
         this.opponentOne.update();
         this.opponentTwo.update();
         this.opponentThree.update();
         this.elapsedMs += frameDelta;
         raceSeconds = this.elapsedMs / 1000;
      } else if (this.stage == 3) {
         raceScene.stage = 1;
         raceScene.enterStage();
         this.subStage = 7;
         this.stage = 0;
         this.mode = 2;
         ScreenUtil.sound.play(3, -1);
         if (finishOrder[0] != 4) {
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, racerSkins[finishOrder[0]]);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 1, racerSkins[finishOrder[0]]);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 2, racerSkins[finishOrder[0]]);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 3, racerSkins[finishOrder[0]]);
         } else {
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 2, capColor);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 1, sleevesColor);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 3, cursorIndex);
            ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, score);
            // A win pays by track (800, 1500, 2000 or 3000), capped at 999999, and is saved.
            switch(selectedIndex) {
            case 0:
               SaveStore.balances[profileIndex] += 800;
               break;
            case 1:
               SaveStore.balances[profileIndex] += 1500;
               break;
            case 2:
               SaveStore.balances[profileIndex] += 2000;
               break;
            case 3:
               SaveStore.balances[profileIndex] += 3000;
            }

            if (SaveStore.balances[profileIndex] >= 999999) {
               SaveStore.balances[profileIndex] = 999999;
            }

            Derby.loader.saveEntry(profileIndex);
            Derby.loader.loadAll();
            // Winning the highest unlocked track unlocks the next, e.g. 2 unlocked and a win on
            // index 1 gives 3. The count stops at 4, and the profile is saved again.
            if (selectedIndex == SaveStore.unlockedTracks[profileIndex] - 1) {
               SaveStore.unlockedTracks[profileIndex] += 1;
            }

            if (SaveStore.unlockedTracks[profileIndex] > 4) {
               SaveStore.unlockedTracks[profileIndex] = 4;
            }

            Derby.loader.saveEntry(profileIndex);
            Derby.loader.loadAll();
         }

         if (Derby.musicOn) {
            MusicPlayer.resume();
         }
      }

   }

   /**
    * Draws the 3D scene. Normally it goes straight to the screen. While snapshotReady, it first
    * blits the previous backBuffer to the screen and then renders into backBuffer. The first call
    * only sets initialized. Any exception skips the rest of the 3D pass, including releaseTarget.
    */
   public final void render3D() {
      try {
         if (this.snapshotReady) {
            graphics.drawImage(this.backBuffer, 0, 0, 0);
            graphics3D.bindTarget(this.backGraphics);
         } else {
            graphics3D.bindTarget(graphics);
         }

         graphics3D.clear(background);
         if (initialized) {
            // Pre-race scene: track, racers, finish line, and the barricade pair drawn with
            // modeTimer, mirrored except on track 1.
            if (this.mode == 0) {
               switch(selectedIndex) {
               case 0:
                  this.trackModel.renderQuad(150, 150);
                  break;
               case 1:
                  this.trackModel.renderQuad(150, 0);
                  break;
               case 2:
                  this.trackModel.renderQuad(225, 0);
                  break;
               case 3:
                  this.trackModel.render();
               }

               RaceSceneSetup.trackModel.render();

               for(int racer = 0; racer < 4; ++racer) {
                  this.racers[racer].animateChildren();
               }

               this.finishLine.render();
               boolean mirrored = selectedIndex != 1;
               this.stageCar.renderPair(this.rivalCar.getX(), mirrored, this.modeTimer);
               RaceSceneSetup.sceneGroup.renderChildren();
               this.rivalCar.render();
            } else if (this.mode == 1) {
               switch(selectedIndex) {
               case 0:
                  this.trackModel.renderQuad(150, 150);
                  break;
               case 1:
                  this.trackModel.renderQuad(150, 0);
                  break;
               case 2:
                  this.trackModel.renderQuad(225, 0);
                  break;
               case 3:
                  this.trackModel.render();
               }

               RaceSceneSetup.trackModel.render();

               for(int racer = 0; racer < 4; ++racer) {
                  this.racers[racer].animateChildren();
               }

               this.finishLine.render();
               RaceSceneSetup.sceneGroup.renderChildren();
            } else if (this.mode == 2) {
               if (this.subStage == 7 || this.subStage == 15) {
                  raceScene.renderStage();
               }

               RaceSceneSetup.trackModel.render();
               this.finishLine.render();
            } else if (this.mode == 3 && this.subStage == 16) {
               raceScene.renderStage();
            }
         } else {
            initialized = true;
         }

         graphics3D.releaseTarget();
      } catch (Exception e) {
      }

      // After the stage-5 render, crops the centre of backBuffer, half the width and half the
      // height, e.g. 120x160 at (60, 80) on a 240x320 screen. snapshotReady is then cleared so
      // later frames draw to the screen again.
      if (this.stage == 5 && this.snapshot == null) {
         try {
            this.snapshot = Image.createImage(this.backBuffer, this.screenWidth >> 2, this.screenHeight >> 2, this.screenWidth >> 1, this.screenHeight >> 1, 0);
         } catch (Exception e) {
         }

         this.snapshotReady = false;
      }

      // Corner wipe: four anchor images, drawn plain, mirrored, rotated 270 and rotated 180
      // (Sprite transforms 0, 2, 6 and 3), move inward 2 pixels per frame around the snapshot.
      // When wipeY reaches a quarter of the height, e.g. 40 frames on a 320-pixel screen, coasting
      // starts at speed 15.
      if (this.stage == 6) {
         graphics.setColor(16711680);
         if (this.wipeX < this.screenWidth >> 2) {
            this.wipeX += 2;
         }

         if (this.wipeY < this.screenHeight >> 2) {
            this.wipeY += 2;
         } else {
            this.stage = 2;
            this.speed = 15.0F;
         }

         graphics.drawImage(this.anchorImage, this.wipeX - 15, this.wipeY - 15, 0);
         graphics.drawRegion(this.anchorImage, 0, 0, this.anchorImage.getWidth(), this.anchorImage.getHeight(), 2, this.screenWidth - this.wipeX - 15, this.wipeY - 15, 0);
         graphics.drawRegion(this.anchorImage, 0, 0, this.anchorImage.getWidth(), this.anchorImage.getHeight(), 6, this.wipeX - 15, this.screenHeight - this.wipeY - 15, 0);
         graphics.drawRegion(this.anchorImage, 0, 0, this.anchorImage.getWidth(), this.anchorImage.getHeight(), 3, this.screenWidth - this.wipeX - 15, this.screenHeight - this.wipeY - 15, 0);
         graphics.drawImage(this.snapshot, this.screenWidth >> 2, this.screenHeight >> 2, 0);
         graphics.setColor(99, 38, 37);
         graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(163) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(163) + 1, 15);
         font.drawSequence(163, (this.screenWidth >> 1) - (font.measureSequence(163) >> 1), this.screenHeight >> 3);
      } else {
         if (this.stage == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Calendar fields 5, 2 and 1 are day of month, month and year. Months count from 0,
            // hence the + 1.
            int day = this.clock.get(5);
            int month = this.clock.get(2) + 1;
            int year = this.clock.get(1);
            font.drawDate(day, month, year, this.screenWidth - 5, this.screenHeight >> 3);
            font.drawSequence(150, (this.screenWidth >> 1) - (font.measureSequence(150) >> 1), this.screenHeight >> 5);
            font.drawSequence(this.bestTimes[0], 1, this.screenHeight - (this.screenHeight >> 3) - 17);
            font.drawSequence(151, font.measureSequence(this.bestTimes[0]) + 3, this.screenHeight - (this.screenHeight >> 3));
            graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
            graphics.drawImage(this.snapshot, this.screenWidth >> 2, this.screenHeight >> 2, 0);
         }

      }
   }

   /**
    * Draws the 2D layer over the 3D frame. An open menu takes priority, then the racing HUD in
    * stage 1, then the stage-0 screens chosen by subStage.
    */
   public final void render2D() {
      if (this.menuOpen) {
         graphics.drawImage(raceScene.upStrip, 0, 0, 0);
         graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);
         graphics.drawRegion(raceScene.arrowsImage, 7, 0, 8, 17, 0, this.screenWidth >> 1, this.screenHeight - raceScene.arrowsImage.getHeight(), 0);
         switch(this.subMode) {
         case 0:
         case 2:
            int label = this.menuFirst;

            // One row per label from menuFirst up to menuLast, excluded. Rows are screenHeight /
            // 16 apart starting at H/2 - H/8 - H/32, e.g. 110, 130 and 150 on a 320-pixel screen.
            for(int row = 0; label < this.menuLast; ++row) {
               if (this.subMenuIndex == row) {
                  graphics.setColor(41, 15, 14);
                  graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(label) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + row * (this.screenHeight >> 4) + 3, font.measureSequence(label) + 1, 11);
                  graphics.setColor(255, 230, 117);
                  graphics.drawRect((this.screenWidth >> 1) - (font.measureSequence(label) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + row * (this.screenHeight >> 4) + 3, font.measureSequence(label) + 2, 12);
                  font.drawSequence(label, (this.screenWidth >> 1) - (font.measureSequence(label) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + row * (this.screenHeight >> 4));
               } else {
                  font.drawSequence(label, (this.screenWidth >>> 1) - (font.measureSequence(label) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + row * (this.screenHeight >> 4));
               }

               ++label;
            }

            graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
            graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
            return;
         // Options page: labels 7 and 8 name the rows. Each value shows label 9 or 10 for toggle 0
         // or 1, and the highlight box is sized to the selected row's name.
         case 1:
            int top = (this.screenHeight >> 1) - 30;
            graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
            graphics.setColor(99, 38, 37);
            graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(13) >> 1), (this.screenHeight >> 3) + 3, font.measureSequence(13) + 2, 15);
            font.drawSequence(13, (this.screenWidth >> 1) - (font.measureSequence(13) >> 1), this.screenHeight >> 3);
            int highlightY;
            if (this.subMenuIndex == 0) {
               highlightY = top;
            } else {
               highlightY = top + 30;
            }

            graphics.setColor(41, 15, 14);
            graphics.fillRoundRect((this.screenWidth >> 4) - 2, highlightY + 3, font.measureSequence(this.subMenuIndex + 7) + 3, 12, 10, 10);
            graphics.setColor(255, 230, 117);
            graphics.drawRoundRect((this.screenWidth >> 4) - 2, highlightY + 3, font.measureSequence(this.subMenuIndex + 7) + 3, 12, 10, 10);
            font.drawSequence(7, this.screenWidth >> 4, top);
            font.drawSequence(8, this.screenWidth >> 4, top + 30);
            font.drawSequence(this.menuFirst + 9, (this.screenWidth >> 1) + (this.screenWidth >> 2), top);
            font.drawSequence(this.menuLast + 9, (this.screenWidth >> 1) + (this.screenWidth >> 2), top + 30);
            graphics.drawRegion(raceScene.arrowsImage, 0, 5, 6, 8, 0, (this.screenWidth >> 1) + (this.screenWidth >> 2) - 8, highlightY + 5, 0);
            graphics.drawRegion(raceScene.arrowsImage, 15, 5, 6, 8, 0, (this.screenWidth >> 1) + (this.screenWidth >> 2) + font.measureSequence(10) + 2, highlightY + 5, 0);
         }
      } else if (this.stage == 1) {
         // The rank icon is a 13-pixel-wide cell of rankImage, picked by place, e.g. 3rd uses x =
         // 26.
         graphics.drawImage(this.posStrip, this.screenWidth - (this.timeIcon.getWidth() + this.posStrip.getWidth()), 0, 0);
         if (this.racePosition != 0) {
            graphics.drawRegion(this.rankImage, (this.racePosition - 1) * 13, 0, 13, 14, 0, this.screenWidth - this.timeIcon.getWidth() - 17, 2, 0);
         }

         graphics.drawImage(this.downStrip, 0, this.screenHeight - 40, 0);
         graphics.drawImage(this.backStrip, 0, this.screenHeight - this.backStrip.getHeight(), 0);
         graphics.drawImage(this.energyLabel, 0, this.screenHeight - this.energyLabel.getHeight(), 0);
         graphics.drawImage(this.emptyRect, this.energyLabel.getWidth(), this.screenHeight + (this.screenHeight >> 6) - this.energyLabel.getHeight(), 0);
         graphics.drawImage(this.emptyRect, this.energyLabel.getWidth(), this.screenHeight + (this.screenHeight >> 6) - (this.energyLabel.getHeight() >> 1), 0);
         // Progress and fuel are drawn as pixel widths of the same fill image, so 100 fuel shows
         // 100 pixels.
         graphics.drawRegion(this.energyFill, 0, 0, this.progress, 8, 0, this.energyLabel.getWidth(), this.screenHeight + (this.screenHeight >> 6) - (this.energyLabel.getHeight() >> 1), 0);
         graphics.drawRegion(this.energyFill, 0, 0, this.fuel, 8, 0, this.energyLabel.getWidth(), this.screenHeight + (this.screenHeight >> 6) - this.energyLabel.getHeight(), 0);
         graphics.drawImage(this.whipIcon, this.screenWidth - this.whipIcon.getWidth(), this.screenHeight - this.whipIcon.getHeight(), 0);
         graphics.drawRegion(this.whipFill, 0, 0, this.whipMax, 14, 0, this.screenWidth - this.whipIcon.getWidth(), this.screenHeight - this.whipIcon.getHeight(), 0);
         graphics.drawImage(this.speedIcon, this.screenWidth - this.speedIcon.getWidth(), this.screenHeight - this.whipIcon.getHeight() - this.speedIcon.getHeight(), 0);
         // The speed bar is speed + 20 pixels wide, e.g. 35 to 50 pixels across the usual 15 to 30
         // range.
         graphics.drawRegion(this.speedFill, 0, 0, (int)(this.speed + 20.0F), 22, 0, this.screenWidth - this.speedIcon.getWidth(), this.screenHeight - this.whipIcon.getHeight() - this.speedIcon.getHeight(), 0);
         graphics.drawImage(this.gameMap, -22, -31, 0);
         graphics.setColor(0, 0, 0);
         // World to minimap: x maps to (x + 1100) / 25 - 24 and z to (z + 1550) / 25 - 32, over a
         // map drawn at (-22, -31). e.g. (325, 275) lands at (33, 41). The hero is drawn last so
         // its dot stays on top.
         graphics.fillRect((int)((this.racers[1].getX() + 1100.0F) / 25.0F) - 24, (int)((this.racers[1].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
         graphics.setColor(255, 0, 0);
         graphics.fillRect((int)((this.racers[2].getX() + 1100.0F) / 25.0F) - 24, (int)((this.racers[2].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
         graphics.setColor(0, 0, 255);
         graphics.fillRect((int)((this.racers[3].getX() + 1100.0F) / 25.0F) - 24, (int)((this.racers[3].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
         graphics.setColor(255, 0, 0);
         graphics.fillRect((int)((this.racers[0].getX() + 1100.0F) / 25.0F) - 24, (int)((this.racers[0].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
         graphics.drawImage(this.timeIcon, this.screenWidth - this.timeIcon.getWidth(), 0, 0);
         // raceSeconds is split into minutes and seconds, right-aligned 4 pixels from the edge.
         font.drawTime(raceSeconds / 60, raceSeconds % 60, this.screenWidth - 4, 0);
         graphics.setColor(93, 53, 51);
         graphics.fillRect(-2, this.screenHeight - this.backStrip.getHeight() - this.downStrip.getHeight() - 10, this.screenWidth + 2, 13);
         graphics.setColor(255, 254, 187);
         graphics.drawRect(-2, this.screenHeight - this.backStrip.getHeight() - this.downStrip.getHeight() - 10, this.screenWidth + 2, 13);
         font.drawScrolling(153, font.measureSequence(153), this.screenHeight - this.backStrip.getHeight() - this.downStrip.getHeight() - 12);
      } else if (this.stage == 0) {
         switch(this.subStage) {
         // The skip hint matches key -7, which skips intro subStages 1 to 4.
         case 1:
         case 2:
         case 3:
         case 4:
            graphics.drawImage(skipImage, this.screenWidth - 22, this.screenHeight - 16, 0);
            return;
         case 5:
         case 6:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            return;
         // Results summary: winner label, winner time, and the track's label at selectedIndex * 5
         // + 65.
         case 7:
            graphics.drawImage(raceScene.upStrip, 0, 0, 0);
            graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - 20, 0);
            graphics.drawRegion(backgroundImage, 0, 0, this.screenWidth, 70, 0, 0, this.screenHeight - 90, 0);
            graphics.setColor(99, 38, 37);
            graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(155) >> 1), 28, font.measureSequence(155) + 2, 16);
            font.drawSequence(155, (this.screenWidth >> 1) - (font.measureSequence(155) >> 1) + 1, 26);
            font.drawSequence(124, 4, this.screenHeight - 86);
            font.drawSequence(126, 4, this.screenHeight - 66);
            font.drawSequence(60, 4, this.screenHeight - 46);
            font.drawSequence(this.bestTimes[0], this.screenWidth - font.measureSequence(this.bestTimes[0]) - 5, this.screenHeight - 86);
            font.drawTime(finishTimes[0] / 60, finishTimes[0] % 60, this.screenWidth - 5, this.screenHeight - 66);
            font.drawSequence(selectedIndex * 5 + 65, this.screenWidth - font.measureSequence(selectedIndex * 5 + 65) - 5, this.screenHeight - 46);
            graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
            return;
         case 8:
            if (this.frameImage != null) {
               graphics.drawImage(this.frameImage, (this.screenWidth >> 1) - (this.frameImage.getWidth() >> 1), (this.screenHeight >> 1) - (this.frameImage.getHeight() >> 1), 0);
               return;
            }

            return;
         // Standings: four rows 17 pixels apart, from screenHeight - 91 to screenHeight - 40, each
         // with a name label, place number and finish time.
         case 15:
            graphics.drawImage(raceScene.upStrip, 0, 0, 0);
            graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - 20, 0);
            graphics.drawRegion(backgroundImage, 0, 0, this.screenWidth, 86, 0, 0, this.screenHeight - 106, 0);
            graphics.setColor(255, 230, 117);
            graphics.drawLine(0, this.screenHeight - 89, this.screenWidth, this.screenHeight - 89);
            graphics.setColor(99, 38, 37);
            graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(156) >> 1), 28, font.measureSequence(156) + 2, 16);
            font.drawSequence(156, (this.screenWidth >> 1) - (font.measureSequence(156) >> 1), 27);
            font.drawSequence(124, 4, this.screenHeight - 106);
            font.drawSequence(125, this.screenWidth - 30 - font.measureSequence(126) - font.measureSequence(125), this.screenHeight - 106);
            font.drawSequence(126, this.screenWidth - 4 - font.measureSequence(126), this.screenHeight - 106);
            graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);

            for(int place = 0; place < 4; ++place) {
               font.drawSequence(this.bestTimes[place], 4, this.screenHeight - (108 - (place + 1) * 17));
               font.drawInteger(place + 1, (this.screenWidth >> 1) + (this.screenWidth >> 3), this.screenHeight - (108 - (place + 1) * 17));
               font.drawTime(finishTimes[place] / 60, finishTimes[place] % 60, this.screenWidth - (this.screenWidth >> 4), this.screenHeight - (108 - (place + 1) * 17));
            }

            return;
         // Track selection: the title wraps if it is wider than the screen. The panel slides up
         // from scrollY before the selected track's label and the two pairs of description labels
         // are drawn.
         case 16:
            graphics.drawImage(raceScene.upStrip, 0, 0, 0);
            graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - 20, 0);
            if (font.measureSequence(56) < this.screenWidth) {
               graphics.setColor(99, 38, 37);
               graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(56) >> 1) - 1, 24, font.measureSequence(56) + 1, 15);
               font.drawSequence(56, (this.screenWidth >> 1) - (font.measureSequence(56) >> 1), 22);
            } else {
               graphics.setColor(99, 38, 37);
               graphics.fillRect(1, 24, this.screenWidth - 1, 30);
               font.drawWrapped(56, 4, 22);
            }

            graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
            if (this.scrollY >= this.screenHeight - 56) {
               this.scrollY -= 10;
            } else {
               graphics.drawRegion(backgroundImage, 0, 0, this.screenWidth, 62, 0, 0, this.scrollY - 22, 0);
               graphics.drawImage(this.profileImage, 0, this.scrollY - 20, 0);
               graphics.setColor(41, 15, 14);
               graphics.fillRoundRect(24, this.scrollY - 17 + 3, font.measureSequence(this.selectedDistance) + 2, 12, 10, 10);
               graphics.setColor(255, 230, 117);
               graphics.drawRoundRect(24, this.scrollY - 17 + 3, font.measureSequence(this.selectedDistance) + 2, 12, 10, 10);
               font.drawSequence(this.selectedDistance, 26, this.scrollY - 17);
            }

            graphics.drawRect(5, this.scrollY, this.screenWidth - 10, 34);
            font.drawSequence(this.menuFirst + this.menuCursor, 10, this.scrollY);
            font.drawSequence(this.menuFirst + this.menuCursor + 1, 10, this.scrollY + 17);
            font.drawSequence(this.menuLast + this.menuCursor, (this.screenWidth >> 1) + 20, this.scrollY);
            font.drawSequence(this.menuLast + this.menuCursor + 1, (this.screenWidth >> 1) + 20, this.scrollY + 17);
            graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
            graphics.drawImage(raceScene.arrowsImage, (this.screenWidth >> 1) - (raceScene.arrowsImage.getWidth() >> 1), this.screenHeight - raceScene.arrowsImage.getHeight(), 0);
            graphics.drawRect((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, this.screenWidth >> 2 << 1, this.screenHeight - 133);
            // A lock icon is shown over locked tracks, using the same unlocked-count test
            // keyPressed uses before starting a race.
            if ((this.selectedDistance - 62) / 5 + 1 > SaveStore.unlockedTracks[profileIndex]) {
               // Because + binds tighter than >>, this evaluates as (screenHeight - 43) >> 1, e.g.
               // 138 on a 320-pixel screen.
               int centerY = 45 + (45 + (this.screenHeight - 133)) >> 1;
               graphics.drawImage(raceScene.lockImage, (this.screenWidth >> 1) - (raceScene.lockImage.getWidth() >> 1), centerY - (raceScene.lockImage.getHeight() >> 1), 0);
               return;
            }
            break;
         // Quit: frees this screen's resources, ends the raceScene stage, then shows the loading
         // screen and switches to scene 1. This screen must not be updated or drawn afterward.
         case 17:
            this.release();
            raceScene.leaveStage(3);
            System.gc();
            MainCanvas.createLoadingScreen();
            MainCanvas.loadingScreen.start();
            MainCanvas.setScene(1);
         }

      }
   }

   /**
    * Puts every racer, counter and prop back to the start line for the current track. Opponent
    * followers get segment ranges 0-8, 9-17 and 18-27. The hero faces the other way except on
    * track 1 and starts at (startOffset, 0, frameA[1]). lastX and lastZ are seeded so distance
    * tracking starts from zero.
    */
   private void resetRace() {
      this.doorAnim.setSegment(0, 0);
      this.opponentOne.setSegment(0, 8);
      this.opponentTwo.setSegment(9, 17);
      this.opponentThree.setSegment(18, 27);
      this.racers[0].setPartVisible(3, this.racers[0].children.length - 1, false);
      this.racers[0].resetRotation();
      if (selectedIndex != 1) {
         this.racers[0].rotate(180.0F, 0.0F, 1.0F, 0.0F);
      }

      this.racers[0].setPosition(this.startOffset, 0.0F, ModelLoader.frameA[1]);
      this.playerCar.resetRotation();
      this.playerCar.setPosition(this.racers[0].getX(), 0.0F, this.racers[0].getZ());
      this.lastX = this.racers[0].getX();
      this.lastZ = this.racers[0].getZ();
      this.carSpeed = 10.0F;
      this.targetSpeed = 9.0F;
      finishedCount = 0;
      this.offsetX = this.carSpeed * this.playerCar.getMatrixElement(2);
      this.offsetZ = this.carSpeed * this.playerCar.getMatrixElement(10);
      // Sets subStage 4, but every caller overwrites it with 5 right after.
      this.subStage = 4;
      this.passedFinish = false;
      this.segmentLen = 0.0F;
      this.distanceBase = 0.0F;
      this.distanceTotal = 0.0F;
      this.waypointIndex = 0;
      this.lenIndex = 1;
      this.fuel = 100;
      this.progress = 0;
      this.distanceTotal = 0.0F;
      raceSeconds = 0;
      this.spinAngle = 0.0F;
      this.startZ = ModelLoader.frameA[1];
      this.turboActive = false;
      this.stageCar.resetRotation();
      this.rivalCar.resetRotation();
      this.finishLine.resetRotation();
      this.modeTimer = 0;
      // The barricade pair is placed at each track's start. Track 1 rotates the finish line
      // instead of the barricades, and the finish line then takes the barricade's X and Z.
      switch(selectedIndex) {
      case 0:
         this.stageCar.setPosition(325.0F, 5.0F, 275.0F);
         this.stageCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.rivalCar.setPosition(325.0F, 5.0F, 275.0F);
         this.rivalCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         break;
      case 1:
         this.stageCar.setPosition(-25.0F, 5.0F, 175.0F);
         this.rivalCar.setPosition(-25.0F, 5.0F, 175.0F);
         this.finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         break;
      case 2:
         this.stageCar.setPosition(375.0F, 5.0F, -450.0F);
         this.stageCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.rivalCar.setPosition(375.0F, 5.0F, -450.0F);
         this.rivalCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         break;
      case 3:
         this.stageCar.setPosition(375.0F, 5.0F, 450.0F);
         this.stageCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.rivalCar.setPosition(375.0F, 5.0F, 450.0F);
         this.rivalCar.rotate(180.0F, 0.0F, 1.0F, 0.0F);
      }

      this.finishLine.setPartVisible(4, 0, true);
      this.finishLine.setPosition(this.stageCar.getX(), 0.0F, this.stageCar.getZ());
   }

   /**
    * Drops references to models, images and followers, and clears the static finishOrder table.
    * After this, update and render would dereference nulls, so it must be the last call on this
    * screen.
    */
   public final void release() {
      this.sceneGroup = null;
      this.finishLine = null;
      this.snapshot = null;
      this.opponentOne = null;
      this.opponentTwo = null;
      this.opponentThree = null;
      this.playerCar = null;
      this.doorAnim = null;
      this.finishModel = null;
      this.stageCar = null;
      this.racers[0] = null;
      this.racers[1] = null;
      this.racers[2] = null;
      this.racers[3] = null;
      finishOrder = null;
      this.assets.clearModels();
      this.assets = null;
      this.backGraphics = null;
      this.backBuffer = null;
      this.timeIcon = null;
      this.downStrip = null;
      this.energyLabel = null;
      this.speedIcon = null;
      this.speedFill = null;
      this.whipIcon = null;
      this.whipFill = null;
      this.energyFill = null;
      this.backStrip = null;
      this.emptyRect = null;
      this.gameMap = null;
      this.rankImage = null;
      MusicPlayer.release();
      MusicPlayer.currentTrack = 0;
   }

   /**
    * Planar distance on the X/Z ground plane, ignoring height, e.g. (0,0) to (3,4) gives 5.
    */
   private static float distance(SceneNode from, SceneNode to) {
      float fromX = from.getX();
      float fromZ = from.getZ();
      float toX = to.getX();
      float toZ = to.getZ();
      return (float)Math.sqrt((double)((fromX - toX) * (fromX - toX) + (fromZ - toZ) * (fromZ - toZ)));
   }
}
