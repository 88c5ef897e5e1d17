/*
 * Runs the pre-race menus as a state machine. keyPressed changes menuState, screenGroup and the
 * cursors screen and button, and may set nextState. applyPendingMode applies nextState at the
 * start of the next update and may set pendingLoad, which render2D consumes and clears at its end
 * to rebuild the menu scene or switch scenes. screenGroup selects what render2D draws: group 0
 * holds the main, settings, profile and multiplayer menus, group 1 the setup carousels, and group
 * 2 (via drawOverlay) the odds table and bet entry. The 3D view shows either the animated menu
 * model or raceScene, and multiplayer swaps byte messages tracked by hostState and joinState.
 */
import javax.microedition.lcdui.Image;

public final class RaceMenuScreen extends BaseScreen
{
  /**
   * When true, keyPressed also forwards every key to the keypad and update ticks it each frame; it
   * is set on entering code, name or stake entry and cleared when an entry is accepted or the
   * screen is released.
   */
  public static boolean busy;
  static int matchedIndex;
  /**
   * Second cursor, reused per state: settings row (0–2), colour index in state 12 (0–3), bet type
   * row in state 24 and box row in state 25 (0–2).
   */
  private int button = 0;
  private SaveStore playerData;
  private SceneNode playerModel;
  private SceneNode trackModel;
  private PathFollower animator;
  private PasscodeInput keypad;
  private Image raceImage;
  private Image multiImage;
  private Image settingsImage;
  private Image aboutImage;
  private Image helpImage;
  private Image exitImage2;
  private Image profileImage;
  private Image sleevesImage;
  private Image magentaImage;
  private Image capImage;
  private Image amountImage;
  /**
   * Selects the render2D branch: 0 for menuStates 0–10, 1 for 11–14, 2 for 21–26. The confirm and
   * back branches of keyPressed switch on it first, while the other key branches switch on
   * menuState alone.
   */
  private int screenGroup = 0;
  private int screenHeight;
  private int screenWidth;
  /**
   * Primary cursor row within the current menuState; its range and whether it wraps or clamps
   * differ per state, e.g. 0–5 in the main menu, 1–3 in state 12, 0–maxCursor in state 23.
   */
  private int screen = 0;
  /**
   * Current menu state; keyPressed changes it directly, while setup that must run once on entering
   * a state goes through nextState.
   */
  private int menuState = 0;
  /**
   * Base text-sequence ids: most menus draw item k as font sequence itemBaseA + k, and drawMenuBox
   * uses itemBaseB for its right column. States reassign them on entry and the main menu restores
   * 11 and 16; in settings they hold 0 (on) or 1 (off) for music and vibration instead.
   */
  private int itemBaseA = 11;
  private int itemBaseB = 16;
  /**
   * Text-sequence id of the item shown by the current carousel, stepped by 5: 30–45 in state 11,
   * 62–77 for tracks, 104–119 in the state 24 chooser; in settings it holds the language number
   * 1–6. Indices are recovered as (amountValue - base) / 5.
   */
  private int amountValue;
  /**
   * Row of the two-line box in the chooser of state 24 row 2, clamped to 0–2.
   */
  private int rowIndex;
  /**
   * Top of the sliding panel and item box; set to the screen height on entry so the panel rises 10
   * pixels per frame, and also reused as the row origin of the bet menus.
   */
  private int scrollY;
  /**
   * Which bet-menu row was confirmed in state 23: 1 for the stake row, 2 for the betType row, 3
   * for the row that sets cursorIndex from amountValue 104–119. applyPendingMode reads it once
   * when nextState 24 is applied.
   */
  private int pendingAction = 0;
  /**
   * Index into cameraPath of the next x,y,z triple; advances by 3 and wraps to 0 once it passes
   * 60.
   */
  private int cameraStep;
  /**
   * First line shown by drawParagraph in the scrolling text screens; reset to 0 when leaving them.
   */
  private int scrollOffset = 0;
  /**
   * Text-sequence id drawn by drawScrolling in state 12 and in stake entry; 131 replaces it after
   * a stake is rejected.
   */
  private int messageId;
  /**
   * Last value returned by drawParagraph; while it is true, the keys that grow scrollOffset do
   * nothing.
   */
  private boolean canScroll = false;
  /**
   * One-shot transition consumed by applyPendingMode on the next update; 100 means nothing is
   * pending because no case matches it.
   */
  private int nextState;
  private int[] cameraPath;
  /**
   * Scene-load request run at the end of render2D and then reset to -1: 0 rebuilds the menu scene,
   * 1 loads the setup stage, 2–6 release this screen and pass the value to MainCanvas.setScene.
   */
  private int pendingLoad = -1;
  /**
   * Set to 1 once the matching row of state 12 has been visited; confirm leaves state 12 only when
   * all three are 1, and until then render2D shows a scrolling prompt.
   */
  private byte playerChosen;
  private byte horseChosen;
  private byte jockeyChosen;
  /**
   * Highest unlocked row of the bet menu in state 23: 0 at first, raised to 1 once a stake is
   * accepted and to 2 once a bet type is chosen, and reset to 0 when backing out of state 23.
   */
  private int maxCursor = 0;

  /**
   * Builds the menu scene: loads the track, fencing and player models, attaches a PathFollower,
   * loads the menu images and places the camera at the first triple of cameraPath. loadingProgress
   * rises in steps from 20 to 73 as each group finishes. pendingLoad 0 in render2D repeats most of
   * this when returning from the setup screens.
   */
  public RaceMenuScreen()
  {
    this.screenHeight = ScreenUtil.screenHeight;
    this.screenWidth = ScreenUtil.screenWidth;
    this.cameraPath = ModelLoader.yOffsets;
    this.playerData = Derby.loader;
    this.odds = new PlayerStats();
    this.loadingProgress = 20;
    betType = 0;
    this.trackModel = new SceneNode(ModelLoader.collectMeshes("/Models/7s_MenuTrack.m3g"));
    ModelLoader.setTextureFiltering(this.trackModel.children[0], 0);
    this.loadingProgress = 30;
    this.trackModel.addChild(ModelLoader.loadChildNode("/Models/7s_Menu_Fencing.m3g", 0));
    this.playerModel = new SceneNode(ModelLoader.loadNode("/Models/7s_MenuPlayer.m3g"));
    // The follower moves playerModel along ModelLoader.xOffsets; update polls it each frame for
    // checkpoints.
    this.animator = new PathFollower(this.playerModel, ModelLoader.xOffsets, 1);
    this.animator.updateTrack();
    ModelLoader.applyTexture(this.playerModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
    ModelLoader.applyTexture(this.playerModel.getChild(0, 1), "/7s_Horse_3.png");
    this.loadingProgress = 50;
    this.keypad = new PasscodeInput(1);
    try
    {
      raceScene.stage = 10;
      raceScene.enterStage();
      this.raceImage = Image.createImage("/7s_Race.png");
      this.multiImage = Image.createImage("/7s_Multi.png");
      this.settingsImage = Image.createImage("/7s_Settings.png");
      this.helpImage = Image.createImage("/7s_Help.png");

      this.loadingProgress = 55;
      this.aboutImage = Image.createImage("/7s_About.png");
      this.exitImage2 = Image.createImage("/7s_Exit.png");
      this.profileImage = Image.createImage("/7s_Profile.png");
      this.sleevesImage = Image.createImage("/7s_Sleeves4.png");

      this.loadingProgress = 60;
      this.magentaImage = Image.createImage("/7s_Magenta.png");
      this.capImage = Image.createImage("/7s_Cap4.png");
      this.amountImage = Image.createImage("/7s_Amount.png");

      raceScene.arrowsImage = Image.createImage("/7s_Arrows.png");
      raceScene.lockImage = Image.createImage("/7s_Lock.png");

      this.loadingProgress = 65;
      // scrollY starts just above the bottom strip; reading raceScene.downStrip here needs it to
      // be loaded already.
      this.scrollY = (this.screenHeight - raceScene.downStrip.getHeight());

      ModelLoader.setTextureFromArray(this.trackModel.getChild(0, 0), 0, 9);

      background.setColor(3239907);
    }
    catch (Exception e)
    {
    }

    // Field of view 19 with a far plane of 2500; the rebuild in render2D uses 2000 instead.
    cameraController.setPerspective(19.0F, 0.1F, 2500.0F);

    // The camera starts at triple 0 and cameraStep is left at 3, so the first checkpoint in update
    // moves it to the second triple.
    this.cameraStep = 0;

    cameraController.setPosition(this.cameraPath[this.cameraStep], this.cameraPath[(this.cameraStep + 1)], this.cameraPath[(this.cameraStep + 2)]);

    this.cameraStep += 3;
    ScreenUtil.sound.play(1, -1);

    if (Derby.musicOn) {
      MusicPlayer.resume();
    }
    // Entering the menu starts in single-player with both link states cleared; update treats -1 in
    // either as a return to the main menu.
    multiplayer = false;
    isHost = false;
    hostState = 0;
    joinState = 0;
    this.loadingProgress = 73;

    this.lastTime = System.currentTimeMillis();
  }

  /**
   * Handles one key. The outer switch groups the codes: -7 and -5 confirm, -6 goes back, -4 and -3
   * step a value forward and back, -2 and -1 move the row cursor. Within each, the action depends
   * on screenGroup and menuState. Most branches return right after their changes; a few break to
   * the shared screen = 0 after the inner switch.
   */
  public final void keyPressed(int keyCode)
  {
    // While an entry is active the key also reaches the keypad, and it still goes through the menu
    // switch below; the confirm branches check PasscodeInput.codeLength to see whether anything
    // was typed.
    if (busy) {
      this.keypad.onKey(keyCode);
    }
    switch (keyCode)
    {
    case -7:
    case -5:
      switch (this.screenGroup)
      {
      case 0:
        switch (this.menuState)
        {
        // Main menu: the confirm action depends on the highlighted row 0–5.
        case 0:
          switch (this.screen)
          {
          case 0:
            // Opens the profile list with keypad input turned on and an empty code.
            this.menuState = 4;
            this.nextState = 4;
            busy = true;
            PasscodeInput.codeLength = 0;
            return;
          // Multiplayer starts with name entry in state 8 using keypad mode 1.
          case 1:
            this.screenGroup = 0;
            this.menuState = 8;
            multiplayer = true;
            this.keypad.setMode(1);
            busy = true;
            PasscodeInput.codeLength = 0;
            return;
          case 2:
            if (this.screen == 2)
            {
              // Settings load the current values: 0 stands for on and 1 for off, so render2D shows
              // sequence 9 or 10 for each row, and amountValue takes the saved language number.
              if (Derby.musicOn)
                this.itemBaseA = 0;
              else
                this.itemBaseA = 1;
              if (Derby.vibrationEnabled)
                this.itemBaseB = 0;
              else
                this.itemBaseB = 1;
              this.button = 0;
              this.amountValue = SaveStore.language;
            }
            this.menuState = 1;
            return;
          // Rows 3–5 open screens that render2D draws from screen while in state 1.
          case 3:
          case 4:
          case 5:
            this.menuState = 1;
            return;
          default:
            return;
          }
        // In state 1 only row 5 reacts: it releases this screen's resources before handing over to
        // MainCanvas.derby.showEndAd.
        case 1:
          if (this.screen == 5)
          {
            release();
            MainCanvas.derby.showEndAd();
          }
          return;
        case 2:
          this.menuState = 3;
          this.nextState = 3;
          break;
        // Race-or-bet choice. Row 0 clears betting and opens the setup carousels in group 1,
        // except for a multiplayer host, who first waits for the link in state 10. Row 1 sets
        // betting and opens the group 2 screens in single-player, or the link wait in multiplayer.
        case 3:
          switch (this.screen)
          {
          case 0:
            betting = false;
            if (multiplayer && isHost)
            {
              this.nextState = 9;
              this.menuState = 10;
              return;
            }
            this.menuState = 11;
            this.screenGroup = 1;
            // nextState 10 requests pendingLoad 1, which loads the setup stage and then applies
            // nextState 11 straight away.
            this.nextState = 10;
            return;
          case 1:
            betting = true;
            if (!multiplayer)
            {
              this.menuState = 21;
              this.screenGroup = 2;
              return;
            }
            this.menuState = 10;
            this.nextState = 9;
            return;
          default:
            return;
          }
        // Profile list: row 4 opens code entry in state 5; rows 0–3 set profileIndex to the row
        // and go to state 3.
        case 4:
          if (this.screen == 4)
          {
            this.menuState = 5;
            this.nextState = 5;
            return;
          }
          this.menuState = 3;
          this.nextState = 3;
          profileIndex = this.screen;
          return;
        // Code entry: only a non-empty entry proceeds, to the slot choice in state 6 with the
        // cursor at slot 0 and keypad input off.
        case 5:
          if (PasscodeInput.codeLength > 0)
          {
            this.screen = 0;
            this.menuState = 6;
            PasscodeInput.codeLength = 0;
            busy = false;
          }
          return;
        // Slot choice: unless PasscodeInput.codeAccepted is set, slot 0–3 is overwritten with the
        // submitted code as its name, a balance of 200 and one unlocked track, then saved and
        // reloaded. Either way that slot becomes profileIndex and the race-or-bet choice opens.
        case 6:
          if (!PasscodeInput.codeAccepted)
          {
            SaveStore.names[this.screen] = PasscodeInput.submittedCode;
            SaveStore.balances[this.screen] = 200;
            SaveStore.unlockedTracks[this.screen] = 1;
            Derby.loader.saveEntry(this.screen);
            Derby.loader.loadAll();
            cursorIndex = this.screen;
          }
          this.menuState = 3;
          this.nextState = 3;
          profileIndex = this.screen;
          return;
        // Name entry: a non-empty entry is kept as playerName, which update later copies as 6
        // bytes into the bet message, and the host-or-join choice opens.
        case 8:
          if (PasscodeInput.codeLength > 0)
          {
            this.playerName = this.keypad.enteredCode;
            this.menuState = 9;
            this.screenGroup = 0;
            this.screen = 0;
            PasscodeInput.codeLength = 0;
          }
          return;
        // Row 0 makes this device the host, which goes on to state 3; a joiner goes straight to
        // the link wait, and nextState 9 creates the scanner. Both paths break to the reset of
        // screen below.
        case 9:
          if (this.screen == 0)
            isHost = true;
          else
            isHost = false;
          if (isHost)
          {
            this.menuState = 3;
            this.nextState = 3;
            break;
          }
          this.nextState = 9;
          this.menuState = 10;
          break;
        default:
          return;
        }
        // Reached only through the breaks in states 2 and 9, so the new state starts at its first
        // row.
        this.screen = 0;
        return;
      case 1:
        switch (this.menuState)
        {
        // cursorIndex and score get the carousel index 0–3, e.g. amountValue 40 gives (40 - 30) /
        // 5 = 2. The jockey texture is then set to (1, 0) before colour choice begins.
        case 11:
          cursorIndex = (this.amountValue - 30) / 5;
          score = (this.amountValue - 30) / 5;
          this.menuState = 12;
          this.nextState = 12;
          ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 1, 0);
          return;
        // Colour choice is left only after all three rows have been visited.
        case 12:
          if ((this.playerChosen == 1) && (this.horseChosen == 1) && (this.jockeyChosen == 1))
          {
            this.menuState = 13;
            this.nextState = 13;
          }
          return;
        case 13:
          this.menuState = 14;
          this.nextState = 14;
          return;
        // Track index from amountValue 62–77, e.g. 72 gives 2. It is accepted only when index + 1
        // is within the profile's unlockedTracks, so a count of 1 allows index 0 alone; nextState
        // 15 then requests scene 2.
        case 14:
          selectedIndex = (this.amountValue - 62) / 5;
          if (selectedIndex + 1 <= SaveStore.unlockedTracks[profileIndex]) {
            this.nextState = 15;
          }
          return;
        default:
          return;
        }
      case 2:
        switch (this.menuState)
        {
        // Odds are generated only by the host or a single player, and only if none exist yet; a
        // joiner receives them in update. A multiplayer host goes to state 26, where drawOverlay
        // sends them.
        case 21:
          this.nextState = 22;
          this.scrollOffset = 0;
          if ((isHost || !multiplayer) && PlayerStats.values == null) {
            this.odds.generate();
          }
          if (isHost && multiplayer)
          {
            this.menuState = 26;
            return;
          }
          this.menuState = 22;
          return;
        // Waits until odds exist, which for a joiner means the odds message has arrived.
        case 22:
          if (PlayerStats.values != null)
          {
            this.screen = 0;
            this.menuState = 23;
            this.nextState = 23;
          }
          return;
        // Bet menu: the confirmed row is stored in pendingAction so that applyPendingMode can set
        // up the matching sub-screen when nextState 24 is applied.
        case 23:
          switch (this.screen)
          {
          // Stake entry: the keypad switches to mode 2, and both its value and the stake start at
          // 0.
          case 0:
            busy = true;
            this.keypad.setMode(2);
            PasscodeInput.codeLength = 0;
            this.keypad.codeValue = 0;
            stake = 0;
            this.pendingAction = 1;
            break;
          case 1:
            this.pendingAction = 2;
            break;
          // Resetting scrollY to the screen height restarts the panel slide in drawOverlay.
          case 2:
            this.pendingAction = 3;
            this.scrollY = this.screenHeight;
            break;
          default:
            break;
          }
          this.menuState = 24;
          this.nextState = 24;
          return;
        // Confirms the sub-screen chosen by the same screen row.
        case 24:
          switch (this.screen)
          {
          case 0:
            // A stake is accepted only when something was typed and the value is at least 2 and at
            // most the profile balance; e.g. a balance of 200 accepts 2–200. Acceptance unlocks
            // row 1, while rejection clears the entry and shows message 131.
            if ((PasscodeInput.codeLength > 0) && (this.keypad.codeValue >= 2) && (this.keypad.codeValue <= SaveStore.balances[profileIndex]))
            {
              stake = this.keypad.codeValue;
              PasscodeInput.codeLength = 0;
              busy = false;
              this.menuState = 23;
              this.nextState = 23;
              if (this.maxCursor < 1)
                this.maxCursor = 1;
              return;
            }
            this.keypad.codeValue = 0;
            PasscodeInput.codeLength = 0;
            this.messageId = 131;
            return;
          case 1:
            // The bet type is the button row 0–2; choosing it unlocks row 2 of the bet menu.
            betType = this.button;
            this.menuState = 23;
            this.nextState = 23;
            if (this.maxCursor < 2)
              this.maxCursor = 2;
            return;
          case 2:
            // cursorIndex and score get 4–7 from amountValue 104–119, e.g. 109 gives (109 - 104) /
            // 5 + 4 = 5. A single player pays the stake now and moves on to track choice; in
            // multiplayer nextState stays unset and update sends the bet instead.
            cursorIndex = (this.amountValue - 104) / 5 + 4;
            score = (this.amountValue - 104) / 5 + 4;
            this.menuState = 25;
            if (!multiplayer)
            {
              SaveStore.balances[profileIndex] -= stake;
              Derby.loader.saveEntry(profileIndex);
              Derby.loader.loadAll();
              this.nextState = 25;
            }
            return;
          default:
            return;
          }
        // Single player: the shown track becomes selectedIndex and nextState 30 requests scene 3;
        // in multiplayer this key does nothing while update waits for the bet exchange.
        case 25:
          if (!multiplayer)
          {
            selectedIndex = (this.amountValue - 62) / 5;
            this.nextState = 30;
          }
          return;
        default:
          return;
        }
      default:
        return;
      }
    // Back actions; most return to the main menu, where nextState 0 also restores the text bases
    // and clears all multiplayer flags.
    case -6:
      switch (this.screenGroup)
      {
      case 0:
        switch (this.menuState)
        {
        // Leaving settings passes language - 1 to font.loadLanguage after storing the chosen
        // language, then writes the saved totals.
        case 1:
          if ((this.screen == 2) || (this.screen == 3) || (this.screen == 4) || (this.screen == 5))
          {
            this.menuState = 0;
            this.itemBaseA = 11;
            this.itemBaseB = 16;
            if (this.screen == 2)
            {
              SaveStore.language = this.amountValue;
              this.amountValue = 0;
              font.loadLanguage(SaveStore.language - 1);
              Derby.loader.saveTotal();
            }
          }
          this.scrollOffset = 0;
          return;
        case 2:
          this.menuState = 0;
          this.nextState = 0;
          busy = false;
          PasscodeInput.codeLength = 0;
          return;
        case 3:
          this.menuState = 0;
          this.screenGroup = 0;
          this.nextState = 0;
          this.screen = 0;
          return;
        case 4:
          this.menuState = 0;
          this.nextState = 0;
          this.screen = 0;
          this.screenGroup = 0;
          return;
        // With characters entered, menuState stays 5; only an empty entry returns to the profile
        // list.
        case 5:
          if (PasscodeInput.codeLength == 0)
            this.menuState = 4;
          this.nextState = 4;
          return;
        // Returns to code entry with an empty code and keypad input active again.
        case 6:
          if (this.menuState == 6)
            this.menuState = 5;
          busy = true;
          PasscodeInput.codeLength = 0;
          return;
        case 9:
          System.gc();
          this.screenGroup = 0;
          this.menuState = 0;
          this.nextState = 0;
          this.screen = 0;
          multiplayer = false;
          return;
        case 10:
          this.screenGroup = 0;
          this.menuState = 0;
          this.nextState = 0;
          this.screen = 0;
          multiplayer = false;
          this.itemBaseA = 11;
          this.itemBaseB = 16;
          return;
        default:
          return;
        }
      case 1:
        switch (this.menuState)
        {
        // nextState 31 leads to pendingLoad 0, which leaves the race stage and reloads the menu
        // models.
        case 11:
          this.screenGroup = 0;
          this.menuState = 0;
          this.screen = 0;
          this.nextState = 31;
          this.itemBaseA = 11;
          this.itemBaseB = 16;
          return;
        // Colour choice cannot be left with this key.
        case 12:
          return;
        case 13:
          this.menuState = 12;
          this.nextState = 12;
          return;
        case 14:
          this.screenGroup = 0;
          this.menuState = 0;
          this.itemBaseA = 11;
          this.screen = 0;
          this.nextState = 31;
          return;
        default:
          return;
        }
      case 2:
        switch (this.menuState)
        {
        // In multiplayer this key does not return to the menus: it releases the screen and calls
        // showEndAd.
        case 21:
          if (multiplayer)
          {
            release();
            MainCanvas.derby.showEndAd();
            return;
          }
          this.screenGroup = 0;
          this.scrollOffset = 0;
          this.screen = 0;
          this.menuState = 0;
          this.nextState = 31;
          this.itemBaseA = 11;
          this.itemBaseB = 16;
          return;
        case 22:
          if (!multiplayer)
          {
            this.menuState = 21;
            this.nextState = 21;
            this.screenGroup = 2;
          }
          return;
        case 23:
          this.menuState = 22;
          this.nextState = 22;
          this.maxCursor = 0;
          return;
        // Stake and type entry can be left only while no characters are typed; the chooser on row
        // 2 has no back action.
        case 24:
          if ((this.screen < 2) && (PasscodeInput.codeLength == 0))
          {
            this.menuState = 23;
            this.nextState = 23;
          }
          return;
        default:
          return;
        }
      default:
        return;
      }
    // Steps the current value forward; only the states listed below react.
    case -4:
      switch (this.menuState)
      {
      case 1:
        // Settings rows 0 and 1 flip between 0 (on) and 1 (off) and apply the setting at once; row
        // 2 cycles the language 1–6, wrapping 6 to 1.
        if (this.screen == 2)
        {
          if (this.button == 0)
          {
            this.itemBaseA += 1;
            if (this.itemBaseA > 1)
              this.itemBaseA = 0;
            if (this.itemBaseA == 0)
            {
              Derby.musicOn = true;
              MusicPlayer.resume();
              return;
            }
            Derby.musicOn = false;
            MusicPlayer.stop();
            return;
          }
          if (this.button == 1)
          {
            this.itemBaseB += 1;
            if (this.itemBaseB > 1)
              this.itemBaseB = 0;
            if (this.itemBaseB == 0)
            {
              Derby.vibrationEnabled = true;
              Derby.vibrate();
              return;
            }
            Derby.vibrationEnabled = false;
            return;
          }
          this.amountValue += 1;
          if (this.amountValue > 6)
            this.amountValue = 1;
        }
        return;
      // Four-item carousel, 30 → 35 → 40 → 45 → 30. itemBaseB follows as amountValue + 1, so
      // drawMenuBox's right column shows the ids after the item, and the index 0–3 picks the
      // texture and raceScene frame range. facingLeft is true for this key and false for the
      // opposite one.
      case 11:
      {
        this.amountValue += 5;
        if (this.amountValue > 45)
          this.amountValue = 30;
        this.itemBaseB = (this.amountValue + 1);
        this.screen = 0;
        int horse = (this.amountValue - 30) / 5;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, horse);
        raceScene.facingLeft = true;
        raceScene.setFrameRange(horse);
        return;
      }
      // Colour 0–3 wraps; the jockey texture is set from (row, colour) and recordSelection stores
      // the choice.
      case 12:
        this.button += 1;
        if (this.button > 3)
          this.button = 0;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), this.screen, this.button);
        recordSelection();
        return;
      // Track carousel 62–77; the raceScene stage is index + 3, so tracks 0–3 show stages 3–6.
      case 14:
      {
        this.amountValue += 5;
        if (this.amountValue > 77)
          this.amountValue = 62;
        this.itemBaseB = (this.amountValue + 1);
        this.screen = 0;
        int track = (this.amountValue - 62) / 5;
        raceScene.stage = track + 3;
        raceScene.enterStage();
        return;
      }
      // The row 2 chooser clamps at 119 instead of wrapping, resets the box row, and points
      // raceScene at the index through setLaneTarget and setFrameRange.
      case 24:
        if (this.screen == 2)
        {
          this.amountValue += 5;
          if (this.amountValue > 119)
            this.amountValue = 119;
          this.itemBaseB = (this.amountValue + 1);
          this.rowIndex = 0;
          int option = (this.amountValue - 104) / 5;
          raceScene.facingLeft = true;
          raceScene.setLaneTarget(option);
          raceScene.setFrameRange(option);
        }
        return;
      // Single-player track choice after a bet works as in state 14 but resets the box row
      // (button) instead of screen.
      case 25:
        if (!multiplayer)
        {
          this.amountValue += 5;
          if (this.amountValue > 77)
            this.amountValue = 62;
          this.itemBaseB = (this.amountValue + 1);
          this.button = 0;
          raceScene.stage = (this.amountValue - 62) / 5 + 3;
          raceScene.enterStage();
        }
        return;
      default:
        return;
      }
    // Mirror of the forward stepping above with the same ranges: values wrap the other way (1 to
    // 6, 30 to 45, 62 to 77) and the state 24 chooser clamps at 104.
    case -3:
      switch (this.menuState)
      {
      case 1:
        if (this.screen == 2)
        {
          if (this.button == 0)
          {
            this.itemBaseA -= 1;
            if (this.itemBaseA < 0)
              this.itemBaseA = 1;
            if (this.itemBaseA == 0)
            {
              Derby.musicOn = true;
              MusicPlayer.resume();
              return;
            }
            Derby.musicOn = false;
            MusicPlayer.stop();
            return;
          }
          if (this.button == 1)
          {
            this.itemBaseB -= 1;
            if (this.itemBaseB < 0)
              this.itemBaseB = 1;
            if (this.itemBaseB == 0)
            {
              Derby.vibrationEnabled = true;
              Derby.vibrate();
              return;
            }
            Derby.vibrationEnabled = false;
            return;
          }
          this.amountValue -= 1;
          if (this.amountValue < 1)
            this.amountValue = 6;
        }
        return;
      case 11:
      {
        this.amountValue -= 5;
        if (this.amountValue < 30)
          this.amountValue = 45;
        this.itemBaseB = (this.amountValue + 1);
        this.screen = 0;
        int horse = (this.amountValue - 30) / 5;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, horse);
        raceScene.facingLeft = false;
        raceScene.setFrameRange(horse);
        return;
      }
      case 12:
        this.button -= 1;
        if (this.button < 0)
          this.button = 3;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), this.screen, this.button);
        recordSelection();
        return;
      case 14:
      {
        this.amountValue -= 5;
        if (this.amountValue < 62)
          this.amountValue = 77;
        this.itemBaseB = (this.amountValue + 1);
        this.screen = 0;
        int track = (this.amountValue - 62) / 5;
        raceScene.stage = track + 3;
        raceScene.enterStage();
        return;
      }
      case 24:
        if (this.screen == 2)
        {
          this.amountValue -= 5;
          if (this.amountValue < 104)
            this.amountValue = 104;
          this.itemBaseB = (this.amountValue + 1);
          this.rowIndex = 0;
          int option = (this.amountValue - 104) / 5;
          raceScene.facingLeft = false;
          raceScene.setLaneTarget(option);
          raceScene.setFrameRange(option);
        }
        return;
      case 25:
        if (!multiplayer)
        {
          this.amountValue -= 5;
          if (this.amountValue < 62)
            this.amountValue = 77;
          this.itemBaseB = (this.amountValue + 1);
          this.button = 0;
          raceScene.stage = (this.amountValue - 62) / 5 + 3;
          raceScene.enterStage();
        }
        return;
      default:
        return;
      }
    // Moves the row cursor forward; each state has its own row count and either wraps or clamps.
    case -2:
      switch (this.menuState)
      {
      case 0:
        this.screen += 1;
        if (this.screen > 5)
          this.screen = 0;
        return;
      case 1:
        if (this.screen == 2)
        {
          this.button += 1;
          if (this.button > 2)
            this.button = 0;
          return;
        }
        // Text screens scroll one line at a time until drawParagraph returns true.
        if (((this.screen == 3) || (this.screen == 4)) && !this.canScroll)
          this.scrollOffset += 1;
        return;
      case 3:
      case 8:
      case 9:
        this.screen += 1;
        if (this.screen > 1)
          this.screen = 0;
        return;
      case 4:
        this.screen += 1;
        if (this.screen > 4)
          this.screen = 0;
        return;
      case 6:
        this.screen += 1;
        if (this.screen > 3)
          this.screen = 0;
        return;
      // States 11 and 14 clamp at row 2 instead of wrapping.
      case 11:
        this.screen += 1;
        if (this.screen > 2)
          this.screen = 2;
        return;
      // Colour rows run 1–3 and wrap; entering a row resets the colour to 0, applies it and marks
      // that row visited.
      case 12:
        this.screen += 1;
        if (this.screen > 3)
          this.screen = 1;
        this.button = 0;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), this.screen, this.button);
        if ((this.screen == 1) && (this.button <= 3))
          this.playerChosen = 1;
        else if ((this.screen == 2) && (this.button <= 3))
          this.horseChosen = 1;
        else if ((this.screen == 3) && (this.button <= 3))
          this.jockeyChosen = 1;
        recordSelection();
        return;
      case 14:
        this.screen += 1;
        if (this.screen > 2)
          this.screen = 2;
        return;
      case 21:
        if (!this.canScroll)
          this.scrollOffset += 1;
        return;
      // The bet menu wraps within the unlocked rows only, 0 to maxCursor.
      case 23:
        this.screen += 1;
        if (this.screen > this.maxCursor)
          this.screen = 0;
        return;
      // In bet-type choice the button row cycles 0–2; in the row 2 chooser rowIndex scrolls the
      // box, clamped to 0–2.
      case 24:
        if (this.screen == 1)
        {
          this.button += 1;
          if (this.button > 2)
          {
            if (this.screen == 2)
            {
              this.button = 2;
              return;
            }
            this.button = 0;
          }
          return;
        }
        if (this.screen == 2)
        {
          this.rowIndex += 1;
          if (this.rowIndex > 2)
            this.rowIndex = 2;
        }
        return;
      case 25:
        this.button += 1;
        if (this.button > 2)
          this.button = 2;
        return;
      default:
        return;
      }
    // Moves the row cursor back, mirroring the forward case with the same ranges.
    case -1:
      switch (this.menuState)
      {
      case 0:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 5;
        return;
      case 1:
        if (this.screen == 2)
        {
          this.button -= 1;
          if (this.button < 0)
            this.button = 2;
          return;
        }
        if (((this.screen == 3) || (this.screen == 4)) && (this.scrollOffset > 0))
          this.scrollOffset -= 1;
        return;
      case 3:
      case 8:
      case 9:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 1;
        return;
      case 4:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 4;
        return;
      case 6:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 3;
        return;
      case 11:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 0;
        return;
      case 12:
        this.screen -= 1;
        if (this.screen < 1)
          this.screen = 3;
        this.button = 0;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), this.screen, this.button);
        if ((this.screen == 1) && (this.button <= 3))
          this.playerChosen = 1;
        else if ((this.screen == 2) && (this.button <= 3))
          this.horseChosen = 1;
        else if ((this.screen == 3) && (this.button <= 3))
          this.jockeyChosen = 1;
        recordSelection();
        return;
      case 14:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = 0;
        return;
      case 21:
        if (this.scrollOffset > 0)
          this.scrollOffset -= 1;
        return;
      case 23:
        this.screen -= 1;
        if (this.screen < 0)
          this.screen = this.maxCursor;
        return;
      case 24:
        if (this.screen == 1)
        {
          this.button -= 1;
          if (this.button < 0)
          {
            if (this.screen == 2)
            {
              this.button = 0;
              return;
            }
            this.button = 2;
          }
          return;
        }
        if (this.screen == 2)
        {
          this.rowIndex -= 1;
          if (this.rowIndex < 0)
            this.rowIndex = 0;
        }
        return;
      case 25:
        this.button -= 1;
        if (this.button < 0)
          this.button = 0;
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Per-frame logic: applies any pending transition and ticks the keypad, then in multiplayer
   * advances the link exchanges, and finally advances either the menu animation or raceScene.
   */
  public final void update(int keys)
  {
    // Applying nextState first means a key pressed in the last frame takes effect before this
    // frame's checks.
    applyPendingMode();
    if (busy) {
      this.keypad.tick(frameDelta);
    }
    if (multiplayer)
    {
      // Labelled block: break sync skips the remaining exchange checks for this frame.
      sync:
      {
        // A link state of -1 drops back to the main menu and resets that state to 0.
        if (hostState == -1)
        {
          this.menuState = 0;
          hostState = 0;
          this.screenGroup = 0;
          this.nextState = 0;
          this.screen = 0;
        }
        else if (joinState == -1)
        {
          this.menuState = 0;
          joinState = 0;
          this.screenGroup = 0;
          this.nextState = 0;
          this.screen = 0;
        }

        // Link wait in state 10: hostState 1 and joinState 1–2 keep waiting, and the wait text is
        // drawn from update here.
        if (this.menuState == 10)
        {
          if (isHost)
          {
            if (hostState == 1) {
              font.drawSequence(148, (this.screenWidth >> 1) - (font.measureSequence(148) >> 1), this.screenHeight >> 1);
            }
            else if (hostState == 2)
            {
              // Once hostState reaches 2 the host leaves the wait: without betting nextState 32
              // requests scene 4, with betting the group 2 screens open.
              if (!betting) {
                this.nextState = 32;
              }
              else
              {
                this.menuState = 21;
                this.screenGroup = 2;
              }
              // Match message, 5 bytes: type 13, then 4 or 5 for race or bet, then the first two
              // values of ScreenUtil.shuffledOrder(4) each minus 1, then a pick 0–2. The host
              // keeps the same values in matchData and selectedIndex, which the joiner copies from
              // the message.
              byte[] msg = new byte[5];
              msg[0] = 13;
              if (!betting)
                msg[1] = 4;
              else
                msg[1] = 5;
              int[] indexes = ScreenUtil.shuffledOrder(4);
              byte[] backup = { (byte)(indexes[0] - 1), (byte)(indexes[1] - 1) };
              msg[2] = (matchData[0] = backup[0]);
              msg[3] = (matchData[1] = backup[1]);
              byte pick = (byte)ScreenUtil.random.nextInt(3);
              matchData[2] = pick;
              msg[4] = pick;
              selectedIndex = pick;
              BluetoothServer.sender.queue(msg);
              // hostState 3 lets state 26 send the odds later.
              hostState = 3;
            }
          }
          else
          {
            // A joiner accepts only a message of at least 5 bytes starting with 13; joinState 3
            // then mirrors betting, matchData and selectedIndex from it. The break ends this
            // frame's checks, so the joiner leaves the wait on the next frame.
            if (joinState == 2)
            {
              byte[] msg = BluetoothScanner.receiverThread.consumeData();
              if ((msg != null) && (msg.length >= 5) && (msg[0] == 13))
              {
                joinState = 3;
                betting = msg[1] == 5;
                matchData[0] = msg[2];
                matchData[1] = msg[3];
                selectedIndex = matchData[2] = msg[4];
              }
              font.drawSequence(148, (this.screenWidth >> 1) - (font.measureSequence(148) >> 1), this.screenHeight >> 1);
              break sync;
            }
            // joinState 1 still waits for a connection.
            if (joinState == 1)
              break sync;
            if (!betting) {
              this.nextState = 32;
            }
            else
            {
              this.menuState = 21;
              this.screenGroup = 2;
            }
          }
        }
        // Bet exchange, once odds have been sent (hostState 4) or received (joinState 4) and row 2
        // of state 24 was confirmed. Both sides send 15 bytes: type 14, betType at 3, cursorIndex
        // at 4, the stake as 4 bytes from intToBytes at 5–8, and 6 bytes of playerName at 9–14.
        if ((this.menuState == 25) && ((hostState == 4) || (joinState == 4)))
        {
          if (isHost)
          {
            // Only the host fills byte 1 with a fresh selectedIndex 0–2 and byte 2 with 1; in the
            // joiner's new array both stay 0.
            byte[] msg = new byte[15];
            msg[0] = 14;
            selectedIndex = ScreenUtil.random.nextInt(3);
            msg[1] = ((byte)selectedIndex);
            msg[2] = 1;
            msg[3] = ((byte)betType);
            msg[4] = ((byte)cursorIndex);

            byte[] tmpl = ByteConverter.intToBytes(stake);
            System.arraycopy(tmpl, 0, msg, 5, 4);
            // arraycopy requires playerName to hold at least 6 bytes.
            System.arraycopy(this.playerName, 0, msg, 9, 6);

            BluetoothServer.sender.queue(msg);
            hostState = 5;
          }
          else
          {
            byte[] msg = new byte[15];
            msg[0] = 14;
            msg[3] = ((byte)betType);
            msg[4] = ((byte)cursorIndex);

            byte[] tmpl = ByteConverter.intToBytes(stake);
            System.arraycopy(tmpl, 0, msg, 5, 4);
            System.arraycopy(this.playerName, 0, msg, 9, 6);

            BluetoothScanner.sendThread.queueMessage(msg);
            joinState = 5;
          }
        }

        // After sending, each side waits for the other's type-14 message and copies the bytes
        // after the type into matchData: the host needs at least 16 bytes and copies 15, the
        // joiner needs more than matchData.length and copies that many. nextState 33 then requests
        // scene 5.
        if ((this.menuState == 25) && (multiplayer))
        {
          if (hostState == 5)
          {
            byte[] msg = BluetoothServer.receiver.takeData();
            if ((msg != null) && (msg.length >= 16) && (msg[0] == 14))
            {
              hostState = 6;
              this.nextState = 33;
              System.arraycopy(msg, 1, matchData, 0, 15);
            }
          }
          else if (joinState == 5)
          {
            byte[] msg = BluetoothScanner.receiverThread.consumeData();
            if ((msg != null) && (msg.length > matchData.length) && (msg[0] == 14))
            {
              System.arraycopy(msg, 1, matchData, 0, matchData.length);
              joinState = 6;
              this.nextState = 33;
            }
          }
        }

        // Joiner on the odds screen: an odds message (type 12, at least 81 bytes) carries 80 bytes
        // after its type, which become PlayerStats.values; joinState 4 then allows the bet
        // exchange.
        if ((this.menuState == 22) && (joinState == 3))
        {
          byte[] msg = BluetoothScanner.receiverThread.consumeData();
          if ((msg != null) && (msg.length >= 81) && (msg[0] == 12))
          {
            byte[] vals = new byte[80];
            System.arraycopy(msg, 1, vals, 0, 80);
            PlayerStats.values = ByteConverter.bytesToFloats(vals);
            joinState = 4;
          }
        }
      }
    }

    // Same condition as in render3D: the menu animation runs except in group 1, state 24 row 2 and
    // state 25, where raceScene is updated instead.
    if ((this.screenGroup != 1) && ((this.menuState != 24) || (this.screen != 2)) && (this.menuState != 25))
    {
      if (this.animator != null)
      {
        this.animator.updateTrack();
        // At each checkpoint the camera jumps to the next x,y,z triple; e.g. cameraStep 57 uses
        // cameraPath[57..59] and becomes 60, the next uses 60..62 and wraps to 0 at 63. Between
        // checkpoints the camera looks at the model's x and z at y 3.
        if (this.animator.isCheckpoint())
        {
          cameraController.setPosition(this.cameraPath[this.cameraStep], this.cameraPath[(this.cameraStep + 1)], this.cameraPath[(this.cameraStep + 2)]);

          this.cameraStep += 3;
          if (this.cameraStep > 60)
          {
            this.cameraStep = 0;
            return;
          }
        }
        else {
          cameraController.lookAt(this.playerModel.getX(), 3.0F, this.playerModel.getZ());
        }
      }
      return;
    }
    raceScene.updateStage();
  }

  /**
   * Draws the 3D layer between bindTarget and releaseTarget. The first call only clears and sets
   * initialized; later calls draw the menu track and model or raceScene, using the same condition
   * as update.
   */
  public final void render3D()
  {
    graphics3D.bindTarget(graphics);
    graphics3D.clear(background);

    if (initialized)
    {
      if ((this.screenGroup != 1) && ((this.menuState != 24) || (this.screen != 2)) && (this.menuState != 25))
      {
        // The model is moved here, once per drawn frame, by frameDelta.
        this.playerModel.moveForward(frameDelta);
        this.trackModel.renderChildren();
        this.playerModel.render();
      }
      else
      {
        raceScene.renderStage();
      }
    }
    else
      initialized = true;
    graphics3D.releaseTarget();
  }

  /**
   * Draws the 2D layer for the current screenGroup and menuState, then the arrow hints, and
   * finally runs any pendingLoad set by applyPendingMode.
   */
  public final void render2D()
  {
    graphics.drawImage(backgroundImage, 0, 0, 0);
    // State 11 skips the strip here and draws it after its sliding panel, keeping the strip on
    // top.
    if (this.menuState != 11)
      graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);
    if (this.screenGroup == 0)
    {
      int y;
      switch (this.menuState)
      {
      case 0:
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        // Rows are screenHeight / 8 apart from an offset of screenHeight / 32 + 26; e.g. at height
        // 320, row 2 sits at 10 + 80 + 26 = 116. The highlight box is sized to text sequence
        // itemBaseA + screen, 11–16 here.
        y = this.screen * (this.screenHeight >> 3) + (this.screenHeight >> 5) + 26;
        graphics.drawImage(this.raceImage, 2, (this.screenHeight >> 5) + 26, 0);
        graphics.drawImage(this.multiImage, 2, (this.screenHeight >> 5) + 1 * (this.screenHeight >> 3) + 26, 0);
        graphics.drawImage(this.settingsImage, 2, (this.screenHeight >> 5) + 2 * (this.screenHeight >> 3) + 26, 0);
        graphics.drawImage(this.helpImage, 2, (this.screenHeight >> 5) + 3 * (this.screenHeight >> 3) + 26, 0);
        graphics.drawImage(this.aboutImage, 2, (this.screenHeight >> 5) + 4 * (this.screenHeight >> 3) + 26, 0);
        graphics.drawImage(this.exitImage2, 2, (this.screenHeight >> 5) + 5 * (this.screenHeight >> 3) + 26, 0);

        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect(28, y + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect(28, y + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
        font.drawSequence(this.itemBaseA + this.screen, 30, y);
        graphics.drawRect(0, y, 24, 22);
        break;

      case 1:
        // Settings rows sit at y, y + 30 and y + 60 around mid-screen; rowY follows the button
        // cursor.
        y = (this.screenHeight >> 1) - 30;
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        switch (this.screen)
        {
        case 2:
        {
          graphics.setColor(93, 53, 51);
          graphics.fillRoundRect((this.screenWidth >> 1) - (font.measureSequence(13) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(13) + 2, 13, 10, 10);
          graphics.setColor(255, 254, 187);
          graphics.drawRoundRect((this.screenWidth >> 1) - (font.measureSequence(13) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(13) + 3, 14, 10, 10);
          font.drawSequence(13, (this.screenWidth >> 1) - (font.measureSequence(13) >> 1), this.screenHeight >> 3);
          int rowY;
          if (this.button == 0)
            rowY = y;
          else if (this.button == 1)
            rowY = y + 30;
          else
            rowY = y + 60;
          if (this.button <= 1)
          {
            graphics.setColor(41, 15, 14);
            graphics.fillRoundRect((this.screenWidth >> 4) - 2, rowY + 3, font.measureSequence(this.button + 7) + 3, 13, 10, 10);
            graphics.setColor(255, 230, 117);
            graphics.drawRoundRect((this.screenWidth >> 4) - 2, rowY + 3, font.measureSequence(this.button + 7) + 3, 13, 10, 10);
          }
          else
          {
            graphics.setColor(41, 15, 14);
            graphics.fillRoundRect((this.screenWidth >> 4) - 2, rowY + 3, font.measureSequence(165) + 3, 13, 10, 10);
            graphics.setColor(255, 230, 117);
            graphics.drawRoundRect((this.screenWidth >> 4) - 2, rowY + 3, font.measureSequence(165) + 3, 13, 10, 10);
          }
          font.drawSequence(7, this.screenWidth >> 4, y);
          font.drawSequence(8, this.screenWidth >> 4, y + 30);
          font.drawSequence(165, this.screenWidth >> 4, y + 60);

          // itemBaseA + 9 and itemBaseB + 9 give sequence 9 when on and 10 when off; the language
          // row draws sequence amountValue directly.
          font.drawSequence(this.itemBaseA + 9, this.screenWidth - 8 - font.measureSequence(this.itemBaseA + 9), y);
          font.drawSequence(this.itemBaseB + 9, this.screenWidth - 8 - font.measureSequence(this.itemBaseB + 9), y + 30);
          font.drawSequence(this.amountValue, this.screenWidth - 8 - font.measureSequence(this.amountValue), y + 60);
          // The left arrow sits before the value: the toggle rows measure sequence 10 to place it,
          // the language row measures its own text.
          if (this.button <= 1)
            graphics.drawRegion(raceScene.arrowsImage, 0, 5, 6, 8, 0, this.screenWidth - 16 - font.measureSequence(10), rowY + 5, 0);
          else
            graphics.drawRegion(raceScene.arrowsImage, 0, 5, 6, 8, 0, this.screenWidth - 16 - font.measureSequence(this.amountValue), rowY + 5, 0);
          graphics.drawRegion(raceScene.arrowsImage, 15, 5, 6, 8, 0, this.screenWidth - 8, rowY + 5, 0);
          break;
        }
        case 3:
          graphics.setColor(93, 53, 51);
          graphics.fillRoundRect((this.screenWidth >> 1) - (font.measureSequence(14) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(14) + 2, 13, 10, 10);
          graphics.setColor(255, 254, 187);
          graphics.drawRoundRect((this.screenWidth >> 1) - (font.measureSequence(14) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(14) + 3, 14, 10, 10);
          font.drawSequence(14, (this.screenWidth >> 1) - (font.measureSequence(14) >> 1), this.screenHeight >> 3);
          // Wider screens leave 100 pixels below the paragraph, narrower ones 50; the return value
          // decides whether further scrolling is allowed.
          if (this.screenWidth > 200)
            this.canScroll = font.drawParagraph(127, 5, this.screenHeight >> 2, this.screenHeight - 100, this.scrollOffset, 2);
          else
            this.canScroll = font.drawParagraph(127, 5, this.screenHeight >> 2, this.screenHeight - 50, this.scrollOffset, 2);
          break;
        case 4:
          graphics.setColor(93, 53, 51);
          graphics.fillRoundRect((this.screenWidth >> 1) - (font.measureSequence(15) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(15) + 2, 13, 10, 10);
          graphics.setColor(255, 254, 187);
          graphics.drawRoundRect((this.screenWidth >> 1) - (font.measureSequence(15) >> 1) - 2, (this.screenHeight >> 3) + 3, font.measureSequence(15) + 3, 14, 10, 10);
          font.drawSequence(15, (this.screenWidth >> 1) - (font.measureSequence(15) >> 1), this.screenHeight >> 3);
          if (this.screenWidth > 200)
            this.canScroll = font.drawParagraph(128, 5, this.screenHeight >> 2, this.screenHeight - 100, this.scrollOffset, 2);
          else
            this.canScroll = font.drawParagraph(128, 5, this.screenHeight >> 2, this.screenHeight - 50, this.scrollOffset, 2);
          break;
        case 5:
          font.drawWrapped(129, (this.screenWidth >> 1) - (font.measureSequence(129) >> 1), (this.screenWidth >> 1) - (this.screenWidth >> 4));
          graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
          graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
          break;
        default:
          break;
        }
        break;

      case 3:
        // Two rows 26 pixels apart; the highlight text is sequence 23 or 24, set by nextState 3.
        y = (this.screenHeight >> 1) - (this.screenHeight >> 3);
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        graphics.drawImage(this.raceImage, 2, y, 0);
        graphics.drawImage(this.amountImage, 2, y + 26, 0);
        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect(24, y + this.screen * 26 + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect(24, y + this.screen * 26 + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
        font.drawSequence(this.itemBaseA + this.screen, 26, y + this.screen * 26);
        // A title that fits on one line gets a centred band; a longer one gets a 30-pixel band
        // across the screen with wrapped text. The same pattern repeats for the titles below.
        if (font.measureSequence(22) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(22) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(22) + 1, 15);
          font.drawSequence(22, (this.screenWidth >> 1) - (font.measureSequence(22) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(22, 4, this.screenHeight >> 3);
        }
        break;

      case 4:
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        if (font.measureSequence(21) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(21) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(21) + 1, 15);
          font.drawSequence(21, (this.screenWidth >> 1) - (font.measureSequence(21) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(21, 4, this.screenHeight >> 3);
        }
        // Lists all five saved names centred, screenHeight / 16 apart, highlighting the cursor
        // row.
        for (int i = 0; i < 5; i++)
        {
          if (this.screen == i)
          {
            graphics.setColor(93, 53, 51);
            graphics.fillRoundRect((this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4) + 3, font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) + 1, 12, 10, 10);
            graphics.setColor(255, 254, 187);
            graphics.drawRoundRect((this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4) + 3, font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) + 2, 12, 10, 10);
            font.drawGlyphs(SaveStore.names[i], (this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4), SaveStore.names[i].length);
          }
          else
            font.drawGlyphs(SaveStore.names[i], (this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4), SaveStore.names[i].length);
          // The highlighted profile's balance is shown unless row 4 is selected.
          if (this.screen != 4)
          {
            if (this.screenWidth > 200)
            {
              font.drawSequence(149, (this.screenWidth >> 1) - font.measureSequence(149), this.screenHeight - (raceScene.downStrip.getHeight() + (this.screenHeight >> 2)));
              font.drawInteger(SaveStore.balances[this.screen], (this.screenWidth >> 1) + 60, this.screenHeight - (raceScene.downStrip.getHeight() + (this.screenHeight >> 2)));
            }
            else
            {
              font.drawSequence(149, (this.screenWidth >> 2) - 2, this.screenHeight - (raceScene.downStrip.getHeight() + (this.screenHeight >> 2) - 5));
              font.drawInteger(SaveStore.balances[this.screen], this.screenWidth - ((this.screenWidth >> 2) - 8), this.screenHeight - (raceScene.downStrip.getHeight() + (this.screenHeight >> 2) - 5));
            }
          }
        }
        break;

      case 5:
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        byte s = PasscodeInput.codeLength;
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        // Code entry: prompt 141 scrolls near the bottom, and the keypad draws the typed code
        // inside the framed box.
        font.drawScrolling(141, font.measureSequence(141), this.screenHeight - 40);
        graphics.setColor(93, 53, 51);
        graphics.fillRect((this.screenWidth >> 1) - 40, this.screenHeight >> 1, 60, 20);
        graphics.setColor(255, 254, 187);
        graphics.drawRect((this.screenWidth >> 1) - 40, this.screenHeight >> 1, 60, 20);

        font.drawSequence(140, (this.screenWidth >> 1) - (font.measureSequence(140) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3));
        this.keypad.drawCode((this.screenWidth >> 1) - 38, this.screenHeight >> 1);
        break;

      case 6:
        // After an accepted code message 143 is shown; otherwise slots 0–3 are listed for
        // overwriting.
        if (PasscodeInput.codeAccepted)
        {
          font.drawWrapped(143, this.screenWidth >> 4, (this.screenHeight >> 1) - 17);
          graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
          graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
          break;
        }
        if (!PasscodeInput.codeAccepted)
        {
          graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
          graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(142) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(142) + 1, 15);
          font.drawSequence(142, (this.screenWidth >> 1) - (font.measureSequence(142) >> 1), this.screenHeight >> 3);
          for (int i = 0; i < 4; i++)
          {
            if (this.screen == i)
            {
              graphics.setColor(93, 53, 51);
              graphics.fillRect((this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4) + 3, font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) + 1, 12);
              graphics.setColor(255, 254, 187);
              graphics.drawRect((this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4) + 3, font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) + 2, 12);
              font.drawGlyphs(SaveStore.names[i], (this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4), SaveStore.names[i].length);
            }
            else
              font.drawGlyphs(SaveStore.names[i], (this.screenWidth >> 1) - (font.measureGlyphs(SaveStore.names[i], SaveStore.names[i].length) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + i * (this.screenHeight >> 4), SaveStore.names[i].length);
          }
        }
        break;

      case 8:
        font.drawSequence(140, (this.screenWidth >> 1) - (font.measureSequence(140) >> 1), this.screenHeight >> 3);
        graphics.setColor(255, 230, 117);
        graphics.drawRect((this.screenWidth >> 1) - 37, this.screenHeight >> 1, 70, 20);
        // busy is set on every frame of name entry, keeping keypad input on while this state is
        // shown.
        busy = true;
        this.keypad.drawCode((this.screenWidth >> 1) - 35, (this.screenHeight >> 1) + 5);
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        if (PasscodeInput.codeLength > 0)
          graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        break;

      case 9:
        graphics.setColor(41, 15, 14);
        // The highlight moves 20 pixels per row from screenHeight / 2 - 17, over sequence 145 (row
        // 0) and 146 (row 1); its width follows 145 for both.
        graphics.fillRoundRect((this.screenWidth >> 1) - (font.measureSequence(145) >> 1) - 2, (this.screenHeight >> 1) - 17 + this.screen * 20, font.measureSequence(145) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect((this.screenWidth >> 1) - (font.measureSequence(145) >> 1) - 2, (this.screenHeight >> 1) - 17 + this.screen * 20, font.measureSequence(145) + 2, 12, 10, 10);
        font.drawSequence(145, (this.screenWidth >> 1) - (font.measureSequence(145) >> 1), (this.screenHeight >> 1) - 20);
        font.drawSequence(146, (this.screenWidth >> 1) - (font.measureSequence(146) >> 1), this.screenHeight >> 1);
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        break;

      case 10:
        // Host and joiner waits show different sequences, 147 and 157.
        if (isHost)
        {
          font.drawSequence(147, (this.screenWidth >> 1) - (font.measureSequence(147) >> 1), (this.screenHeight >> 1) - 17);
          graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        }
        else
        {
          font.drawSequence(157, (this.screenWidth >> 1) - (font.measureSequence(157) >> 1), (this.screenHeight >> 1) - 17);
          graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        }
        break;

      default:
        break;
      }
    }
    else if (this.screenGroup == 1)
    {
      int y;
      switch (this.menuState)
      {
      case 11:
        if (font.measureSequence(25) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(25) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(25) + 1, 15);
          font.drawSequence(25, (this.screenWidth >> 1) - (font.measureSequence(25) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(25, 4, this.screenHeight >> 3);
        }
        // A 60-pixel slice of the background covers the area the panel rises through.
        graphics.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), 60, 0, 0, this.scrollY - 20, 0);
        // the profile panel slides up before its contents are drawn
        if (this.scrollY >= this.screenHeight - 56)
        {
          // While scrollY >= screenHeight - 56 it moves up 10 per frame; e.g. at height 320, from
          // 320 it takes six frames to reach 260, after which the panel draws at 240.
          this.scrollY -= 10;
        }
        else {
          graphics.drawImage(this.profileImage, 0, this.scrollY - 20, 0);
          graphics.setColor(255, 230, 117);
          graphics.drawRoundRect(24, this.scrollY - 17, font.measureSequence(this.amountValue) + 2, 12, 10, 10);
          font.drawSequence(this.amountValue, 26, this.scrollY - 20);
        }
        drawMenuBox();

        graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);
        graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        break;
      case 12:
        // Three image rows at y, y + 26 and y + 52; since screen runs 1–3, the highlight uses
        // screen - 1 and text itemBaseA + (screen - 1), 51–53.
        y = (this.screenHeight >> 1) - this.multiImage.getHeight() - 26;
        if (font.measureSequence(50) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(50) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(50) + 1, 15);
          font.drawSequence(50, (this.screenWidth >> 1) - (font.measureSequence(50) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(50, 4, this.screenHeight >> 3);
        }
        graphics.drawImage(this.sleevesImage, 2, y, 0);
        graphics.drawImage(this.magentaImage, 2, y + 26, 0);
        graphics.drawImage(this.capImage, 2, y + 52, 0);
        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect(24, y + (this.screen - 1) * 26 + 5, font.measureSequence(this.itemBaseA + (this.screen - 1)) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect(24, y + (this.screen - 1) * 26 + 5, font.measureSequence(this.itemBaseA + (this.screen - 1)) + 2, 12, 10, 10);
        font.drawSequence(this.itemBaseA + (this.screen - 1), 26, y + (this.screen - 1) * 26 + 2);
        // Four swatches, 20 pixels wide and 30 apart from screenWidth / 2 - 55; the frame at
        // button * 30 marks the chosen colour 0–3.
        graphics.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), 28, 0, 0, this.screenHeight - raceScene.downStrip.getHeight() - 28, 0);
        graphics.setColor(70, 137, 67);
        graphics.fillRect((this.screenWidth >> 1) - 55, this.screenHeight - raceScene.downStrip.getHeight() - 24, 20, 20);
        graphics.setColor(202, 195, 101);
        graphics.fillRect((this.screenWidth >> 1) - 25, this.screenHeight - raceScene.downStrip.getHeight() - 24, 20, 20);
        graphics.setColor(238, 137, 28);
        graphics.fillRect((this.screenWidth >> 1) + 5, this.screenHeight - raceScene.downStrip.getHeight() - 24, 20, 20);
        graphics.setColor(214, 131, 208);
        graphics.fillRect((this.screenWidth >> 1) + 35, this.screenHeight - raceScene.downStrip.getHeight() - 24, 20, 20);
        graphics.setColor(255, 230, 117);
        graphics.drawRect((this.screenWidth >> 1) - 55 + this.button * 30 - 2, this.screenHeight - raceScene.downStrip.getHeight() - 26, 23, 22);
        // The prompt scrolls only until all three rows have been visited.
        if ((this.playerChosen != 0) && (this.horseChosen != 0) && (this.jockeyChosen != 0))
          break;
        font.drawScrolling(this.messageId, font.measureSequence(this.messageId), this.screenHeight - 40);
        break;
      case 13:
        if (font.measureSequence(55) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(55) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(55) + 1, 15);
          font.drawSequence(55, (this.screenWidth >> 1) - (font.measureSequence(55) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(55, 4, this.screenHeight >> 3);
        }
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        break;
      case 14:
        if (font.measureSequence(56) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(56) >> 1) - 1, 24, font.measureSequence(56) + 1, 15);
          font.drawSequence(56, (this.screenWidth >> 1) - (font.measureSequence(56) >> 1), 22);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, 24, this.screenWidth - 1, 30);
          font.drawWrapped(56, 4, 22);
        }

        // The background slice grows with the panel, its height being screenHeight - scrollY.
        graphics.drawRegion(backgroundImage, 0, 0, this.screenWidth, this.screenHeight - this.scrollY, 0, 0, this.scrollY - 20, 0);
        if (this.scrollY >= this.screenHeight - 56)
        {
          this.scrollY -= 10;
        }
        else {
          graphics.drawImage(this.profileImage, 0, this.scrollY - 20, 0);
          graphics.setColor(255, 230, 117);
          graphics.drawRoundRect(24, this.scrollY - 17 + 3, font.measureSequence(this.amountValue) + 2, 14, 10, 10);
          font.drawSequence(this.amountValue, 26, this.scrollY - 17);
        }
        drawMenuBox();

        graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);
        graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
        // The lock shows when track index + 1 exceeds the profile's unlockedTracks, the same test
        // that blocks confirming. It is centred on the frame drawn next, spanning y 45 to
        // screenHeight - 88; as + binds tighter than >>, the centre is (screenHeight - 43) / 2,
        // e.g. 138 at height 320.
        if ((this.amountValue - 62) / 5 + 1 > SaveStore.unlockedTracks[profileIndex])
          graphics.drawImage(raceScene.lockImage, (this.screenWidth >> 1) - (raceScene.lockImage.getWidth() >> 1), (45 + (45 + (this.screenHeight - 133)) >> 1) - (raceScene.lockImage.getHeight() >> 1), 0);

        // The frame is half the screen wide, starting at screenWidth / 4 + screenWidth / 64.
        graphics.drawRect((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, (this.screenWidth >> 2 << 1), this.screenHeight - 133);
        break;
      default:
        break;
      }

      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
    }
    else if (this.screenGroup == 2)
    {
      drawOverlay();
    }
    // Arrow hints: states that move a row cursor show a slice of arrowsImage at the centre, while
    // states that step a value show the whole image.
    if ((this.menuState == 0) || ((this.menuState == 1) && (this.screen == 2)) || ((this.menuState == 1) && (this.screen == 3)) || ((this.menuState == 1) && (this.screen == 4)) || (this.menuState == 3) || (this.menuState == 4) || (this.menuState == 6) || (this.menuState == 21) || (this.menuState == 23) || ((this.menuState == 24) && (this.screen == 1)))
    {
      graphics.drawRegion(raceScene.arrowsImage, 7, 0, 8, 17, 0, this.screenWidth >> 1, this.screenHeight - raceScene.arrowsImage.getHeight(), 0);
    }
    else if ((this.menuState == 11) || (this.menuState == 12) || (this.menuState == 14) || ((this.menuState == 24) && (this.screen == 2)) || ((this.menuState == 25) && (!isHost)))
    {
      graphics.drawImage(raceScene.arrowsImage, (this.screenWidth >> 1) - (raceScene.arrowsImage.getWidth() >> 1), this.screenHeight - raceScene.arrowsImage.getHeight(), 0);
    }

    // scene loads requested by applyPendingMode
    try
    {
      switch (this.pendingLoad)
      {
      // Returns to the menu: leaves the race stage and rebuilds the same models, textures and
      // camera as the constructor with a far plane of 2000, resets the follower's last segment,
      // and clears the colour flags.
      case 0:
        MainCanvas.createLoadingScreen();
        MainCanvas.loadingScreen.start();
        raceScene.leaveStage(0);
        this.loadingProgress = 24;
        this.trackModel = new SceneNode(ModelLoader.collectMeshes("/Models/7s_MenuTrack.m3g"));
        ModelLoader.setTextureFiltering(this.trackModel.children[0], 0);
        this.loadingProgress = 30;
        this.trackModel.addChild(ModelLoader.loadChildNode("/Models/7s_Menu_Fencing.m3g", 0));
        this.playerModel = new SceneNode(ModelLoader.loadNode("/Models/7s_MenuPlayer.m3g"));
        this.animator = new PathFollower(this.playerModel, ModelLoader.xOffsets, 1);
        this.loadingProgress = 40;
        this.animator.updateTrack();
        this.animator.resetLastSegment();
        ModelLoader.applyTexture(this.playerModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
        ModelLoader.applyTexture(this.playerModel.getChild(0, 1), "/7s_Horse_3.png");

        ModelLoader.setTextureFromArray(this.trackModel.getChild(0, 0), 0, 9);

        this.loadingProgress = 55;
        background.setColor(3239907);
        cameraController.setPerspective(19.0F, 0.1F, 2000.0F);
        this.loadingProgress = 70;
        this.cameraStep = 0;
        cameraController.setPosition(this.cameraPath[this.cameraStep], this.cameraPath[(this.cameraStep + 1)], this.cameraPath[(this.cameraStep + 2)]);

        this.cameraStep += 3;
        this.keypad.setMode(1);
        this.loadingProgress = 73;
        this.playerChosen = 0;this.horseChosen = 0;this.jockeyChosen = 0;
        break;
      // Loads setup stage 11, then applies nextState 11 at once: perspective 35, carousel at 30,
      // panel from the bottom and raceScene stage 7.
      case 1:
        MainCanvas.createLoadingScreen();
        MainCanvas.loadingScreen.start();
        this.loadingProgress = 20;
        raceScene.stage = 11;
        raceScene.enterStage();
        this.loadingProgress = 40;
        this.nextState = 11;
        applyPendingMode();
        this.loadingProgress = 60;
        ModelLoader.setTextureFromArray(raceScene.jockey.getChild(1, 1), 0, 0);
        this.loadingProgress = 73;
        break;
      // Leaving for another scene: this screen's resources are released before MainCanvas.setScene
      // receives pendingLoad as the scene number (2 from nextState 15, 3 from 30, 4 from 32, 5
      // from 33).
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        release();
        System.out.println("1");
        System.gc();
        MainCanvas.createLoadingScreen();
        System.out.println("2");
        MainCanvas.loadingScreen.start();
        System.out.println("3");
        MainCanvas.setScene(this.pendingLoad);
        System.out.println("4");
        break;
      default:
        break;
      }
    } catch (Exception e) {
      // A failed load is printed with pendingLoad and loadingProgress, showing how far loading
      // got.
      System.out.println(new StringBuffer().append("Ex..").append(this.pendingLoad).append(" ").append(this.loadingProgress).toString());

      e.printStackTrace();
    }

    // Cleared even after a failure, so each request is attempted once.
    this.pendingLoad = -1;
  }

  /**
   * Draws the group 2 screens, states 21–26: a scrolling paragraph, the odds table, the bet menu
   * and its sub-screens, and the track choice after a bet. State 26 also sends the odds to the
   * joiner.
   */
  private void drawOverlay()
  {
    switch (this.menuState)
    {
    // Paragraph 144 scrolls as in the text screens; in multiplayer the left label shows exitImage,
    // matching the back key's release in this state.
    case 21:
      if (font.measureSequence(82) < this.screenWidth)
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(82) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(82) + 1, 15);
        font.drawSequence(82, (this.screenWidth >> 1) - (font.measureSequence(82) >> 1), this.screenHeight >> 3);
      }
      else
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
        font.drawWrapped(82, 4, this.screenHeight >> 3);
      }
      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
      if (multiplayer)
        graphics.drawImage(exitImage, 2, this.screenHeight - 16, 0);
      else {
        graphics.drawImage(menuImage, 2, this.screenHeight - 16, 0);
      }
      if (this.screenWidth > 200)
        this.canScroll = font.drawParagraph(144, 5, this.screenHeight >> 2, this.screenHeight - 100, this.scrollOffset, 2);
      else
        this.canScroll = font.drawParagraph(144, 5, this.screenHeight >> 2, this.screenHeight - 50, this.scrollOffset, 2);
      return;
    case 22:
      // Until odds exist, sequence 160 is drawn instead of the table.
      if (PlayerStats.values == null)
      {
        font.drawSequence(160, (this.screenWidth >> 1) - (font.measureSequence(160) >> 1), (this.screenHeight >> 1) - 17);
        return;
      }
      if (font.measureSequence(83) < this.screenWidth)
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(83) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(83) + 1, 15);
        font.drawSequence(83, (this.screenWidth >> 1) - (font.measureSequence(83) >> 1), this.screenHeight >> 3);
      }
      else
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
        font.drawWrapped(83, 4, this.screenHeight >> 3);
      }
      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
      if (!multiplayer)
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
      graphics.setColor(255, 230, 117);
      graphics.setColor(16777215);
      for (int i = 0; i < 6; i++)
      {
        if (i != 1)
        {
          graphics.drawLine(5 + i * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), this.screenHeight >> 2, 5 + i * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 1) + (this.screenHeight >> 3));
        }
        else {
          graphics.drawLine(5 + i * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), this.screenHeight >> 2, 5 + i * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 1) + (this.screenHeight >> 4));
        }

        if (i < 5)
          font.drawSequence(84 + i, 5 + i * ((this.screenWidth >> 3) + (this.screenWidth >> 4)) + 2, (this.screenHeight >> 2) - 2);
        if (i < 4) {
          font.drawNumber(i + 1, (this.screenWidth >> 3) + (this.screenWidth >> 4) - 2, (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4));
        }
      }
      // Seven horizontal lines, screenHeight / 16 apart from a quarter down, make six rows.
      for (int i = 0; i < 7; i++)
      {
        graphics.drawLine(5, (this.screenHeight >> 2) + i * (this.screenHeight >> 4), this.screenWidth - 10, (this.screenHeight >> 2) + i * (this.screenHeight >> 4));
      }

      font.drawSequence(89, this.screenWidth >> 5, (this.screenHeight >> 1) + (this.screenHeight >> 4) - 4);

      // For row i 0–3, column 2 shows values[15 + i] with anything below 1 shown as 1, and columns
      // 3–5 show values[i], values[i + 4] and values[i + 8]; the last row shows values[12..14] in
      // columns 3–5. The table thus reads indexes 0–18.
      for (int i = 0; i < 4; i++)
      {
        if ((int)PlayerStats.values[(15 + i)] < 1)
          font.drawNumber(1, 2 * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4) - 2);
        else
          font.drawNumber((int)PlayerStats.values[(15 + i)], 2 * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4) - 2);
        font.drawNumber((int)PlayerStats.values[i], 3 * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4) - 2);
        font.drawNumber((int)PlayerStats.values[(i + 4)], 4 * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4) - 2);
        font.drawNumber((int)PlayerStats.values[(i + 8)], 5 * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + (i + 1) * (this.screenHeight >> 4) - 2);
        if (i < 3)
          font.drawNumber((int)PlayerStats.values[(i + 12)], (i + 3) * ((this.screenWidth >> 3) + (this.screenWidth >> 4)), (this.screenHeight >> 2) + 5 * (this.screenHeight >> 4) - 2);
      }
      return;
    case 23:
      // Three rows from screenHeight / 2 - 26, 26 apart; text appears only for rows up to
      // maxCursor, so later rows show just their image until unlocked.
      this.scrollY = ((this.screenHeight >> 1) - 26);
      graphics.drawImage(this.amountImage, 0, this.scrollY, 0);
      graphics.drawImage(this.amountImage, 0, this.scrollY + 26, 0);
      graphics.drawImage(this.amountImage, 0, this.scrollY + 52, 0);
      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
      graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
      if (font.measureSequence(90) < this.screenWidth)
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(90) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(90) + 1, 15);
        font.drawSequence(90, (this.screenWidth >> 1) - (font.measureSequence(90) >> 1), this.screenHeight >> 3);
      }
      else {
        graphics.setColor(99, 38, 37);
        graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
        font.drawWrapped(90, 4, this.screenHeight >> 3);
      }
      graphics.setColor(41, 15, 14);
      graphics.fillRoundRect(24, this.screen * 26 + this.scrollY + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
      graphics.setColor(255, 230, 117);
      graphics.drawRoundRect(24, this.screen * 26 + this.scrollY + 3, font.measureSequence(this.itemBaseA + this.screen) + 2, 12, 10, 10);
      for (int i = 0; i <= this.maxCursor; i++)
      {
        font.drawSequence(this.itemBaseA + i, 26, i * 26 + this.scrollY);
      }
      return;
    case 24:
      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
      switch (this.screen)
      {
      case 0:
        byte s = PasscodeInput.codeLength;
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        if (font.measureSequence(94) <= this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(94) >> 1) - 3, (this.screenHeight >> 3) + 2, font.measureSequence(94) + 1, 15);
          font.drawSequence(94, (this.screenWidth >> 1) - (font.measureSequence(94) >> 1), this.screenHeight >> 3);
        }
        else {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(2, (this.screenHeight >> 3) + 2, this.screenWidth - 4, 30);
          font.drawWrapped(94, 4, (this.screenHeight >> 3) + 1);
        }
        graphics.setColor(255, 230, 117);
        graphics.drawRect((this.screenWidth >> 1) - 37, this.screenHeight >> 1, 70, 20);
        // busy is set while this sub-screen is drawn, keeping keypad input on during stake entry.
        busy = true;
        this.keypad.drawCode((this.screenWidth >> 1) - 35, this.screenHeight >> 1);
        // messageId is 130 on entry and 131 after a rejected stake.
        font.drawScrolling(this.messageId, font.measureSequence(this.messageId), this.screenHeight - 40);
        return;
      case 1:
        graphics.drawImage(backImage, 2, this.screenHeight - 16, 0);
        // Only the selected bet type's text, itemBaseA + button (97–99), is drawn over the three
        // row images.
        this.scrollY = ((this.screenHeight >> 1) - 26);
        graphics.drawImage(this.amountImage, 0, this.scrollY, 0);
        graphics.drawImage(this.amountImage, 0, this.scrollY + 26, 0);
        graphics.drawImage(this.amountImage, 0, this.scrollY + 52, 0);
        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect(24, this.button * 26 + this.scrollY + 3, font.measureSequence(this.itemBaseA + this.button) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect(24, this.button * 26 + this.scrollY + 3, font.measureSequence(this.itemBaseA + this.button) + 2, 12, 10, 10);

        font.drawSequence(this.itemBaseA + this.button, 26, this.button * 26 + this.scrollY);

        if (font.measureSequence(95) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(95) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(95) + 1, 15);
          font.drawSequence(95, (this.screenWidth >> 1) - (font.measureSequence(95) >> 1), this.screenHeight >> 3);
          return;
        }
        graphics.setColor(99, 38, 37);
        graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
        font.drawWrapped(95, 4, this.screenHeight >> 3);
        return;
      case 2:
        if (font.measureSequence(96) < this.screenWidth)
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(96) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(96) + 1, 15);
          font.drawSequence(96, (this.screenWidth >> 1) - (font.measureSequence(96) >> 1), this.screenHeight >> 3);
        }
        else
        {
          graphics.setColor(99, 38, 37);
          graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
          font.drawWrapped(96, 4, this.screenHeight >> 3);
        }
        // Same sliding panel as state 11; scrollY was reset to the screen height when row 2 was
        // confirmed.
        if (this.scrollY >= this.screenHeight - 56)
        {
          this.scrollY -= 10;
        }
        else {
          graphics.drawImage(this.profileImage, 0, this.scrollY - 20, 0);
          graphics.setColor(41, 15, 14);
          graphics.fillRoundRect(24, this.scrollY - 14, font.measureSequence(this.amountValue) + 2, 12, 10, 10);
          graphics.setColor(255, 230, 117);
          graphics.drawRoundRect(24, this.scrollY - 14, font.measureSequence(this.amountValue) + 2, 12, 10, 10);

          font.drawSequence(this.amountValue, 26, this.scrollY - 17);
        }
        drawMenuBox();
        graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);
        graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
        break;
      default:
        break;
      }
      return;
    case 25:
      System.out.println("bet track");
      // In multiplayer this state only waits for the bet exchange in update.
      if (multiplayer) {
        font.drawSequence(160, (this.screenWidth >> 1) - (font.measureSequence(160) >> 1), (this.screenHeight >> 1) - 17);
        return;
      }

      if (font.measureSequence(56) < this.screenWidth)
      {
        graphics.setColor(99, 38, 37);
        graphics.fillRect((this.screenWidth >> 1) - (font.measureSequence(56) >> 1) - 1, (this.screenHeight >> 3) + 2, font.measureSequence(56) + 1, 15);
        font.drawSequence(56, (this.screenWidth >> 1) - (font.measureSequence(56) >> 1), this.screenHeight >> 3);
      }
      else {
        graphics.setColor(99, 38, 37);
        graphics.fillRect(1, (this.screenHeight >> 3) + 2, this.screenWidth - 1, 30);
        font.drawWrapped(56, 4, this.screenHeight >> 3);
      }
      if (this.scrollY >= this.screenHeight - 56)
      {
        this.scrollY -= 10;
      }
      else {
        graphics.drawImage(this.profileImage, 0, this.scrollY - 20, 0);
        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect(24, this.scrollY - 14, font.measureSequence(this.amountValue) + 2, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect(24, this.scrollY - 14, font.measureSequence(this.amountValue) + 2, 12, 10, 10);

        font.drawSequence(this.amountValue, 26, this.scrollY - 17);
      }
      drawMenuBox();
      graphics.drawImage(raceScene.downStrip, 0, this.screenHeight - raceScene.downStrip.getHeight(), 0);

      // Frame for the track view, half the screen wide, from y 60 with height screenHeight - 140.
      graphics.drawRect((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 60, (this.screenWidth >> 2 << 1), this.screenHeight - 140);
      graphics.drawImage(okImage, this.screenWidth - 20, this.screenHeight - 16, 0);
      return;
    case 26:
      // Runs once the host's match message is out (hostState 3): sends type 12 followed by 80
      // bytes of PlayerStats.values, sets hostState 4 to allow the bet exchange, and returns to
      // the odds screen.
      if ((hostState == 3) && (isHost))
      {
        byte[] msg = new byte[81];
        msg[0] = 12;
        byte[] bts = ByteConverter.floatsToBytes(PlayerStats.values);
        System.arraycopy(bts, 0, msg, 1, 80);
        BluetoothServer.sender.queue(msg);
        hostState = 4;
        this.menuState = 22;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Marks the current colour row as visited and stores its colour index 0–3: row 1 into
   * sleevesColor, row 2 into cursorIndex, row 3 into capColor.
   */
  private void recordSelection()
  {
    if ((this.screen == 1) && (this.button <= 3))
      this.playerChosen = 1;
    else if ((this.screen == 2) && (this.button <= 3))
      this.horseChosen = 1;
    else if ((this.screen == 3) && (this.button <= 3)) {
      this.jockeyChosen = 1;
    }

    switch (this.screen) {
    case 1:
      sleevesColor = this.button;
      return;
    case 2:
      cursorIndex = this.button;
      return;
    case 3:
      capColor = this.button;
      break;
    default:
      break;
    }
  }

  /**
   * Drops this screen's models, images and keypad so they can be collected before a new scene
   * loads, clears busy and canScroll, and releases MusicPlayer when a sound object exists. Fields
   * used by update and the render methods are null afterwards, and every call here is followed by
   * showEndAd or MainCanvas.setScene.
   */
  public final void release()
  {
    this.playerData = null;
    this.trackModel = null;
    this.animator = null;
    this.playerModel = null;
    this.keypad = null;
    this.raceImage = null;
    this.multiImage = null;
    this.settingsImage = null;
    this.aboutImage = null;
    this.helpImage = null;
    this.exitImage2 = null;
    this.profileImage = null;
    this.sleevesImage = null;
    this.magentaImage = null;
    this.capImage = null;
    this.amountImage = null;
    busy = false;
    this.canScroll = false;
    this.cameraPath = null;

    if (ScreenUtil.sound != null)
      MusicPlayer.release();
  }

  /**
   * Applies nextState once and resets it to 100, which no case matches; values with no case here,
   * such as 4, 5, 21 or 22, only clear the request.
   */
  private void applyPendingMode()
  {
    switch (this.nextState)
    {
    // Back at the main menu: restores the main-menu text bases and clears all multiplayer state.
    case 0:
      this.itemBaseA = 11;
      this.itemBaseB = 16;
      multiplayer = false;
      isHost = false;
      hostState = 0;
      joinState = 0;
      break;
    case 3:
      this.itemBaseA = 23;
      this.itemBaseB = 24;
      this.screen = 0;
      break;
    // Starts the link: a host creates BluetoothServer and sets hostState 1, a joiner creates
    // BluetoothScanner and sets joinState 1; update then waits in state 10.
    case 9:
      if (isHost)
      {
        bluetoothServer = new BluetoothServer();
        hostState = 1;
        break;
      }
      joinState = 1;
      bluetoothScanner = new BluetoothScanner();
      break;
    // Defers the stage load to render2D through pendingLoad 1, which applies nextState 11 itself.
    case 10:
      this.canScroll = false;
      this.itemBaseA = 26;
      this.itemBaseB = 31;
      this.amountValue = 30;
      this.pendingLoad = 1;
      break;
    case 11:
      cameraController.setPerspective(35.0F, 0.1F, 100.0F);
      this.itemBaseA = 26;
      this.itemBaseB = 31;
      this.amountValue = 30;
      this.button = 0;
      this.scrollY = this.screenHeight;
      raceScene.stage = 7;
      raceScene.enterStage();
      break;
    case 12:
      // Colour choice starts on row 1 with colour 0, which already counts as visited, and shows
      // message 133 until all rows are visited.
      cameraController.setPerspective(65.0F, 0.1F, 100.0F);
      this.itemBaseA = 51;
      this.button = 0;
      this.screen = 1;
      this.messageId = 133;
      this.playerChosen = 1;
      break;
    case 13:
      System.gc();
      cameraController.setPerspective(50.0F, 0.1F, 100.0F);
      break;
    case 14:
      // The track carousel starts at 62, index 0, with raceScene stage 3 to match.
      this.scrollY = (this.screenHeight - raceScene.downStrip.getHeight());
      this.button = 0;
      this.itemBaseA = 58;
      this.itemBaseB = 63;
      this.screen = 0;
      this.amountValue = 62;
      raceScene.stage = 3;
      raceScene.enterStage();
      break;
    case 15:
      this.pendingLoad = 2;
      break;
    case 23:
      this.itemBaseA = 91;
      // The cursor lands on the newest unlocked row.
      this.screen = this.maxCursor;
      break;
    // Sets up the sub-screen named by pendingAction and returns directly, each path setting
    // nextState to 100 itself. Row 3 prepares the carousel at 104 and enters raceScene stages 21
    // and then 8.
    case 24:
      switch (this.pendingAction)
      {
      case 1:
        this.messageId = 130;
        this.nextState = 100;
        return;
      case 2:
        this.itemBaseA = 97;
        this.button = 0;
        this.nextState = 100;
        return;
      case 3:
        this.itemBaseA = 100;
        this.itemBaseB = 105;
        this.amountValue = 104;
        this.button = 0;
        raceScene.stage = 21;
        raceScene.enterStage();
        raceScene.stage = 8;
        raceScene.enterStage();
        this.nextState = 100;
        return;
      default:
        this.nextState = 100;
        return;
      }
    // Same as 14 but keeps screen, since state 25 uses button for its box row.
    case 25:
      this.scrollY = (this.screenHeight - raceScene.downStrip.getHeight());
      this.button = 0;
      this.itemBaseA = 58;
      this.itemBaseB = 63;
      this.amountValue = 62;
      raceScene.stage = 3;
      raceScene.enterStage();
      break;
    case 30:
      this.pendingLoad = 3;
      break;
    case 31:
      this.pendingLoad = 0;
      break;
    case 32:
      this.pendingLoad = 4;
      break;
    case 33:
      this.pendingLoad = 5;
      break;
    default:
      break;
    }

    this.nextState = 100;
  }

  /**
   * Draws a 34-pixel box at scrollY with two lines of text: left ids itemBaseA + k and k + 1,
   * right ids itemBaseB + k and k + 1. k is rowIndex in state 24 row 2, button in state 25 and
   * screen elsewhere; e.g. in state 14 with amountValue 67, itemBaseB is 68 and screen 1 gives
   * right ids 69 and 70.
   */
  private void drawMenuBox()
  {
    if ((this.menuState == 24) && (this.screen == 2)) {
      graphics.drawRect(5, this.scrollY, this.screenWidth - 10, 34);
      font.drawSequence(this.itemBaseA + this.rowIndex, 10, this.scrollY);
      font.drawSequence(this.itemBaseA + this.rowIndex + 1, 10, this.scrollY + 17);
      font.drawSequence(this.itemBaseB + this.rowIndex, (this.screenWidth >> 1) + 30, this.scrollY);
      font.drawSequence(this.itemBaseB + this.rowIndex + 1, (this.screenWidth >> 1) + 30, this.scrollY + 17);
      return;
    }
    if (this.menuState == 25) {
      graphics.drawRect(5, this.scrollY, this.screenWidth - 10, 34);
      font.drawSequence(this.itemBaseA + this.button, 10, this.scrollY);
      font.drawSequence(this.itemBaseA + this.button + 1, 10, this.scrollY + 17);
      font.drawSequence(this.itemBaseB + this.button, (this.screenWidth >> 1) + 30, this.scrollY);
      font.drawSequence(this.itemBaseB + this.button + 1, (this.screenWidth >> 1) + 30, this.scrollY + 17);
      return;
    }
    graphics.drawRect(5, this.scrollY, this.screenWidth - 10, 34);
    font.drawSequence(this.itemBaseA + this.screen, 10, this.scrollY);
    font.drawSequence(this.itemBaseA + this.screen + 1, 10, this.scrollY + 17);
    font.drawSequence(this.itemBaseB + this.screen, (this.screenWidth >> 1) + 30, this.scrollY);
    font.drawSequence(this.itemBaseB + this.screen + 1, (this.screenWidth >> 1) + 30, this.scrollY + 17);
  }
}
