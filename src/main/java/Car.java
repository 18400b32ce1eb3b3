import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One car's state and physics. controlMode 0 runs the computer-car logic and any other value the
 * player-steered logic. Cars come only from pool, since the constructor is private.
 */
public final class Car
{

    // Per-vehicle base values, columns picked by the vehicle settings
    // Row 0: acceleration rate
    // Row 1: top speed
    // Row 2: braking rate
    // Row 3: steering rate
    // Row 4: refuel stop duration
    private static final short[][] powerTable =
    {
        { 0,  70,  90, 110, 130, 150 },
        { 0, 2500,3000,3000,3500,3500 },
        { 0, 100, 150, 200, 250, 300 },
        { 0, 280, 340, 400, 460, 500 },
        { 0, 10,   9,   8,   7,   6  }
    };

    private static final short[][] boostPowerTable =
    {
        { 0, 110, 120, 130, 140, 150 },
        { 0, 3000,3250,3250,3500,3500 },
        { 0, 500, 500, 600, 600, 600 },
        { 0, 560, 570, 580, 590, 500 },
        { 0,   7,   7,   7,   7,   7 }
    };

    // Acceleration per gear; the row is chosen by the vehicle settings.
    private static final short[][] gearRatioTable =
    {
        { 250,250,160,130,110, 87, 65, 46 },
        { 260,260,170,135,113, 89, 67, 47 },
        { 270,270,180,140,115, 91, 68, 48 },
        { 280,280,190,145,117, 93, 69, 49 },
        { 290,290,200,150,120, 95, 70, 50 }
    };

    // Per-gear speed limits (absolute thresholds)
    private static final short[] gearSpeedLimits = {
        3500, 3000, 2500, 2250, 2000, 1500, 1000, 0
    };

    // Shared car objects, indexed by carIndex
    public static Car[] pool = new Car[20];

    /**
     * Each pooled car keeps its array index in carIndex, which tryOvertake uses to reach the car
     * ahead through pool.
     */
    static
    {
        for (int i = 0; i < 20; i++)
        {
            pool[i] = new Car();
            pool[i].carIndex = i;
        }
    }

    // Acceleration per gear for this car (set in applySettings)
    private short[] gearRatios;

    // ---- State ----
    public ImageBank sprites;
    public boolean visible;
    public int gridSlot;
    private int topSpeed;
    private int accelRate;
    private int brakeRate;
    private int steerRate;
    private int refuelTime;
    private int speedCap;

    public int segment;
    public int segmentCount;
    public int segAngle; // segment heading
    public int lapPos;
    public int trackPos;

    public int segFraction;
    public int lateralPos;
    public int heading; // SEG_ANGLE_MAX = full circle
    public int targetHeading; // steering target
    public int angleOffset; // heading - segAngle

    public int sideSlide; // accumulated steering input
    public int slideAmount; // steering lean, picks the car sprite
    public int speed;

    public int fuel;
    public int gear;

    public int gearProgress;
    public int lapCount;

    public int lapTime;
    public int bestLapTime;
    public int stopPhase;
    public int phaseTimer;
    public boolean stoppedThisLap;
    public boolean outOfFuel;
    public boolean firstLap;
    public int slipstreamTimer;
    public int shakeOffset;

    // Finishing position; -1 while still racing.
    public int finishPlace;

    public int fuelThreshold;
    public int homeLane;
    public int triggerTimer;
    public int speedScale;
    public int checkpoint;
    public int targetIndex;
    public int carIndex;
    public int controlMode;
    public int place;
    private Car() {}

    public final void setSprites(final ImageBank sprites)
    {
        this.sprites = sprites;
        controlMode = 0;
    }

    public final void setPlacement(final int slot, final boolean playerOrRival)
    {
        gridSlot = slot;
        // slot / 2 picks the vehicle row, so two grid slots share a row. Columns 1 to 5 of that
        // row index the chosen table.
        applySettings(playerOrRival ? boostPowerTable : powerTable, RaceScene.vehicleTable[slot / 2]);
        // Cars placed with false take top speed from column 6, moved up to 750 either way and
        // capped at 3250. For example 3500 + 400 gives 3250.
        if (playerOrRival == false)
        {
            topSpeed = powerTable[1][RaceScene.vehicleTable[slot / 2][6]];
            topSpeed = Math.min(3250, topSpeed + CarRacingGame.randomBetween(-750, 750));
        }
    }

    /**
     * vehicle[1] must be 1 to 5. It indexes gearRatioTable as value - 1 and the tables
     * directly, and column 0 of every table is zero.
     */
    private void applySettings(final short[][] table, final byte[] vehicle)
    {
        // Select per-gear acceleration from the vehicle settings
        gearRatios = gearRatioTable[vehicle[1] - 1];

        // Load base parameters
        accelRate = table[0][vehicle[1]];
        topSpeed     = table[1][vehicle[2]];
        brakeRate    = table[2][vehicle[3]];
        steerRate      = table[3][vehicle[4]];
        refuelTime = table[4][vehicle[5]];
    }
    /**
     * Returns the position in the lap (fixed value once the car has finished).
     */
    public final int getLapPos()
    {
        // 3072000 is ((6 << 8) + 0) * 2000, the same point that getSegment and getFraction report.
        // A car that ran out of fuel keeps its real position.
        if (finishPlace >= 0 && !outOfFuel)
            return 3072000;
        return lapPos;
    }

    /**
     * Returns segment (fixed value once the car has finished).
     */
    public final int getSegment()
    {
        if (finishPlace >= 0 && !outOfFuel)
            return 6;
        return segment;
    }

    /**
     * Returns fraction (fixed value once the car has finished).
     */
    public final int getFraction()
    {
        if (finishPlace >= 0 && !outOfFuel)
            return 0;
        return segFraction;
    }

    /**
     * placeIndex packs segment * 256 + fraction. For example 1800 gives segment 7, fraction 8.
     */
    public final void initPosition(final int placeIndex, final int laneOffset)
    {
        // Snap to segment
        segment = placeIndex / 256;
        segFraction = placeIndex % 256;
        segmentCount = segment;

        // Lane position
        lateralPos = laneOffset * 30;

        // Heading from segment curvature
        segAngle = RaceScene.segmentHeading(segment);
        // heading carries 4 extra fraction bits (SEG_ANGLE_MAX is 256 << 4).
        heading = segAngle << 4;
        targetHeading = segAngle;

        // Reset motion state
        speed = 0;
        angleOffset = 0;
        sideSlide = 0;
        slideAmount = 0;

        // Reset race state
        firstLap = true;
        // homeLane holds the starting lane offset, and computer cars steer back toward it while
        // racing.
        homeLane = lateralPos;
        lapCount = 0;
        // A full tank is 100000, and one unit is burned per update while moving.
        fuel = 100000;
        fuelThreshold = 50000;
        gear = 0;
        gearProgress = 0;
        lapTime = 0;
        bestLapTime = 0;
        finishPlace = -1;
        stoppedThisLap = false;
        stopPhase = 0;
        slipstreamTimer = 0;
        checkpoint = 0;
        speedScale = 256;
        outOfFuel = false;
    }

    /**
     * Reduce progress fraction by amount (clamp to &gt;= 0).
     */
    private void reduceProgress(final int amount)
    {
        segFraction -= amount;
        if (segFraction < 0)
            segFraction = 0;
    }

    /**
     * Overtake / slipstream logic.
     * Returns true if currently in a slipstream (blocks normal movement).
     */
    private boolean tryOvertake(final int dt)
    {
        // Only trigger when not already slipstreaming and not in demo
        if (slipstreamTimer == 0
                && !RaceScene.attractMode
                && stopPhase == 0)
        {
            // Look for a car just ahead in the same lane
            for (int c = place; c-- > 0;)
            {
                Car other = RaceScene.cars[c];
                // targetIndex is overwritten for every car checked. After a break it names the
                // matched car.
                targetIndex = other.carIndex;

                if (other.slipstreamTimer > 0)
                    continue;
                if (other.stopPhase != 0)
                    continue;

                // Same lane
                int dLat = Math.abs(lateralPos - other.lateralPos >> 8);
                // The shift binds looser than the minus, so the difference is shifted. For
                // example, 1000 apart gives 3, which is within the limit of 5.
                boolean sameLane = dLat < 5;
                // trackPos grows across laps, so this compares race distance. The gap must be
                // under 333 << 8 = 85248.
                boolean closeAhead = other.trackPos > trackPos
                                     && (other.trackPos - trackPos >> 8) < 333;

                if (sameLane && closeAhead)
                {
                    int randExtra = CarRacingGame.randomBelow(40);
                    // The timer grows with speed relative to topSpeed, so topSpeed must be nonzero.
                    // For example, speed 3000, topSpeed 3000 and a roll of 10 give 30 + 70 + 10 =
                    // 110.
                    slipstreamTimer = 30 + speed * 70 / topSpeed + randExtra;

                    // Snap to the position of the car ahead
                    int gap = other.segmentCount - segmentCount;
                    segment = other.segment;
                    segFraction = other.segFraction;
                    // segmentCount moves by the same gap so trackPos follows the snap.
                    segmentCount += gap;

                    // The car then drops back 51 fraction units and keeps 3/5 of its speed. For
                    // example 2500 becomes 1500.
                    reduceProgress(51);
                    speed *= 3;
                    speed /= 5;

                    if (other.controlMode == 0 && controlMode != 0)
                    {
                    }
                    break;
                }
            }
        }

        // Slipstream physics
        if (slipstreamTimer > 0)
        {
            // While the timer runs, the car ahead is held at 1500 or more and gains dt / 32 per
            // update.
            pool[targetIndex].speed =
                Math.max(
                    pool[targetIndex].speed + dt / 32,
                    1500);
            // This car slides back dt / 30 per update, and the true result tells updateComputerCar it
            // is blocked.
            reduceProgress(dt / 30);
            slipstreamTimer -= dt;

            // Visual shake during slipstream (left/right alternation)
            shakeOffset = PngCanvas.frameParity ? -2 : (+2);
            return true;
        }
        else if (slipstreamTimer < 0)
        {
            // Overshoot below zero is cleared so the == 0 test can start a new slipstream.
            slipstreamTimer = 0;
        }
        return false;
    }

    /**
     * Smoothly move lateralPos toward targetLat. Returns the step applied.
     */
    private int approachLateral(final int targetLat, final int threshold,
                                 final int dt)
    {
        // A distance within threshold gives no move and a return of 0.
        int distance = targetLat - lateralPos;
        if (Math.abs(distance) > threshold)
        {
            int sign = CarRacingGame.sign(distance);
            int step = Math.min(dt << 3, distance * sign) * sign;
            lateralPos += step;
            return step;
        }
        return 0;
    }

    public final void update(final int dt)
    {
        if (controlMode == 0)
            updateComputerCar(dt);
        else
            updatePlayerCar(dt);

        // Both positions use 2000 units per fraction step, which is 512000 per segment. lapPos wraps
        // each lap and trackPos keeps growing.
        lapPos = ((segment << 8) + segFraction) * 2000;
        trackPos = ((segmentCount << 8) + segFraction) * 2000;
    }

    /**
     * Physics for computer-controlled cars: refuel stop, speed relative to
     * the player, overtaking, lane keeping, position advance and lap counting.
     */
    private void updateComputerCar(final int dt)
    {
        // Computer cars neither move nor time laps during the countdown.
        if (RaceScene.countdown > 0)
            return;

        lapTime += dt;

        // ---- Refuel stop ----
        inputFlags = updateRefuelStop(dt);

        // ---- Speed scale based on progress vs player ----
        Car player = RaceScene.player;
        // The pace follows the player. A car more than 6 segments behind runs at 435/256, and one
        // more than 3 segments ahead runs at half. Each returns to 256 only after crossing the
        // one-segment mark.
        int progressVsPlayer = player.trackPos - trackPos;
        if (progressVsPlayer > 768 * 2000 * 2)
        {
            speedScale = 435;
        }
        else if (progressVsPlayer < -768 * 2000)
        {
            speedScale = 256 / 2;
        }
        else if (speedScale == 256 / 2 && progressVsPlayer > -512000)
        {
            speedScale = 256;
        }
        else if (speedScale == 435 && progressVsPlayer < -512000)
        {
            speedScale = 256;
        }

        // For example, topSpeed 3000 at scale 435 caps speed at 5097.
        speedCap = topSpeed * speedScale >> 8;
        // For example, dt 40 with accelRate 110 adds 8.
        int accelStep = dt * accelRate >> 9;
        speed = Math.min(speed + accelStep, speedCap);

        // ---- Overtake check ----
        boolean blocked = tryOvertake(dt);

        // A blocked or stopped car burns no fuel and does not move.
        if (!blocked && speed != 0)
        {
            // ---- Fuel ----
            fuel--;
            if (fuel < 0)
                fuel = 0;

            // ---- Lateral position ----
            if (stopPhase == 1)
            {
                // Pull over toward the refuel position
                approachLateral(8704, 0, dt);
            }
            else if (stopPhase == 0)
            {
                // Normal racing: steer back toward the car's own line
                approachLateral(homeLane, 1920, dt);

                // checkpoint 0 means none is set. On a curve it is set 3 segments ahead, and speed
                // is held down toward 1500 until trackPos passes it.
                if (checkpoint == 0)
                {
                    if (RaceScene.curveDirection() != 0)
                    {
                        checkpoint = trackPos + 768 * 2000;
                    }
                }
                else if (trackPos < checkpoint)
                {
                    // Slow down until the checkpoint is passed
                    speed = Math.max(speed - dt, 1500);
                }
                else
                {
                    checkpoint = 0;
                }
            }

            // ---- Slow down near the track edge ----
            if (Math.abs(lateralPos) >= 256 * 32 && speed > 1500)
            {
                speed = Math.max(speed - dt, 1500);
            }

            // ---- Advance position ----
            if (stopPhase < 2)
            {
                // In stopPhase 2 the car stays at the refuel stop. For example, speed 3000
                // advances 40 fraction units.
                segFraction += speed / 75;
            }

            // ---- Segment transition ----
            if (segFraction > 256)
            {
                // Only one segment is taken per update, and any excess carries into the next
                // update.
                segFraction -= 256;
                segment++;
                segmentCount++;

                // segment wraps to 0 at the track length while segmentCount keeps counting.
                if (segment == RaceScene.segmentCount)
                    segment = 0;

                // Segment 6 is the start/finish line. The first crossing only clears firstLap.
                if (segment == 6)
                {
                    // Crossed S/F line
                    if (!firstLap)
                    {
                        lapCount++;
                        stoppedThisLap = false;

                        if (lapCount == 1)
                        {
                            // The refuel threshold becomes 17/16 of the fuel used on lap one. For
                            // example, 20000 used gives 21250.
                            fuelThreshold = (100000 - fuel) * 17 >> 4;
                        }

                        // Random lap time jitter
                        lapTime -= CarRacingGame.randomBelow(50);
                        if (bestLapTime > lapTime || bestLapTime == 0)
                            bestLapTime = lapTime;
                        lapTime = 0;

                        if (lapCount == RaceScene.raceLaps
                                && RaceScene.gameState != 2)
                        {
                            // finishCount hands out places in order of arrival, and gameState 2
                            // records none.
                            finishPlace = RaceScene.finishCount++;
                            return;
                        }
                    }
                    else
                    {
                        firstLap = false;
                    }
                }
            }
        }
    }

    // Car physics constants
    private static final int SEG_ANGLE_MAX = 256 << 4;
    /**
     * The mask keeps an angle in 0 to 255. The sine read adds 64, so trigTable needs at least
     * 320 entries.
     */
    private static final int SEG_ANGLE_RANGE = 256 - 1;
    private static final int SLIDE_LIMIT   = 500;

    /**
     * Player car physics: input, steering, heading, acceleration, fuel,
     * position update, segment transitions and gear calculation.
     */
    private void updatePlayerCar(final int dt)
    {
        // ---- Input flags ----
        if (RaceScene.countdown > 0)
        {
            // No input is accepted during the countdown.
            inputFlags = 0;
        }
        else if (stopPhase != 0)
        {
            int stopInput = updateRefuelStop(dt);
            // updateRefuelStop returns -1 when no stop runs, which leaves the current input in place.
            if (stopInput >= 0)
                inputFlags = stopInput;
        }
        shakeOffset = 0;

        // ---- Lap timer ----
        if (RaceScene.countdown == 0)
            lapTime += dt;

        // ---- Input processing ----
        boolean straight = true;

        // Steering: turn left
        if ((inputFlags & 1) != 0)
        {
            // sideSlide and slideAmount stay within ±500, and only slideAmount and the heading
            // change need speed.
            sideSlide = Math.max(-SLIDE_LIMIT, sideSlide - dt);
            if (speed > 0)
            {
                slideAmount = Math.max(
                    -SLIDE_LIMIT,
                    slideAmount - dt);
                // For example, dt 40 with steerRate 400 turns 62 units of SEG_ANGLE_MAX.
                targetHeading -= dt * steerRate >> 8;
                if (targetHeading < 0)
                    targetHeading += SEG_ANGLE_MAX;
                straight = false;
            }
        }
        // Steering: turn right
        else if ((inputFlags & 2) != 0)
        {
            sideSlide = Math.min(
                SLIDE_LIMIT,
                sideSlide + dt);
            if (speed > 0)
            {
                slideAmount = Math.min(
                    SLIDE_LIMIT,
                    slideAmount + dt);
                targetHeading += dt * steerRate >> 8;
                if (targetHeading >= SEG_ANGLE_MAX)
                    targetHeading -= SEG_ANGLE_MAX;
                straight = false;
            }
        }
        else
        {
            // No steering input: center the car
            int step = Math.min(dt, Math.abs(slideAmount));
            slideAmount += (slideAmount < 0) ? step : -step;
            // Without input the target follows the current heading, so turning stops.
            targetHeading = heading;
        }

        // During the refuel stop steering does not slow acceleration
        if (stopPhase != 0)
            straight = true;

        // Target cannot be too far off from the segment direction
        int targetDiff = CarRacingGame.angleDiff(targetHeading >> 4, segAngle);
        // The target is kept within 40 of the segment angle in 0 to 255 units. Beyond that it is
        // set to segAngle ± 40, shifted back by 4 bits.
        if (Math.abs(targetDiff) > 40)
        {
            targetHeading += targetDiff / 2;
            targetHeading = ((segAngle
                                  + (targetDiff > 0 ? -40 : 40)) & SEG_ANGLE_RANGE)
                           << 4;
        }

        // ---- Turn heading toward target ----
        int headingDelta = CarRacingGame.angleDiff(heading >> 4, targetHeading >> 4) << 4;
        // The turn is 4/3 of the gap, capped at 56 units per update.
        int angleDelta = Math.min(Math.abs(headingDelta) * 4 / 3, 56)
                       * CarRacingGame.sign(headingDelta);
        heading += angleDelta;

        if (heading < 0)
            heading += SEG_ANGLE_MAX;
        else if (heading >= SEG_ANGLE_MAX)
            heading -= SEG_ANGLE_MAX;

        // Relative heading
        angleOffset = CarRacingGame.angleDiff(heading >> 4, segAngle);

        // Brake (8) overrides accelerate (4).
        if ((inputFlags & 8) == 0 && (inputFlags & 4) != 0)
        {
            // Accelerate
            if (outOfFuel)
            {
                // No fuel: gradual decel
                speed = Math.max(speed - 2 * dt, 0);
            }
            else
            {
                // gear is 0 to 7, matching the 8 columns of gearRatios. Higher gears accelerate
                // less.
                accelRate = gearRatios[gear];

                int accelStep = dt * accelRate >> 9;
                if (!straight)
                {
                    // Steering costs acceleration
                    if (speed > 2500)
                        accelStep = -accelStep / 3;
                    else
                        accelStep = accelStep / 2;
                }
                speed = Math.min(speed + accelStep, topSpeed);
            }
        }
        else
        {
            // Brake or coast
            speed -= dt * brakeRate >> 8;
            if (speed < 0)
                speed = 0;
        }

        // ---- Fuel consumption ----
        if (speed != 0)
        {
            fuel = Math.max(0, fuel - 1);

            // Fuel empty: the car is out of the race
            if (fuel == 0 && !outOfFuel
                    && RaceScene.gameState != 2
                    && finishPlace < 0)
            {
                // A car that runs dry is placed from the back. Each one takes carCount minus the
                // running outOfFuelCount.
                outOfFuel = true;
                RaceScene.outOfFuelCount++;
                finishPlace = RaceScene.carCount - RaceScene.outOfFuelCount;
            }

            // ---- Position update ----
            int sin = CarRacingGame.trigTable[64 + (angleOffset & SEG_ANGLE_RANGE)] >> 2;
            int cos = CarRacingGame.trigTable[angleOffset & SEG_ANGLE_RANGE] >> 2;
            int forward = sin * speed >> 8;
            int sideStep = -(cos * speed >> 8) / 3;

            // Touching the track edge
            if (Math.abs(lateralPos + sideStep) >= 256 * 32)
            {
                shakeOffset = PngCanvas.frameParity ? -1 : 1;
                if (speed > 1500)
                    speed = Math.max(speed - 2 * dt, 1500);
            }
            // A moving car always advances at least dt / 10, even when facing sideways.
            int advance = Math.max(forward / 75, dt / 10);

            // Beyond the track edge: no further sideways movement
            if (Math.abs(lateralPos + sideStep) > 256 * 34)
            {
                sideStep = 0;
                if (speed > 1500)
                    speed = Math.max(speed - 2 * dt, 1500);
            }

            segFraction += advance;
            lateralPos += sideStep;

            // ---- Segment transition ----
            if (segFraction > 256)
            {
                segFraction -= 256;
                segment++;
                segmentCount++;

                if (segment == RaceScene.segmentCount)
                    segment = 0;

                // Only this path refreshes segAngle on each new segment.
                segAngle = RaceScene.segmentHeading(segment);

                if (segment == 6)
                {
                    // Crossed S/F line
                    if (!firstLap)
                    {
                        lapCount++;
                        stoppedThisLap = false;

                        lapTime -= CarRacingGame.randomBelow(50);
                        if (bestLapTime > lapTime || bestLapTime == 0)
                            bestLapTime = lapTime;
                        lapTime = 0;

                        if (lapCount == RaceScene.raceLaps
                                && RaceScene.gameState != 2)
                        {
                            finishPlace = RaceScene.finishCount++;
                        }
                    }
                    else
                    {
                        firstLap = false;
                    }
                }
            }

            // ---- Check for overtake/slipstream ----
            tryOvertake(dt);
        }

        // ---- Gear calculation ----
        int g = 7;
        short curSpeedLimit = 0;
        int prevSpeedLimit = 1;
        for (int i = 1; i <= 7; i++)
        {
            curSpeedLimit = gearSpeedLimits[i];
            prevSpeedLimit = i - 1;
            if (speed > curSpeedLimit)
                break;
            g--;
        }

        // Speed 0 or below runs the loop out to gear 0 with no progress.
        if (g > 0)
            gearProgress = ((speed - curSpeedLimit) << 8)
                           / (gearSpeedLimits[prevSpeedLimit] - curSpeedLimit);
        else
            gearProgress = 0;
        gear = g;
    }

    public final void draw(final Graphics g)
    {
        // For example, lateralPos 8192 gives 68266.
        int curveX = lateralPos * 500 / 60;
        int targetOffset = RaceScene.compact ? curveX : (curveX * 3) / 4;

        // Smooth horizon offset
        RaceScene.horizonOffset += (targetOffset - RaceScene.horizonOffset) / 3;

        if (RaceScene.compact)
        {
            // The compact view draws no car
            return;
        }

        // ---- Full perspective: project the car ----
        int carX = RaceScene.projectX(curveX - RaceScene.horizonOffset, 51200);
        drawCar(g, carX, 195);
    }

    /**
     * Check if car is visible on the screen (within horizon window).
     */
    public final boolean isVisible()
    {
        short[] r = RaceScene.getRoadEdge(lapPos, lateralPos / 30);
        if (r == null)
            return false;

        int w = sprites.frameWidth(0);
        int h = sprites.frameHeight(0);
        int cx = RaceScene.curveOffset - (w >> 1);
        int cy = r[2] - (h >> 1);

        // The view is 176 wide, and the car counts only if its top is above 208.
        return cy < 208 && (cx + w) > 0 && cx < 176;
    }

    /**
     * Draws the player car sprite for the selected car and colour.
     */
    private void drawCar(Graphics g, int carX, int carY) {
        // Images load once into static fields shared by all cars. A failed load is printed and
        // leaves that field null.
        try {

            if (car1Img3 == null) car1Img3 = Image.createImage("/carphoto/car1_3.png");
            if (car1Img4 == null)car1Img4 = Image.createImage("/carphoto/car1_4.png");
            if (car1Img2 == null)car1Img2 = Image.createImage("/carphoto/car1_2.png");
            if (car1Img1 == null)car1Img1 = Image.createImage("/carphoto/car1_1.png");
            
            if (car2Img1 == null)car2Img1 = Image.createImage("/carphoto/car2_1.png");
            if (car2Img2 == null)car2Img2 = Image.createImage("/carphoto/car2_2.png");
            if (car2Img3 == null)car2Img3 = Image.createImage("/carphoto/car2_3.png");
            if (car2Img4 == null)car2Img4 = Image.createImage("/carphoto/car2_4.png");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        carX = carX + shakeOffset;

        // 根据侧向滑移量动态决定转向等级
        int steerLevel = CarRacingGame.clamp(slideAmount / (SLIDE_LIMIT / 2), -2, 2);
        int turnState = steerLevel;

        // 角度偏离不大时，转向等级减为一级
        if (steerLevel == -2 && angleOffset > -40) {
            turnState = -1;
        } else if (steerLevel == 2 && angleOffset < 40) {
            turnState = 1;
        }

        // ——————正前————————
        if (turnState == 0) {
            // Each image holds the poses side by side, and the clip with the x offset picks one:
            // -63 front, -24 left, -106 right.
            g.setClip(carX - 23, carY - 45, 42, 50);
            if(CarRacingGame.carPage==1&&CarRacingGame.colorPage==2){
                g.drawImage(car2Img2, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
                              
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 1) {
                g.drawImage(car2Img1, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            } else if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 3) {
                g.drawImage(car2Img3, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            } else if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 4) {
                g.drawImage(car2Img4, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            }else if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 1) {
                g.drawImage(car1Img1, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            } else if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 2) {
                g.drawImage(car1Img2, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            } else if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 3) {
                g.drawImage(car1Img3, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            } else if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 4) {
                g.drawImage(car1Img4, carX - 63, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
        }
        // ——————向左————————
        else if (turnState < 0) {
            g.setClip(carX - 25, carY - 45, 42, 50);
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 1) {
                g.drawImage(car2Img1, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 2) {
                g.drawImage(car2Img2, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 3) {
                g.drawImage(car2Img3, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 4) {
                g.drawImage(car2Img4, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 1) {
                g.drawImage(car1Img1, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 2) {
                g.drawImage(car1Img2, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 3) {
                g.drawImage(car1Img3, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 4) {
                g.drawImage(car1Img4, carX - 24, carY - 45, Graphics.TOP | Graphics.LEFT);
            }

        }
        // ——————向右————————
        else{

            g.setClip(carX - 25, carY - 45, 42, 50);
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 1) {
                g.drawImage(car2Img1, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 2) {
                g.drawImage(car2Img2, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 3) {
                g.drawImage(car2Img3, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 1 && CarRacingGame.colorPage == 4) {
                g.drawImage(car2Img4, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 1) {
                g.drawImage(car1Img1, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 2) {
                g.drawImage(car1Img2, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 3) {
                g.drawImage(car1Img3, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
            if (CarRacingGame.carPage == 2 && CarRacingGame.colorPage == 4) {
                g.drawImage(car1Img4, carX - 106, carY - 45, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(carX - 18, carY - 65, 40, 40);

        // 绘制完成后重置裁剪区域
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Draws this car at its projected position on the road.
     */
    public final void drawOnRoad(final Graphics g)
    {
        if (!visible)
            return;

        short[] edge = RaceScene.getRoadEdge(lapPos, lateralPos / 30);
       
        if (edge == null)
            return;
       
        // blendLevel 0 to 255 picks the frame. For example, blendLevel 0 with 8 frames gives frame
        // 7.
        int frame = (256 - RaceScene.blendLevel - 1)
                    * sprites.getFrameCount() / 256;
        int cx = RaceScene.curveOffset;
        int cy = edge[2] + (sprites.frameHeight(frame) >> 1);

        // Pick the frame based on whether this car is ahead of the player
        if (trackPos > RaceScene.player.trackPos)
        {
            // Cars ahead of the player use the next frame when one exists.
            if (frame + 1 < sprites.getFrameCount())
                frame++;
        }
        sprites.drawFrameBottom(g, frame, cx, cy);
    }

    // Input flags: 1 left, 2 right, 4 accelerate, 8 brake, 0x10 leave the refuel stop early
    public int inputFlags;

    public static Image car1Img3;

    public static Image car1Img4;

    public static Image car1Img2;

    public static Image car2Img1;

    public static Image car2Img2;

    public static Image car2Img3;

    public static Image car2Img4;

    public static Image car1Img1;

    /**
     * Starts and advances the refuel stop sequence.
     * Returns the input flags it forces, or -1 when no stop is running.
     */
    private final int updateRefuelStop(final int dt)
    {
        // Trigger the stop near the end of the lap when fuel is low
        if (segment >= RaceScene.segmentCount - 12 - 1
                && segment <= RaceScene.segmentCount - 2 - 1
                && finishPlace < 0
                && stopPhase == 0
                && !stoppedThisLap
                && controlMode == 0
                && fuel < fuelThreshold
                && lapCount < RaceScene.raceLaps - 1)
        {
            // The delay is 1000 plus 0 to 2047.
            if (triggerTimer == 0)
                triggerTimer = 1000 + (CarRacingGame.nextRandom() & 0x7FF);
        }

        // Countdown trigger timer
        if (triggerTimer > 0)
        {
            triggerTimer -= dt;
            if (triggerTimer <= 0)
            {
                stopPhase = 1;
                triggerTimer = 0;
            }
        }

        if (stopPhase != 0)
        {
            int forcedFlags = 0;
            switch (stopPhase)
            {
            case 1:
                // Pull over to the side
                final int target = 7680;
                // Computer cars hold right and accelerate (flags 6) until they reach 7680, while
                // the player car is placed at once.
                if (lateralPos < target && controlMode == 0)
                {
                    forcedFlags = 6;
                    break;
                }
                lateralPos = target;
                stoppedThisLap = true;
                stopPhase = 2;
                // For example, refuelTime 7 gives a stop of 7000.
                phaseTimer = refuelTime * 1000;
                speed = 0;
                heading = segAngle << 4;
                targetHeading = segAngle;
                lateralPos = 6144;
                sideSlide = 0;
                slideAmount = 0;
                if (controlMode == 1)
                {
                    RaceScene.horizonOffset = 80 * 800;
                    RaceScene.setCompact(true);
                }
                break;

            case 2:
                // Refuelling
                phaseTimer -= dt;
                // Each update adds 1000 fuel. The stop ends on a full tank, on timeout, or for the
                // player on flag 0x10 once a quarter of the stop has passed.
                fuel = fuel + 1000;
                if (fuel >= 100000
                        || (phaseTimer < refuelTime * 750
                                && controlMode != 0
                                && (inputFlags & 0x10) != 0)
                        || phaseTimer < 0)
                {
                    phaseTimer = 0;
                    stopPhase = 3;
                    // Rejoining lasts 1250 with left and accelerate forced (flags 5).
                    phaseTimer = 1250;
                    if (controlMode == 1)
                        RaceScene.resetView();
                }
                break;

            case 3:
                // Rejoin the race
                forcedFlags = 5;
                phaseTimer -= dt;
                if (phaseTimer < 0)
                    stopPhase = 0;
                break;

            default:
                break;
            }
            return forcedFlags;
        }
        return -1;
    }
}
