/*
 * Runs the three AI horses over each track's waypoint file, with the hero left at the start, and
 * checks that each one finishes within a time limit, in the order 1, 2, 3. A second test drives
 * the menu's backdrop horse over ModelLoader.xOffsets and counts its distinct leg starts. The
 * scene nodes wrap no M3G node, so only their positions matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.m3g.Node;

import org.junit.Test;

/** The shipped path data, followed as RacingScreen joins PathFollower and PlayerAi's rails. */
public class PathTest {
    /**
     * Milliseconds per frame: it feeds BaseScreen.frameDelta and turns the time limit into a frame
     * count.
     */
    static final int FRAME = 40;

    @Test
    public void onEachTrackTheAiHorsesFinishTheirLapInTime() throws Exception {
        for (int track = 0; track < 4; track++) {
            BaseScreen.selectedIndex = track;
            BaseScreen.betting = false;
            BaseScreen.frameDelta = FRAME;
            // These statics are reset for each track, so finishes from one track do not carry into
            // the next.
            BaseScreen.finishedCount = 0;
            BaseScreen.finishOrder = new int[4];
            BaseScreen.finishTimes = new int[4];
            // Loads this track's three AI paths into ModelLoader.frameA, frameB and frameC as flat
            // x, z pairs.
            ModelLoader.loadFrames(PathTest.class.getResourceAsStream("/Data_Music/Gen_WayPoint" + (track + 1) + ".txt"), 0, 1, 2, 0);
            int[][] paths = {ModelLoader.frameA, ModelLoader.frameB, ModelLoader.frameC};
            SceneNode[] racers = new SceneNode[4];
            for (int i = 0; i < 4; i++)
                racers[i] = new SceneNode((Node) null);
            racers[0].setPosition(paths[0][0], 0, paths[0][1]);   // the hero stays at the start
            PlayerAi rails = new PlayerAi(racers, new SceneNode((Node) null));
            rails.applyLayout(track);
            PathFollower[] ai = new PathFollower[3];
            for (int i = 0; i < 3; i++) {
                ai[i] = new PathFollower(racers[i + 1], paths[i], i + 1);
                ai[i].setSegment(0, 0);
            }
            // a lap at the slowest AI speed, 27 units a second, with 5% to spare
            int limit = (int) (length(paths[2]) / 27 * 1000 / FRAME * 1.05);
            for (int frame = 0; frame < limit; frame++)
                for (int i = 0; i < 3; i++) {
                    ai[i].update();
                    // The fourth track keeps its horses inside with a rule of its own.
                    if (track == 3)
                        rails.keepInsideTrackFour(racers[i + 1]);
                    else
                        rails.keepInside(racers[i + 1]);
                }
            for (int i = 0; i < 3; i++)
                assertTrue("track " + (track + 1) + " horse " + (i + 1), ai[i].finished);
            assertEquals(3, BaseScreen.finishedCount);
            // Slot 3 stays 0, because the hero never moves.
            assertArrayEquals(new int[] {1, 2, 3, 0}, BaseScreen.finishOrder);
        }
    }

    @Test
    public void theMenuHorseStartsEachLegWhereItsLegPutsIt() {
        // RaceMenuScreen's backdrop: the horse runs ModelLoader.xOffsets in seven legs, lap after lap
        BaseScreen.frameDelta = FRAME;
        SceneNode horse = new SceneNode((Node) null);
        PathFollower follower = new PathFollower(horse, ModelLoader.xOffsets, 1);
        Set<String> starts = new HashSet<>();
        for (int frame = 0; frame < 20000; frame++) {
            float x = horse.getX(), z = horse.getZ();
            follower.updateTrack();
            // A jump of more than 10 units in one frame marks a new leg. Rounding to tens makes a
            // start reached again on a later lap count once.
            if (Math.hypot(horse.getX() - x, horse.getZ() - z) > 10)
                starts.add(Math.round(horse.getX() / 10) + "," + Math.round(horse.getZ() / 10));
        }
        assertEquals(7, starts.size());
    }

    private static double length(int[] path) {
        double length = 0;
        // Each step measures from the previous x, z pair, so the path needs an even length.
        for (int i = 2; i < path.length; i += 2)
            length += Math.hypot(path[i] - path[i - 2], path[i + 1] - path[i - 1]);
        return length;
    }
}
