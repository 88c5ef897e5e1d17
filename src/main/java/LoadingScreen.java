/*
 * Draws an animated loading bar on its own thread while loading happens elsewhere. start resets
 * the shared BaseScreen.loadingProgress, sets Derby.state to 2 and clears MainCanvas.running, then
 * run redraws every 200 ms, easing its own progress toward the shared value that other code
 * raises. Once the shared value passes 72, stop puts Derby.state back to 0, sets
 * MainCanvas.running again and drops MainCanvas's reference to this screen.
 */
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Runnable
{
    private Thread loaderThread;
    private MainCanvas owner;
    /**
     * Loop flag for run; only stop clears it.
     */
    private boolean running;
    private Image loadingBar;
    private Image loadingFrame;
    private Image loadingOverlay;
    /**
     * Width in pixels of the filled part of the bar, moving at most one step per frame toward
     * BaseScreen.loadingProgress and capped at 73.
     */
    private int progress;

    public LoadingScreen(final MainCanvas tc)
    {
        loaderThread = null;
        running = false;
        owner = tc;
        try
        {
            loadingBar = Image.createImage("/Images/7s_Loading.png");
            loadingFrame = Image.createImage("/Images/7s_Loading1.png");
            loadingOverlay = Image.createImage("/Images/7s_Loading2.png");
        }
        catch(Exception e)
        {
        }
    }

    public final void start()
    {
        progress = 0;
        BaseScreen.loadingProgress = 0;
        running = true;
        Derby.state = 2;
        MainCanvas.running = false;
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    public final void run()
    {
        while(running)
        {
            try
            {
                if(Derby.state == 2)
                {
                    final int width = loadingFrame.getWidth();

                    // Below 73 the bar trails the shared value one pixel per frame, e.g. a jump
                    // from 10 to 40 takes 30 frames, about 6 seconds; at 73 or more it snaps full.
                    if(BaseScreen.loadingProgress < 73)
                    {
                        if(progress < BaseScreen.loadingProgress)
                            progress++;
                    }
                    else
                    {
                        progress = 73;
                    }

                    owner.flushGraphics();

                    BaseScreen.graphics.setColor(0);

                    // clear the screen
                    BaseScreen.graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);

                    BaseScreen.graphics.setColor(0xFFFFFF);

                    BaseScreen.graphics.drawImage(loadingBar, (ScreenUtil.screenWidth >> 1) - (loadingBar.getWidth() >> 1), (ScreenUtil.screenHeight >> 1) - (loadingBar.getHeight() >> 1), 0);

                    // Copies only the leftmost progress pixels of the frame image just below the
                    // screen centre, so the bar fills from the left.
                    BaseScreen.graphics.drawRegion(loadingFrame, 0, 0, progress, loadingFrame.getHeight(), 0, (ScreenUtil.screenWidth >> 1) - (width >> 1), (ScreenUtil.screenHeight >> 1) + (ScreenUtil.screenHeight >> 6) + 3, 0);

                    // overlay follows the end of the bar
                    if(progress < width - 1)
                        BaseScreen.graphics.drawImage(loadingOverlay, ((ScreenUtil.screenWidth >> 1) - (width >> 1)) + (progress - 12), (ScreenUtil.screenHeight >> 1) - (loadingBar.getHeight() >> 1) - 5, 0);

                    owner.flushGraphics();

                    // Tested on the shared value, so the loop ends in the same frame the bar snaps
                    // to 73.
                    if(BaseScreen.loadingProgress > 72)
                        stop();
                }
                else
                if(Derby.state == 1)
                    owner.drawProgress();
            }
            catch(Exception e)
            {
            }
            try
            {
                // Sets the pace of both drawing and bar growth at about five frames per second.
                Thread.sleep(200L);
            }
            catch(Exception e)
            {
            }
        }
    }

    public final void stop()
    {
        running = false;
        loaderThread = null;
        // Undoes the three shared flags set in start.
        Derby.state = 0;
        MainCanvas.running = true;
        MainCanvas.loadingScreen = null;
    }
}
