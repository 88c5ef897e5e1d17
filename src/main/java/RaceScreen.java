/*
 * Runs one two-player race over a Bluetooth link, from loading through countdown, racing and
 * results, to returning to scene 1. The constructor builds the scene; the canvas loop then calls
 * update, render3D and render2D each frame, while keyPressed changes the same state fields. The
 * fields phase and stage form the state machine: phase 0 covers the scripted stages (5 setup, 6
 * countdown, 7/13/10 results, 12 exit, 35 pause) and phase 1 is live racing. The host animates
 * both cars and sends their positions as message 11. The joining device applies those positions
 * and later takes the result from message 17.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class RaceScreen extends BaseScreen {
	/**
	 * Track scenery, door, finish line and the two start barricades; starterA and starterB alias
	 * RaceSceneSetup's shared barricade nodes rather than owning copies.
	 */
	private SceneNode trackModel, doorModel, finishLine, starterA, starterB, track;
	/**
	 * Index 0 and 1 are the two cars; activeCar selects which one the camera follows and which is
	 * drawn in red on the minimap.
	 */
	private SceneNode[] models = new SceneNode[2];
	private PathFollower carAnimatorA, carAnimatorB, doorAnimator;
	private Image mapImage, countdownGo, countdownSet, countdownReady, countdownImage;
	private float carX, carZ;
	/**
	 * raceState picks the render3D branch (0 race, 1 start gate, 2 results). soundOption and
	 * musicOption have two uses: with the pause menu open they bound the font sequence range
	 * listed as rows (136 to 138 gives two rows), and in the settings screen they hold 0 for on
	 * and 1 for off. The starting 147..147 range lists no rows. laneZ0 and laneZ1 are lane values,
	 * each 104 plus 5 per lane step above 4.
	 */
	private int raceState, menuState, activeCar, menuIndex,
			soundOption = 147, musicOption = 147, cameraMode = 0,
			trackSeed, cameraOffset, phase, stage,
			laneZ0, laneZ1, countdownTime;
	private boolean menuOpen;
	private RaceSceneSetup assets;
	private PlayerAi raceWorld;
	private int screenWidth, screenHeight;
    
    /**
     * Copies the screen size, takes the track and lanes from the shared match data, builds the
     * cars and scenery, and leaves the screen at phase 0, stage 5. Only the host loads waypoints
     * and creates path followers and PlayerAi. The joining device gets car positions over the link
     * instead.
     */
    public RaceScreen() {
        screenWidth = ScreenUtil.screenWidth;
        screenHeight = ScreenUtil.screenHeight;
        
		// The joining device uses the track index sent by the host, so both sides load the same
		// track model and far plane.
		if (!isHost) {
			selectedIndex = matchData[0];
		}
        
		// Bytes 4..7 of matchData are packed into an int; the six extra bytes of the buffer stay
		// zero.
		byte[] seedBytes = new byte[10];
		System.arraycopy(matchData, 4, seedBytes, 0, 4);
		trackSeed = ByteConverter.bytesToInt(seedBytes);
        
		// If both players picked the same lane, the second one moves to a neighbour: 4 goes to 5,
		// 5 to 6, 6 to 5, 7 to 6. Other lane values are left as they are.
		int direction = cursorIndex, entrance = matchData[3];
		if (direction == entrance) {
			switch (entrance) {
			case 4:
				entrance = 5;
				break;
			case 7:
				entrance = 6;
				break;
			case 6:
				entrance = 5;
				break;
			case 5:
				entrance = 6;
				break;
			}
		}
		// For example, direction 6 gives 104 + 2*5 = 114, and entrance 4 gives 104.
		laneZ0 = 104 + ((direction - 4) * 5);
		laneZ1 = 104 + ((entrance - 4) * 5);
        
		assets = new RaceSceneSetup();
		RaceSceneSetup.applyTrackFencing();
        
		// With equal lanes, and on the host, the local lane goes first. On the joining device with
		// differing lanes the two arguments swap.
		if (cursorIndex == matchData[3]) {
			assets.setupPlayersFromState(direction, entrance);
		} else {
			if (isHost) {
				assets.setupPlayersFromState(direction, entrance);
			} else {
				assets.setupPlayersFromState(entrance, direction);
			}
		}
        
		RaceSceneSetup.buildScenery();
		loadingProgress = 10;
        
		try {
			mapImage = Image.createImage("/7s_GameMap.png");
			track = RaceSceneSetup.sceneGroup;
			trackModel = new SceneNode(ModelLoader.loadNode("/7s_Track" + (selectedIndex + 1) + ".m3g"));
			models[0] = assets.heroPlayer;
			models[1] = assets.opponentPlayer;
            
			// The pointer model is attached to whichever car activeCar marks as the local one,
			// following the same host/equal-lane cases as the player setup above.
			if (cursorIndex == matchData[3]) {
				activeCar = 0;
				models[0].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
			} else if (isHost) {
				models[0].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
				activeCar = 0;
			} else {
				models[1].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
				activeCar = 1;
			}
            
			loadingProgress = 20;
            
			// The far clip distance grows with the track index: 1500, 2000, 2250, 3000. The host
			// also loads that track's waypoint file.
			if (isHost) {
                switch (selectedIndex) {
                case 0:
					cameraController.setPerspective(37, .1f, 1500);
					loadWayPoints("/Data_Music/Gen_WayPoint1.txt");
					break;
                case 1:
					cameraController.setPerspective(37, .1f, 2000);
					loadWayPoints("/Data_Music/Gen_WayPoint2.txt");
					break;
                case 2:
					cameraController.setPerspective(37, .1f, 2250);
					loadWayPoints("/Data_Music/Gen_WayPoint3.txt");
					break;
                case 3:
					cameraController.setPerspective(37, .1f, 3000);
					loadWayPoints("/Data_Music/Gen_WayPoint4.txt");
					break;
                }
				// Each car follows its own waypoint frames offset to its lane value. The door
				// follows frameC at offset 10.
				carAnimatorA = new PathFollower(models[0], ModelLoader.frameA, laneZ0);
				carAnimatorB = new PathFollower(models[1], ModelLoader.frameB, laneZ1);
				doorModel = new SceneNode(ModelLoader.loadNode("/7s_Door.m3g"));
				doorAnimator = new PathFollower(doorModel, ModelLoader.frameC, 10);
				raceWorld = new PlayerAi(models, null);
			} else {
                // Same far planes as the host. No animators or PlayerAi are built here, since car
                // positions arrive in message 11.
                switch (selectedIndex) {
                case 0:
					cameraController.setPerspective(37, .1f, 1500);
					break;
                case 1:
					cameraController.setPerspective(37, .1f, 2000);
					break;
                case 2:
					cameraController.setPerspective(37, .1f, 2250);
					break;
                case 3:
					cameraController.setPerspective(37, .1f, 3000);
					break;
                }
			}
            
			loadingProgress = 40;
			starterA = RaceSceneSetup.barricadeLeft;
			starterB = RaceSceneSetup.barricadeRight;
			finishLine = new SceneNode(ModelLoader.loadNode("/Models/7s_FinishLine.m3g"));
            
			loadingProgress = 60;
			int t = selectedIndex;
			// The last child of the shared scene group gets texture t + 8, so each track index
			// picks its own texture, for example track 2 uses texture 10.
			ModelLoader.setTextureFromArray(track.getChild(track.children.length - 1, 0), 0, t + 8);
			switch (t) {
            case 0:
				background.setColor(0x1B477F);
				break;
            case 1:
				background.setColor(0x316FE3);
				break;
            case 2:
				background.setColor(0x0A6AB7);
				break;
            case 3:
				background.setColor(0x211E1A);
				break;
            }
            
			// countdownGo is only a placeholder here; stage 5 switches to countdownReady before
			// anything is drawn.
			countdownGo = Image.createImage("/7s_1.png");
			countdownSet = Image.createImage("/7s_2.png");
			countdownReady = Image.createImage("/7s_3.png");
			countdownImage = countdownGo;
		} catch (Exception ex) {
		}
        
		// finishOrder holds lane values (laneZ0 or laneZ1 form), which render2D and stage 13
		// compare or convert back to lane steps.
		finishOrder = new int[2];
		phase = 0;
		stage = 5;

		models[0].frame = 0;
		models[1].frame = 0;

		// carX and carZ still hold their default zero here, so this first camera sits near the
		// origin until update reads the active car.
		cameraMode = 1;
		cameraController.setPosition(carX, 7, carZ + 12
				* models[activeCar].getMatrixElement(10));
		cameraController.lookAt(carX + .1f, 2, carZ + .1f);
        ScreenUtil.sound.play(1, -1);

		loadingProgress = 73;
		// Resets the base class frame clock so the first frameDelta does not include loading time.
		lastTime = System.currentTimeMillis();
	}

	// Loads the waypoints with one of five lane orderings picked at random
	private void loadWayPoints(String path) {
        // A fresh Random is used per call, so on each host start any of the five argument sets may
        // be chosen; the joining device never calls this.
        switch (new Random().nextInt(5)) {
        case 0:
            ModelLoader.loadFrames(getClass().getResourceAsStream(path), 0, 1, 2, 3);
            break;
        case 1:
            ModelLoader.loadFrames(getClass().getResourceAsStream(path), 1, 2, 3, 4);
            break;
        case 2:
            ModelLoader.loadFrames(getClass().getResourceAsStream(path), 2, 3, 4, 5);
            break;
        case 3:
            ModelLoader.loadFrames(getClass().getResourceAsStream(path), 3, 4, 2, 1);
            break;
        case 4:
            ModelLoader.loadFrames(getClass().getResourceAsStream(path), 2, 1, 4, 3);
            break;
        }
	}

	/**
	 * Handles every key for camera, car focus, pause menu, settings and results. Numeric keys
	 * always work, but the soft and arrow codes act only in the menu or results states noted
	 * below.
	 */
	public final void keyPressed(int code) {
        switch (code) {
        // 52 and 54 are the MIDP codes for digit keys 4 and 6. With two cars, both keys simply
        // swap activeCar between 0 and 1.
        case 52:
            if (activeCar < 1) activeCar++;
            else activeCar = 0;
            break;
        case 54:
            if (activeCar > 0) activeCar--;
            else activeCar = 1;
            break;
        // Keys 8 and 2 cycle cameraMode through 1..6 with wrap-around: 1 stepped down becomes 6,
        // and 6 stepped up becomes 1.
        case 56:
            if (--cameraMode == 0) cameraMode = 6;
            break;
        case 50:
            if (++cameraMode == 7) cameraMode = 1;
            break;
        // Three outcomes. During racing (phase 1, menu closed) it opens the pause menu. On the
        // main pause menu it runs the highlighted row. Otherwise it leaves the results screen
        // (stage 10) by moving to stage 12.
        case -7:
            if (phase == 0 || menuOpen) {
                if (phase == 1 || !menuOpen || menuState != 0) {
                    if (stage == 10) {
                        stage = 12;
                    }
                } else {
                    // Row 0 opens settings, first loading the toggles from the global flags (0
                    // means on). Row 1 sets stage 12, which render2D turns into leaving the race.
                    switch (menuIndex) {
                    default:
                        break;
                    case 0:
                        menuIndex = 0;
                        if (Derby.musicOn) {
                            soundOption = 0;
                        } else {
                            soundOption = 1;
                        }
                        if (Derby.vibrationEnabled) {
                            musicOption = 0;
                        } else {
                            musicOption = 1;
                        }
                        menuState = 1;
                        break;
                    case 1:
                        stage = 12;
                        break;
                    }
                }
            } else {
                // Sets the row range to sequences 136..137, pauses music, and parks the screen at
                // stage 35. update has no case for stage 35, so the race freezes until resumed.
                menuIndex = 0;
                soundOption = 136;
                musicOption = 138;
                menuOpen = true;
                if (Derby.musicOn) {
                    MusicPlayer.stop();
                }
                phase = 0;
                stage = 35;
            }
            break;
        case -5:
            break;
        // With the main menu open (menuState 0 or 2), this key closes it and returns to phase 1,
        // which resumes racing. From settings (menuState 1), it goes back to the main menu with
        // row 1 highlighted and restores the 136..138 row range.
        case -6:
            if ((!menuOpen) || ((menuState != 0) && (menuState != 2))) {
                if (!menuOpen || menuState != 1) {
                    break;
                }
                phase = 0;
                menuState = 0;
                menuIndex = 1;
                soundOption = 136;
                musicOption = 138;
                break;
            } else {
                menuOpen = false;
                if (Derby.musicOn) {
                    MusicPlayer.resume();
                }
                phase = 1;
                menuState = 0;
                break;
            }
        case 42:
        case 57:
        case 48:
        case 55:
        case 35:
            break;
        default:
            break;
        // In settings, this key cycles the highlighted toggle up through 0 and 1 with wrap, then
        // writes it to the global flag. Row 0 drives Derby.musicOn and row 1 drives
        // Derby.vibrationEnabled.
        case -4:
            if (menuOpen && (phase == 0) && (menuState == 1)) {
                if (menuIndex == 0) {
                    if (++soundOption > 1) {
                        soundOption = 0;
                    }
                    if (soundOption == 0) {
                        Derby.musicOn = true;
                    } else {
                        Derby.musicOn = false;
                    }
                } else {
                    if (++musicOption > 1) {
                        musicOption = 0;
                    }
                    if (musicOption == 0) {
                        Derby.vibrationEnabled = true;
                        // Vibrates once as feedback when vibration is switched on.
                        Derby.vibrate();
                    } else {
                        Derby.vibrationEnabled = false;
                    }
                }
            }
            break;
        // Mirror of the case above, stepping down with wrap; with only two values both keys simply
        // flip the setting.
        case -3:
            if (menuOpen && (phase == 0) && (menuState == 1)) {
                if (menuIndex == 0) {
                    if (--soundOption < 0) {
                        soundOption = 1;
                    }
                    if (soundOption == 0) {
                        Derby.musicOn = true;
                    } else {
                        Derby.musicOn = false;
                    }
                } else {
                    if (--musicOption < 0) {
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
        // In settings this jumps straight to row 1. In the main menu it steps down with wrap, so 1
        // goes back to 0.
        case -2:
            if (menuOpen && menuState == 1) {
                menuIndex = 1;
            } else if (menuOpen) {
                menuIndex++;
                if (menuIndex > 1) {
                    menuIndex = 0;
                }
            }
            break;
        // In settings this jumps straight to row 0. In the main menu it steps up with wrap, so 0
        // goes to 1.
        case -1:
            if (menuOpen && menuState == 1) {
                menuIndex = 0;
            } else if (menuOpen) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 1;
                }
            }
            break;
        }
    }

	/**
	 * Advances one frame of the state machine. In phase 0 it runs the stage script. In phase 1 the
	 * host moves, constrains and sends both cars, while the joining device only consumes messages
	 * from the host.
	 */
	public final void update(int keys) {
		// Read first so the camera and minimap follow the active car even in stages that do not
		// move it.
		carX = models[activeCar].getX();
		carZ = models[activeCar].getZ();
        
		if (phase == 0) {
            switch (stage) {
            // Stage 5 runs once. It resets the path segments and animation frames, places the
            // start barricades for the chosen track, and frames them with the camera before the
            // countdown starts.
            case 5:
                raceState = 0;
                stage = 6;
                countdownImage = countdownReady;
                raceState = 1;
                finishedCount = 0;
                
                if (isHost) {
                    doorAnimator.setSegment(0, 0);
                    carAnimatorA.setSegment(0, 8);
                    carAnimatorB.setSegment(9, 17);
                }
                
                // Both cars start at frame 1351, the first frame of the countdown loop played in
                // stage 6.
                models[0].frame = 1351;
                models[1].frame = 1351;
                
                starterA.resetRotation();
                starterB.resetRotation();
                finishLine.resetRotation();
                
                // Tracks 0, 2 and 3 turn both barricades 180 degrees about Y. Track 1 leaves them
                // and turns the finish line instead.
                switch (selectedIndex) {
                case 0:
                    starterA.setPosition(325, 5, 275);
                    starterA.rotate(180, 0, 1, 0);
                    starterB.setPosition(325, 5, 275);
                    starterB.rotate(180, 0, 1, 0);
                    break;
                case 1:
                    starterA.setPosition(-25, 5, 175);
                    starterB.setPosition(-25, 5, 175);
                    finishLine.rotate(180, 0, 1, 0);
                    break;
                case 2:
                    starterA.setPosition(375, 5, -450);
                    starterA.rotate(180, 0, 1, 0);
                    starterB.setPosition(375, 5, -450);
                    starterB.rotate(180, 0, 1, 0);
                    break;
                case 3:
                    starterA.setPosition(375, 5, 450);
                    starterA.rotate(180, 0, 1, 0);
                    starterB.setPosition(375, 5, 450);
                    starterB.rotate(180, 0, 1, 0);
                    break;
                }
                
                // The finish line takes starterA's ground position, which is why the barricades
                // are placed first.
                finishLine.setPosition(starterA.getX(), 0, starterA.getZ());
                
                cameraController.setFieldOfView(37);
                cameraController.setTranslation(starterA.getX() + 15 * starterA.getMatrixElement(2), 10,
                    starterA.getZ() - 15 * starterA.getMatrixElement(10));
                cameraController.lookAt(starterA.getX(), 3, starterA.getZ());
                break;
            case 6:
                // countdownTime adds each frameDelta until it reaches 2100 ms. The image is Ready
                // below 500, Set from 500 to 999, and Go from 1000 on.
                if (countdownTime < 2100) {
                    countdownTime += frameDelta;
                    models[0].advanceLooping(1351, 3000);
                    models[1].advanceLooping(1351, 3000);
                    if (countdownTime < 1000) {
                        countdownImage = (countdownTime < 500) ? countdownReady : countdownSet;
                    } else {
                        countdownImage = countdownGo;
                    }
                } else if (cameraOffset < 45) {
                    // After the countdown, cameraOffset rises 9 per frame up to 45, which takes
                    // five frames. render3D passes it to renderPair for the barricades.
                    cameraOffset += 9;
                } else {
                    // Switches both cars to the frame range from 3001 used while racing, hides the
                    // countdown, and enters phase 1. On the joining device it also sets raceState
                    // 0.
                    models[0].frame = 3001;
                    models[1].frame = 3001;
                    countdownImage = null;
                    phase = 1;
                    if (isHost) raceState = 1;
                    else raceState = 0;
                }
                
                if (Derby.musicOn) {
                    MusicPlayer.resume();
                }
                cameraController.setTranslation(starterB.getX() + 50 * starterB.getMatrixElement(0), 15,
                    starterB.getZ() - 50 * starterB.getMatrixElement(10));
                cameraController.lookAt(starterB.getX(), 3, starterB.getZ());
                break;
            case 7:
                // Sent once when entering results. phase and stage are 0 and 7 at this point, so
                // the receiver runs stage 7 itself.
                if (isHost) {
                    // Message 17: race result and current phase/stage
                    byte[] message = new byte[5];
                    message[0] = 17;
                    message[1] = (byte) finishOrder[0];
                    message[2] = (byte) finishOrder[1];
                    message[3] = (byte) phase;
                    message[4] = (byte) stage;
                    BluetoothServer.sender.queue(message);
                }
                
                // Moves the finish line to a fixed spot and hides one part of it, enters raceScene
                // stage 2, and switches render3D to the results branch.
                finishLine.setPosition(450, -2, 275);
                finishLine.setPartVisible(4, 0, false);
                raceScene.stage = 2;
                raceScene.enterStage();
                raceState = 2;
                stage = 13;
                break;
            case 10:
                raceScene.updateStage();
                break;
            case 13:
                // Converts the winner's lane value back to a texture index. For example, 114 gives
                // (114-104)/5 = 2, so texture 6.
                ModelLoader.setTextureFromArray(raceScene.horse.node, 0, 4 + ((finishOrder[0] - 104) / 5));
                stage = 10;
                break;
            }
		} else {
			// The joining device waits for host messages and returns when the queue is empty.
			if (!isHost) {
				byte[] received = BluetoothScanner.receiverThread.consumeData();
				if (received == null) {
                    return;
				}
				
                // Message 11: position and heading of both cars
                if (received[0] == 11) {
                    // Body layout is 32 bytes, or 8 floats, four per car: x, z, then matrix
                    // elements 2 and 10, matching what the host packs below.
                    byte[] body = new byte[32];
                    System.arraycopy(received, 1, body, 0, 32);
                    float[] parsed = ByteConverter.bytesToFloats(body);
                    // index << 2 is index * 4, so car 0 uses floats 0..3 and car 1 uses floats
                    // 4..7.
                    for (int index = 0; index < 2; index++) {
                        models[index].setMatrix(parsed[(index << 2)], parsed[(index << 2) + 1],
                            parsed[(index << 2) + 2], parsed[(index << 2) + 3]);
                    }
                    carX = models[activeCar].getX();
                    carZ = models[activeCar].getZ();
                    models[0].advanceLooping(3001, 3800);
                    models[1].advanceLooping(3001, 3800);
                    updateCamera();
                    return;
                } else if (received[0] == 17) {
                    // Copies the finish order and jumps to the host's phase and stage, which moves
                    // this device into the results stages.
                    finishOrder[0] = received[1];
                    finishOrder[1] = received[2];
                    phase = received[3];
                    stage = received[4];
                    return;
                } else if (received[0] == 15) {
                    // Message 15 is handled exactly like message 17.
                    finishOrder[0] = received[1];
                    finishOrder[1] = received[2];
                    phase = received[3];
                    stage = received[4];
                    return;
                }
            }
            
            // Door first, then both cars, so the distance checks and bounds tests below see this
            // frame's positions.
            doorAnimator.update();
			carAnimatorA.update();
            carAnimatorB.update();
            
			// When car A reaches path index 6, render3D switches to the race branch and stops
			// drawing the start barricades.
			if (carAnimatorA.pathIndex == 6) raceState = 0;
			updateCamera();
            
			float dA = carDistance(doorModel, models[0]);
            float dB = carDistance(doorModel, models[1]);
            
			// Keeps both cars within the track bounds before resolving contact between them, so
			// the collision works on positions that are already in bounds.
			raceWorld.keepInside(models[0]);
            raceWorld.keepInside(models[1]);
            raceWorld.collide(models[0], models[1]);
            
			// When both cars have finished, the host goes back to phase 0, stage 7 and stops
			// sending positions. Otherwise it sends one message 11 per frame.
			if (finishedCount == 2) {
				phase = 0;
				stage = 7;
			} else {
				byte[] outgoing = new byte[33];
				outgoing[0] = 11;

				float[] positions = new float[8];
				for (int index = 0; index < 2; index++) {
					positions[(index << 2)] = models[index].getX();
                    positions[(index << 2) + 1] = models[index].getZ();
					positions[(index << 2) + 2] = models[index].getMatrixElement(2);
					positions[(index << 2) + 3] = models[index].getMatrixElement(10);
				}

				byte[] encoded = ByteConverter.floatsToBytes(positions);
				System.arraycopy(encoded, 0, outgoing, 1, 32);
				BluetoothServer.sender.queue(outgoing);
			}
		}
	}
	
    /**
     * Draws the 3D scene in the layers chosen by raceState. The very first call only sets
     * initialized and draws nothing but the background clear.
     */
    public final void render3D() {
		try {
			graphics3D.bindTarget(graphics);
			graphics3D.clear(background);
			
            if (initialized) {
                // raceState 0 is plain racing: cars, then track.
                if (raceState == 0) {
                    models[0].animateChildren();
                    models[1].animateChildren();
                    advanceTrack();
                } else if (raceState == 1) {
                    // The start gate adds the barricade pair. The flag is false only on track 1,
                    // the one where stage 5 did not rotate the barricades.
                    advanceTrack();
                    models[0].animateChildren();
                    models[1].animateChildren();
                    boolean flag = selectedIndex != 1;
                    starterA.renderPair(starterB.getX(), flag, cameraOffset);
                    starterB.render();
                } else if (raceState == 2) {
                    // The results view draws raceScene's stage over the shared track and finish
                    // line, leaving out the track model and the cars.
                    raceScene.renderStage();
                    RaceSceneSetup.trackModel.render();
                    track.renderChildren();
                    finishLine.render();
                }
			} else {
                initialized = true;
			}
            
            graphics3D.releaseTarget();
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the track model for the selected track index: tracks 0 to 2 call renderQuad with their
	 * own pair of values, while track 3 renders plainly. Then it draws the shared scenery, finish
	 * line and scene group.
	 */
	private void advanceTrack() {
        switch (selectedIndex) {
        case 0:
            trackModel.renderQuad(150, 150);
            break;
        case 1:
            trackModel.renderQuad(150, 0);
            break;
        case 2:
            trackModel.renderQuad(225, 0);
            break;
        case 3:
            trackModel.render();
            break;
        }
        
        RaceSceneSetup.trackModel.render();
        finishLine.render();
        track.renderChildren();
    }

	/**
	 * Draws the 2D overlay for the current stage, and also carries out the stage 12 exit, which
	 * therefore happens on the next paint after a key sets stage 12.
	 */
	public final void render2D() {
        graphics.drawImage(raceScene.upStrip, 0, 0, 0);
        graphics.drawImage(raceScene.downStrip, 0, screenHeight - raceScene.downStrip.getHeight(),
            0);
        
        // The arrows strip appears whenever the game is paused in phase 0.
        if (phase == 0 && menuOpen) {
            graphics.drawRegion(raceScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1,
                screenHeight - raceScene.arrowsImage.getHeight(), 0);
        }
        
        // The countdown image is centred only while stage 6 still has one. The chain ends with a
        // check for stage 12.
        if (stage == 6 && countdownImage != null) {
            graphics.drawImage(countdownImage, screenWidth >> 1, screenHeight >> 1, 0);
        } else if (stage < 4) {
            graphics.drawImage(skipImage, screenWidth - 22, screenHeight - 16, 0);
        } else if (stage == 10) {
            // The results panel lists the two finish-order entries against ranks 1 and 2, then
            // shows the payout.
            graphics.drawImage(menuImage, screenWidth - 20, screenHeight - 16, 0);
            graphics.drawRegion(backgroundImage, 0, 0, screenWidth, 65, 0, 0,
                screenHeight - 85, 0);
            graphics.drawLine(0, screenHeight - 65, screenWidth, screenHeight - 65);
            font.drawSequence(124, 4, screenHeight - 82);
            font.drawSequence(125, (screenWidth >> 1), screenHeight - 82);
            font.drawSequence(finishOrder[0], 6, screenHeight - 60);
            font.drawSequence(finishOrder[1], 6, screenHeight - 40);
            font.drawInteger(1, (screenWidth >> 1) + (screenWidth >> 4),
                screenHeight - 60);
            font.drawInteger(2, (screenWidth >> 1) + (screenWidth >> 4),
                screenHeight - 40);
            // The value passed to the payout depends on two things: whether the first finisher's
            // lane equals laneZ0, and the host role. The host gets stake if laneZ0 won and
            // trackSeed otherwise. The joining device gets the reverse.
            int i = 0;
            if (finishOrder[0] == laneZ0) {
				if (!isHost) i = trackSeed;
				else i = stake; 
			} else {
				if (isHost) i = trackSeed;
                else i = stake;
            }
			graphics.setColor(0xFF, 0xe6, 0x75);
			graphics.drawRect(2, screenHeight - 113, screenWidth - 4, 26);
			graphics.setColor(0x63, 0x26, 0x25);
			graphics.fillRect(4, screenHeight - 112, screenWidth - 6, 24);
            font.drawSequence(152, 10, screenHeight - 110);
			// cursorIndex - 3 turns lane numbers 4..7 into 1..4 before the payout lookup.
			font.drawPercent(odds.winPayout(cursorIndex - 3, i),
					(screenWidth >> 2) + font.measureSequence(152) + 7,
					screenHeight - 110);
		} else if (stage == 12) {
			// Exit sequence: shut down the Bluetooth side for this role, close the race scene,
			// free media and this screen's references, then start the loading screen for scene 1.
			if (isHost) {
				if (bluetoothServer != null) {
					hostState = 0;
					if (BluetoothServer.receiver != null) {
						BluetoothServer.receiver.close();
					}
					if (BluetoothServer.sender != null) {
						BluetoothServer.sender.close();
					}
					bluetoothServer.stop();
				}
			} else {
				joinState = 0;
				if (bluetoothScanner != null) {
					bluetoothScanner.resetState();
				}
			}
            raceScene.leaveStage(4);
            if (ScreenUtil.sound != null)
            	MusicPlayer.release();
            release();
            System.gc();
			MainCanvas.createLoadingScreen();
			MainCanvas.loadingScreen.start();
			MainCanvas.setScene(1);
		}

		// Minimap: world coordinates map to pixels as (x + 1100) / 25 - 23 and (z + 1550) / 25 -
		// 31. For example, x = 0 and z = 0 give pixel (21, 31). The opponent's marker is yellow
		// and the active car's is red.
		if (!menuOpen && phase == 1) {
            graphics.drawImage(mapImage, -22, -31, 0);
            graphics.setColor(0xFF, 0xFF, 0x00);
            graphics.fillRect((int) ((models[1 - activeCar].getX() + 1100) / 25) - 23,
                (int) ((models[1 - activeCar].getZ() + 1550) / 25) - 31, 4, 4);
            graphics.setColor(0xFF, 0x00, 0x00);
            graphics.fillRect((int) ((carX + 1100) / 25) - 23,
                (int) ((carZ + 1550) / 25) - 31, 4, 4);
			graphics.setColor(0x5D, 0x35, 0x33);
			graphics.fillRect(-2, screenHeight - raceScene.downStrip.getHeight() - 15, screenWidth + 2, 13);
			graphics.setColor(0xff, 0xfe, 0xbb);
			graphics.drawRect(-2, screenHeight - raceScene.downStrip.getHeight() - 15, screenWidth + 2, 13);
            font.drawScrolling(162, font.measureSequence(153),
                    screenHeight - raceScene.downStrip.getHeight() - 18);
            graphics.setColor(0xff, 0xed, 0x5c);
            graphics.fillRect(screenWidth - 12, screenHeight - raceScene.downStrip.getHeight() + 8, 4, 12);
            graphics.fillRect(screenWidth - 6, screenHeight - raceScene.downStrip.getHeight() + 8, 4, 12);
		} else if (menuOpen) {
            // Pause menu rows list font sequences from soundOption up to musicOption - 1. Row y is
            // h/2 - h/8 - h/32 + row*h/16; for example, h = 320 gives 110 for row 0 and 130 for
            // row 1.
            switch (menuState) {
            case 0:
            case 2:
                for (int i = soundOption, row = 0; i < musicOption; i++, row++) {
                    if (menuIndex == row) {
                        graphics.setColor(0x5D, 0x35, 0x33);
                        // The highlighted row is drawn as a filled box sized to the text width,
                        // then an outline one pixel larger.
                        graphics.fillRect((screenWidth >> 1)
                            - (font.measureSequence(i) >> 1) - 2,
                            (screenHeight >> 1)
                            - (screenHeight >> 3) - (screenHeight >> 5)
                            + row * (screenHeight >> 4) + 3,
                            font.measureSequence(i) + 1, 11);
                        graphics.setColor(0xff, 0xfe, 0xbb);
                        graphics.drawRect((screenWidth >> 1)
                            - (font.measureSequence(i) >> 1) - 2,
                            (screenHeight >> 1)
                            - (screenHeight >> 3) - (screenHeight >> 5)
                            + row * (screenHeight >> 4) + 3,
                            font.measureSequence(i) + 2, 12);
                        font.drawSequence(i,
                            (screenWidth >> 1) - (font.measureSequence(i) >> 1),
                            (screenHeight >> 1)
                            - (screenHeight >> 3) - (screenHeight >> 5)
                            + row * (screenHeight >> 4));
                    } else {
                        font.drawSequence(i, (screenWidth >>> 1)
                            - (font.measureSequence(i) >> 1),
                            (screenHeight >> 1)
                            - (screenHeight >> 3) - (screenHeight >> 5)
                            + row * (screenHeight >> 4));
                    }
                }
                graphics.drawImage(backImage,
                    2, screenHeight - 16, 0);
                graphics.drawImage(okImage, screenWidth - 20,
                    screenHeight - 16, 0);
                break;
            case 1:
                // The two settings rows sit 30 pixels apart, centred just above the middle of the
                // screen.
                int rowY = (screenHeight >> 1) - 30;
                
                graphics.drawImage(backImage, 2, screenHeight - 16, 0);
                
                graphics.setColor(0x63, 0x26, 0x25);
                graphics.fillRect((screenWidth >> 1) - (font.measureSequence(13) >> 1),
                        (screenHeight >> 3) + 3, font.measureSequence(13) + 2, 15);
                font.drawSequence(13, (screenWidth >> 1)
                        - (font.measureSequence(13) >> 1), screenHeight >> 3);
                
                // The highlight box width comes from the row label (sequence 7 or 8). The left and
                // right arrows flank the value column.
                int selectY = (menuIndex == 0) ? rowY : rowY + 30;
                
                graphics.setColor(0x29, 0x0f, 0x0e);
                graphics.fillRoundRect((screenWidth >> 4) - 2, selectY + 3,
                        font.measureSequence(menuIndex + 7) + 3, 12, 10, 10);
                graphics.setColor(0xFF, 0xe6, 0x75);
                graphics.drawRoundRect((screenWidth >> 4) - 2, selectY + 3,
                        font.measureSequence(menuIndex + 7) + 3, 12, 10, 10);
                font.drawSequence(7, screenWidth >> 4, rowY);
                font.drawSequence(8, screenWidth >> 4, rowY + 30);
                // Values are drawn as sequence 9 + option, so 9 for on (0) and 10 for off (1).
                font.drawSequence(soundOption + 9, (screenWidth >> 1)
                        + (screenWidth >> 2), rowY);
                font.drawSequence(musicOption + 9, (screenWidth >> 1)
                        + (screenWidth >> 2), rowY + 30);
                graphics.drawRegion(raceScene.arrowsImage,
                        0, 5, 6, 8, 0, (screenWidth >> 1)
                        + (screenWidth >> 2) - 8, selectY + 5, 0);
                graphics.drawRegion(raceScene.arrowsImage,
                        15, 5, 6, 8, 0, (screenWidth >> 1)
                        + (screenWidth >> 2) + font.measureSequence(10) + 2, selectY + 5, 0);
                break;
            }
		}
	}
	
    /**
     * Clears this screen's references, and the shared RaceSceneSetup.trackModel, so the System.gc
     * call in the exit sequence can reclaim them. The screen is unusable after this.
     */
    public final void release() {
		track = null;
		carAnimatorA = null;
        carAnimatorB = null;
		starterB = null;
        doorModel = null;
		starterA = null;
		models[0] = null;
        models[1] = null;
		finishLine = null;
		mapImage = null;
		countdownGo = null;
        countdownSet = null;
        countdownReady = null;
		countdownImage = null;
        RaceSceneSetup.trackModel = null;
	}
	
    /**
     * Straight-line distance in the x-z plane, ignoring height; for example, points (0,0) and
     * (3,4) are 5 apart.
     */
    private static float carDistance(SceneNode a, SceneNode b) {
		float x1 = a.getX(), z1 = a.getZ(),
              x2 = b.getX(), z2 = b.getZ();
		return (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((z1 - z2) * (z1 - z2)));
	}
    
    /**
     * Places the camera for cameraMode 1 to 6, relative to carX and carZ as read this frame. Any
     * other mode value leaves the camera where it is.
     */
    private void updateCamera() {
		if (cameraMode == 1) {
			// Chase view: offset by 15 times matrix elements 2 and 10 of the active car, so the
			// camera turns with the car's heading.
			cameraController.setTranslation(carX + 15 * models[activeCar].getMatrixElement(2), 9,
				carZ + 15 * models[activeCar].getMatrixElement(10));
			cameraController.lookAt(carX + .1f, 2, carZ + .1f);
		} else if (cameraMode == 2) {
			// Fixed offset 40 along +z, not tied to the car's heading.
			cameraController.setTranslation(carX, 9, carZ + 40);
			cameraController.lookAt(carX, 2, carZ);
		} else if (cameraMode == 3) {
			// Side view: offset by 30 times matrix elements 0 and 8, at height 10.
			cameraController.setTranslation(carX + 30 * models[activeCar].getMatrixElement(0), 10,
				carZ + 30 * models[activeCar].getMatrixElement(8));
			cameraController.lookAt(carX, 2, carZ + 2);
		} else if (cameraMode == 4) {
			// Only the x offset follows the car's matrix; the camera stays 20 behind on z at
			// height 20.
			cameraController.setTranslation(carX + 30 * models[activeCar].getMatrixElement(0), 20,
				carZ - 20);
			cameraController.lookAt(carX, 2, carZ + 2);
		} else if (cameraMode == 5) {
			// Low view 30 behind on z, offset on x against the sign used in mode 4.
			cameraController.setTranslation(carX - 30 * models[activeCar].getMatrixElement(0), 5,
				carZ - 30);
			cameraController.lookAt(carX, 2, carZ + 2);
		} else if (cameraMode == 6) {
			// High overhead view, 60 up and 55 back, independent of the car's heading.
			cameraController.setTranslation(carX - 5, 60, carZ - 55);
			cameraController.lookAt(carX, 0, carZ);
		}
	}
}
