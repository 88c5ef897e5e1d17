/**
 * Steers a scene node along a flat array of x,z waypoint pairs, one frame per call, and records
 * race finishes and checkpoints in shared BaseScreen state. Each frame update measures how far the
 * node's heading misses the current waypoint. It then turns by a trial amount, keeping or
 * reversing the turn direction depending on whether the miss grew, moves to the next waypoint when
 * close or overdue, and moves forward by speed scaled to the frame time. updateTrack applies the
 * same steering to a looping course split into seven segments that setupSegment lays out. In
 * betting races the closing frames are recorded for replay through drawRecorded.
 */
public final class PathFollower
{
    /**
     * Waypoints stored as consecutive x,z pairs, so pathIndex is always even and path[pathIndex +
     * 1] is the z of the same waypoint.
     */
    private int[] path;

    /**
     * Usually the squared distance to the current waypoint, but just after advancing a waypoint,
     * and throughout updateTrack, it holds the plain distance.
     */
    private float targetDistSq;

    /**
     * The node's x and z; posY holds the z coordinate because the course is flat.
     */
    private float posX;
    private float posY;
    /**
     * Squared distance from the waypoint to a point projected along the node's heading by the
     * waypoint distance; it is near zero when the node points straight at the waypoint.
     */
    private float lookAheadDistSq;
    private float prevSteerError;
    private float frameSpeed;
    /**
     * Distance budget to the current waypoint, reduced by each frame's travel; when it runs out
     * past a margin, the waypoint is treated as reached.
     */
    private float countdown;
    public float speed;
    private boolean waypointSkipped;
    private boolean steerRight;
    /**
     * Steering cycle of three frames: 0 measures the miss and turns, 1 compares the new miss and
     * reverses the direction if it grew, and 2 resets to 0.
     */
    private int steerPhase;
    int pathIndex;
    private SceneNode renderer;
    private int segment;
    private int segmentEnd;
    /**
     * Car 10 is never entered in the finish order, always runs at speed 33 and brakes more gently
     * after finishing.
     */
    private final int carId;
    /**
     * Counts frames whose heading miss is within 0.5; from 3 onward turning stops until the next
     * waypoint resets it.
     */
    private int straightFrames;
    boolean finished;

    /**
     * Static, so it is shared by every follower, and each constructor, setSegment or setPath call
     * resets it for the selected course.
     */
    private static int checkpointIndex = 0;

    private float turnAmount;

    /**
     * Poses appended during the last waypoints of a betting race, 4 floats per frame: x, z and the
     * two heading matrix elements.
     */
    float[] recorded;

    /**
     * Checkpoint waypoint numbers grouped per course; the group for selectedIndex 0 starts at 0,
     * for 1 at 8, for 2 at 20 and for 3 at 33. Each value is doubled to give a pathIndex, so
     * thresholds[8] = 3 fires at pathIndex 6.
     */
    private static int[] thresholds = {
            3, 14, 17, 20, 23, 35, 38, 41, 3, 6,
            9, 12, 23, 27, 30, 33, 34, 38, 50, 54,
            3, 7, 11, 16, 20, 32, 36, 41, 45, 50,
            54, 66, 70, 3, 12, 16, 20, 24, 28, 34,
            41, 44, 49, 52, 59, 63, 68, 72, 76, 80
    };

    private boolean active = false;
    /**
     * Static pathIndex of the last reported checkpoint, shared by all followers so that the same
     * index is not reported twice in a row.
     */
    private static int lastSegment;

    /**
     * Read position in recorded; advances by 4 per replayed frame.
     */
    int drawIndex;

    public PathFollower(SceneNode renderer, int[] path, int carId)
    {
        speed = (float)30;
        this.renderer = renderer;
        this.path = path;
        this.carId = carId;
        segment = 0;
        switch (BaseScreen.selectedIndex) {
            case 0:
                checkpointIndex = 0;
                break;
            case 1:
                checkpointIndex = 8;
                break;
            case 2:
                checkpointIndex = 20;
                break;
            case 3:
                checkpointIndex = 33;
                break;
        }
    }

    public final void setSegment(int segStart, int segEnd)
    {
        // pathIndex starts at 2 because the node is placed on the first waypoint, so the first
        // target is the second pair.
        segment = segStart;
        segmentEnd = segEnd;
        speed = (float)30;
        countdown = (float)10;
        pathIndex = 2;
        lastSegment = 0;
        finished = false;
        renderer.resetRotation();
        if (BaseScreen.selectedIndex != 1)
            renderer.rotate(180.0F, 0.0F, 1.0F, 0.0F);
        renderer.setPosition(path[0], 0.0F, path[1]);

        switch (BaseScreen.selectedIndex) {
            case 0:
                checkpointIndex = 0;
                break;
            case 1:
                checkpointIndex = 8;
                break;
            case 2:
                checkpointIndex = 20;
                break;
            case 3:
                checkpointIndex = 33;
                break;
        }
    }

    public final void update()
    {
        posX = renderer.getX();
        posY = renderer.getZ();
        if (!finished)
        {
            // Wraps the finish count once four cars are in, so the finishOrder and finishTimes
            // writes below stay within four slots.
            if (BaseScreen.finishedCount >= 4)
                BaseScreen.finishedCount = 0;
            if (!BaseScreen.betting)
            {
                targetDistSq = (path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY);
                // Projects a point from the node along its heading, using matrix elements 2 and 10
                // negated, at the waypoint's distance; the gap between this point and the waypoint
                // measures the heading error.
                float targetX = posX - (renderer.getMatrixElement(2) * (float)Math.sqrt((double)targetDistSq));
                float targetY = posY - (renderer.getMatrixElement(10) * (float)Math.sqrt((double)targetDistSq));
                lookAheadDistSq = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
                if (steerPhase == 0)
                {
                    // Trial turn of one third of the miss distance: a miss of 36 squared, or 6
                    // units, gives a turn of 2.
                    turnAmount = (float)Math.sqrt((double)lookAheadDistSq) / 3.0F;
                    prevSteerError = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
                    steerPhase |= 0x1;
                } else if (steerPhase == 1)
                {
                    // The node turned during the previous frame, so a larger miss now means that
                    // turn went the wrong way.
                    if (prevSteerError < lookAheadDistSq)
                        steerRight = !steerRight;
                    steerPhase <<= 1;
                } else
                    steerPhase = 0;
                // Uses the frame speed from the previous update, because frameSpeed is recomputed
                // only after steering.
                countdown -= frameSpeed;
                waypointSkipped = countdown < -0.5F;
                if (targetDistSq <= 25.0F || waypointSkipped)
                {
                    straightFrames = 0;
                    pathIndex += 2;
                    // For a path of length 20, pathIndex 18 records the finish below, and moving
                    // on to 20 marks the car finished and wraps the index to 0.
                    if (pathIndex >= path.length - 1)
                    {
                        finished = true;
                        pathIndex = 0;
                    } else if (pathIndex >= path.length - 3 && BaseScreen.finishedCount < 4 && carId != 10)
                    {
                        BaseScreen.finishOrder[BaseScreen.finishedCount] = carId;
                        BaseScreen.finishTimes[BaseScreen.finishedCount] = BaseScreen.raceSeconds;
                        BaseScreen.finishedCount++;
                    }
                    waypointSkipped = false;
                    steerPhase = 0;
                    // Resets the budget to the distance from the projected point to the new
                    // waypoint: dividing by 0.2 and then by 5 leaves it unchanged, so a distance
                    // of 40 gives a countdown of 40.
                    targetDistSq = (float)Math.sqrt((path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY));
                    countdown = (float)Math.sqrt((path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY)) / 0.2F;
                    countdown /= 5.0F;
                    turnAmount = 1.0F;
                }
                // Once the heading is close enough, the node runs straight, and later frames with
                // a larger miss still do not turn it until straightFrames is reset.
                if (lookAheadDistSq <= 0.5F)
                    straightFrames++;
                else if (!steerRight && straightFrames < 3)
                    renderer.rotate(turnAmount, 0.0F, 1.0F, 0.0F);
                else if (steerRight && straightFrames < 3)
                    renderer.rotate(turnAmount, 0.0F, -1.0F, 0.0F);
            } else
            {
                targetDistSq = (path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY);
                float targetX = posX - (renderer.getMatrixElement(2) * (float)Math.sqrt((double)targetDistSq));
                float targetY = posY - (renderer.getMatrixElement(10) * (float)Math.sqrt((double)targetDistSq));
                lookAheadDistSq = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
                if (steerPhase == 0)
                {
                    turnAmount = (float)Math.sqrt((double)lookAheadDistSq) / 3.0F;
                    prevSteerError = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
                    steerPhase |= 0x1;
                } else if (steerPhase == 1)
                {
                    if (prevSteerError < lookAheadDistSq)
                        steerRight = !steerRight;
                    steerPhase <<= 1;
                } else
                    steerPhase = 0;
                countdown -= frameSpeed;
                // Betting races allow 8 units of overshoot and accept a waypoint within 15 squared
                // distance, instead of -0.5 and 25.
                waypointSkipped = countdown < -8.0F;
                if (targetDistSq <= 15.0F || waypointSkipped)
                {
                    straightFrames = 0;
                    pathIndex += 2;
                    // Here reaching the last waypoint pair both records the finish and sets
                    // finished, and pathIndex is not wrapped.
                    if (pathIndex >= path.length - 3 && BaseScreen.finishedCount < 4)
                    {
                        if (carId != 10)
                        {
                            BaseScreen.finishOrder[BaseScreen.finishedCount] = carId;
                            BaseScreen.finishTimes[BaseScreen.finishedCount] = BaseScreen.raceSeconds;
                            BaseScreen.finishedCount++;
                        }
                        finished = true;
                    }
                    waypointSkipped = false;
                    steerPhase = 0;
                    targetDistSq = (float)Math.sqrt((path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY));
                    countdown = (float)Math.sqrt((path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY)) / 0.2F;
                    countdown /= 5.0F;
                    turnAmount = 1.0F;
                }
                if (lookAheadDistSq <= 0.5F)
                    straightFrames++;
                else if (!steerRight && straightFrames < 3)
                    renderer.rotate(turnAmount, 0.0F, 1.0F, 0.0F);
                else if (steerRight && straightFrames < 3)
                    renderer.rotate(turnAmount, 0.0F, -1.0F, 0.0F);
                // Near the end of the path, append position and heading (4 floats per sample)
                try
                {
                    // Records only while at most one car has finished. The array is regrown by one
                    // pose each frame, so its length is always a multiple of 4.
                    if (pathIndex >= path.length - 5 && BaseScreen.finishedCount <= 1)
                    {
                        if (recorded == null)
                        {
                            recorded = new float[4];
                            recorded[0] = posX;
                            recorded[1] = posY;
                            recorded[2] = renderer.getMatrixElement(2);
                            recorded[3] = renderer.getMatrixElement(10);
                        } else
                        {
                            int oldLen = recorded.length;
                            float[] temp = new float[oldLen + 4];
                            System.arraycopy(recorded, 0, temp, 0, oldLen);
                            temp[oldLen + 0] = posX;
                            temp[oldLen + 1] = posY;
                            temp[oldLen + 2] = renderer.getMatrixElement(2);
                            temp[oldLen + 3] = renderer.getMatrixElement(10);
                            recorded = temp;
                        }
                    }
                } catch (Exception e)
                {}
            }
            if (carId == 10)
                speed = 33.0F;
            if (speed > 27.0F)
                speed -= (float)(0.003F * BaseScreen.frameDelta);
            renderer.advanceLooping(3001, 3800);
            // Distance for this frame: 50 ms at speed 30 gives 1.5 units.
            frameSpeed = ((float)(BaseScreen.frameDelta)) / 1000.0F * speed;
            renderer.moveForward(frameSpeed);
        } else
        {
            if (speed > 0.0F)
            {
                // After finishing, speed drops by a fixed amount each frame until it is no longer
                // positive, whatever the frame time.
                if (carId != 10)
                    speed -= 2.0F;
                else
                    speed -= 0.5F;
                frameSpeed = ((float)(BaseScreen.frameDelta)) / 1000.0F * speed;
                renderer.moveForward(frameSpeed);
            }
            renderer.advanceLooping(3001, 3800);
        }
    }

    public final void setupSegment()
    {
        // Places the node at the start of the current segment and sets pathIndex to that segment's
        // first waypoint and segmentEnd to its end. Each segment spans the pathIndex range up to,
        // but not including, the next segment's start.
        countdown = 30.0F;
        renderer.resetRotation();
        switch (segment) {
            case 0:
                renderer.rotate(30.0F, 0.0F, 1.0F, 0.0F);
                renderer.setPosition(120.0F, 0.0F, 680.0F);
                pathIndex = 0;
                segmentEnd = 28;
                return;
            case 1:
                renderer.setPosition(374.0F, 0.0F, 340.0F);
                renderer.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                pathIndex = 28;
                segmentEnd = 46;
                return;
            case 2:
                renderer.rotate(182.0F, 0.0F, 1.0F, 0.0F);
                renderer.setPosition(73.0F, 0.0F, -240.0F);
                pathIndex = 46;
                segmentEnd = 60;
                return;
            case 3:
                renderer.setPosition(-26.0F, 0.0F, -430.0F);
                renderer.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                pathIndex = 60;
                segmentEnd = 74;
                return;
            case 4:
                renderer.setPosition(375.0F, 0.0F, -200.0F);
                pathIndex = 74;
                segmentEnd = 92;
                return;
            case 5:
                renderer.setPosition(324.0F, 0.0F, -210.0F);
                pathIndex = 92;
                segmentEnd = 106;
                return;
            case 6:
                renderer.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                renderer.setPosition(324.0F, 0.0F, 200.0F);
                pathIndex = 106;
                segmentEnd = 120;
                return;
        }
    }

    public final void updateTrack()
    {
        posX = renderer.getX();
        posY = renderer.getZ();
        frameSpeed = ((float)(BaseScreen.frameDelta)) / 1000.0F * speed;
        // Unlike update, this stores the plain distance and projects by it directly, so the
        // threshold below of 25 is in distance units.
        targetDistSq = (float)Math.sqrt((double)((path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY)));
        float targetX = posX - (renderer.getMatrixElement(2) * targetDistSq);
        float targetY = posY - (renderer.getMatrixElement(10) * targetDistSq);
        lookAheadDistSq = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
        if (steerPhase == 0)
        {
            // Turns more gently than in update: a quarter of the miss distance.
            turnAmount = (float)Math.sqrt((double)lookAheadDistSq) / 4.0F;
            prevSteerError = (path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY);
            steerPhase |= 0x1;
        } else if (steerPhase == 1)
        {
            if (prevSteerError < lookAheadDistSq)
                steerRight = !steerRight;
            steerPhase <<= 1;
        } else
            steerPhase = 0;
        countdown -= frameSpeed;
        waypointSkipped = countdown < -0.5F;
        if (targetDistSq < 25.0F || waypointSkipped)
        {
            straightFrames = 0;
            pathIndex += 2;
            // Passing the end of the segment moves to the next one and places the node at that
            // segment's fixed start, wrapping from segment 6 back to 0.
            if (pathIndex >= segmentEnd)
            {
                if (segment < 6)
                    segment++;
                else
                    segment = 0;
                setupSegment();
                countdown = 50.0F;
            }
            waypointSkipped = false;
            steerPhase = 0;
            targetDistSq = (float)Math.sqrt((path[pathIndex] - posX) * (path[pathIndex] - posX) + (path[pathIndex + 1] - posY) * (path[pathIndex + 1] - posY));
            countdown = (float)Math.sqrt((path[pathIndex] - targetX) * (path[pathIndex] - targetX) + (path[pathIndex + 1] - targetY) * (path[pathIndex + 1] - targetY)) / 0.2F;
            countdown /= 5.0F;
            turnAmount = 1.0F;
        }
        if (lookAheadDistSq <= 0.5F)
            straightFrames++;
        else if (!steerRight && straightFrames < 3)
            renderer.rotate(turnAmount, 0.0F, 1.0F, 0.0F);
        else if (steerRight && straightFrames < 3)
            renderer.rotate(turnAmount, 0.0F, -1.0F, 0.0F);
        // Moves every call at the current speed, with no decay or finish state.
        renderer.moveForward(frameSpeed);
    }

    public final boolean isCheckpoint() {
        // Reports each listed waypoint once when pathIndex first reaches it; because lastSegment
        // is shared, another follower arriving at the same index right after is not reported.
        if (lastSegment != pathIndex)
        {
            if (pathIndex == 6 || pathIndex == 10 || pathIndex == 16 ||
                    pathIndex == 28 || pathIndex == 34 || pathIndex == 40 ||
                    pathIndex == 46 || pathIndex == 54 || pathIndex == 60 ||
                    pathIndex == 64 || pathIndex == 70 || pathIndex == 74 ||
                    pathIndex == 80 || pathIndex == 84 || pathIndex == 86 ||
                    pathIndex == 92 || pathIndex == 98 || pathIndex == 102 ||
                    pathIndex == 106 || pathIndex == 112 || pathIndex == 118) {
                lastSegment = pathIndex;
                return true;
            }
        }
        return false;
    }

    public final boolean reachedCheckpoint() {
        if (pathIndex != lastSegment) {
            // Doubling turns a waypoint number into a pathIndex: thresholds[20] = 3 fires when
            // pathIndex is 6.
            int checkpointDistTarget = thresholds[checkpointIndex] * 2;
            if (pathIndex == checkpointDistTarget) {
                lastSegment = pathIndex;
                // Moves the shared cursor on, so the next report waits for the next threshold in
                // the table.
                checkpointIndex++;
                return true;
            }
        }
        return false;
    }

    public final void setPath(int[] newPath) {
        path = newPath;
        finished = false;
        switch (BaseScreen.selectedIndex) {
            case 0:
                checkpointIndex = 0;
                break;
            case 1:
                checkpointIndex = 8;
                break;
            case 2:
                checkpointIndex = 20;
                break;
            case 3:
                checkpointIndex = 33;
                break;
        }
    }

    final void drawRecorded() {
        // Replays one recorded pose per call and stops once all are used; recorded must already be
        // non-null.
        if (drawIndex < recorded.length) {
            renderer.setMatrix(
                    recorded[drawIndex],
                    recorded[drawIndex + 1],
                    recorded[drawIndex + 2],
                    recorded[drawIndex + 3]
            );
            drawIndex += 4;
        }
    }

    final void resetLastSegment() {
        // Marks the current waypoint as already reported, so neither checkpoint test fires until
        // pathIndex changes.
        lastSegment = pathIndex;
    }
}
