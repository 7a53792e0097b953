/*
 * Runs and draws per-lane notes on top of Track. updateNotes compares each lane's value
 * getPosition(i, getPoint(i)) with raceCar.trip. From that it decides which notes are active,
 * advances or respaces the ones already passed, and stores a distance and a screen row for the
 * visible ones. drawNote uses that distance and row to choose a frame and a screen position.
 * advanceLane moves a lane's current table entry by its speed and wraps it by wrapLength.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps per-lane note state in parallel arrays indexed by lane. The constructor sizes all of them
 * to count.
 */
public final class NoteTrack extends Track {
    /**
     * Stored scaled by 100. getSpeed and advanceLane both divide by 100, so a stored speed of
     * magnitude below 100 moves nothing.
     */
    private int[] noteSpeeds;
    private boolean[] noteActive;
    /**
     * Loop length used for wrapping in advanceLane and for measuring from trip - wrapLength in
     * updateNotes. It is not set here, so it stays 0 until a caller assigns it.
     */
    public int wrapLength;
    private int[] noteOffsets;
    private Random random;

    public NoteTrack(final int count, final short type) {
        super(count, type);
        this.noteSpeeds = new int[count];
        this.noteOffsets = new int[count];
        this.noteActive = new boolean[count];
        // xPositions is inherited and is sized to count like the other arrays; drawNote subtracts
        // each lane's entry from roadMaxWidth / 10.
        this.xPositions = new int[count];
        this.random = new Random();
        for (int i = 0; i < count; ++i) {
            this.xPositions[i] = 0;
        }
    }

    /**
     * Only the upper bound is checked, so an index at or above count gives false, while a negative
     * index throws ArrayIndexOutOfBoundsException.
     */
    public final boolean isActive(final int index) {
        if (index < this.count) {
            return this.noteActive[index];
        }
        return false;
    }

    /**
     * Speeds are stored scaled by 100. For example, a stored 250 is returned as 2.
     */
    public final int getSpeed(final int index) {
        if (index < this.count) {
            return this.noteSpeeds[index] / 100;
        }
        return -1;
    }

    public final int getOffset(final int index) {
        if (index < this.count) {
            return this.noteOffsets[index];
        }
        return -1;
    }

    /**
     * Unlike the getters, the setters check no bounds, so any index outside 0 to count - 1 throws.
     */
    public final void setActive(final int index, final boolean active) {
        this.noteActive[index] = active;
    }

    public final void setSpeed(final int index, final int speed) {
        this.noteSpeeds[index] = speed;
    }

    public final void setOffset(final int index, final int offset) {
        this.noteOffsets[index] = offset;
    }

    /**
     * Each check corrects by one wrapLength at most, and a value exactly equal to wrapLength is
     * kept because the test is strict. For example, with wrapLength 1000, entry 980 and stored
     * speed 5000, the entry becomes 1030 and then 30.
     */
    public final void advanceLane(final int index) {
        this.table[index][this.getPoint(index)] += this.noteSpeeds[index] / 100;
        if (this.table[index][this.getPoint(index)] > this.wrapLength) {
            this.table[index][this.getPoint(index)] -= this.wrapLength;
        }
        if (this.table[index][this.getPoint(index)] < 0) {
            this.table[index][this.getPoint(index)] += this.wrapLength;
        }
    }

    /**
     * Draws only notes whose distance is strictly between 10 and 190 and whose lane is active;
     * note.item selects the lane. x adds the curve term (70 - row)^2 * curve * 15 / 49000, the
     * base 88, and the car position scaled by row, then subtracts half of frame column 2. y is
     * based on 138 and subtracts frame column 3.
     */
    public final void drawNote(final Graphics graphics, final RaceCar raceCar, final int curve, final Note note, final boolean oncoming, final boolean obstacle) {
        if (this.getDistance(note.item) < 190 && this.getDistance(note.item) > 10) {
            final int lateral = GameState.roadMaxWidth / 10 - this.xPositions[note.item];
            final int row = this.getRow(note.item);
            // The divisor 2 * roadMaxWidth / 10 is zero when roadMaxWidth is below 5.
            final int shift = (GameState.roadMinWidth * 10 + row * 2 * GameState.avgStep) * 100 * lateral / (2 * GameState.roadMaxWidth / 10) / 1000;
            // Width term shared with shift, divided by 10 overall. For example, roadMinWidth 20,
            // row 30 and avgStep 3 give 380 * 100 / 1000 = 38. With roadMaxWidth 100 and
            // xPositions 0, shift is 38000 * 10 / 20 / 1000 = 19, which cancels spread / 2.
            final int spread = (GameState.roadMinWidth * 10 + row * 2 * GameState.avgStep) * 100 / 1000;
            if (!oncoming && !obstacle) {
                // For row below 10 the clamp takes effect, holding the sprite at 138 minus the
                // frame's column 3. For example, at distance 150, 5 - 150 / 40 picks frame index
                // 2.
                int y = 138 + this.getRow(note.item) - this.frames[5 - this.getDistance(note.item) / 40][3] - 10;
                if (y < 138 - this.frames[5 - this.getDistance(note.item) / 40][3]) {
                    y = 138 - this.frames[5 - this.getDistance(note.item) / 40][3];
                }
                if (this.isActive(note.item)) {
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / (200 / (this.frames.length - 1))], (70 - row) * (70 - row) * curve * 15 / 49000 + 88 + row * raceCar.getPosition() / 50 - spread / 2 + shift - this.frames[5 - this.getDistance(note.item) / 40][2] / 2, y);
                }
            } else if (!obstacle) {
                // Oncoming notes step frames every 51 units from index 3 down, so a distance of 11
                // to 189 gives indices 3 to 0.
                int y = 138 + this.getRow(note.item) - this.frames[3 - this.getDistance(note.item) / 51][3] - 10;
                if (y < 138 - this.frames[3 - this.getDistance(note.item) / 51][3]) {
                    y = 138 - this.frames[3 - this.getDistance(note.item) / 51][3];
                }
                if (this.isActive(note.item)) {
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / 51], (70 - row) * (70 - row) * curve * 15 / 49000 + 88 + row * raceCar.getPosition() / 50 - spread / 2 + shift - this.frames[3 - this.getDistance(note.item) / 51][2] / 2, y);
                }
            } else if (obstacle) {
                int y = 138 + this.getRow(note.item) - this.frames[5 - this.getDistance(note.item) / 40][3] - 10;
                if (y < 138 - this.frames[5 - this.getDistance(note.item) / 40][3]) {
                    y = 138 - this.frames[5 - this.getDistance(note.item) / 40][3];
                }
                if (this.isActive(note.item)) {
                    // Obstacles divide the car position by 30 rather than 50, so they shift
                    // further sideways as the car moves.
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / (200 / (this.frames.length - 1))], (70 - row) * (70 - row) * curve * 15 / 49000 + 88 + row * raceCar.getPosition() / 30 - spread / 2 + shift - this.frames[5 - this.getDistance(note.item) / 40][2] / 2, y);
                }
            }
        }
    }

    /**
     * Every note is cleared and then re-activated only if it lies within range ahead of trip.
     */
    public final void updateNotes(final RaceCar raceCar, final int range, final boolean respace) {
        for (int i = 0; i < this.count; ++i) {
            this.setActive(i, false);
            // Near the end of a loop (trip + 200 beyond wrapLength), a note more than 50 behind
            // trip is measured from trip - wrapLength as if it lay on the next loop. For example,
            // wrapLength 1000, trip 900 and position 100 give base -100 and distance 200.
            if (raceCar.trip + 200 - this.wrapLength > 0 && this.getPosition(i, this.getPoint(i)) - raceCar.trip + 50 < 0) {
                final int base = raceCar.trip - this.wrapLength;
                if (this.getPosition(i, this.getPoint(i)) - base <= 0) {
                    // Passed notes step to the next path index and go back to 0 after index
                    // pointCount - 1.
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        this.setPoint(i, this.getPoint(i) + 1);
                    } else {
                        this.setPoint(i, 0);
                    }
                } else if (this.getPosition(i, this.getPoint(i)) - base - range <= 0) {
                    this.setActive(i, true);
                    this.setDistance(i, this.getPosition(i, this.getPoint(i)) - base);
                    // Since + binds tighter than <<, the divisor is (33 + distance) * 4. Distance
                    // 200 gives 5880 / 932 = 6, distance 0 gives 90, which is clamped to 69, and
                    // beyond 396 the row turns negative.
                    this.setRow(i, (11880 - 30 * this.getDistance(i)) / (33 + this.getDistance(i) << 2));
                    if (this.getRow(i) >= 70) {
                        this.setRow(i, 69);
                    }
                }
            } else if (this.getPosition(i, this.getPoint(i)) - raceCar.trip + 100 > 0 && this.getPosition(i, this.getPoint(i)) - raceCar.trip - 300 < 0) {
                if (this.getPosition(i, this.getPoint(i)) - raceCar.trip <= 0) {
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        if (respace) {
                            // Only this path reseeds from the clock, adding a gap of 500 to 1499.
                            // The wrap path below continues the same generator with a gap of 300
                            // to 1099.
                            this.random.setSeed(System.currentTimeMillis());
                            final int gap = 500 + Math.abs(this.random.nextInt() % 1000);
                            this.setPosition(i, this.getPoint(i), this.getPosition(i, this.getPoint(i)) + gap);
                        }
                        this.setPoint(i, this.getPoint(i) + 1);
                    } else {
                        if (respace) {
                            final int gap = 300 + Math.abs(this.random.nextInt() % 800);
                            this.setPosition(i, this.getPoint(i), this.getPosition(i, this.getPoint(i)) + gap);
                        }
                        this.setPoint(i, 0);
                    }
                } else if (this.getPosition(i, this.getPoint(i)) - raceCar.trip - range <= 0) {
                    this.setActive(i, true);
                    this.setDistance(i, this.getPosition(i, this.getPoint(i)) - raceCar.trip);
                    this.setRow(i, (11880 - 30 * this.getDistance(i)) / (33 + this.getDistance(i) << 2));
                    if (this.getRow(i) >= 70) {
                        this.setRow(i, 69);
                    }
                }
            } else if (this.getPosition(i, this.getPoint(i)) - raceCar.trip - 200 >= 0) {
                this.setActive(i, false);
                if (this.getPoint(i) - this.pointCount + 1 >= 0) {
                    this.setPoint(i, 0);
                }
            }
        }
    }
}
