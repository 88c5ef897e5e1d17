/*
 * Builds the race's 3D content. setupPlayers makes four racers and setupPlayersFromState makes
 * two, each with horse textures on child 0 and jockey textures on child 1 chosen from imagePaths.
 * Both methods also reload the shared static barricades. buildScenery and applyTrackFencing fill
 * the static sceneGroup and trackModel according to BaseScreen.selectedIndex, creating each once
 * and reusing it afterwards. clearModels releases the racers and barricades but keeps the scenery
 * and track, and setupPlayers writes the opponents' skins back into BaseScreen.racerSkins.
 */
import javax.microedition.m3g.Node;

final class RaceSceneSetup {
   SceneNode heroPlayer;
   SceneNode opponentPlayer;
   SceneNode opponentTwo;
   SceneNode opponentThree;
   static SceneNode barricadeLeft = null;
   static SceneNode barricadeRight = null;
   static SceneNode trackModel = null;
   static SceneNode sceneGroup = null;
   /**
    * Index groups: 0 to 3 are jockey images, 4 to 7 horse images and 8 to 11 further images. The
    * code below reaches a group by offsetting into this array.
    */
   static final String[] imagePaths = new String[]{"/Images/7s_GreenJockey.png", "/Images/7s_YellowJockey.png", "/Images/7s_OrangeJockey.png", "/Images/7s_MagendaJockey.png", "/7s_Horse_1.png", "/7s_Horse_2.png", "/7s_Horse_3.png", "/7s_Horse_4.png", "/Images/7s_Morning.png", "/Images/7s_Noon.png", "/Images/7s_Evening.png", "/Images/7s_Night.png"};

   final void setupPlayers() {
      if (!BaseScreen.betting) {
         this.heroPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_HeroPlayer.m3g"));
         this.opponentPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         this.opponentTwo = new SceneNode(ModelLoader.duplicateNodes(this.opponentPlayer));
         this.opponentThree = new SceneNode(ModelLoader.duplicateNodes(this.opponentPlayer));
         // Horses are shuffled across all four racers. An order entry e selects imagePaths[3 + e],
         // so entries 1 to 4 pick the four horse images.
         int[] horseOrder = ScreenUtil.shuffledOrder(4);
         ModelLoader.applyTexture(this.opponentPlayer.children[0], imagePaths[3 + horseOrder[0]]);
         ModelLoader.applyTexture(this.opponentTwo.children[0], imagePaths[3 + horseOrder[1]]);
         ModelLoader.applyTexture(this.opponentThree.children[0], imagePaths[3 + horseOrder[2]]);
         ModelLoader.applyTexture(this.heroPlayer.children[0], imagePaths[3 + horseOrder[3]]);
         int[] jockeyOrder = ScreenUtil.shuffledOrder(4);
         SceneNode[] players = new SceneNode[]{this.heroPlayer, this.opponentPlayer, this.opponentTwo, this.opponentThree};
         // slot starts at 1 because index 0 of players and racerSkins is the hero. Each jockey
         // that does not match fills the next opponent. For example, order {3, 1, 4, 2} with
         // cursorIndex 0 skips 1 and gives the opponents jockeys 2, 3 and 1.
         int slot = 1;

         // Opponents take every jockey skin except the one the hero uses
         for(int index = 0; index < jockeyOrder.length; ++index) {
            if (jockeyOrder[index] - 1 != BaseScreen.cursorIndex) {
               BaseScreen.racerSkins[slot] = jockeyOrder[index] - 1;
               SceneNode player = players[slot++];
               ModelLoader.applyTexture(player.children[1], imagePaths[jockeyOrder[index] - 1]);
            }
         }

         // The hero's jockey is layered from the player's choices: texture slot 1 from
         // cursorIndex, 3 from sleevesColor, 2 from capColor and 0 from BaseScreen.score.
         ModelLoader.setTextureFromArray(this.heroPlayer.children[1], 1, BaseScreen.cursorIndex);
         ModelLoader.setTextureFromArray(this.heroPlayer.children[1], 3, BaseScreen.sleevesColor);
         ModelLoader.setTextureFromArray(this.heroPlayer.children[1], 2, BaseScreen.capColor);
         ModelLoader.setTextureFromArray(this.heroPlayer.children[1], 0, BaseScreen.score);
      } else {
         // In betting mode the hero also uses the opponent model and all four jockeys are
         // shuffled. Here cursorIndex is a horse path index, and the loop below gives the other
         // horses to the opponents.
         this.heroPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         this.opponentPlayer = new SceneNode(ModelLoader.duplicateNodes(this.heroPlayer));
         this.opponentTwo = new SceneNode(ModelLoader.duplicateNodes(this.opponentPlayer));
         this.opponentThree = new SceneNode(ModelLoader.duplicateNodes(this.opponentPlayer));
         int[] jockeyOrder = ScreenUtil.shuffledOrder(4);
         ModelLoader.applyTexture(this.opponentPlayer.children[1], imagePaths[jockeyOrder[0] - 1]);
         ModelLoader.applyTexture(this.opponentTwo.children[1], imagePaths[jockeyOrder[1] - 1]);
         ModelLoader.applyTexture(this.opponentThree.children[1], imagePaths[jockeyOrder[2] - 1]);
         ModelLoader.applyTexture(this.heroPlayer.children[1], imagePaths[jockeyOrder[3] - 1]);
         int[] horseOrder = ScreenUtil.shuffledOrder(4);
         SceneNode[] players = new SceneNode[]{this.heroPlayer, this.opponentPlayer, this.opponentTwo, this.opponentThree};
         int slot = 1;

         // Opponents take every horse skin except the one the hero uses
         for(int index = 0; index < horseOrder.length; ++index) {
            if (horseOrder[index] + 3 != BaseScreen.cursorIndex) {
               BaseScreen.racerSkins[slot] = horseOrder[index] + 3;
               SceneNode player = players[slot++];
               ModelLoader.applyTexture(player.children[0], imagePaths[horseOrder[index] + 3]);
            }
         }

         // The hero's horse reads imagePaths[cursorIndex] directly, which is the path the loop
         // skipped.
         ModelLoader.applyTexture(this.heroPlayer.children[0], imagePaths[BaseScreen.cursorIndex]);
      }

      // The barricades are children 0 and 1 of one file and are replaced on every setup call.
      barricadeLeft = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Barricade.m3g", 0));
      barricadeRight = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Barricade.m3g", 1));
   }

   /**
    * Outside betting, matchData[0] is the opponent and matchData[1] the hero; each is used as a
    * jockey path index, and +4 gives the horse. The parameters are read only in betting mode,
    * where they are horse path indices and -4 gives the matching jockey, so heroHorse 6 pairs
    * horse path 6 with jockey path 2.
    */
   final void setupPlayersFromState(int heroHorse, int opponentHorse) {
      if (!BaseScreen.betting) {
         this.heroPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         this.opponentPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         ModelLoader.applyTexture(this.opponentPlayer.children[0], imagePaths[BaseScreen.matchData[0] + 4]);
         ModelLoader.applyTexture(this.heroPlayer.children[0], imagePaths[BaseScreen.matchData[1] + 4]);
         ModelLoader.applyTexture(this.opponentPlayer.children[1], imagePaths[BaseScreen.matchData[0]]);
         ModelLoader.applyTexture(this.heroPlayer.children[1], imagePaths[BaseScreen.matchData[1]]);
      } else {
         this.heroPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         this.opponentPlayer = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PlayerOpponent.m3g"));
         ModelLoader.applyTexture(this.heroPlayer.children[0], imagePaths[heroHorse]);
         ModelLoader.applyTexture(this.opponentPlayer.children[0], imagePaths[opponentHorse]);
         ModelLoader.applyTexture(this.heroPlayer.children[1], imagePaths[heroHorse - 4]);
         ModelLoader.applyTexture(this.opponentPlayer.children[1], imagePaths[opponentHorse - 4]);
      }

      barricadeLeft = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Barricade.m3g", 0));
      barricadeRight = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Barricade.m3g", 1));
   }

   static void buildScenery() {
      Node[] fencing;
      Node[] billboards;
      // The group is created once and emptied on later calls, so scenery does not accumulate
      // across calls.
      if (sceneGroup == null) {
         sceneGroup = new SceneNode(0);
      } else {
         sceneGroup.clearChildren();
      }

      // Each index passes its own filter numbers and skybox child. The fencing set goes in first,
      // then the first two billboards and the skybox are appended. An index outside 0 to 3 leaves
      // the group empty.
      switch(BaseScreen.selectedIndex) {
      case 0:
         fencing = ModelLoader.loadGroupsFiltered("/Models/7s_Game_Fencing.m3g", 3, 2, 6);
         sceneGroup.setChildren(fencing);
         billboards = ModelLoader.loadGroupsFiltered("/Models/7s_BillBoards.m3g", 3, 2, 6);
         sceneGroup.addChild(billboards[0]);
         sceneGroup.addChild(billboards[1]);
         sceneGroup.addChild(ModelLoader.loadChildNode("/Models/7s_Skybox.m3g", 0));
         break;
      case 1:
         fencing = ModelLoader.loadGroupsFiltered("/Models/7s_Game_Fencing.m3g", 1, 3, 6);
         sceneGroup.setChildren(fencing);
         billboards = ModelLoader.loadGroupsFiltered("/Models/7s_BillBoards.m3g", 1, 3, 6);
         sceneGroup.addChild(billboards[0]);
         sceneGroup.addChild(billboards[1]);
         sceneGroup.addChild(ModelLoader.loadChildNode("/Models/7s_Skybox.m3g", 1));
         break;
      case 2:
         fencing = ModelLoader.loadGroupsFiltered("/Models/7s_Game_Fencing.m3g", 0, 5, 6);
         sceneGroup.setChildren(fencing);
         billboards = ModelLoader.loadGroupsFiltered("/Models/7s_BillBoards.m3g", 0, 5, 6);
         sceneGroup.addChild(billboards[0]);
         sceneGroup.addChild(billboards[1]);
         sceneGroup.addChild(ModelLoader.loadChildNode("/Models/7s_Skybox.m3g", 2));
         break;
      case 3:
         fencing = ModelLoader.loadGroupsFiltered("/Models/7s_Game_Fencing.m3g", 0, 4, 6);
         sceneGroup.setChildren(fencing);
         billboards = ModelLoader.loadGroupsFiltered("/Models/7s_BillBoards.m3g", 0, 4, 6);
         sceneGroup.addChild(billboards[0]);
         sceneGroup.addChild(billboards[1]);
         sceneGroup.addChild(ModelLoader.loadChildNode("/Models/7s_Skybox.m3g", 3));
      }

   }

   static void applyTrackFencing() {
      // Loaded once and kept; later calls only change part visibility.
      if (trackModel == null) {
         trackModel = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Game_Tracks.m3g", 0));
      }

      // All three parts of group 4 are hidden first, so an earlier choice does not carry over.
      // Index 0 then shows parts 0 and 1, indices 1 to 3 show all three, and other values leave
      // them hidden.
      trackModel.setPartVisible(4, 0, false);
      trackModel.setPartVisible(4, 1, false);
      trackModel.setPartVisible(4, 2, false);
      switch(BaseScreen.selectedIndex) {
      case 0:
         trackModel.setPartVisible(4, 0, true);
         trackModel.setPartVisible(4, 1, true);
         break;
      case 1:
      case 2:
      case 3:
         trackModel.setPartVisible(4, 0, true);
         trackModel.setPartVisible(4, 1, true);
         trackModel.setPartVisible(4, 2, true);
      }

   }

   /**
    * trackModel and sceneGroup are kept because buildScenery and applyTrackFencing reuse them.
    */
   final void clearModels() {
      this.heroPlayer = null;
      this.opponentPlayer = null;
      this.opponentTwo = null;
      this.opponentThree = null;
      barricadeLeft = null;
      barricadeRight = null;
   }
}
