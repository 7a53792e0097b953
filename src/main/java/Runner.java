import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moving road objects that advance along the road by their own speed and shift sideways in
 * reaction to lane objects ahead. All per-index arrays have count entries, and states and
 * prevStates take the values 1, 2, 3, -1 and -2.
 */
public final class Runner extends Track
{
    private int[] speeds;
    private int[] timers;
    private boolean[] active;
    private int[] moveDirs;
    public int limit;
    private int[] states;
    private int[] prevStates;
    private int count2;
    public int distance;
    private int[] bonus;
    
    public Runner(final short variant, int count) {
        super(count, variant);
        this.count2 = count;
        this.speeds = new int[this.count2];
        this.timers = new int[this.count2];
        this.active = new boolean[this.count2];
        this.moveDirs = new int[this.count2];
        this.states = new int[this.count2];
        this.prevStates = new int[this.count2];
        this.xPositions = new int[this.count2];
        this.bonus = new int[this.count2];
        // Every index starts in state 1, with prevStates also 1, score 0 and sideways offset
        // (xPositions) 0.
        for (int i = 0; i < this.count2; ++i) {
            this.speeds[i] = 0;
            this.timers[i] = 0;
            this.xPositions[i] = 0;
            this.moveDirs[i] = 0;
            this.active[i] = false;
            this.states[i] = 1;
            this.prevStates[i] = 1;
        }
    }

    /**
     * Speeds are kept in hundredths, so a stored 250 reads back as 2.
     */
    public final int getSpeed(final int index) {
        return this.speeds[index] / 100;
    }

    public final void setSpeed(final int index, final int value) {
        this.speeds[index] = value;
    }

    public final void setActive(final int index, final boolean value) {
        this.active[index] = value;
    }

    public final void setState(final int index, final int value) {
        this.states[index] = this.prevStates[index] = value;
    }

    public final void setBonus(final int index, final int value) {
        this.bonus[index] = value;
    }
    

    /**
     * Called once per index per tick. It moves the object forward by speeds/100, adds the same
     * amount to distance, and wraps the position to 0 once it passes limit.
     */
    public final void move(final RaceCar car, final NoteTrack[] traffic, final int index) {
        //add score
        this.table[index][this.getPoint(index)] += this.speeds[index] / 100;

        this.distance += this.speeds[index] / 100;
        //reset score on wrap
        if (this.table[index][this.getPoint(index)] > this.limit) {
            this.table[index][this.getPoint(index)] = 0;
        }
        //if within range of the car, then check hits
        if (this.table[index][this.getPoint(index)] - car.trip < 200 && this.table[index][this.getPoint(index)] - car.trip > -10) {
            for (int t = 0; t < traffic.length; ++t) {
                for (int j = 0; j < traffic[t].count; ++j) {
                    // A lane object counts only when it is 1 to 99 units ahead of this object, and
                    // its getOffset value picks the response.
                    if (traffic[t].getPosition(j, traffic[t].getPoint(j)) - this.table[index][this.getPoint(index)] < 100 && traffic[t].getPosition(j, traffic[t].getPoint(j)) - this.table[index][this.getPoint(index)] > 0) {
                        if (traffic[t].getOffset(j) == 3) {
                            if (this.states[index] == 3) {
                                this.transition(index, 2);
                            }
                        }
                        else if (traffic[t].getOffset(j) == 2) {
                            // Difficulties 3 and 4 use different targets from difficulties 1 and
                            // 2. Any other difficulty ignores this case.
                            if (GameState.roadType != 4 && GameState.roadType != 3) {
                                if (GameState.roadType == 2 || GameState.roadType == 1) {
                                    // prevStates holds the target of the move in progress, so a -2
                                    // move continues one step per call until it settles.
                                    if (this.prevStates[index] == -2) {
                                        this.transition(index, -2);
                                    }
                                    else if (this.states[index] == 2) {
                                        this.transition(index, 1);
                                    } 
                                }
                            }
                            else if (this.prevStates[index] == 3) {
                                this.transition(index, 3);
                            }
                            else if (this.states[index] == 2) {
                                this.transition(index, 1);
                            }
                        }
                        else if (traffic[t].getOffset(j) == 1) {
                            if (GameState.roadType != 4 && GameState.roadType != 3) {
                                if (GameState.roadType == 2 || GameState.roadType == 1) {
                                    if (this.states[index] == 1) {
                                        this.transition(index, 2);
                                    }
                                    else if (this.states[index] == 2 && this.prevStates[index] == 1) {
                                        this.transition(index, -2);
                                    }
                                }
                            }
                            else if (this.states[index] == 1) {
                                this.transition(index, 2);
                            }
                            else if (this.states[index] == 2 && this.prevStates[index] == 1) {
                                this.transition(index, 3);
                            }
                        }
                        else if (traffic[t].getOffset(j) != -1) {
                            if (traffic[t].getOffset(j) == -2 && this.states[index] == -2) {
                                this.transition(index, 2);
                            }
                        }
                    }
                }
            }
        }
        else if (car.trip - this.table[index][this.getPoint(index)] >= 10 && Math.abs(car.getPosition() - this.xPositions[index]) < 10) {
            // Reached once the car is 10 or more units past the object and within 10 of it
            // sideways. The state then toggles between 1 and 2, and 3 drops back to 2.
            if (this.states[index] == 1) {
                this.transition(index, 2);
            }
            else if (this.states[index] == 2) {
                this.transition(index, 1);
            }
            else if (this.states[index] == 3) {
                this.transition(index, 2);
            }
        }
    }
    
    /**
     * Records the target in prevStates and moves xPositions one unit per call, with moveDirs 1
     * decrementing and -1 incrementing it. states changes only when a stopping value is reached.
     * If no branch matches, moveDirs keeps its last value and that step is still applied.
     */
    private void transition(final int index, final int target) {
        this.prevStates[index] = target;
        // A target of 1 is ignored while already in state 1. At difficulty 3 or 4 the offset drops
        // while above -15 and settles below -15; exactly -15 matches neither branch.
        if (target == 1 && this.states[index] != 1) {
            if (GameState.roadType == 4 || GameState.roadType == 3) {
                if (this.xPositions[index] > -15) {
                    this.moveDirs[index] = 1;
                }
                else if (this.xPositions[index] < -15) {
                    this.states[index] = 1;
                    this.moveDirs[index] = 0;
                }
            }
            else if (GameState.roadType == 2 || GameState.roadType == 1) {
                if (this.xPositions[index] > -18) {
                    this.moveDirs[index] = 1;
                }
                else if (this.xPositions[index] < -18) {
                    this.states[index] = 1;
                    this.moveDirs[index] = 0;
                }
            }
        }
        else if (target == 2) {
            // At difficulty 3 or 4, offsets 1 to 4 and -3 to -1 match no branch, so only an exact
            // 0 settles in state 2.
            if (GameState.roadType == 4 || GameState.roadType == 3) {
                if (this.xPositions[index] > 4) {
                    this.moveDirs[index] = 1;
                }
                else if (this.xPositions[index] <= -4) {
                    this.moveDirs[index] = -1;
                }
                else if (this.xPositions[index] == 0) {
                    this.moveDirs[index] = 0;
                    this.states[index] = 2;
                }
            }
            else if (GameState.roadType == 2 || GameState.roadType == 1) {
                if (this.xPositions[index] > 0) {
                    this.moveDirs[index] = 1;
                }
                else if (this.xPositions[index] <= -18) {
                    this.moveDirs[index] = -1;
                }
                else if (this.xPositions[index] == -5) {
                    this.moveDirs[index] = 0;
                    this.states[index] = 2;
                }
            }
        }
        else if (target == 3) {
            // Target 3 climbs to 13 and settles there. Above 13 no branch matches.
            if (this.xPositions[index] < 13) {
                this.moveDirs[index] = -1;
            }
            else if (this.xPositions[index] == 13) {
                this.moveDirs[index] = 0;
                this.states[index] = 3;
            }
        }
        else if (target == -2) {
            if (this.xPositions[index] >= 18) {
                this.moveDirs[index] = 1;
            }
            else if (this.xPositions[index] < 5) {
                this.moveDirs[index] = -1;
            }
            else if (this.xPositions[index] == 5) {
                this.moveDirs[index] = 0;
                this.states[index] = -2;
            }
        }
        else if (target == -1) {
            if (this.xPositions[index] < 18) {
                this.moveDirs[index] = -1;
            }
            else if (this.xPositions[index] > 18) {
                this.states[index] = -1;
                this.moveDirs[index] = 0;
            }
        }
        if (this.moveDirs[index] == 1) {
            this.xPositions[index]--;
        }
        else if (this.moveDirs[index] == -1) {
            this.xPositions[index]++;
        }
    }

    public final void draw(final Graphics graphics, final RaceCar car, final int curve, final Note entry, final Image image) {
        // Drawn only while secondary is between 20 and 190 and distance is within -10 to 200 of
        // car.distance.
        if (this.getDistance(entry.item) < 190 && this.getDistance(entry.item) > 20 && this.distance - car.distance > -10 && this.distance - car.distance < 200) {
            final int lateral = GameState.roadMaxWidth / 10 - this.xPositions[entry.item];
            final int d = this.getRow(entry.item);
            // Example with roadMaxWidth 400, xPositions 0, roadMinWidth 10 and d 0: lateral is 40, spread
            // is 10000/1000 = 10 and shift is 10000*40/80/1000 = 5.
            final int shift = (10 * GameState.roadMinWidth + d * 2 * GameState.avgStep) * 100 * lateral / (2 * GameState.roadMaxWidth / 10) / 1000;
            final int spread = (10 * GameState.roadMinWidth + d * 2 * GameState.avgStep) * 100 / 1000;
            // Row 5 - secondary/40 runs from 5 down to 1 for secondary 21 to 189. The clamp
            // applies whenever d is below 10.
            int y = 138 + this.getRow(entry.item) - this.frames[5 - this.getDistance(entry.item) / 40][3] - 10;
            if (y < 138 - this.frames[5 - this.getDistance(entry.item) / 40][3]) {
                y = 138 - this.frames[5 - this.getDistance(entry.item) / 40][3];
            }
            // The curve term (70-d)^2*curve*15/49000 gives 15 px at d 0 and 0 px at d 69 when
            // curve is 10.
            TrackScene.instance.drawSprite(graphics, RaceCar.carImage, this.frames[this.frames.length - 1 - this.getDistance(entry.item) / (200 / (this.frames.length - 1))], (70 - d) * (70 - d) * curve * 15 / 49000 + 88 + d * car.getPosition() / 40 - spread / 2 + shift - this.frames[5 - this.getDistance(entry.item) / 40][2] / 2, y);
            graphics.drawImage(image, (70 - d) * (70 - d) * curve * 15 / 49000 + 88 + d * car.getPosition() / 40 - spread / 2 + shift - 9, y - 15, 20);
        }
    }

    /**
     * Marks each index active near the car and moves primary to the next column once the car
     * passes it. Within width ahead it also sets secondary (distance) and tertiary (depth).
     */
    public final void updatePositions(final RaceCar car, final int width) {
        for (int i = 0; i < this.count; ++i) {
            // Near the end of the lap (trip + 200 > limit), a cell more than 50 behind the car
            // counts as wrapped. base turns it into a distance ahead: limit 5000, trip 4900
            // and cell 30 give 130.
            if (car.trip + 200 - this.limit > 0 && this.getPosition(i, this.getPoint(i)) - car.trip + 50 < 0) {
                final int base = car.trip - this.limit;
                this.setActive(i, true);
                if (this.getPosition(i, this.getPoint(i)) - base <= 0) {
                    // Cycles primary through 0 to columns-1, so with 4 columns 3 goes back to 0.
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        this.setPoint(i, this.getPoint(i) + 1);
                    }
                    else {
                        this.setPoint(i, 0);
                    }
                }
                else if (this.getPosition(i, this.getPoint(i)) - base - width <= 0) {
                    
                    final int secondary = this.getPosition(i, this.getPoint(i)) - base;
                    this.setDistance(i, secondary);
                    // Depth shrinks with distance: 100 gives 16 and 200 gives 6. Distance 0 gives
                    // 90, clamped to 69 so that 70 - d in draw stays at least 1.
                    this.setRow(i, (11880 - 30 * secondary) / ((33 + secondary) << 2));
                    
                    if (this.getRow(i) >= 70) {
                        this.setRow(i, 69);
                    }
                }
            }
            else if (this.getPosition(i, this.getPoint(i)) - car.trip + 100 > 0 && this.getPosition(i, this.getPoint(i)) - car.trip - 300 < 0) {
                this.setActive(i, true);
                if (this.getPosition(i, this.getPoint(i)) - car.trip <= 0) {
                    if (this.getPoint(i) - this.pointCount + 1 < 0) {
                        this.setPoint(i, this.getPoint(i) + 1);
                    }
                    else {
                        this.setPoint(i, 0);
                    }
                }
                else if (this.getPosition(i, this.getPoint(i)) - car.trip - width <= 0) {
                	
                    final int secondary = this.getPosition(i, this.getPoint(i)) - car.trip;//secondary = distance to car
                    this.setDistance(i, secondary);
                    
                    this.setRow(i, (11880 - 30 * secondary) / ((33 + secondary) << 2));
                    
                    if (this.getRow(i) >= 70) {
                        this.setRow(i, 69);
                    }
                }
            }
            else {
                // Objects up to 200 ahead keep their flags. Farther ones are deactivated, and they
                // reset to column 0 only from the last column.
                if (this.getPosition(i, this.getPoint(i)) - car.trip - 200 < 0) {
                    continue;
                }
                this.setActive(i, false);
                if (this.getPoint(i) - this.pointCount + 1 < 0) {
                    continue;
                }
                this.setPoint(i, 0);
            }
        }
    }

    /**
     * Mode 1 scales a per-tick speed by fps/20 and any other mode by 20/fps, keeping hundredths.
     * Speed 300 at fps 10 in mode 1 gives 15000, which rounds to 150.
     */
    public final void apply(final int mode, final int index) {
        if (mode == 1) {
            this.speeds[index] = this.roundToUnits(this.speeds[index] * 100 * GameCanvas.instance.fps / 20);
        }else {
            this.speeds[index] = this.roundToUnits(this.speeds[index] * 100 * 20 / GameCanvas.instance.fps);
        }
    }
    
    /**
     * Divides by 100 and rounds up only when the remainder exceeds 50, so 12351 gives 124 and
     * 12350 gives 123. Negative values truncate toward zero.
     */
    private int roundToUnits(final int value) {
        if (value % 100 > 50) {
            return value / 100 + 1;
        }
        return value / 100;
    }
}
