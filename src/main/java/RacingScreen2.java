/*
 * Runs a two-player race over a Bluetooth link: the constructor loads the chosen track, HUD images
 * and waypoint data, then leaves `stage` at 4 so the first `update` call places racers, barricades
 * and camera. `update` is a state machine keyed on the local racer's entry in `states`. In state
 * 0, `stage` drives the intro camera, countdown, results and exit. In states 1 to 3 the host
 * simulates both racers from its own keys plus the client's key packets and broadcasts snapshots
 * through `sendState`, while the client sends keys and applies those snapshots. `render3D` and
 * `render2D` draw according to `drawMode`, `states` and `stage`, and `keyPressed` drives the pause
 * and options menus, the boost action and skipping through intro and results.
 */
import javax.microedition.lcdui.Image;

public final class RacingScreen2 extends BaseScreen {
    /**
     * Static X coordinate at which the racers spawn, set by `loadWaypointFile` from one of the
     * loaded frame arrays plus or minus 5; the rival spawns 5 units further along X.
     */
    private static float spawnOffset;
    /**
     * Countdown digit images that `update` swaps into `countdownImage` while stage 8 runs.
     */
    private Image countdown3, countdown2, countdown1;
    private PlayerAi playerAi;
    private SceneNode backdrop;
    private SceneNode sceneGroup;
    private RaceSceneSetup setup;
    /**
     * Racer nodes by network role: index 0 holds the setup's hero player and index 1 the opponent
     * player, on both host and client.
     */
    private SceneNode[] players = new SceneNode[2];
    /**
     * Local racer's slot: 0 on the host and 1 on the client, with `rivalIndex` always the other
     * slot.
     */
    private int heroIndex;
    private int rivalIndex;
    /**
     * Selects the 3D pass: 0 draws the intro scene with barricades, 1 the racing scene, 2 the
     * results scene.
     */
    private byte drawMode;
    /**
     * Grows from 0 to 45 during stage 10 and is passed to the barricade pair render, so the intro
     * barricade animation follows it.
     */
    private int introOffset;
    /**
     * Pause menu page: 0 is the two-entry list, 1 is the music and vibration options page; the
     * close handler also accepts 2.
     */
    private int menuMode;
    /**
     * Set when racer 0 (`passedA`) or racer 1 (`passedB`) is the first to cross the finish; the
     * host then stops applying that racer's input and bleeds its boost level to zero.
     */
    private boolean passedA;
    private boolean passedB;
    /**
     * Client's progress percentage, read by the host from bytes 5 to 8 of each client key packet;
     * `recordFinish` also checks it.
     */
    private int remoteProgress;
    // HUD and progress fields
    private Image timeIcon, downStrip, energyLabel, speedIcon, speedFill,
            whipIcon, whipFill, energyFill, backStrip, emptyRect,
            mapImage, posImage1, posImage2, posStrip, countdownImage;
    private int screenHeight;
    private int screenWidth;
    /**
     * Planar distance from the car to the current waypoint, recomputed by `updateSegment` on each
     * call.
     */
    private float waypointDist;
    /**
     * Sum of the segment lengths already passed; `totalDist` adds the current waypoint distance to
     * it.
     */
    private float accumDist = 0f;
    private float totalDist = 0f;
    private int waypointIndex = 0;
    /**
     * Flat x, z pairs; `waypointIndex` always points at an x entry and advances by 2.
     */
    private int[] waypoints;
    /**
     * Segment lengths indexed by `segmentIndex`, which starts at 1, so entry 0 is never compared
     * against.
     */
    private int[] segmentLens;
    private int segmentIndex = 1;
    private float carX;
    private float carZ;
    /**
     * In menu page 0 these bound the font sequence ids drawn, from `menuFirst` up to but not
     * including `menuLast`; on page 1 they are 0 or 1 toggles for music and vibration, where 0
     * means on.
     */
    private int menuFirst = 147, menuLast = 147, menuCursor;
    private boolean menuOpen;
    private int elapsedMs;
    private SceneNode[] doorModels;
    private PathFollower follower;
    private SceneNode doorCopy;
    /**
     * Per-racer forward rate in units per second: 15 is the floor that most code clamps to, and 30
     * is the cap used by boosting and accelerating.
     */
    private float[] boostLevels;
    private float boostTimer;
    /**
     * Boost is accepted only while this is at most 5; starting at 1, that allows five boosts per
     * race.
     */
    private byte boostCount = 1;
    /**
     * Pixel width of the whip fill drawn on the HUD, widened by 6 with each boost.
     */
    private int whipCharge = 12;
    private float stepDelta;
    private int distanceCount;
    /**
     * Milliseconds accumulated since the last speed sample in `updateProgress`; reset when a
     * sample is taken.
     */
    private double timeAccum;
    private float checkpointDist;
    private float lastX, lastZ;
    /**
     * Percent of the track covered, computed by `updateSegment` and drawn as the lower HUD bar
     * while below 100.
     */
    private int progress = 0;
    /**
     * Energy counter, drawn as a bar `energy` pixels wide and lowered by one by `updateProgress`
     * whenever `distanceCount` reaches `lapDistance`.
     */
    private int energy = 100;
    private float segmentDist;
    /**
     * Divisor that turns track distance into `progress`; for track 0 the segment lengths after
     * index 0 sum to 1850, and 1850 / 19 gives about 97.
     */
    private float progressScale;
    private float lapDistance;
    private float avgSpeed;
    /**
     * 1 when the local host racer is nearer the path follower's node than the rival, otherwise 2;
     * the host sends it to the client in each snapshot.
     */
    private byte racePosition;
    private SceneNode barricadeLeft;
    private SceneNode finishModel;
    /**
     * Per-racer phase: 0 for stage-driven intro, menu or results, 1 for racing, 2 for finishing, 3
     * to trigger the results scene.
     */
    private byte[] states;
    private int stage = 1;
    private float[] speeds;
    private float velX;
    /**
     * Per-racer camera height above the racer, adjusted between about 3 and 30 by input bits
     * 0x4000 and 0x8000.
     */
    private float[] cameraHeights;
    private float velZ;
    private float stageTimer;
    /**
     * Z coordinate of the finish line, taken from the loaded frame data; `recordFinish` compares
     * racer Z against it plus 1.
     */
    private float finishZ;
    private boolean boostActive;
    private SceneNode barricadeRight;

    /**
     * Host drives racer slot 0 and the client drives slot 1, so every per-racer array is read
     * through these two indices.
     */
    public RacingScreen2() {
        if (isHost) {
            heroIndex = 0;
            rivalIndex = 1;
        } else {
            heroIndex = 1;
            rivalIndex = 0;
        }
        // Zero slots mean no finisher yet; `recordFinish` writes encoded racer ids into them.
        finishOrder = new int[2];
        finishOrder[0] = 0;
        finishOrder[1] = 0;
        accumDist = 0f;
        segmentIndex = 1;
        waypointDist = 0f;
        waypointIndex = 0;
        screenHeight = ScreenUtil.screenHeight;
        screenWidth = ScreenUtil.screenWidth;
        velX = 1f;
        velZ = 1f;
        speeds = new float[2];
        doorModels = new SceneNode[2];
        boostLevels = new float[]{15f, 15f};
        cameraHeights = new float[]{7f, 7f};
        states = new byte[2];
        // Track number 0 to 3; the backdrop model name uses it plus one, so track 0 loads the
        // model numbered 1.
        selectedIndex = matchData[2];

        backdrop = new SceneNode(ModelLoader.loadNode("/7s_Track" +
                (selectedIndex + 1) + ".m3g"));
        setup = new RaceSceneSetup();
        RaceSceneSetup.applyTrackFencing();
        // Player placement here is provisional, because stage 4 of `update` repositions both
        // racers before the race.
        setup.setupPlayersFromState(0, 0);
        RaceSceneSetup.buildScenery();
        speeds[heroIndex] = 10f;
        speeds[rivalIndex] = 10f;
        // Loading milestones, raised step by step from 10 to 73 as each part of the scene is
        // ready.
        loadingProgress = 10;
        try {
            // Default clear colour, overwritten per track in the switch below.
            background.setColor(0x1F4B83);
            downStrip = ScreenUtil.scaleImage(Image.createImage("/Images" +
                    "/7s_Racing_Down.png"), screenWidth, 10);
            backStrip = ScreenUtil.scaleImage(Image.createImage("/Images" +
                    "/7s_backStrip.png"), screenWidth, 30);
            timeIcon = Image.createImage("/Images/7s_Time.png");
            energyLabel = Image.createImage("/Images/7s_Energy_Distance.png");
            speedIcon = Image.createImage("/Images/7s_Speed.png");
            speedFill = Image.createImage("/Images/7s_Speedfill.png");
            whipIcon = Image.createImage("/Images/7s_whip.png");
            whipFill = Image.createImage("/Images/7s_whipfill.png");
            energyFill = Image.createImage("/Images/7s_energyFill.png");
            // The created image is not stored in any field.
            Image.createImage("/Images/7s_distanceFill.png");
            emptyRect = Image.createImage("/Images/7s_emptyRect.png");
            posImage1 = Image.createImage("/Images/7s_posImg1.png");
            posImage2 = Image.createImage("/Images/7s_posImg2.png");
            posStrip = Image.createImage("/Images/7s_posStrip.png");
            countdown3 = Image.createImage("/7s_3.png");
            countdown2 = Image.createImage("/7s_2.png");
            countdown1 = Image.createImage("/7s_1.png");
            countdownImage = countdown3;
            sceneGroup = RaceSceneSetup.sceneGroup;
            {
                // Texture index for the last child of the scene group is the track number plus 8,
                // so track 2 gets texture 10.
                int level = selectedIndex;
                loadingProgress = 20;
                ModelLoader.setTextureFromArray(sceneGroup.getChild(sceneGroup.children.length - 1, 0), 0, level + 8);
                switch (level) {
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
            }
            {
                loadingProgress = 30;
                // Each track sets its own far clip distance, waypoint file, distance divisor,
                // energy step, minimap and waypoint table. The camera needs to see further on the
                // larger tracks: 1000, 1300, 1550 and 1950 units.
                String mapPath = null;
                switch (selectedIndex) {
                    case 0:
                        cameraController.setPerspective(60f, 0.1f, 1000f);
                        loadWaypointFile("/Data_Music/Gen_WayPoint1.txt");
                        progressScale = 19.0f;
                        lapDistance = 100f;
                        mapPath = "/Images/7s_GameMap1.png";
                        // Starting point of track 0 is waypoint (325, 275), which is also where
                        // stage 4 places the track 0 barricades in X and Z.
                        waypoints = new int[]{0x145, 0x113, 0x146, 0x177, 150,
                                0x226, -25, 0x177, -25, -75, 150, -250, 0x146, -75, 0x145, 0x113};
                        segmentLens = new int[]{0, 110, 235, 235, 450, 235,
                                235, 350};
                        break;
                    case 1:
                        cameraController.setPerspective(60f, 0.1f, 1300f);
                        loadWaypointFile("Data_Music/Gen_WayPoint2.txt");
                        progressScale = 26.0f;
                        lapDistance = 130f;
                        mapPath = "/Images/7s_GameMap2.png";
                        waypointIndex = 0;
                        segmentIndex = 1;
                        waypointIndex = 0;
                        segmentIndex = 1;
                        waypoints = new int[]{-27, 175, -25, -375, 150, -550,
                                0x145, -375, 0x145, 0x177, 150, 0x226, -25, 0x177, -27, 175};
                        // Track 1's segments after index 0 sum to 2488, and 2488 / 26 gives about
                        // 96 percent at the end of the table.
                        segmentLens = new int[]{0, 550, 247, 247, 750, 247,
                                247, 200};
                        break;
                    case 2:
                        cameraController.setPerspective(60f, 0.1f, 1550f);
                        loadWaypointFile("/Data_Music/Gen_WayPoint3.txt");
                        progressScale = 33.0f;
                        lapDistance = 150f;
                        mapPath = "/Images/7s_GameMap3.png";
                        segmentIndex = 1;
                        waypointIndex = 0;
                        waypoints = new int[]{0x16f, -450, 0x177, 0x226, 0xe1,
                                0x2bc, 0x4b, 0x226, 0x4b, -550, 0xe1, -700, 0x177, -550, 0x16f, -450};
                        // Track 2's segments after index 0 sum to 3772; with divisor 33 that gives
                        // about 114, so `progress` passes the finish thresholds before the last
                        // segment.
                        segmentLens = new int[]{0, 1000, 393, 393, 1100, 393,
                                393, 100};
                        break;
                    case 3:
                        cameraController.setPerspective(60f, 0.1f, 1950f);
                        loadWaypointFile("/Data_Music/Gen_WayPoint4.txt");
                        mapPath = "/Images/7s_GameMap4.png";
                        progressScale = 40.0f;
                        lapDistance = 200f;
                        segmentIndex = 1;
                        waypointIndex = 0;
                        waypoints = new int[]{0x174, 450, 0x177, 0x226, 0x107,
                                0x2b6, 0x5f, 0x270, -454, -327, -462, -459, -364, -547, 0xba, -694, 0x13b, -668, 0x177
                                , -550, 0x174, 450};
                        // Track 3 has 11 segment lengths and 11 waypoint pairs; the lengths after
                        // index 0 sum to 3946, and 3946 / 40 gives about 99.
                        segmentLens = new int[]{0, 100, 196, 196, 1100, 196,
                                196, 570, 196, 196, 1000};
                        break;
                }
                // If the map image fails to load, `mapImage` stays null and loading continues.
                try {
                    mapImage = Image.createImage(mapPath);
                } catch (Exception ex) {
                }
            }
            players[0] = setup.heroPlayer;
            players[1] = setup.opponentPlayer;

            // Rival door shares the hero door's underlying node, wrapped in its own scene node.
            doorModels[heroIndex] = new SceneNode(ModelLoader.loadNode("/7s_Door.m3g"));
            doorModels[rivalIndex] = new SceneNode(doorModels[heroIndex].node);
            finishModel = new SceneNode(ModelLoader.loadNode("/Models/7s_FinishLine.m3g"));
            // Pointer model marks the local racer: slot 0 on the host, slot 1 on the client.
            if (isHost) {
                players[0].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
            } else {
                players[1].addChild(ModelLoader.loadNode("/Models/7s_Pointer.m3g"));
            }
            playerAi = new PlayerAi(players, doorModels[heroIndex]);
            playerAi.applyLayout(selectedIndex);
            loadingProgress = 40;
            doorCopy = new SceneNode(doorModels[heroIndex].node);
            // Path follower drives a third wrapper of the door node along the loaded frame path;
            // `updateProgress` measures both racers' distance to this node to rank them.
            follower = new PathFollower(doorCopy, ModelLoader.frameA, 0xa);
            loadingProgress = 50;
            barricadeLeft = RaceSceneSetup.barricadeLeft;
            barricadeRight = RaceSceneSetup.barricadeRight;
            loadingProgress = 60;
            // Leaving `stage` at 4 makes the first `update` call run the full start-line
            // placement.
            stage = 4;
            velX = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(2);
            velZ = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(0xa);
            loadingProgress = 65;
            finishZ = ModelLoader.frameA[1];
            // Starts sound track 2 with a -1 argument before the first frame is timed.
            ScreenUtil.sound.play(2, -1);
            loadingProgress = 73;
            // First frame delta is measured from this timestamp.
            lastTime = System.currentTimeMillis();
            return;
        } catch (Exception ex) {
            System.out.println("----" + ex);
            return;
        }
    }

    /**
     * Straight-line distance in the XZ plane, ignoring height; nodes at (3, 4) and (0, 0) give 5.
     */
    private static float distanceBetween(SceneNode nodeA, SceneNode nodeB) {
        float dx = nodeA.getX();
        float dz = nodeA.getZ();
        float ex = nodeB.getX();
        float ez = nodeB.getZ();
        float dist;
        return dist = (float) Math.sqrt((dx - ex) * (dx - ex) + (dz - ez) * (dz - ez));
    }

    /**
     * Picks one of five argument orders for the frame loader at random and derives the spawn X
     * from the first entry of one of the loaded frame arrays. Track 1 mostly uses a -5 offset,
     * while the other tracks often use +5. The frame arrays filled here also give the start Z and
     * `finishZ` used later.
     */
    private void loadWaypointFile(String path) {
        int choice;
        choice = ScreenUtil.random.nextInt(5);
        switch (choice) {
            case 0:
                ModelLoader.loadFrames(getClass().getResourceAsStream(path), 0, 1, 2, 0);
                if (selectedIndex != 1) {
                    spawnOffset = ModelLoader.frameC[0] + 5;
                    break;
                } else {
                    spawnOffset = ModelLoader.frameC[0] - 5;
                    break;
                }
            case 1:
                ModelLoader.loadFrames(getClass().getResourceAsStream(path), 1, 2, 3, 0);
                if (selectedIndex == 1) {
                    spawnOffset = ModelLoader.frameA[0] - 5;
                    break;
                } else {
                    spawnOffset = ModelLoader.frameA[0] - 5;
                    break;
                }
            case 2:
                ModelLoader.loadFrames(getClass().getResourceAsStream(path), 0, 1, 3, 0);
                if (selectedIndex == 1) {
                    spawnOffset = ModelLoader.frameB[0] - 5;
                    break;
                } else {
                    spawnOffset = ModelLoader.frameB[0] + 5;
                    break;
                }
            case 3:
                ModelLoader.loadFrames(getClass().getResourceAsStream(path), 0, 2, 3, 0);
                if (selectedIndex == 1) {
                    spawnOffset = ModelLoader.frameA[0] - 5;
                    break;
                } else {
                    spawnOffset = ModelLoader.frameA[0] + 5;
                    break;
                }
            case 4:
                ModelLoader.loadFrames(getClass().getResourceAsStream(path), 2, 3, 1, 0);
                if (selectedIndex == 1) {
                    spawnOffset = ModelLoader.frameC[0] - 5;
                    break;
                } else {
                    spawnOffset = ModelLoader.frameC[0] - 5;
                    break;
                }
        }
    }

    /**
     * Key presses are handled at once, outside the frame loop. The branches of each case are
     * checked in order, so the first matching state wins; only keys that change menus, stages or
     * boost are listed.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                // Ordered checks: show results from state 7, advance from the stage 7 summary to
                // the stage 15 standings, skip any intro stage below 5 back to start-line
                // placement, leave from stage 15, open the pause menu while racing, or act on the
                // highlighted pause entry.
                if (states[heroIndex] == 7) {
                    drawMode = 2;
                    states[heroIndex] = 3;
                } else if (states[heroIndex] == 0 && stage == 7) {
                    stage = 15;
                    drawMode = 2;
                } else if (states[heroIndex] == 0 && stage < 5) {
                    stage = 4;
                } else if (stage == 15) {
                    stage = 16;
                } else if (states[heroIndex] == 1 && !menuOpen) {
                    menuCursor = 0;
                    // Pause list shows font sequences 0x88 and 0x89 as the two entries, matching
                    // cursor positions 0 and 1.
                    menuFirst = 0x88;
                    menuLast = 0x8A;
                    menuOpen = true;
                    if (Derby.musicOn) {
                        MusicPlayer.stop();
                    }
                    // Pausing sets the local racer to state 0 and `stage` to 20, which no stage
                    // case handles, so `update` idles until the menu closes.
                    states[heroIndex] = 0;
                    stage = 20;
                    // Only the client notifies the other side of the pause; inside this block
                    // `isHost` is false, so the client send thread queues the message and
                    // `joinState` becomes 0x11.
                    if (!isHost) {
                        Object msg = new byte[]{0x10};
                        {
                            int code = 0x11;
                            Object msg1 = msg;
                            if (isHost) {
                                BluetoothServer.sender.queue((byte[]) msg1);
                                hostState = code;
                            } else {
                                BluetoothScanner.sendThread.queueMessage((byte[]) msg1);
                                joinState = code;
                            }
                        }
                    }
                } else if (menuOpen && menuMode == 0) {
                    switch (menuCursor) {
                        // First entry opens the options page, loading each toggle as 0 for on and
                        // 1 for off from the current settings.
                        case 0:
                            menuCursor = 0;
                            if (Derby.musicOn) {
                                menuFirst = 0;
                            } else {
                                menuFirst = 1;
                            }
                            if (Derby.vibrationEnabled) {
                                menuLast = 0;
                            } else {
                                menuLast = 1;
                            }
                            menuMode = 1;
                            break;
                        // Second entry quits: stage 16 makes `render2D` shut down the link and
                        // return to the loading screen.
                        case 1:
                            states[heroIndex] = 0;
                            stage = 16;
                            menuOpen = false;
                            MusicPlayer.release();
                            break;
                    }
                }
                break;
            case -6:
                // Closing from page 0 or 2 resumes music if enabled and returns the local racer to
                // racing.
                if (menuOpen && (menuMode == 0 || menuMode == 2)) {
                    menuOpen = false;
                    System.out.println("isServer" + isHost + "\t\t:inner:" + menuOpen + "\t\tDerby:" + Derby.musicOn + ":animP:" + MusicPlayer.player);
                    if (Derby.musicOn) {
                        MusicPlayer.resume();
                    }
                    states[heroIndex] = 1;
                    menuMode = 0;
                } else if (menuOpen && menuMode == 1) {
                    states[heroIndex] = 0;
                    menuMode = 0;
                    menuCursor = 1;
                    menuFirst = 0x88;
                    menuLast = 0x8A;
                }
                break;
            case -5:
            // 0x35 is the code of the 5 key in MIDP's standard numeric key codes, so it boosts the
            // same way as the other code here.
            case 0x35:
                // Boost needs a use left, no boost animation running, an active race and an
                // expired cooldown. It adds 8 to the boost level, capped at 30: a level of 25
                // becomes 30, not 33. The cooldown of 8 is counted down in seconds by the host's
                // frame loop.
                if (boostCount <= 5 && !boostActive && states[heroIndex] == 1 && boostTimer <= 0f) {
                    boostCount++;
                    whipCharge += 6;
                    boostTimer = 8f;
                    boostLevels[heroIndex] += 8f;
                    if (boostLevels[heroIndex] >= 30f) {
                        boostLevels[heroIndex] = 30f;
                    }
                    boostActive = true;
                }
                break;
            case -4:
                // On the options page, each press flips the highlighted toggle between 0 and 1
                // with wrap-around and applies it at once; turning vibration on vibrates as
                // feedback.
                if (menuOpen && menuMode == 1) {
                    if (menuCursor == 0) {
                        menuFirst++;
                        if (menuFirst > 1) {
                            menuFirst = 0;
                        }
                        if (menuFirst == 0) {
                            Derby.musicOn = true;
                        } else {
                            Derby.musicOn = false;
                        }
                    } else {
                        menuLast++;
                        if (menuLast > 1) {
                            menuLast = 0;
                        }
                        if (menuLast == 0) {
                            Derby.vibrationEnabled = true;
                            Derby.vibrate();
                        } else {
                            Derby.vibrationEnabled = false;
                        }
                    }
                }
                break;
            case -3:
                if (menuOpen && menuMode == 1) {
                    if (menuCursor == 0) {
                        menuFirst--;
                        if (menuFirst < 0) {
                            menuFirst = 1;
                        }
                        if (menuFirst == 0) {
                            Derby.musicOn = true;
                        } else {
                            Derby.musicOn = false;
                        }
                    } else {
                        menuLast--;
                        if (menuLast < 0) {
                            menuLast = 1;
                        }
                        if (menuLast == 0) {
                            Derby.vibrationEnabled = true;
                            Derby.vibrate();
                        } else {
                            Derby.vibrationEnabled = false;
                        }
                    }
                }
                break;
            case -2:
                // Two-entry list, so moving past either end wraps; the options page also has two
                // rows, so it simply flips.
                if (menuOpen && menuMode == 0) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                    }
                } else if (menuOpen && menuMode == 1) {
                    menuCursor = menuCursor == 0 ? 1 : 0;
                }
                break;
            case -1:
                if (menuOpen && menuMode == 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                    }
                } else if (menuOpen && menuMode == 1) {
                    menuCursor = menuCursor == 0 ? 1 : 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per frame with the current key bits. State 0 runs the stage machine. A racing
     * client exchanges packets. The host in a racing, finishing or results state runs the
     * simulation and sends snapshots.
     */
    public final void update(int keys) {
        if (states[heroIndex] == 0) {
            switch (stage) {
                // Start-line placement: both racers go to the spawn X at the start Z, barricades
                // and finish go to the track's start, and the camera is placed behind the local
                // racer's door. The flow then moves to stage 5.
                case 4:
                    drawMode = 0;
                    finishedCount = 0;
                    follower.setSegment(0, 0);
                    players[heroIndex].resetRotation();
                    players[heroIndex].setPosition(spawnOffset, 0.0f,
                            ModelLoader.frameA[1]);
                    doorModels[heroIndex].resetRotation();
                    doorModels[heroIndex].setPosition(players[heroIndex].getX(), 0.0f, players[heroIndex].getZ());
                    velX = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(2);
                    velZ = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(0xa);
                    lastX = players[heroIndex].getX();
                    lastZ = players[heroIndex].getZ();
                    speeds[heroIndex] = 11f;

                    // Track 1 runs in the opposite direction, so every other track turns the
                    // racers 180 degrees about Y.
                    if (selectedIndex != 1) {
                        players[heroIndex].rotate(180f, 0.0f, 1.0f, 0.0f);
                    }
                    players[rivalIndex].resetRotation();
                    players[rivalIndex].setPosition(spawnOffset + 5f, 0.0f,
                            ModelLoader.frameA[1]);
                    if (selectedIndex != 1) {
                        players[rivalIndex].rotate(180f, 0.0f, 1.0f, 0.0f);
                    }
                    barricadeLeft.setPosition(325f, 0.0f, ModelLoader.frameA[1]);
                    introOffset = 0;
                    stage = 4;
                    barricadeLeft.resetRotation();
                    barricadeRight.resetRotation();
                    finishModel.resetRotation();
                    switch (selectedIndex) {
                        case 0:
                            barricadeLeft.setPosition(325f, 5f, 275f);
                            barricadeLeft.rotate(180f, 0.0f, 1.0f, 0.0f);
                            barricadeRight.setPosition(325f, 5f, 275f);
                            barricadeRight.rotate(180f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 1:
                            barricadeLeft.setPosition(-25f, 5f, 175f);
                            barricadeRight.setPosition(-25f, 5f, 175f);
                            finishModel.rotate(180f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 2:
                            barricadeLeft.setPosition(375f, 5f, -450f);
                            barricadeLeft.rotate(180f, 0.0f, 1.0f, 0.0f);
                            barricadeRight.setPosition(375f, 5f, -450f);
                            barricadeRight.rotate(180f, 0.0f, 1.0f, 0.0f);
                            break;
                        case 3:
                            barricadeLeft.setPosition(375f, 5f, 450f);
                            barricadeLeft.rotate(180f, 0.0f, 1.0f, 0.0f);
                            barricadeRight.setPosition(375f, 5f, 450f);
                            barricadeRight.rotate(180f, 0.0f, 1.0f, 0.0f);
                            break;
                    }
                    finishModel.setPosition(barricadeLeft.getX(), 0.0f, barricadeLeft.getZ());
                    players[0].frame = 0x547;
                    players[1].frame = 0x5ab;
                    // `speeds` doubles here as the camera's distance behind the door: it starts at
                    // 8 for the stage 5 pull-back.
                    stage = 5;
                    speeds[heroIndex] = 8.0f;
                    stageTimer = 50f;
                    doorModels[heroIndex].setPosition(players[heroIndex].getX(), 9.0F, players[heroIndex].getZ());
                    // Camera offset is the door's forward axis (matrix elements 2 and 10) scaled
                    // by 12.
                    velX = 12f * doorModels[heroIndex].getMatrixElement(2);
                    velZ = 12f * doorModels[heroIndex].getMatrixElement(0xa);
                    carX = doorModels[heroIndex].getX();
                    carZ = doorModels[heroIndex].getZ();
                    cameraController.setPosition(doorModels[heroIndex].getX() + velX, 0.0f, doorModels[heroIndex].getZ() + velZ);
                    cameraController.lookAt(doorModels[heroIndex].getX(), 0.0f, doorModels[heroIndex].getZ());
                    break;
                // Camera pulls back as the distance grows by 0.03 per millisecond. Going from 8 to
                // 30 takes about 733 ms of frame time before the orbit in stage 6 starts.
                case 5:
                    players[0].advanceLooping(0x547, 0xbb8);
                    players[1].advanceLooping(0x547, 0xbb8);
                    velX = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(2);
                    velZ = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(0xa);
                    // Track 1's reversed heading puts the camera on the other side along Z.
                    if (selectedIndex == 1) {
                        velZ = -velZ;
                    }
                    cameraController.setTranslation(carX + velX, players[0].getY() + cameraHeights[heroIndex], carZ + velZ);
                    speeds[heroIndex] += frameDelta * 0.03f;
                    if (speeds[heroIndex] > 30.0f) {
                        stage = 6;
                        speeds[heroIndex] = 30f;
                        stageTimer = 50f;
                    }
                    cameraController.lookAt(carX, 0.0f, carZ);
                    break;
                // Camera orbits the car at radius `speeds` (30) and height 10, with `stageTimer`
                // as the angle in radians. Starting from 50 and rising 0.003 per millisecond, it
                // passes 53.3 after about 1100 ms, and the flow moves to the start handshake in
                // stage 11.
                case 6:
                    stageTimer += frameDelta * 0.003f;
                    if (selectedIndex == 1) {
                        cameraController.setTranslation(carX - speeds[heroIndex] * (float) Math.sin(stageTimer), 10f, carZ - speeds[heroIndex] * (float) Math.cos(stageTimer));
                    } else {
                        cameraController.setTranslation(carX + speeds[heroIndex] * (float) Math.sin(stageTimer), 10f, carZ + speeds[heroIndex] * (float) Math.cos(stageTimer));
                    }
                    cameraController.lookAt(carX, 0.0f, carZ);
                    if (stageTimer > 53.3f) {
                        stage = 11;
                    }
                    break;
                case 7:
                case 15:
                    raceScene.updateStage();
                    break;
                // Countdown lasts 2100 ms of frame time: digit 3 below 500 ms, digit 2 below 1000
                // ms, then digit 1 until the end. Afterwards the doors turn around, except on
                // track 1, and the zoom-in starts.
                case 8:
                    if (stageTimer < 2100f) {
                        stageTimer += frameDelta;
                        players[0].advanceLooping(0x547, 0xbb8);
                        players[1].advanceLooping(0x547, 0xbb8);
                        if (stageTimer < 1000f) {
                            if (stageTimer < 500f) {
                                countdownImage = countdown3;
                            } else {
                                countdownImage = countdown2;
                            }
                        } else {
                            countdownImage = countdown1;
                        }
                    } else {
                        stage = 9;
                        if (selectedIndex != 1) {
                            doorModels[heroIndex].rotate(180f, 0.0f, 1.0f, 0.0f);
                            doorModels[rivalIndex].rotate(180f, 0.0f, 1.0f, 0.0f);
                        }
                    }
                    break;
                // Camera closes in from distance 30 to 16 at 0.03 per millisecond, about 467 ms,
                // then the barricades open in stage 10.
                case 9:
                    if (speeds[heroIndex] > 16.0f) {
                        speeds[heroIndex] -= frameDelta * 0.03f;
                        velX = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(2);
                        velZ = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(0xa);
                        cameraController.setPosition(carX + velX, 10f, carZ + velZ);
                        cameraController.lookAt(carX, 0.0f, carZ);
                    } else {
                        stage = 10;
                    }
                    break;
                // `introOffset` rises by 0.25 per millisecond, truncated to an int, until it
                // reaches 45. Then the race starts: both racers enter state 1, the animation
                // frames and camera distances are reset, music resumes and the position image is
                // chosen by role.
                case 10:
                    if (introOffset < 45) {
                        introOffset = (int) ((float) introOffset + frameDelta * 0.25f);
                    } else {
                        stage = 12;
                        stageTimer = 50f;
                        states[heroIndex] = 1;
                        states[rivalIndex] = 1;
                        drawMode = 1;
                        velX = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(2);
                        velZ = speeds[heroIndex] * doorModels[heroIndex].getMatrixElement(0xa);
                        progress = 0;
                        players[0].frame = 0xbb9;
                        players[1].frame = 0xbeb;
                        speeds[1] = 6f;
                        speeds[0] = 10f;
                        players[heroIndex].setPartVisible(3, players[heroIndex].children.length - 1, true);
                        doorModels[heroIndex].setPosition(players[heroIndex].getX(), players[heroIndex].getY(), players[heroIndex].getZ());
                        doorModels[rivalIndex].setPosition(players[rivalIndex].getX(), players[rivalIndex].getY(), players[rivalIndex].getZ());
                        if (Derby.musicOn) {
                            MusicPlayer.resume();
                        }
                        if (isHost) {
                            countdownImage = posImage1;
                        } else {
                            countdownImage = posImage2;
                        }
                    }
                    break;
                // Start handshake: the client sends a two-byte message with byte 1 set to 8 and
                // enters the countdown at once. The host waits on its receiver for that message,
                // so both begin counting on the same exchange.
                case 11:
                    if (!isHost) {
                        byte[] msg;
                        (msg = new byte[2])[1] = 8;
                        stageTimer = 0f;
                        stage = 8;
                        progress = screenWidth;
                        barricadeRight.frame = 0;
                        countdownImage = countdown1;
                        BluetoothScanner.sendThread.queueMessage(msg);
                    } else {
                        byte[] msg;
                        if ((msg = BluetoothServer.receiver.takeData()) != null && msg[1] == 8) {
                            stageTimer = 0f;
                            stage = 8;
                            progress = screenWidth;
                            barricadeRight.frame = 0;
                            countdownImage = countdown1;
                        }
                    }
                    break;
            }
        } else if (!isHost && states[heroIndex] == 1) {
            // client: send own key state and progress, then apply the host's snapshot
            byte[] msg;
            (msg = new byte[9])[0] = 1;
            System.arraycopy(ByteConverter.intToBytes(keys), 0, msg, 1, 4);
            System.arraycopy(ByteConverter.intToBytes(progress), 0, msg, 5, 4);
            BluetoothScanner.sendThread.queueMessage(msg);
            // Without a snapshot this frame, the client leaves the scene as it was last drawn.
            if ((msg = BluetoothScanner.receiverThread.consumeData()) == null) {
                return;
            }
            // Type 2 snapshot: bytes 1 to 56 hold 14 floats. Those are X, Z and the two forward
            // matrix elements per racer, then the client's door, boost level and camera height.
            // Bytes 57 to 60 carry the float bits of the client's camera distance, byte 61 its
            // state and byte 62 the race position.
            if (msg[0] == 2) {
                byte[] temp = new byte[0x38];
                System.arraycopy(msg, 1, temp, 0, 0x38);
                float[] values = ByteConverter.bytesToFloats(temp);
                for (int cnt = 0; cnt < 2; cnt++) {
                    players[cnt].setMatrix(values[cnt * 4], values[cnt * 4 + 1], values[cnt * 4 + 2], values[cnt * 4 + 3]);
                }
                doorModels[1].setMatrix(values[8], values[9], values[10], values[0xb]);
                boostLevels[1] = values[0xc];
                cameraHeights[1] = values[0xd];
                System.arraycopy(msg, 0x39, temp, 0, 4);
                speeds[1] = Float.intBitsToFloat(ByteConverter.bytesToInt(temp));
                states[1] = msg[61];
                racePosition = msg[0x3e];
                // Race position is computed from the host's point of view, so a host position of 1
                // means the client is second and shows the second-place image.
                if (racePosition == 1) {
                    countdownImage = posImage2;
                } else {
                    countdownImage = posImage1;
                }
                velX = 12f * doorModels[1].getMatrixElement(2);
                velZ = 12f * doorModels[1].getMatrixElement(0xa);
                carX = players[1].getX();
                carZ = players[1].getZ();
                // Once `segmentIndex` reaches the table length, waypoint tracking stops and
                // `progress` keeps its last value.
                if (segmentIndex < segmentLens.length) {
                    updateSegment();
                }
                // Client measures progress on its own racer, slot 1, using the same shared
                // last-position fields the host uses for slot 0.
                updateProgress(1);
                players[0].advanceLooping(0xbb9, 0xed8);
                players[1].advanceLooping(0xbb9, 0xed8);
                cameraController.setPosition(doorModels[1].getX() + velX, players[1].getY() + cameraHeights[1], doorModels[1].getZ() + velZ);
                cameraController.lookAt(doorModels[1].getX() + 0.1f, 2.0f, doorModels[1].getZ() + 0.1f);
            } else if (msg[0] == 5) {
                states[1] = msg[1];
                finishOrder[0] = msg[2];
                finishOrder[1] = msg[3];
                finishedCount = msg[4];
            }
        } else {
            if (states[0] == 1 && isHost) {
                try {
                    byte[] temp;
                    // Inputs are applied only on frames when a client key packet has arrived, so
                    // the host's own keys also wait for the link. A racer that has already crossed
                    // the finish first gets no more input.
                    if ((temp = BluetoothServer.receiver.takeData()) != null) {
                        byte[] tmp = new byte[4];
                        System.arraycopy(temp, 1, tmp, 0, 4);
                        int remoteKey = ByteConverter.bytesToInt(tmp);
                        tmp = new byte[4];
                        System.arraycopy(temp, 5, tmp, 0, 4);
                        remoteProgress = ByteConverter.bytesToInt(tmp);
                        if (!passedA) {
                            applyInput(keys, heroIndex);
                        }
                        if (!passedB) {
                            applyInput(remoteKey, rivalIndex);
                        }
                    }
                } catch (Exception ex) {
                }
                // During a boost the host racer's animation is held at frame 0xed8 or later and
                // advanced. Once it passes frame 0x1194, the boost ends and looping returns to the
                // normal range.
                int frameLimit = boostActive ? 0x11c6 : 0xed8;
                if (boostActive) {
                    players[heroIndex].frame += (int) frameDelta;
                    if (players[heroIndex].frame <= 0xed8) {
                        players[heroIndex].frame = 0xed8;
                    } else if (players[heroIndex].frame > 0x1194) {
                        boostActive = false;
                    }
                } else {
                    players[heroIndex].advanceLooping(0xbb9, frameLimit);
                }
                players[0].advanceLooping(0xbb9, frameLimit);
                players[1].advanceLooping(0xbb9, 0xed8);
                // Each door sits 5 units behind its racer along the racer's forward axis.
                doorModels[0].setPosition(players[0].getX() - 5 * players[0].getMatrixElement(2), 0.0f, players[0].getZ() - 5 * players[0].getMatrixElement(0xa));
                doorModels[1].setPosition(players[1].getX() - players[1].getMatrixElement(2) * 5, 0.0f, players[1].getZ() - players[1].getMatrixElement(0xa) * 5);
                follower.update();
                carX = doorModels[heroIndex].getX();
                carZ = doorModels[heroIndex].getZ();
                cameraController.setTranslation(carX + velX, players[0].getY() + cameraHeights[0], carZ + velZ);
                cameraController.lookAt(carX + 0.1f, players[0].getY(), carZ + 0.1f);
                // Boost bleed for racers that have finished runs inside this two-pass loop, so a
                // finished racer loses 1.0 per frame. Each racer then moves forward by its boost
                // level times the frame time in seconds: 15 units per second over a 50 ms frame
                // gives 0.75 units.
                for (int cnt = 0; cnt < 2; cnt++) {
                    if (passedA) {
                        if (boostLevels[0] > 0.0F) {
                            boostLevels[0] -= 0.5f;
                        } else {
                            boostLevels[0] = 0.0f;
                        }
                    }
                    if (passedB) {
                        if (boostLevels[1] > 0.0F) {
                            boostLevels[1] -= 0.5f;
                        } else {
                            boostLevels[1] = 0.0f;
                        }
                    }
                    stepDelta = boostLevels[cnt] * (frameDelta / 1000.0f);
                    players[cnt].moveForward(stepDelta);
                }
                timeAccum += frameDelta;
                updateProgress(0);
                // While energy is below 30, a boost level above 15 drains at 0.002 per
                // millisecond. Otherwise, as long as the cooldown has not gone negative, the level
                // and the cooldown both drain at 0.001 per millisecond, so the cooldown of 8 lasts
                // 8000 ms.
                if (energy >= 0 && energy < 0x1E && boostLevels[heroIndex] > 15.0F) {
                    boostLevels[heroIndex] -= frameDelta * 0.002f;
                } else if (boostTimer >= 0) {
                    boostLevels[heroIndex] -= (frameDelta * 0.001f);
                    boostTimer -= (frameDelta * 0.001f);
                }
                // Out of energy, the local racer is held at the base boost level of 15 while
                // progress is still updated.
                if ((energy <= 1) && progress < 100) {
                    energy = 0;
                    boostLevels[heroIndex] = 15.0f;
                    timeAccum += frameDelta;
                    updateProgress(0);
                }
                resolveCollisions(0);
                resolveCollisions(1);
                // Finish slot codes encode each racer's match entry as entry times 5 plus 30. The
                // results scene reverses that: entry 2 gives code 40, and (40 - 30) / 5 gives 2.
                recordFinish(0, matchData[1] * 5 + 0x1e);
                recordFinish(1, matchData[0] * 5 + 0x1e);
                if (segmentIndex < segmentLens.length) {
                    updateSegment();
                }
                sendState();
                return;
            } else if (states[heroIndex] == 2) {
                if (!isHost) {
                    byte[] msg;
                    if ((msg = BluetoothScanner.receiverThread.consumeData()) == null) {
                        return;
                    }
                    if (msg[0] == 3) {
                        states[1] = msg[1];
                    }
                } else {
                    sendState();
                    if (boostLevels[heroIndex] > 0.0F) {
                        boostLevels[heroIndex] -= 0.5F;
                        players[0].advanceLooping(0xbb9, 0xed8);
                    } else {
                        boostLevels[heroIndex] = 0.0f;
                    }
                    // When two finishes are recorded, both sides switch to state 3; the two-byte
                    // message with type 3 and value 3 moves the client there too.
                    if (finishedCount >= 2) {
                        states[heroIndex] = 3;
                        states[rivalIndex] = 3;
                        drawMode = 2;
                        byte[] msg;
                        (msg = new byte[2])[0] = 3;
                        msg[1] = 3;
                        BluetoothServer.sender.queue(msg);
                    }
                    stepDelta = boostLevels[heroIndex] * (frameDelta / 1000.0f);
                    players[0].moveForward(stepDelta);
                    players[1].moveForward(stepDelta);
                    doorModels[0].setPosition(players[heroIndex].getX(), 0.0f, players[heroIndex].getZ());
                    doorModels[1].setPosition(players[rivalIndex].getX(), 0.0f, players[rivalIndex].getZ());
                }
            } else if (states[heroIndex] == 3) {
                finishModel.setPosition(420f, -2.0f, 275f);
                finishModel.setPartVisible(4, 0, false);
                ScreenUtil.sound.play(3, -1);
                raceScene.stage = 1;
                raceScene.enterStage();
                int id = (finishOrder[0] - 30) / 5;
                ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, id);
                ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 1, id);
                ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 2, id);
                ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 3, id);
                stage = 7;
                states[heroIndex] = 0;
                states[rivalIndex] = 0;
                drawMode = 2;
                if (Derby.musicOn) {
                    MusicPlayer.resume();
                }
            }
        }
    }

    /**
     * Host-only broadcast, skipped when no server exists. In the finishing phase it sends a 5-byte
     * type 5 result packet and marks the client as state 3. While racing it sends the 63-byte type
     * 2 snapshot that the client's update loop decodes at the same offsets.
     */
    private void sendState() {
        if (bluetoothServer != null) {
            if (states[0] == 2) {
                byte[] msg;
                (msg = new byte[5])[0] = 5;
                // Client state is set to 3 locally and in byte 1, so the client moves to results
                // while the host itself is still finishing.
                states[1] = 3;
                msg[1] = 3;
                msg[2] = (byte) finishOrder[0];
                msg[3] = (byte) finishOrder[1];
                msg[4] = (byte) finishedCount;
                BluetoothServer.sender.queue(msg);
            } else if (states[0] == 1) {
                // snapshot: 14 floats, rival speed bits, rival state, race position
                byte[] msg;
                (msg = new byte[0x3f])[0] = 2;
                int cnt;
                // 14 floats occupy 56 bytes, copied into bytes 1 to 56 right after the type byte.
                float[] tempFloats = new float[0xe];
                for (cnt = 0; cnt < 2; cnt++) {
                    tempFloats[cnt << 2] = players[cnt].getX();
                    tempFloats[cnt * 4 + 1] = players[cnt].getZ();
                    tempFloats[cnt * 4 + 2] = players[cnt].getMatrixElement(2);
                    tempFloats[cnt * 4 + 3] = players[cnt].getMatrixElement(0xa);
                }
                tempFloats[8] = doorModels[rivalIndex].getX();
                tempFloats[9] = doorModels[rivalIndex].getZ();
                tempFloats[10] = doorModels[rivalIndex].getMatrixElement(2);
                tempFloats[11] = doorModels[rivalIndex].getMatrixElement(0xa);
                tempFloats[12] = boostLevels[rivalIndex];
                tempFloats[13] = cameraHeights[rivalIndex];
                byte[] temp = ByteConverter.floatsToBytes(tempFloats);
                System.arraycopy(temp, 0, msg, 1, 0x38);
                // Camera distance goes over the link as raw float bits in bytes 57 to 60, and the
                // client rebuilds it with `Float.intBitsToFloat`.
                int tmpInt = Float.floatToIntBits(speeds[rivalIndex]);
                temp = ByteConverter.intToBytes(tmpInt);
                System.arraycopy(temp, 0, msg, 0x39, 4);
                msg[61] = states[1];
                msg[0x3e] = racePosition;
                BluetoothServer.sender.queue(msg);
            }
        }
    }

    /**
     * Draws the 3D scene into the bound graphics each frame. The first call only sets
     * `initialized` and draws nothing. Exceptions are swallowed, so a failed frame is skipped.
     */
    public final void render3D() {
        try {
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);
            if (initialized) {
                if (drawMode == 0) {
                    // Backdrop placement depends on the track: tracks 0 to 2 use a quad with
                    // track-specific arguments, and track 3 renders the backdrop node directly.
                    switch (selectedIndex) {
                        case 0:
                            backdrop.renderQuad(0x96, 150);
                            break;
                        case 1:
                            backdrop.renderQuad(0x96, 0);
                            break;
                        case 2:
                            backdrop.renderQuad(0xe1, 0);
                            break;
                        case 3:
                            backdrop.render();
                            break;
                    }
                    RaceSceneSetup.trackModel.render();
                    players[0].animateChildren();
                    players[1].animateChildren();
                    finishModel.render();
                    // Barricades are drawn as a pair, with the second one's X position, a
                    // direction flag that is false only on track 1, and the barricade offset from
                    // stage 10.
                    boolean lookFlag = selectedIndex != 1;
                    barricadeLeft.renderPair(barricadeRight.getX(), lookFlag, introOffset);
                    RaceSceneSetup.sceneGroup.renderChildren();
                    barricadeRight.render();
                } else if (drawMode == 1) {
                    switch (selectedIndex) {
                        case 0:
                            backdrop.renderQuad(0x96, 150);
                            break;
                        case 1:
                            backdrop.renderQuad(0x96, 0);
                            break;
                        case 2:
                            backdrop.renderQuad(0xe1, 0);
                            break;
                        case 3:
                            backdrop.render();
                            break;
                    }
                    RaceSceneSetup.trackModel.render();
                    players[0].animateChildren();
                    players[1].animateChildren();
                    finishModel.render();
                    RaceSceneSetup.sceneGroup.renderChildren();
                } else if (drawMode == 2) {
                    if (stage == 7 || stage == 15) {
                        raceScene.renderStage();
                    }
                    RaceSceneSetup.trackModel.render();
                    finishModel.render();
                }
            } else {
                initialized = true;
            }
            graphics3D.releaseTarget();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the overlay according to priority: pause menu first, then the racing HUD, the
     * finishing timer, and finally the per-stage intro and results screens.
     */
    public final void render2D() {
        if (menuOpen) {
            graphics.drawImage(raceScene.upStrip, 0, 0, 0);
            graphics.drawImage(raceScene.downStrip, 0, screenHeight - raceScene.downStrip.getHeight(), 0);
            graphics.drawRegion(raceScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - raceScene.arrowsImage.getHeight(), 0);
            switch (menuMode) {
                case 0:
                    // Page 0 lists entries at screenHeight / 16 spacing, starting at h/2 - h/8 -
                    // h/32. On a 320-pixel screen that is 160 - 40 - 10 = 110, then 130. The
                    // highlighted entry gets a filled box sized to its text width.
                    for (int m = menuFirst, cnt = 0; m < menuLast; m++, cnt++) {
                        if (menuCursor == cnt) {
                            graphics.setColor(93, 53, 51);
                            graphics.fillRect((screenWidth >> 1) - (font.measureSequence(m) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + cnt * (screenHeight >> 4) + 3, font.measureSequence(m) + 1, 11);
                            graphics.setColor(255, 254, 187);
                            graphics.drawRect((screenWidth >> 1) - (font.measureSequence(m) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + cnt * (screenHeight >> 4) + 3, font.measureSequence(m) + 2, 12);
                            font.drawSequence(m, (screenWidth >> 1) - (font.measureSequence(m) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + cnt * (screenHeight >> 4));
                        } else {
                            font.drawSequence(m, (screenWidth >>> 1) - (font.measureSequence(m) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + cnt * (screenHeight >> 4));
                        }
                    }
                    graphics.drawImage(backImage, 2, screenHeight - 16, 0);
                    graphics.drawImage(okImage, screenWidth - 20, screenHeight - 16, 0);
                    break;
                case 1:
                    // Options page has two rows 30 pixels apart: labels from sequences 7 and 8,
                    // values from sequence 9 or 10 depending on each toggle. The highlight box
                    // width follows the label of the row under the cursor.
                    int temp = (screenHeight >> 1) - 30;
                    int temp1 = temp;
                    graphics.drawImage(backImage, 2, screenHeight - 16, 0);
                    graphics.setColor(99, 38, 37);
                    graphics.fillRect((screenWidth >> 1) - (font.measureSequence(13) >> 1), (screenHeight >> 3) + 3, font.measureSequence(13) + 2, 15);
                    font.drawSequence(13, (screenWidth >> 1) - (font.measureSequence(13) >> 1), screenHeight >> 3);
                    if (menuCursor == 0) {
                        temp1 = temp;
                    } else {
                        temp1 += 30;
                    }
                    graphics.setColor(41, 15, 14);
                    graphics.fillRoundRect((screenWidth >> 4) - 2, temp1 + 3, font.measureSequence(menuCursor + 7) + 3, 12, 10, 10);
                    graphics.setColor(255, 230, 117);
                    graphics.drawRoundRect((screenWidth >> 4) - 2, temp1 + 3, font.measureSequence(menuCursor + 7) + 3, 12, 10, 10);
                    font.drawSequence(7, (screenWidth >> 4), temp);
                    font.drawSequence(8, (screenWidth >> 4), temp + 30);
                    font.drawSequence(menuFirst + 9, (screenWidth >> 1) + (screenWidth >> 2), temp);
                    font.drawSequence(menuLast + 9, (screenWidth >> 1) + (screenWidth >> 2), temp + 30);
                    // Arrow glyphs from the shared arrows image bracket the value of the
                    // highlighted row.
                    graphics.drawRegion(raceScene.arrowsImage, 0, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) - 8, temp1 + 5, 0);
                    graphics.drawRegion(raceScene.arrowsImage, 15, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) + font.measureSequence(10) + 2, temp1 + 5, 0);
                    break;
            }
        } else if (states[heroIndex] == 1) {
            graphics.drawImage(posStrip, screenWidth - (timeIcon.getWidth() + posStrip.getWidth()), 0, 0);
            graphics.drawImage(countdownImage, screenWidth - (timeIcon.getWidth() + posStrip.getWidth() - (screenWidth >> 5)), 5, 0);
            graphics.drawImage(downStrip, 0, screenHeight - 40, 0);
            graphics.drawImage(backStrip, 0, screenHeight - backStrip.getHeight(), 0);
            graphics.drawImage(energyLabel, 0, screenHeight - energyLabel.getHeight(), 0);
            graphics.drawImage(emptyRect, energyLabel.getWidth(), (screenHeight) + (screenHeight >> 6) - energyLabel.getHeight(), 0);
            graphics.drawImage(emptyRect, energyLabel.getWidth(), (screenHeight) + (screenHeight >> 6) - (energyLabel.getHeight() >> 1), 0);
            // Progress bar is drawn only below 100, with its width in pixels equal to the
            // percentage.
            if (progress < 100) {
                graphics.drawRegion(energyFill, 0, 0, (progress), 8, 0, energyLabel.getWidth(), (screenHeight) + (screenHeight >> 6)
                        - (energyLabel.getHeight() >> 1), 0);
            }
            graphics.drawRegion(energyFill, 0, 0, (energy), 8, 0, energyLabel.getWidth(), (screenHeight) + (screenHeight >> 6) - energyLabel.getHeight(), 0);
            graphics.drawImage(whipIcon, screenWidth - whipIcon.getWidth(), screenHeight - whipIcon.getHeight(), 0);
            graphics.drawRegion(whipFill, 0, 0, whipCharge, 14, 0, screenWidth - whipIcon.getWidth(), screenHeight - whipIcon.getHeight(), 0);
            graphics.drawImage(speedIcon, screenWidth - speedIcon.getWidth(), screenHeight - whipIcon.getHeight() - speedIcon.getHeight(), 0);
            // Speed fill width is the boost level plus 20, so a level of 15 shows 35 pixels and
            // the cap of 30 shows 50.
            graphics.drawRegion(speedFill, 0, 0, (int) (boostLevels[heroIndex] + 20.0f), 22, 0, screenWidth - speedIcon.getWidth(), screenHeight - whipIcon.getHeight() - speedIcon.getHeight(), 0);
            // Minimap is drawn at (-22, -31). Racer dots use world position offset by (1100,
            // 1550), divided by 25 and shifted by (-24, -32): a racer at the origin shows at (20,
            // 30).
            graphics.drawImage(mapImage, -22, -31, 0);
            graphics.setColor(0, 0, 0);
            graphics.fillRect((int) ((players[1].getX() + 1100.0f) / 25) - 24, (int) ((players[1].getZ() + 1550.0f) / 25) - 32, 4, 4);
            // Red dot is slot 0, the host's racer; black is slot 1.
            graphics.setColor(255, 0, 0);
            graphics.fillRect((int) ((players[0].getX() + 1100.0f) / 25) - 24, (int) ((players[0].getZ() + 1550.0f) / 25) - 32, 4, 4);
            // Race time advances only while this HUD is drawn. For example, 125000 ms gives 125 s,
            // shown as minutes 2 and seconds 5.
            elapsedMs += frameDelta;
            raceSeconds = elapsedMs / 1000;
            graphics.drawImage(timeIcon, screenWidth - timeIcon.getWidth(), 0, 0);
            font.drawTime(raceSeconds / 60, raceSeconds % 60, screenWidth - 4, 0);
            graphics.setColor(93, 53, 51);
            graphics.fillRect(-2, screenHeight - backStrip.getHeight() - downStrip.getHeight() - 10, screenWidth + 2, 13);
            graphics.setColor(255, 254, 187);
            graphics.drawRect(-2, screenHeight - backStrip.getHeight() - downStrip.getHeight() - 10, screenWidth + 2, 13);
            font.drawScrolling(0x99, font.measureSequence(0x99), screenHeight - backStrip.getHeight() - downStrip.getHeight() - 12);
        } else if (states[heroIndex] == 2) {
            elapsedMs += frameDelta;
            raceSeconds = elapsedMs / 1000;
            graphics.drawImage(timeIcon, (screenWidth) - timeIcon.getWidth(), 0, 0);
            font.drawTime((raceSeconds / 60), (raceSeconds % 60), (screenWidth) - 4, 0);
        } else if (states[heroIndex] == 0) {
            switch (stage) {
                // Intro stages up to 4 show only the skip hint and return early.
                case 1:
                case 2:
                case 3:
                case 4:
                    graphics.drawImage(skipImage, screenWidth - 22, screenHeight - 16, 0);
                    return;
                case 7:
                    graphics.drawImage(raceScene.upStrip, 0, 0, 0);
                    graphics.drawImage(raceScene.downStrip, 0, screenHeight - 20, 0);
                    graphics.drawRegion(backgroundImage, 0, 0, screenWidth, 65, 0, 0, screenHeight - 85, 0);
                    graphics.drawLine(0, screenHeight - 65, screenWidth, screenHeight - 65);
                    graphics.setColor(255, 230, 120);
                    graphics.drawRect(2, screenHeight - 65, screenWidth - 4, 0x2d);
                    font.drawSequence(0x9b, 4, screenHeight - 82);
                    font.drawSequence(0x7c, 4, screenHeight - 60);
                    font.drawSequence(0x3c, 4, screenHeight - 40);
                    // Summary shows the first finisher's slot code directly as a font sequence id,
                    // and the track's sequence as track times 5 plus 0x41.
                    font.drawSequence(finishOrder[0], (screenWidth) - (font.measureSequence(finishOrder[0]) + 8), screenHeight - 60);
                    font.drawSequence(selectedIndex * 5 + 0x41, (screenWidth) - (font.measureSequence(selectedIndex * 5 + 0x41) + 8), screenHeight - 40);
                    graphics.drawImage(okImage, screenWidth - 20, screenHeight - 16, 0);
                    return;
                case 8:
                    if (countdownImage != null) {
                        graphics.drawImage(countdownImage, screenWidth >> 1, screenHeight >> 1, 0);
                    }
                    break;
                case 11:
                    font.drawSequence(0xa0, (screenWidth >> 1) - (font.measureSequence(0xa0) >> 1), screenHeight >> 1);
                    break;
                case 15:
                    graphics.drawImage(raceScene.upStrip, 0, 0, 0);
                    graphics.drawImage(raceScene.downStrip, 0, screenHeight - 20, 0);
                    graphics.drawRegion(backgroundImage, 0, 0, screenWidth, 68, 0, 0, screenHeight - 90, 0);
                    graphics.drawLine(0, screenHeight - 67, screenWidth, screenHeight - 67);
                    font.drawSequence(0x7c, 4, screenHeight - 68);
                    font.drawSequence(0x7d, (screenWidth >> 1), screenHeight - 68);
                    graphics.drawImage(okImage, screenWidth - 20, screenHeight - 16, 0);
                    // Standings list both finish slot codes with their place numbers, 17 pixels
                    // apart.
                    for (int cnt = 0; cnt < 2; cnt++) {
                        font.drawSequence(finishOrder[cnt], 4, screenHeight - (0x44 - (cnt + 1) * 0x11));
                        font.drawNumber(cnt + 1, (screenWidth >> 1) + (screenWidth >> 3), screenHeight - (0x44 - (cnt + 1) * 0x11));
                    }
                    font.drawSequence(0x9c, 4, (screenHeight) - 88);
                    break;
                // Exit path: the host closes its receiver and sender and stops the server, or the
                // client resets its scanner. Then the screen releases its assets, hands off to the
                // loading screen and sets `stage` to 17, so this teardown runs once.
                case 16:
                    try {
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
                        release();
                        raceScene.leaveStage(3);
                        System.gc();
                        MainCanvas.createLoadingScreen();
                        MainCanvas.loadingScreen.start();
                        MainCanvas.setScene(1);
                        stage = 0x11;
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    /**
     * Drops references so the scene can be collected, and asks the setup object to clear its
     * models. Only the local door slot is cleared, and the finish order becomes null, so no race
     * logic may run after this.
     */
    public final void release() {
        sceneGroup = null;
        finishModel = null;
        doorModels[heroIndex] = null;
        follower = null;
        doorCopy = null;
        barricadeLeft = null;
        if (setup != null) {
            setup.clearModels();
        }
        setup = null;
        timeIcon = null;
        downStrip = null;
        energyLabel = null;
        speedIcon = null;
        speedFill = null;
        whipIcon = null;
        whipFill = null;
        energyFill = null;
        backStrip = null;
        emptyRect = null;
        mapImage = null;
        posImage1 = null;
        posImage2 = null;
        posStrip = null;
        finishOrder = null;
    }

    /**
     * Adds the distance the given racer moved since the last call. Every 5 units it samples
     * average speed and turns it into a distance count that drains energy. On the host it also
     * updates the race position. The last-position fields are shared, so each side calls this for
     * one racer only.
     */
    private void updateProgress(int index) {
        float currentX = players[index].getX();
        float currentZ = players[index].getZ();
        float deltaX = currentX - lastX;
        float deltaZ = currentZ - lastZ;
        float step = (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        lastX = currentX;
        lastZ = currentZ;
        segmentDist += step;
        checkpointDist += step;
        timeAccum += frameDelta;
        if (segmentDist >= 5.0f && progress <= 100) {
            // Average speed in units per second, truncated and capped at 30: 5 units over 250 ms
            // gives 20.
            avgSpeed = (float) (segmentDist / timeAccum);
            avgSpeed = (int) (avgSpeed * 1000);
            if (avgSpeed > 30f) {
                avgSpeed = 30f;
            }
            timeAccum = 0.0;
            segmentDist = 0.0f;
            {
                float compoundInterest = 1.0f;
                float preCompoundInterest = 1.0f;
                // Sum of the series 1 + x + x^2/2! + ..., which approximates e^x. After each term
                // the next is multiplied by x / n, and the loop stops once a term drops to 0.01 or
                // below. At speed 0 the exponent is 3.2 and the result is about 24.5. At speed 30
                // it is 3.395, about 29.8.
                float exponent = (float) (3.2f + avgSpeed * 0.0065);
                // power series of e^exponent
                for (float term = exponent; Math.abs(term) > 0.01f; term *= exponent / preCompoundInterest) {
                    compoundInterest += term;
                    preCompoundInterest += 1.0f;
                }
                distanceCount += (int) Math.floor(compoundInterest);
            }
            // Each time the count reaches `lapDistance`, energy drops by one and the excess
            // carries over. On track 0 (100) that happens roughly every fourth or fifth 5-unit
            // sample.
            if (distanceCount >= lapDistance && energy >= 1) {
                energy--;
                distanceCount = (int) (distanceCount - lapDistance);
            }
        }
        if (isHost) {
            // Whichever racer is nearer the path follower's node is ranked first.
            if (distanceBetween(doorCopy, players[heroIndex]) < distanceBetween(doorCopy, players[rivalIndex])) {
                racePosition = 1;
                countdownImage = posImage1;
            } else {
                racePosition = 2;
                countdownImage = posImage2;
            }
        }
    }

    /**
     * Measures the car's distance to the current waypoint. Once it exceeds the current segment's
     * length, the next pair becomes the target and that length is added to the passed total.
     * Progress is total distance divided by the track's scale. On track 0, a car 120 units from
     * (325, 275) passes segment 1 (110), giving 110 / 19, about 5 percent.
     */
    private void updateSegment() {
        try {
            waypointDist = (float) Math.sqrt((carX - waypoints[waypointIndex]) * (carX - waypoints[waypointIndex])
                    + (carZ - waypoints[waypointIndex + 1]) * (carZ - waypoints[waypointIndex + 1]));
            totalDist = (float) accumDist + ((float) waypointDist);
            if (waypointDist > segmentLens[segmentIndex] && segmentIndex < segmentLens.length) {
                waypointIndex += 2;
                accumDist += segmentLens[segmentIndex];
                totalDist = accumDist;
                segmentIndex++;
            }
            progress = (int) (totalDist / (progressScale));
        } catch (Exception ex) {
        }
    }

    /**
     * Applies one racer's key bits on the host. Bit 1 or 0x40 raises the boost level by 1 up to 30
     * while energy is above 30. Bit 2 or 0x1000 lowers it by 0.5 down to 15. Bits 4 or 0x100 and 8
     * or 0x400 steer the racer and its door by the frame time divided by the AI's caps.
     */
    private void applyInput(int keyCode, int index) {
        if ((((keyCode & 1) != 0) || ((keyCode & 0x40) != 0)) && energy > 30 && states[index] != 0) {
            if (boostLevels[index] < 30.0f) {
                boostLevels[index] += 1.0f;
            } else if (energy < 30 && boostLevels[index] > 15.0f) {
                boostLevels[index] -= 0.5f;
            }
            // Shared `heroSpeed` takes the truncated boost level of whichever racer was processed
            // last.
            heroSpeed = (int) (boostLevels[index]);
        } else if (((keyCode & 2) != 0 || (keyCode & 0x1000) != 0) && states[index] != 0) {
            if (boostLevels[index] > 15.0F) {
                boostLevels[index] -= (0.5f);
            } else {
                boostLevels[index] = 15.0f;
            }
            heroSpeed = (int) (boostLevels[index]);
        }
        if (((keyCode & 4) != 0 || (keyCode & 0x100) != 0) && states[index] != 0) {
            players[index].turnLeft(frameDelta / playerAi.velocityCap);
            doorModels[index].turnLeft(frameDelta / playerAi.velocityCap);
        } else if (((keyCode & 8) != 0 || (keyCode & 0x400) != 0) && states[index] != 0) {
            players[index].turnRight(frameDelta / playerAi.steerCap);
            doorModels[index].turnRight(frameDelta / playerAi.steerCap);
        }
        if ((keyCode & 0x4000) != 0) {
            if (cameraHeights[index] > 3.0f) {
                cameraHeights[index] -= 0.3f;
            }
        }
        if ((keyCode & 0x8000) != 0) {
            if (cameraHeights[index] <= 30.0f) {
                cameraHeights[index] += 0.3f;
            }
        }
        // Bits 0x800 and 0x2000 turn only the door by 4, which swings the camera angle without
        // steering the racer.
        if ((keyCode & 0x800) != 0) {
            doorModels[index].turnRight(4f);
        } else if ((keyCode & 0x2000) != 0) {
            doorModels[index].turnLeft(4f);
        }
        // Bits 0x80 and 0x20 change the camera distance by 1, from at least 10 to at most 31.
        if (((keyCode & 0x80) != 0) && speeds[index] <= 30.0f) {
            speeds[index] += 1.0f;
        } else if ((keyCode & 0x20) != 0 && speeds[index] >= 10.0f) {
            speeds[index] -= 1.0f;
        }
        // Only slot 0's input refreshes the camera offset, and the host's camera follows slot 0.
        if (index == 0) {
            velX = speeds[index] * doorModels[index].getMatrixElement(2);
            velZ = speeds[index] * doorModels[index].getMatrixElement(0xa);
        }
    }

    /**
     * Track 3 uses its own boundary check, and the other tracks use the paired racer and door
     * check. A boundary hit or contact between the two racers costs the racer 0.7 boost, floored
     * at 15, and vibrates if enabled.
     */
    private void resolveCollisions(int index) {
        boolean fence;
        if (selectedIndex == 3) {
            fence = playerAi.keepInsideTrackFour(players[index]);
        } else {
            fence = playerAi.controlPair(players[index], doorModels[index]);
        }
        boolean collide = playerAi.collide(players[0], players[1]);
        if (collide || fence) {
            boostLevels[index] -= 0.7f;
            if (boostLevels[index] <= 15.0F) {
                boostLevels[index] = 15.0f;
            }
            if (Derby.vibrationEnabled) {
                Derby.vibrate();
            }
        }
        // After a boundary correction, the camera offset is rebuilt from this racer's door
        // heading.
        if (fence) {
            velX = speeds[index] * doorModels[index].getMatrixElement(2);
            velZ = speeds[index] * doorModels[index].getMatrixElement(0xa);
        }
    }

    /**
     * Records crossings only near the end, once local progress reaches 94 or the client's passes
     * 95. Track 1 finishes below `finishZ` and the others above it. The first crossing fills slot
     * 0 and marks that racer as passed. When both slots are filled, both racers move to the
     * finishing state.
     */
    private void recordFinish(int racer, int slot) {
        if (progress >= 94 || remoteProgress > 95) {
            if (finishOrder[0] != 0 && finishOrder[1] != 0 && finishedCount < 3) {
                states[0] = 2;
                states[1] = 2;
            }
            boolean crossed = false;
            if (selectedIndex == 1) {
                crossed = players[racer].getZ() < (finishZ + 1f);
            } else {
                crossed = players[racer].getZ() > (finishZ + 1f);
            }
            if (crossed) {
                switch (finishedCount) {
                    case 0:
                        finishOrder[0] = slot;
                        finishedCount++;
                        if (racer == 0) {
                            passedA = true;
                        }
                        if (racer == 1) {
                            passedB = true;
                        }
                        break;
                    case 1:
                        finishOrder[1] = slot;
                        // A racer already past the line keeps counting as crossed each frame, so
                        // the second slot would get the same code. For example, racer 0 with code
                        // 40 crosses first and then matches slot 0 again, so the slot is cleared
                        // until racer 1 crosses with a different code.
                        if (finishOrder[1] == finishOrder[0]) {
                            finishOrder[1] = 0;
                            return;
                        }
                        finishedCount++;
                        break;
                }
            }
        }
    }
}
