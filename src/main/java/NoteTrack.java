import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps per-lane note state in parallel arrays indexed by lane. The constructor sizes all of them
 * to n.
 */
public final class NoteTrack extends Track {
    private int[] noteDistances;
    private boolean[] noteActive;
    public int wrapLength;
    private int[] noteOffsets;
    private Random random;

    public NoteTrack(final int n, final short n2) {
        super(n, n2);
        this.noteDistances = new int[n];
        this.noteOffsets = new int[n];
        this.noteActive = new boolean[n];
        this.extraValues = new int[n];
        this.random = new Random();
        for (int i = 0; i < n; ++i) {
            this.extraValues[i] = 0;
        }
    }

    /**
     * Only the upper bound is checked. A negative index throws instead of returning the default.
     */
    public final boolean isActive(final int n) {
        if (n < this.count) {
            return this.noteActive[n];
        }
        return false;
    }

    /**
     * Distances are stored scaled by 100. For example, a stored 250 is returned as 2.
     */
    public final int getSpeed(final int n) {
        if (n < this.count) {
            return this.noteDistances[n] / 100;
        }
        return -1;
    }

    public final int getOffset(final int n) {
        if (n < this.count) {
            return this.noteOffsets[n];
        }
        return -1;
    }

    public final void setActive(final int n, final boolean b) {
        this.noteActive[n] = b;
    }

    public final void setSpeed(final int n, final int n2) {
        this.noteDistances[n] = n2;
    }

    public final void setOffset(final int n, final int n2) {
        this.noteOffsets[n] = n2;
    }

    /**
     * Wraps by adding or subtracting wrapLength once, so a step must not exceed wrapLength. For
     * example, with wrapLength 1000, position 950 plus a step of 120 gives 1070, which wraps to
     * 70.
     */
    public final void advanceLane(final int n) {
        final int[] array = this.table[n];
        final int currentIndex = this.getPoint(n);
        array[currentIndex] += this.noteDistances[n] / 100;
        if (this.table[n][this.getPoint(n)] > this.wrapLength) {
            final int[] array2 = this.table[n];
            final int currentIndex2 = this.getPoint(n);
            array2[currentIndex2] -= this.wrapLength;
        }
        if (this.table[n][this.getPoint(n)] < 0) {
            final int[] array3 = this.table[n];
            final int currentIndex3 = this.getPoint(n);
            array3[currentIndex3] += this.wrapLength;
        }
    }

    public final void drawNote(final Graphics graphics, final RaceCar raceCar, final int n, final Note note, final boolean b, final boolean b2) {
        // Sprites are drawn only for speeds 11 to 189, which keeps the frame indexes in range. In
        // that range 5 - speed / 40 gives 1 to 5, and 3 - speed / 51 gives 0 to 3.
        if (this.getDistance(note.item) < 190 && this.getDistance(note.item) > 10) {
            final int n2 = GameState.roadMaxWidth / 10 - this.extraValues[note.item];
            final int offsetOf = this.getRow(note.item);
            // The divisor 2 * roadMaxWidth / 10 is zero when roadMaxWidth is below 5.
            final int n3 = (GameState.roadMinWidth * 10 + offsetOf * 2 * GameState.speedFactor) * 100 * n2 / (2 * GameState.roadMaxWidth / 10) / 1000;
            final int n4 = (GameState.roadMinWidth * 10 + offsetOf * 2 * GameState.speedFactor) * 100 / 1000;
            if (!b && !b2) {
                int n5;
                // Offsets below 10 are lifted, so the sprite bottom never goes past row 138 minus
                // the frame height.
                if ((n5 = 138 + this.getRow(note.item) - this.frames[5 - this.getDistance(note.item) / 40][3] - 10) < 138 - this.frames[5 - this.getDistance(note.item) / 40][3]) {
                    n5 = 138 - this.frames[5 - this.getDistance(note.item) / 40][3];
                }
                if (this.isActive(note.item)) {
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / (200 / (this.frames.length - 1))], (70 - offsetOf) * (70 - offsetOf) * n * 15 / 49000 + 88 + offsetOf * raceCar.getPosition() / 50 - n4 / 2 + n3 - this.frames[5 - this.getDistance(note.item) / 40][2] / 2, n5);
                }
            } else if (!b2) {
                int n6;
                if ((n6 = 138 + this.getRow(note.item) - this.frames[3 - this.getDistance(note.item) / 51][3] - 10) < 138 - this.frames[3 - this.getDistance(note.item) / 51][3]) {
                    n6 = 138 - this.frames[3 - this.getDistance(note.item) / 51][3];
                }
                if (this.isActive(note.item)) {
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / 51], (70 - offsetOf) * (70 - offsetOf) * n * 15 / 49000 + 88 + offsetOf * raceCar.getPosition() / 50 - n4 / 2 + n3 - this.frames[3 - this.getDistance(note.item) / 51][2] / 2, n6);
                }
            } else if (b2) {
                int n7;
                if ((n7 = 138 + this.getRow(note.item) - this.frames[5 - this.getDistance(note.item) / 40][3] - 10) < 138 - this.frames[5 - this.getDistance(note.item) / 40][3]) {
                    n7 = 138 - this.frames[5 - this.getDistance(note.item) / 40][3];
                }
                if (this.isActive(note.item)) {
                    // This branch divides the car position by 30 instead of 50, which gives a
                    // larger sideways shift.
                    TrackScene.instance.drawSprite(graphics, this.image, this.frames[this.frames.length - 1 - this.getDistance(note.item) / (200 / (this.frames.length - 1))], (70 - offsetOf) * (70 - offsetOf) * n * 15 / 49000 + 88 + offsetOf * raceCar.getPosition() / 30 - n4 / 2 + n3 - this.frames[5 - this.getDistance(note.item) / 40][2] / 2, n7);
                }
            }
        }
    }

    /**
     * Every note is cleared and then re-activated only if it lies within n ahead of trip.
     */
    public final void updateNotes(final RaceCar raceCar, final int n, final boolean b) {
        for (int i = 0; i < this.count; ++i) {
            this.setActive(i, false);
            // Near the end of the wrap, with trip at least wrapLength - 200, notes behind trip are
            // measured against trip - wrapLength. This lets notes at the start of the next lap
            // show before the wrap.
            if (raceCar.trip + 200 - this.wrapLength > 0 && this.getPosition(i, this.getPoint(i)) - raceCar.trip + 50 < 0) {
                final int n2 = raceCar.trip - this.wrapLength;
                if (this.getPosition(i, this.getPoint(i)) - n2 <= 0) {
                    // Passed notes step to the next path index and go back to 0 after index
                    // pointCount - 1.
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        final int n3 = this.getPoint(i) + 1;
                        this.setPoint(i, n3);
                    } else {
                        this.setPoint(i, 0);
                    }
                } else if (this.getPosition(i, this.getPoint(i)) - n2 - n <= 0) {
                    this.setActive(i, true);
                    this.setDistance(i, this.getPosition(i, this.getPoint(i)) - n2);
                    // The + binds before the <<, so the divisor is (33 + speed) * 4. For example,
                    // speed 100 gives 8880 / 532 = 16, and speed 0 gives 90.
                    this.setRow(i, (11880 - 30 * this.getDistance(i)) / (33 + this.getDistance(i) << 2));
                    // Capping at 69 keeps (70 - offset) at 1 or more in the drawNote scaling.
                    if (this.getRow(i) >= 70) {
                        this.setRow(i, 69);
                    }
                }
            } else if (this.getPosition(i, this.getPoint(i)) - raceCar.trip + 100 > 0 && this.getPosition(i, this.getPoint(i)) - raceCar.trip - 300 < 0) {
                if (this.getPosition(i, this.getPoint(i)) - raceCar.trip <= 0) {
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        if (b) {
                            this.random.setSeed(System.currentTimeMillis());
                            // Math.abs of nextInt() % 1000 is 0 to 999, so a passed note is
                            // rescheduled 500 to 1499 ahead.
                            final int n4 = 500 + Math.abs(this.random.nextInt() % 1000);
                            this.setPosition(i, this.getPoint(i), this.getPosition(i, this.getPoint(i)) + n4);
                        }
                        final int n5 = this.getPoint(i) + 1;
                        this.setPoint(i, n5);
                    } else {
                        if (b) {
                            // At the last path index the range is 300 to 1099 instead.
                            final int n6 = 300 + Math.abs(this.random.nextInt() % 800);
                            this.setPosition(i, this.getPoint(i), this.getPosition(i, this.getPoint(i)) + n6);
                        }
                        this.setPoint(i, 0);
                    }
                } else if (this.getPosition(i, this.getPoint(i)) - raceCar.trip - n <= 0) {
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
