/*
 * Simulates and draws a top-down race of up to four racers on an 8-pixel tile map. startRound
 * walks the road tiles once to build a closed centreline with edge points, then rates and places
 * the racers; loadStage stages 6 and 7 need the racerCount and carNumbers it sets, and paint needs
 * their sprites and the stage-1 gate image. Each tick runs a pre-start meter while tickCount is
 * negative, then timers, particles, collisions, updateRacer for every racer, placings and camera
 * scrolling, ending the race through game.endRace. updateRacer moves cars in 1/256-pixel units and
 * locates each in a path segment to measure distance and laps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceView
{

    /**
     * Owner that supplies the screen size, input flags, random numbers, images, text drawing and
     * the endRace callback used throughout.
     */
    private Game        game;

    private int         screenWidth;

    private int          screenHeight;

    public static final char emptyCharArray[] = new char[8];

    /**
     * Per-frame horizontal offset for the spray point; entry frame[racer] is multiplied by 400 in
     * updateRacer, and its 37 slots cover frame values 0 to 36.
     */
    private static final short frameSprayOffset[] = new short[37];

    /**
     * Start index into the palette arrays at three entries per palette, so palette index 2 starts
     * at entry 6.
     */
    private int         paletteBase;

    /**
     * Colour groups for the strip band in paint; a value of -1 inside a group ends its colour
     * cycle early. alternatePalette replaces this one in mode 3.
     */
    private static final int palette[] = new int[48];

    private static final int alternatePalette[] = new int[48];

    /**
     * World pixel positions of the two gate images: entries 0 and 1 for the first, 2 and 3 for the
     * second, shifted right by 56 in phases 2 and 3.
     */
    private static final int gatePositions[] = new int[4];

    /**
     * Racer slot of the player as passed to startRound, forced to 0 in the single-racer modes 0,
     * 1, 7, 8 and 9; humanIndex is copied from it.
     */
    private int         playerIndex;

    /**
     * Race mode from startRound: modes 0, 1, 7, 8 and 9 run with no opponents, 7 and 8 end on
     * their own timers in tick, and 3 switches the strip palette.
     */
    private int          mode;

    private int         startX;

    /**
     * True from startRound until the meter first passes goThreshold, so the early-end check in
     * tick runs at most once per round.
     */
    private boolean     running;

    /**
     * Selects the track resource; startRound fixes level and phase at 1, and phase 2 would widen
     * the track edges from 90 to 100 pixels.
     */
    private int         phase;

    private int         level;

    /**
     * Laps are counted from 1, so a racer finishes when its lap count would rise past this value.
     */
    private int         maxLaps;

    private int          resetCount;

    private int         gearOffset;

    private int         speedScaleA;

    private int         speedScaleB;

    private Sprite      carSprites[];

    private Sprite      numberSprites[];

    private Sprite      labelSprites[];

    private Image      startGate;

    /**
     * Four shades for the dust particles, set per level in startRound; emitParticles picks among
     * them at random.
     */
    private int          colorA;

    private int          colorB;

    private int          colorC;

    private int          colorD;

    /**
     * Size of the particle ring buffer; the parallel particle arrays below have this length, and
     * positions use 1/256-pixel units.
     */
    private int particleCount;

    private int particleColors[];

    private int particleX[];

    private int particleY[];

    private int particleDX[];

    private int particleDY[];

    private int particleLife[];

    /**
     * Next particle slot to overwrite; it wraps to 0, so once 400 particles exist the oldest one
     * is replaced.
     */
    private int         particleHead;

    /**
     * Start direction 0 to 3 read from the track data; it picks the tile that stands in for the
     * start tile 13, the grid axis, the AI heading on tile 13 and the bump rule there.
     */
    private int          startDirection;

    private int         flashTimer;

    /**
     * Set when the race ends for any reason; tick then stops normal simulation and reports the
     * result through game.endRace.
     */
    private boolean     raceOver;

    private boolean      playerWon;

    /**
     * Set when the player drives into a fence tile with a heading more than 100 units below the
     * fence angle.
     */
    private boolean     hitFence;

    /**
     * Ticks since raceOver was set; racers keep moving only during the first 49 of them.
     */
    private int          finishTimer;

    private int       maxOpponents;

    private Arena track;

    /**
     * Ticks left to show the lap banner, set to 40 when the player completes a lap and counted
     * down in tick.
     */
    private int         bannerTimer;

    private int         totalMinutes;

    private int         totalSeconds;

    /**
     * Tick counters that roll over at 23 into seconds, so these 'tenths' run 0 to 22 per second;
     * the lap set is reset at each player lap.
     */
    private int         totalTenths;

    private int          lapMinutes;

    private int         lapSeconds;

    private int         lapTenths;

    /**
     * Best player lap, where -1 means no lap has been completed yet.
     */
    private int         bestMinutes;

    private int         bestSeconds;

    private int         bestTenths;

    private Image      levelImage;

    /**
     * Frame counter: startRound sets -37, the meter phase holds it at -36, the go signal sets 0,
     * and after that it counts race ticks.
     */
    private int         tickCount;

    /**
     * Current stage of the pre-start meter; even stages raise progress and odd stages lower it
     * until startStageLimit, after which it grows once per tick while progress is above
     * stageThreshold.
     */
    private int         startStage;

    private int         startStageLimit;

    /**
     * Meter value in percent of the screen height; racing starts once it reaches goThreshold.
     */
    private int         progress;

    /**
     * Meter gain per tick after the scripted stages, 1 to 3, lower with higher upgrades[2].
     */
    private int         progressStep;

    private int         goThreshold;

    private int         stageThreshold;

    /**
     * Meter value at which the current scripted stage ends.
     */
    private int         nextStageAt;

    /**
     * Number of path segments; the path arrays hold pathCount plus 1 points with the last equal to
     * the first, so pathCount can be at most 127.
     */
    private int         pathCount;

    /**
     * Direction tile (54 to 61) of each path segment, taken from the tile under the walk when the
     * tile changed.
     */
    private int tileTypes[];

    private int pathX[];

    private int pathY[];

    /**
     * Segment length in pixels; the lengths sum to trackLength, and a racer's distance adds the
     * lengths of all earlier segments.
     */
    private int          segmentLength[];

    /**
     * When true, the two right-edge points of the segment are taken in swapped order for the
     * point-in-quad test in updateRacer.
     */
    private boolean      segmentFlip[];

    /**
     * Edge points on either side of each path point, in pixels, which bound each segment's quad.
     */
    private int          leftEdgeX[];

    private int          leftEdgeY[];

    private int          rightEdgeX[];

    private int          rightEdgeY[];

    /**
     * Number of speed streaks drawn around the player while its turboTimer is positive.
     */
    private final int    streakCount;

    private int          streakY[];

    private int          streakX[];

    private int          streakLength[];

    /**
     * Car positions in 1/256 pixels; shifting right by 8 gives pixels and by 11 gives tile
     * coordinates.
     */
    private int          carX[];

    private int          carY[];

    /**
     * Second point that moves on its own during a spin and at which the label and number sprites
     * are drawn; it follows the car while spinTime is -1.
     */
    private int          spinX[];

    private int          spinY[];

    /**
     * Push from collisions, cleared and rebuilt every tick and added to each movement in
     * updateRacer.
     */
    private int          pushX[];

    private int          pushY[];

    /**
     * Sprite frame chosen by pickFrame or the spin animation; frames 24 and 25 also change speed
     * and spray handling.
     */
    private int          frame[];

    /**
     * -1 while driving normally, 0 to 19 while spinning out, then -32 counting up to -1, during
     * which paint blinks the car.
     */
    private int          spinTime[];

    /**
     * Segment the car was last found in; the next segment search starts there.
     */
    private int          lastSegment[];

    /**
     * Speed in fixed point: each tick moves sin times speed shifted right by 8, in 1/256 pixels.
     */
    private int          speed[];

    private int          accel[];

    private int          maxSpeed[];

    /**
     * Heading in 1024 units per full turn, converted to degrees by multiplying by 360 and shifting
     * right by 10, so 256 is 90 degrees.
     */
    private int          heading[];

    private int          spinHeading[];

    /**
     * Largest heading change per tick at full speed.
     */
    private int          turnRate[];

    /**
     * Distance ahead, in 1/256 pixels, at which an AI racer samples the tile it steers by: 2048
     * plus 4096 times rating/100.
     */
    private int          probeLength[];

    /**
     * Scratch arrays that paint fills with racer indices and their y positions to sort the draw
     * order.
     */
    private int          drawOrder[];

    private int          drawKey[];

    /**
     * Pixels travelled along the path in the current lap: earlier segment lengths plus the offset
     * within the current segment.
     */
    private int          trackDistance[];

    private int          lapCount[];

    /**
     * Closest centreline point to the car, in pixels, used for frame choice and the camera jump
     * after a spin.
     */
    private int          targetX[];

    private int          targetY[];

    /**
     * Position across the current segment on a 0 to 256 scale, used to cap speed on frames 24 and
     * 25.
     */
    private int          segmentFraction[];

    /**
     * False for racers not in the race; they are skipped by updates, collisions and drawing.
     */
    private boolean      racing[];

    /**
     * 0-based race position of each racer, recomputed each tick for racers still running.
     */
    private int placings[];

    /**
     * The racer's rating, which lengthens the AI probe and widens its probe angle.
     */
    private int          speedPercent[];

    /**
     * While positive the car shows sprite frame 18 in place of 0 or 4; it counts down only on
     * ticks with throttle.
     */
    private int          boostTimer[];

    /**
     * Sprite frame, 3 or 7, shown in place of frames 0 or 4; cleared once the racer throttles.
     */
    private int          emotes[];

    /**
     * Ticks of turbo left; while positive the car accelerates by four times its accel up to 5/4 of
     * its top speed.
     */
    private int        turboTimer[];

    /**
     * 0 while racing; set to 1 when a racer completes its last lap and then counted up on each
     * update.
     */
    public int          finished[];

    /**
     * True while the car is in a 55 or 59 segment, which lifts the speed cap on frames 24 and 25
     * past fraction 70.
     */
    private boolean      onBanking[];

    /**
     * Marks racers at fault: hazard tiles and the first crash flag racers, and lapping clears all
     * flags and flags the lapped racer; passed to game.endRace.
     */
    private boolean      flagged[];

    /**
     * Per racer and segment, whether the racer entered that segment since its last pass through
     * the line; a lap counts only when all were seen.
     */
    private boolean      sectorSeen[][];

    /**
     * Number per racer used, plus one, to build its number sprite and marker image names.
     */
    private int          carNumbers[];

    /**
     * Mode 8 counter, started when the player reaches the middle segment; the round ends 50 ticks
     * later.
     */
    private int       holdTimer;

    private int           racerCount;

    /**
     * Racers actually in the race, shown as the field size in the placing text.
     */
    private int         activeCount;

    /**
     * Margins in pixels beyond the screen within which cars still collide; half of each also
     * offsets sprites and the camera target.
     */
    private int             cullX;

    private int          cullY;

    /**
     * Sum of all segment lengths in pixels.
     */
    private int         trackLength;

    private int       humanIndex;

    private Image      marker;

    /**
     * Fixes array sizes for 400 particles, 128 path points and 4 racers; startRound fills them,
     * and racerCount is at most maxOpponents 3 plus 1.
     */
    public RaceView(Game owner)
    {
        game = owner;
        screenWidth = game.width;
        screenHeight = game.height;
        particleCount = 400;
        particleColors = new int[particleCount];
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        particleDX = new int[particleCount];
        particleDY = new int[particleCount];
        particleLife = new int[particleCount];
        tileTypes = new int[128];
        segmentLength = new int[128];
        pathX = new int[128];
        pathY = new int[128];
        segmentFlip = new boolean[128];
        leftEdgeX = new int[128];
        leftEdgeY = new int[128];
        rightEdgeX = new int[128];
        rightEdgeY = new int[128];
        streakCount = 15;
        streakY = new int[streakCount];
        streakX = new int[streakCount];
        streakLength = new int[streakCount];
        carX = new int[4];
        carY = new int[4];
        spinX = new int[4];
        spinY = new int[4];
        pushX = new int[4];
        pushY = new int[4];
        frame = new int[4];
        spinTime = new int[4];
        lastSegment = new int[4];
        speed = new int[4];
        accel = new int[4];
        maxSpeed = new int[4];
        probeLength = new int[4];
        heading = new int[4];
        spinHeading = new int[4];
        turnRate = new int[4];
        drawOrder = new int[4];
        drawKey = new int[4];
        trackDistance = new int[4];
        lapCount = new int[4];
        finished = new int[4];
        targetX = new int[4];
        targetY = new int[4];
        segmentFraction = new int[4];
        onBanking = new boolean[4];
        flagged = new boolean[4];
        turboTimer = new int[4];
        racing = new boolean[4];
        placings = new int[4];
        speedPercent = new int[4];
        boostTimer = new int[4];
        emotes = new int[4];
    }

    /**
     * Drops references to the car, label and number sprites, marker, level image and track;
     * startGate is kept. paint and tick use track, so a new startRound and loadStage must follow
     * before they run again.
     */
    public final void releaseImages()
    {
        if (carSprites != null)
            carSprites = null;
        if (numberSprites != null)
            numberSprites = null;
        if (labelSprites != null)
            labelSprites = null;
        if (marker != null)
            marker = null;
        if (levelImage != null)
            levelImage = null;
        if (track != null)
            track = null;
    }

    /**
     * Loads one step of resources: stage 1 the gate image, stage 6 one car sheet, one label sheet
     * and a number sheet per racer, stage 7 the marker for the player; other stages do nothing.
     * Stages 6 and 7 read racerCount and carNumbers, so they must follow startRound.
     */
    public final void loadStage(int stage)
    {
        switch (stage)
        {
        case 0:
        default:
            break;

        case 1:
            startGate = game.loadImage("SMACHINE");
            break;

        case 6:
            carSprites = new Sprite[1];
            numberSprites = new Sprite[racerCount];
            labelSprites = new Sprite[1];
            int index = 0;
            String imageName;
            for(; index < 1; index++)
            {
                carSprites[0] = new Sprite(game);
                carSprites[0].setSheet("", game.loadAltImage("", ""));
                imageName = "";
                labelSprites[0] = new Sprite(game);
                labelSprites[0].setSheet("", game.loadAltImage("", imageName));
            }

            index = 0;
            do
            {
                if(index >= racerCount)
                    break;
                // Image name built from the racer's number plus one, the same rule stage 7 uses
                // for the marker.
                imageName = (new StringBuffer()).append("").append(carNumbers[index] + 1).toString();
                numberSprites[index] = new Sprite(game);
                numberSprites[index].setSheet("", game.loadAltImage("", imageName));
                index++;
            } while(true);
            break;

        case 7:
            for(int racer = 0; racer < racerCount; racer++)
                if(racer == playerIndex)
                    marker = game.loadImage((new StringBuffer()).append("").append(carNumbers[racer] + 1).toString());

            break;

        case 2:
        case 3:
        case 4:
        case 5:
        {
            break;
        }
        }
    }

    /**
     * Starts a race: adjusts opponent ratings for difficulty, loads the level image and track,
     * builds the path and edges, derives car stats and grid positions, and places the camera. The
     * ratings array is changed in place. Call before loadStage stages 6 and 7.
     */
    public final void startRound(int raceMode, int paletteIndex, int player, int wear[], int upgrades[], int riderNumbers[], int unusedValues[], int ratings[], boolean unusedFlag,
            boolean inRace[], boolean shifted[])
    {
        running = true;
        paletteBase = paletteIndex * 3;
        // Opponent ratings change by (difficulty - 3) tenths, with a further 5% cut at difficulty
        // 5; e.g. rating 60 at difficulty 5 gains 12 - 3 = 9 to 69, and at difficulty 1 loses 12
        // to 48.
        for(int racer = 0; racer < ratings.length; racer++)
            if(racer != player)
                ratings[racer] += (game.difficultyLevel - 3) * ratings[racer] / 10 - (game.difficultyLevel != 5 ? 0 : (5 * ratings[racer]) / 100);

        resetCount = 0;
        gearOffset = 0;
        speedScaleA = 256;
        speedScaleB = 256;
        maxOpponents = 3;
        maxLaps = 4;
        mode = raceMode;
        playerIndex = player;
        // These modes run the player alone in slot 0 with no opponents.
        switch (mode)
        {
        case 0:
        case 1:
        case 7:
        case 8:
        case 9:
            playerIndex = 0;
            maxOpponents = 0;
            break;
        }
        holdTimer = 0;
        level = 1;
        phase = 1;
        particleHead = 0;
        // Clears every particle slot so none is live until emitParticles writes it.
        for(int particle = 0; particle < particleCount; particle++)
        {
            particleColors[particle] = colorA;
            particleLife[particle] = 0;
            particleX[particle] = -1;
            particleY[particle] = -1;
            particleDX[particle] = -1;
            particleDY[particle] = -1;
        }

        levelImage = game.loadAltImage("", (new StringBuffer()).append("").append(level).toString());
        track = new Arena(game, (new StringBuffer()).append("").append(phase).toString(), screenWidth, screenHeight,
                levelImage);
        // The level picks the four particle shades; level is set to 1 just above.
        if (level != 2)
        {
            colorA = 0x2B1605;
            colorB = 0x3C291A;
            colorC = 0x564130;
            colorD = 0x271305;
        } else
        {
            colorA = 0x161616;
            colorB = 0x292929;
            colorC = 0x414141;
            colorD = 0x050505;
        }
        // -37 puts tick into the meter phase; its first call raises it to -36, where it waits for
        // the start.
        tickCount = -37;
        startStage = 0;
        // + binds tighter than &, so 5 plus a random value has its low bit cleared and then 1
        // added, making the limit odd; e.g. 5 + 3 = 8 stays 8 and gives 9. An odd limit makes the
        // last scripted stage an even, rising one.
        startStageLimit = (5 + game.random(5) & 0xfe) + 1;
        progress = 0;
        goThreshold = 70;
        stageThreshold = 90;
        progressStep = 2;
        // The first rising stage ends 10 plus a random amount below goThreshold.
        nextStageAt = goThreshold - 10 - game.random(10);
        racerCount = maxOpponents + 1;
        carNumbers = riderNumbers;
        // Track data: start x and y in pixels, start direction and grid spacing, read in this
        // order.
        DataReader data = game.openResource((new StringBuffer()).append("").append(phase).append("").toString());
        startX = data.readShort();
        int startY = data.readShort();
        startDirection = data.readByte();
        int gridSpacing = data.readByte();
        // Tile that stands in for the start tile 13, the road direction tile matching each start
        // direction.
        int defaultTile = 0;
        if (startDirection == 0)
            defaultTile = 58;
        if (startDirection == 1)
            defaultTile = 54;
        if (startDirection == 2)
            defaultTile = 60;
        if (startDirection == 3)
            defaultTile = 56;
        pathCount = 0;
        int startTileX = startX >> 3;
        int startTileY = startY >> 3;
        int tileX = startTileX;
        int tileY = startTileY;
        // Path points are the centres of 8-pixel tiles: tile 10 gives pixel 84.
        pathX[pathCount] = (startTileX << 3) + 4;
        pathY[pathCount] = (startTileY << 3) + 4;
        // follow the road tiles around the track until the start tile is reached again
        for(int step = 0; step < 4096; step++)
        {
            // Reads the 3 by 3 neighbourhood around the walk position.
            int tileUpLeft = track.tileAt(tileX - 1, tileY - 1);
            int tileLeft = track.tileAt(tileX - 1, tileY);
            int tileDownLeft = track.tileAt(tileX - 1, tileY + 1);
            int tileUp = track.tileAt(tileX, tileY - 1);
            int tileHere = track.tileAt(tileX, tileY);
            int tileDown = track.tileAt(tileX, tileY + 1);
            int tileUpRight = track.tileAt(tileX + 1, tileY - 1);
            int tileRight = track.tileAt(tileX + 1, tileY);
            int tileDownRight = track.tileAt(tileX + 1, tileY + 1);
            if (tileHere == 13)
                tileHere = defaultTile;
            int prevTileX = tileX;
            int prevTileY = tileY;
            // Until step 3 neighbouring start tiles keep the value 13, below 54, so the walk
            // cannot turn straight back onto the start tile.
            if (step > 2)
            {
                if (tileLeft == 13)
                    tileLeft = defaultTile;
                if (tileUp == 13)
                    tileUp = defaultTile;
                if (tileDown == 13)
                    tileDown = defaultTile;
                if (tileRight == 13)
                    tileRight = defaultTile;
            }
            // Neighbours are tried clockwise starting on the right; a neighbour qualifies if it is
            // a road direction tile (54 or above) and the current tile is not one of the three
            // direction tiles excluded for that move. Only the first match moves; with none the
            // walk stays put and the step is used up.
            if (tileRight >= 54 && tileHere != 57 && tileHere != 58 && tileHere != 59)
                tileX++;
            else
            if (tileDownRight >= 54 && tileHere != 58 && tileHere != 59 && tileHere != 60)
            {
                tileX++;
                tileY++;
            } else
            if (tileDown >= 54 && tileHere != 59 && tileHere != 60 && tileHere != 61)
                tileY++;
            else
            if (tileDownLeft >= 54 && tileHere != 60 && tileHere != 61 && tileHere != 54)
            {
                tileX--;
                tileY++;
            } else
            if (tileLeft >= 54 && tileHere != 61 && tileHere != 54 && tileHere != 55)
                tileX--;
            else
            if (tileUpLeft >= 54 && tileHere != 54 && tileHere != 55 && tileHere != 56)
            {
                tileX--;
                tileY--;
            } else
            if (tileUp >= 54 && tileHere != 57 && tileHere != 56 && tileHere != 55)
                tileY--;
            else
            if (tileUpRight >= 54 && tileHere != 58 && tileHere != 57 && tileHere != 56)
            {
                tileX++;
                tileY--;
            }
            int nextTile;
            // When the tile under the new position differs, the current tile closes a segment;
            // axis tiles (54, 56, 58, 60) start the next point at the new tile's centre, diagonal
            // ones at the previous tile's centre.
            if ((nextTile = track.tileAt(tileX, tileY)) != tileHere)
            {
                tileTypes[pathCount] = tileHere;
                pathCount++;
                if (nextTile == 54 || nextTile == 58 || nextTile == 60 || nextTile == 56)
                {
                    pathX[pathCount] = (tileX << 3) + 4;
                    pathY[pathCount] = (tileY << 3) + 4;
                } else
                {
                    pathX[pathCount] = (prevTileX << 3) + 4;
                    pathY[pathCount] = (prevTileY << 3) + 4;
                }
            }
            // Back on the start tile the closing point copies point 0, so the path is a closed
            // loop of pathCount segments.
            if (tileX == startTileX && tileY == startTileY)
            {
                pathX[pathCount] = pathX[0];
                pathY[pathCount] = pathY[0];
                break;
            }
        }

        // Half-width share per segment normal, in pixels; the diagonal share is scaled by 181/256,
        // so 90 gives 63 and 100 gives 70.
        int edgeOffset = 90;
        if (phase == 2)
            edgeOffset = 100;
        trackLength = 0;
        int diagonalOffset = (edgeOffset * 181) / 256;
        // Each point's edge offset sums the normal of the segment before it and the one after it,
        // so a straight interior point on tile 54 gets (0, -180) and a turn from 54 to 56 gets
        // (90, -90).
        for(int point = 0; point <= pathCount; point++)
        {
            int edgeDX = 0;
            int edgeDY = 0;
            if (point != 0)
                switch (tileTypes[point - 1])
                {
                default:
                    break;

                case 54:
                    edgeDY = -edgeOffset;
                    break;

                case 55:
                    edgeDX = diagonalOffset;
                    edgeDY = -diagonalOffset;
                    break;

                case 56:
                    edgeDX = edgeOffset;
                    break;

                case 59:
                    edgeDX = -diagonalOffset;
                    edgeDY = diagonalOffset;
                    break;

                case 57:
                    edgeDX = diagonalOffset;
                    edgeDY = diagonalOffset;
                    break;

                case 60:
                    edgeDX = -edgeOffset;
                    break;

                case 58:
                    edgeDY = edgeOffset;
                    break;

                case 61:
                    edgeDX = -diagonalOffset;
                    edgeDY = -diagonalOffset;
                    break;
                }
            if (point != pathCount)
            {
                int dx = pathX[point + 1] - pathX[point];
                int dy = pathY[point + 1] - pathY[point];
                int length;
                // Axis-aligned segments take the exact coordinate difference in place of
                // Game.sqrt; e.g. dx 0 and dy -24 give 24.
                if ((length = dx * dx + dy * dy) != 0)
                    length = Game.sqrt(length);
                if (dx == 0)
                    if (dy > 0)
                        length = dy;
                    else
                        length = -dy;
                if (dy == 0)
                    if (dx > 0)
                        length = dx;
                    else
                        length = -dx;
                segmentLength[point] = length;
                trackLength += length;
                switch (tileTypes[point])
                {
                case 54:
                    edgeDY -= edgeOffset;
                    break;

                case 55:
                    edgeDX += diagonalOffset;
                    edgeDY -= diagonalOffset;
                    break;

                case 56:
                    edgeDX += edgeOffset;
                    break;

                case 57:
                    edgeDX += diagonalOffset;
                    edgeDY += diagonalOffset;
                    break;

                case 58:
                    edgeDY += edgeOffset;
                    break;

                case 59:
                    edgeDX -= diagonalOffset;
                    edgeDY += diagonalOffset;
                    break;

                case 60:
                    edgeDX -= edgeOffset;
                    break;

                case 61:
                    edgeDX -= diagonalOffset;
                    edgeDY -= diagonalOffset;
                    break;
                }
            }
            // The first and last points have only one normal, so it is lengthened by the diagonal
            // share: 90 becomes 153 on an axis segment.
            if (point == 0 || point == pathCount)
                if (edgeDX == 0)
                {
                    if (edgeDY < 0)
                        edgeDY -= diagonalOffset;
                    else
                        edgeDY += diagonalOffset;
                } else
                if (edgeDY == 0)
                    if (edgeDX < 0)
                        edgeDX -= diagonalOffset;
                    else
                        edgeDX += diagonalOffset;
            // The two edges mirror the same offset around the path point.
            leftEdgeX[point] = pathX[point] + edgeDX;
            leftEdgeY[point] = pathY[point] + edgeDY;
            rightEdgeX[point] = pathX[point] - edgeDX;
            rightEdgeY[point] = pathY[point] - edgeDY;
        }

        // For each segment, sideTest checks whether the diagonals next-right to left and right to
        // next-left separate each other's end points; segmentFlip records when they do not,
        // meaning the quad in the order updateRacer uses would cross itself.
        for(int segment = 0; segment < pathCount; segment++)
        {
            int nextRightX = rightEdgeX[segment + 1];
            int nextRightY = rightEdgeY[segment + 1];
            int rightX = rightEdgeX[segment];
            int rightY = rightEdgeY[segment];
            int leftX = leftEdgeX[segment];
            int leftY = leftEdgeY[segment];
            int nextLeftX = leftEdgeX[segment + 1];
            int nextLeftY = leftEdgeY[segment + 1];
            // the edge quad is flipped unless its two diagonals cross
            if (sideTest(nextRightX, nextRightY, leftX, leftY, rightX, rightY) != sideTest(nextRightX, nextRightY, leftX, leftY, nextLeftX, nextLeftY) && sideTest(rightX, rightY, nextLeftX, nextLeftY, nextRightX, nextRightY) != sideTest(rightX, rightY, nextLeftX, nextLeftY, leftX, leftY))
                segmentFlip[segment] = false;
            else
                segmentFlip[segment] = true;
        }

        cullX = 65;
        cullY = 45;
        flashTimer = 0;
        totalMinutes = 0;
        totalSeconds = 0;
        totalTenths = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapTenths = 0;
        bestMinutes = -1;
        bestSeconds = -1;
        bestTenths = -1;
        raceOver = false;
        playerWon = false;
        hitFence = false;
        finishTimer = 0;
        humanIndex = playerIndex;
        // The grid starts 1.5 spacings out along the start axis and 10 pixels to the right;
        // directions 1 and 3 negate the spacing so later slots step back the opposite way.
        int offset = (gridSpacing * 3) >> 1;
        int gridX = startX;
        int gridY = startY;
        gridX += 10;
        if (startDirection <= 1)
        {
            if (startDirection == 0)
            {
                gridY += offset;
            } else
            {
                gridY -= offset;
                gridSpacing = -gridSpacing;
            }
        } else
        if (startDirection == 2)
            gridX += offset;
        else
        {
            gridX -= offset;
            gridSpacing = -gridSpacing;
        }
        // A lone racer is moved to the grid slot of its player index; e.g. player 2 steps back two
        // spacings.
        if (racerCount == 1)
        {
            for(int slot = player; slot > 0; slot--)
            {
                if (startDirection <= 1)
                    gridY -= gridSpacing;
                else
                    gridX -= gridSpacing;
            }
        }
        // Reallocated per round because its size depends on racerCount and pathCount.
        sectorSeen = new boolean[racerCount][pathCount];
        activeCount = racerCount;
        gridY -= 15;
        for(int racer = 0; racer < racerCount; racer++)
        {
            turboTimer[racer] = 0;
            speedPercent[racer] = ratings[racer];
            for(int segment = 0; segment < pathCount; segment++)
                sectorSeen[racer][segment] = false;

            speed[racer] = 0;
            boostTimer[racer] = 0;
            emotes[racer] = 0;
            // All three stats start from the rating; only the player's are changed by wear and
            // upgrades and clamped to 0..100.
            int accelStat = ratings[racer];
            int speedStat = ratings[racer];
            int turnStat = ratings[racer];
            if(racer == humanIndex)
            {
                // Turning loses wear[3]/10, wear[4]/20 and wear[1]/10 and gains 3, 7 and 7 points
                // per level of upgrades 3, 4 and 1.
                if((turnStat = turnStat - wear[3] / 10 + upgrades[3] * 3 - wear[4] / 20 + upgrades[4] * 7 - wear[1] / 10 + upgrades[1] * 7) < 0)
                    turnStat = 0;
                if(turnStat > 100)
                    turnStat = 100;
                if((speedStat += upgrades[0] * 11) < 0)
                    speedStat = 0;
                if(speedStat > 100)
                    speedStat = 100;
                if((accelStat = accelStat + upgrades[4] * 13 - wear[4] / 10) < 0)
                    accelStat = 0;
                if(accelStat > 100)
                    accelStat = 100;
                // More of upgrades[2] means fewer meter points per tick: 0 gives 3, 2 or more
                // gives 1.
                progressStep = 3 - upgrades[2];
                if(progressStep < 1)
                    progressStep = 1;
                if(progressStep > 3)
                    progressStep = 3;
            }
            // With both scales at 256, accelStat 50 gives accel 6 + 1280/256 = 11 and speedStat 50
            // gives maxSpeed 1344 + 128*544/256 = 1616, before the 140% step below makes them 15
            // and 2262.
            int scaledAccel = 0 + (speedScaleA * accelStat) / 100;
            int scaledSpeed = 0 + (speedScaleB * speedStat) / 100;
            accel[racer] = 6 + (scaledAccel * 10) / speedScaleA;
            maxSpeed[racer] = 1344 + (scaledSpeed * 544) / speedScaleB;
            probeLength[racer] = 2048 + (4096 * ratings[racer]) / 100;
            // turnStat adds at most 1 for the player: 59 gives 7, while 60 to 100 give 8.
            turnRate[racer] = 7 + (turnStat * 2) / 120;
            // Opponents get a random turn rate from 9 upward, a rolling start speed, and accel and
            // turn rate raised by half; e.g. turn rate 9 becomes 13.
            if(racer != humanIndex)
            {
                turnRate[racer] = 9 + game.random(5);
                // e.g. maxSpeed 1616 and rating 50 give 404 + 202 = 606, so the start speed is 303
                // plus random(454).
                int startSpeed = (maxSpeed[racer] >> 2) + ((maxSpeed[racer] >> 2) * ratings[racer]) / 100;
                speed[racer] = (startSpeed >> 1) + game.random((startSpeed * 3) >> 2);
                accel[racer] = (90 * accel[racer]) / 60;
                turnRate[racer] = (90 * turnRate[racer]) / 60;
            }
            accel[racer] = (accel[racer] * 140) / 100;
            maxSpeed[racer] = (maxSpeed[racer] * 140) / 100;
            // Player wear cuts accel by wear[1]/4 percent and top speed by wear[0]/2 percent,
            // never below 20%; e.g. wear[1] 40 leaves 90%, so accel 15 becomes 13.
            if(racer == humanIndex)
            {
                int accelFactor;
                if((accelFactor = 100 - wear[1] / 4) < 20)
                    accelFactor = 20;
                accel[racer] = (accel[racer] * accelFactor) / 100;
                int topSpeedFactor;
                if((topSpeedFactor = 100 - wear[0] / 2) < 20)
                    topSpeedFactor = 20;
                maxSpeed[racer] = (maxSpeed[racer] * topSpeedFactor) / 100;
            }
            frame[racer] = 0;
            // All racers start facing 768, three quarters of a turn.
            heading[racer] = 768;
            racing[racer] = true;
            // Racers not in the race still get a slot and stats but are left out of activeCount.
            if(!inRace[racer])
            {
                racing[racer] = false;
                activeCount--;
            }
            // Shifted racers start 100 pixels further right; y gets a random jitter of up to 10
            // pixels before the shift into 1/256 units.
            if(shifted[racer])
                carX[racer] = gridX + 100 << 8;
            else
                carX[racer] = gridX << 8;
            carY[racer] = (gridY - 4) + game.random(10) << 8;
            // Targets start at path point 0 and lapCount at 1.
            targetX[racer] = pathX[0];
            targetY[racer] = pathY[0];
            flagged[racer] = false;
            spinTime[racer] = -1;
            pushX[racer] = 0;
            pushY[racer] = 0;
            lastSegment[racer] = 0;
            lapCount[racer] = 1;
            finished[racer] = 0;
            trackDistance[racer] = 0;
            if(startDirection <= 1)
                gridY -= gridSpacing;
            else
                gridX -= gridSpacing;
        }
        // Every racer starts in last place until the first placing pass in tick.
        for(int racer = 0; racer < racerCount; racer++)
            placings[racer] = activeCount - 1;

        bannerTimer = 0;
        int size = screenWidth;
        if(size < screenHeight)
            size = screenHeight;
        // Streaks start at random spots in a square as large as the longer screen side, with
        // length size/16 plus up to as much again.
        for(int m = 0; m < streakCount; m++)
        {
            int len = size >> 4;
            streakLength[m] = len + game.random(len);
            streakX[m] = game.random(size);
            streakY[m] = game.random(size);
        }

        // Centres the camera on the start x and on the player's y, lowered by half of cullY.
        track.scrollTo(startX - (screenWidth >> 1), (carY[humanIndex] >> 8) - (screenHeight >> 1) + (cullY >> 1));
    }

    /**
     * Advances one racer one tick and returns false only while it is spinning out. Spinning moves
     * the car and spin point apart and decays speed; otherwise it gathers steering, throttle and
     * brake from input or AI, updates speed, moves in sub-steps against fence and hazard tiles,
     * then finds the segment holding the car to update distance, laps and the sprite frame. Racers
     * not racing return true at once.
     */
    private boolean updateRacer(int racer)
    {
        if (!racing[racer])
            return true;
        // Spin-out: for spinTime 0 to 19 both the car and the spin point keep moving on their own
        // headings, and a hazard tile under either resets that heading to the tile's angle,
        // (tile-46)*45 degrees in heading units, plus 462 less a random amount.
        if (spinTime[racer] > -1)
        {
            if (spinTime[racer] < 20)
            {
                int angle = (heading[racer] * 360) >> 10;
                int sin = Game.sin(angle);
                int cos = Game.sin(angle - 90);
                int v = speed[racer];
                int dx = ((sin * v) >> 8) + pushX[racer];
                int dy = ((cos * v) >> 8) + pushY[racer];
                int tile;
                if ((tile = track.tileAt(carX[racer] >> 11, carY[racer] >> 11)) >= 46 && tile < 54)
                    heading[racer] = (((tile - 46) * 45 << 10) / 360 + (462 - game.random(80))) & 0x3ff;
                carX[racer] += dx;
                carY[racer] += dy;
                angle = (spinHeading[racer] * 360) >> 10;
                sin = Game.sin(angle);
                cos = Game.sin(angle - 90);
                dx = ((sin * v) >> 8) + pushX[racer];
                dy = ((cos * v) >> 8) + pushY[racer];
                if ((tile = track.tileAt(spinX[racer] >> 11, spinY[racer] >> 11)) >= 46 && tile < 54)
                    spinHeading[racer] = (((tile - 46) * 45 << 10) / 360 + (507 - game.random(20))) & 0x3ff;
                spinX[racer] += dx;
                spinY[racer] += dy;
                // Speed loses 1/32 per tick and drops to zero once below 32, where the decay
                // rounds to 0; e.g. 1000 becomes 969.
                if (speed[racer] > 0)
                {
                    int decay = speed[racer] >> 5;
                    speed[racer] -= decay;
                    if (decay == 0)
                        speed[racer] = 0;
                }
            }
            // On even ticks the spin frame advances 2, 6, 10, 14 and then holds 14; spinTime grows
            // by one, so the spin lasts about 40 ticks.
            if ((tickCount & 1) == 0)
            {
                if (spinTime[racer] >= 4)
                    frame[racer] = 14;
                else
                    frame[racer] = 2 + 4 * spinTime[racer];
                spinTime[racer]++;
                // At 20 a spinning racer that has not finished ends the race as a loss, then
                // enters the -32 blink period; the player's camera jumps to its centreline target
                // only while raceOver is still false.
                if (spinTime[racer] >= 20)
                {
                    if (finished[racer] == 0)
                    {
                        raceOver = true;
                        playerWon = false;
                    }
                    spinTime[racer] = -32;
                    frame[racer] = 14;
                    if (racer == humanIndex && !raceOver)
                        track.scrollTo(targetX[racer] - (screenWidth >> 1), targetY[racer] - (screenHeight >> 1));
                }
            }
            return false;
        }
        // After a spin the counter climbs back toward -1, the normal state.
        if (spinTime[racer] < -1)
            spinTime[racer]++;
        boolean bump = false;
        boolean throttle = true;
        // Movement below uses the speed from before this tick's change, so a change in speed takes
        // effect on the next tick.
        int speedCopy = speed[racer];
        boolean left;
        boolean right;
        boolean brake;
        // The player steers with either key set; throttle is on unless braking or before the start
        // (tickCount below 0). During turbo the down input is cleared and braking is ignored.
        if (racer == humanIndex)
        {
            if (tickCount < 0)
                throttle = false;
            left = game.leftPressed;
            right = game.rightPressed;
            if (!left && game.leftAltPressed)
                left = true;
            if (!right && game.rightAltPressed)
                right = true;
            if (turboTimer[racer] <= 0)
            {
                brake = game.downPressed;
                if (!brake && game.downAltPressed)
                    brake = true;
                if (brake)
                    throttle = false;
            } else
            {
                game.resetInput = true;
                game.downPressed = false;
                brake = false;
            }
        } else
        {
            // AI: aim 20 degrees to one side when the player is ahead on laps or distance, and 20
            // to the other side when not.
            int aimAngle = (heading[racer] * 360) >> 10;
            int humanLap = lapCount[humanIndex];
            int humanDistance = trackDistance[humanIndex];
            int ownLap = lapCount[racer];
            int ownDistance = trackDistance[racer];
            if (humanLap > ownLap || humanLap == ownLap && humanDistance > ownDistance)
            {
                aimAngle += 20;
            } else
            {
                aimAngle -= 20;
            }
            // probe the tile ahead of the car to pick the heading it should steer to
            int probeAngle = aimAngle + (20 * speedPercent[racer]) / 100;
            int sin = Game.sin(probeAngle);
            int cos = Game.sin(probeAngle - 90);
            // The probe also reaches further with rating: speedPercent 50 adds 10 degrees and 2560
            // units, so probeLength 4096 samples 6656 units, 26 pixels, ahead.
            int probe = probeLength[racer] + ((20 * speedPercent[racer]) / 100 << 8);
            int tile = track.tileAt(carX[racer] + ((sin * probe) >> 8) >> 11, carY[racer] + ((cos * probe) >> 8) >> 11);
            int current = heading[racer];
            int wanted = current;
            // Each group of seven tile ids shares one of eight headings 128 apart, e.g. 1, 14, 22,
            // 30, 38, 46 and 54 all mean 256; the start tile 13 uses the start direction, and
            // unlisted tiles keep the current heading.
            switch (tile)
            {
            default:
                break;

            case 1:
            case 14:
            case 22:
            case 30:
            case 38:
            case 46:
            case 54:
                wanted = 256;
                break;

            case 2:
            case 15:
            case 23:
            case 31:
            case 39:
            case 47:
            case 55:
                wanted = 384;
                break;

            case 3:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
                wanted = 512;
                break;

            case 4:
            case 17:
            case 25:
            case 33:
            case 41:
            case 49:
            case 57:
                wanted = 640;
                break;

            case 5:
            case 18:
            case 26:
            case 34:
            case 42:
            case 50:
            case 58:
                wanted = 768;
                break;

            case 6:
            case 19:
            case 27:
            case 35:
            case 43:
            case 51:
            case 59:
                wanted = 896;
                break;

            case 7:
            case 20:
            case 28:
            case 36:
            case 44:
            case 52:
            case 60:
                wanted = 0;
                break;

            case 8:
            case 21:
            case 29:
            case 37:
            case 45:
            case 53:
            case 61:
                wanted = 128;
                break;

            case 13:
                if (startDirection == 0)
                {
                    wanted = 768;
                    break;
                }
                if (startDirection == 1)
                {
                    wanted = 256;
                    break;
                }
                if (startDirection == 2)
                {
                    wanted = 0;
                } else
                {
                    wanted = 512;
                }
                break;
            }
            left = false;
            right = false;
            throttle = false;
            brake = false;
            // Steer toward the wanted heading the short way round: a gap under 512 turns against
            // its sign and a larger one turns with it, so 1000 toward 0 turns right and wraps
            // through 1024. Gaps of 15 or less count as on course.
            int diff = current - wanted;
            int absDiff = diff;
            if (diff < 0)
                absDiff = -absDiff;
            if (absDiff > 15)
            {
                if (absDiff < 512)
                {
                    if (diff > 0)
                        left = true;
                    else
                        right = true;
                } else
                {
                    if (diff < 0)
                        left = true;
                    else
                        right = true;
                }
                // Throttle when within 128, brake only when the gap exceeds 256, and always
                // throttle below speed 256.
                if (absDiff < 128)
                    throttle = true;
                else
                if (absDiff >= 192 && absDiff > 256)
                    brake = true;
                if (speed[racer] < 256)
                    throttle = true;
            } else
            {
                throttle = true;
            }
        }
        // Turning above 80% of top speed forces braking; e.g. top speed 2262 allows 1809.
        if ((left || right) && speed[racer] > (maxSpeed[racer] * 80) / 100)
        {
            throttle = false;
            brake = true;
        }
        // Finished racers stop steering and start braking after 50 more ticks.
        if (finished[racer] > 0)
        {
            left = right = false;
            finished[racer]++;
            if (finished[racer] > 50)
            {
                throttle = false;
                brake = true;
            }
        }
        // The turn step scales with speed/maxSpeed but is at least half the turn rate: rate 8
        // turns 4 per tick at half speed and up to 8 at full speed.
        if ((left || right) && speed[racer] > 0)
        {
            int turnStep = (turnRate[racer] * speed[racer]) / maxSpeed[racer];
            int minTurnStep;
            if((minTurnStep = turnRate[racer] / 2) < 1)
                minTurnStep = 1;
            if (turnStep < minTurnStep)
                turnStep = minTurnStep;
            if (left)
                heading[racer] -= turnStep;
            if (right)
                heading[racer] += turnStep;
            heading[racer] &= 0x3ff;
        }
        // boostTimer counts down only on ticks with throttle.
        if (throttle && boostTimer[racer] > 0)
            boostTimer[racer]--;
        // Turbo: the player always gains four times accel, while opponents without throttle only
        // slow when braking; speed is capped at 5/4 of maxSpeed.
        if (turboTimer[racer] > 0)
        {
            if (!throttle && racer != humanIndex)
            {
                if(brake)
                    speed[racer] -= accel[racer] << 1;
            } else
            {
                speed[racer] += accel[racer] << 2;
            }
            if (speed[racer] > (maxSpeed[racer] * 5) / 4)
                speed[racer] = (maxSpeed[racer] * 5) / 4;
        } else
        {
            // Frames 24 and 25 pull speed toward a cap of 50% plus 60/256 of segmentFraction, at
            // most 90%, by a quarter of accel per tick; e.g. fraction 128 gives 80%. On banking
            // segments past fraction 70 the cap is full speed.
            if (frame[racer] == 24 || frame[racer] == 25)
            {
                int limitPercent = 50 + (segmentFraction[racer] * 60) / 256;
                if (limitPercent > 90)
                    limitPercent = 90;
                int limitSpeed = (maxSpeed[racer] * limitPercent) / 100;
                if (onBanking[racer] && segmentFraction[racer] > 70)
                    limitSpeed = maxSpeed[racer];
                if (speed[racer] > limitSpeed)
                {
                    speed[racer] -= accel[racer] >> 2;
                    if (speed[racer] < limitSpeed)
                        speed[racer] = limitSpeed;
                } else
                {
                    speed[racer] += accel[racer] >> 2;
                    if (speed[racer] > limitSpeed)
                        speed[racer] = limitSpeed;
                }
            } else
            if (throttle)
            {
                speed[racer] += accel[racer];
            } else
            if (brake)
            {
                speed[racer] -= accel[racer] << 1;
            }
            int topSpeed = maxSpeed[racer];
            // Opponents are held to 6/8 of top speed for the first 200 race ticks.
            if (racer != humanIndex && tickCount < 200)
                topSpeed = (topSpeed * 6) >> 3;
            if (speed[racer] > topSpeed)
                speed[racer] = topSpeed;
        }
        if (speed[racer] < 0)
            speed[racer] = 0;
        // The car moves if it had speed at the start of the tick or is being pushed.
        if (speedCopy > 0 || pushX[racer] != 0 || pushY[racer] != 0)
        {
            int direction = heading[racer];
            int angle = (direction * 360) >> 10;
            int sin = Game.sin(angle);
            int cos = Game.sin(angle - 90);
            int posX = carX[racer];
            int posY = carY[racer];
            int velX = (sin * speedCopy) >> 8;
            int velY = (cos * speedCopy) >> 8;
            // Frames 24 and 25 spray sideways at a fixed 12288 in place of the heading-based
            // velocity.
            if (frame[racer] == 24)
            {
                velX = 12288;
                velY = 0;
            } else
            if (frame[racer] == 25)
            {
                velX = -12288;
                velY = 0;
            }
            // Spray starts from the frame's offset point; four calls emit 12 particles moving
            // against the car at 1, 1, 2 and 3 times its velocity.
            posX += frameSprayOffset[frame[racer]] * 400;
            posY += 10;
            emitParticles(posX, posY, -velX, -velY);
            emitParticles(posX, posY, -velX, -velY);
            emitParticles(posX, posY, -velX << 1, -velY << 1);
            emitParticles(posX, posY, -velX * 3, -velY * 3);
            int moveX = ((sin * speedCopy) >> 8) + pushX[racer];
            int moveY = ((cos * speedCopy) >> 8) + pushY[racer];
            // The tile under the spray point decides whether the car faces against the road: each
            // direction group bumps for headings in roughly the half turn opposite its own, e.g.
            // group 58 (768) bumps below 512. A bump makes the segment search start one segment
            // back.
            switch (track.tileAt(posX >> 11, posY >> 11))
            {
            case 1:
            case 14:
            case 22:
            case 30:
            case 54:
                if (direction > 512)
                    bump = true;
                break;

            case 2:
            case 15:
            case 23:
            case 31:
            case 55:
                if (direction < 128 || direction > 640)
                    bump = true;
                break;

            case 3:
            case 16:
            case 24:
            case 32:
            case 56:
                if (direction < 256 || direction > 768)
                    bump = true;
                break;

            case 4:
            case 17:
            case 25:
            case 33:
            case 57:
                if (direction < 384 || direction > 896)
                    bump = true;
                break;

            case 5:
            case 18:
            case 26:
            case 34:
            case 58:
                if (direction < 512)
                    bump = true;
                break;

            case 6:
            case 19:
            case 27:
            case 35:
            case 59:
                if (direction < 640 && direction > 128)
                    bump = true;
                break;

            case 7:
            case 20:
            case 28:
            case 36:
            case 60:
                if (direction < 768 && direction > 256)
                    bump = true;
                break;

            case 8:
            case 21:
            case 29:
            case 37:
            case 61:
                if (direction < 896 && direction > 384)
                    bump = true;
                break;

            case 13:
                if (startDirection == 0 && direction < 512)
                    bump = true;
                if (startDirection == 1 && direction > 512)
                    bump = true;
                if (startDirection == 2 && direction > 256 && direction < 768)
                    bump = true;
                if (startDirection == 3 && (direction < 256 || direction > 768))
                    bump = true;
                break;
            }
            // Components are shifted down by 4 before squaring and the root shifted back up,
            // keeping the sum of squares 256 times smaller; e.g. (4800, 3600) gives 300*300 +
            // 225*225, root 375, then 6000.
            int coarseX = moveX >> 4;
            int coarseY = moveY >> 4;
            int moveLength = Game.sqrt(coarseX * coarseX + coarseY * coarseY) << 4;
            int remaining = moveLength;
            // move in steps of at most 1792 so that wall and slope tiles are not skipped
            while (remaining > 0)
            {
                int step = remaining;
                if (remaining > 1792)
                    step = 1792;
                // Each step is the move scaled by step/moveLength; e.g. moveLength 4000 moves
                // 1792, 1792 and 416, with remaining going 2208, 416 and then below zero.
                int stepX = (moveX * step) / moveLength;
                int stepY = (moveY * step) / moveLength;
                remaining -= 1792;
                int curX = carX[racer];
                int curY = carY[racer];
                // The tile is checked at the position before the step is applied.
                int tile = track.tileAt(curX >> 11, curY >> 11);
                // Fence tiles 38 to 45 have an angle of (tile-38)*45 degrees plus 5 units, and a
                // lower heading is raised to it; e.g. tile 40 gives 256 + 5 = 261. A player turned
                // by more than 100 units this way loses the race with hitFence set.
                if (tile >= 38 && tile < 46)
                {
                    int wallHeading = ((tile - 38) * 45 << 10) / 360;
                    wallHeading += 5;
                    if (finished[racer] == 0 && heading[racer] < wallHeading)
                    {
                        if (racer == humanIndex && wallHeading - heading[racer] > 100)
                        {
                            raceOver = true;
                            playerWon = false;
                            hitFence = true;
                        }
                        heading[racer] = wallHeading;
                    }
                } else
                if (tile >= 46 && tile < 54)
                {
                    // Hazard tiles start a spin and flag the racer unless it has finished or the
                    // race is over, and halve speed on each sub-step; above half of maxSpeed a
                    // further maxSpeed/16 is taken off.
                    if (tile >= 46 && tile <= 53)
                    {
                        if (finished[racer] == 0 && !raceOver)
                        {
                            spinTime[racer] = 0;
                            flagged[racer] = true;
                        }
                        speed[racer] = speed[racer] >> 1;
                    }
                    int slowLimit;
                    if ((slowLimit = maxSpeed[racer] / 2) < 1)
                        slowLimit = 1;
                    if (speed[racer] > slowLimit)
                    {
                        int slowStep;
                        if ((slowStep = maxSpeed[racer] >> 4) < 1)
                            slowStep = 1;
                        speed[racer] -= slowStep;
                    }
                }
                posX = curX + stepX;
                posY = curY + stepY;
                carX[racer] = posX;
                carY[racer] = posY;
            }
            // The segment lookup works in whole pixels.
            int cx = posX >> 8;
            int cy = posY >> 8;
            int segment = lastSegment[racer];
            if (bump)
                segment--;
            if (segment < 0)
                segment = 0;
            // find the track segment whose edge quad contains the car
            for(int tried = 0; tried < pathCount; tried++)
            {
                int ax;
                int ay;
                int bx;
                int by;
                // The quad runs from the two right points, ordered by segmentFlip, to left and
                // next-left; side0 to side3 are cross products of each edge with the car position,
                // and the car is inside when all four share the sign of a non-zero side0. Each
                // segment is tried once, wrapping past the last.
                if (!segmentFlip[segment])
                {
                    ax = rightEdgeX[segment + 1];
                    ay = rightEdgeY[segment + 1];
                    bx = rightEdgeX[segment];
                    by = rightEdgeY[segment];
                } else
                {
                    ax = rightEdgeX[segment];
                    ay = rightEdgeY[segment];
                    bx = rightEdgeX[segment + 1];
                    by = rightEdgeY[segment + 1];
                }
                int leftax = leftEdgeX[segment];
                int leftay = leftEdgeY[segment];
                int leftbx = leftEdgeX[segment + 1];
                int leftby = leftEdgeY[segment + 1];
                int side0 = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
                int side1 = (leftax - bx) * (cy - by) - (leftay - by) * (cx - bx);
                int side2 = (leftbx - leftax) * (cy - leftay) - (leftby - leftay) * (cx - leftax);
                int side3 = (ax - leftbx) * (cy - leftby) - (ay - leftby) * (cx - leftbx);
                if ((side1 >= 0 && side0 > 0 || side1 < 0 && side0 < 0)
                        && (side2 >= 0 && side0 > 0 || side2 < 0 && side0 < 0)
                        && (side3 >= 0 && side0 > 0 || side3 < 0 && side0 < 0))
                {
                    int rightBX = rightEdgeX[segment + 1];
                    int rightBY = rightEdgeY[segment + 1];
                    int rightAX = rightEdgeX[segment];
                    int rightAY = rightEdgeY[segment];
                    // Distance is the sum of all earlier segment lengths plus the offset along
                    // this one.
                    int distance = 0;
                    for(int n = 0; n < segment; n++)
                        distance += segmentLength[n];

                    int type = tileTypes[segment];
                    onBanking[racer] = false;
                    // Segments running along x (54, 58): the fraction across comes from y between
                    // the far edge points, e.g. right y 100, left y 280 and car y 145 give
                    // 45*256/180 = 64; x is then placed between the edge lines at that fraction to
                    // put the target on the centreline.
                    if (type == 58 || type == 54)
                    {
                        int frac;
                        if ((frac = ((cy - rightBY) << 8) / (leftby - rightBY)) == 54)
                            segmentFraction[racer] = frac;
                        else
                            segmentFraction[racer] = 256 - frac;
                        int endAt = rightBX + (((leftbx - rightBX) * frac) >> 8);
                        int startAt = rightAX + (((leftax - rightAX) * frac) >> 8);
                        int t;
                        // t is the car's position between the two edge lines on a 0 to 256 scale,
                        // and the target moves that far from this path point toward the next; a
                        // zero span leaves t at 0.
                        if ((t = endAt - startAt) != 0)
                            t = ((cx - startAt) << 8) / t;
                        int along = pathX[segment] + (((pathX[segment + 1] - pathX[segment]) * t) >> 8);
                        targetX[racer] = along;
                        targetY[racer] = pathY[segment];
                        int d;
                        if ((d = pathX[segment] - along) > 0)
                            distance += d;
                        else
                            distance -= d;
                    } else
                    if (type == 60 || type == 56)
                    {
                        int frac;
                        if ((frac = ((cx - rightBX) << 8) / (leftbx - rightBX)) == 60)
                            segmentFraction[racer] = frac;
                        else
                            segmentFraction[racer] = 256 - frac;
                        int endAt = rightBY + (((leftby - rightBY) * frac) >> 8);
                        int startAt = rightAY + (((leftay - rightAY) * frac) >> 8);
                        int t;
                        if ((t = endAt - startAt) != 0)
                            t = ((cy - startAt) << 8) / t;
                        // Segments running along y (56, 60) do the same with x and y swapped.
                        int along = pathY[segment] + (((pathY[segment + 1] - pathY[segment]) * t) >> 8);
                        targetX[racer] = pathX[segment];
                        targetY[racer] = along;
                        int d;
                        if ((d = along - pathY[segment]) > 0)
                            distance += d;
                        else
                            distance -= d;
                    } else
                    if (type == 57 || type == 61)
                    {
                        // diagonal segment: work in coordinates rotated by 45 degrees (181/256 ~ 1/sqrt(2))
                        int ux = rightAX - rightBX;
                        int uy = rightAY - rightBY;
                        int relLeftAX = leftax - rightBX;
                        int relLeftAY = leftay - rightBY;
                        int relLeftBX = leftbx - rightBX;
                        int relLeftBY = leftby - rightBY;
                        int relCarX = cx - rightBX;
                        int relCarY = cy - rightBY;
                        // Rotated axes: along is x minus y and across is x plus y, each scaled by
                        // 181/256 and measured from the next right edge point; the across
                        // fraction, along position and target then follow the axis case, and the
                        // target is rotated back.
                        int rightAlong = ((ux * 181) >> 8) - ((uy * 181) >> 8);
                        int lxr = (relLeftAX * 181) >> 8;
                        int lyr = (relLeftAY * 181) >> 8;
                        int leftAlong = lxr - lyr;
                        int leftAcross = lxr + lyr;
                        int leftEndAlong = ((relLeftBX * 181) >> 8) - ((relLeftBY * 181) >> 8);
                        int pxr = (relCarX * 181) >> 8;
                        int pyr = (relCarY * 181) >> 8;
                        int carAlong = pxr - pyr;
                        int carAcross = pxr + pyr;
                        int frac;
                        if ((frac = (carAcross << 8) / leftAcross) == 61)
                            segmentFraction[racer] = frac;
                        else
                            segmentFraction[racer] = 256 - frac;
                        int endAt = (leftEndAlong * frac) >> 8;
                        int startAt = rightAlong + (((leftAlong - rightAlong) * frac) >> 8);
                        int t;
                        if ((t = endAt - startAt) != 0)
                            t = ((carAlong - startAt) << 8) / t;
                        int mxr = ((pathX[segment] - rightBX) * 181) >> 8;
                        int myr = ((pathY[segment] - rightBY) * 181) >> 8;
                        int midAlong = mxr - myr;
                        int midAcross = mxr + myr;
                        int offsetAlong = (((((pathX[segment + 1] - rightBX) * 181) >> 8)
                                - (((pathY[segment + 1] - rightBY) * 181) >> 8)) - midAlong) * t >> 8;
                        int along = offsetAlong + midAlong;
                        int ar = (along * 181) >> 8;
                        int cr = (midAcross * 181) >> 8;
                        targetX[racer] = (ar + cr) + rightBX;
                        targetY[racer] = (-ar + cr) + rightBY;
                        if (offsetAlong > 0)
                            distance += offsetAlong;
                        else
                            distance -= offsetAlong;
                    } else
                    if (type == 59 || type == 55)
                    {
                        // The other diagonal pair uses along = x plus y and across = y minus x,
                        // and marks the car as on banking for the speed cap on frames 24 and 25.
                        onBanking[racer] = true;
                        int ux = rightAX - rightBX;
                        int uy = rightAY - rightBY;
                        int relLeftAX = leftax - rightBX;
                        int relLeftAY = leftay - rightBY;
                        int relLeftBX = leftbx - rightBX;
                        int relLeftBY = leftby - rightBY;
                        int relCarX = cx - rightBX;
                        int relCarY = cy - rightBY;
                        int rightAlong = ((ux * 181) >> 8) + ((uy * 181) >> 8);
                        int lxr = (relLeftAX * 181) >> 8;
                        int lyr = (relLeftAY * 181) >> 8;
                        int leftAlong = lxr + lyr;
                        int leftAcross = -lxr + lyr;
                        int leftEndAlong = ((relLeftBX * 181) >> 8) + ((relLeftBY * 181) >> 8);
                        int pxr = (relCarX * 181) >> 8;
                        int pyr = (relCarY * 181) >> 8;
                        int carAlong = pxr + pyr;
                        int carAcross = -pxr + pyr;
                        int frac;
                        if ((frac = (carAcross << 8) / leftAcross) == 55)
                            segmentFraction[racer] = frac;
                        else
                            segmentFraction[racer] = 256 - frac;
                        int endAt = (leftEndAlong * frac) >> 8;
                        int startAt = rightAlong + (((leftAlong - rightAlong) * frac) >> 8);
                        int t;
                        if ((t = endAt - startAt) != 0)
                            t = ((carAlong - startAt) << 8) / t;
                        int mxr = ((pathX[segment] - rightBX) * 181) >> 8;
                        int myr = ((pathY[segment] - rightBY) * 181) >> 8;
                        int midAlong = mxr + myr;
                        int midAcross = -mxr + myr;
                        int offsetAlong = (((((pathX[segment + 1] - rightBX) * 181) >> 8)
                                + (((pathY[segment + 1] - rightBY) * 181) >> 8)) - midAlong) * t >> 8;
                        int along = offsetAlong + midAlong;
                        int ar = (along * 181) >> 8;
                        int cr = (midAcross * 181) >> 8;
                        targetX[racer] = (ar - cr) + rightBX;
                        targetY[racer] = (ar + cr) + rightBY;
                        if (offsetAlong > 0)
                            distance += offsetAlong;
                        else
                            distance -= offsetAlong;
                    }
                    trackDistance[racer] = distance;
                    // Entering a new segment marks both it and the one left as seen; passing from
                    // the last segment to 0 checks and clears all marks, and a lap counts only if
                    // every segment was seen, so a lap needs a pass through each segment.
                    if (lastSegment[racer] != segment)
                    {
                        sectorSeen[racer][segment] = true;
                        sectorSeen[racer][lastSegment[racer]] = true;
                        if (segment == 0 && lastSegment[racer] == pathCount - 1)
                        {
                            boolean allSeen = true;
                            for(int sector = 0; sector < pathCount; sector++)
                            {
                                if (!sectorSeen[racer][sector])
                                    allSeen = false;
                                sectorSeen[racer][sector] = false;
                            }

                            if (allSeen)
                            {
                                lapCount[racer]++;
                                if (racer == humanIndex)
                                {
                                    bannerTimer = 40;
                                    boolean newBest = false;
                                    // The lap is a new best if it is shorter compared by minutes,
                                    // then seconds, then tick count; e.g. best 1:05 tick 10 loses
                                    // to lap 1:04 tick 20 on seconds. The first lap always becomes
                                    // best.
                                    if (bestTenths != -1)
                                    {
                                        if (bestMinutes >= lapMinutes)
                                        {
                                            if (bestMinutes != lapMinutes)
                                                newBest = true;
                                            else
                                            if (bestSeconds >= lapSeconds)
                                            {
                                                if (bestSeconds != lapSeconds)
                                                    newBest = true;
                                                else
                                                if (bestTenths > lapTenths)
                                                    newBest = true;
                                            }
                                        }
                                    } else
                                    {
                                        newBest = true;
                                    }
                                    if (newBest)
                                    {
                                        bestTenths = lapTenths;
                                        bestSeconds = lapSeconds;
                                        bestMinutes = lapMinutes;
                                    }
                                    lapTenths = 0;
                                    lapSeconds = 0;
                                    lapMinutes = 0;
                                    // Past maxLaps the player's count is held at maxLaps and the
                                    // race ends as a win.
                                    if (lapCount[racer] > maxLaps)
                                    {
                                        lapCount[racer] = maxLaps;
                                        finished[racer] = 1;
                                        raceOver = true;
                                        playerWon = true;
                                    }
                                } else
                                if (lapCount[racer] > maxLaps)
                                    finished[racer] = 1;
                            }
                        }
                    }
                    lastSegment[racer] = segment;
                    break;
                }
                segment++;
                if (segment >= pathCount)
                    segment = 0;
            }
        }
        // The sprite frame comes from the tile under the centreline target, converted from pixels
        // to tiles; pickFrame reads a neighbouring tile chosen by the road direction, and only
        // road tiles and the start tile change the frame.
        int tx = targetX[racer] >> 3;
        int ty = targetY[racer] >> 3;
        switch (track.tileAt(tx, ty))
        {
        default:
            break;

        case 13:
            if (track.tileAt(tx + 1, ty) >= 54)
            {
                frame[racer] = pickFrame(racer, tx + 1, ty + 1, false, heading[racer]);
            } else
            {
                frame[racer] = pickFrame(racer, tx + 1, ty, false, heading[racer]);
            }
            break;

        case 54:
        case 58:
            frame[racer] = pickFrame(racer, tx, ty + 1, left, heading[racer]);
            break;

        case 55:
        case 56:
        case 57:
            frame[racer] = pickFrame(racer, tx + 1, ty, left, heading[racer]);
            break;

        case 59:
        case 60:
        case 61:
            frame[racer] = pickFrame(racer, tx - 1, ty, left, heading[racer]);
            break;
        }
        // Throttling clears any start emote.
        if (throttle)
            emotes[racer] = 0;
        // While not spinning, the spin point and heading shadow the car, so a spin starts from the
        // car's position.
        if (spinTime[racer] == -1)
        {
            spinX[racer] = carX[racer];
            spinY[racer] = carY[racer];
            spinHeading[racer] = heading[racer];
        }
        return true;
    }

    /**
     * Chooses a sprite frame from the neighbour tile, the current frame and the heading. Tiles 30
     * and up choose 25 and tiles 14 to 21 choose 24, unless the current frame is 1, 4 or 23 (0, 3
     * or 17 for 24) and the racer is not leaning, in which case the heading picks; tiles 22 to 29
     * and 1 to 13 pick 1 or 0. Opponents always count as leaning.
     */
    private int pickFrame(int racer, int tileX, int tileY, boolean leaning, int direction)
    {
        int tile = track.tileAt(tileX, tileY);
        int result = 0;
        int current = frame[racer];
        if (racer != humanIndex)
            leaning = true;
        if (tile >= 30)
        {
            if (current != 1 && current != 4 && current != 23 || leaning)
            {
                result = 25;
            } else
            {
                // Within 20 units either side of 256 the frame is 1; below 236 it is 5 and above
                // 276 it is 30.
                if (direction < 236)
                {
                    result = 5;
                } else
                if (direction > 276)
                {
                    result = 30;
                } else
                {
                    result = 1;
                }
            }
        } else
        if (tile >= 22)
        {
            if (tile == 22)
            {
                if (direction < 236)
                {
                    result = 5;
                } else
                if (direction > 276)
                {
                    result = 30;
                } else
                {
                    result = 1;
                }
            } else
            {
                result = 1;
            }
        } else
        if (tile >= 14)
        {
            if (current != 0 && current != 3 && current != 17 || leaning)
            {
                result = 24;
            } else
            {
                // The same split around 768: 4 below 748, 22 above 788, otherwise 0.
                if (direction < 748)
                {
                    result = 4;
                } else
                if (direction > 788)
                {
                    result = 22;
                } else
                {
                    result = 0;
                }
            }
        } else
        if (tile >= 1)
            if (tile == 5)
            {
                if (direction < 748)
                {
                    result = 4;
                } else
                if (direction > 788)
                {
                    result = 22;
                } else
                {
                    result = 0;
                }
            } else
            {
                result = 0;
            }
        // Transitions step by 4 so the animation plays through: from frames of 24 or more, a
        // result of 0, 4 or 22 advances frames with (frame-1)&3 == 0 until past 32, then gives 0,
        // so 25 gives 29 and 29 gives 0; a result of 1, 5 or 30 advances frames divisible by 4
        // until past 36, then gives 1.
        if (result != 0 && result != 4 && result != 22 || (current - 1 & 3) != 0 || current < 24)
        {
            if (result != 1 && result != 5 && result != 30 || (current & 3) != 0 || current < 24)
            {
                // Moving into 24 steps a frame divisible by 4 up by 4 per call, 0, 4, 8 up to 24,
                // and jumps from 22 to 8; moving into 25 does the same from frames 1, 5, 9 and
                // jumps from 30 to 13.
                if (result == 24 && current != 24 && ((current & 3) == 0 || current == 22))
                {
                    if (current != 22)
                    {
                        result = current + 4;
                    } else
                    {
                        result = 8;
                    }
                } else
                if (result == 25 && current != 25 && ((current - 1 & 3) == 0 || current == 30))
                {
                    if (current != 30)
                    {
                        result = current + 4;
                    } else
                    {
                        result = 13;
                    }
                }
            } else
            if ((result = current + 4) > 36)
                result = 1;
        } else
        if ((result = current + 4) > 32)
            result = 0;
        return result;
    }

    /**
     * Advances the round one frame and returns false while the race continues. Negative tickCount
     * runs the meter; once progress reaches goThreshold it runs mode timers, race timers,
     * particles, collisions, racer updates, placings and scrolling in that order, and a set
     * raceOver is reported to game.endRace in the same call.
     */
    public final boolean tick()
    {
        tickCount++;
        if(tickCount < 0)
        {
            // Scripted stages: even stages climb by 2 per tick past nextStageAt, then set a target
            // 10 plus a random amount lower; odd stages fall by 2 to that target and then set a
            // new one 4 plus a random amount below goThreshold.
            if(startStage < startStageLimit)
            {
                if((startStage & 1) == 0)
                {
                    progress += 2;
                    if(progress > nextStageAt)
                    {
                        // When the first climb ends, each racer gets emote frame 7 or 3 with about
                        // even odds.
                        if(startStage == 0)
                        {
                            for(int racer = 0; racer < racerCount; racer++)
                                if(game.random(100) < 50)
                                    emotes[racer] = 7;
                                else
                                    emotes[racer] = 3;

                        }
                        startStage++;
                        nextStageAt -= 10 + game.random(10);
                        if(nextStageAt < 0)
                            nextStageAt = 0;
                    }
                } else
                {
                    progress -= 2;
                    if(progress < nextStageAt)
                    {
                        progress = nextStageAt;
                        nextStageAt = goThreshold - 4 - game.random(10);
                        startStage++;
                    }
                }
            } else
            {
                // After the scripted stages progress grows by progressStep per tick; above
                // stageThreshold startStage also advances each tick, which feeds the timeout check
                // below.
                progress += progressStep;
                if(progress > goThreshold && running)
                {
                    running = false;
                    // If the game asks for an end while running in a mode below 7, an opponent is
                    // picked: the loop visits racers in turn, counts down only on racing opponents
                    // and stops at the one where the count drops below 2, so the random start
                    // count decides which.
                    if(game.endRunning && mode < 7)
                    {
                        int racer = 0;
                        int steps = 10 + game.random(40);
                        while(steps > 0 && (racer == humanIndex || !racing[racer] || --steps >= 2))
                        {
                            racer++;
                            if(racer >= racerCount)
                                racer = 0;
                        }
                        game.endRace(racer, false, false, false, 0, 0, placings, flagged);
                        return true;
                    }
                }
                if(progress > stageThreshold)
                    startStage++;
            }
            // tickCount sits at -36 until the player presses select or startStage passes
            // startStageLimit plus 120 (20 in mode 7); setting -37 otherwise makes the next call
            // land here again.
            if(tickCount == -36)
            {
                int waitLimit = 120;
                if(mode == 7)
                    waitLimit = 20;
                if(game.selectAltPressed || game.selectPressed || startStage > startStageLimit + waitLimit)
                {
                    // A press while progress is at or below goThreshold ends the race for the
                    // player at once.
                    if(progress - 1 < goThreshold)
                    {
                        game.endRace(humanIndex, false, false, false, 0, 0, placings, flagged);
                        return true;
                    }
                    // A timeout in mode 7 ends with the racers listed from the player onward, e.g.
                    // player 2 gives 2, 3, 0, 1.
                    if(startStage > startStageLimit + waitLimit && mode == 7)
                    {
                        int order[] = new int[4];
                        for(int slot = 0; slot < 4; slot++)
                            order[slot] = (slot + playerIndex) % 4;

                        game.endRace(-1, false, false, false, 0, 0, order, flagged);
                        return false;
                    }
                    // Go: the race clock starts at 0, the player launches at half its top speed,
                    // and with about a 10% chance a random racer gets 35 ticks of boost frames.
                    tickCount = 0;
                    speed[humanIndex] = maxSpeed[humanIndex] >> 1;
                    if(game.random(100) < 10)
                        boostTimer[game.random(4)] = 35;
                } else
                {
                    tickCount = -37;
                }
            }
        }
        if(progress >= goThreshold)
        {
            if(bannerTimer > 0)
                bannerTimer--;
            // Modes 7 and 8 end the round on their own: mode 7 after 60 race ticks, mode 8 50
            // ticks after the player reaches segment pathCount/2, both with the order rotated to
            // start at the player.
            switch(mode)
            {
            case 7:
                if(tickCount > 60)
                {
                    int order[] = new int[4];
                    for(int slot = 0; slot < 4; slot++)
                        order[slot] = (slot + playerIndex) % 4;

                    game.endRace(-1, false, false, true, 0, 0, order, flagged);
                }
                break;

            case 8:
                if(holdTimer == 0)
                {
                    if(lastSegment[humanIndex] == pathCount / 2)
                        holdTimer = 1;
                } else
                {
                    holdTimer++;
                    if(holdTimer > 50)
                    {
                        int order[] = new int[4];
                        for(int slot = 0; slot < 4; slot++)
                            order[slot] = (slot + playerIndex) % 4;

                        game.endRace(-1, false, false, true, 0, 0, order, flagged);
                    }
                }
                break;
            }
            if(flashTimer > 0)
                flashTimer--;
            // While raceOver holds, turbo is cleared and racers keep moving only while finishTimer
            // is below 50; control then falls through to the endRace report at the bottom.
            if(raceOver)
            {
                finishTimer++;
                for(int racer = 0; racer < racerCount; racer++)
                    turboTimer[racer] = 0;

                if(finishTimer < 50)
                {
                    for(int racer = 0; racer < racerCount; racer++)
                        updateRacer(racer);

                }
                if(finishTimer > 125)
                    return true;
            } else
            {
                // Turbo streaks slide left by 4 plus speed/256 pixels per tick and respawn at the
                // far side of a square 5/4 of the longer screen side; entries with length -1 are
                // skipped.
                if(turboTimer[humanIndex] > 0)
                {
                    int size;
                    if((size = screenWidth) < screenHeight)
                        size = screenHeight;
                    int range = size + (size >> 2);
                    for(int streak = 0; streak < streakCount; streak++)
                    {
                        if(streakLength[streak] == -1)
                            continue;
                        streakX[streak] -= 4 + (speed[humanIndex] >> 8);
                        if(streakX[streak] >= 0)
                            continue;
                        int len = range >> 4;
                        streakLength[streak] = len + game.random(len);
                        streakX[streak] = range;
                        streakY[streak] = game.random(range);
                    }

                }
                // When a racer's turbo runs out, its speed drops to at most half of maxSpeed.
                for(int racer = 0; racer < racerCount; racer++)
                    if(turboTimer[racer] > 0)
                    {
                        turboTimer[racer]--;
                        if(turboTimer[racer] <= 0 && speed[racer] > maxSpeed[racer] >> 1)
                            speed[racer] = maxSpeed[racer] >> 1;
                    }

                // The race and lap clocks advance one count per tick and roll into a second every
                // 23 ticks.
                totalTenths++;
                if(totalTenths >= 23)
                {
                    totalTenths = 0;
                    totalSeconds++;
                    if(totalSeconds > 59)
                    {
                        totalSeconds = 0;
                        totalMinutes++;
                    }
                }
                lapTenths++;
                if(lapTenths >= 23)
                {
                    lapTenths = 0;
                    lapSeconds++;
                    if(lapSeconds > 59)
                    {
                        lapSeconds = 0;
                        lapMinutes++;
                    }
                }
                // Live particles move by their velocity and lose one life per tick; dead ones keep
                // their last values.
                for(int particle = 0; particle < particleCount; particle++)
                    if(particleLife[particle] > 0)
                    {
                        particleX[particle] += particleDX[particle];
                        particleY[particle] += particleDY[particle];
                        particleLife[particle]--;
                    }

                // Pushes are rebuilt from scratch each tick by the pair loop below.
                for(int racer = 0; racer < racerCount; racer++)
                {
                    pushX[racer] = 0;
                    pushY[racer] = 0;
                }

                // push apart, slow down or spin out racers that touch on screen
                for(int racer = 0; racer < racerCount; racer++)
                {
                    if(!racing[racer] || finished[racer] != 0)
                        continue;
                    int posX = carX[racer] >> 8;
                    int posY = carY[racer] >> 8;
                    int carHeading = heading[racer];
                    int carSpeed = speed[racer];
                    int screenX = posX - track.scrollX;
                    int screenY = posY - track.scrollY;
                    // Only pairs with both cars within cullX and cullY of the screen are tested,
                    // each pair once.
                    if(screenX > -cullX && screenY > -cullY && screenX < screenWidth + cullX && screenY < screenHeight + cullY)
                        for(int other = racer + 1; other < racerCount; other++)
                            if(racer != other && racing[other] && finished[other] == 0)
                            {
                                int otherX = carX[other] >> 8;
                                int otherY = carY[other] >> 8;
                                int otherScreenX = otherX - track.scrollX;
                                int otherScreenY = otherY - track.scrollY;
                                if(otherScreenX <= -cullX || otherScreenY <= -cullY || otherScreenX >= screenWidth + cullX || otherScreenY >= screenHeight + cullY)
                                    continue;
                                int dx = otherX - posX;
                                int dy = otherY - posY;
                                int distance = Game.sqrt(dx * dx + dy * dy);
                                int reach;
                                // Contact reach grows with race time, from 2 up to cullX (65)
                                // pixels, and contact also needs a vertical distance under cullY/2
                                // (22).
                                if((reach = tickCount) < 2)
                                    reach = 2;
                                if(reach > cullX)
                                    reach = cullX;
                                int absDY = dy;
                                if(dy < 0)
                                    absDY = -absDY;
                                if(distance > 0 && distance < reach && absDY < cullY >> 1)
                                {
                                    // Each car is pushed away along the unit vector between them,
                                    // scaled to 256; an other car already spinning takes no push.
                                    int pushDX = (dx << 8) / distance;
                                    int pushDY = (dy << 8) / distance;
                                    pushX[racer] -= pushDX;
                                    pushY[racer] -= pushDY;
                                    if(spinTime[other] == -1)
                                    {
                                        pushX[other] += pushDX;
                                        pushY[other] += pushDY;
                                    }
                                    // The heading difference wraps around the turn, e.g. 1000 and
                                    // 20 differ by 44.
                                    int headingDiff = carHeading - heading[other];
                                    if(headingDiff < 0)
                                        headingDiff = -headingDiff;
                                    if(headingDiff > 512)
                                        headingDiff = 1024 - headingDiff;
                                    int speedDiff = carSpeed - speed[other];
                                    if(speedDiff < 0)
                                        speedDiff = -speedDiff;
                                    // Close headings and speeds (60 and 768 or less) just push;
                                    // moderately close ones (200 and 1792) give the racer further
                                    // along 1% more speed and the other 1% less; anything else
                                    // after tick 30 is a crash.
                                    if(headingDiff <= 200 && speedDiff <= 1792)
                                    {
                                        if(headingDiff <= 60 && speedDiff <= 768)
                                            continue;
                                        if(trackDistance[racer] > trackDistance[other])
                                        {
                                            if(spinTime[other] == -1)
                                                speed[other] = (speed[other] * 99) / 100;
                                            speed[racer] = (speed[racer] * 101) / 100;
                                            continue;
                                        }
                                        speed[racer] = (speed[racer] * 99) / 100;
                                        if(spinTime[other] == -1)
                                            speed[other] = (speed[other] * 101) / 100;
                                        continue;
                                    }
                                    // A crash spins out each car not protected by the player's
                                    // turbo, turns it by up to 64 units and its spin point by up
                                    // to 100, and halves its speed; if no racer was flagged yet,
                                    // the cars involved are flagged.
                                    if(tickCount > 30)
                                    {
                                        boolean anyFlagged = false;
                                        for(int index = 0; index < racerCount; index++)
                                            if(flagged[index])
                                                anyFlagged = true;

                                        if(turboTimer[racer] <= 0 || racer != humanIndex)
                                        {
                                            if(spinTime[racer] == -1)
                                            {
                                                turboTimer[racer] = 0;
                                                spinTime[racer] = 0;
                                                heading[racer] += 64 - game.random(128);
                                                spinHeading[racer] += 100 - game.random(200);
                                                speed[racer] = speed[racer] >> 1;
                                            }
                                            if(!anyFlagged)
                                                flagged[racer] = true;
                                        }
                                        if(spinTime[other] == -1 && (turboTimer[other] <= 0 || other != humanIndex))
                                        {
                                            if(spinTime[other] == -1)
                                            {
                                                turboTimer[other] = 0;
                                                spinTime[other] = 0;
                                                heading[other] += 64 - game.random(128);
                                                spinHeading[other] += 100 - game.random(200);
                                                speed[other] = speed[other] >> 1;
                                            }
                                            if(!anyFlagged)
                                                flagged[other] = true;
                                        }
                                    }
                                }
                            }
                }

                // The player's position before the update drives the camera's look-ahead.
                int oldX = carX[humanIndex];
                int oldY = carY[humanIndex];
                boolean humanRiding = true;
                // humanRiding is false while the player spins, which freezes the camera.
                for(int racer = 0; racer < racerCount; racer++)
                    if(!updateRacer(racer) && racer == humanIndex)
                        humanRiding = false;

                if(!raceOver)
                {
                    // Place counts down from racerCount for each unfinished rival behind on laps
                    // or distance, or not racing while this racer is; finished racers keep their
                    // last placing.
                    for(int racer = 0; racer < racerCount; racer++)
                        if(finished[racer] == 0)
                        {
                            int place = racerCount;
                            int laps = lapCount[racer];
                            int distance = trackDistance[racer];
                            for(int other = 0; other < racerCount; other++)
                                if(other != racer && finished[other] == 0)
                                {
                                    if(lapCount[other] < laps)
                                        place--;
                                    else
                                    if(lapCount[other] == laps && trackDistance[other] < distance)
                                        place--;
                                    else
                                    if(!racing[other] && racing[racer])
                                        place--;
                                }

                            placings[racer] = place - 1;
                            // The leader gets 100 ticks of boost frames within 160 pixels of
                            // finishing the last lap or beyond it.
                            if(place == 1 && (laps >= maxLaps && distance > trackLength - 160 || laps > maxLaps))
                                boostTimer[racer] = 100;
                            // Any racer two laps ahead of another, or one lap ahead and more than
                            // 50 pixels further, ends the race as a loss with only the trailing
                            // racer flagged.
                            for(int other = 0; other < racerCount; other++)
                                if(racer != other && lapCount[racer] > lapCount[other] && racing[other] && racing[racer])
                                {
                                    boolean lapped = false;
                                    if(lapCount[racer] - 1 != lapCount[other] || trackDistance[racer] - 50 > trackDistance[other])
                                        lapped = true;
                                    if(lapped)
                                    {
                                        raceOver = true;
                                        playerWon = false;
                                        for(int index = 0; index < racerCount; index++)
                                            flagged[index] = false;

                                        flagged[other] = true;
                                    }
                                }

                        }

                }
                if(humanRiding)
                {
                    // The camera aims at the player's position plus 8 times this tick's movement
                    // and closes a quarter of the gap to the screen point offset by half the cull
                    // margins; e.g. a 40-pixel gap scrolls 10.
                    int leadX = oldX + (carX[humanIndex] - oldX << 3);
                    int leadY = oldY + (carY[humanIndex] - oldY << 3);
                    int focusX = leadX >> 8;
                    int focusY = leadY >> 8;
                    int scrollDX = focusX - (track.scrollX + (screenWidth >> 1) - (cullX >> 1));
                    int scrollDY = focusY - (track.scrollY + (screenHeight >> 1) - (cullY >> 1));
                    scrollDX >>= 2;
                    scrollDY >>= 2;
                    if(scrollDX != 0)
                    {
                        // scroll horizontally, redrawing each newly exposed tile column into the wrapping back buffer
                        Arena arena = track;
                        // Scrolls at most 8 pixels per step so at most one tile column is crossed
                        // each time; scrollX stays between 0 and mapWidth - viewWidth + 7.
                        int remaining = scrollDX;
                        if(remaining < 0)
                        {
                            int left = -remaining;
                            while(left > 0)
                            {
                                int oldColumn = arena.scrollX >> 3;
                                if(left > 8)
                                {
                                    left -= 8;
                                    arena.scrollX -= 8;
                                } else
                                {
                                    arena.scrollX -= left;
                                    left = 0;
                                }
                                if(arena.scrollX < 0)
                                    arena.scrollX = 0;
                                // Going left, the ring column moves back first, wrapping to
                                // viewWidth - 8, and the column now at the left edge is redrawn
                                // from tileMap down the whole view height, with rows wrapped past
                                // tileOffsetY.
                                if(oldColumn != arena.scrollX >> 3)
                                {
                                    arena.tileOffsetX -= 8;
                                    if(arena.tileOffsetX < 0)
                                        arena.tileOffsetX = arena.viewWidth - 8;
                                    int index = (arena.scrollX >> 3) + arena.tilesPerRow * (arena.scrollY >> 3);
                                    for(int y = 0; y < arena.viewHeight; y += 8)
                                    {
                                        short tile = arena.tileMap[index];
                                        int drawY;
                                        if((drawY = y + arena.tileOffsetY) >= arena.viewHeight)
                                            drawY -= arena.viewHeight;
                                        arena.backGraphics.setClip(arena.tileOffsetX, drawY, 8, 8);
                                        // Tile values hold the tile-sheet column in the low byte
                                        // and the row in the high byte, both times 8 pixels: (tile
                                        // >> 5) & 0x7f8 equals the high byte shifted left 3, so
                                        // 0x0203 draws sheet column 24, row 16.
                                        arena.backGraphics.drawImage(arena.tileImage, arena.tileOffsetX - ((tile & 0xff) << 3), drawY - (tile >> 5 & 0x7f8), arena.anchor);
                                        index += arena.tilesPerRow;
                                    }
                                }
                            }
                        } else
                        {
                            while(remaining > 0)
                            {
                                int oldColumn = arena.scrollX >> 3;
                                if(remaining > 8)
                                {
                                    remaining -= 8;
                                    arena.scrollX += 8;
                                } else
                                {
                                    arena.scrollX += remaining;
                                    remaining = 0;
                                }
                                if(arena.scrollX - (arena.mapWidth - arena.viewWidth + 7) > 0)
                                    arena.scrollX = arena.mapWidth - arena.viewWidth + 7;
                                // Going right, the column entering at the right edge is drawn at
                                // the current ring column, which then moves on and wraps to 0.
                                if(oldColumn != arena.scrollX >> 3)
                                {
                                    int index = (arena.scrollX + arena.viewWidth - 8 >> 3) + arena.tilesPerRow * (arena.scrollY >> 3);
                                    for(int y = 0; y < arena.viewHeight; y += 8)
                                    {
                                        short tile = arena.tileMap[index];
                                        int drawY;
                                        if((drawY = y + arena.tileOffsetY) >= arena.viewHeight)
                                            drawY -= arena.viewHeight;
                                        arena.backGraphics.setClip(arena.tileOffsetX, drawY, 8, 8);
                                        arena.backGraphics.drawImage(arena.tileImage, arena.tileOffsetX - ((tile & 0xff) << 3), drawY - (tile >> 5 & 0x7f8), arena.anchor);
                                        index += arena.tilesPerRow;
                                    }
                                    arena.tileOffsetX += 8;
                                    if(arena.tileOffsetX >= arena.viewWidth)
                                        arena.tileOffsetX = 0;
                                }
                            }
                        }
                    }
                    if(scrollDY != 0)
                    {
                        // scroll vertically, redrawing each newly exposed tile row into the wrapping back buffer
                        Arena arena = track;
                        // Vertical scrolling mirrors the horizontal case with rows: moving up
                        // moves tileOffsetY back and redraws the top row, moving down draws the
                        // bottom row and then advances tileOffsetY; scrollY stays between 0 and
                        // mapHeight - viewHeight + 7.
                        int remaining = scrollDY;
                        if(remaining < 0)
                        {
                            int left = -remaining;
                            while(left > 0)
                            {
                                int oldRow = arena.scrollY >> 3;
                                if(left > 8)
                                {
                                    left -= 8;
                                    arena.scrollY -= 8;
                                } else
                                {
                                    arena.scrollY -= left;
                                    left = 0;
                                }
                                if(arena.scrollY < 0)
                                    arena.scrollY = 0;
                                if(oldRow != arena.scrollY >> 3)
                                {
                                    arena.tileOffsetY -= 8;
                                    if(arena.tileOffsetY < 0)
                                        arena.tileOffsetY = arena.viewHeight - 8;
                                    int index = (arena.scrollX >> 3) + arena.tilesPerRow * (arena.scrollY >> 3);
                                    for(int x = 0; x < arena.viewWidth; x += 8)
                                    {
                                        short tile = arena.tileMap[index++];
                                        int drawX;
                                        if((drawX = x + arena.tileOffsetX) >= arena.viewWidth)
                                            drawX -= arena.viewWidth;
                                        arena.backGraphics.setClip(drawX, arena.tileOffsetY, 8, 8);
                                        arena.backGraphics.drawImage(arena.tileImage, drawX - ((tile & 0xff) << 3), arena.tileOffsetY - (tile >> 5 & 0x7f8), arena.anchor);
                                    }
                                }
                            }
                        } else
                        {
                            while(remaining > 0)
                            {
                                int oldRow = arena.scrollY >> 3;
                                if(remaining > 8)
                                {
                                    remaining -= 8;
                                    arena.scrollY += 8;
                                } else
                                {
                                    arena.scrollY += remaining;
                                    remaining = 0;
                                }
                                if(arena.scrollY - (arena.mapHeight - arena.viewHeight + 7) > 0)
                                    arena.scrollY = arena.mapHeight - arena.viewHeight + 7;
                                if(oldRow != arena.scrollY >> 3)
                                {
                                    int index = (arena.scrollX >> 3) + arena.tilesPerRow * (arena.scrollY + arena.viewHeight - 8 >> 3);
                                    for(int x = 0; x < arena.viewWidth; x += 8)
                                    {
                                        short tile = arena.tileMap[index++];
                                        int drawX;
                                        if((drawX = x + arena.tileOffsetX) >= arena.viewWidth)
                                            drawX -= arena.viewWidth;
                                        arena.backGraphics.setClip(drawX, arena.tileOffsetY, 8, 8);
                                        arena.backGraphics.drawImage(arena.tileImage, drawX - ((tile & 0xff) << 3), arena.tileOffsetY - (tile >> 5 & 0x7f8), arena.anchor);
                                    }
                                    arena.tileOffsetY += 8;
                                    if(arena.tileOffsetY >= arena.viewHeight)
                                        arena.tileOffsetY = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reports the end to game.endRace with the time in seconds and five times the tick count;
        // when the player placed in the top three the seconds gain 1 plus a random amount and the
        // fraction is randomised modulo 100.
        if(raceOver)
        {
            if(placings[playerIndex] < 3)
                game.endRace(-1, !playerWon, hitFence, playerWon, (totalMinutes * 60 + totalSeconds) + 1 + game.random(5), (totalTenths * 5 + (game.random(5) * 5)) % 100, placings, flagged);
            else
                game.endRace(-1, !playerWon, hitFence, playerWon, totalMinutes * 60 + totalSeconds, totalTenths * 5, placings, flagged);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the scrolled map from the wrapping back buffer, the strip band, gates, cars sorted by
     * y, the player marker, turbo streaks, the start tape, the meter while counting down, and the
     * HUD on screen 11. It reads track, the sprites, startGate and marker, so startRound and
     * loadStage must have run.
     */
    public final void paint(Graphics graphics, boolean showMeter)
    {
         Arena arena = track;
         int clipWidth;
         int clipHeight;
         // The back buffer is a ring with its origin at tileOffsetX and tileOffsetY; it is copied
         // as four clipped pieces, main, bottom wrap, right wrap and corner, each shifted by the
         // sub-tile scroll.
         int inTileX = arena.scrollX & 7;
         int inTileY = arena.scrollY & 7;
         if((clipWidth = arena.viewWidth - inTileX - arena.tileOffsetX) > arena.viewWidth - 8)
             clipWidth = arena.viewWidth - 8;
         if((clipHeight = arena.viewHeight - inTileY - arena.tileOffsetY) > arena.viewHeight - 8)
             clipHeight = arena.viewHeight - 8;
         graphics.setClip(0, 0, clipWidth, clipHeight);
         graphics.drawImage(arena.backImage, 0 - inTileX - arena.tileOffsetX, 0 - inTileY - arena.tileOffsetY, arena.anchor);
         graphics.setClip(0, arena.viewHeight - 8 - inTileY - arena.tileOffsetY, clipWidth, arena.tileOffsetY + inTileY);
         graphics.drawImage(arena.backImage, 0 - inTileX - arena.tileOffsetX, arena.viewHeight - inTileY - arena.tileOffsetY, arena.anchor);
         graphics.setClip(arena.viewWidth - 8 - inTileX - arena.tileOffsetX, 0, arena.tileOffsetX + inTileX, clipHeight);
         graphics.drawImage(arena.backImage, arena.viewWidth - inTileX - arena.tileOffsetX, 0 - inTileY - arena.tileOffsetY, arena.anchor);
         graphics.setClip(arena.viewWidth - 8 - inTileX - arena.tileOffsetX, arena.viewHeight - 8 - inTileY - arena.tileOffsetY, arena.tileOffsetX + inTileX, arena.tileOffsetY + inTileY);
         graphics.drawImage(arena.backImage, arena.viewWidth - inTileX - arena.tileOffsetX, arena.viewHeight - inTileY - arena.tileOffsetY, arena.anchor);
        int viewX = track.scrollX;
        int viewY = track.scrollY;
        int narrowWidth = 8;
        int wideWidth = 16;
        int fullHeight = 18;
        int halfHeight = 9;
        // The band starts at world pixel (336, 47) and runs right in 7 blocks with 24-pixel gaps:
        // even blocks are 12 narrow 8 by 18 cells cycling through the three palette colours, odd
        // blocks 6 wide 16 by 18 cells each overlaid with two 8 by 9 squares on a diagonal.
        int stripX = 336 - viewX;
        int stripY = 47 - viewY;
        int paletteBase = this.paletteBase;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int stripIndex = 0; stripIndex < 7; stripIndex++)
        {
            int currentPalette[] = palette;
            if(mode == 3)
                currentPalette = alternatePalette;
            int colorIndex = paletteBase;
            if((stripIndex & 1) == 0)
            {
                for(int stripCount = 0; stripCount < 12; stripCount++)
                {
                    graphics.setColor(currentPalette[colorIndex]);
                    graphics.fillRect(stripX, stripY, narrowWidth, fullHeight);
                    stripX += narrowWidth;
                    if(++colorIndex > paletteBase + 2 || currentPalette[colorIndex] == -1)
                        colorIndex = paletteBase;
                }

            } else
            {
                for(int stripCount = 0; stripCount < 6; stripCount++)
                {
                    // With a -1 third entry the wide cells keep cycling; otherwise they use the
                    // first colour as background and alternate the second and third for the
                    // squares.
                    if(currentPalette[paletteBase + 2] == -1)
                        graphics.setColor(currentPalette[colorIndex]);
                    else
                        graphics.setColor(currentPalette[paletteBase]);
                    graphics.fillRect(stripX, stripY, wideWidth, fullHeight);
                    if(currentPalette[paletteBase + 2] == -1)
                    {
                        if(++colorIndex > paletteBase + 2 || currentPalette[colorIndex] == -1)
                            colorIndex = paletteBase;
                    } else
                    {
                        colorIndex = (paletteBase + 1) + (stripCount & 1);
                    }
                    graphics.setColor(currentPalette[colorIndex]);
                    graphics.fillRect(stripX, stripY, narrowWidth, halfHeight);
                    graphics.fillRect(stripX + narrowWidth, stripY + halfHeight, narrowWidth, halfHeight);
                    stripX += wideWidth;
                    if(currentPalette[paletteBase + 2] == -1)
                        if(++colorIndex > paletteBase + 2 || currentPalette[colorIndex] == -1)
                            colorIndex = paletteBase;
                }

            }
            stripX += narrowWidth + wideWidth;
        }

        int gateAX = gatePositions[0];
        int gateAY = gatePositions[1];
        if(phase == 2)
            gateAX += 56;
        if(phase == 3)
            gateAX += 56;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(startGate, gateAX - viewX, gateAY - viewY - startGate.getHeight(), 20);
        // Draw keys are the cars' y positions in 1/256 pixels.
        for(int racerIdx = 0; racerIdx < racerCount; racerIdx++)
        {
            drawOrder[racerIdx] = racerIdx;
            drawKey[racerIdx] = carY[racerIdx];
        }

        // insertion sort by y so that lower cars are drawn on top
        int sortEnd = racerCount;
        // Works from the second-last entry backward, moving each held entry right past smaller
        // keys, which leaves the keys ascending.
        int insertIdx = sortEnd - 1;
        do
        {
            if(--insertIdx < 0)
                break;
            int scanIdx = insertIdx;
            int keyVal = drawKey[insertIdx];
            int heldIdx = drawOrder[insertIdx];
            while(scanIdx < sortEnd - 1 && keyVal > drawKey[scanIdx + 1])
            {
                drawKey[scanIdx] = drawKey[scanIdx + 1];
                drawOrder[scanIdx] = drawOrder[scanIdx + 1];
                scanIdx++;
            }
            drawKey[scanIdx] = keyVal;
            drawOrder[scanIdx] = heldIdx;
        } while(true);
        for(int racerIdx = 0; racerIdx < racerCount; racerIdx++)
        {
            int carIdx = drawOrder[racerIdx];
            if(!racing[carIdx])
                continue;
            // During the recovery after a spin the car is hidden on four of every eight ticks,
            // e.g. hidden from -28 to -25.
            if(spinTime[carIdx] < -1 && (spinTime[carIdx] & 7) >= 4)
                continue;

            int psx = (carX[carIdx] >> 8) - viewX;
            int psy = (carY[carIdx] >> 8) - viewY;
            int spriteIdx = frame[carIdx];
            // Boost and emote frames replace only frames 0 and 4, and an emote wins over boost.
            if(boostTimer[carIdx] > 0 && (spriteIdx == 0 || spriteIdx == 4))
                spriteIdx = 18;
            if(emotes[carIdx] != 0 && (spriteIdx == 0 || spriteIdx == 4))
                spriteIdx = emotes[carIdx];
            // On screen 11 moving cars bounce up a pixel on about a fifth of frames after the
            // start.
            if(game.currentScreen == 11 && speed[carIdx] > 0 && frame[carIdx] != 14 && tickCount > 0 && game.random(100) < 20)
                psy--;
            carSprites[0].draw(graphics, psx - (cullX >> 1), (psy - cullY) + 6, spriteIdx);
            int labelX = psx;
            int labelY = psy;
            // While spinning, the label and number sprites follow the spin point, not the car.
            if(spinTime[carIdx] > -1)
            {
                labelX = spinX[carIdx] >> 8;
                labelY = spinY[carIdx] >> 8;
                labelX -= viewX;
                labelY -= viewY;
            }
            labelSprites[0].draw(graphics, labelX - (cullX >> 1), (labelY - cullY) + 6, spriteIdx);
            numberSprites[carIdx].draw(graphics, labelX - (cullX >> 1), (labelY - cullY) + 6, spriteIdx);
        }

        // The marker is drawn after all cars so it stays on top.
        for(int racerIdx = 0; racerIdx < racerCount; racerIdx++)
        {
            int carIdx = drawOrder[racerIdx];
            if(carIdx != humanIndex)
                continue;
            int psx = (carX[carIdx] >> 8) - viewX;
            int psy = (carY[carIdx] >> 8) - viewY;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(marker, psx + 13, (psy - cullY) - 6, 20);
        }

        // Streaks are rotated about the player's screen position by the heading and drawn along
        // it.
        if(turboTimer[humanIndex] > 0)
        {
            int angle = (heading[humanIndex] * 360) >> 10;
            int sin = Game.sin(angle);
            int cos = Game.sin(angle - 90);
            int carScreenX = (carX[humanIndex] >> 8) - viewX;
            int carScreenY = (carY[humanIndex] >> 8) - viewY;
            graphics.setColor(0xFFFF80);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int streak = 0; streak < streakCount; streak++)
            {
                if(streakLength[streak] == -1)
                    continue;
                int lineDX = (sin * streakLength[streak]) >> 8;
                int lineDY = (cos * streakLength[streak]) >> 8;
                int relX = streakX[streak] - carScreenX;
                int relY = streakY[streak] - carScreenY;
                int newX = (sin * relX - cos * relY >> 8) + carScreenX;
                int newY = (cos * relX + sin * relY >> 8) + carScreenY;
                graphics.drawLine(newX, newY, newX + lineDX, newY + lineDY);
            }

        }

        int gateBX = gatePositions[2];
        int gateBY = gatePositions[3];
        if(phase == 2)
            gateBX += 56;
        if(phase == 3)
            gateBX += 56;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int barWidth = 30;
        int tapeHeight = 13;
        // The tape between the gates rises 4 pixels per meter point above goThreshold, from 13 up
        // to the gate height less 4; e.g. progress 75 gives 33.
        if(progress - goThreshold > 0)
            tapeHeight = 13 + (progress - goThreshold << 2);
        if(tapeHeight > startGate.getHeight() - 4)
            tapeHeight = startGate.getHeight() - 4;
        int sx = gateBX - viewX;
        int sy = gateBY - viewY;
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(sx + 2, sy - tapeHeight, sx + 2, gateAY - viewY - tapeHeight);
        graphics.drawImage(startGate, sx, sy - startGate.getHeight(), 20);
        // The meter shows only before the start, while progress is under 100 and the caller asks
        // for it.
        if(tickCount < 0 && progress < 100 && showMeter)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Subtraction binds before the shift: a 240-pixel screen puts the 30-pixel bar at x
            // 52.
            int barX = screenWidth - barWidth >> 2;
            int barY = 0;
            graphics.setClip(barX, 0, barWidth, screenHeight);
            graphics.setColor(0);
            int half = screenHeight >> 1;
            graphics.fillRect(barX, half, barWidth, screenHeight - half);
            int quarter = half >> 1;
            Sprite.fillGradient(graphics, 0, quarter, screenWidth, half - quarter, 0x629A00, 0, true);
            Sprite.fillGradient(graphics, 0, 0, screenWidth, quarter, 0xFFFF00, 0x629A00, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Marker lines sit at stageThreshold and goThreshold percent of the height from the
            // bottom; on a 320-pixel screen at y 32 and 96.
            int stageY = screenHeight - screenHeight * stageThreshold / 100;
            int goY = screenHeight - screenHeight * goThreshold / 100;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(barX, barY, 1, screenHeight);
            graphics.fillRect((barX + barWidth) - 1, barY + 1, 1, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(barX + 1, barY, 1, screenHeight);
            graphics.fillRect(barX + barWidth, barY + 1, 1, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(barX, stageY, barWidth, 1);
            graphics.fillRect(barX, goY, barWidth, 1);
            Sprite.fillTriangle(graphics, barX, stageY, barX - 5, stageY - 5, barX - 5, stageY + 5, 0xFFFFFF, 0xFFFFFFFF);
            Sprite.fillTriangle(graphics, barX, goY, barX - 5, goY - 5, barX - 5, goY + 5, 0xFFFFFF, 0xFFFFFFFF);
            Sprite.fillTriangle(graphics, barX + barWidth, stageY, barX + barWidth + 5, stageY - 5, barX + barWidth + 5, stageY + 5, 0xFFFFFF, 0xFFFFFFFF);
            Sprite.fillTriangle(graphics, barX + barWidth, goY, barX + barWidth + 5, goY - 5, barX + barWidth + 5, goY + 5, 0xFFFFFF, 0xFFFFFFFF);
            // The fill covers progress percent of the screen height from the bottom, with a
            // highlight on its top and left and a shadow on its right.
            int fillHeight = screenHeight * progress / 100;
            if(fillHeight > 0)
            {
                graphics.setClip(barX + 3, screenHeight - fillHeight, barWidth - 6, fillHeight);
                Sprite.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 0xFF8000, 0x54514C, true);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(barX + 3, screenHeight - fillHeight, barWidth - 6, 1);
                graphics.fillRect(barX + 3, screenHeight - fillHeight, 1, fillHeight);
                graphics.setColor(0);
                graphics.fillRect((barX + 3) + (barWidth - 6), screenHeight - fillHeight, 1, fillHeight);
            }
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(barX, stageY, barWidth, 1);
            graphics.fillRect(barX, goY, barWidth, 1);
        }
        if(game.currentScreen == 11)
        {
            // HUD: lap at top left; outside mode 0, the place as position over activeCount after
            // tick 40 except in modes 1, 7, 8 and 9, and the race time once started.
            int currLap = lapCount[humanIndex];
            String lapNumStr = (new StringBuffer()).append("").append(currLap).toString();
            game.drawText(graphics, lapNumStr, 2, 2, 0, 16, 0, 0);
            if(mode != 0)
            {
                if(mode != 1 && tickCount > 40 && mode != 8 && mode != 7 && mode != 9)
                {
                    String placeText = (new StringBuffer()).append("").append(placings[humanIndex] + 1).append("/").append(activeCount).toString();
                    int placeX = screenWidth - 2 - game.measureWidth(placeText, 0, false);
                    int placeY = 4 + game.lineHeight;
                    game.drawText(graphics, placeText, placeX, placeY, 0, 16, 0, 0);
                }
                String hundredsText = "";
                // Seconds show as up to three digits, hundreds only when non-zero, then a comma
                // and two digits from the tick count: five times the ticks gives the second digit
                // mod 10 and the first by dividing the rest by 12; e.g. 11 ticks give 55, shown as
                // 4 then 5.
                if(tickCount > 0)
                {
                    int totalSecs = totalSeconds + totalMinutes * 60;
                    int ones = totalSecs % 10;
                    int tensAll = (totalSecs - ones) / 10;
                    int hundreds = tensAll / 10;
                    int tens = tensAll % 10;
                    if(hundreds != 0)
                        hundredsText = (new StringBuffer()).append(hundredsText).append("").append(hundreds).toString();
                    String secondsText = (new StringBuffer()).append(hundredsText).append("").append(tens).append("").append(ones).append(",").toString();
                    int tenths = totalTenths;
                    int rem = tenths * 5 % 10;
                    int digit = (tenths * 5 - rem) / 12;
                    String timeText = (new StringBuffer()).append(secondsText).append("").append(digit).append("").append(rem).toString();
                    int timeX = screenWidth - 2 - game.measureWidth(timeText, 0, false);
                    game.drawText(graphics, timeText, timeX, 2, 0, 16, 0, 0);
                }
            }
        }
    }


    /**
     * True when p lies strictly on the positive side of the line from a to b, by the sign of the
     * cross product of b - a and p - b; collinear points give false.
     */
    private static boolean sideTest(int ax, int ay, int bx, int by, int px, int py)
    {
        if ((by - ay) * (px - bx) >= (py - by) * (bx - ax))
            return false;
        return true;
    }

    /**
     * Writes three particles into the ring buffer at particleHead, overwriting the oldest;
     * positions and velocities use 1/256 pixels like the cars.
     */
    private void emitParticles(int x, int y, int dx, int dy)
    {
        // Particles start 6 pixels above the given point and spread up to 8 pixels either way.
        y -= 1536;
        int shadeA = colorA;
        int shadeB = colorB;
        int shadeC = colorC;
        int shadeD = colorD;
        int amount = 3;
        // The random vertical addition is made once, so all three particles share it.
        dy += game.random(256);
        while(amount-- > 0)
        {
            // Four equal bands of random(256) choose among the four shades.
            int rand = game.random(256);
            if(rand < 64)
                particleColors[particleHead] = shadeA;
            else
                if(rand < 128)
                    particleColors[particleHead] = shadeB;
                else
                    if(rand < 192)
                        particleColors[particleHead] = shadeC;
                    else
                        particleColors[particleHead] = shadeD;
            particleX[particleHead] = (x + game.random(4096)) - 2048;
            particleY[particleHead] = y + game.random(4096) - 2048;
            // A random extra in the same direction as the velocity is added, then x is divided by
            // 4 and y by 3.
            int jitter = game.random(dx);
            int vx;
            if(dx > 0)
                vx = dx + jitter;
            else
                vx = dx - jitter;
            particleDX[particleHead] = vx / 4;
            jitter = game.random(dy);
            int vy;
            if(dy > 0)
                vy = dy + jitter;
            else
                vy = dy - jitter;
            particleDY[particleHead] = vy / 3;
            // Each particle lives 5 plus a random number of ticks.
            particleLife[particleHead] = 5 + game.random(10);
            particleHead++;
            if(particleHead >= particleCount)
                particleHead = 0;
        }

    }
}
