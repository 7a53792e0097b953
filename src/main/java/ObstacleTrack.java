/*
 * Moves and draws obstacles for several tracks, each holding a row of positions along the road,
 * with one column per track marked current by the primary index. Each frame, update compares the
 * current position with the player's odometer. It advances or resets the column once the obstacle
 * is passed, optionally pushing that position forward by a random gap. When the obstacle lies
 * within settingValue ahead, update marks the track active and stores the distance as secondary
 * and a depth term as tertiary; draw then reads both to pick a sprite frame and screen position.
 * advance moves the current position by the track's speed, wrapping at wrapLength.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ObstacleTrack extends RoadObject {
    private int[] speeds;        // scaled by 100
    private boolean[] active;
    public int wrapLength;       // track length at which positions wrap around
    private int[] delays;
    private Random rng;//randomises the spacing between obstacles

    public ObstacleTrack(int trackCount, short fieldCount) {
        super(trackCount, fieldCount);
        this.speeds = new int[trackCount];
        this.delays = new int[trackCount];
        this.active = new boolean[trackCount];
        // Per-track value subtracted from Game.speed/10 in draw; zero gives an obstacle moving
        // with the road.
        this.extraValues = new int[trackCount];
        rng = new Random();
        for (int i = 0; i < trackCount; i++) {
            this.extraValues[i] = 0;
        }
    }

    public final boolean isActive(int trackIndex) {
        // Out-of-range indices read as inactive instead of throwing.
        return trackIndex < this.count ? this.active[trackIndex] : false;
    }

    public final int getSpeed(int trackIndex) {
        // Converts from the stored hundredths; -1 signals an index past count.
        return trackIndex < this.count ? this.speeds[trackIndex] / 100 : -1;
    }

    public final int getDelay(int trackIndex) {
        return trackIndex < this.count ? this.delays[trackIndex] : -1;
    }

    public final void setActive(int trackIndex, boolean state) {
        this.active[trackIndex] = state;
    }

    public final void setSpeed(int trackIndex, int speed) {
        this.speeds[trackIndex] = speed;
    }

    public final void setDelay(int trackIndex, int delay) {
        this.delays[trackIndex] = delay;
    }

    /**
     * Adds whole units of speed and wraps once in either direction, e.g. wrapLength 1000, position
     * 990, speed 2500 gives 1015, stored as 15.
     */
    public final void advance(int trackIndex) {
        this.table[trackIndex][this.getPrimary(trackIndex)] +=
                this.speeds[trackIndex] / 100;
        if (this.table[trackIndex][this.getPrimary(trackIndex)] > this.wrapLength) {
            this.table[trackIndex][this.getPrimary(trackIndex)] -= this.wrapLength;
        }
        if (this.table[trackIndex][this.getPrimary(trackIndex)] < 0) {
            this.table[trackIndex][this.getPrimary(trackIndex)] += this.wrapLength;
        }
    }

    public final void draw(Graphics g, RaceCar player, int settingValue, DrawEntry drawEntry,
                           boolean useStandardOffset, boolean useRearSpacing) {
        // Only distances from 21 to 189 are drawn, which keeps the frame lookups below in range:
        // secondary/40 is 0..4 and secondary/51 is 0..3.
        if (this.getSecondary(drawEntry.index) < 190 && this.getSecondary(drawEntry.index) > 20) {
            // When extraValues is 0, timeTerm is roughly half of timeTerm2, so the two time terms
            // nearly cancel and the obstacle keeps its road position; a nonzero value leaves a
            // time-driven sideways drift.
            int speedDiff = (int) (((Game.speed / 10 - this.extraValues[drawEntry.index]))),
                    diffTerm = this.getTertiary(drawEntry.index),
                    timeTerm = (Game.tickCount * 10 + diffTerm * 2 * Game.avgStep)
                            * 100 * speedDiff / (2 * Game.speed / 10) / 1000,
                    timeTerm2 = (Game.tickCount * 10 + diffTerm * 2 * Game.avgStep) * 100 / 1000;
            int vertDiff;
            if (!useStandardOffset && !useRearSpacing) {
                // Vertical position is 110 minus entry 3 of the frame row, lowered by tertiary
                // minus 10 but never above that base, e.g. tertiary 16 and entry 20 give 96,
                // tertiary 5 gives the floor 90.
                vertDiff = 110 + this.getTertiary(drawEntry.index)
                        - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3] - 10;
                if (vertDiff < 110 - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3])
                    vertDiff = 110 - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3];
                if (this.isActive(drawEntry.index))
                    RoadView.instance.drawClipped(g, this.image,
                            this.frames[this.frames.length - 1
                                    - this.getSecondary(drawEntry.index) / (200 / (this.frames.length - 1))],
                            (50 - diffTerm) * (50 - diffTerm) * settingValue * 15 / 25000
                                    + 64 + diffTerm * player.getDistance() / 50
                                    - timeTerm2 / 2 + timeTerm - this.frames[5 -
                                    this.getSecondary(drawEntry.index) / 40][2] / 2,
                            vertDiff);
            } else if (!useRearSpacing) {
                // Uses four size steps instead of five: secondary/51 maps 21..189 to rows 3..0.
                vertDiff = 110 + this.getTertiary(drawEntry.index)
                        - this.frames[3 - this.getSecondary(drawEntry.index) / 51][3] - 10;
                if (vertDiff < 110 - this.frames[3 - this.getSecondary(drawEntry.index) / 51][3])
                    vertDiff = 110 - this.frames[3 - this.getSecondary(drawEntry.index) / 51][3];
                if (this.isActive(drawEntry.index))
                    RoadView.instance.drawClipped(g, this.image,
                            this.frames[this.frames.length - 1
                                    - this.getSecondary(drawEntry.index) / 51],
                            (50 - diffTerm) * (50 - diffTerm) * settingValue * 15 / 25000
                                    + 64 + diffTerm * player.getDistance() / 50
                                    - timeTerm2 / 2 + timeTerm - this.frames[3 -
                                    this.getSecondary(drawEntry.index) / 51][2] / 2,
                            vertDiff);
            } else if (useRearSpacing) {
                // Same layout as the first branch, but the player's distance is divided by 30, so
                // the sideways shift is stronger.
                vertDiff = 110 + this.getTertiary(drawEntry.index)
                        - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3] - 10;
                if (vertDiff < 110 - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3])
                    vertDiff = 110 - this.frames[5 - this.getSecondary(drawEntry.index) / 40][3];
                if (this.isActive(drawEntry.index))
                    RoadView.instance.drawClipped(g, this.image,
                            this.frames[this.frames.length - 1
                                    - this.getSecondary(drawEntry.index) / (200 / (this.frames.length - 1))],
                            (50 - diffTerm) * (50 - diffTerm) * settingValue * 15 / 25000
                                    + 64 + diffTerm * player.getDistance() / 30
                                    - timeTerm2 / 2 + timeTerm - this.frames[5 -
                                    this.getSecondary(drawEntry.index) / 40][2] / 2,
                            vertDiff);
            }
        }
    }

    public final void update(RaceCar player, int settingValue, boolean useProbVal) {
        for (int i = 0; i < this.count; i++) {
            // Each track starts inactive every frame; only a branch that finds the obstacle in
            // view reactivates it.
            this.setActive(i, false);

            // Handles the player nearing wrapLength while the obstacle sits more than 50 behind:
            // value is negative, so position minus value measures the obstacle as if it had
            // wrapped ahead.
            if (player.odometer + 200 - this.wrapLength > 0
                    && this.getCell(i, this.getPrimary(i)) - player.odometer + 50 < 0) {
                int value = player.odometer - this.wrapLength;

                if (this.getCell(i, this.getPrimary(i)) - value <= 0) {
                    // Moves to the next column, or back to column 0 after the last one.
                    if (this.getPrimary(i) - this.columns + 1 < 0) {
                        this.setPrimary(i, (this.getPrimary(i) + 1));
                    } else {
                        this.setPrimary(i, 0);
                    }
                } else if (this.getCell(i, this.getPrimary(i)) - value - settingValue <= 0) {
                    this.setActive(i, true);
                    this.setSecondary(i, this.getCell(i, this.getPrimary(i)) - value);
                    // Depth term falls with distance, e.g. distance 100 gives (8880/133)/4 = 16
                    // and distance 200 gives 6; near distances exceed 49 and are clamped.
                    this.setTertiary(i, (int) ((11880 - 30 * this.getSecondary(i)) / (33 + this.getSecondary(i)) / 4));
                    if (this.getTertiary(i) >= 50) this.setTertiary(i, 49);
                }
            } else if (this.getCell(i, this.getPrimary(i)) - player.odometer + 100 > 0
                    && this.getCell(i, this.getPrimary(i)) - player.odometer - 300 < 0) {
                if (this.getCell(i, this.getPrimary(i)) - player.odometer <= 0) {
                    if (this.getPrimary(i) - this.columns + 1 < 0) {
                        if (useProbVal) {
                            // Reseeding from the clock before drawing the gap; the result 0..999
                            // plus 500 moves the passed obstacle 500 to 1499 further on.
                            rng.setSeed(System.currentTimeMillis());
                            this.setCell(i, this.getPrimary(i), 500 + Math.abs(rng.nextInt() % 1000)
                                    + this.getCell(i, this.getPrimary(i)));
                        }
                        this.setPrimary(i, this.getPrimary(i) + 1);
                    } else {
                        if (useProbVal) {
                            // The last column uses a shorter gap of 300 to 1099 before the index
                            // returns to 0.
                            this.setCell(i, this.getPrimary(i), 300 + Math.abs(rng.nextInt() % 800)
                                    + this.getCell(i, this.getPrimary(i)));
                        }
                        this.setPrimary(i, 0);
                    }
                } else if (this.getCell(i, this.getPrimary(i)) - player.odometer - settingValue <= 0) {
                    this.setActive(i, true);
                    this.setSecondary(i, this.getCell(i, this.getPrimary(i)) - player.odometer);
                    this.setTertiary(i, (int) ((11880 - 30 * this.getSecondary(i)) / (33 + this.getSecondary(i)) / 4));
                    if (this.getTertiary(i) >= 50) this.setTertiary(i, 49);
                }
            } else if (this.getCell(i, this.getPrimary(i)) - player.odometer - 200 >= 0) {
                this.setActive(i, false);
                if (this.getPrimary(i) - this.columns + 1 >= 0)
                    this.setPrimary(i, 0);
            }
        }
    }
}
