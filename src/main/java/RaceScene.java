/*
 * Drives a staged 3D showcase in which the stage field selects the behaviour of each method.
 * enterStage loads and positions models, updateStage moves them each frame, renderStage draws them
 * and leaveStage releases them. A caller sets stage, calls enterStage once, then calls updateStage
 * and renderStage every frame. Several stages orbit the camera around the door node, which is
 * never drawn here. Its matrix elements 2 and 10, scaled by distance, give the camera's offset
 * from the point cameraX, cameraZ. Stages 7 and 8 use models loaded by stages 11 and 21, so those
 * loading stages must run first.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

public final class RaceScene {
   private Background background;
   private CameraController camera;
   SceneNode jockey;
   SceneNode horse;
   private SceneNode track;
   private SceneNode door;
   int stage;
   private final int screenHeight;
   private final int screenWidth;
   private float cameraX;
   private float cameraZ;
   private SceneNode setModel;
   private SceneNode horse2;
   private SceneNode horse3;
   private SceneNode horse4;
   /**
    * Tracks only how far animateCamera has swung between its bounds; the door's rotation carries
    * the actual angle.
    */
   private float progress;
   private boolean reversing;
   /**
    * Sub-state of stage 8: 0 places the pivot, 1 orbits, and 2 and 3 slide the pivot right or left
    * toward laneLimit.
    */
   private int phase;
   private float offsetX;
   private float heightOffset;
   private float offsetZ;
   private int distance;
   /**
    * The x coordinate at which a stage 8 lane slide stops.
    */
   private int laneLimit;
   public Image upStrip;
   public Image downStrip;
   public Image lockImage;
   public Image arrowsImage;
   /**
    * Chooses forward (true) or backward jockey playback in stage 7, and the slide direction for
    * lanes 1 and 2 in setLaneTarget.
    */
   boolean facingLeft;
   /**
    * nearLimit is where stage 7 jockey playback starts; farLimit is the end it is clamped to.
    */
   private int nearLimit;
   private int farLimit;

   public RaceScene() {
      this.background = null;
      this.progress = 0.1F;
      // phase starts at 6, which the stage 8 switch does not handle, so nothing moves until
      // enterStage for stage 8 sets it to 0.
      this.phase = 6;
      this.background = BaseScreen.background;
      this.screenHeight = ScreenUtil.screenHeight;
      this.screenWidth = ScreenUtil.screenWidth;
      this.camera = BaseScreen.cameraController;
      // Loaded once here and reused by every stage as the camera pivot.
      this.door = new SceneNode(ModelLoader.loadNode("/7s_Door.m3g"));
   }

   /**
    * Wraps one child of the set model file; stage 11 uses child 0 and stage 21 uses child 1.
    */
   private void loadSet(int index) {
      this.setModel = new SceneNode(ModelLoader.loadChildNode("/Models/7s_Set.m3g", index));
   }

   public final void enterStage() {
      // Stage 0 and any stage not listed below load nothing.
      switch(this.stage) {
      case 0:
      default:
         return;
      case 1:
         this.jockey = new SceneNode(ModelLoader.loadNode("/Models/7s_Jockey.m3g"));
         this.jockey.setPosition(375.0F, 3.0F, 275.0F);
         // Range 4 starts the jockey at frame 2250 and forces facingLeft, so this call must follow
         // the jockey load above.
         this.setFrameRange(4);
         this.jockey.rotate(90.0F, 0.0F, -1.0F, 0.0F);
         this.door.resetRotation();
         this.door.setPosition(375.0F, 0.0F, 275.0F);
         this.door.rotate(90.0F, 0.0F, -1.0F, 0.0F);
         this.progress = 73.0F;
         this.distance = 20;
         this.heightOffset = 6.0F;
         this.reversing = false;
         this.camera.setPerspective(67.0F, 0.1F, 1000.0F);
         // Initial orbit pose: the camera is placed distance units out along the door's axis and
         // heightOffset above it, aimed at the door's ground point.
         this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
         this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
         this.cameraX = this.door.getX();
         this.cameraZ = this.door.getZ();
         this.camera.setPosition(this.cameraX + this.offsetX, this.door.getY() + this.heightOffset, this.cameraZ + this.offsetZ);
         this.camera.lookAt(this.cameraX, 0.0F, this.cameraZ);
         break;
      case 2:
         // Stage 2 sets up the pivot but leaves camera placement to the first updateStage call.
         this.horse = new SceneNode(ModelLoader.loadNode("/Models/7s_Horse.m3g"));
         this.horse.setPosition(375.0F, -2.0F, 275.0F);
         this.horse.rotate(-90.0F, 0.0F, -1.0F, 0.0F);
         this.door.resetRotation();
         this.door.setPosition(375.0F, 0.0F, 275.0F);
         this.door.rotate(90.0F, 0.0F, -1.0F, 0.0F);
         this.progress = 80.0F;
         this.distance = 20;
         this.heightOffset = 6.0F;
         this.reversing = false;
         this.horse.frame = 3000;
         this.camera.setPerspective(67.0F, 0.1F, 1000.0F);
         break;
      case 3:
         this.background.setColor(10851960);
         this.track = new SceneNode(ModelLoader.loadNode("/7s_Track1.m3g"));
         // Stages 3 to 6 view a track from 1000 units along z. Only stage 3 sets this narrow
         // perspective, so the later track stages keep it.
         this.camera.setPerspective(30.0F, 0.1F, 3000.0F);
         this.camera.setPosition(this.track.getX(), 0.0F, this.track.getZ() + 1000.0F);
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 4:
         this.track = new SceneNode(ModelLoader.loadNode("/7s_Track2.m3g"));
         this.camera.setPosition(this.track.getX(), 0.0F, this.track.getZ() + 1000.0F);
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 5:
         this.track = new SceneNode(ModelLoader.loadNode("/7s_Track3.m3g"));
         this.camera.setPosition(this.track.getX(), 0.0F, this.track.getZ() + 1000.0F);
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 6:
         this.track = new SceneNode(ModelLoader.loadNode("/7s_Track4.m3g"));
         this.camera.setPosition(this.track.getX(), 0.0F, this.track.getZ() + 1000.0F);
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 7:
         this.camera.setPerspective(35.0F, 0.1F, 100.0F);
         // Needs jockey and setModel already loaded, as stage 11 does. The jockey is reset to
         // frame 1800 with frame range 0.
         this.setModel.setPosition(0.0F, -5.0F, 0.0F);
         this.jockey.setPosition(0.0F, 0.0F, 0.0F);
         this.jockey.frame = 1800;
         this.progress = 0.3F;
         this.facingLeft = true;
         this.setFrameRange(0);
         this.reversing = false;
         this.progress = 73.0F;
         this.distance = 15;
         this.heightOffset = 6.0F;
         this.door.resetRotation();
         this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
         this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
         break;
      case 8:
         // Needs the four horses and the set from stage 21. The horses stand at x -10, 10, 40 and
         // 60, and setLaneTarget's limits of -10, 9, 39 and 59 sit at or just below these
         // positions.
         this.background.setColor(10851960);
         this.horse.setPosition(-10.0F, 0.0F, -10.0F);
         this.horse2.setPosition(10.0F, 0.0F, -10.0F);
         this.horse3.setPosition(40.0F, 0.0F, -10.0F);
         this.horse4.setPosition(60.0F, 0.0F, -10.0F);
         this.horse.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.horse2.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.horse3.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.horse4.rotate(180.0F, 0.0F, 1.0F, 0.0F);
         this.setModel.setPosition(0.0F, 0.0F, 0.0F);
         this.setModel.rotate(90.0F, 0.0F, -1.0F, 0.0F);
         this.door.resetRotation();
         this.door.setPosition(-10.0F, 0.0F, 10.0F);
         this.progress = 43.0F;
         this.distance = 10;
         this.heightOffset = 6.0F;
         this.reversing = false;
         this.camera.setPerspective(47.0F, 0.1F, 50.0F);
         this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
         this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
         this.cameraX = this.door.getX();
         this.cameraZ = this.door.getZ();
         // Phase 0 makes the next updateStage move the pivot to the first horse.
         this.phase = 0;
         break;
      case 10:
         try {
            // The images load only once; after that the condition is false and this stage does
            // nothing. A failed load is ignored, leaving any field not yet reached null.
            if (this.upStrip == null && this.downStrip == null) {
               this.downStrip = ScreenUtil.scaleImage(Image.createImage("/Images/7s_Down_Strip.png"), this.screenWidth, 23);
               this.upStrip = ScreenUtil.scaleImage(Image.createImage("/Images/7s_Up_Strip.png"), this.screenWidth, 23);
               this.lockImage = Image.createImage("/7s_Lock.png");
               this.arrowsImage = Image.createImage("/7s_Arrows.png");
            }
         } catch (Exception ignored) {
         }
         break;
      case 11:
         this.jockey = new SceneNode(ModelLoader.loadNode("/Models/7s_Jockey.m3g"));
         this.loadSet(0);
         break;
      case 21:
         this.horse = new SceneNode(ModelLoader.loadNode("/Models/7s_Horse.m3g"));
         this.horse2 = new SceneNode(ModelLoader.loadNode("/Models/7s_Horse.m3g"));
         this.horse3 = new SceneNode(ModelLoader.loadNode("/Models/7s_Horse.m3g"));
         this.horse4 = new SceneNode(ModelLoader.loadNode("/Models/7s_Horse.m3g"));
         // Each horse copy gets its own texture, indices 4 to 7 in slot 0, so the four copies
         // differ.
         ModelLoader.setTextureFromArray(this.horse.node, 0, 4);
         ModelLoader.setTextureFromArray(this.horse2.node, 0, 5);
         ModelLoader.setTextureFromArray(this.horse3.node, 0, 6);
         ModelLoader.setTextureFromArray(this.horse4.node, 0, 7);
         this.loadSet(1);
      }

   }

   public final void updateStage() {
      switch(this.stage) {
      case 1:
      case 7:
         // The orbit centre follows the model's current x and z every frame.
         this.cameraX = this.jockey.getX();
         this.cameraZ = this.jockey.getZ();
         this.animateCamera(60, 120, 0.005F);
         break;
      case 2:
         this.cameraX = this.horse.getX();
         this.cameraZ = this.horse.getZ();
         this.animateCamera(60, 120, 0.005F);
         break;
      case 3:
         // The camera sits 1000 units up. Its z is the track's z plus stage*6 (18 here) plus 1250
         // times matrix element 10, so an element value of 1 puts it 1268 units out.
         this.camera.setPosition(this.track.getX(), 1000.0F, this.track.getZ() + (float)(this.stage * 6) + 1250.0F * this.track.getMatrixElement(10));
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 4:
         this.camera.setPosition(this.track.getX(), 1000.0F, this.track.getZ() + (float)(this.stage * 6) + 1550.0F * this.track.getMatrixElement(10));
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 5:
         this.camera.setPosition(this.track.getX(), 1000.0F, this.track.getZ() + (float)(this.stage * 6) + 1750.0F * this.track.getMatrixElement(10));
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 6:
         this.camera.setPosition(this.track.getX(), 1000.0F, this.track.getZ() + (float)(this.stage * 6) + 2150.0F * this.track.getMatrixElement(10));
         this.camera.lookAt(this.track.getX(), 0.0F, this.track.getZ());
         break;
      case 8:
         switch(this.phase) {
         case 0:
            // Runs once: it moves the pivot to the first horse and widens distance from 10 to 15
            // before orbiting begins.
            this.door.setPosition(-10.0F, 0.0F, -10.0F);
            this.phase = 1;
            this.distance = 15;
            break;
         case 1:
            this.cameraX = this.door.getX();
            this.cameraZ = this.door.getZ();
            this.animateCamera(30, 60, 0.001F);
            break;
         case 2:
            this.cameraX = this.door.getX();
            this.cameraZ = this.door.getZ();
            // Slides the pivot by +1 in x per update, keeping the camera aimed at it, until x
            // passes laneLimit; then orbiting resumes.
            if (this.cameraX > (float)this.laneLimit) {
               this.phase = 1;
            } else {
               this.door.translate(1.0F, 0.0F, 0.0F);
               this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
               this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
               this.camera.setPosition(this.cameraX + this.offsetX, this.door.getY() + this.heightOffset, this.cameraZ + this.offsetZ);
               this.camera.lookAt(this.cameraX, 0.0F, this.cameraZ);
            }
            break;
         case 3:
            this.cameraX = this.door.getX();
            this.cameraZ = this.door.getZ();
            // Mirror of phase 2: the pivot moves by -1 in x until x drops below laneLimit.
            if (this.cameraX < (float)this.laneLimit) {
               this.phase = 1;
            } else {
               this.door.translate(-1.0F, 0.0F, 0.0F);
               this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
               this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
               this.camera.setPosition(this.cameraX + this.offsetX, this.door.getY() + this.heightOffset, this.cameraZ + this.offsetZ);
               this.camera.lookAt(this.cameraX, 0.0F, this.cameraZ);
            }
         }
      }

   }

   /**
    * Lanes 0 to 3 map to limits -10, 9, 39 and 59. Lane 0 always slides left (phase 3) and lane 3
    * always slides right (phase 2). Lanes 1 and 2 slide right when facingLeft is set and left
    * otherwise. If the pivot is already past the limit, the next update simply returns to phase 1.
    * Other lane values change nothing.
    */
   public final void setLaneTarget(int lane) {
      switch(lane) {
      case 0:
         if (this.facingLeft) {
            this.laneLimit = -10;
            this.phase = 3;
            break;
         } else {
            this.laneLimit = -10;
            this.phase = 3;
            break;
         }
      case 1:
         if (this.facingLeft) {
            this.laneLimit = 9;
            this.phase = 2;
            break;
         } else {
            this.laneLimit = 9;
            this.phase = 3;
            break;
         }
      case 2:
         if (this.facingLeft) {
            this.laneLimit = 39;
            this.phase = 2;
            break;
         } else {
            this.laneLimit = 39;
            this.phase = 3;
            break;
         }
      case 3:
         if (this.facingLeft) {
            this.laneLimit = 59;
            this.phase = 2;
            break;
         } else {
            this.laneLimit = 59;
            this.phase = 2;
            break;
         }
      }

   }

   /**
    * With facingLeft set, range n plays forward, for example range 1 from 750 to 1200. Otherwise
    * it plays backward from the next range's start down to the same end, for example 1800 to 1200.
    * Range 4 needs a loaded jockey.
    */
   final void setFrameRange(int range) {
      switch(range) {
      case 0:
         if (this.facingLeft) {
            this.nearLimit = 0;
            this.farLimit = 750;
         } else {
            this.nearLimit = 1200;
            this.farLimit = 750;
         }
         break;
      case 1:
         if (this.facingLeft) {
            this.nearLimit = 750;
            this.farLimit = 1200;
         } else {
            this.nearLimit = 1800;
            this.farLimit = 1200;
         }
         break;
      case 2:
         if (this.facingLeft) {
            this.nearLimit = 1200;
            this.farLimit = 1800;
         } else {
            this.nearLimit = 2150;
            this.farLimit = 1800;
         }
         break;
      case 3:
         if (this.facingLeft) {
            this.nearLimit = 1800;
            this.farLimit = 2150;
         } else {
            this.nearLimit = 2250;
            this.farLimit = 2150;
         }
         break;
      case 4:
         this.facingLeft = true;
         this.jockey.frame = 2250;
         this.nearLimit = 2250;
         this.farLimit = 3150;
         this.jockey.animate();
      }

   }

   public final void renderStage() {
      // Any exception while drawing is caught and dropped. A stage whose models are not loaded
      // therefore draws nothing more for that frame instead of propagating the error to the
      // caller.
      try {
         switch(this.stage) {
         case 1:
            this.jockey.animateClamped(this.farLimit);
            this.jockey.render();
            break;
         case 2:
            this.horse.render();
            this.horse.moveForward(BaseScreen.frameDelta);
            if (this.horse.frame > 5800) {
               this.horse.frame = 0;
            }
            break;
         case 3:
            // Viewport half the screen wide, centred and then shifted right by width/64. For a 240
            // by 320 screen this gives x 63, y 45, 120 wide and 187 high.
            BaseScreen.graphics3D.setViewport((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, this.screenWidth >> 2 << 1, this.screenHeight - 133);
            this.track.renderQuad(150, 150);
            break;
         case 4:
            BaseScreen.graphics3D.setViewport((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, this.screenWidth >> 2 << 1, this.screenHeight - 133);
            this.track.renderQuad(150, 0);
            break;
         case 5:
            BaseScreen.graphics3D.setViewport((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, this.screenWidth >> 2 << 1, this.screenHeight - 133);
            this.track.renderQuad(225, 0);
            break;
         case 6:
            BaseScreen.graphics3D.setViewport((this.screenWidth >> 1) - (this.screenWidth >> 2) + (this.screenWidth >> 6), 45, this.screenWidth >> 2 << 1, this.screenHeight - 133);
            this.track.render();
            break;
         case 7:
            if (this.facingLeft) {
               // Forward playback: start no earlier than nearLimit, advance by the frame time, and
               // stop at farLimit.
               if (this.nearLimit > this.jockey.frame) {
                  this.jockey.frame = this.nearLimit;
               }

               this.jockey.frame += BaseScreen.frameDelta;
               if (this.jockey.frame > this.farLimit) {
                  this.jockey.frame = this.farLimit;
               }

               this.jockey.animate();
            } else {
               // Backward playback mirrors this: start no later than nearLimit and stop at
               // farLimit.
               if (this.nearLimit < this.jockey.frame) {
                  this.jockey.frame = this.nearLimit;
               }

               this.jockey.frame -= BaseScreen.frameDelta;
               if (this.jockey.frame < this.farLimit) {
                  this.jockey.frame = this.farLimit;
               }

               this.jockey.animate();
            }

            this.jockey.render();
            this.setModel.render();
            break;
         case 8:
            this.horse.render();
            this.horse2.render();
            this.horse3.render();
            this.horse4.render();
            // All four horses loop together, based on the first horse's frame passing 4500.
            if (this.horse.frame < 4500) {
               this.horse.moveForward(BaseScreen.frameDelta);
               this.horse2.moveForward(BaseScreen.frameDelta);
               this.horse3.moveForward(BaseScreen.frameDelta);
               this.horse4.moveForward(BaseScreen.frameDelta);
            } else {
               this.horse.frame = 0;
               this.horse2.frame = 0;
               this.horse3.frame = 0;
               this.horse4.frame = 0;
            }

            // The one set model is drawn twice, at x 0 and x 50, and is left at x 50 after this
            // frame.
            this.setModel.setPosition(0.0F, 0.0F, 0.0F);
            this.setModel.render();
            this.setModel.setPosition(50.0F, 0.0F, 0.0F);
            this.setModel.render();
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Dropping references frees the models. Values 0 and 3 release the set, jockey and track; 4
    * releases the set and horse. Each of these resets stage to 0, and all other values leave
    * everything in place.
    */
   public final void leaveStage(int from) {
      switch(from) {
      case 0:
         this.setModel = null;
         this.jockey = null;
         this.stage = 0;
         this.track = null;
         break;
      case 1:
      case 2:
      default:
         break;
      case 3:
         this.setModel = null;
         this.jockey = null;
         this.stage = 0;
         this.track = null;
         break;
      case 4:
         this.setModel = null;
         this.horse = null;
         this.stage = 0;
      }

   }

   // Swings the camera back and forth around the target between the two progress bounds
   private void animateCamera(int minProgress, int maxProgress, float speed) {
      // progress rises by frameDelta*speed until it reaches maxProgress, then falls until it drops
      // below minProgress, and the door turns by the same amount each way. Stage 1 example: speed
      // 0.005 and frameDelta 50 give 0.25 per frame, so climbing from 73 to 120 takes 188 frames.
      if (!this.reversing) {
         this.progress += (float)BaseScreen.frameDelta * speed;
         if (this.progress >= (float)maxProgress) {
            this.reversing = true;
         }

         this.door.rotate((float)BaseScreen.frameDelta * speed, 0.0F, 1.0F, 0.0F);
      } else {
         this.progress -= (float)BaseScreen.frameDelta * speed;
         if (this.progress < (float)minProgress) {
            this.reversing = false;
         }

         this.door.rotate(-((float)BaseScreen.frameDelta) * speed, 0.0F, 1.0F, 0.0F);
      }

      // The offsets are recomputed after the turn so the camera follows the door's new direction.
      this.offsetX = (float)this.distance * this.door.getMatrixElement(2);
      this.offsetZ = (float)this.distance * this.door.getMatrixElement(10);
      this.camera.setPosition(this.cameraX + this.offsetX, this.door.getY() + this.heightOffset, this.cameraZ + this.offsetZ);
      this.camera.lookAt(this.cameraX, 0.0F, this.cameraZ);
   }
}
