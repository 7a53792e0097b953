/*
 * Keeps the set of held keys as bits in one int: keyPressed sets a bit and keyReleased clears the
 * same bit. applyInput then reads those bits to drive a RaceCar, or, while GameState.paused, to
 * move the pause-menu choice held in quitSelected. A digit key and a directional key share each
 * action: 2 or up, 8 or down, 4 or left, 6 or right. Pausing, resuming and quitting go through a
 * shared cooldown timestamp, so a held key cannot flip the pause state on every call.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    /**
     * Time of the last successful isCooldownReady call. The constructor stamps it, so the pause
     * and fire actions are ignored until more than 500 ms after construction.
     */
    private long lastCheckTime;
    /**
     * Shared pause-menu choice, where true means quit and false means resume. The initial true is
     * replaced by false on every construction.
     */
    public static boolean quitSelected = true;
    /**
     * Bits 0x1 to 0x800 are the keypad keys, 0x1000 and 0x2000 are the raw codes -6 and -7, and
     * 0x4000 to 0x40000 are left, up, right, down and fire.
     */
    private int pressedKeys;

    /**
     * Besides resetting the menu choice and the cooldown clock, each construction adds 5 to
     * GameState.loadProgress.
     */
    public KeyInput() {
        GameState.loadProgress += 5;
        KeyInput.quitSelected = false;
        this.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Each keypad key sets its own bit, so several keys can be held at once. Any other code is
     * mapped through getGameAction.
     */
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                this.pressedKeys |= 0x1;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.pressedKeys |= 0x2;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.pressedKeys |= 0x4;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.pressedKeys |= 0x8;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.pressedKeys |= 0x10;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.pressedKeys |= 0x20;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.pressedKeys |= 0x40;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.pressedKeys |= 0x80;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.pressedKeys |= 0x100;
                break;
            }
            case Canvas.KEY_STAR: {
                this.pressedKeys |= 0x200;
                break;
            }
            case Canvas.KEY_NUM0: {
                this.pressedKeys |= 0x400;
                break;
            }
            case Canvas.KEY_POUND: {
                this.pressedKeys |= 0x800;
                break;
            }
            // Codes -6 and -7 have no Canvas constant, so they are matched as raw numbers.
            case -6: {
                this.pressedKeys |= 0x1000;
                break;
            }
            case -7: {
                this.pressedKeys |= 0x2000;
                break;
            }
            default: {
                // Only codes not matched above reach getGameAction, so a digit key that the device
                // also maps to a direction sets only its digit bit. A code whose action is none of
                // the five sets nothing.
                final int gameAction = GameCanvas.instance.getGameAction(keyCode);
                if (gameAction == Canvas.LEFT) {
                    this.pressedKeys |= 0x4000;
                    } else if (gameAction == Canvas.UP) {
                    this.pressedKeys |= 0x8000;
                } else if (gameAction == Canvas.RIGHT) {
                    this.pressedKeys |= 0x10000;
                    } else if (gameAction == Canvas.DOWN) {
                    this.pressedKeys |= 0x20000;
                } else if (gameAction == Canvas.FIRE) {
                    this.pressedKeys |= 0x40000;
                }
            }
        }
    }

    /**
     * Each case ANDs with the complement of the bit keyPressed set for the same code; for example
     * KEY_STAR uses -513, which is ~0x200. Every other bit is kept, so releasing one key leaves
     * the others held.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                this.pressedKeys &= 0xFFFFFFFE;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.pressedKeys &= 0xFFFFFFFD;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.pressedKeys &= 0xFFFFFFFB;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.pressedKeys &= 0xFFFFFFF7;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.pressedKeys &= 0xFFFFFFEF;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.pressedKeys &= 0xFFFFFFDF;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.pressedKeys &= 0xFFFFFFBF;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.pressedKeys &= 0xFFFFFF7F;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.pressedKeys &= 0xFFFFFEFF;
                break;
            }
            case Canvas.KEY_STAR: {
                this.pressedKeys &= -513;
                break;
            }
            case Canvas.KEY_NUM0: {
                this.pressedKeys &= -1025;
                break;
            }
            case Canvas.KEY_POUND: {
                this.pressedKeys &= -2049;
                break;
            }
            case -6: {
                this.pressedKeys &= 0xFFFFEFFF;
                break;
            }
            case -7: {
                this.pressedKeys &= 0xFFFFDFFF;
                break;
            }
            default: {
                final int gameAction = GameCanvas.instance.getGameAction(keyCode);
                if (gameAction == Canvas.LEFT) {
                    this.pressedKeys &= 0xFFFFBFFF;
                } else if (gameAction == Canvas.UP) {
                    this.pressedKeys &= 0xFFFF7FFF;
                } else if (gameAction == Canvas.RIGHT) {
                    this.pressedKeys &= 0xFFFEFFFF;
                } else if (gameAction == Canvas.DOWN) {
                    this.pressedKeys &= 0xFFFDFFFF;
                } else if (gameAction == Canvas.FIRE) {
                    this.pressedKeys &= 0xFFFBFFFF;
                }
            }
        }
    }

    /**
     * The groups are handled in a fixed order: accelerate, brake, left, right, the -6 key, then
     * fire. Several of them can act in one call, and each call acts again on every key still held,
     * except where isCooldownReady gates the action.
     */
    public final void applyInput(final RaceCar raceCar) {
        // Key 2 or up: while racing, each call with nitro left spends one unit, calls overdrive
        // and sets the flame flag. With nitro 3 and the key held, this happens on three calls and
        // then stops.
        if ((this.pressedKeys & 0x2) == 0x2 || (this.pressedKeys & 0x8000) == 0x8000) {
            // While paused, up and down do not drive; they set quitSelected, which the pause keys
            // then read to choose between resuming and quitting.
            if (GameState.paused) {
                KeyInput.quitSelected = true;
            } else if (raceCar.nitro > 0) {
                --raceCar.nitro;
                raceCar.overdrive();
                raceCar.flameVisible = true;
            }
        }
        // Key 8 or down selects resume while paused; otherwise it brakes on every call for as long
        // as it is held.
        if ((this.pressedKeys & 0x80) == 0x80 || (this.pressedKeys & 0x20000) == 0x20000) {
            if (GameState.paused) {
                KeyInput.quitSelected = false;
            } else {
                raceCar.brake();
            }
        }
        if ((this.pressedKeys & 0x8) == 0x8 || (this.pressedKeys & 0x4000) == 0x4000) {
            if (!GameState.paused) {
                // A lane change is allowed only when gauge / 100 is positive, which means gauge is
                // at least 100.
                if (raceCar.gauge / 100 > 0) {
                    if (!raceCar.movingLeft) {
                        raceCar.movingLeft = true;
                        raceCar.movingRight = false;
                        // The first press moves targetPosition by one laneStep, but only while
                        // position is below laneLimit.
                        if (raceCar.position < raceCar.laneLimit) {
                            raceCar.targetPosition += raceCar.laneStep;
                        }
                    } else if (raceCar.position + 500 > raceCar.targetPosition && raceCar.targetPosition < raceCar.laneLimit) {
                        raceCar.targetPosition += raceCar.laneStep;
                        raceCar.movingLeft = true;
                        raceCar.movingRight = false;
                    }
                }
            } else {
                // While paused, left selects quit just as up does, and right selects resume just
                // as down does.
                KeyInput.quitSelected = true;
            }
        }
        if ((this.pressedKeys & 0x20) == 0x20 || (this.pressedKeys & 0x10000) == 0x10000) {
            if (!GameState.paused) {
                if (raceCar.gauge / 100 > 0) {
                    if (!raceCar.movingRight) {
                        raceCar.movingRight = true;
                        raceCar.movingLeft = false;
                        // This mirrors the lane change above, bounded below by -laneLimit.
                        if (raceCar.position > -raceCar.laneLimit) {
                            raceCar.targetPosition -= raceCar.laneStep;
                        }
                    } else if (raceCar.position - 500 < raceCar.targetPosition && raceCar.targetPosition > -raceCar.laneLimit) {
                        raceCar.targetPosition -= raceCar.laneStep;
                        raceCar.movingRight = true;
                        raceCar.movingLeft = false;
                    }
                }
            } else {
                KeyInput.quitSelected = false;
            }
        }
        // Pausing stores the start time in pauseStart. Resuming adds the elapsed time to
        // pausedDuration, so time spent paused can be kept out of the race clock.
        if ((this.pressedKeys & 0x1000) == 0x1000 && this.isCooldownReady(500L)) {
            // Code -6 pauses. While paused, it either resumes or, when quit is selected, sets
            // restartRequested with mode 0 and levelWon false; in that case paused stays true.
            if (!GameState.paused) {
                GameState.paused = !GameState.paused;
                TrackScene.instance.pauseStart = System.currentTimeMillis();
            } else if (!KeyInput.quitSelected) {
                GameState.paused = !GameState.paused;
                // For example, pauseStart 10000 and a resume at 13500 add 3500 to pausedDuration.
                TrackScene.instance.pausedDuration += System.currentTimeMillis() - TrackScene.instance.pauseStart;
            } else {
                GameState.levelWon = false;
                GameState.mode = 0;
                GameState.restartRequested = true;
            }
        }
        // Fire acts only while paused, with the same resume-or-quit choice as -6, and it cannot
        // pause. Because && short-circuits, the cooldown is checked only when fire is held during
        // a pause. Fire and -6 share lastCheckTime, so if both are held in one call only the first
        // of them succeeds.
        if ((this.pressedKeys & 0x40000) == 0x40000 && GameState.paused && this.isCooldownReady(500L)) {
            if (!KeyInput.quitSelected) {
                GameState.paused = !GameState.paused;
                TrackScene.instance.pausedDuration += System.currentTimeMillis() - TrackScene.instance.pauseStart;
            } else {
                GameState.levelWon = false;
                GameState.mode = 0;
                GameState.restartRequested = true;
            }
        }
    }

    /**
     * Returns true at most once per interval. The timestamp advances only on success, and the
     * comparison is strict, so it needs more than millis ms.
     */
    private boolean isCooldownReady(final long millis) {
        if (System.currentTimeMillis() - this.lastCheckTime > millis) {
            this.lastCheckTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
