/*
 * Builds and draws the pseudo-3D road for one race on a 128 by 160 screen, and applies contacts
 * between the car passed in and the traffic and barriers ahead of it. The constructor derives road
 * type, stage and lives from the session level. It also allocates roadside object groups, obstacle
 * tracks and three barrier tracks for that type. loadTrack then loads images and frame tables,
 * wraps the segments and sums their length, and hands everything to RoadGenerator, which places
 * items and fills the draw queue. Each frame, render updates the curve shift and item projections,
 * draws sky, road rows, roadside objects and depth-sorted vehicles, then the countdown or race
 * timer, and finally runs updateState. sideOffset, written by updateSideOffset, is read by every
 * drawing method; startTime is shared by the countdown and the arrow animation; loadTrack has to
 * run before render, because segments, images and the draw queue are null until then.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadView {
    /**
     * Set by each constructor call to the newly built view.
     */
    public static RoadView instance;

    /**
     * Road type 1 to 4, chosen in the constructor from the session level; it selects the object
     * groups, tile sheets, kerb tables, ground colours and drawing branches used throughout.
     */
    public short roadType;
    /**
     * Sum of all segment lengths, set in loadTrack; updateObjects and drawObjects compare the
     * odometer against it to handle items that lie past the lap end.
     */
    private int totalLength;

    private int segmentCount;
    private RoadSegmentData[] segments;
    /**
     * Index of the segment treated as current; updateSideOffset advances it once the car is within
     * 200 units of nextBoundary, and wraps it to 0 after the last segment.
     */
    private int segIndex;
    /**
     * Horizontal curve shift, recomputed each update. Drawing code scales it by (50 - row) squared
     * over 2500, so the top road row (i = 0) gets the full value and row 49 gets almost none.
     */
    private int sideOffset;
    /**
     * Odometer value at which the current segment ends; it grows by each new segment's length and
     * resets to the first segment's length when the lap wraps.
     */
    private int nextBoundary;
    /**
     * Half the pixel width of each road tile row, one entry per Game.avgStep row; subtracting it
     * centres the row on its computed x.
     */
    private int[] segmentOffsets;
    /**
     * Kerb frame tables with x, y, width and height per row; drawRoadEdge and drawRoadLine read
     * kerbRight column 2, the width, to place the road edge.
     */
    private short[][] kerbLeft;
    private short[][] kerbRight;
    /**
     * Read as offsetTable[5 - slot][0] in drawObjects, where slot runs 0 to 5, so it needs six
     * rows and must be filled before drawObjects reaches a slot-based group.
     */
    public short[][] offsetTable;
    /**
     * 200 alternating flags, true at even indices, that choose between the two tile sets for each
     * road row to give moving stripes.
     */
    private boolean[] stripePattern;
    /**
     * True from 200 units before nextBoundary until the car passes it; this keeps updateSideOffset
     * from advancing segIndex twice for one boundary.
     */
    private boolean inTransition;
    /**
     * True while the current segment is curved; set and cleared in drawRoadStripes and read by
     * drawBackground to pick the Backdrop layer.
     */
    private boolean animating;
    private Backdrop player;
    private Image background;
    private Image arrowsSecond;
    private Image arrows;
    private Image arrow;
    public RoadObject[] objects;
    /**
     * Obstacle tracks; the last one is handled apart from the others in updateState, updateCars
     * and drawVehicles.
     */
    public ObstacleTrack[] cars;
    /**
     * 0 or 1 depending on road type; at 1 the last car track is left out of the main loop in
     * updateCars and is drawn with the extra true argument in drawVehicles.
     */
    public int finishMode;
    /**
     * Every road type creates three barrier tracks; updateState reads totalScore at indices 0 to 2
     * to compute the place, so the array needs at least three entries.
     */
    public Barrier[] barriers;
    /**
     * Odometer marks on road type 4; the arrows show for the 500 units after each mark.
     */
    private int[] milestones = new int[] { 1500, 3100, 5700, 7300 };
    /**
     * Horizontal shift of the moving arrow image, stepped by half its width every 150 ms and reset
     * once it exceeds the full width.
     */
    private int arrowShift = 0;

    /**
     * First counts every car and barrier item to size drawQueue, then is replaced by the number of
     * entries RoadGenerator actually filled.
     */
    private int drawCount;
    /**
     * Reference time for isIntervalElapsed; set at the end of loadTrack for the countdown and
     * reset whenever an interval check succeeds, so the countdown and the arrow animation share
     * it.
     */
    private long startTime;
    /**
     * Session level divided by 3; it sets the lives count and is passed to RoadGenerator.
     */
    private short stage;
    /**
     * One entry per car or barrier item; sortDrawQueue rewrites the order fields each frame to
     * give a far-to-near drawing order.
     */
    private DrawEntry[] drawQueue;
    /**
     * Scratch copy of entry depths that sortDrawQueue sorts alongside the order values.
     */
    private int[] depths;
    private Image roadImage;
    /**
     * Frame rows of roadImage. Rows 0 to avgStep - 1 form one stripe set and rows from avgStep
     * onward form the other, so the table needs at least twice Game.avgStep rows.
     */
    private short[][] roadTiles;

    /**
     * Derives road type, stage and lives from AppState.session.level, then allocates the object
     * groups, car tracks and barriers for that type; images and tables stay null for loadTrack.
     * Each road-type branch returns on its own, and a road type outside 1 to 4 leaves objects
     * empty and cars and barriers null.
     */
    public RoadView() {
        instance = this;
        Game.ticks += 5;
        // level % 3 + 1 gives 1, 2 or 3 for non-negative levels; for example, level 7 gives 2.
        // From level 12 on, the type is fixed at 4.
        this.roadType = (short) (AppState.session.level % 3 + 1);
        if (AppState.session.level >= 12) {
            this.roadType = 4;
        }
        // Integer division: levels 0 to 2 give stage 0, level 7 gives stage 2 and level 12 gives
        // stage 4.
        this.stage = (short) (AppState.session.level / 3);
        // Lives are stage + 2, or stage + 1 from level 9 on. Level 7 gives 4, and level 10 (stage
        // 3) also gives 4; a selection of -1 overrides both with 4.
        Game.lives = (short) (this.stage + 2);
        if (AppState.session.level >= 9) {
            Game.lives = (short) (this.stage + 1);
        }
        if (AppState.selected == -1) {
            Game.lives = 4;
        }
        Game.difficulty = this.roadType;
        Game.variant = AppState.session.variant;
        this.player = new Backdrop(this.roadType);
        this.segIndex = 0;
        this.totalLength = 0;
        this.sideOffset = 0;
        this.nextBoundary = 0;
        this.drawCount = 0;
        this.timerBase = 0L;
        this.pausedDuration = 0L;
        this.arrowsSecond = null;
        this.arrows = null;
        this.background = null;
        this.roadImage = null;
        this.objects = new RoadObject[0];
        // Seeded from the clock; used only to pick the second argument of cars[3] and cars[4] on
        // road types 1 and 2.
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        if (this.roadType == 1) {
            this.objects = new RoadObject[4];
            this.objects[0] = new RoadObject(3, (short) 5);
            // Each group's reserved array holds the item index that sortObjectRows picks for each
            // distance band, so it needs one slot per band that the group's count maps to.
            this.objects[0].reserved = new int[this.objects[0].count];
            this.objects[1] = new RoadObject(3, (short) 10);
            this.objects[1].reserved = new int[this.objects[1].count];
            this.objects[2] = new RoadObject(2, (short) 7);
            this.objects[2].reserved = new int[this.objects[2].count];
            this.objects[3] = new RoadObject(1, (short) 8);
            this.objects[3].reserved = new int[this.objects[3].count];
            for (int i = 0; i < this.objects.length; i++) {
                for (int j = 0; j < this.objects[i].reserved.length; j++) {
                    this.objects[i].reserved[j] = 0;
                }
            }
            this.cars = new ObstacleTrack[5];
            this.cars[0] = new ObstacleTrack(1, (short) 13);
            this.cars[1] = new ObstacleTrack(1, (short) 11);
            this.cars[2] = new ObstacleTrack(1, (short) 14);
            // Math.abs(rand.nextInt() % 2) is 0 or 1, so this track gets 21 or 24 and the next one
            // gets 22 or 23.
            this.cars[3] = new ObstacleTrack(1, (short) (21 + 3 * Math.abs(rand.nextInt() % 2)));
            this.cars[4] = new ObstacleTrack(1, (short) (22 + Math.abs(rand.nextInt() % 2)));
            // With 0, updateCars runs its main update over every track, the last one included.
            this.finishMode = 0;
            this.barriers = new Barrier[3];
            this.barriers[0] = new Barrier((short) 31, 1);
            this.barriers[1] = new Barrier((short) 31, 1);
            this.barriers[2] = new Barrier((short) 31, 1);
            // barriers.length + 1 is 4, matching the place range 1 to 4 set in updateState.
            Game.placeCount = this.barriers.length + 1;
            Game.ticks += 5;
            return;
        }
        if (this.roadType == 2) {
            this.objects = new RoadObject[5];
            this.objects[0] = new RoadObject(3, (short) 5);
            this.objects[0].reserved = new int[this.objects[0].count];
            this.objects[1] = new RoadObject(3, (short) 6);
            this.objects[1].reserved = new int[this.objects[1].count];
            this.objects[2] = new RoadObject(3, (short) 2);
            this.objects[2].reserved = new int[this.objects[2].count];
            this.objects[3] = new RoadObject(2, (short) 7);
            this.objects[3].reserved = new int[this.objects[3].count];
            this.objects[4] = new RoadObject(1, (short) 8);
            this.objects[4].reserved = new int[this.objects[4].count];
            for (int i = 0; i < this.objects.length; i++) {
                for (int j = 0; j < this.objects[i].reserved.length; j++) {
                    this.objects[i].reserved[j] = 0;
                }
            }
            this.cars = new ObstacleTrack[5];
            this.cars[0] = new ObstacleTrack(1, (short) 13);
            this.cars[1] = new ObstacleTrack(1, (short) 11);
            this.cars[2] = new ObstacleTrack(1, (short) 14);
            this.cars[3] = new ObstacleTrack(1, (short) (21 + 3 * Math.abs(rand.nextInt() % 2)));
            this.cars[4] = new ObstacleTrack(1, (short) (22 + Math.abs(rand.nextInt() % 2)));
            this.finishMode = 0;
            this.barriers = new Barrier[3];
            this.barriers[0] = new Barrier((short) 31, 1);
            this.barriers[1] = new Barrier((short) 31, 1);
            this.barriers[2] = new Barrier((short) 31, 1);
            Game.placeCount = this.barriers.length + 1;
            Game.ticks += 5;
            return;
        }
        if (this.roadType == 3) {
            this.objects = new RoadObject[4];
            this.objects[0] = new RoadObject(2, (short) 7);
            // Road types 3 and 4 size these reserved arrays directly. sortObjectRows writes
            // reserved[0] up to reserved[count - 1] for groups of count 3, 4 or 6, so each size
            // has to reach its group's count.
            this.objects[0].reserved = new int[4];
            this.objects[1] = new RoadObject(3, (short) 2);
            this.objects[1].reserved = new int[6];
            this.objects[2] = new RoadObject(3, (short) 10);
            this.objects[2].reserved = new int[14];
            this.objects[3] = new RoadObject(1, (short) 8);
            this.objects[3].reserved = new int[this.objects[3].count];
            for (int i = 0; i < this.objects.length; i++) {
                for (int j = 0; j < this.objects[i].reserved.length; j++) {
                    this.objects[i].reserved[j] = 0;
                }
            }
            this.cars = new ObstacleTrack[4];
            this.cars[0] = new ObstacleTrack(1, (short) 13);
            this.cars[1] = new ObstacleTrack(1, (short) 11);
            this.cars[2] = new ObstacleTrack(1, (short) 14);
            // The last track takes first argument 6 here. With finishMode 1 it is skipped by the
            // main loop in updateCars and drawn with the extra flag set.
            this.cars[3] = new ObstacleTrack(6, (short) 9);
            this.finishMode = 1;
            this.barriers = new Barrier[3];
            for (int i = 0; i < this.barriers.length; i++) {
                this.barriers[i] = new Barrier((short) 31, 1);
            }
            Game.placeCount = this.barriers.length + 1;
            this.inTransition = false;
            Game.ticks += 5;
            return;
        }
        if (this.roadType == 4) {
            this.objects = new RoadObject[4];
            this.objects[0] = new RoadObject(3, (short) 1);
            this.objects[0].reserved = new int[4];
            this.objects[1] = new RoadObject(4, (short) 2);
            this.objects[1].reserved = new int[6];
            this.objects[2] = new RoadObject(6, (short) 3);
            this.objects[2].reserved = new int[14];
            this.objects[3] = new RoadObject(1, (short) 8);
            this.objects[3].reserved = new int[this.objects[3].count];
            for (int i = 0; i < this.objects.length; i++) {
                for (int j = 0; j < this.objects[i].reserved.length; j++) {
                    this.objects[i].reserved[j] = 0;
                }
            }
            this.cars = new ObstacleTrack[4];
            this.cars[0] = new ObstacleTrack(1, (short) 13);
            this.cars[1] = new ObstacleTrack(1, (short) 11);
            this.cars[2] = new ObstacleTrack(1, (short) 14);
            this.cars[3] = new ObstacleTrack(6, (short) 9);
            this.finishMode = 1;
            this.barriers = new Barrier[3];
            this.barriers[0] = new Barrier((short) 31, 1);
            this.barriers[1] = new Barrier((short) 31, 1);
            this.barriers[2] = new Barrier((short) 31, 1);
            Game.placeCount = this.barriers.length + 1;
            this.inTransition = false;
            Game.ticks += 5;
        }
    }

    /**
     * Loads images and frame tables, wraps the given segments, and sums their lengths into
     * totalLength and Game.distance. It then builds the stripe pattern, lets RoadGenerator place
     * every item and fill the draw queue, and starts the countdown clock. segmentCount must be at
     * least 1 and no larger than segments.length, because segments[0] through
     * segments[segmentCount - 1] are read.
     */
    public final void loadTrack(RoadSegmentData[] segments, int segmentCount, RaceCar leadCar) {
        Game.ticks += 5;
        this.segmentCount = segmentCount;
        // Sized by Game.avgStep, which therefore must already hold the number of tile rows per
        // stripe set before this call.
        this.segmentOffsets = new int[Game.avgStep];
        Game.ticks += 5;
        // Any failure loading an image or table falls into the empty catch below. Assets not yet
        // loaded stay null, and the segment, generator and draw-queue setup after the block still
        // runs.
        try {
            this.background = Image.createImage("/images/data/image/common/nebo.png");
            this.arrow = Image.createImage("/images/data/image/strelka.png");
            this.arrows = Image.createImage("/images/data/image/strelki.png");
            this.arrowsSecond = Image.createImage("/images/data/image/strelki2.png");
            this.countdownImages = new Image[4];
            this.countdownImages[0] = Image.createImage("/images/data/image/interface/cifri/c3.png");
            this.countdownImages[1] = Image.createImage("/images/data/image/interface/cifri/c2.png");
            this.countdownImages[2] = Image.createImage("/images/data/image/interface/cifri/c1.png");
            this.countdownImages[3] = Image.createImage("/images/data/image/interface/cifri/start.png");
            this.digitsImage = Image.createImage("/images/cifri.png");
            // Road types 1 and 2 share one road sheet and types 3 and 4 share the other; each
            // sheet comes with a matching frame table.
            if (this.roadType == 1 || this.roadType == 2) {
                this.roadImage = Image.createImage("/images/data/image/road2/4.png");
                this.roadTiles = this.loadShortTable("/images/data/image/road2/4.bin");
            } else {
                this.roadImage = Image.createImage("/images/data/image/road1/3.png");
                this.roadTiles = this.loadShortTable("/images/data/image/road1/3.bin");
            }
            if (this.roadType == 1) {
                this.kerbRight = this.loadShortTable("/images/data/image/common/trotuari/gazon1.bin");
                this.kerbLeft = this.loadShortTable("/images/data/image/common/trotuari/gazon2.bin");
            } else if (this.roadType == 2) {
                // Each kerb table gets 14 rows built from the first 13 loaded rows, with row 13
                // reusing row 12's array. The loaded file must hold at least 13 rows; otherwise
                // the copy throws and the catch skips the rest of the asset setup.
                this.kerbLeft = new short[14][4];
                this.kerbRight = new short[14][4];
                short[][] tmp = this.loadShortTable("/images/data/image/common/trotuari/trotuar.bin");
                for (int i = 0; i < 13; i++) {
                    this.kerbLeft[i] = tmp[i];
                }
                this.kerbLeft[13] = tmp[12];
                tmp = this.loadShortTable("/images/data/image/common/trotuari/trotuar3.bin");
                for (int i = 0; i < 13; i++) {
                    this.kerbRight[i] = tmp[i];
                }
                this.kerbRight[13] = tmp[12];
            } else if (this.roadType == 3) {
                this.kerbRight = new short[14][4];
                short[][] tmp = this.loadShortTable("/images/data/image/common/trotuari/trotuar3.bin");
                for (int i = 0; i < 13; i++) {
                    this.kerbRight[i] = tmp[i];
                }
                this.kerbRight[13] = tmp[12];
                this.kerbLeft = this.loadShortTable("/images/data/image/common/trotuari/gazon2.bin");
            } else if (this.roadType == 4) {
                this.kerbLeft = new short[14][4];
                short[][] tmp = this.loadShortTable("/images/data/image/common/trotuari/trotuar.bin");
                for (int i = 0; i < 13; i++) {
                    this.kerbLeft[i] = tmp[i];
                }
                this.kerbLeft[13] = tmp[12];
                this.kerbRight = this.loadShortTable("/images/data/image/common/trotuari/trotuar2.bin");
                tmp = this.loadShortTable("/images/data/image/common/trotuari/trotuar2.bin");
                tmp = this.loadShortTable("/images/data/image/road1/smotrovaya.bin");
            }
            // Column 2 holds the width once loadShortTable has subtracted x, so a tile 40 wide
            // gives an offset of 20.
            for (int i = 0; i < Game.avgStep; i++) {
                this.segmentOffsets[i] = this.roadTiles[i][2] / 2;
            }
            Game.ticks += 5;
            // Game.tickCount becomes the full width of the first tile row, and Game.speed becomes
            // the full width of the last row plus 180; with widths 20 and 120 these are 20 and
            // 300.
            Game.tickCount = (short) (2 * this.segmentOffsets[0]);
            Game.speed = (short) (2 * this.segmentOffsets[Game.avgStep - 1] + 180);
            Game.computeAverageStep(this.segmentOffsets);
            Game.difficulty = this.roadType;
        } catch (Exception ex) {}
        // Each input segment is wrapped in a new RoadSegmentData and its length added to the
        // total; lengths 800, 1200 and 1000 give totalLength 3000.
        this.segments = new RoadSegmentData[this.segmentCount];
        Game.ticks += 5;
        for (int i = 0; i < this.segmentCount; i++) {
            this.segments[i] = new RoadSegmentData(segments[i]);
            this.totalLength += this.segments[i].length;
        }
        // The first boundary is the end of segment 0; updateSideOffset moves it on from there.
        this.nextBoundary = this.segments[0].length;
        Game.ticks += 5;
        // The short cast keeps only the low 16 bits, so totals above 32767 appear as negative
        // values in Game.distance.
        Game.distance = (short) this.totalLength;
        // Entry 0 is true and each later entry negates the one before, so even indices are true
        // and odd ones false.
        this.stripePattern = new boolean[200];
        this.stripePattern[0] = true;
        this.stripePattern[1] = false;
        for (int i = 2; i < 200; i++) {
            if (i % 2 == 0) {
                this.stripePattern[i] = !this.stripePattern[i - 1];
            } else {
                this.stripePattern[i] = !this.stripePattern[i - 1];
            }
        }
        // The generator places objects, cars and barriers along a track of length totalLength,
        // with leadCar used for the barriers. leadCar.position is then set to -1300 on road types
        // 1 and 2 and to 0 otherwise.
        RoadGenerator generator = new RoadGenerator(this.roadType, this.totalLength, this.stage);
        generator.placeObjects(this.objects);
        generator.placeCars(this.cars);
        generator.placeBarriers(this.barriers, leadCar);
        if (this.roadType == 1 || this.roadType == 2) {
            leadCar.position = -1300;
        } else {
            leadCar.position = 0;
        }
        Game.ticks += 5;
        // Counts one slot per car and barrier item, so the queue can hold every vehicle that
        // drawVehicles draws.
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = 0; j < this.cars[i].count; j++) {
                this.drawCount++;
            }
        }
        for (int i = 0; i < this.barriers.length; i++) {
            for (int j = 0; j < this.barriers[i].count; j++) {
                this.drawCount++;
            }
        }
        this.drawQueue = new DrawEntry[this.drawCount];
        for (int i = 0; i < this.drawQueue.length; i++) {
            this.drawQueue[i] = new DrawEntry();
        }
        // fillDrawQueue returns how many entries it filled, and depths gets one generator value
        // per filled entry.
        this.drawCount = generator.fillDrawQueue(this.cars, this.barriers, this.drawQueue);
        this.depths = new int[this.drawCount];
        for (int i = 0; i < this.drawCount; i++) {
            this.depths[i] = generator.getDepth(i);
        }
        // Starting the clock last makes the countdown in render measure from the end of loading.
        this.startTime = System.currentTimeMillis();
        Game.ticks += 5;
        System.gc();
    }

    /**
     * Advances and draws one frame. Updates run only when GameCanvas.fastRender is off and the
     * game is not over. Drawing runs on every call, back to front: background, road rows, roadside
     * objects, then vehicles. updateState runs last, so contact checks see positions after this
     * frame's advance.
     */
    public final void render(Graphics g, RaceCar car) {
        if (!GameCanvas.fastRender && !Game.gameOver) {
            this.updateSideOffset(car);
            this.updateObjects(car);
            this.updateCars(car);
            this.updateBarriers(car);
        }
        this.drawBackground(g, car);
        this.drawRoadStripes(g, car);
        this.drawObjects(g, car);
        this.drawVehicles(g, car);
        // Every car item advances each frame, including during the countdown and when updates are
        // skipped.
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = 0; j < this.cars[i].count; j++) {
                this.cars[i].advance(j);
            }
        }
        // When Game.paused is set, barriers interact with the car and the running timer is drawn.
        // Otherwise the countdown runs and the timer shows zeros.
        if (Game.paused) {
            for (int i = 0; i < this.barriers.length; i++) {
                for (int j = 0; j < this.barriers[i].count; j++) {
                    this.barriers[i].interact(car, this.cars, j);
                }
            }
            this.drawTimer(g);
        } else {
            // Once 4000 ms have passed since startTime the countdown ends: Game.paused is set, the
            // race timer starts from now, and the check itself resets startTime.
            if (this.isIntervalElapsed(4000L)) {
                Game.paused = true;
                this.timerBase = System.currentTimeMillis();
                System.gc();
            } else if (System.currentTimeMillis() - this.startTime - 1000L < 0L) {
                // Each digit slides across the screen during its second, at x = -w + (128 + 2w) *
                // elapsed / 1000. For an image 30 wide, elapsed 0 gives -30, 500 gives 64 and 1000
                // gives 158, just past the right edge.
                g.drawImage(this.countdownImages[0],
                        0 - this.countdownImages[0].getWidth()
                        + (128 + 2 * this.countdownImages[0].getWidth()) * (int) (System.currentTimeMillis() - this.startTime) / 1000,
                        (160 - this.countdownImages[0].getHeight()) / 2, 0);
            } else if (System.currentTimeMillis() - this.startTime - 2000L < 0L) {
                g.drawImage(this.countdownImages[1],
                        0 - this.countdownImages[1].getWidth()
                        + (128 + 2 * this.countdownImages[1].getWidth()) * (int) (System.currentTimeMillis() - this.startTime - 1000L) / 1000,
                        (160 - this.countdownImages[1].getHeight()) / 2, 0);
            } else if (System.currentTimeMillis() - this.startTime - 3000L < 0L) {
                g.drawImage(this.countdownImages[2],
                        0 - this.countdownImages[2].getWidth()
                        + (128 + 2 * this.countdownImages[2].getWidth()) * (int) (System.currentTimeMillis() - this.startTime - 2000L) / 1000,
                        (160 - this.countdownImages[2].getHeight()) / 2, 0);
            } else if (System.currentTimeMillis() - this.startTime - 3000L > 0L) {
                g.drawImage(this.countdownImages[3],
                        (128 - this.countdownImages[3].getWidth()) / 2,
                        (160 - this.countdownImages[3].getHeight()) / 2, 0);
                GameCanvas.instance.fps = GameCanvas.instance.fpsCount;
            }
            this.drawIdleTimer(g);
        }
        this.updateState(car);
    }

    /**
     * Applies contacts between the car and the items just ahead of it, then sets Game.place. An
     * item counts as hit when it lies 1 to 19 units ahead of car.odometer and its lane is within 7
     * of car.getDistance() / 2. For example, getDistance() 40 gives a centre of 20 and accepts
     * lanes 13 to 27.
     */
    private void updateState(RaceCar car) {
        // For every track except the last, a delay code of 1, 2 or 3 sets that item's speed to
        // 250, 350 or 450; other codes leave its speed unchanged.
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = 0; j < this.cars[i].count; j++) {
                if (i != this.cars.length - 1) {
                    if (this.cars[i].getDelay(j) == 1) {
                        this.cars[i].setSpeed(j, 250);
                    } else if (this.cars[i].getDelay(j) == 2) {
                        this.cars[i].setSpeed(j, 350);
                    } else if (this.cars[i].getDelay(j) == 3) {
                        this.cars[i].setSpeed(j, 450);
                    }
                }
                // Only items less than 200 ahead are checked, and the last track is included here
                // too. A positive delay code sets the car's speed to one below the item's speed
                // and adds 2 boost, with a 500 sound. A negative code calls launch(-13) with a
                // 1000 sound, and a code of 0 does nothing.
                if (this.cars[i].getPos(j, 0) - car.odometer < 200) {
                    if (this.cars[i].getDelay(j) > 0) {
                        if (this.cars[i].getPos(j, 0) - car.odometer < 20
                                && car.getDistance() / 2 - 8 < this.cars[i].getLane(j)
                                && car.getDistance() / 2 + 8 > this.cars[i].getLane(j)
                                && this.cars[i].getPos(j, 0) - car.odometer > 0) {
                            car.boost += 2;
                            car.setSpeed(this.cars[i].getSpeed(j) - 1);
                            if (Game.soundOn) {
                                GameCanvas.instance.music.play(500);
                                System.gc();
                            }
                        }
                    } else if (this.cars[i].getDelay(j) < 0
                            && this.cars[i].getPos(j, 0) - car.odometer < 20
                            && car.getDistance() / 2 - 8 < this.cars[i].getLane(j)
                            && car.getDistance() / 2 + 8 > this.cars[i].getLane(j)
                            && this.cars[i].getPos(j, 0) - car.odometer > 0) {
                        car.launch(-13);
                        if (Game.soundOn) {
                            GameCanvas.instance.music.play(1000);
                            System.gc();
                        }
                    }
                }
            }
        }
        // Last-track items in the hit window also add one to odometer and distance and call
        // launch(0).
        for (int i = 0; i < this.cars[this.cars.length - 1].count; i++) {
            if (this.cars[this.cars.length - 1].getPos(i, 0) - car.odometer < 20
                    && car.getDistance() / 2 - 8 < this.cars[this.cars.length - 1].getLane(i)
                    && car.getDistance() / 2 + 8 > this.cars[this.cars.length - 1].getLane(i)
                    && this.cars[this.cars.length - 1].getPos(i, 0) - car.odometer > 0) {
                car.odometer++;
                car.distance++;
                car.launch(0);
                if (Game.soundOn) {
                    GameCanvas.instance.music.play(1000);
                    System.gc();
                }
            }
            // Any item of another track that is less than 20 units behind a last-track item, in a
            // lane within 7 of it, is stopped by setting its speed to 0. This applies only while
            // that last-track item is within 200 of the car.
            if (this.cars[this.cars.length - 1].getPos(i, 0) - car.odometer < 200) {
                for (int j = 0; j < this.cars.length - 1; j++) {
                    for (int k = 0; k < this.cars[j].count; k++) {
                        if (this.cars[this.cars.length - 1].getPos(i, 0) - this.cars[j].getPos(k, 0) < 20
                                && this.cars[j].getLane(k) - 8 < this.cars[this.cars.length - 1].getLane(i)
                                && this.cars[j].getLane(k) + 8 > this.cars[this.cars.length - 1].getLane(i)
                                && this.cars[this.cars.length - 1].getPos(i, 0) - this.cars[j].getPos(k, 0) > 0) {
                            this.cars[j].setSpeed(k, 0);
                        }
                    }
                }
            }
        }
        // Barrier items in the hit window set the car's speed to one below the item's getScore
        // value and add 2 boost, as positive-code cars do.
        for (int i = 0; i < this.barriers.length; i++) {
            for (int j = 0; j < this.barriers[i].count; j++) {
                if (this.barriers[i].getPos(j, 0) - car.odometer < 20
                        && car.getDistance() / 2 - 8 < this.barriers[i].getLane(j)
                        && car.getDistance() / 2 + 8 > this.barriers[i].getLane(j)
                        && this.barriers[i].getPos(j, 0) - car.odometer > 0) {
                    car.boost += 2;
                    car.setSpeed(this.barriers[i].getScore(j) - 1);
                    if (Game.soundOn) {
                        GameCanvas.instance.music.play(500);
                        System.gc();
                    }
                }
            }
        }
        // Place is 1 to 4 depending on which barrier totalScore car.distance strictly exceeds,
        // checked from index 2 down, so the first total exceeded decides. With totals 1000, 2000
        // and 3000, a distance of 2500 gives place 2.
        if (car.distance > this.barriers[2].totalScore) {
            Game.place = 1;
        } else if (car.distance > this.barriers[1].totalScore) {
            Game.place = 2;
        } else if (car.distance > this.barriers[0].totalScore) {
            Game.place = 3;
        } else {
            Game.place = 4;
        }
    }

    // sky and roadside ground bands
    private void drawBackground(Graphics g, RaceCar car) {
        // Anchor 20 is TOP | LEFT, so the sky image sits at the top-left corner.
        g.drawImage(this.background, 0, 0, 20);
        // Road types 1 and 2 split the ground at x = 64 into grey bands on the left and green
        // bands on the right, each side in three bands from y 110 to 160.
        if (this.roadType == 1 || this.roadType == 2) {
            g.setColor(166, 155, 148);
            g.fillRect(0, 110, 64, 10);
            g.setColor(134, 122, 115);
            g.fillRect(0, 120, 64, 15);
            g.setColor(116, 102, 93);
            g.fillRect(0, 135, 64, 25);
            g.setColor(114, 165, 56);
            g.fillRect(64, 110, 64, 10);
            g.setColor(95, 139, 45);
            g.fillRect(64, 120, 64, 15);
            g.setColor(77, 111, 38);
            g.fillRect(64, 135, 64, 25);
        }
        if (this.roadType == 4) {
            // Road type 4 draws full-width green unless crashCount is 3; drawRoadStripes steps
            // crashCount each time a curve starts.
            if (car.crashCount != 3) {
                g.setColor(114, 165, 56);
                g.fillRect(0, 110, 128, 10);
                g.setColor(95, 139, 45);
                g.fillRect(0, 120, 128, 15);
                g.setColor(77, 111, 38);
                g.fillRect(0, 135, 128, 50);
            } else {
                // With crashCount 3, the grey part starts at 64 + sideOffset and runs to x 128,
                // while the green bands narrow lower down: with sideOffset 30 their widths are 94,
                // 84 and 71.
                g.setColor(188, 185, 180);
                g.fillRect(64 + this.sideOffset, 110, 64 - this.sideOffset, 10);
                g.setColor(120, 110, 106);
                g.fillRect(64 + this.sideOffset, 120, 64 - this.sideOffset, 15);
                g.setColor(92, 74, 69);
                g.fillRect(64 + this.sideOffset, 135, 64 - this.sideOffset, 50);

                g.setColor(114, 165, 56);
                g.fillRect(0, 110, 64 + this.sideOffset, 10);
                g.setColor(95, 139, 45);
                g.fillRect(0, 120, 64 + this.sideOffset * 2 / 3, 15);
                g.setColor(77, 111, 38);
                g.fillRect(0, 135, 64 + this.sideOffset / 4, 50);
            }
        } else if (this.roadType == 3) {
            g.setColor(114, 165, 56);
            g.fillRect(0, 110, 128, 10);
            g.setColor(95, 139, 45);
            g.fillRect(0, 120, 128, 15);
            g.setColor(77, 111, 38);
            g.fillRect(0, 135, 128, 50);
        }
        // Curved segments use the Backdrop's back layer and straight ones its front layer.
        if (this.animating) {
            this.player.drawBackLayer(g, car);
        } else {
            this.player.drawFrontLayer(g, car);
        }
    }

    /**
     * Steps through the segments and sets sideOffset from the current curve. The odometer is
     * compared with nextBoundary in four cases: entering the 200-unit lead-in, passing the
     * boundary, inside the lead-in, and on the open segment. A direction other than '<', '>' or
     * '|' leaves sideOffset as it was.
     */
    private void updateSideOffset(RaceCar car) {
        // On the first frame within 200 of the boundary, segIndex moves to the next segment and
        // wraps after the last. The test segIndex - segmentCount + 1 < 0 means segIndex <
        // segmentCount - 1, so with 3 segments, index 2 wraps to 0.
        if (car.odometer + 200 - this.nextBoundary >= 0 && !this.inTransition) {
            this.inTransition = true;
            if (this.segIndex - this.segmentCount + 1 < 0) {
                this.segIndex++;
            } else {
                this.segIndex = 0;
            }
        } else if (car.odometer - this.nextBoundary >= 0 && this.inTransition) {
            this.inTransition = false;
            this.nextBoundary += this.segments[this.segIndex].length;
            if (this.segIndex == 0) {
                this.nextBoundary = this.segments[this.segIndex].length;
                car.odometer = 0;
            }
        } else if (car.odometer + 200 - this.nextBoundary >= 0) {
            // During the lead-in segIndex already names the upcoming segment, so prev is the
            // segment the car is still on, wrapping to the last index from 0.
            int prev = this.segIndex;
            if (prev > 0) {
                prev--;
            } else {
                prev = this.segmentCount - 1;
            }
            // Entering a straight, the previous curve's shift fades linearly from 30 * curve with
            // 200 units left to 0 at the boundary. Curve 2 with 50 units left gives 50 * 30 * 2 /
            // 200 = 15, negated for '<'.
            if (this.segments[this.segIndex].direction == '|') {
                if (this.segments[prev].direction == '>') {
                    this.sideOffset = (this.nextBoundary - car.odometer) * 30 * this.segments[prev].curve / 200;
                } else if (this.segments[prev].direction == '<') {
                    this.sideOffset = -((this.nextBoundary - car.odometer) * 30 * this.segments[prev].curve) / 200;
                }
            } else if (this.segments[this.segIndex].direction == '<') {
                this.sideOffset = -((200 - (this.nextBoundary - car.odometer)) * 45 * this.segments[this.segIndex].curve) / 200;
            } else if (this.segments[this.segIndex].direction == '>') {
                this.sideOffset = (200 - (this.nextBoundary - car.odometer)) * 45 * this.segments[this.segIndex].curve / 200;
            }
        } else if (this.segments[this.segIndex].direction == '<') {
            this.sideOffset = -30 * this.segments[this.segIndex].curve;
            car.applyMomentum(this.sideOffset);
        } else if (this.segments[this.segIndex].direction == '>') {
            this.sideOffset = 30 * this.segments[this.segIndex].curve;
            car.applyMomentum(this.sideOffset);
        } else if (this.segments[this.segIndex].direction == '|') {
            this.sideOffset = 30 * this.segments[this.segIndex].curve;
        }
    }

    /**
     * Projects roadside items near the car. For each item, the current column index (getPrimary)
     * selects its position, and once the car passes that position the column moves on, wrapping to
     * 0 after columns - 1. Items up to 200 ahead get their distance stored with setSecondary and a
     * screen depth with setTertiary; the drawing code turns these into a frame choice and a y
     * position.
     */
    private void updateObjects(RaceCar car) {
        for (int i = 0; i < this.objects.length; i++) {
            for (int j = 0; j < this.objects[i].count; j++) {
                // Near the lap end (within 200 of totalLength), items more than 50 behind are
                // measured against k = odometer - totalLength, which is above -200. Items near the
                // lap start therefore count as ahead before the odometer wraps.
                if (car.odometer + 200 - this.totalLength > 0
                        && this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer + 50 < 0) {
                    int k = car.odometer - this.totalLength;
                    if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - k <= 0) {
                        if (this.objects[i].getPrimary(j) - this.objects[i].columns + 1 < 0) {
                            this.objects[i].setPrimary(j, this.objects[i].getPrimary(j) + 1);
                        } else {
                            this.objects[i].setPrimary(j, 0);
                        }
                    } else if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - k - 200 <= 0) {
                        this.objects[i].setSecondary(j, this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - k);
                        // The depth is (11880 - 30d) / ((33 + d) << 2), since + binds tighter than
                        // <<. d = 100 gives 8880 / 532 = 16 and d = 200 gives 5880 / 932 = 6,
                        // while small d exceeds 50 and is capped to 49.
                        this.objects[i].setTertiary(j, (11880 - 30 * this.objects[i].getSecondary(j)) / (33 + this.objects[i].getSecondary(j) << 2));
                        if (this.objects[i].getTertiary(j) >= 50) {
                            this.objects[i].setTertiary(j, 49);
                        }
                    }
                } else if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer + 100 > 0
                        && this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer - 300 < 0) {
                    // In the normal case, items from 99 behind to 299 ahead are tracked. The
                    // column advances once the item is reached, and the depth is computed as above
                    // for items up to 200 ahead.
                    if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer <= 0) {
                        if (this.objects[i].getPrimary(j) - this.objects[i].columns + 1 < 0) {
                            this.objects[i].setPrimary(j, this.objects[i].getPrimary(j) + 1);
                        } else {
                            this.objects[i].setPrimary(j, 0);
                        }
                    } else if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer - 200 <= 0) {
                        this.objects[i].setSecondary(j, this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer);
                        this.objects[i].setTertiary(j, (11880 - 30 * this.objects[i].getSecondary(j)) / (33 + this.objects[i].getSecondary(j) << 2));
                        if (this.objects[i].getTertiary(j) >= 50) {
                            this.objects[i].setTertiary(j, 49);
                        }
                    }
                } else if (this.objects[i].getPos(j, this.objects[i].getPrimary(j)) - car.odometer - 300 >= 0
                        && this.objects[i].getPrimary(j) - this.objects[i].columns + 1 >= 0) {
                    this.objects[i].setPrimary(j, 0);
                }
            }
        }
    }

    /**
     * Updates each barrier track, then picks frames 4 and 5 from framePool for items less than 200
     * ahead, comparing car.getDistance() / 2 with the item's lane. Pool 2 and 3 are used when
     * sideOffset is negative or the car's value exceeds the lane by more than 10. Pool 4 and 5 are
     * used when it is more than 10 below the lane, and 1 and 0 otherwise. frames belongs to the
     * track, so the last matching item in the loop decides what the whole track shows.
     */
    private void updateBarriers(RaceCar car) {
        for (int i = 0; i < this.barriers.length; i++) {
            this.barriers[i].update(car, 200);
            for (int j = 0; j < this.barriers[i].count; j++) {
                if (this.barriers[i].getPos(j, this.barriers[i].getOffset(j)) - car.odometer - 200 < 0) {
                    if (this.sideOffset < 0) {
                        this.barriers[i].frames[5] = this.barriers[i].framePool[2];
                        this.barriers[i].frames[4] = this.barriers[i].framePool[3];
                    } else if (car.getDistance() / 2 - 10 > this.barriers[i].getLane(j)) {
                        this.barriers[i].frames[5] = this.barriers[i].framePool[2];
                        this.barriers[i].frames[4] = this.barriers[i].framePool[3];
                    } else if (car.getDistance() / 2 + 10 < this.barriers[i].getLane(j)) {
                        this.barriers[i].frames[5] = this.barriers[i].framePool[4];
                        this.barriers[i].frames[4] = this.barriers[i].framePool[5];
                    } else {
                        this.barriers[i].frames[5] = this.barriers[i].framePool[1];
                        this.barriers[i].frames[4] = this.barriers[i].framePool[0];
                    }
                }
            }
        }
    }

    private void updateCars(RaceCar car) {
        // Uses the same frame choice as updateBarriers, but only for items with a positive delay
        // code, walked from the last item down, so the lowest matching index has the final say for
        // its track. The loop stops before the last track when finishMode is 1; when finishMode is
        // 0, the last track receives both the true update here and the false one below in the same
        // frame.
        for (int i = 0; i < this.cars.length - this.finishMode; i++) {
            this.cars[i].update(car, 200, true);
            for (int j = this.cars[i].count - 1; j >= 0; j--) {
                if (this.cars[i].getPos(j, this.cars[i].getOffset(j)) - car.odometer - 200 < 0
                        && this.cars[i].getDelay(j) > 0) {
                    if (this.sideOffset < 0) {
                        this.cars[i].frames[5] = this.cars[i].framePool[2];
                        this.cars[i].frames[4] = this.cars[i].framePool[3];
                    } else if (car.getDistance() / 2 - 10 > this.cars[i].getLane(j)) {
                        this.cars[i].frames[5] = this.cars[i].framePool[2];
                        this.cars[i].frames[4] = this.cars[i].framePool[3];
                    } else if (car.getDistance() / 2 + 10 < this.cars[i].getLane(j)) {
                        this.cars[i].frames[5] = this.cars[i].framePool[4];
                        this.cars[i].frames[4] = this.cars[i].framePool[5];
                    } else {
                        this.cars[i].frames[5] = this.cars[i].framePool[1];
                        this.cars[i].frames[4] = this.cars[i].framePool[0];
                    }
                }
            }
        }
        this.cars[this.cars.length - 1].update(car, 200, false);
    }

    /**
     * Subtracted from the elapsed race time in drawTimer.
     */
    public long pausedDuration;
    /**
     * Set when the countdown ends; drawTimer measures elapsed time from it.
     */
    public long timerBase;
    public long pauseStart;
    /**
     * Shown one per second of the countdown: indices 0 to 2 slide across in the first three
     * seconds, and index 3 is centred from 3000 ms.
     */
    private Image[] countdownImages;
    /**
     * A horizontal strip of glyphs 7 pixels wide; drawDigit shifts it left by digit * 7 under a
     * 7-pixel clip.
     */
    private Image digitsImage;

    // vremia igry i pri pausi

    private void drawTimer(Graphics g) {
        int i = 0;
        // Minutes, seconds and hundredths of (now - timerBase - pausedDuration), each drawn as a
        // two-digit field at x 44, 58 and 72; 83456 ms shows 01, 23 and 45.
        this.drawDigit(g,
                (System.currentTimeMillis() - this.timerBase - this.pausedDuration) % 3600000L / 60000L,
                44, 0, this.digitsImage, true);
        // Between fields, a 7 by 10 clip shows part of the digit strip drawn 10 pixels higher.
        g.setClip(54, 3, 7, 10);
        g.drawImage(this.digitsImage, 54, -10, 0);
        this.drawDigit(g,
                (System.currentTimeMillis() - this.timerBase - this.pausedDuration) % 60000L / 1000L,
                58, 0, this.digitsImage, true);
        g.setClip(68, 3, 7, 10);
        g.drawImage(this.digitsImage, 68, -10, 0);
        this.drawDigit(g,
                (System.currentTimeMillis() - this.timerBase - this.pausedDuration) % 1000L / 10L,
                72, 0, this.digitsImage, true);
    }

    /**
     * Uses the same layout as drawTimer with every field at zero; render shows it during the
     * countdown.
     */
    private void drawIdleTimer(Graphics g) {
        int i = 0;
        this.drawDigit(g, 0L, 44, 0, this.digitsImage, true);
        g.setClip(54, 3, 7, 10);
        g.drawImage(this.digitsImage, 54, -10, 0);
        this.drawDigit(g, 0L, 58, 0, this.digitsImage, true);
        g.setClip(68, 3, 7, 10);
        g.drawImage(this.digitsImage, 68, -10, 0);
        this.drawDigit(g, 0L, 72, 0, this.digitsImage, true);
    }

    // tut nachinaia risovat proezzahiu chast dorogi

    private void drawRoadStripes(Graphics g, RaceCar car) {
        // Draws road rows across the 50 pixels below y 110, stepping by Game.lanesCount. Row i
        // uses tile row i / lanesCount, so with lanesCount 5 the ten rows use tile rows 0 to 9,
        // and avgStep must be at least 50 / lanesCount.
        for (int i = 0; i < 50; i += Game.lanesCount) {
            g.setColor(0);
            // Only the first pass of the loop changes anything here. A straight clears animating,
            // while the first row drawn on a curved segment steps car.crashCount through 0 to 3
            // and sets animating, so the count moves once per curve start.
            if (this.segments[this.segIndex].direction == '|') {
                if (this.animating) {
                    this.animating = false;
                }
            } else if (!this.animating) {
                int crashCount = car.crashCount;
                if (++crashCount == 4) {
                    crashCount = 0;
                }
                car.crashCount = crashCount;
                this.animating = true;
            }
            // The stripe index adds a term that shrinks down the screen, (50 - i) * 33 / (30 + i):
            // 55 at the top row and 2 at i = 45. Each flag covers 20 units of distance. With
            // car.distance 100, the top row reads index (100 + 55) / 20 = 7, which is false, so it
            // uses the second tile set.
            if (this.stripePattern[(car.distance + (50 - i) * 33 / (30 + i)) / 20 % 200]) {
                // x is the curve shift plus 64, plus i * getDistance() / 25, minus half the row
                // width. Lower rows move further with getDistance(), while the curve shift is
                // largest at the top row.
                this.drawClipped(g, this.roadImage, this.roadTiles[i / Game.lanesCount],
                        (50 - i) * (50 - i) * this.sideOffset / 2500 + 64 + i * car.getDistance() / 25
                        - this.segmentOffsets[i / Game.lanesCount],
                        110 + i);
                // bounce is written on every row, so the last row drawn, the lowest one, sets the
                // value the car keeps.
                car.bounce = 1;
            } else {
                this.drawClipped(g, this.roadImage,
                        this.roadTiles[Game.avgStep + i / Game.lanesCount],
                        (50 - i) * (50 - i) * this.sideOffset / 2500 + 64 + i * car.getDistance() / 25
                        - this.segmentOffsets[i / Game.lanesCount],
                        110 + i);
                car.bounce = 0;
            }
        }
    }

    // roadside objects, per road type
    private void drawObjects(Graphics g, RaceCar car) {
        // sortObjectRows refreshes each group's band indices before the groups that draw through
        // reserved[j] read them.
        this.sortObjectRows();
        int i = 0;
        // Each road type draws its groups in a fixed order, so later groups cover earlier ones. An
        // item is drawn only when its stored distance (getSecondary) is 21 to 190, and the frame
        // index falls as distance grows. Here 4 - d / 50 gives frame 1 at d = 190 and frame 4 at d
        // = 30.
        if (this.roadType == 1) {
            for (int j = this.objects[3].count - 1; j >= 0; j--) {
                if (this.objects[3].getSecondary(j) <= 190 && this.objects[3].getSecondary(j) > 20
                        && (this.objects[3].getPos(0, j) - car.odometer > 0
                        && this.objects[3].getPos(0, j) - car.odometer < 200
                        || car.odometer > this.totalLength - 190
                        && this.objects[3].getPos(0, j) - car.odometer < 200)) {
                    int k = 4 - this.objects[3].getSecondary(j) / 50;
                    this.drawClipped(g,
                            this.objects[3].image, this.objects[3].frameMap[k],
                            (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + this.objects[3].getTertiary(j)
                            * car.getDistance() / 50 - this.objects[3].frameMap[k][2] / 2,
                            110 + this.objects[3].getTertiary(j) - this.objects[3].frameMap[k][3] - 10);
                }
            }
            for (int j = 0; j < this.objects[0].count; j++) {
                if (this.objects[0].getSecondary(j) <= 190 && this.objects[0].getSecondary(j) > 20) {
                    // The frame comes from 3 - d / 66, so d = 190 gives 1 and d below 66 gives 3.
                    // Items are reached through reserved[j], the band order from sortObjectRows,
                    // and anchor 20 places the image by its top-left corner.
                    g.drawImage(this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66],
                            (50 - this.objects[0].getTertiary(this.objects[0].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[0].getTertiary(this.objects[0].reserved[j]) * car.getDistance() / 60
                            - this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66].getWidth()
                            - 20 * this.objects[0].getTertiary(this.objects[0].reserved[j]) / 10 - 30,
                            110 + this.objects[0].getTertiary(this.objects[0].reserved[j])
                            - this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66].getHeight() - 5,
                            20);
                }
            }
            for (int j = this.objects[1].count - 1; j >= 0; j--) {
                if (this.objects[1].getSecondary(j) <= 190 && this.objects[1].getSecondary(j) > 20) {
                    // frameMap[5 - d / 40] selects frame 1 at d = 190 and frame 5 for d below 40.
                    this.drawClipped(g,
                            this.objects[1].image, this.objects[1].frameMap[5 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 40],
                            (50 - this.objects[1].getTertiary(this.objects[1].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[1].getTertiary(this.objects[1].reserved[j]) * car.getDistance() / 60
                            - this.objects[1].frameMap[5 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 40][2]
                            - 20 * this.objects[1].getTertiary(this.objects[1].reserved[j]) / 10 - 20,
                            110 + this.objects[1].getTertiary(this.objects[1].reserved[j])
                            - this.objects[1].frameMap[5 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 40][3] - 5);
                }
            }
            for (int j = this.objects[2].count - 1; j >= 0; j--) {
                if (this.objects[2].getSecondary(j) <= 190 && this.objects[2].getSecondary(j) > 20) {
                    int y = 110 + this.objects[2].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    // slot = 5 - d / 34 runs from 0 at d = 190 to 5 below 34; offsetTable[5 -
                    // slot] gives a per-slot x correction for the lower piece.
                    int slot = 5 - this.objects[2].getSecondary(j) / 34;
                    //levi
                    this.drawClipped(g, this.objects[2].image, this.objects[2].frameMap[slot],
                            (50 - this.objects[2].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[2].getTertiary(j) * car.getDistance() / 50
                            - this.objects[2].frameMap[slot][2] - 5 - 15 * this.objects[2].getTertiary(j) / 10
                            - this.offsetTable[5 - slot][0],
                            y - this.objects[2].frameMap[slot][3]);
                    // slot2 is slot + 6, so slot2 - 6 is slot. The upper piece is raised by its
                    // own height plus the lower piece's height, so it sits directly on top of the
                    // lower piece.
                    int slot2 = 5 - this.objects[2].getSecondary(j) / 34 + 6;
                    this.drawClipped(g, this.objects[2].image, this.objects[2].frameMap[slot2],
                            (50 - this.objects[2].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[2].getTertiary(j) * car.getDistance() / 50
                            - this.objects[2].frameMap[slot2][2] - 5 - 15 * this.objects[2].getTertiary(j) / 10,
                            y - this.objects[2].frameMap[slot2][3] - this.objects[2].frameMap[slot2 - 6][3]);
                }
            }
            // This pass draws the same stacked pieces again, with the x offset +10 + 23t / 10 in
            // place of -5 - 15t / 10, where t is the stored depth.
            for (int j = this.objects[2].count - 1; j >= 0; j--) {
                if (this.objects[2].getSecondary(j) <= 190 && this.objects[2].getSecondary(j) > 20) {
                    int y = 110 + this.objects[2].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    int slot = 5 - this.objects[2].getSecondary(j) / 34;
                    //pravi
                    this.drawClipped(g,
                            this.objects[2].image, this.objects[2].frameMap[slot],
                            (50 - this.objects[2].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[2].getTertiary(j) * car.getDistance() / 50
                            - this.objects[2].frameMap[slot][2] + 10 + 23 * this.objects[2].getTertiary(j) / 10
                            - this.offsetTable[5 - slot][0],
                            y - this.objects[2].frameMap[slot][3]);
                    int slot2 = 5 - this.objects[2].getSecondary(j) / 34 + 6;
                    this.drawClipped(g,
                            this.objects[2].image, this.objects[2].frameMap[slot2],
                            (50 - this.objects[2].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[2].getTertiary(j) * car.getDistance() / 50
                            - this.objects[2].frameMap[slot2][2] + 10 + 23 * this.objects[2].getTertiary(j) / 10,
                            y - this.objects[2].frameMap[slot2][3] - this.objects[2].frameMap[slot2 - 6][3]);
                }
            }
            return;
        }
        // Road type 2 calls drawRoadEdge and drawRoadLine between object groups. Those shapes
        // cover the groups drawn before them and are covered by the groups drawn after.
        if (this.roadType == 2) {
            for (int j = 0; j < this.objects[4].count; j++) {
                if (this.objects[4].getSecondary(j) <= 190 && this.objects[4].getSecondary(j) > 20
                        && (this.objects[4].getPos(0, j) - car.odometer > 0
                        && this.objects[4].getPos(0, j) - car.odometer < 200
                        || car.odometer > this.totalLength - 190
                        && this.objects[4].getPos(0, j) - car.odometer < 200)) {

                    this.drawClipped(g, this.objects[4].image,
                            this.objects[4].frameMap[4 - this.objects[4].getSecondary(j) / 50],
                            (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + this.objects[4].getTertiary(j) * car.getDistance() / 50
                            - this.objects[4].frameMap[4 - this.objects[4].getSecondary(j) / 50][2] / 2,
                            110 + this.objects[4].getTertiary(j)
                            - this.objects[4].frameMap[4 - this.objects[4].getSecondary(j) / 50][3] - 10);
                }
            }
            for (int j = 0; j < this.objects[2].count; j++) {
                if (this.objects[2].getSecondary(j) <= 190 && this.objects[2].getSecondary(j) > 20) {
                    // 3 - d / 51 gives frame 0 at d = 190 and frame 3 for d up to 50.
                    this.drawClipped(g, this.objects[2].image, this.objects[2].frameMap[3 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 51],
                            (50 - this.objects[2].getTertiary(this.objects[2].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[2].getTertiary(this.objects[2].reserved[j]) * car.getDistance() / 50
                            + 20 * this.objects[2].getTertiary(this.objects[2].reserved[j]) / 10 + 30,
                            110 + this.objects[2].getTertiary(this.objects[2].reserved[j])
                            - this.objects[2].frameMap[3 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 51][3] + 5);
                }
            }
            this.drawRoadEdge(g, car);
            for (int j = 0; j < this.objects[0].count; j++) {
                if (this.objects[0].getSecondary(j) <= 190 && this.objects[0].getSecondary(j) > 20) {
                    g.drawImage(this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66],
                            (50 - this.objects[0].getTertiary(this.objects[0].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[0].getTertiary(this.objects[0].reserved[j]) * car.getDistance() / 60
                            - this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66].getWidth()
                            - 20 * this.objects[0].getTertiary(this.objects[0].reserved[j]) / 10 - 20,
                            110 + this.objects[0].getTertiary(this.objects[0].reserved[j])
                            - this.objects[0].images[3 - this.objects[0].getSecondary(this.objects[0].reserved[j]) / 66].getHeight() - 5,
                            20);
                }
            }
            for (int j = 0; j < this.objects[1].count; j++) {
                if (this.objects[1].getSecondary(j) <= 190 && this.objects[1].getSecondary(j) > 20) {
                    this.drawClipped(g, this.objects[1].image, this.objects[1].frameMap[5 - this.objects[1].getSecondary(j) / 40],
                            (50 - this.objects[1].getTertiary(j)) * this.sideOffset / 50 + 64 + this.objects[1].getTertiary(j)
                            * car.getDistance() / 50 + 20 * this.objects[1].getTertiary(j) / 10 + 25,
                            110 + this.objects[1].getTertiary(j) / 2
                            - this.objects[1].frameMap[5 - this.objects[1].getSecondary(j) / 40][3] - 3);
                }
            }
            this.drawRoadLine(g, car);
            for (int j = 0; j < this.objects[3].count; j++) {
                if (this.objects[3].getSecondary(j) <= 190 && this.objects[3].getSecondary(j) > 20) {
                    int y = 110 + this.objects[3].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    int slot = 5 - this.objects[3].getSecondary(j) / 34;
                    this.drawClipped(g, this.objects[3].image, this.objects[3].frameMap[slot],
                            (50 - this.objects[3].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[slot][2] - 5 - 15 * this.objects[3].getTertiary(j) / 10
                            - this.offsetTable[5 - slot][0],
                            y - this.objects[3].frameMap[slot][3]);
                    int slot2 = 5 - this.objects[3].getSecondary(j) / 34 + 6;
                    this.drawClipped(g, this.objects[3].image, this.objects[3].frameMap[slot2],
                            (50 - this.objects[3].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[slot2][2] - 5 - 15 * this.objects[3].getTertiary(j) / 10,
                            y - this.objects[3].frameMap[slot2][3] - this.objects[3].frameMap[slot2 - 6][3]);
                }
            }
            for (int j = 0; j < this.objects[3].count; j++) {
                if (this.objects[3].getSecondary(j) <= 190 && this.objects[3].getSecondary(j) > 20) {
                    int y = 110 + this.objects[3].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    int slot = 5 - this.objects[3].getSecondary(j) / 34;
                    this.drawClipped(g, this.objects[3].image, this.objects[3].frameMap[slot],
                            (50 - this.objects[3].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[slot][2] + 20 + 23 * this.objects[3].getTertiary(j) / 10
                            - this.offsetTable[5 - slot][0],
                            y - this.objects[3].frameMap[slot][3]);
                    int slot2 = 5 - this.objects[3].getSecondary(j) / 34 + 6;
                    this.drawClipped(g, this.objects[3].image, this.objects[3].frameMap[slot2],
                            (50 - this.objects[3].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[slot2][2] + 20 + 23 * this.objects[3].getTertiary(j) / 10,
                            y - this.objects[3].frameMap[slot2][3] - this.objects[3].frameMap[slot2 - 6][3]);
                }
            }
            return;
        }
        if (this.roadType == 3) {
            for (int j = 0; j < this.objects[3].count; j++) {
                if (this.objects[3].getSecondary(j) <= 190 && this.objects[3].getSecondary(j) > 20
                        && (this.objects[3].getPos(0, j) - car.odometer > 0
                        && this.objects[3].getPos(0, j) - car.odometer < 200
                        || car.odometer > this.totalLength - 190
                        && this.objects[3].getPos(0, j) - car.odometer < 200)) {
                    this.drawClipped(g, this.objects[3].image,
                            this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50],
                            (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50][2] / 2,
                            110 + this.objects[3].getTertiary(j)
                            - this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50][3] - 10);
                }
            }
            for (int j = 0; j < this.objects[1].count; j++) {
                if (this.objects[1].getSecondary(j) <= 190 && this.objects[1].getSecondary(j) > 20) {
                    this.drawClipped(g, this.objects[1].image, this.objects[1].frameMap[3 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 51],
                            (50 - this.objects[1].getTertiary(this.objects[1].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[1].getTertiary(this.objects[1].reserved[j]) * car.getDistance() / 60 + 15
                            + 45 * this.objects[1].getTertiary(this.objects[1].reserved[j]) / 10,
                            110 + this.objects[1].getTertiary(this.objects[1].reserved[j])
                            - this.objects[1].frameMap[3 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 51][3] + 5);
                }
            }
            for (int j = 0; j < this.objects[2].count; j++) {
                if (this.objects[2].getSecondary(j) <= 190 && this.objects[2].getSecondary(j) > 20) {
                    this.drawClipped(g, this.objects[2].image, this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40],
                            (50 - this.objects[2].getTertiary(this.objects[2].reserved[j])) * this.sideOffset / 50 + 64
                            - this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40][2]
                            + this.objects[2].getTertiary(this.objects[2].reserved[j]) * car.getDistance() / 60
                            - 20 * this.objects[2].getTertiary(this.objects[2].reserved[j]) / 10 - 10,
                            110 + this.objects[2].getTertiary(this.objects[2].reserved[j])
                            - this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40][3] - 3);
                }
            }
            for (int j = 0; j < this.objects[0].count; j++) {
                if (this.objects[0].getSecondary(j) <= 190 && this.objects[0].getSecondary(j) > 20) {
                    int y = 110 + this.objects[0].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    int slot = 5 - this.objects[0].getSecondary(j) / 34;
                    this.drawClipped(g, this.objects[0].image, this.objects[0].frameMap[slot],
                            (50 - this.objects[0].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[0].getTertiary(j) * car.getDistance() / 40
                            - this.objects[0].frameMap[slot][2] + 10 + 17 * this.objects[0].getTertiary(j) / 8
                            - this.offsetTable[5 - slot][0],
                            y - this.objects[0].frameMap[slot][3]);
                    int slot2 = 5 - this.objects[0].getSecondary(j) / 34 + 6;
                    this.drawClipped(g, this.objects[0].image, this.objects[0].frameMap[slot2],
                            (50 - this.objects[0].getTertiary(j)) * this.sideOffset / 50 + 64
                            + this.objects[0].getTertiary(j) * car.getDistance() / 40
                            - this.objects[0].frameMap[slot2][2] + 10 + 17 * this.objects[0].getTertiary(j) / 8,
                            y - this.objects[0].frameMap[slot2][3] - this.objects[0].frameMap[slot2 - 6][3]);
                }
            }
            return;
        }
        if (this.roadType == 4) {
            for (int j = 0; j < this.objects[3].count; j++) {
                if (this.objects[3].getSecondary(j) <= 190 && this.objects[3].getSecondary(j) > 20
                        && (this.objects[3].getPos(0, j) - car.odometer > 0
                        && this.objects[3].getPos(0, j) - car.odometer < 200
                        || car.odometer > this.totalLength - 190
                        && this.objects[3].getPos(0, j) - car.odometer < 200)) {
                    this.drawClipped(g, this.objects[3].image,
                            this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50],
                            (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + this.objects[3].getTertiary(j) * car.getDistance() / 50
                            - this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50][2] / 2,
                            110 + this.objects[3].getTertiary(j)
                            - this.objects[3].frameMap[4 - this.objects[3].getSecondary(j) / 50][3] - 10);
                }
            }
            for (int j = 0; j < this.objects[1].count; j++) {
                if (this.objects[1].getSecondary(j) <= 190 && this.objects[1].getSecondary(j) > 20) {
                    this.drawClipped(g, this.objects[1].image, this.objects[1].frameMap[3 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 51],
                            (50 - this.objects[1].getTertiary(this.objects[1].reserved[j])) * this.sideOffset / 50 + 64
                            + this.objects[1].getTertiary(this.objects[1].reserved[j]) * car.getDistance() / 50 + 15
                            + 23 * this.objects[1].getTertiary(this.objects[1].reserved[j]) / 10,
                            110 + this.objects[1].getTertiary(this.objects[1].reserved[j])
                            - this.objects[1].frameMap[3 - this.objects[1].getSecondary(this.objects[1].reserved[j]) / 51][3] + 5);
                }
            }
            for (int j = 0; j < this.objects[2].count; j++) {
                if (this.objects[2].getSecondary(j) <= 190 && this.objects[2].getSecondary(j) > 20) {
                    this.drawClipped(g, this.objects[2].image, this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40],
                            (50 - this.objects[2].getTertiary(this.objects[2].reserved[j])) * this.sideOffset / 50 + 64
                            - this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40][2]
                            + this.objects[2].getTertiary(this.objects[2].reserved[j]) * car.getDistance() / 60
                            - 20 * this.objects[2].getTertiary(this.objects[2].reserved[j]) / 10 - 20,
                            110 + this.objects[2].getTertiary(this.objects[2].reserved[j])
                            - this.objects[2].frameMap[5 - this.objects[2].getSecondary(this.objects[2].reserved[j]) / 40][3]);
                }
            }
            for (int j = 0; j < this.objects[0].count; j++) {
                if (this.objects[0].getSecondary(j) <= 190 && this.objects[0].getSecondary(j) > 20) {
                    int y = 110 + this.objects[0].getTertiary(j) - 10;
                    if (y < 110) {
                        y = 110;
                    }
                    // 6 - d / 34 gives frame 1 at d = 190 and frame 6 below 34, so this group's
                    // frame map needs at least seven rows.
                    this.drawClipped(g, this.objects[0].image,
                            this.objects[0].frameMap[6 - this.objects[0].getSecondary(j) / 34],
                            (50 - this.objects[0].getTertiary(j)) * this.sideOffset / 50 + 64 + this.objects[0].getTertiary(j)
                            * car.getDistance() / 50
                            - this.objects[0].frameMap[6 - this.objects[0].getSecondary(j) / 34][2]
                            + 10 + 23 * this.objects[0].getTertiary(j) / 10,
                            y - this.objects[0].frameMap[6 - this.objects[0].getSecondary(j) / 34][3]);
                }
            }
            // While the odometer is 1 to 499 units past a milestone, three copies of arrowsSecond
            // and one scrolled arrows image are drawn, all positioned from the arrows width.
            for (int j = 0; j < this.milestones.length; j++) {
                if (car.odometer - this.milestones[j] > 0
                        && car.odometer - this.milestones[j] < 500) {
                    g.drawImage(this.arrowsSecond,
                            (128 - this.arrows.getWidth()) / 2 + 2 * this.arrows.getWidth() - 20,
                            (160 - this.arrows.getHeight()) / 2, 0);
                    g.drawImage(this.arrowsSecond,
                            (128 - this.arrows.getWidth()) / 2 + 2 * this.arrows.getWidth() - this.arrows.getWidth() / 2 - 20,
                            (160 - this.arrows.getHeight()) / 2, 0);
                    g.drawImage(this.arrowsSecond,
                            (128 - this.arrows.getWidth()) / 2 + 2 * this.arrows.getWidth() - this.arrows.getWidth() - 19,
                            (160 - this.arrows.getHeight()) / 2, 0);
                    g.drawImage(this.arrows,
                            (128 - this.arrows.getWidth()) / 2 + 2 * this.arrows.getWidth() - this.arrowShift - 20,
                            (160 - this.arrows.getHeight()) / 2, 0);
                    // Steps the shift by half the width every 150 ms; with width 20 it goes 0, 10,
                    // 20 and back to 0, since only values above the width reset it. This check
                    // also resets the shared startTime.
                    if (this.isIntervalElapsed(150L)) {
                        this.arrowShift += this.arrows.getWidth() / 2;
                        if (this.arrowShift > this.arrows.getWidth()) {
                            this.arrowShift = 0;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws cars and barriers far to near in the order computed by sortDrawQueue, then stores each
     * item's current position as its entry's depth. The sort therefore works on depths from the
     * previous frame.
     */
    private void drawVehicles(Graphics g, RaceCar car) {
        this.sortDrawQueue();
        for (int i = 0; i < this.drawQueue.length; i++) {
            // drawQueue[i].order names the entry to draw at step i. The entry's kind picks the
            // array, 1 for cars and 2 for barriers, and trackIndex and itemIndex locate the item.
            int idx = this.drawQueue[i].order;
            if (this.drawQueue[idx].kind - 1 == 0) {
                boolean flag;
                // The flag passed to draw is true when the item's delay code is 0 or negative.
                if (this.cars[this.drawQueue[idx].trackIndex].getDelay(this.drawQueue[idx].itemIndex) > 0) {
                    flag = false;
                } else {
                    flag = true;
                }
                if (this.finishMode == 1 && this.drawQueue[idx].trackIndex == this.cars.length - 1) {
                    this.cars[this.drawQueue[idx].trackIndex].draw(g, car, this.sideOffset,
                            this.drawQueue[idx], flag, true);
                } else {
                    this.cars[this.drawQueue[idx].trackIndex].draw(g, car, this.sideOffset,
                            this.drawQueue[idx], flag, false);
                }
                this.drawQueue[idx].depth = this.cars[this.drawQueue[idx].trackIndex]
                        .getPos(this.drawQueue[idx].itemIndex,
                                this.cars[this.drawQueue[idx].trackIndex].getOffset(this.drawQueue[idx].itemIndex));
            } else if (this.drawQueue[idx].kind - 2 == 0) {
                this.barriers[this.drawQueue[idx].trackIndex].draw(g, car, this.sideOffset,
                        this.drawQueue[idx], this.arrow);
                this.drawQueue[idx].depth = this.barriers[this.drawQueue[idx].trackIndex]
                        .getPos(this.drawQueue[idx].itemIndex,
                                this.barriers[this.drawQueue[idx].trackIndex].getOffset(this.drawQueue[idx].itemIndex));
            }
        }
    }

    /**
     * For road type 2, draws two dark vertical lines from each scanline of the upper road rows at
     * the right kerb edge, up past y 110. It then draws a filled triangle anchored at the row i =
     * 50 - 7 * lanesCount.
     */
    private void drawRoadEdge(Graphics g, RaceCar car) {
        if (this.roadType == 2) {
            // Rows run while i < 50 - 7 * lanesCount; with lanesCount 5 that is i = 0, 5 and 10.
            for (int i = 0; i < 50 - Game.lanesCount - 6 * Game.lanesCount; i += Game.lanesCount) {
                g.setColor(29, 54, 39);
                int j = i + Game.lanesCount;
                int k = (50 - i) * (50 - i) * this.sideOffset / 2500 + 64 + i * car.getDistance() / 25
                        + this.segmentOffsets[i / Game.lanesCount]
                        + this.kerbRight[i / Game.lanesCount][2] / 2 - 5;
                int m = (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + j * car.getDistance() / 25
                        + this.segmentOffsets[j / Game.lanesCount]
                        + this.kerbRight[j / Game.lanesCount][2] / 2;
                int y1 = 110 + i;
                int y2 = 110 + j;
                int n = 0;
                while (n < Game.lanesCount) {
                    // Linear interpolation between the edge x at row i (k) and at the next row
                    // (m). Because 110 + i + n - y1 is n and y2 - y1 is lanesCount, k 70 and m 80
                    // with lanesCount 5 give 70, 72, 74, 76 and 78.
                    int x = (110 + i + n - y1) * (m - k) / (y2 - y1) + k;
                    g.drawLine(x - 4, 110 + i + n,
                            x - 4, 110 - i - n - 10);
                    g.drawLine(x - 2, 110 + i + n,
                            x - 2, 110 - i - n - 10);
                    n++;
                }
            }
        }
        for (int i = 0; i < 50 - Game.lanesCount; i += Game.lanesCount) {
            // Only the row i = 50 - 7 * lanesCount does any work, so at most one triangle is
            // drawn; with lanesCount 5 that row is i = 15.
            if (i == 50 - 7 * Game.lanesCount) {
                int j = i + Game.lanesCount;
                int k = (50 - i) * (50 - i) * this.sideOffset / 2500 + 64 + i * car.getDistance() / 25
                        + this.segmentOffsets[i / Game.lanesCount]
                        + this.kerbRight[i / Game.lanesCount][2];
                int m = (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + j * car.getDistance() / 25
                        + this.segmentOffsets[j / Game.lanesCount]
                        + this.kerbRight[j / Game.lanesCount][2];
                int y2 = 110 + i;
                int y3 = 110 + j;
                // 110 + i - y2 is zero, so x1 equals k, the kerb edge at this row.
                int x1 = (110 + i - y2) * (m - k) / (y3 - y2) + k;
                g.setColor(189, 131, 56);
                // The first x is the edge expression at row 0 with the (50 - 0)^2 / 2500 factor
                // written out. It reduces to sideOffset + 64 + segmentOffsets[0] + half the first
                // kerb width - 5.
                GameCanvas.instance.fillTriangle(g,
                        -5 + 2500 * this.sideOffset / 2500 + 64 + 0 * car.getDistance() / 25
                        + this.segmentOffsets[0 / Game.lanesCount]
                        + this.kerbRight[0 / Game.lanesCount][2] / 2,
                        101, x1,
                        65, x1,
                        46);
            }
        }
    }

    /**
     * Draws one filled triangle from the row-0 kerb edge at y 112 to two points at x1, at y 110 +
     * i and y 110 + i + 39, using the row i = 50 - 7 * lanesCount. With lanesCount 5 those y
     * values are 125 and 164.
     */
    private void drawRoadLine(Graphics g, RaceCar car) {
        for (int i = 0; i < 50 - Game.lanesCount; i += Game.lanesCount) {
            if (i == 50 - 7 * Game.lanesCount) {
                int j = i + Game.lanesCount;
                int k = (50 - i) * (50 - i) * this.sideOffset / 2500 + 64 + i * car.getDistance() / 25
                        + this.segmentOffsets[i / Game.lanesCount]
                        + this.kerbRight[i / Game.lanesCount][2];
                int m = (50 - j) * (50 - j) * this.sideOffset / 2500 + 64 + j * car.getDistance() / 25
                        + this.segmentOffsets[j / Game.lanesCount]
                        + this.kerbRight[j / Game.lanesCount][2];
                int y2 = 110 + i;
                int y3 = 110 + j;
                int x1 = (110 + i - y2) * (m - k) / (y3 - y2) + k;
                g.setColor(90, 34, 29);
                GameCanvas.instance.fillTriangle(g,
                        -5 + 2500 * this.sideOffset / 2500 + 64 + 0 * car.getDistance() / 25
                        + this.segmentOffsets[0 / Game.lanesCount]
                        + this.kerbRight[0 / Game.lanesCount][2] / 2,
                        112, x1,
                        110 + i, x1,
                        110 + i + 39);
            }
        }
    }

    /**
     * Rebuilds the identity order, copies the stored depths, and sorts them largest first while
     * swapping order values alongside, so drawVehicles starts with the farthest item. For depths
     * 5, 9 and 2 the result is 9, 5, 2 with order 1, 0, 2.
     */
    private void sortDrawQueue() {
        // n counts entries in the same car-then-barrier order used to size the queue in loadTrack.
        int n = 0;
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = 0; j < this.cars[i].count; j++) {
                this.drawQueue[n].order = n;
                n++;
            }
        }
        for (int i = 0; i < this.barriers.length; i++) {
            for (int j = 0; j < this.barriers[i].count; j++) {
                this.drawQueue[n].order = n;
                n++;
            }
        }
        for (int i = 0; i < this.drawQueue.length; i++) {
            this.depths[i] = this.drawQueue[i].depth;
        }
        // Each position i is compared with every later j, and the pair is swapped whenever the
        // later depth is larger; equal depths are not swapped.
        for (int i = 0; i < this.drawQueue.length - 1; i++) {
            for (int j = i; j < this.drawQueue.length; j++) {
                if (this.depths[i] < this.depths[j]) {
                    int tmp = this.depths[i];
                    this.depths[i] = this.depths[j];
                    this.depths[j] = tmp;
                    int order = this.drawQueue[i].order;
                    this.drawQueue[i].order = this.drawQueue[j].order;
                    this.drawQueue[j].order = order;
                }
            }
        }
    }

    /**
     * Maps each group's items into distance bands: reserved[b] receives the index of an item whose
     * stored distance falls in band b, with the nearest band last. Count 3 splits at 140 and 80,
     * count 4 at 150, 100 and 50, and count 6 at 170, 140, 110, 80 and 40; other counts are left
     * alone. When several items share a band, the last one's index stays, and an empty band keeps
     * its old value.
     */
    private void sortObjectRows() {
        for (int i = 0; i < this.objects.length; i++) {
            for (int j = 0; j < this.objects[i].count; j++) {
                if (this.objects[i].count == 3) {
                    if (this.objects[i].getSecondary(j) > 140 && this.objects[i].getSecondary(j) <= 200) {
                        this.objects[i].reserved[0] = j;
                    } else if (this.objects[i].getSecondary(j) > 80 && this.objects[i].getSecondary(j) <= 140) {
                        this.objects[i].reserved[1] = j;
                    } else if (this.objects[i].getSecondary(j) > 0 && this.objects[i].getSecondary(j) <= 80) {
                        this.objects[i].reserved[2] = j;
                    }
                }
                if (this.objects[i].count == 4) {
                    if (this.objects[i].getSecondary(j) > 150 && this.objects[i].getSecondary(j) <= 200) {
                        this.objects[i].reserved[0] = j;
                    } else if (this.objects[i].getSecondary(j) > 100 && this.objects[i].getSecondary(j) <= 150) {
                        this.objects[i].reserved[1] = j;
                    } else if (this.objects[i].getSecondary(j) > 50 && this.objects[i].getSecondary(j) <= 100) {
                        this.objects[i].reserved[2] = j;
                    } else if (this.objects[i].getSecondary(j) > 0 && this.objects[i].getSecondary(j) <= 50) {
                        this.objects[i].reserved[3] = j;
                    }
                } else if (this.objects[i].count == 6) {
                    if (this.objects[i].getSecondary(j) > 170 && this.objects[i].getSecondary(j) <= 200) {
                        this.objects[i].reserved[0] = j;
                    } else if (this.objects[i].getSecondary(j) > 140 && this.objects[i].getSecondary(j) <= 170) {
                        this.objects[i].reserved[1] = j;

                    } else if (this.objects[i].getSecondary(j) > 110 && this.objects[i].getSecondary(j) <= 140) {
                        this.objects[i].reserved[2] = j;

                    } else if (this.objects[i].getSecondary(j) > 80 && this.objects[i].getSecondary(j) <= 110) {
                        this.objects[i].reserved[3] = j;

                    } else if (this.objects[i].getSecondary(j) > 40 && this.objects[i].getSecondary(j) <= 80) {
                        this.objects[i].reserved[4] = j;

                    } else if (this.objects[i].getSecondary(j) > 0 && this.objects[i].getSecondary(j) <= 40) {
                        this.objects[i].reserved[5] = j;

                    }
                }
            }
        }
    }

    /**
     * Returns true at most once per interval, because success restarts startTime at the current
     * time. The test is strict, so exactly interval ms is not yet enough. Since startTime is
     * shared, any caller's success restarts the clock for the others.
     */
    private boolean isIntervalElapsed(long interval) {
        if (System.currentTimeMillis() - this.startTime - interval > 0L) {
            this.startTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Draws a value from the digit strip under a 7-pixel clip by shifting the strip left by digit
     * * 7. In spaced mode the tens digit goes at x and the units digit at x + 4, so value 37 puts
     * the strip at x - 21 and at x + 4 - 49; values of 100 or more give a tens index above 9. The
     * clip ends reset to the full 128 by 160 area, and any exception is printed and ignored.
     */
    private void drawDigit(Graphics g, long value, int x, int y, Image image, boolean spaced) {
        try {
            int k = 0;
            if (spaced) {
                for (int m = 0; m < 2; m++) {
                    g.setClip(x + m * 4, y, 7, 10);
                    if (m == 0) {
                        g.drawImage(image,
                                (int) (x + m * 4 - value / 10L * 7), y, 0);
                    } else if (m == 1) {
                        g.drawImage(image,
                                (int) (x + m * 4 - value % 10L * 7), y, 0);
                    }
                }
            } else {
                g.setClip(x, y, 7, image.getHeight());
                g.drawImage(image,
                        (int) (x - value * 7), y, 0);
            }
            g.setClip(0, 0, 128, 160);
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    // little-endian table: row count, then x, y, right, bottom per row (stored as x, y, width, height)
    public final short[][] loadShortTable(String resourcePath) {
        // Returned unchanged if the resource is missing or the header cannot be read.
        short[][] data = new short[0][0];
        // getResourceAsStream returns null for a missing resource; the first readByte then throws,
        // and the catch returns the empty table.
        InputStream in = ((Object) MainClass.mainInstance).getClass().getResourceAsStream(resourcePath);
        DataInputStream stream = new DataInputStream(in);
        try {
            byte lo = stream.readByte();
            byte hi = stream.readByte();
            // Each 16-bit value is stored low byte first, so bytes 0x2C then 0x01 give 300. The
            // mask on hi << 8 keeps bits 8 to 15, and the short cast turns values from 32768 up
            // negative.
            short rows = (short) (lo & 0xFF | hi << 8 & 65280);
            data = new short[rows][4];
            // Rows are allocated before reading, so if reading stops midway the catch returns this
            // table with the rows read so far and zeros after them.
            for (int i = 0; i < rows; i++) {
                data[i] = new short[4];
                byte b0 = stream.readByte();
                hi = stream.readByte();
                data[i][0] = (short) (b0 & 255 | hi << 8 & 65280);
                b0 = stream.readByte();
                hi = stream.readByte();
                data[i][1] = (short) (b0 & 255 | hi << 8 & 65280);
                b0 = stream.readByte();
                hi = stream.readByte();
                data[i][2] = (short) (b0 & 255 | hi << 8 & 65280);
                short[] shArr = data[i];
                // Column 2 is read as a right edge and turned into a width by subtracting x, so
                // right 50 with x 10 gives 40; column 3 becomes a height in the same way.
                shArr[2] -= data[i][0];
                b0 = stream.readByte();
                hi = stream.readByte();
                data[i][3] = (short) (b0 & 255 | hi << 8 & 65280);
                shArr = data[i];
                shArr[3] -= data[i][1];
            }
            in.close();
            return data;
        } catch (Exception ex) {}
        return data;
    }

    /**
     * Draws one frame of a sprite sheet. The clip is narrowed to frameData[2] by frameData[3] at
     * (x, y), and the sheet is offset by the frame's x and y so that frame lands there. Frame {40,
     * 0, 16, 20} drawn at (60, 100) puts the sheet at (20, 100). The clip ends reset to the full
     * 128 by 160 area, so a clip set before the call is lost.
     */
    public final void drawClipped(Graphics g, Image sheet, short[] frameData, int x, int y) {
        g.clipRect(x, y, frameData[2], frameData[3]);
        g.drawImage(sheet, x - frameData[0], y - frameData[1], 0);
        g.setClip(0, 0, 128, 160);
    }
}
