/*
 * Runs the start-up sequence: a language menu, a music menu, three timed still screens and a 3D
 * flyover that ends by switching MainCanvas to scene 1. render2D holds the screen step machine,
 * steps 0 to 7, timed by the timer that update grows by frameDelta. update moves the 3D camera
 * through phases 0 to 6 once a step sets animating and phase 0, and render3D draws only while
 * animating. keyPressed moves menuIndex and, on confirm, sets sliding so render2D plays the menu
 * out, or skips the flyover; a language saved earlier skips the language menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;

public final class SplashScreen extends BaseScreen
{
    /**
     * Screen step, 0 to 7, advanced only by render2D.
     */
    private int step;
    private long timer;
    private int screenWidth;
    private int screenHeight;
    /**
     * Reused per step: the title's y while it slides in, then the index of the next menu entry to
     * slide, and 0 once every entry has slid out.
     */
    private int stepY;
    /**
     * Y of the entry currently sliding; reset to screenHeight so each entry enters from the bottom
     * edge.
     */
    private int slideY;
    /**
     * Highlighted entry, 1 to 6 in the language menu and 1 to 2 in the music menu.
     */
    private int menuIndex;
    private Image derbyImage;
    private Image seasImage;
    private Image fortuneImage;
    private Image logoImage;
    /**
     * Set on confirm; makes render2D play the current menu out instead of in.
     */
    private boolean sliding;
    private SceneNode posterCamera;
    private SceneNode posterTrack;
    private boolean animating;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float speed;
    /**
     * Camera phase for update; -1 matches no case, so update does nothing until a step sets it to
     * 0.
     */
    private int phase;
    /**
     * Scales matrix elements 2 and 10 into offsetX and offsetZ, setting how far the camera sits
     * from the node.
     */
    private int phaseCounter;
    private int titleY;

    public SplashScreen()
    {
        step = 0;
        timer = 0L;
        screenWidth = ScreenUtil.screenWidth;
        screenHeight = ScreenUtil.screenHeight;
        stepY = screenHeight;
        slideY = 0;
        menuIndex = 1;
        derbyImage = null;
        seasImage = null;
        fortuneImage = null;
        logoImage = null;
        titleY = (screenHeight >> 1) - 20;
        try
        {
            derbyImage = loadImage("/Images/7s_Derby.png", screenWidth, screenHeight);
            fortuneImage = loadImage("/Images/7s_Fortune.png", screenWidth, screenHeight);
            seasImage = loadImage("/Images/7s_Seas.png", screenWidth, screenHeight);
            logoImage = Image.createImage("/Images/7s_EngineLogo.png");
            posterTrack = new SceneNode(ModelLoader.collectMeshes("/Models/7s_PosterTrack.m3g"));
            ModelLoader.setTextureFiltering(posterTrack.children[0], 0);
            final Node logoFence = ModelLoader.loadChildNode("/Models/7s_LogoFence.m3g", 0);
            posterTrack.addChild(logoFence);
            ModelLoader.setTextureFiltering(logoFence, 0);
            posterCamera = new SceneNode(ModelLoader.loadChildNode("/Models/7s_3DLogo.m3g", 0));
            ModelLoader.setTextureFiltering(posterCamera.node, 0);
            cameraController.setPerspective(57F, 0.1F, 1000F);
            posterCamera.setPosition(0.0F, 20F, -10F);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("Splash:" + e);
        }
        posterCamera.frame = 0;
        phase = -1;
        // Menu entries start below the visible area.
        slideY = screenHeight;
    }

    public final void keyPressed(final int keyCode)
    {
        switch(keyCode)
        {
        // confirm keys
        case -7:
        case -5:
            switch(step)
            {
            default:
                break;

            // During the flyover confirm jumps to phase 6, the end pose, but has no effect once
            // phase 5 is reached.
            case 7:
                if(phase < 5)
                    phase = 6;
                break;

            case 1:
                sliding = true;
                // The language is stored before saving and loading so both run with the new
                // choice.
                SaveStore.language = menuIndex;
                Derby.loader.saveTotal();
                Derby.loader.loadAll();
                break;

            case 3:
                sliding = true;
                // Entry 1 turns music on, entry 2 off.
                if(menuIndex + 7 == 8)
                    Derby.musicOn = true;
                else
                    Derby.musicOn = false;
                break;
            }
            break;

        // previous menu entry
        case -1:
            switch(step)
            {
            default:
                break;

            case 1:
                menuIndex--;
                // Wraps around, so moving up from entry 1 lands on entry 6.
                if(menuIndex < 1)
                    menuIndex = 6;
                break;

            case 3:
                menuIndex--;
                if(menuIndex < 1)
                    menuIndex = 2;
                break;
            }
            break;

        // next menu entry
        case -2:
            switch(step)
            {
            default:
                break;

            case 1:
                menuIndex++;
                if(menuIndex > 6)
                    menuIndex = 1;
                break;

            case 3:
                menuIndex++;
                if(menuIndex > 2)
                    menuIndex = 1;
                break;
            }
            break;
        }
    }

    public final void update(final int keys)
    {
        // Read before this update moves the node, so the camera aims at where the node was when
        // the update began.
        final float fx = posterCamera.getX();
        final float fz = posterCamera.getZ();
        timer += frameDelta;
        switch(phase)
        {
        case 0:
            posterCamera.resetRotation();
            posterCamera.setPosition(-5F, 10F, -70F);
            phaseCounter = 115;
            offsetY = 20F;
            speed = 0.035F;
            // offsetX and offsetZ are matrix elements 2 and 10 scaled by phaseCounter; the camera
            // is placed at the node plus these offsets and offsetY and looks at the node's x and z
            // at height 0.
            offsetX = (float) phaseCounter * posterCamera.getMatrixElement(2);
            offsetZ = (float) phaseCounter * posterCamera.getMatrixElement(10);
            cameraController.setPosition(fx + offsetX, posterCamera.getY() + offsetY, fz + offsetZ);
            cameraController.lookAt(fx, 0.0F, fz);
            phase = 1;
            background.setColor(2170394);
            return;

        case 1:
            // The camera sinks 0.005 per ms toward the node's height, e.g. with frameDelta 50 the
            // 20 units are gone after 80 updates.
            if(offsetY > 0.0F)
                offsetY -= (float) frameDelta * 0.005F;
            // The forward step grows each update because speed rises by 0.004 from 0.035.
            posterCamera.moveForward((float) frameDelta * speed);
            cameraController.setPosition(fx + offsetX, posterCamera.getY() + offsetY, fz + offsetZ);
            cameraController.lookAt(fx, 0.0F, fz);
            speed += 0.004F;
            // Past z -400 the node is moved 70 units along +z to height 3, speed is zeroed and the
            // distance set to 50 for the animated phase.
            if(fz < -400F)
            {
                phase = 2;
                posterCamera.advance(0);
                speed = 0.0F;
                posterCamera.setPosition(fx, 3F, fz + 70F);
                phaseCounter = 50;
            }
            break;

        case 2:
            posterCamera.advance(frameDelta);
            // Waits until the animation frame reaches 4800, clamps it there and calls animate
            // before the climb.
            if(posterCamera.frame >= 4800)
            {
                posterCamera.frame = 4800;
                posterCamera.animate();
                phase = 3;
                return;
            }
            break;

        case 3:
            // speed starts at 0 from the phase 1 exit, so 15 updates reach 45; over them offsetY
            // gains 30 and the distance goes from 50 to 65.
            speed += 3F;
            phaseCounter++;
            offsetY += 2.0F;
            posterCamera.rotate(3F, -1F, 0.0F, 0.0F);
            offsetX = (float) phaseCounter * posterCamera.getMatrixElement(2);
            offsetZ = (float) phaseCounter * posterCamera.getMatrixElement(10);
            cameraController.setPosition(fx + offsetX, posterCamera.getY() + offsetY, fz + offsetZ);
            cameraController.lookAt(fx, 0.0F, fz);
            if(speed >= 45F)
            {
                phase = 4;
                return;
            }
            break;

        case 4:
            // One update that only advances the animation before the follow phase.
            phase = 5;
            posterCamera.advance(frameDelta);
            return;

        case 5:
            // Follow phase: keeps the last offsets and tracks the node while frame rises toward
            // the 7000 that render2D waits for.
            posterCamera.advance(frameDelta);
            cameraController.setPosition(fx + offsetX, posterCamera.getY() + offsetY, fz + offsetZ);
            cameraController.lookAt(fx, 0.0F, fz);
            return;

        case 6:
            posterCamera.resetRotation();
            // Places node and camera at a fixed pose with distance 65, as phase 3 ends, and sets
            // the animation to frame 6000 so only the last part plays.
            posterCamera.setPosition(-5F, 3F, -332F);
            final float fx2 = posterCamera.getX();
            final float fz2 = posterCamera.getZ();
            phaseCounter = 65;
            posterCamera.rotate(-48F, 1.0F, 0.0F, 0.0F);
            offsetY = 46F;
            offsetX = (float) phaseCounter * posterCamera.getMatrixElement(2);
            offsetZ = (float) phaseCounter * posterCamera.getMatrixElement(10);
            cameraController.setPosition(fx2 + offsetX, posterCamera.getY() + offsetY, fz2 + offsetZ);
            cameraController.lookAt(fx2, 0.0F, fz2);
            posterCamera.node.animate(6000);
            posterCamera.frame = 6000;
            phase = 5;
            break;

        default:
            break;
        }
    }

    public final void render3D()
    {
        if(animating)
            try
            {
                graphics3D.bindTarget(graphics);
                graphics3D.clear(background);
                posterTrack.renderChildren();
                // The animated node is drawn only from phase 2, after the track flyover.
                if(phase >= 2)
                    posterCamera.render();
                graphics3D.releaseTarget();
            }
            catch(Exception exc)
            {
            }
    }

    public final void render2D()
    {
        // The title background fills the screen only before the 3D scene starts.
        if(!animating)
            graphics.drawImage(derbyImage, 0, 0, 0);
        switch(step)
        {
        default:
            break;

        case 7:
            graphics.drawImage(skipImage, screenWidth - 22, screenHeight - 16, 0);
            // Frame 7000 is reached in phase 5, so this is where the splash frees its images and
            // hands over to scene 1.
            if(posterCamera.frame >= 7000) {
                animating = false;
                timer = 0L;
                release();
                MainCanvas.setScene(1);
            }
            break;

        case 5:
            graphics.drawImage(seasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Each still screen stays up for just over 1000 ms of accumulated frameDelta.
            if(timer > 1000L)
            {
                step = 6;
                timer = 0L;
                animating = true;
                phase = 0;
            }
            break;

        case 6:
            graphics.drawImage(fortuneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(timer > 1000L)
            {
                step = 7;
                timer = 0L;
                // Setting phase 0 again restarts the camera path from its beginning for step 7.
                animating = true;
                phase = 0;
            }
            break;

        case 0:
            // A saved language skips straight to the music menu.
            if(SaveStore.language > 0)
            {
                step = 3;
                stepY = 1;
                break;
            }
            // The title slides up 40 per frame; with screenHeight 208 it goes 168, 128, 88, 48 and
            // stops once at or above 84.
            stepY -= 40;
            font.drawSequence(0, 5, stepY);
            if(stepY <= (screenHeight >> 1) - 20)
            {
                step = 1;
                stepY = 1;
                break;
            }
            break;

        case 1:
            font.drawSequence(0, 5, titleY);
            // Entry stepY is drawn at slideY until all six have landed and stepY becomes 7.
            if(stepY < 7)
                font.drawSequence(stepY, (screenWidth - font.measureSequence(2)) - 2, slideY);
            if(!sliding)
            {
                // Each earlier entry is reset to the bottom before slideY reaches the title line,
                // so the highlight appears only after the last entry settles.
                if(slideY <= (screenHeight >> 1) - 20)
                {
                    graphics.setColor(93, 53, 51);
                    // Boxes follow the entry slots: with screenHeight 208, entry 2 rests at 84 + 2
                    // * 16 = 116 and its box top is 116 + 3 - 1 = 118.
                    graphics.fillRoundRect((screenWidth - font.measureSequence(2)) - 4, (screenHeight >> 1) - 20 + (menuIndex * ((screenHeight >> 4) + 3)) + (screenHeight >> 6) - 1, font.measureSequence(menuIndex) + 3, 12, 10, 10);
                    graphics.setColor(255, 254, 187);
                    graphics.drawRoundRect((screenWidth - font.measureSequence(2)) - 5, (screenHeight >> 1) - 20 + (menuIndex * ((screenHeight >> 4) + 3)) + (screenHeight >> 6) - 2, font.measureSequence(menuIndex) + 4, 13, 10, 10);
                }
                if(slideY >= (screenHeight >> 1) - 20)
                    slideY -= 40;
                // The hand-over target is spaced screenHeight >> 4 apart while rest slots are 3
                // more, so each entry rises slightly above its slot before stepY moves on.
                if(slideY < (screenHeight >> 1) - 20 + (stepY * (screenHeight >> 4)) && stepY < 7)
                {
                    stepY++;
                    slideY = screenHeight;
                }
            }
            // Settled entries 1 to stepY - 1 are drawn at fixed slots (screenHeight >> 4) + 3
            // apart.
            for(int i = 1; i < stepY; i++)
                font.drawSequence(i, (screenWidth - font.measureSequence(2)) - 2, (screenHeight >> 1) - 20 + (i * ((screenHeight >> 4) + 3)));

            graphics.drawImage(okImage, screenWidth - 22, screenHeight - 16, 0);
            if(sliding)
            {
                // Playing out reverses the slide: slideY climbs 40 per frame past the bottom, then
                // stepY drops and the next entry up restarts near its slot, last entry first.
                if(slideY <= screenHeight)
                    slideY += 40;
                if(slideY >= screenHeight && stepY > 1)
                {
                    stepY--;
                    slideY = (screenHeight >> 1) - 20 + (stepY * (screenHeight >> 4));
                }
                else
                if(stepY == 1 && slideY >= screenHeight)
                    stepY = 0;
                // With every entry gone the title slides down, then the chosen language, menuIndex
                // - 1 counted from zero, is loaded for step 2.
                if(stepY == 0)
                {
                    titleY += 40;
                    if(titleY >= screenHeight)
                    {
                        step = 2;
                        sliding = false;
                        stepY = screenHeight;
                        titleY = screenHeight >> 1;
                        font.loadLanguage(menuIndex - 1);
                    }
                }
            }
            break;

        case 2:
            // The music title slides up like step 0 but stops at the screen centre.
            stepY -= 40;
            font.drawSequence(7, 5, stepY);
            if(stepY <= screenHeight >> 1)
            {
                step = 3;
                stepY = 1;
                menuIndex = 1;
                break;
            }
            break;

        case 3:
            font.drawSequence(7, 5, titleY);
            // The two-entry form of step 1: entries use font sequences 9 and 10 and stepY is
            // capped at 3.
            if(stepY < 3)
                font.drawSequence(stepY + 8, (screenWidth - font.measureSequence(2)) - 3, slideY);
            if(stepY > 3)
                stepY = 3;
            if(!sliding)
            {
                if(slideY <= screenHeight >> 1)
                {
                    graphics.setColor(93, 53, 51);
                    graphics.fillRoundRect((screenWidth - font.measureSequence(2)) - 4, (screenHeight >> 1) + (menuIndex * ((screenHeight >> 4) + 3)) + (screenHeight >> 6) - 1, font.measureSequence(menuIndex + 8) + 1, 12, 10, 10);
                    graphics.setColor(255, 254, 187);
                    graphics.drawRoundRect((screenWidth - font.measureSequence(2)) - 5, (screenHeight >> 1) + (menuIndex * ((screenHeight >> 4) + 3)) + (screenHeight >> 6) - 2, font.measureSequence(menuIndex + 8) + 2, 13, 10, 10);
                }
                if(slideY >= screenHeight >> 1)
                    slideY -= 40;
                if(slideY < (screenHeight >> 1) + (stepY * (screenHeight >> 4)) && stepY < 3)
                {
                    stepY++;
                    slideY = screenHeight;
                }
            }
            for(int j = 1; j < stepY; j++)
                font.drawSequence(j + 8, (screenWidth - font.measureSequence(2)) - 3, (screenHeight >> 1) + (j * ((screenHeight >> 4) + 3)));

            graphics.drawImage(okImage, screenWidth - 22, screenHeight - 16, 0);
            if(sliding)
            {
                if(slideY <= screenHeight)
                    slideY += 40;
                if(slideY >= screenHeight && stepY > 1)
                {
                    stepY--;
                    slideY = (screenHeight >> 1) + (stepY * (screenHeight >> 4));
                }
                // Unlike step 1, stepY stays 1; the title sliding off alone moves on to step 4
                // with the timer reset.
                if(stepY == 1 && slideY >= screenHeight)
                {
                    titleY += 40;
                    if(titleY >= screenHeight)
                    {
                        timer = 0L;
                        step = 4;
                    }
                }
            }
            break;

        case 4:
            // Engine logo on black
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The fixed offsets centre the logo only if it is 176 by 56 pixels.
            graphics.drawImage(logoImage, (screenWidth >> 1) - 88, (screenHeight >> 1) - 28, Graphics.TOP | Graphics.LEFT);
            if(timer > 1000L)
            {
                step = 5;
                timer = 0L;
            }
            break;
        }
    }

    /**
     * After this posterCamera is null, so update and render3D must not run again on this screen.
     */
    public final void release()
    {
        derbyImage = null;
        seasImage = null;
        fortuneImage = null;
        posterCamera = null;
        System.gc();
    }

    private static Image loadImage(final String path, final int desX, final int desY)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
            // At 176 by 208 the image is used as loaded; any other screen size scales it to desX
            // by desY, and a failed load or scale returns null.
            if(ScreenUtil.screenWidth == 176 && ScreenUtil.screenHeight == 208)
                return image;
            image = ScreenUtil.scaleImage(image, desX, desY);
        }
        catch(Exception exc)
        {
            return null;
        }
        return image;
    }

}
