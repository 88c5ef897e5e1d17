/*
 * Runs a betting race scene. The constructor loads the chosen track, its camera waypoints and four
 * racers with path followers. In phase 0, update drives a script: intro camera sweeps, a
 * countdown, finish replays and then results. In phase 1 it runs the live race with AI boundaries,
 * collisions and camera modes. keyPressed moves animStep, phase, menuOpen and menuSub between
 * these stages, settles the bet against finishOrder and toggles sound and vibration. render3D
 * picks its draw set from raceState, and render2D draws the overlays for the current animStep,
 * leaving the scene at step 12.
 */
import javax.microedition.lcdui.Image;

public final class RaceScene2 extends BaseScreen {
	private int screenHeight;
	private int screenWidth;

	/** Shared scene group; its last child gets a random floor texture. */
	private SceneNode world;

	/** Entries 0-3 come from RaceSceneSetup; entry 0 carries the pointer and particles. */
	private SceneNode[] racers = new SceneNode[4];

	/**
	 * Set to the winner's follower once all four finish; its recorded length bounds each replay
	 * step.
	 */
	private PathFollower activeRacer;
	/**
	 * Rises by 9 per frame after the countdown, from 0 to 45, and is passed to the start gate
	 * render.
	 */
	private int timer;
	private PathFollower racer2Anim;
	private PathFollower racer3Anim;
	private PathFollower racer4Anim;

	/** Camera waypoints of the current track, three coordinates each. */
	private int[] waypoints;
	/**
	 * Offset of the current camera point's x within waypoints; it only starts at 0 and grows by 3,
	 * so it always points at the start of a triple.
	 */
	private int waypointIndex;
	/**
	 * Set when the hero's follower reaches a checkpoint and cleared only when camera mode 0 jumps
	 * to the new waypoint, so a jump stays pending while another mode is active.
	 */
	private static boolean followWaypoint;
	private Image mapImage;

	/**
	 * carZ and carX hold the position of racers[cameraIndex], refreshed at the top of each update
	 * and used as the camera target and the red minimap dot.
	 */
	private float carZ;
	private float carX;

	/** Cursor index within current menu options. */
	private int menuCursor;

	private boolean menuOpen;

	/**
	 * Acts as a reference point: it is placed at the finish line before the replays, the camera
	 * aims at it and its matrix gives the camera offsets.
	 */
	private SceneNode doorModel;
	private PathFollower racer1Anim;
	private PathFollower doorAnim;
	/**
	 * Start gate pair taken from RaceSceneSetup; it is drawn only while raceState is 1.
	 */
	private SceneNode startPoint;

	/** 0 while the scripted steps or the menu run, 1 while the race is live. */
	private int phase;
	/**
	 * Script step: 0-4 intro, 5-6 countdown, 7-9 replays, 13 handover to results, 10 results
	 * table, 11 odds table, 12 exit. A value of 35 matches no update case, which parks the script
	 * while the pause menu is open.
	 */
	private int animStep;
	/**
	 * Which of racers 0-3 the camera and red minimap dot follow; keys 52 and 54 cycle it with
	 * wrap-around.
	 */
	private int cameraIndex;

	/** 0 follows the waypoints, 1-6 use fixed offsets from the followed car. */
	private int cameraMode = 0;
	private SceneNode trackModel;
	private SceneNode startPointShadow;

	private Image countdownImage1;
	private Image countdownImage2;
	private Image countdownImage3;
	/**
	 * Set to null to hide the countdown digit.
	 */
	private Image currentCountdownImage;

	private SceneNode finishLine;
	private SceneNode trackFloor;
	private PlayerAi playerAi;

	private RaceSceneSetup assets;
	/**
	 * Selects render3D's draw set: 0 is the track only, 1 adds the start gate, 2 is the results
	 * stage.
	 */
	private int raceState;

	/**
	 * Countdown clock, summed from frameDelta in step 6; the digit changes at 500 and 1000, and
	 * the gate phase begins at 2100.
	 */
	private int elapsed;

	/**
	 * 0 is the pause menu, 1 the sound and vibration settings; 2 is handled like 0 wherever it is
	 * tested.
	 */
	private int menuSub;
	/**
	 * In stepCamera this is both the sweep amount left and the field of view applied each frame.
	 */
	private float moveRemaining;
	/**
	 * Accumulates frameDelta while stepCamera waits between a finished sweep and its jump.
	 */
	private float moveTimer;

	// Option value for Derby.musicOn (0 = on); also the first menu string id while the pause menu shows.
	private int soundOption = 147;

	// Option value for Derby.vibrationEnabled (0 = on); also the end menu string id while the pause menu shows.
	private int musicOption = 147;
	/**
	 * Payout from the last resolved bet, shown on the odds screen; it is 0 when the bet lost.
	 */
	private float bonus = 0.0F;
	/**
	 * Field-of-view value changed by keys 35 and 42 in steps of 5 and kept between 12 and 42.
	 * Starting from 37, one press of 35 reaches 42, and five presses of 42 reach 12.
	 */
	private int cameraDistance = 37;

	public RaceScene2() {
		screenHeight = ScreenUtil.screenHeight;

		screenWidth = ScreenUtil.screenWidth;

		assets = new RaceSceneSetup();
		RaceSceneSetup.applyTrackFencing();

		// Progress rises at fixed checkpoints, 10 up to 73, as the loading advances.
		loadingProgress = 10;
		assets.setupPlayers();

		loadingProgress = 20;
		RaceSceneSetup.buildScenery();

		finishOrder = new int[4];
		// Any exception in these load steps is caught and ignored, and the rest of the block is
		// then skipped.
		try {
			background.setColor(11049338);
			mapImage = Image.createImage("/7s_GameMap.png");

			world = RaceSceneSetup.sceneGroup;

			// The file name is built from selectedIndex + 1; for example, index 2 loads
			// /7s_Track3.m3g.
			trackModel = new SceneNode(ModelLoader.loadNode(new StringBuffer().append("/7s_Track").append(selectedIndex + 1).append(".m3g").toString()));

			// Each track uses a field of view of 37 and its own far plane, 1500 up to 3000. It
			// also loads its waypoint file and defines its camera points.
			switch (selectedIndex) {
				case 0 :
					cameraController.setPerspective(37.0F, 0.1F, 1500.0F);
					loadWaypointFile("/Data_Music/Gen_WayPoint1.txt");

					waypointIndex = 0;
					// Nine x,y,z triples, so the valid waypointIndex values here are 0 to 24. The
					// other tracks have 13, 15 and 18 triples.
					waypoints = new int[]{
						370, 14, 305,
						150, 25, 375,
						-70, 6, 285,
						15, 6, 140,
						-70, 6, 15,
						150, 25, -75,
						370, 6, 15,
						285, 6, 138,
						375, 6, 275};

					break;
				case 1 :
					cameraController.setPerspective(37.0F, 0.1F, 2000.0F);
					loadWaypointFile("/Data_Music/Gen_WayPoint2.txt");

					waypointIndex = 0;
					waypoints = new int[]{
						-90, 6, 115,
						18, 6, 0,
						-75, 10, -150,
						20, 15, -300,
						150, 20, -375,
						275, 16, -300,
						375, 10, -150,
						280, 6, 0,
						365, 6, 115,
						360, 6, 310,
						150, 10, 375,
						-60, 6, 310,
						-75, 6, 175};
					break;
				case 2 :
					cameraController.setPerspective(37.0F, 0.1F, 2250.0F);
					loadWaypointFile("/Data_Music/Gen_WayPoint3.txt");

					waypointIndex = 0;
					waypoints = new int[]{
						325, 6, -420,
						415, 10, -215,
						305, 6, 0,
						415, 10, 215,
						325, 10, 450,
						225, 4, 730,
						125, 10, 450,
						35, 10, 215,
						145, 6, 0,
						35, 10, -215,
						125, 6, -440,
						225, 4, -730,
						405, 8, -400,
						410, 6, -450,
						375, 8, -355};
					break;
				case 3 :
					cameraController.setPerspective(37.0F, 0.1F, 3000.0F);
					waypointIndex = 0;
					loadWaypointFile("/Data_Music/Gen_WayPoint4.txt");

					waypoints = new int[]{
						415, 6, 495,
						230, 15, 590,
						-20, 6, 500,
						-20, 6, 350,
						-200, 6, 205,
						-200, 6, -10,
						-435, 6, -210,
						-425, 6, -445,
						-340, 6, -595,
						-105, 6, -575,
						110, 15, -710,
						275, 6, -615,
						335, 6, -410,
						430, 6, -175,
						290, 15, 0,
						430, 6, 175,
						335, 6, 400,
						425, 7, 445};
					break;
			}
			racers[0] = assets.heroPlayer;
			// Only racers[0] gets the pointer and particle models as extra children.
			racers[0].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
			racers[0].addChild(ModelLoader.loadNode("/Models/7s_Particles.m3g"));
			racers[1] = assets.opponentPlayer;
			racers[2] = assets.opponentTwo;
			racers[3] = assets.opponentThree;
			// All four racers are turned 180 degrees about Y and start at animation frame 0.
			for (int i = 0; i < 4; i++) {
				racers[i].rotate(180.0F, 0.0F, 1.0F, 0.0F);
				racers[i].frame = 0;
			}
			playerAi = new PlayerAi(racers, null);

			playerAi.applyLayout(selectedIndex);

			loadingProgress = 30;
			// Follower ids 104, 109, 114 and 119 step by 5. finishOrder holds these ids, so (id -
			// 104) / 5 maps each back to racer 0-3; for example, 114 gives 2.
			racer1Anim = new PathFollower(racers[0], ModelLoader.frameD, 104);

			racer2Anim = new PathFollower(racers[1], ModelLoader.frameA, 109);
			racer3Anim = new PathFollower(racers[2], ModelLoader.frameB, 114);
			racer4Anim = new PathFollower(racers[3], ModelLoader.frameC, 119);

			loadingProgress = 40;
			startPoint = RaceSceneSetup.barricadeLeft;
			startPointShadow = RaceSceneSetup.barricadeRight;
			finishLine = new SceneNode(ModelLoader.loadNode("/Models/7s_FinishLine.m3g"));
			doorModel = new SceneNode(ModelLoader.loadNode("/7s_Door.m3g"));
			doorAnim = new PathFollower(doorModel, ModelLoader.frameC, 10);

			loadingProgress = 50;
			// One random choice from 0-3 picks both the floor texture slot (8-11) on the scene
			// group's last child and the matching background colour.
			int floorMat = ScreenUtil.random.nextInt(4);
			ModelLoader.setTextureFromArray(world.getChild(world.children.length - 1, 0), 0, floorMat + 8);
			switch (floorMat) {
				case 0 :
					background.setColor(1787775);

					break;
				case 1 :
					background.setColor(3239907);

					break;
				case 2 :
					background.setColor(682679);

					break;
				case 3 :
					background.setColor(2170394);

					break;
			}
			countdownImage1 = Image.createImage("/7s_1.png");
			countdownImage2 = Image.createImage("/7s_2.png");
			countdownImage3 = Image.createImage("/7s_3.png");
			currentCountdownImage = countdownImage1;

		} catch (Exception ex) {
		}
		loadingProgress = 68;
		phase = 0;
		animStep = 0;
		ScreenUtil.sound.play(1, -1);
		// The camera starts at the track's first waypoint, aimed at the hero racer.
		cameraController.setTranslation(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
		cameraController.lookAt(racers[0].getX(), 0.0F, racers[0].getZ());
		loadingProgress = 73;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Loads the track's waypoint file through ModelLoader.loadFrames with one of five fixed index
	 * sets. The set is chosen uniformly at random each time a scene is built.
	 */
	private void loadWaypointFile(String path) {
		int layoutVariant = ScreenUtil.random.nextInt(5);
		switch (layoutVariant) {
			case 0 :
				ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 0, 1, 2, 3);

				return;
			case 1 :
				ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 1, 2, 3, 4);

				return;
			case 2 :
				ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 2, 3, 4, 5);

				return;
			case 3 :
				ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 3, 4, 2, 1);

				return;
			case 4 :
				ModelLoader.loadFrames(this.getClass().getResourceAsStream(path), 2, 1, 4, 3);
				return;
		}
	}

	/**
	 * What each key does depends on phase, menuOpen, menuSub and animStep together, not on any
	 * single mode flag.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			// Confirms or advances the script; during the live race with no menu open, it opens
			// the pause menu instead.
			case -7 :
				if (phase == 0 || menuOpen) {
					// This branch is taken unless the top level of the pause menu is showing, and
					// it advances the script.
					if (phase == 1 || !menuOpen || menuSub != 0) {
						// Pressing during intro steps 0-3 skips straight to the countdown at step
						// 5; step 4 is not skippable here.
						if (phase == 0 && animStep < 4) {
							animStep = 5;
						} else if (animStep == 10) {
							bonus = 0.0F;
							byte betResolved = 0;
							// Bet type 0 wins only if the chosen racer finished first, 1 if it
							// finished first or second, and 2 if it finished in the top three.
							// cursorIndex holds the racer index plus 4, so a cursor of 6 matches
							// finisher id 114.
							switch (betType) {
								case 0 :
									if (((finishOrder[0] - 104) / 5) + 4 == cursorIndex) {
										// The payout functions take the racer number 1-4 and the
										// stake.
										bonus = odds.winPayout(((finishOrder[0] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else {
										bonus = 0.0F;
										betResolved = 0;
									}
								break;
								case 1 :
									if (((finishOrder[0] - 104) / 5) + 4 == cursorIndex) {
										bonus = odds.placePayout(((finishOrder[0] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else if (((finishOrder[1] - 104) / 5) + 4 == cursorIndex) {
										bonus = odds.placePayout(((finishOrder[1] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else {
										bonus = 0.0F;
										betResolved = 0;
									}
								break;
								case 2 :
									if (((finishOrder[0] - 104) / 5) + 4 == cursorIndex) {
										bonus = odds.showPayout(((finishOrder[0] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else if (((finishOrder[1] - 104) / 5) + 4 == cursorIndex) {
										bonus = odds.showPayout(((finishOrder[1] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else if (((finishOrder[2] - 104) / 5) + 4 == cursorIndex) {
										bonus = odds.showPayout(((finishOrder[2] - 104) / 5) + 1, stake);
										betResolved = 1;
									} else {
										bonus = 0.0F;
										betResolved = 0;
									}
								break;
							}
							// On a win, the balance gains the stake plus the integer part of
							// bonus, the profile is saved and the store is reloaded. On a loss,
							// the balance is left alone.
							if (betResolved == 1) {
								Derby.loader.loadAll();
								SaveStore.balances[profileIndex] = SaveStore.balances[profileIndex] + stake + (int) bonus;

								Derby.loader.saveEntry(profileIndex);
								Derby.loader.loadAll();

							}
							animStep = 11;
						} else if (animStep == 11) {
							animStep = 12;

						}
						break;
					}
					// Pause menu choices: 0 restarts from the countdown, 1 opens settings, 2
					// leaves through step 12.
					switch (menuCursor) {
						case 0 :
							menuCursor = 0;
							resetRace();
							menuOpen = false;
							animStep = 5;
							phase = 0;
							break;
						case 1 :
							menuCursor = 0;

							// These overwrite the string-id range 135-138 that the menu drawing
							// uses, so leaving settings must restore it.
							if (Derby.musicOn == true) {
								soundOption = 0;
							} else {
								soundOption = 1;
							}
							if (Derby.vibrationEnabled == true) {
								musicOption = 0;
							} else {
								musicOption = 1;
							}
							menuSub = 1;
							break;
						case 2 :
							phase = 0;
							animStep = 12;
							menuOpen = false;
							break;
					}
				} else {
					// Opening the menu stores string ids 135 to 138 for its three rows and stops
					// the music. Because phase is 0 and animStep 35 matches no update case, both
					// the race and the script freeze until the menu closes.
					menuCursor = 0;
					menuOpen = true;

					if (Derby.musicOn == true) {
						MusicPlayer.stop();
					}
					soundOption = 135;
					musicOption = 138;
					phase = 0;
					animStep = 35;
				}
			break;
			case -5 :
				break;
			// From the pause menu, this resumes the race in phase 1. From settings, it returns to
			// the pause menu with the cursor on the settings row and the string range restored.
			case -6 :
				if (menuOpen && (menuSub == 0 || menuSub == 2)) {
					menuOpen = false;
					if (Derby.musicOn == true) {
						MusicPlayer.resume();
					}
					phase = 1;
					menuSub = 0;
				} else if (menuOpen && menuSub == 1) {
					phase = 0;
					menuSub = 0;
					menuCursor = 1;
					soundOption = 135;
					musicOption = 138;
				}
			break;
			// In settings only rows 0 and 1 exist, so down selects row 1. Otherwise the cursor
			// wraps through 0-2.
			case -2 :
				if (menuOpen && menuSub == 1) {
					menuCursor = 1;
				} else if (menuOpen) {
					menuCursor++;
					if (menuCursor > 2) {
						menuCursor = 0;
					}
				}
			break;
			// Both options hold only 0 or 1, so a decrement and an increment each flip the value.
			// Turning vibration on also vibrates once immediately.
			case -3 :
				if (menuOpen && phase == 0 && menuSub == 1) {
					if (menuCursor == 0) {
						soundOption--;
						if (soundOption < 0) {
							soundOption = 1;
						}
						if (soundOption == 0) {
							Derby.musicOn = true;
						} else {
							Derby.musicOn = false;
						}
					} else {
						musicOption--;
						if (musicOption < 0) {
							musicOption = 1;
						}
						if (musicOption == 0) {
							Derby.vibrationEnabled = true;
							Derby.vibrate();
						} else {
							Derby.vibrationEnabled = false;
						}
					}
				}
			break;
			case -4 :
				if (menuOpen && phase == 0 && menuSub == 1) {
					if (menuCursor == 0) {
						soundOption++;
						if (soundOption > 1) {
							soundOption = 0;
						}
						if (soundOption == 0) {
							Derby.musicOn = true;
						} else {
							Derby.musicOn = false;
						}
					} else {
						musicOption++;
						if (musicOption > 1) {
							musicOption = 0;
						}
						if (musicOption == 0) {
							Derby.vibrationEnabled = true;
							Derby.vibrate();
						} else {
							Derby.vibrationEnabled = false;
						}
					}
				}
			break;
			case -1 :
				if (menuOpen && menuSub == 1) {
					menuCursor = 0;
				} else if (menuOpen) {
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = 2;
					}
				}
			break;
			case 35 :
				// Zoom applies only in waypoint camera mode; stepping to a fixed mode resets the
				// field of view to 37.
				if (cameraMode == 0 || cameraMode == 7) {
					if (cameraDistance < 42) {
						cameraController.setFieldOfView(cameraDistance += 5);
					}
				}
			break;
			case 42 :
				if (cameraMode == 0 || cameraMode == 7) {
					if (cameraDistance > 12) {
						cameraController.setFieldOfView(cameraDistance -= 5);
					}
				}
			break;
			case 48 :
				break;
			// Moves forward through camera modes 0-6, wrapping from 6 to 0. A fixed mode resets
			// the field of view, while wrapping to mode 0 keeps the current one.
			case 50 :
				cameraMode++;
				if (cameraMode == 7) {
					cameraMode = 0;
					break;
				}
				if (cameraMode != 0) {
					cameraController.setFieldOfView(37.0F);
				}
			break;
			case 52 :
				if (cameraIndex < 3) {
					cameraIndex++;
					break;
				}
				cameraIndex = 0;
			break;
			case 54 :
				if (cameraIndex > 0) {
					cameraIndex--;
					break;
				}
				cameraIndex = 3;
			break;
			case 55 :
				break;
			case 56 :
				// The same cycle backwards, wrapping from 0 to 6.
				cameraMode--;
				if (cameraMode < 0) {
					cameraMode = 6;
					break;
				}
				if (cameraMode != 0) {
					cameraController.setFieldOfView(37.0F);
				}
			break;
			case 57 :
				break;
		}
	}

	/**
	 * Called once per frame; it reads the followed racer's position first so that every branch
	 * below uses this frame's value.
	 */
	public final void update(int keys) {
		carX = racers[cameraIndex].getX();
		carZ = racers[cameraIndex].getZ();
		if (phase == 0) {
			switch (animStep) {
				case 0 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					// Tracks 0 and 1 share one start grid; tracks 2 and 3 use the same grid 50
					// units further along x.
					if (selectedIndex == 0 || selectedIndex == 1) {
						racers[3].setPosition(325.0F, 0.0F, 225.0F);
						racers[2].setPosition(335.0F, 0.0F, 250.0F);
						racers[1].setPosition(315.0F, 0.0F, 275.0F);
						racers[0].setPosition(320.0F, 0.0F, 300.0F);
						cameraController.setPosition(550.0F, 20.0F, 275.0F);

					} else {
						racers[3].setPosition(375.0F, 0.0F, 225.0F);
						racers[2].setPosition(385.0F, 0.0F, 250.0F);
						racers[1].setPosition(365.0F, 0.0F, 275.0F);
						racers[0].setPosition(370.0F, 0.0F, 300.0F);
						cameraController.setPosition(550.0F, 20.0F, 275.0F);

					}
					cameraController.lookAt(racers[0].getX(), 0.0F, racers[0].getZ());
					animStep = 1;
					currentCountdownImage = null;
					// Starts the first sweep from the same 37 field of view the track was set up
					// with.
					moveRemaining = 37.0F;
				break;
				case 1 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					// Each sweep ends by jumping the camera to the given point and field of view
					// before the next step; step 4 ends on waypoint 0.
					stepCamera(0, 175, 70, 450, 60, 1, 500, 2);
				break;
				case 2 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					stepCamera(1, 175, 50, 50, 60, 2, 600, 3);
				break;
				case 3 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					stepCamera(2, 305, 20, 450, 60, 2, 600, 4);

				break;
				case 4 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					stepCamera(3, waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2], 37, 2, 600, 5);
				break;
				case 5 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					// Setting raceState to 1 makes render3D draw the start gate during the
					// countdown.
					raceState = 1;
					animStep = 6;
					currentCountdownImage = countdownImage3;
					resetRace();

					elapsed = 0;
					waypointIndex = 0;
					carX = racers[0].getX();

					carZ = racers[0].getZ();
					cameraController.setFieldOfView(37.0F);
					cameraController.setPosition(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
					cameraController.lookAt(carX, 0.0F, carZ);
				break;
				case 6 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					if (elapsed < 2100) {
						elapsed += frameDelta;
						racers[0].advanceLooping(1351, 3000);
						racers[1].advanceLooping(1351, 3000);
						racers[2].advanceLooping(1351, 3000);
						racers[3].advanceLooping(1351, 3000);
						// For example, elapsed 300 shows image 3, 700 shows image 2 and 1200 shows
						// image 1.
						currentCountdownImage = elapsed < 1000 ? (elapsed < 500 ? countdownImage3 : countdownImage2) : countdownImage1;
					} else if (timer < 45) {
						timer += 9;
					} else {
						// Each racer jumps to its own starting frame, and the race begins in phase
						// 1 on the next update.
						racers[0].frame = 3001;
						racers[1].frame = 3071;
						racers[2].frame = 3201;
						racers[3].frame = 3301;
						currentCountdownImage = null;
						if (Derby.musicOn == true) {
							MusicPlayer.resume();
						}
						phase = 1;
					}
				break;
				case 7 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					// First replay: all four recordings play back together until the winner's
					// recording runs out.
					if (activeRacer.drawIndex < activeRacer.recorded.length) {
						cameraController.lookAt(doorModel.getX(), 3.0F, doorModel.getZ());
						racer1Anim.drawRecorded();
						racer2Anim.drawRecorded();
						racer3Anim.drawRecorded();
						racer4Anim.drawRecorded();
						for (int q = 0; q < 4; q++) {
							racers[q].advanceLooping(3000, 3800);
						}
					} else {
						// Rewinds the recordings so the next pass replays from the start.
						racer1Anim.drawIndex = 0;
						racer2Anim.drawIndex = 0;
						racer3Anim.drawIndex = 0;
						racer4Anim.drawIndex = 0;
						animStep = 8;
						// Rotations are reset before doorModel's matrix is read, so the offset
						// uses elements 0 and 8 of the reset transform. Track 1 flips the sign of
						// the z offset.
						cameraController.resetMatrix();
						doorModel.resetRotation();
						doorModel.setPosition(finishLine.getX(), 0.0F, finishLine.getZ());
						if (selectedIndex == 1) {
							cameraController.setPosition(finishLine.getX() + (22F * doorModel.getMatrixElement(0)), 5F, finishLine.getZ() - (22F * doorModel.getMatrixElement(8)));
						} else {
							cameraController.setPosition(finishLine.getX() + (22F * doorModel.getMatrixElement(0)), 5F, finishLine.getZ() + (22F * doorModel.getMatrixElement(8)));
						}
						try {
							Thread.sleep(50L);

						} catch (Exception ex) {
						}
					}
				break;
				case 8 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					if (activeRacer.drawIndex < activeRacer.recorded.length) {

						cameraController.lookAt(doorModel.getX(), 3.0F, doorModel.getZ());
						racer1Anim.drawRecorded();
						racer2Anim.drawRecorded();
						racer3Anim.drawRecorded();
						racer4Anim.drawRecorded();
						for (int k = 0; k < 4; k++) {
							racers[k].advanceLooping(3000, 3800);
						}
					} else {
						racer1Anim.drawIndex = 0;
						racer2Anim.drawIndex = 0;
						racer3Anim.drawIndex = 0;
						racer4Anim.drawIndex = 0;
						animStep = 9;
						cameraController.resetMatrix();
						doorModel.resetRotation();
						doorModel.setPosition(finishLine.getX(), 0.0F, finishLine.getZ());
						if (selectedIndex == 1) {
							// The second pass places the camera 25 units out and 10 up, with the z
							// sign the other way round from step 7.
							cameraController.setPosition(finishLine.getX() + (25F * doorModel.getMatrixElement(0)), 10F, finishLine.getZ() + (25F * doorModel.getMatrixElement(8)));

						} else {
							cameraController.setPosition(finishLine.getX() + (25F * doorModel.getMatrixElement(0)), 10F, finishLine.getZ() - (25F * doorModel.getMatrixElement(8)));

						}
						try {
							Thread.sleep(50L);
						} catch (Exception ex) {
						}
					}
				break;
				case 9 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					if (activeRacer.drawIndex < activeRacer.recorded.length) {
						cameraController.lookAt(doorModel.getX(), 2.0F, doorModel.getZ());
						racer1Anim.drawRecorded();
						racer2Anim.drawRecorded();
						racer3Anim.drawRecorded();
						racer4Anim.drawRecorded();
						for (int q = 0; q < 4; q++) {
							racers[q].advanceLooping(3000, 3800);
						}
					} else {
						racer1Anim.drawIndex = 0;
						racer2Anim.drawIndex = 0;
						racer3Anim.drawIndex = 0;
						racer4Anim.drawIndex = 0;
						// After the third pass, the finish line moves to a fixed point with part 4
						// hidden before the results begin.
						animStep = 13;
						finishLine.setPosition(450.0F, -2.0F, 275.0F);

						finishLine.setPartVisible(4, 0, false);
					}
				break;
				case 13 :
					System.out.println(new StringBuffer().append("animNo:").append(animStep).toString());
					raceScene.stage = 2;
					raceScene.enterStage();
					// The results stage's horse gets the winner's texture; for example, finisher
					// id 109 selects slot 5.
					ModelLoader.setTextureFromArray(raceScene.horse.node, 0, 4 + ((finishOrder[0] - 104) / 5));
					raceState = 2;
					animStep = 10;
				break;
				case 10 :
				// Steps 10 and 11 keep the results stage animating; keyPressed moves them on.
				case 11 :
					raceScene.updateStage();
				break;
			}
		} else {
			// Every follower advances, then gets a new random speed from 25 to 29 for the next
			// frame.
			doorAnim.update();
			racer1Anim.update();
			racer2Anim.update();
			racer3Anim.update();
			racer4Anim.update();
			racer1Anim.speed = 25 + ScreenUtil.random.nextInt(5);
			racer2Anim.speed = 25 + ScreenUtil.random.nextInt(5);
			racer3Anim.speed = 25 + ScreenUtil.random.nextInt(5);
			racer4Anim.speed = 25 + ScreenUtil.random.nextInt(5);
			// Once the hero's follower reaches path index 6, raceState drops to 0, so the start
			// gate stops rendering.
			if (racer1Anim.pathIndex == 6) {
				raceState = 0;
			}
			// A checkpoint moves the camera target to the next triple. In mode 0, the jump happens
			// in this same frame.
			if (racer1Anim.reachedCheckpoint()) {
				followWaypoint = true;
				waypointIndex += 3;
			}
			// Mode 0 stays at the current waypoint and turns to track the car. Modes 1-6 place the
			// camera at an offset from the followed car, several of them scaled by racers[0]'s
			// matrix elements.
			if (cameraMode == 0) {
				if (followWaypoint) {
					cameraController.setTranslation(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
					followWaypoint = false;
				} else {
					cameraController.lookAt(carX, 0.0F, carZ);
				}
			} else if (cameraMode == 1) {
				cameraController.setTranslation(carX + (racers[0].getMatrixElement(2) * 12F), 7F, carZ + (racers[0].getMatrixElement(10) * 12F));
				cameraController.lookAt(carX, 2.0F, carZ);
			} else if (cameraMode == 2) {
				cameraController.setTranslation(carX, 9F, carZ + 40F);
				cameraController.lookAt(carX, 2.0F, carZ);
			} else if (cameraMode == 3) {
				cameraController.setTranslation(carX + (racers[0].getMatrixElement(0) * 30F), 10F, carZ + (racers[0].getMatrixElement(8) * 30F));
				cameraController.lookAt(carX, 2.0F, carZ + 2.0F);
			} else if (cameraMode == 4) {
				cameraController.setTranslation(carX + (racers[0].getMatrixElement(0) * 30F), 20F, carZ - 20F);
				cameraController.lookAt(carX, 2.0F, carZ + 2.0F);
			} else if (cameraMode == 5) {
				cameraController.setTranslation(carX - (racers[0].getMatrixElement(0) * 30F), 5F, carZ - 30F);
				cameraController.lookAt(carX, 2.0F, carZ + 2.0F);
			} else if (cameraMode == 6) {
				cameraController.setTranslation(carX - 5F, 60F, carZ - 55F);
				cameraController.lookAt(carX, 0.0F, carZ);
			}
			distanceBetween(doorModel, racers[0]);
			distanceBetween(doorModel, racers[1]);
			distanceBetween(doorModel, racers[2]);
			distanceBetween(doorModel, racers[3]);
			// Track 3 has its own boundary check.
			if (selectedIndex == 3) {
				for (int i = 0; i < 4; i++) {
					playerAi.keepInsideTrackFour(racers[i]);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					playerAi.keepInside(racers[i]);
				}
			}
			// All six unordered pairs of the four racers are tested for collision.
			playerAi.collide(racers[0], racers[1]);
			playerAi.collide(racers[0], racers[2]);
			playerAi.collide(racers[0], racers[3]);
			playerAi.collide(racers[1], racers[2]);
			playerAi.collide(racers[1], racers[3]);
			playerAi.collide(racers[2], racers[3]);
			// Four finishers end the race: the camera is set 30 units from the finish line along
			// doorModel's reset transform. The winner's follower, picked from finishOrder[0], then
			// fixes the replay length.
			if (finishedCount == 4) {
				doorModel.resetRotation();
				doorModel.setPosition(finishLine.getX(), 2F, finishLine.getZ());
				cameraController.setFieldOfView(37.0F);
				cameraController.resetMatrix();
				if (selectedIndex == 1) {
					cameraController.setPosition(finishLine.getX() + (30F * doorModel.getMatrixElement(0)), 20F, finishLine.getZ() - (30F * doorModel.getMatrixElement(10)));

				} else {
					cameraController.setPosition(finishLine.getX() + (30F * doorModel.getMatrixElement(0)), 20F, finishLine.getZ() + (30F * doorModel.getMatrixElement(10)));

				}

				cameraController.lookAt(doorModel.getX(), 2.0F, doorModel.getZ());
				// An id outside 104-119 leaves activeRacer as it was.
				switch (finishOrder[0]) {
					case 104 :
						activeRacer = racer1Anim;
						break;
					case 109 :
						activeRacer = racer2Anim;
						break;
					case 114 :
						activeRacer = racer3Anim;
						break;
					case 119 :
						activeRacer = racer4Anim;
						break;
				}
				phase = 0;
				animStep = 7;
			}
		}
	}

	public final void render3D() {
		// Binds the target, clears to the background colour, draws, then releases; the first call
		// only marks the scene initialized.
		graphics3D.bindTarget(graphics);
		graphics3D.clear(background);
		if (initialized) {
			if (raceState == 0) {
				updateScene();
			} else if (raceState == 1) {
				updateScene();
				boolean flicker = true;
				// renderPair's flag is false only on track 1.
				if (selectedIndex != 1) {
					flicker = false;
				}
				startPoint.renderPair(startPointShadow.getX(), !flicker, timer);
				startPointShadow.render();
			} else if (raceState == 2) {
				// The results stage is drawn with the shared track, the scene group and the finish
				// line, but not the per-track model or the racers.
				raceScene.renderStage();

				RaceSceneSetup.trackModel.render();

				world.renderChildren();

				finishLine.render();
			}
		} else {
			initialized = true;
		}
		graphics3D.releaseTarget();
	}

	private void updateScene() {
		// Tracks 0-2 draw their model through renderQuad with track-specific arguments, while
		// track 3 draws it whole.
		switch (selectedIndex) {
			case 0 :
				trackModel.renderQuad(150, 150);
				break;
			case 1 :
				trackModel.renderQuad(150, 0);
				break;
			case 2 :
				trackModel.renderQuad(225, 0);
				break;
			case 3 :
				trackModel.render();
				break;
		}
		RaceSceneSetup.trackModel.render();
		finishLine.render();
		// Each racer's child animations are advanced before the scene group draws.
		for (int i = 0; i < 4; i++) {
			racers[i].animateChildren();
		}
		world.renderChildren();
	}

	public final void render2D() {
		graphics.drawImage(raceScene.upStrip, 0, 0, 0);
		graphics.drawImage(raceScene.downStrip, 0, screenHeight - raceScene.downStrip.getHeight(), 0);
		if (phase == 0 && menuOpen) {
			graphics.drawRegion(raceScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - raceScene.arrowsImage.getHeight(), 0);
		}
		// The countdown digit shows only in step 6; the skip prompt shows during steps 0-4.
		if (animStep == 6 && currentCountdownImage != null) {
			graphics.drawImage(currentCountdownImage, screenWidth >> 1, screenHeight >> 1, 0);
		} else if (animStep == 4 || animStep <= 3) {
			graphics.drawImage(skipImage, screenWidth - 20, screenHeight - 16, 0);
		} else if (animStep == 10 || animStep == 11) {
			switch (animStep) {
				case 10 :

					graphics.setColor(255, 230, 117);
					graphics.drawRect(2, screenHeight - 115, screenWidth - 4, 85);
					graphics.setColor(99, 38, 37);
					graphics.fillRect(4, screenHeight - 111, screenWidth - 6, 17);
					font.drawSequence(124, 4, screenHeight - 113);
					font.drawSequence(125, screenWidth >> 1, screenHeight - 113);
					graphics.drawImage(okImage, screenWidth - 20, screenHeight - 16, 0);
					// finishOrder ids are passed straight to drawSequence as the racers' names, in
					// finishing order beside places 1-4.
					font.drawSequence(finishOrder[0], 4, screenHeight - 98);
					font.drawSequence(finishOrder[1], 4, screenHeight - 83);
					font.drawSequence(finishOrder[2], 4, screenHeight - 68);
					font.drawSequence(finishOrder[3], 4, screenHeight - 53);
					font.drawInteger(1, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 98);
					font.drawInteger(2, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 83);
					font.drawInteger(3, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 68);
					font.drawInteger(4, (screenWidth >> 1) + (screenHeight >> 4), screenHeight - 53);

				break;
				case 11 :
					try {

						graphics.drawImage(menuImage, screenWidth - 20, screenHeight - 16, 0);

						// j is a third of the width left after the first heading, and it sets the
						// width of the three payout columns.
						int j = (screenWidth - font.measureSequence(125)) / 3;

						graphics.setColor(255, 230, 117);
						graphics.drawRect(2, screenHeight - 111, screenWidth - 4, 90);
						graphics.setColor(99, 38, 37);
						graphics.fillRect(4, screenHeight - 111, screenWidth - 6, 17);

						font.drawSequence(125, 4, screenHeight - 113);
						font.drawSequence(86, font.measureSequence(125) + 10 + (font.measureSequence(86) >> 1), screenHeight - 113);
						font.drawSequence(87, font.measureSequence(125) + j + (font.measureSequence(86) >> 1), screenHeight - 113);
						font.drawSequence(88, screenWidth - font.measureSequence(88) - 4, screenHeight - 113);
						// The bars shrink row by row: row 1 spans three columns (win, place,
						// show), row 2 spans two and row 3 spans one. This matches the payouts
						// each finishing place can earn.
						graphics.fillRect(font.measureSequence(125) + 15, screenHeight - 90, j * 3 - 17, 17);
						graphics.fillRect(font.measureSequence(125) + 10 + j, screenHeight - 70, j * 2 - 13, 17);
						graphics.fillRect(font.measureSequence(125) + 5 + (j * 2), screenHeight - 50, j - 7, 17);
						font.drawInteger(1, 15, screenHeight - 91);
						font.drawInteger(2, 15, screenHeight - 71);
						font.drawInteger(3, 15, screenHeight - 51);
						// The odds are shown for a stake of 2, and each column is evaluated with
						// the matching payout function.
						font.drawPercent(odds.winPayout(((finishOrder[0] - 104) / 5) + 1, 2), font.measureSequence(125) + 10 + (font.measureSequence(86) >> 1) + (screenWidth >> 3), screenHeight - 90);
						font.drawPercent(odds.placePayout(((finishOrder[0] - 104) / 5) + 1, 2), font.measureSequence(125) + j + (font.measureSequence(86) >> 1) + (screenWidth >> 3), screenHeight - 90);
						font.drawPercent(odds.showPayout(((finishOrder[0] - 104) / 5) + 1, 2), screenWidth - font.measureSequence(88) + (screenWidth >> 3) - 4, screenHeight - 90);
						font.drawPercent(odds.placePayout(((finishOrder[1] - 104) / 5) + 1, 2), font.measureSequence(125) + j + (font.measureSequence(86) >> 1) + (screenWidth >> 3) + 2, screenHeight - 72);
						font.drawPercent(odds.showPayout(((finishOrder[1] - 104) / 5) + 1, 2), screenWidth - font.measureSequence(88) + (screenWidth >> 3) - 4, screenHeight - 72);
						font.drawPercent(odds.showPayout(((finishOrder[2] - 104) / 5) + 1, 2), screenWidth - font.measureSequence(88) + (screenWidth >> 3) - 4, screenHeight - 54);
						font.drawSequence(152, 5, screenHeight - 140);
						font.drawPercent(bonus, font.measureSequence(152) + (screenWidth >> 2) + 2, screenHeight - 140);

					} catch (Exception ex) {
					}
				break;
			}

		} else if (animStep == 12) {
			// Step 12 leaves the race: music is released, a loading screen starts, scene 1 is
			// selected, and this scene drops its references before a garbage collection request.
			MusicPlayer.release();
			MainCanvas.createLoadingScreen();
			MainCanvas.loadingScreen.start();
			MainCanvas.setScene(1);
			this.release();
			System.gc();
		}
		// World x and z map to the minimap by adding 1100 and 1550, dividing by 25 and applying
		// the image's draw offset; for example, x 0 and z 0 land at (21, 54).
		if (!menuOpen && phase == 1) {
			graphics.drawImage(mapImage, -22, -8, 0);
			graphics.setColor(255, 255, 0);
			graphics.fillRect((int) ((racers[1].getX() + 1100F) / 25F) - 23, (int) ((racers[1].getZ() + 1550F) / 25F) - 8, 4, 4);
			int j = (int) ((racers[2].getX() + 1100F) / 25F) - 23;
			graphics.fillRect(j, (int) ((racers[2].getZ() + 1550F) / 25F) - 8, 4, 4);
			j = (int) ((racers[3].getX() + 1100F) / 25F) - 23;
			graphics.fillRect(j, (int) ((racers[3].getZ() + 1550F) / 25F) - 8, 4, 4);
			// The followed racer's dot is red and drawn last, so it sits on top of the yellow
			// dots.
			graphics.setColor(255, 0, 0);
			j = (int) ((carX + 1100F) / 25F) - 23;
			graphics.fillRect(j, (int) ((carZ + 1550F) / 25F) - 8, 4, 4);
			graphics.setColor(93, 53, 51);
			graphics.fillRect(-2, screenHeight - raceScene.downStrip.getHeight() - 15, screenWidth + 2, 13);
			graphics.setColor(255, 254, 187);
			graphics.drawRect(-2, screenHeight - raceScene.downStrip.getHeight() - 15, screenWidth + 2, 13);
			font.drawScrolling(162, font.measureSequence(153), screenHeight - raceScene.downStrip.getHeight() - 18);
			graphics.setColor(255, 237, 92);
			graphics.fillRect(screenWidth - 12, screenHeight - 14, 4, 12);
			graphics.fillRect(screenWidth - 6, screenHeight - 14, 4, 12);
		} else if (menuOpen) {
			int j;
			switch (menuSub) {
				case 0 :
				case 2 :
					j = soundOption;
					// Rows are consecutive string ids from soundOption up to musicOption minus 1.
					// With 135 and 138 that gives three rows, i from 0 to 2, matching menuCursor's
					// range; the initial 147 and 147 draw none.
					for (int i = 0; j < musicOption; i++) {
						if (menuCursor == i) {
							graphics.setColor(93, 53, 51);
							graphics.fillRoundRect((screenWidth >> 1) - (font.measureSequence(j) >> 1) - 2, ((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)) + (i * (screenHeight >> 4)) + 3, font.measureSequence(j) + 2, 12, 10, 10);
							graphics.setColor(255, 254, 187);
							graphics.drawRoundRect((screenWidth >> 1) - (font.measureSequence(j) >> 1) - 2, ((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)) + (i * (screenHeight >> 4)) + 3, font.measureSequence(j) + 2, 12, 10, 10);
							font.drawSequence(j, (screenWidth >> 1) - (font.measureSequence(j) >> 1), ((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)) + (i * (screenHeight >> 4)));
						} else {
							font.drawSequence(j, (screenWidth >>> 1) - (font.measureSequence(j) >> 1), ((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)) + (i * (screenHeight >> 4)));
						}
						j++;
					}

					graphics.drawImage(backImage, 0, screenHeight - 16, 0);
					graphics.drawImage(okImage, screenWidth - 20, screenHeight - 16, 0);

				break;
				case 1 :
					// The two settings rows are 30 pixels apart. The highlight width comes from
					// the row label id (menuCursor + 7), and each value is drawn from id option +
					// 9.
					j = (screenHeight >> 1) - 30;
					graphics.drawImage(backImage, 0, screenHeight - 16, 0);
					graphics.setColor(99, 38, 37);
					graphics.fillRect((screenWidth >> 1) - (font.measureSequence(13) >> 1), (screenHeight >> 3) + 3, font.measureSequence(13) + 2, 15);
					font.drawSequence(13, (screenWidth >> 1) - (font.measureSequence(13) >> 1), screenHeight >> 3);
					int i;
					if (menuCursor == 0) {
						i = j;
					} else {
						i = j + 30;
					}
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth >> 4) - 2, i + 3, font.measureSequence(menuCursor + 7) + 3, 12, 10, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth >> 4) - 2, i + 3, font.measureSequence(menuCursor + 7) + 3, 12, 10, 10);
					font.drawSequence(7, screenWidth >> 4, j);
					font.drawSequence(8, screenWidth >> 4, j + 30);
					font.drawSequence(soundOption + 9, (screenWidth >> 1) + (screenWidth >> 2), j);
					font.drawSequence(musicOption + 9, (screenWidth >> 1) + (screenWidth >> 2), j + 30);
					graphics.drawRegion(raceScene.arrowsImage, 0, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) - 8, i + 5, 0);
					graphics.drawRegion(raceScene.arrowsImage, 15, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) + font.measureSequence(10) + 2, i + 5, 0);
				break;
			}
		}
	}

	/**
	 * Rewinds everything for a new countdown and must run before step 6. Rotations are cleared
	 * before the per-track rotations are applied again, so repeated resets do not add turns.
	 */
	private void resetRace() {
		finishedCount = 0;
		finishLine.setPartVisible(4, 0, true);
		// Each follower gets its own path segment: the door 0, racer 2 0-8, racer 3 9-17, racer 4
		// 18-27 and the hero 28-36.
		doorAnim.setSegment(0, 0);
		racer2Anim.setSegment(0, 8);
		racer3Anim.setSegment(9, 17);
		racer4Anim.setSegment(18, 27);
		racer1Anim.setSegment(28, 36);
		startPoint.resetRotation();
		startPointShadow.resetRotation();
		finishLine.resetRotation();

		timer = 0;
		cameraMode = 0;
		waypointIndex = 0;
		cameraController.setTranslation(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);

		switch (selectedIndex) {
			case 0 :
				startPoint.setPosition(325.0F, 5F, 275F);
				startPoint.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				startPointShadow.setPosition(325.0F, 5F, 275F);
				startPointShadow.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 1 :
				startPoint.setPosition(-25.0F, 5F, 175F);
				startPointShadow.setPosition(-25.0F, 5F, 175F);
				// On track 1 the gate keeps its reset rotation, and the finish line is turned
				// instead.
				finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 2 :
				startPoint.setPosition(375.0F, 5F, -450F);
				startPoint.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				startPointShadow.setPosition(375.0F, 5F, -450F);
				startPointShadow.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 3 :
				startPoint.setPosition(375.0F, 5F, 450F);
				startPoint.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				startPointShadow.setPosition(375.0F, 5F, 450F);
				startPointShadow.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
		}
		// The finish line always starts at the start gate's position.
		finishLine.setPosition(startPoint.getX(), 0.0F, startPoint.getZ());
	}

	/**
	 * Drops the references this scene holds, including the shared RaceSceneSetup.trackModel and
	 * finishOrder; render2D calls it right after switching scenes.
	 */
	public final void release() {
		world = null;
		racer2Anim = null;
		racer3Anim = null;
		racer4Anim = null;
		mapImage = null;
		doorModel = null;
		doorAnim = null;
		startPoint = null;
		startPointShadow = null;
		countdownImage1 = null;
		countdownImage2 = null;
		countdownImage3 = null;
		currentCountdownImage = null;
		finishLine = null;
		trackModel = null;
		playerAi = null;
		assets = null;
		RaceSceneSetup.trackModel = null;
		finishOrder = null;
	}

	/**
	 * Distance in the x-z plane only, ignoring y; for example, points (0,0) and (3,4) give 5.
	 */
	private static float distanceBetween(SceneNode first, SceneNode second) {
		float x1 = first.getX();
		float z1 = first.getZ();
		float x2 = second.getX();
		float z2 = second.getZ();
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2));
	}

	/**
	 * Runs one intro sweep per call. The field of view narrows by moveSpeed each frame from
	 * moveRemaining; for example, 37 at speed 1 takes 32 frames to reach 5, and 60 at speed 2
	 * takes 28. It then waits delay, jumps to the target and moves to nextAnim.
	 */
	private void stepCamera(int followIndex, int tX, int tY, int tZ, int fov, int moveSpeed, int delay, int nextAnim) {
		// At 5 or less the racers stop moving, and only the timer advances until delay is reached.
		if (moveRemaining <= 5.0F) {
			moveTimer += frameDelta;
			if (moveTimer >= delay) {
				animStep = nextAnim;
				cameraController.setTranslation(tX, tY, tZ);
				cameraController.setFieldOfView(fov);
				// The next sweep starts from the field of view just set.
				moveRemaining = fov;
				moveTimer = 0.0F;
			}
			return;
		}
		// The racers creep forward scaled by frame time and loop animation frames 0-1350 while the
		// camera keeps aiming at the followed racer.
		float moveScale = frameDelta * 0.003F;
		moveRemaining -= moveSpeed;
		for (int i = 0; i < 4; i++) {
			racers[i].moveForward(moveScale);
			racers[i].advanceLooping(0, 1350);
		}
		cameraController.setFieldOfView(moveRemaining);
		cameraController.lookAt(racers[followIndex].getX(), 0.0F, racers[followIndex].getZ());
	}
}
