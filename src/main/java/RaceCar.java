/*
 * Models the player's car in a race as integer fields for speed, gauge, lateral position, damage
 * and nitro. The control methods change these fields, and paint, called once per frame, moves the
 * race on and draws the car. paint first calls rescale, which adjusts the speed-side fields to the
 * current fps against a 20 fps baseline kept in the gauge-side fields. It then advances distance
 * and lap, refills nitro on a new lap, sets the GameState end-of-race flags on heavy damage or the
 * final lap, and draws the sprite, nitro flames, brake lights and HUD. The constructor derives the
 * stats from AppState.current.car and its upgrades, calls init and loads the images. A single
 * lastTick timer serves both the distance step and the two-second end screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCar {

    // === ИГРОВЫЕ ХАРАКТЕРИСТИКИ ===
    public int speed;           // Текущая скорость
    /**
     * Cap for speed in accelerate (overdrive allows 300 more); rescale recomputes it from
     * maxGauge, so it holds the fps-scaled value.
     */
    public int maxSpeed;        // Максимальная скорость (шкала)
    /**
     * Added to speed on each accelerate or overdrive call; fps-scaled from gaugeRate by rescale.
     */
    public int accel;           // Ускорение
    public int decel;           // Замедление при торможении
    /**
     * Stored at 100 times the getPosition value; paint draws the car at x = 88 - width/2 -
     * position/300, so larger values move the car left on screen. init starts it at -1300.
     */
    public int position;        // Позиция по оси X ((position/100) в пикселях)
    /**
     * Set to 20 by crash and lowered by one on each paint while crashed; the car is drawn only on
     * even values and raised by this many pixels.
     */
    private int bounce;         // Отскок при ударе (в пикселях)
    public int brakeForce;      // Сила торможения
    /**
     * Follows speed but is never fps-scaled, so rescale copies it back into speed; the HUD shows
     * gauge/4 as km/h.
     */
    public int gauge;           // Шкала скорости (стрелка тахометра)
    /**
     * Unscaled top of the gauge, set by the constructor; rescale restores maxSpeed from it before
     * scaling.
     */
    public int maxGauge;        // Максимум шкалы
    /**
     * Step added to gauge per accelerate call and the unscaled base that rescale turns into accel.
     */
    public int gaugeRate;       // Скорость изменения стрелки (чё нибудь придумаю)
    /**
     * Computed in the constructor from the car number and upgrades[1].
     */
    public int power;           // Мощность ускорения
    /**
     * Step taken off gauge per brake call; init sets it equal to decel, and rescale restores decel
     * from it.
     */
    public int decelRate;       // Замедление стрелки при торможении
    /**
     * Multiplied by GameState.roadMaxWidth to give the lateral bound, in position units, that
     * steer, accelerate and overdrive check; the constructor sets it to 10.
     */
    private int limitFactor;    // Ограничение движения по X
    public int laneStep;        // Шаг смены полосы
    public int laneLimit;
    /**
     * While set, paint calls moveLeft once per frame; moveLeft clears it when targetPosition is
     * reached.
     */
    public boolean movingLeft;
    public boolean movingRight;
    /**
     * Destination of a lane change, in the same units as position.
     */
    public int targetPosition;
    /**
     * Both trip and distance grow by speed/100 per step; only distance feeds the lap count
     * (distance / GameState.trackLength).
     */
    public int trip;            // Общее пройденное расстояние
    public int distance;        // Расстояние для текущего круга
    /**
     * Compared with lap in paint, so nitro is refilled once per lap change.
     */
    private int lastLap;        // Последний круг, в котором было пополнено нитро
    private int lap;            // Текущий круг
    /**
     * Enters the steer divisor as 60 + gear*30; the constructor sets it to 0.
     */
    private short gear;         // Номер передачи

    // === ИНДИКАТОРЫ И ЭКРАН ===
    private short[][] spriteFrames; // Кадры автомобиля
    /**
     * Added to the sprite's y in every draw call.
     */
    public int offsetY;         // Смещение автомобиля по Y
    /**
     * Static, so each new RaceCar reloads it for every instance.
     */
    public static Image carImage; // Общая картинка спрайтов
    /**
     * paint ends the race once this exceeds 200 and clamps it to 200; crash adds to it.
     */
    public int damage;       // Шкала урона
    /**
     * The HUD draws one bar per 24 units; refillNitro adds 48 per lap up to maxNitro.
     */
    public int nitro;        // Запас нитро
    private int maxNitro;       // Максимум нитро
    /**
     * Set on a lap change and consumed by refillNitro, which adds nitro only while this is true.
     */
    private boolean nitroDue;

    /**
     * Indices 0 and 1 are the two right-hand fire images and 2 and 3 the left-hand ones, loaded in
     * the constructor.
     */
    private Image[] flames;        // Анимация нитро
    private Image stopImage;       // Стоп-сигналы
    private boolean braking;       // Флаг торможения
    /**
     * Index into spriteFrames; moveLeft and steer set 1, moveRight sets 2, and most other control
     * methods reset it to 0.
     */
    private short frame;           // Текущий кадр спрайта (0-стоя,1-влево/двигаясь,2-вправо)
    public int curveCount;

    // === NITRO / ФЛАГИ СОСТОЯНИЯ ===
    private long lastTick;         // Системное время для таймеров
    /**
     * Set by crash and cleared by paint when bounce runs out; while set, crash adds no damage and
     * paint blinks the car.
     */
    private boolean crashed;       // Машина мигает после удара
    /**
     * Set by paint when damage passes 200; it keeps the game-over image on screen for two seconds.
     */
    private boolean gameOver;      // Конец гонки
    /**
     * paint clears it after drawing the flames, so it must be set again before each paint for the
     * flames to stay visible.
     */
    public boolean flameVisible;   // Отображение огня от нитро

    /**
     * Picks between the two images of each fire pair on every flame draw.
     */
    private Random random;        // Генератор случайных чисел
    /**
     * Loaded in the constructor; all HUD images are drawn by drawHud.
     */
    public Image menuImage;
    public Image kmhImage;
    public Image roundImage;
    public Image placeImage;
    public Image accelImage;
    public Image steerImage;
    public Image scaleImage;
    public Image digitsImage;
    public Image digits2Image;
    public Image gameOverImage;

    // === МЕТОДЫ УПРАВЛЕНИЯ === todo - изучить подробнее, много неизвестной информации

    // Масштабирование
    public final void rescale() {
        // Runs only when the fps differs from the stored value (scaledFps) by more than 1 and fps
        // is between 1 and 20, so small jitter does not rescale every frame.
        if ((GameCanvas.instance.scaledFps > GameCanvas.instance.fps + 1 || GameCanvas.instance.scaledFps < GameCanvas.instance.fps - 1) && GameCanvas.instance.fps >= 1 && GameCanvas.instance.fps <= 20) {
            // Если fps меняется, корректируем параметры
            if (GameCanvas.instance.scaledFps > 0) {
                // Restores the unscaled values from the gauge-side fields before scaling, so each
                // fps change scales from the 20 fps baseline instead of compounding on earlier
                // results.
                maxSpeed = maxGauge;
                accel = gaugeRate;
                decel = decelRate;
                speed = gauge;

                // Перепринадлежность всех препятствий
                for (int i = 0; i < TrackScene.instance.rivals.length; i++) {
                    // Each rival entry gets apply(1, j) before the new fps is stored and apply(2,
                    // j) after the car is rescaled; the two loops bracket the change.
                    for (int j = 0; j < TrackScene.instance.rivals[i].count; j++) {
                        TrackScene.instance.rivals[i].apply(1, j);
                    }
                }
            }

            // Fields still at 0, for example when the restore block was skipped because scaledFps
            // was not positive, fall back to their base values.
            accel = accel == 0 ? gaugeRate : accel;
            maxSpeed = maxSpeed == 0 ? maxGauge : maxSpeed;
            decel = decel == 0 ? decelRate : decel;

            // Stored before the divisions below, which divide by it; the guard above keeps it
            // between 1 and 20, so it is never zero.
            GameCanvas.instance.scaledFps = GameCanvas.instance.fps;

            // Корректируем значения в зависимости от fps
            maxSpeed = roundHundreds(maxSpeed * 100 * 20 / GameCanvas.instance.scaledFps);
            speed = roundHundreds(speed * 100 * 20 / GameCanvas.instance.scaledFps);
            accel = roundHundreds(accel * 100 * 20 / GameCanvas.instance.scaledFps);
            decel = roundHundreds(decel * 100 * 20 / GameCanvas.instance.scaledFps);

            // Повторное применение препятствий после масштабирования
            for (int k = 0; k < TrackScene.instance.rivals.length; k++) {
                for (int j = 0; j < TrackScene.instance.rivals[k].count; j++) {
                    TrackScene.instance.rivals[k].apply(2, j);
                }
            }
        }

    }

    // Округление
    public final int roundHundreds(int value) {
        if (value % 100 > 50) {
            return value / 100 + 1;
        }
        return value / 100;
    }

    // Получить максимальную скорость (maxSpeed/100)
    public final int getMaxSpeed() {
        // Integer division drops the remainder, e.g. maxSpeed 760 returns 7.
        return maxSpeed / 100;  // todo - почему 100?
    }


    public final int getPosition() {
        // Truncates toward zero, so the starting -1300 returns -13; crash takes its argument in
        // these units.
        return position / 100; // todo - почему 100?
    }

    // Задавание позиции по движения вправо/влево
    // Принимает в качестве аргумента дельту координаты
    public final void steer(int deltaX) {
        // Both directions use frame 1; moveRight is the only method shown that sets frame 2.
        if (deltaX != 0) {
            frame = 1;  // Поворот
        }


        // Тут разбираемся с тем, чтоб при ограничениях движения скорость снижалась
        if (Math.abs(this.position) <= GameState.roadMaxWidth * this.limitFactor && this.speed >= 100) {
            // The step scales with speed/maxSpeed and shrinks with gear: deltaX 10, speed 760,
            // maxSpeed 760, gear 0 gives 760000/45600 = 16 position units.
            this.position += (deltaX * this.speed * 100) / (this.maxSpeed * (60 + this.gear * 30));
        } else if (this.position > GameState.roadMaxWidth * this.limitFactor) {
            this.position = GameState.roadMaxWidth * this.limitFactor;
            this.slowDown();
        } else if (this.position < -(GameState.roadMaxWidth * this.limitFactor)) {
            this.position = -(GameState.roadMaxWidth * this.limitFactor);
            this.slowDown();
        }
    }

    // Смена полосы влево
    public final void moveLeft(int param) {
        // Moving left means raising position toward a larger targetPosition. The step grows with
        // gauge: gauge 760 gives 500*(1+1) = 1000 per frame.
        if (this.position < this.targetPosition) {
            this.position += 500 * ((this.gauge / 400) + 1);
            frame = 1;


            // An overshoot is clamped exactly to the target; within 500 of it the straight sprite
            // is shown one step early.
            if (this.position > this.targetPosition) {
                this.position = this.targetPosition;
                frame = 0;
            } else if (this.position + 500 > this.targetPosition) {
                frame = 0;
            }

        } else {
            // Once the target is reached, the flag is cleared so paint stops calling this method.
            this.position = this.targetPosition;
            movingLeft = false;
        }
    }

    // Смена полосы вправо
    public final void moveRight(int param) {
        // Mirror of moveLeft: position falls toward a smaller targetPosition by the same
        // gauge-based step, using the right-turn frame 2.
        if (this.position > this.targetPosition) {
            this.position -= 500 * ((this.gauge / 400) + 1);
            frame = 2;


            if (this.position < this.targetPosition) {
                frame = 0;
                this.position = this.targetPosition;
            } else if (this.position - 500 < this.targetPosition) {
                frame = 0;
            }

        } else {
            this.position = this.targetPosition;
            movingRight = false;
        }
    }

    // Ускорение
    public final void accelerate() {
        // Speed can pass maxSpeed by at most one accel step before the next call clamps it: 755 +
        // 6 gives 761, and the next call sets 760.
        if (this.speed < this.maxSpeed) {
            this.speed += this.accel;
        } else {
            this.speed = this.maxSpeed;
        }
        // The gauge follows the same step-then-clamp pattern on its own unscaled scale.
        if (this.gauge < this.maxGauge) {
            this.gauge += this.gaugeRate;
        } else {
            this.gauge = this.maxGauge;
        }
        frame = 0;

        // Ограничение скорости при отклонении в сторону
        if ((Math.abs(position) >= GameState.roadMaxWidth * this.limitFactor) && (this.speed > 10)) {
            slowDown();
        }
        // Clears a brake flag set earlier in the same frame so the brake lights are not drawn
        // while accelerating.
        braking = false;
    }

    // Ускорение при нитро
    public final void overdrive() {
        // Same as accelerate with both caps raised by 300: a maxGauge of 760 allows a gauge of
        // 1060, shown as 265 km/h.
        if (this.speed < this.maxSpeed + 300) {
            this.speed += accel;
        } else {
            this.speed = this.maxSpeed + 300;
        }
        if (this.gauge < this.maxGauge + 300) {
            this.gauge += this.gaugeRate;
        } else {
            this.gauge = this.maxGauge + 300;
        }

        frame = 0;

        if ((Math.abs(this.position) >= GameState.roadMaxWidth * limitFactor) && (this.speed > 10)) {
            slowDown();
        }

        braking = false;
    }

    // Торможение
    public final void brake() {
        // Speed may go negative by one decel step; the next call sees a value at or below 0 and
        // zeroes both speed and gauge. For example, 3 - 5 gives -2, then 0.
        if (this.speed > 0) {
            this.speed -= this.decel;
        } else {
            this.speed = 0;
            this.gauge = 0;
        }
        if (this.gauge > 0) {
            this.gauge -= this.decelRate;
        } else {
            this.gauge = 0;
        }

        frame = 0;
        // paint reads this flag to draw the brake lights once and then clears it.
        braking = true;
    }

    /**
     * Sets speed and gauge to the same value without fps scaling; newSpeed 5 gives 500 for both.
     */
    public final void setSpeed(int newSpeed) {
        this.speed = newSpeed * 100;
        gauge = newSpeed * 100;
        frame = 0;
    }

    // Плавное снижение скорости
    public final void slowDown() {
        // Reduction stops once a value is at or below 100, but one step can still drop below it:
        // 150 with brakeForce 80 gives 70.
        if (this.speed > 100) {
            this.speed -= this.brakeForce;
        }
        if (this.gauge > 100) {
            this.gauge -= this.brakeForce;
        }
        frame = 0;

    }

    // Движение
    public final void paint(Graphics g) {
        // Runs first so the physics fields match the current fps before the distance update uses
        // speed.
        rescale();

        // Обновление круга и расстояния
        lap = distance / GameState.trackLength;

        // Пополнение нитро при смене круга
        if (lap - lastLap != 0) {
            nitroDue = true;
            refillNitro();
            lastLap = lap;
        }

        // Damage above 200 ends the race. It is clamped to 200, which the HUD draws as 16 bars.
        if (damage > 200 && !GameState.raceOver) { // Проигрыш от урона
            damage = 200;
            GameState.raceOver = true;
            gameOver = true;
            speed = 0;
            gauge = 0;
            lastTick = System.currentTimeMillis();
        } else if (lap == GameState.totalLaps) { // Конец гонки
            GameState.raceOver = true; ///  todo - тут posible касяк
            if (GameState.place == 1) {
                GameState.levelWon = true;
                braking = true;
                slowDown();
            } else if (!GameState.levelWon) { // Если не щас рестартаем
                GameState.levelWon = false;
                braking = true;
                slowDown();
            }

            // Завершение игры
            if (elapsed(2000)) {
                GameState.mode = 0;
                GameState.restartRequested = true;
            }
        }
        // Обновление дистанции при движении
        if (!GameState.raceOver) // если гонка не завершена
        {
            // While racing, distance grows only when more than 5 ms have passed since lastTick.
            // Speed 760 adds 7 per step. After the race it grows on every frame.
            if (elapsed(5)) // не часто проверяем
            {
                distance += speed / 100;
                trip += speed / 100;
            }
        } else {
            distance += speed / 100;
            trip += speed / 100;
        }

        // Only one lane change is processed per frame, and movingLeft wins if both are set.
        if(movingLeft) moveLeft(0);
        else if(movingRight) moveRight(0);


        // The car is drawn only when the current millisecond count is divisible by 5, which makes
        // it flicker. The game-over image is centred on the 176x208 screen until two seconds pass.
        if (gameOver) { // Конец игры при проигрыше
            speed = 0;
            gauge = 0;

            if (!elapsed(2000)) {
                if ((System.currentTimeMillis() % 5) == 0) {
                    TrackScene.instance.drawSprite(
                        g, carImage, spriteFrames[this.frame],
                        88 - spriteFrames[this.frame][2] / 2 - this.position / 300,
                        208 - spriteFrames[this.frame][3] - 10
                            + this.offsetY - this.bounce
                    );
                }
                g.drawImage(
                    this.gameOverImage, (176 - gameOverImage.getWidth()) / 2,
                    (208 - gameOverImage.getHeight()) / 2, 0
                );
            } else {
                GameState.levelWon = false;
                GameState.mode = 0;
                GameState.restartRequested = true;
            }
        }

        // Entries 2 and 3 of a sprite frame serve as its width and height, so the car is centred
        // at x 88 and offset by position/300; position -1300 shifts it 4 px right.
        if (!crashed) {
            TrackScene.instance.drawSprite(
                g, carImage, spriteFrames[this.frame],
                88 - spriteFrames[this.frame][2] / 2 - this.position / 300,
                208 - spriteFrames[this.frame][3] - 10 + this.offsetY
            );

            // Огонь нитро машины
            if (flameVisible) {
                // Flame offsets are kept per car and per frame. nextInt()%2 can be -1, so
                // Math.abs gives index 0 or 1. flames[0..1] is the right-hand fire and
                // flames[2..3] the left-hand one.
                if (AppState.current.car == 0) {
                    // The fire offsets are set separately for each car and frame. Frame 2, set by
                    // moveRight, has no branch here, so no flames are drawn during a right lane
                    // change.
                    if (frame == 0) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 28,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 5,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                    } else if (frame == 1) { // todo - для функции не поворот это будет проигноренно - мб не заебись
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 31,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 7,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                    } else if (frame == 3) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 26,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 2,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                    }
                } else if (AppState.current.car == 1) {
                    if (frame == 0) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 27,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 6,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                    } else if (frame == 1) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 34,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 12,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                    } else if (frame == 3) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 26,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 4,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 31, 0
                        );
                    }
                } else if (AppState.current.car == 2) {
                    if (frame == 0) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 26,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 7,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                    } else if (frame == 1) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 34,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 13,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                    } else if (frame == 3) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 27,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 3,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 32, 0
                        );
                    }
                } else if (AppState.current.car == 3) {
                    if (frame == 0) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 35,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 8,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                    } else if (frame == 1) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 36,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 10,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                    } else if (frame == 3) {
                        g.drawImage(
                            flames[Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 31,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                        g.drawImage(
                            flames[2 + Math.abs(random.nextInt() % 2)],
                            88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 5,
                            208 - spriteFrames[this.frame][3] - 10
                                + this.offsetY - this.bounce + 26, 0
                        );
                    }
                }
                // Cleared after one draw; whoever sets it must set it again each frame.
                flameVisible = false;
            }
        } else if (bounce > 0) {
            // While bouncing, speed and gauge are held at 200, and the car is drawn only on even
            // bounce values, raised by bounce pixels. From 20 the car is hidden at 19 and drawn 18
            // px higher at 18.
            bounce--;
            speed = 200;
            gauge = 200;
            if (bounce % 2 == 0) {
                TrackScene.instance.drawSprite(
                    g, carImage, spriteFrames[this.frame],
                    88 - spriteFrames[this.frame][2] / 2 - this.position / 300,
                    208 - spriteFrames[this.frame][3] - 10 + this.offsetY - bounce
                );
            }
        } else {
            // On the frame where the crash ends, the car is not drawn.
            bounce = 0;
            // Ends the crash state, so the next crash adds damage again.
            crashed = false;
        }

        // Огни торможения
        if (braking) {
            if (AppState.current.car == 0) {
                if (this.frame == 0) {
                    g.drawImage(
                        stopImage,
                        88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 2,
                        208 - spriteFrames[this.frame][3] - 10 + this.offsetY - bounce + 21,
                        20
                    );
                }
            } else if (AppState.current.car == 1) {
                if (this.frame == 0) {
                    g.drawImage(
                        stopImage,
                        88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 9,
                        208 - spriteFrames[this.frame][3] - 10 + this.offsetY - bounce + 22,
                        20
                    );
                }
            } else if (AppState.current.car == 2) {
                if (this.frame == 0) {
                    g.drawImage(
                        stopImage,
                        88 - spriteFrames[this.frame][2] / 2 - this.position / 300,
                        208 - spriteFrames[this.frame][3] - 10 + this.offsetY - bounce + 13,
                        20
                    );
                }
            } else if (AppState.current.car == 3) {
                if (this.frame == 0) {
                    g.drawImage(
                        stopImage,
                        88 - spriteFrames[this.frame][2] / 2 - this.position / 300 + 9,
                        208 - spriteFrames[this.frame][3] - 10 + this.offsetY - bounce + 14,
                        20
                    );
                }
            }

            // Reset every frame, so the lights show only on frames where brake() or the finish
            // branch set the flag.
            braking = false;
        }


        // Drawn last so the HUD stays on top of the car.
        drawHud(g);
    }

    // === ВНУТРЕННИЕ МЕТОДЫ ===

    // Пополнение нитро
    private void refillNitro() {
        // Adds 48 (two HUD bars) and caps it, e.g. 380 with a maximum of 400 becomes 400, then
        // clears the pending flag.
        if (nitroDue) {
            nitro += 48;
            if (nitro > maxNitro) {
                nitro = maxNitro;
            }
            nitroDue = false;
        }
    }

    // Проверка таймера
    private boolean elapsed(long delay) {
        // Strictly greater than delay; on success it resets lastTick, so every caller restarts the
        // same shared timer.
        if ((System.currentTimeMillis() - lastTick) > delay) {
            lastTick = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    // Рисуем шкалы сообщения о положении и всё прочие сообщениия
    private void drawHud(Graphics g) {

        // The speed panel sits at the bottom-left, 2 px above the 208 px screen edge, and kmhImage
        // at the bottom-right.
        g.drawImage(
            menuImage,
            3,
            206 - menuImage.getHeight(), 0
        );

        g.drawImage(
            kmhImage,
            176 - kmhImage.getWidth() - 3,
            206 - kmhImage.getHeight(), 0
        );
        // Скорость в км/ч
        if (gauge >= 0) {
            // Speed shows as gauge/4, so 760 displays 190; a negative gauge after braking displays
            // 0.
            drawDigits(
                g, gauge / 4,
                176 - kmhImage.getWidth() - 3,
                196 - kmhImage.getHeight(), digits2Image, 10, true
            );
        } else if (gauge < 0) {
            drawDigits(
                g, 0,
                176 - kmhImage.getWidth() - 3,
                196 - kmhImage.getHeight(), digits2Image, 10, true
            );
        }


        // ↑ Верхняя шкала нитро
        g.drawImage(scaleImage, 3, 3, 0);
        // The nitro bars start 3 px inside the left scale image, so 400 nitro fills 16 bars, 48 px
        // wide.
        g.drawImage(accelImage, 3, 3 + scaleImage.getHeight() + 2, 0);
        g.setColor(128, 128, 128);
        // One bar is drawn per 24 units of nitro, at a 3 px pitch.
        for (int i = 0; i < nitro / 24; i++) {
            g.fillRect(6 + (i * 3), 4, 2, scaleImage.getHeight() - 2);
        }

        // ↑ Верхняя шкала урона
        g.drawImage(
            scaleImage,
            176 - scaleImage.getWidth() - 3, 3, 0
        );
        g.drawImage(
            steerImage,
            176 - steerImage.getWidth() - 3, 3 + scaleImage.getHeight() + 2, 0

        );
        g.setColor(128, 128, 128);
        // One bar is drawn per 12 units of damage.
        for (int i = 0; i < this.damage / 12; i++) {
            g.fillRect(
                176 - scaleImage.getWidth() + (i * 3), 4, 2, scaleImage.getHeight() - 2
            );
        }

        // Тут на экран выводим положение заезда
        g.drawImage(
            placeImage,
            3,
            3 + scaleImage.getHeight() + accelImage.getHeight() + digitsImage.getHeight() + 2 + 5 + 6, 0
        );

        // Place and racer count are drawn as single glyphs at x 3 and 17 with a slash at 11, so
        // each must be 0 to 11 for digitsImage's 12 cells.
        drawDigits(
            g, GameState.place,
            3,
            6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12, false
        );

        // Игрок обгоняет i соперника
        drawSlash(
            g, "/",
            11,
            6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12
        );

        // i заезд
        drawDigits(
            g, GameState.racerCount,
            17,
            6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12, false
        );

        // Тутачки - выводим круг
        g.drawImage(
            roundImage,
            176 - roundImage.getWidth() - 3,
            3 + scaleImage.getHeight() + accelImage.getHeight() + digitsImage.getHeight() + 2 + 5 + 6, 0
        );
        // Shows lap+1 until it would pass totalLaps, then lap, so the counter stops at
        // totalLaps/totalLaps: with 3 laps and lap 3 it shows 3.
        if (lap + 1 - GameState.totalLaps <= 0) {
            drawDigits(
                g, lap + 1,
                176 - roundImage.getWidth() - 6,
                6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12, false
            );
        } else {
            drawDigits(
                g, lap,
                176 - roundImage.getWidth() - 6,
                6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12, false
            );
        }

        drawSlash(
            g, "/",
            176 - roundImage.getWidth() - 6 + 5,
            6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12
        );

        drawDigits(
            g, GameState.totalLaps,
            176 - roundImage.getWidth() - 6 + 12,
            6 + scaleImage.getHeight() + accelImage.getHeight() + 6, digitsImage, 12, false
        );
    }


    /**
     * The sprite strip holds digitCount equal cells. Each glyph is clipped to one cell while the
     * strip is shifted left by digit*width. With a 100 px strip of 10 cells, digit 7 is drawn at x
     * - 70.
     */
    private void drawDigits(Graphics g, int value, int x, int y, Image digitSprites, int digitCount, boolean leadingZero) {
        try {
            int digitWidth = digitSprites.getWidth() / digitCount;

            // When leadingZero is true, up to three digits are drawn digitWidth-3 apart, so values
            // must be 0 to 999. Hundreds are drawn only if nonzero, tens if nonzero or the value
            // is above 10, and units always. 105 shows 1, 0 and 5, and 7 shows only its last slot.
            if (leadingZero) {
                // Эксклюзивно для 3-значных чисел используем спец вывод

                for (int place = 0; place < 3; place++) {
                    g.setClip(
                        x + place * (digitWidth - 3), y,
                        digitWidth, digitSprites.getHeight()
                    );
                    if (place == 0 && (value / 100) != 0) {
                        g.drawImage(digitSprites, x + place * (digitWidth - 3) - (value / 100) * digitWidth, y, 0);
                    } else if (place == 1 && ((value % 100) / 10 != 0 || value > 10)) {
                        g.drawImage(digitSprites, x + place * (digitWidth - 3) - ((value % 100) / 10) * digitWidth, y, 0);
                    } else if (place == 2) {
                        g.drawImage(
                            digitSprites,
                            x + place * (digitWidth - 3) - ((value % 100) % 10) * digitWidth, y, 0
                        );
                    }
                }
            } else {
                // Otherwise a single glyph is drawn, so value must lie in 0 to digitCount-1.
                g.setClip(x, y, digitWidth, digitSprites.getHeight());
                g.drawImage(digitSprites, x - (value) * digitWidth, y, 0);
            }

            // Restores the full 176x208 clip so later drawing is not confined to the last glyph
            // cell.
            g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }

    /**
     * Draws glyph 11 of a strip cut into symbolCount cells, and only for "/".
     */
    private void drawSlash(Graphics g, String symbol, int x, int y, Image symbolSprites, int symbolCount) { // todo - выглядит как копия распределения цифр, можно прикрутить сюда это
        try {
            int symbolWidth = symbolSprites.getWidth() / symbolCount;

            // == compares references; callers pass the literal "/", and Java interns string
            // literals, so it matches.
            if (symbol == "/") {
                g.setClip(x, y, symbolWidth, symbolSprites.getHeight());
                g.drawImage(symbolSprites, x - (11) * symbolWidth, y, 0);
            }

            g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }


    // === КОНСТРУКТОР === todo - тональность и поля блин :D
    public RaceCar(int decel, int brakeForce) {
        // Each construction adds 25 to loadProgress: 5 here, 10 in init, 5 after the car images
        // and 5 at the end.
        GameState.loadProgress += 5;

        // Cars below 3 reset the stored fps to 20 and use the per-car speed formula. Car 3
        // leaves the stored fps unchanged.
        if (AppState.current.car < 3) {
            GameCanvas.instance.scaledFps = 20;

            // The gauge scale is four times the shown speed, e.g. car 1 with upgrades[0] = 0
            // gives (120+30+40)*4 = 760.
            maxGauge = (120 + AppState.current.car * 30 + 40 * (AppState.current.upgrades[0] + 1)) * 4; // Скорость
            // upgrades[0] = 1 adds 60 instead of the formula's 80.
            if (AppState.current.upgrades[0] + 1 == 2) {
                maxGauge = (120 + AppState.current.car * 30 + 60) * 4;
            }

            // Integer division gives 6 for cars 0 and 1 and 7 for car 2.
            gaugeRate = 6 + (AppState.current.car / 2);
            // upgrades[1] at 0 costs 20 and at 1 costs nothing: car 2 with upgrades[1] = 0 gives
            // 320.
            power = 320 + AppState.current.car * 10 - (20 * (1 - AppState.current.upgrades[1])); // Ускорение
        } else {
            // Car 3 uses a fixed base: upgrades[0] = 0 gives 950, and gaugeRate is 7 + 1 = 8.
            maxGauge = 900 + (50 * (AppState.current.upgrades[0] + 1)); // Скорость
            gaugeRate = 7 + (AppState.current.car / 2);
            power = 320 + AppState.current.car * 10 - (20 * (1 - AppState.current.upgrades[1])); // Ускорение
        }

        // Инициализация основных характеристик (I? ИНИЦИАЛИЗАЦИЯ еще раз?)
        init(maxGauge, gaugeRate, power, decel, brakeForce);
        // init has already copied maxGauge and gaugeRate into maxSpeed and accel, so both scales
        // match until the first rescale.
        frame = 0;  // Исходный спрайт - стоит (таким образом спряит прямо)
        offsetY = 0;
        gear = 0;
        curveCount = 0;
        bounce = 0;

        // Инициализация переменных для подсчета круга и разного
        lap = 0;
        damage = 0;

        // limitFactor - ограничение хода по X таким образом, чтоб зона коллизий не вылезала за правую или левую границу экрана
        limitFactor = 10;
        laneStep = 3000;
        laneLimit = 4000;

        // Инициализация переменных состояний
        if (AppState.current.car < 3) {
            // Nitro starts full. For example, upgrades[2] = 1 gives 400, which is 16 bars. With
            // car 3, upgrades[2] = 0 gives no bars.
            nitro = maxNitro = 200 * (AppState.current.upgrades[2] + 1);
        } else {
            nitro = maxNitro = 200 * (AppState.current.upgrades[2]);
        }

        crashed = false;
        gameOver = false;
        flameVisible = false;
        nitroDue = false;

        // Used only to pick flame images.
        random = new Random();

        // All loads share one try, so a failed load skips every image after it in this list.
        try {
            // Подгрузка изображений
            carImage = Image.createImage("/images/data/image/cars/backview/car" + AppState.current.car + ".png");

            // Чтение анимаций спрайтов 
            spriteFrames = TrackScene.instance.readSprites("/images/data/image/cars/backview/car" + AppState.current.car + ".bin");



            stopImage = Image.createImage("/images/data/image/cars/player/car" + AppState.current.car + "stop.png");
            GameState.loadProgress += 5;

            // Инициализация интерфейсных изображений
            menuImage = Image.createImage("/images/data/image/interface/menu.png");
            kmhImage = Image.createImage("/images/data/image/interface/kmh.png");
            scaleImage = Image.createImage("/images/data/image/interface/shkala.png");
            accelImage = Image.createImage("/images/data/image/interface/accel.png");
            steerImage = Image.createImage("/images/data/image/interface/yron.png");
            roundImage = Image.createImage("/images/data/image/interface/kryg.png");
            placeImage = Image.createImage("/images/data/image/interface/mesto.png");
            digitsImage = Image.createImage("/images/data/image/interface/cifri.png");
            digits2Image = Image.createImage("/images/data/image/interface/cifri2.png");
            gameOverImage = Image.createImage("/images/data/image/interface/gameover.png");

            // Изображения для анимации нитро
            flames = new Image[4];
            flames[0] = Image.createImage("/images/data/image/cars/nitro/fire_right.png");
            flames[1] = Image.createImage("/images/data/image/cars/nitro/fire_right2.png");
            flames[2] = Image.createImage("/images/data/image/cars/nitro/fire_left.png");
            flames[3] = Image.createImage("/images/data/image/cars/nitro/fire_left2.png");

        } catch (Exception e) {
            e.printStackTrace();
        }

        GameState.loadProgress += 5;
        // Requests garbage collection after loading all the images.
        System.gc();
    }


    /**
     * Sets a standing start: speed and gauge at 0, distance and trip cleared, and position -1300,
     * which puts the car 4 px right of centre. maxSpeed and accel receive unscaled values for
     * rescale to adjust.
     */
    public final void init(int _maxSpeed, int _accel, int _power, int _decel, int _brakeForce) {
        GameState.loadProgress += 5;

        // Инициализация скоростей и позиции
        this.maxSpeed = _maxSpeed;
        this.accel = _accel;
        this.decel = _decel;
        this.brakeForce = _brakeForce;

        this.speed = 0;
        gauge = 0;

        this.position = -1300;
        trip = 0;
        distance = 0;

        decelRate = _decel;
        this.decel = _decel;

        // Starts the shared timer so the first elapsed(5) measures from here.
        lastTick = System.currentTimeMillis();

        GameState.loadProgress += 5;
    }

    // Удар - машину отбрасывает на полосу
    public final void crash(int position) {
        // Takes the position in getPosition units: crash(-13) places the car at -1300.
        this.position = position * 100;
        if (!crashed) {
            // Only the first hit while the car is not blinking adds 10+2*(gauge/100), e.g. gauge
            // 600 adds 22. A total above 200 ends the race on the next paint.
            this.damage += 10 + 2 * (gauge / 100); // Урон за удар начисляется один раз
        }

        // Drops the shown speed to 50 km/h and starts a 20-frame blink handled in paint.
        this.speed = 200;
        gauge = 200;
        bounce = 20;
        crashed = true;
    }
}
