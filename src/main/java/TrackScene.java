/*
 * Runs one race screen on a 176 by 208 canvas. The constructor derives road type, tier and lap
 * count from the current level and builds roadside lanes, traffic tracks and three rival runners.
 * init must follow before any render: it loads images and sprite rectangles, copies the segments,
 * places objects through TrackLayout and fills the depth-sorted draw list. Unless paused or in
 * fast mode, each render updates the curve offset and moving objects. It then draws sky, road
 * rows, roadside objects and cars back to front, runs the countdown or race timer, and checks
 * collisions and race place. Fields such as sideOffset, segmentIndex, inCurve and startTime carry
 * state across frames.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Управляет сценой гонки: генерация трассы, движение автомобилей, отрисовка и игровая логика
public final class TrackScene 
{
    /**
     * Assigned in the constructor, so it refers to the most recently constructed scene.
     */
    public static TrackScene instance; // Singleton-ссылка
    
    /**
     * Trip values checked in drawObjects for road type 4 only. The arrows show while trip is 1 to
     * 499 past a checkpoint, so a trip of 1600 (100 past 1500) shows them and a trip of 2000 does
     * not.
     */
    private int checkpoints[] = {1500, 3100, 5700, 7300}; // Контрольные точки для стрелок

    /**
     * Pixel shift of the animated arrow. It grows by half the arrow image width every 150 ms and
     * returns to 0 once it exceeds that width, so a 40-pixel image cycles 0, 20, 40, 0.
     */
    private int arrowFrame = 0;
    /**
     * Set on the frame the countdown ends in render; drawTimer measures elapsed race time from it.
     */
    public long raceStart; // Время старта гонки
    public long pauseStart;
    /**
     * drawTimer subtracts this from the elapsed time; the constructor starts it at zero.
     */
    public long pausedDuration; // Время, вычитаемое из таймера гонки
    
    /**
     * trackLength is the sum of all copied segment lengths and marks the lap end for the wrap
     * checks in updateLanes and drawObjects. segmentCount bounds segmentIndex.
     */
    private int trackLength, segmentCount; // Длина трассы, количество сегментов
    /**
     * Each segment supplies a length, a direction character ('|', '<' or '>') and a curve factor,
     * read by updateOffset and drawKerbs.
     */
    private Segment segments[]; // Сегменты трассы
    /**
     * segmentEnd is the trip value where the segment being driven ends. As updateOffset shows,
     * segmentIndex moves to the next segment up to 200 units before that point, while segmentEnd
     * still holds the old end.
     */
    private int segmentEnd, segmentIndex; // Текущий конец сегмента, его индекс
    /**
     * sideOffset is the horizontal shift, in pixels, that curves give the horizon row.
     * columnOffsets holds half the road sprite width for each drawn row and places the road edges.
     */
    private int sideOffset, columnOffsets[]; // Боковое смещение, массив смещений колонок
    
    public Runner rivals[]; // Массив соперников
    public NoteTrack traffic[]; // Массив трека трафика
    public Track lanes[]; // Массив полос с объектами обочины
    
    /**
     * When 1, the last traffic track is left out of the first pass in updateTraffic and gets the
     * extra true flag in drawCars. Types 3 and 4 set 1; types 1 and 2 set 0.
     */
    public int roadMode; // Режим дороги (0 или 1)
    /**
     * Selects textures, backdrop colours, object layout and the lane drawing branch throughout the
     * class.
     */
    public short roadType; // Тип дороги (1-4)
    /**
     * Level divided by three; it sets the lap count and is passed to TrackLayout.
     */
    private short tier; // Текущий уровень сложности
    
    // Текстуры и спрайты
    private Image arrowsImage, arrows2Image, arrowImage;
    /**
     * Drawn first each frame at the top-left, so everything else paints over it.
     */
    private Image skyImage;
    
    /**
     * Shown in array order 3, 2, 1 and start during the four-second countdown.
     */
    private Image countdownImages[]; // Изображения обратного отсчета
    /**
     * A horizontal strip of digit cells 11 pixels apart. drawDigits shows digit d by shifting the
     * image left by 11 times d inside an 11 by 12 clip.
     */
    private Image digitImage; // Изображение цифр для таймера
    
    /**
     * Images for the road rows and roadside strips. On road type 4 this also covers the alternate
     * and overpass kerb strips, which drawKerbs swaps in by trip range.
     */
    private Image roadImage, grassImage, kerbImage, kerbImage2, overpassImage;
    
    /**
     * Each row holds x, y, width and height of one cell, as built by readSprites. roadSprites is
     * read as two halves of rowCount rows, one half per stripe phase.
     */
    private short roadSprites[][], grassSprites[][], kerbSprites[][], kerbSprites2[][], overpassSprites[][];
    /**
     * Read as sideOffsets[6 - frame][0] in drawObjects, where frame runs from 1 to 6, so rows 0 to
     * 5 are used.
     */
    public short sideOffsets[][]; // Смещения для эффектов
    
    /**
     * Filled in init so even indices are true and odd ones false; drawKerbs picks each road row's
     * stripe phase from it.
     */
    private boolean blinkPattern[]; // Паттерн чередования разметки
    /**
     * Set once trip comes within 200 of segmentEnd and segmentIndex has moved on; cleared when
     * trip reaches segmentEnd. This makes each boundary switch happen once.
     */
    private boolean segmentFlag; // Флаг сегмента (для переходов между сегментами)
    /**
     * Set by drawKerbs while the current segment is a curve and cleared on a straight;
     * drawBackground reads it to pick the scenery layer.
     */
    private boolean inCurve; // Флаг поворота (текущий сегмент не прямой)
    
    /**
     * One entry per traffic item and rival item. Each entry keeps its kind, track, item and depth;
     * sortDrawOrder permutes only the order fields to give the back-to-front sequence.
     */
    private Note drawOrder[]; // Порядок отрисовки нот
    /**
     * First a count of all traffic and rival items, then replaced by the count fillDrawOrder
     * returns.
     */
    private int drawCount; // Количество объектов для отрисовки
    /**
     * Depth keys, swapped in step with the order fields during sortDrawOrder.
     */
    private int sortedKeys[]; // Отсортированные ключи для отрисовки
    /**
     * Time mark used by the countdown. isIntervalPassed also resets it, which the road type 4
     * arrow animation relies on.
     */
    private long startTime; // Отметка времени для отсчета и интервалов

    /**
     * Built for the road type. drawBackground asks it for the back layer in curves and the front
     * layer on straights.
     */
    private Scenery overlay; // Объект наложения (фон, небо, трава и т.д.)

    // Конструктор сцены
    public TrackScene() 
    {
        instance = this; // Установка singleton-ссылки

        // Loading progress grows in steps of 5 through the constructor and init.
        GameState.loadProgress += 5;

        // For example level 5 gives 5 % 3 + 1 = 3, and level 13 becomes type 4 through the next
        // line.
        roadType = (short)(AppState.current.level % 3 + 1); // Тип дороги (1-3)
        if(AppState.current.level >= 12) roadType = 4; // Для 12+ — тип 4

        // Integer division, so levels 0 to 2 give tier 0 and levels 12 to 14 give tier 4.
        tier = (short)(AppState.current.level / 3); // Уровень сложности
        // Level 4 has tier 1 and 3 laps. Level 10 has tier 3 and, through the next line, 4 laps
        // rather than 5.
        GameState.totalLaps = (short)(tier + 2);
		if(AppState.current.level >= 9) GameState.totalLaps = (short)(tier + 1); // Корректировка для высоких уровней
		// An AppState index of -1 overrides both rules above with a fixed four laps.
		if(AppState.index == -1) GameState.totalLaps = 4; // Для специального режима (-1)

        GameState.roadType = roadType; // Сохраняем тип дороги
        GameState.levelOption = AppState.current.car; // Сохраняем дополнительный параметр уровня
        // Scenery receives only the road type; the layer it draws is chosen per frame in
        // drawBackground.
        overlay = new Scenery(roadType); // Создаем overlay

        // Chained assignment zeroes all five counters before init accumulates into trackLength and
        // drawCount.
        segmentEnd = trackLength = segmentIndex = sideOffset = drawCount = 0; // Инициализация переменных
        raceStart = pausedDuration = 0L;

        // Обнуление текстур
        arrows2Image = arrowsImage = skyImage = roadImage = overpassImage = kerbImage2 = kerbImage = grassImage = null;
        // Every branch below replaces this for road types 1 to 4.
        lanes = new Track[0]; // Пустой массив полос

        // Seeded from the clock, so the two random traffic kinds of types 1 and 2 can differ
        // between races.
        Random random = new Random(); // Генератор случайных чисел
        random.setSeed(System.currentTimeMillis()); // Инициализация текущим временем

        if (roadType == 1) // Тип 1: 4 полосы
        {
            // Создание полос
			lanes = new Track[4];
            lanes[0] = new Track(3, (short)5);
            // The order array is sized from the count the Track reports; classifyLanes writes item
            // indices into it by distance band.
            lanes[0].order = new int[lanes[0].count]; // Массив для порядка объектов на полосе
			lanes[1] = new Track(3, (short)10);
            lanes[1].order = new int[lanes[1].count];
			lanes[2] = new Track(2, (short)7);
            lanes[2].order = new int[lanes[2].count];
			lanes[3] = new Track(1, (short)8);
            lanes[3].order = new int[lanes[3].count];

            // Java already zero-fills new int arrays, so this loop leaves every order entry at 0.
            for (int idx = 0; idx < lanes.length; ++idx) {
                for (int jdx = 0; jdx < lanes[idx].order.length; ++jdx) lanes[idx].order[jdx] = 0;
            }

            // Создание трека трафика (несколько полос)
            traffic = new NoteTrack[5];
            traffic[0] = new NoteTrack(1, (short) 13);
            traffic[1] = new NoteTrack(1, (short) 11);
            traffic[2] = new NoteTrack(1, (short) 14);
            // Math.abs of nextInt() % 2 is 0 or 1, so this kind is 21 or 24 and the next one is 22
            // or 23.
            traffic[3] = new NoteTrack(1, (short) (21 + 3 * Math.abs(random.nextInt() % 2)));
            traffic[4] = new NoteTrack(1, (short) (22 + Math.abs(random.nextInt() % 2)));

            roadMode = 0; // Режим 0
            // updateState reads rivals[0] to rivals[2] for the race place, so all three runners
            // must exist.
            rivals = new Runner[3]; // 3 соперника
            rivals[0] = new Runner((short) 31, 1);
            rivals[1] = new Runner((short) 31, 1);
            rivals[2] = new Runner((short) 31, 1);
            // The player counts as one more racer, giving 4.
            GameState.racerCount = rivals.length + 1; // Количество соперников + 1
            GameState.loadProgress += 5;
        } else if (roadType == 2) // Тип 2: 5 полос
        {
            // Type 2 has five lanes; drawObjects reads lanes[4] for it.
            lanes = new Track[5];
            lanes[0] = new Track(3, (short)5);
            lanes[0].order = new int[lanes[0].count];
			lanes[1] = new Track(3, (short)6);
            lanes[1].order = new int[lanes[1].count];
			lanes[2] = new Track(3, (short)2);
            lanes[2].order = new int[lanes[2].count];
			lanes[3] = new Track(2, (short)7);
             
            lanes[3].order = new int[lanes[3].count];
			lanes[4] = new Track(1, (short)8);
            lanes[4].order = new int[lanes[4].count];
			for (int idx = 0; idx < lanes.length; ++idx) {
                for (int jdx = 0; jdx < lanes[idx].order.length; ++jdx) lanes[idx].order[jdx] = 0;
            }

            traffic = new NoteTrack[5];
            traffic[0] = new NoteTrack(1, (short) 13);
            traffic[1] = new NoteTrack(1, (short) 11);
            traffic[2] = new NoteTrack(1, (short) 14);
            traffic[3] = new NoteTrack(1, (short) (21 + 3 * Math.abs(random.nextInt() % 2)));
            traffic[4] = new NoteTrack(1, (short) (22 + Math.abs(random.nextInt() % 2)));

            roadMode = 0;
            rivals = new Runner[3];
            rivals[0] = new Runner((short) 31, 1);
            rivals[1] = new Runner((short) 31, 1);
            rivals[2] = new Runner((short) 31, 1);
            GameState.racerCount = rivals.length + 1;
            GameState.loadProgress += 5;
        } else if (roadType == 3) // Тип 3: 4 полосы
        {
            lanes = new Track[4];
            lanes[0] = new Track(2, (short)7);
            // Here the order lengths are fixed at 4, 6 and 14 instead of taken from count;
            // classifyLanes writes no higher than order[5].
            lanes[0].order = new int[4];
			lanes[1] = new Track(3, (short)2);
            lanes[1].order = new int[6];
			lanes[2] = new Track(3, (short)10);
            lanes[2].order = new int[14];
			lanes[3] = new Track(1, (short)8);
            lanes[3].order = new int[lanes[3].count];
			for (int idx = 0; idx < lanes.length; ++idx) {
                for (int jdx = 0; jdx < lanes[idx].order.length; ++jdx) lanes[idx].order[jdx] = 0;
            }

            traffic = new NoteTrack[4];
            traffic[0] = new NoteTrack(1, (short) 13);
            traffic[1] = new NoteTrack(1, (short) 11);
            traffic[2] = new NoteTrack(1, (short) 14);
            // This last track is the one roadMode 1 updates with the false flag in updateTraffic,
            // and updateState checks it against all other traffic.
            traffic[3] = new NoteTrack(6, (short) 9);

            roadMode = 1; // Режим 1: последний трек трафика обновляется отдельно
            rivals = new Runner[3];
            for (int idx = 0; idx < rivals.length; ++idx) rivals[idx] = new Runner((short) 31, 1);
            GameState.racerCount = rivals.length + 1;
            // Starts cleared, so the first boundary switch in updateOffset happens on approach to
            // the first segment end.
            segmentFlag = false;
            GameState.loadProgress += 5;
        } else if (roadType == 4) // Тип 4: 4 полосы
        {
            lanes = new Track[4];
            lanes[0] = new Track(3, (short)1);
            lanes[0].order = new int[4];
			lanes[1] = new Track(4, (short)2);
            lanes[1].order = new int[6];
			lanes[2] = new Track(6, (short)3);
            lanes[2].order = new int[14];
			lanes[3] = new Track(1, (short)8);
            lanes[3].order = new int[lanes[3].count];
			for (int idx = 0; idx < lanes.length; ++idx) {
                for (int jdx = 0; jdx < lanes[idx].order.length; ++jdx) lanes[idx].order[jdx] = 0;
            }

            traffic = new NoteTrack[4];
            traffic[0] = new NoteTrack(1, (short) 13);
            traffic[1] = new NoteTrack(1, (short) 11);
            traffic[2] = new NoteTrack(1, (short) 14);
            traffic[3] = new NoteTrack(6, (short) 9);

            roadMode = 1;
            rivals = new Runner[3];
            rivals[0] = new Runner((short) 31, 1);
            rivals[1] = new Runner((short) 31, 1);
            rivals[2] = new Runner((short) 31, 1);
            GameState.racerCount = rivals.length + 1;
            segmentFlag = false;
            GameState.loadProgress += 5;
        }
    }

    // Инициализация сцены: загрузка ресурсов, создание сегментов трассы
    public final void init(Segment segments[], int segmentCount, RaceCar player) 
    {
        GameState.loadProgress += 5;
        // Only the first segmentCount entries of the passed array are copied below.
        this.segmentCount = segmentCount; // Количество сегментов
        // One entry per road row, filled from the road sprite widths further down.
        columnOffsets = new int[GameState.rowCount]; // Массив смещений колонок

        GameState.loadProgress += 5;
        // Any exception inside this block skips the rest of it, including the column offsets and
        // the road widths sent to GameState, which then keep zero values.
        try {
            skyImage = Image.createImage("/images/data/image/common/nebo.png"); // Фон неба
            arrowImage = Image.createImage("/images/data/image/strelka.png");
            arrowsImage = Image.createImage("/images/data/image/strelki.png");
            arrows2Image = Image.createImage("/images/data/image/strelki2.png");

            // Four frames, picked in render by whole seconds since startTime.
            countdownImages = new Image[4]; // Изображения для обратного отсчета
            countdownImages[0] = Image.createImage("/images/data/image/interface/cifri/c3.png"); // 3
            countdownImages[1] = Image.createImage("/images/data/image/interface/cifri/c2.png"); // 2
            countdownImages[2] = Image.createImage("/images/data/image/interface/cifri/c1.png"); // 1
            countdownImages[3] = Image.createImage("/images/data/image/interface/cifri/start.png"); // START

            // Shared by the countdown's zero timer and the running race timer.
            digitImage = Image.createImage("/images/cifri.png"); // Цифры для таймера

            // Types 1 and 2 share one road texture; types 3 and 4 share the other.
            if (roadType == 1 || roadType == 2) { // Для типов 1 и 2 — текстуры 2
                roadImage = Image.createImage("/images/data/image/road2/4.png"); // Дорога
                roadSprites = readSprites("/images/data/image/road2/4.bin"); // Спрайты дороги
            } else {
                roadImage = Image.createImage("/images/data/image/road1/3.png"); // Дорога
                roadSprites = readSprites("/images/data/image/road1/3.bin"); // Спрайты дороги
            }

            // Загрузка спрайтов поребриков и травы в зависимости от типа дороги
            if (roadType == 1) { // Тип 1: поребрики и трава с обеих сторон
                // A missing image is swallowed here and leaves the field null; the rectangle file
                // is still read.
                try {
                    kerbImage = Image.createImage("/images/data/image/common/trotuari/gazon1.png"); // Поребрики
                    grassImage = Image.createImage("/images/data/image/common/trotuari/gazon2.png"); // Трава
                } catch (Exception exception) {
                }
                kerbSprites = readSprites("/images/data/image/common/trotuari/gazon1.bin");
                grassSprites = readSprites("/images/data/image/common/trotuari/gazon2.bin");
            } else if (roadType == 2) { // Тип 2: расширенные массивы
                // Both tables get 14 rows. The loaded files supply rows 0 to 12 and row 13 repeats
                // row 12. A file with fewer than 13 rows throws an index error, which the outer
                // catch absorbs.
                grassSprites = new short[14][4]; // Массив для 14 сегментов
                kerbSprites = new short[14][4];

                try {
                    grassImage = Image.createImage("/images/data/image/common/trotuari/trotuar.png");
                } catch (Exception exception) {
                }
                short tmpSprites[][] = readSprites("/images/data/image/common/trotuari/trotuar.bin");
                for (int i = 0; i < 13; ++i) {
                    grassSprites[i] = tmpSprites[i];
                }
                grassSprites[13] = tmpSprites[12];

                // Поребрики из другой текстуры
                try {
                    kerbImage = Image.createImage("/images/data/image/common/trotuari/trotuar3.png");
                } catch (Exception exception) {
                }
                tmpSprites = readSprites("/images/data/image/common/trotuari/trotuar3.bin");
                for (int k = 0; k < 13; ++k) {
                    kerbSprites[k] = tmpSprites[k];
                }
                kerbSprites[13] = tmpSprites[12];
            } else if (roadType == 3) { // Тип 3: поребрики и трава
                // Same 14-row padding as type 2, for the kerb strip only.
                kerbSprites = new short[14][4];

                try {
                    kerbImage = Image.createImage("/images/data/image/common/trotuari/trotuar3.png");
                } catch (Exception exception) {
                }
                short tmpSprites[][] = readSprites("/images/data/image/common/trotuari/trotuar3.bin");
                for (int k = 0; k < 13; ++k) {
                    kerbSprites[k] = tmpSprites[k];
                }
                kerbSprites[13] = tmpSprites[12];

                try {
                    grassImage = Image.createImage("/images/data/image/common/trotuari/gazon2.png");
                } catch (Exception exception) {
                }
                // The grass table is used as loaded, without padding.
                grassSprites = readSprites("/images/data/image/common/trotuari/gazon2.bin");
            } else if (roadType == 4) { // Тип 4: несколько вариантов поребриков и трава
                grassSprites = new short[14][4];

                try {
                    grassImage = Image.createImage("/images/data/image/common/trotuari/trotuar.png");
                } catch (Exception exception) {
                }
                short tmpSprites[][] = readSprites("/images/data/image/common/trotuari/trotuar.bin");
                for (int k = 0; k < 13; ++k) {
                    grassSprites[k] = tmpSprites[k];
                }
                grassSprites[13] = tmpSprites[12];

                try {
                    kerbImage = Image.createImage("/images/data/image/common/trotuari/trotuar2.png");
                } catch (Exception exception) {
                }
                // kerbSprites and kerbSprites2 come from the same file, as do kerbImage and
                // kerbImage2. drawKerbs switches to the second set after trip 7600.
                kerbSprites = readSprites("/images/data/image/common/trotuari/trotuar2.bin");

                try {
                    kerbImage2 = Image.createImage("/images/data/image/common/trotuari/trotuar2.png");
                } catch (Exception exception) {
                }
                kerbSprites2 = readSprites("/images/data/image/common/trotuari/trotuar2.bin");

                try {
                    // drawKerbs uses this in place of the kerb strip while trip is between 6200
                    // and 7600.
                    overpassImage = Image.createImage("/images/data/image/road1/smotrovaya.png");
                } catch (Exception exception) {
                }
                // Read even when the image failed to load, so the table exists for the swap in
                // drawKerbs.
                overpassSprites = readSprites("/images/data/image/road1/smotrovaya.bin");
            }

            // Установка смещений для колонок (половина ширины дороги в каждой строке)
            for (int idx = 0; idx < GameState.rowCount; ++idx) {
                // Half the width of row idx in the first stripe phase. A 40-pixel road cell gives
                // 20, the distance from the road centre to each edge.
                columnOffsets[idx] = roadSprites[idx][2] / 2;
            }

            GameState.loadProgress += 5;
            // Twice the horizon row's half width, for example 40 for half width 20.
            GameState.roadMinWidth = (short)(2 * columnOffsets[0]); // Минимальная ширина трассы
            // The nearest row's full width plus 180; half width 60 gives 300.
            GameState.roadMaxWidth = (short)(2 * columnOffsets[GameState.rowCount - 1] + 180); // Максимальная ширина

            // Receives the offsets only after every row has been filled.
            GameState.computeAverageStep(columnOffsets); // Передача смещений в GameState
            GameState.roadType = roadType;
        } catch (Exception exception) {
        }

        // Инициализация сегментов трассы
        this.segments = new Segment[segmentCount];
        GameState.loadProgress += 5;
        for (int idx = 0; idx < segmentCount; ++idx) {
            // All later reads go through this.segments, not the array passed in.
            this.segments[idx] = new Segment(segments[idx]); // Копирование сегментов
            // For lengths 1000 and 2000 the total is 3000, the trip at which a lap wraps.
            trackLength += this.segments[idx].length; // Суммарная длина трассы
        }

        // segments[0] is read here, so segmentCount must be at least 1.
        segmentEnd = this.segments[0].length; // Конец первого сегмента
        GameState.loadProgress += 5;

        GameState.trackLength = (short)trackLength; // Длина трассы в GameState

        // Паттерн чередования для спрайтов дороги
        blinkPattern = new boolean[200];
        blinkPattern[0] = true;
        blinkPattern[1] = false;
        // Each entry negates the one before it, giving true at even indices and false at odd ones.
        for (int idx = 2; idx < 200; ++idx) {
            if (idx % 2 == 0) {
                blinkPattern[idx] = !blinkPattern[idx - 1];
            } else {
                blinkPattern[idx] = !blinkPattern[idx - 1];
            }
        }

        // Создание и инициализация макета трассы
        TrackLayout layout = new TrackLayout(roadType, trackLength, tier);
        // Placement needs the lanes, traffic and rivals built by the constructor, and must run
        // before the draw list is filled.
        layout.placeLanes(lanes);
        // Traffic is placed after the lanes; rivals are placed last, together with the player.
        layout.placeTraffic(traffic);
        layout.placeRunners(this.rivals, player);

        // Установка начальной позиции игрока в зависимости от типа дороги
        if (roadType == 1 || roadType == 2) {
            player.position = -1300;
            player.targetPosition = player.position;
            player.laneStep = 2700;
            player.laneLimit = 4000;
        } else {
            player.position = 0;
            player.targetPosition = player.position;
            player.laneStep = 2500;
            player.laneLimit = 2000;
        }

        GameState.loadProgress += 5;

        // Подсчет общего количества объектов для отрисовки
        for (int idx = 0; idx < traffic.length; ++idx) 
        	for (int jdx = 0; jdx < traffic[idx].count; ++jdx) drawCount++; 
        
        // Rival items are counted after all traffic items, the same sequence sortDrawOrder walks.
        for (int idx = 0; idx < rivals.length; ++idx) 
        	for (int jdx = 0; jdx < rivals[idx].count; ++jdx) drawCount++;

        // Создание массива для отрисовки (ноты и соперники)
        drawOrder = new Note[drawCount];
        // Every slot is allocated first, because fillDrawOrder writes into the existing Note
        // objects.
        for (int idx = 0; idx < drawOrder.length; ++idx) drawOrder[idx] = new Note();
        // The returned count sizes sortedKeys below.
        drawCount = layout.fillDrawOrder(traffic, rivals, drawOrder);

        // Массив ключей для сортировки по глубине
        sortedKeys = new int[drawCount];
        // Starting depths from the layout; sortDrawOrder refills the keys from each entry's depth
        // on every frame.
        for (int idx = 0; idx < drawCount; ++idx) sortedKeys[idx] = layout.getDepth(idx);

        // Taken after all loading, so the countdown's four seconds do not include load time.
        startTime = System.currentTimeMillis(); // Запуск таймера

        GameState.loadProgress += 5;

        // Collects loading garbage before the first frame.
        System.gc();
    }

    // Основной метод отрисовки сцены
    public final void render(Graphics graphics, RaceCar player) 
    {
        // When paused or in fast mode, the offsets and object positions stay frozen but the scene
        // is still drawn.
        if(!GameCanvas.fastMode && !GameState.paused)
        {
        	updateOffset(player); // Обновление бокового смещения
        	updateLanes(player); // Обновление полос
        	updateTraffic(player); // Обновление трафика
        	updateRivals(player); // Обновление соперников
        }
     
        // Later draws cover earlier ones, so cars cover roadside objects, which cover the road,
        // which covers the sky. drawBackground reads inCurve as drawKerbs left it on the previous
        // frame.
        drawBackground(graphics, player); // Фон и overlay
        drawKerbs(graphics, player); // Дорога, трава и поребрики
        drawObjects(graphics, player); // Объекты на обочине, стрелки
        drawCars(graphics, player); // Автомобили и соперники

		// Обновление состояния всех объектов на треке
        for (int idx = 0; idx < traffic.length; ++idx) 
        {
            // This sits outside the update guard, so it runs every frame, including the countdown,
            // pause and fast mode.
            for (int jdx = 0; jdx < traffic[idx].count; ++jdx) 
            {
            	traffic[idx].advanceLane(jdx);
            }
        }

        if (GameState.raceStarted) // Если гонка началась
        {
        	// Rivals move only after the countdown has ended.
        	for (int idx = 0; idx < rivals.length; ++idx) 
            {
                for (int jdx = 0; jdx < rivals[idx].count; ++jdx) 
                {
                	rivals[idx].move(player, traffic, jdx);
                }
            }
        	drawTimer(graphics);
        } else { // Обратный отсчет
        	// The countdown ends on the first frame more than 4000 ms after init. That frame sets
        	// raceStarted and records raceStart as the race clock's zero.
        	if (isIntervalPassed(4000L)) {
        		GameState.raceStarted = true;
        		raceStart = System.currentTimeMillis();
                System.gc();
        	} else {
                // Each of the first three seconds slides one digit image across the screen, from x
                // equal to minus its width up to 176 plus its width. For a 40-pixel image at 500
                // ms, x = -40 + 256 * 500 / 1000 = 88. The vertical position centres the image on
                // the 208-pixel height.
                if (System.currentTimeMillis() - startTime - 1000L < 0L) {
                    graphics.drawImage(this.countdownImages[0], 0 - this.countdownImages[0].getWidth() + (176 + 2 * this.countdownImages[0].getWidth()) * (int)(System.currentTimeMillis() - startTime) / 1000, (208 - this.countdownImages[0].getHeight()) / 2, 0);// 1 сек
                } else if (System.currentTimeMillis() - startTime - 2000L < 0L) {
                    graphics.drawImage(this.countdownImages[1], 0 - this.countdownImages[1].getWidth() + (176 + 2 * this.countdownImages[1].getWidth()) * (int)(System.currentTimeMillis() - startTime - 1000L) / 1000, (208 - this.countdownImages[1].getHeight()) / 2, 0);// 2 сек
                } else if (System.currentTimeMillis() - startTime - 3000L < 0L) {
                    graphics.drawImage(countdownImages[2], 0 - countdownImages[2].getWidth() + (176 + 2 * countdownImages[2].getWidth()) * (int)(System.currentTimeMillis() - startTime - 2000L) / 1000, (208 - countdownImages[2].getHeight()) / 2, 0);// 3 сек
                } else if (System.currentTimeMillis() - startTime - 3000L > 0L) {
                    // Shown centred from just after 3000 ms until the countdown ends after 4000
                    // ms. At exactly 3000 ms none of the branches draws.
                    graphics.drawImage(countdownImages[3], (176 - this.countdownImages[3].getWidth()) / 2, (208 - this.countdownImages[3].getHeight()) / 2, 0);// Старт 
                    // Set on every frame while the start image shows.
                    GameCanvas.instance.scaledFps = GameCanvas.instance.fps;
                }
        	}

        	// During the countdown the timer shows zeros in the same layout drawTimer uses.
        	drawStaticTimer(graphics);
        }
        
        // Runs on every frame, also before the start and while paused.
        updateState(player); // Обновление состояния игры (столкновения, место)
    }

    // Обновление состояния игры: проверка столкновений, место в гонке
    private void updateState(RaceCar playerCar) 
    {
        // Проверка столкновений с автомобилями трафика
        for (int idx = 0; idx < traffic.length; ++idx) 
        {
            for (int jdx = 0; jdx < traffic[idx].count; ++jdx) 
            {
                // Each track except the last gets its item speed from the item's offset every
                // frame: offset 1, 2 or 3 gives 250, 350 or 450, and other offsets keep the
                // current speed.
                if (idx != traffic.length - 1) 
                { // Не последний трек — обновление дистанции в зависимости от смещения
                    if (traffic[idx].getOffset(jdx) == 1) 
                    {
                    	traffic[idx].setSpeed(jdx, 250);
                    } else if (traffic[idx].getOffset(jdx) == 2) 
                    {
                    	traffic[idx].setSpeed(jdx, 350);
                    } else if (traffic[idx].getOffset(jdx) == 3) 
                    {
                    	traffic[idx].setSpeed(jdx, 450);
                    }
                }

                // The difference is negative for items behind the player, so this passes for
                // everything behind and for items up to 199 ahead.
                if (traffic[idx].getPosition(jdx, 0) - playerCar.trip < 200)  
                { // Автомобиль близко
                    if (traffic[idx].getOffset(jdx) > 0)  
                    {
                        // Hit box: the item must be 1 to 19 ahead and within 9 of half the player
                        // position. With position 100 the centre is 50, so item x from 41 to 59
                        // collides.
                        if (traffic[idx].getPosition(jdx, 0) - playerCar.trip < 20
                                && playerCar.getPosition() / 2 - 10 < traffic[idx].getX(jdx)
                                && playerCar.getPosition() / 2 + 10 > traffic[idx].getX(jdx)
                                && traffic[idx].getPosition(jdx, 0) - playerCar.trip > 0) 
                        { // Столкновение
                            playerCar.damage += 2; // Урон
                            // This fires on every frame the overlap lasts, so damage gains 2 and
                            // the speed is set again on each frame of contact.
                            playerCar.setSpeed(traffic[idx].getSpeed(jdx) - 1); // Установка скорости

                            if (GameState.vibration) 
                            {
                                // A 500 ms vibration for a car hit; the knockback cases below use
                                // 1000 ms.
                                GameCanvas.instance.music.vibrate(500); // Вибрация
                                System.gc();
                            }
                        }
                    } else if (traffic[idx].getOffset(jdx) < 0 
                    		&& traffic[idx].getPosition(jdx, 0) - playerCar.trip < 20
                            && playerCar.getPosition() / 2 - 10 < traffic[idx].getX(jdx)
                            && playerCar.getPosition() / 2 + 10 > traffic[idx].getX(jdx)
                            && traffic[idx].getPosition(jdx, 0) - playerCar.trip > 0) 
                    { // Замедление
                    	playerCar.crash(-13); // Отброс на полосу

                        if (GameState.vibration) 
                        {
                            GameCanvas.instance.music.vibrate(1000);
                            System.gc();
                        }
                    }
                }
            }
        }

        // Проверка столкновений с последней полосой (специальная)
        for (int idx = 0; idx < traffic[traffic.length - 1].count; ++idx) 
        {
            if (traffic[traffic.length - 1].getPosition(idx, 0) - playerCar.trip < 20
                    && playerCar.getPosition() / 2 - 10 < traffic[traffic.length - 1].getX(idx)
                    && playerCar.getPosition() / 2 + 10 > traffic[traffic.length - 1].getX(idx)
                    && traffic[traffic.length - 1].getPosition(idx, 0) - playerCar.trip > 0) 
            {
            	// Trip and distance each gain 1 per frame of contact, before crash(0).
            	playerCar.trip += 1; // Продвинуть позицию
            	playerCar.distance += 1;
            	playerCar.crash(0); // Отброс на середину

                if (GameState.vibration) 
                {
                    GameCanvas.instance.music.vibrate(1000);
                    System.gc();
                }
            }

            // Проверка столкновений с другими полосами
            if (traffic[traffic.length - 1].getPosition(idx, 0) - playerCar.trip < 200) 
            {
                for (int jdx = 0; jdx < traffic.length - 1; ++jdx) 
                {
                    for (int kdx = 0; kdx < traffic[jdx].count; ++kdx) 
                    {
                        if (traffic[traffic.length - 1].getPosition(idx, 0) - traffic[jdx].getPosition(kdx, 0) < 20
                                && traffic[jdx].getX(kdx) - 10 < traffic[traffic.length - 1].getX(idx)
                                && traffic[jdx].getX(kdx) + 10 > traffic[traffic.length - 1].getX(idx)
                                && traffic[traffic.length - 1].getPosition(idx, 0) - traffic[jdx].getPosition(kdx, 0) > 0) 
                        {
                        	// render advances traffic before calling updateState, so this zero
                        	// speed applies to the next frame's advance. The loop at the top of
                        	// this method then resets speed by offset again.
                        	traffic[jdx].setSpeed(kdx, 0); // Сброс дистанции
                        }
                    }
                }
            }
        }

        // Проверка столкновений с соперниками
        for (int idx = 0; idx < rivals.length; ++idx) 
        {
            for (int jdx = 0; jdx < rivals[idx].count; ++jdx)
            {
                // Same hit box as for traffic; rival contact adds 2 damage and sets the speed one
                // below the rival's.
                if (rivals[idx].getPosition(jdx, 0) - playerCar.trip < 20
                        && playerCar.getPosition() / 2 - 10 < rivals[idx].getX(jdx)
                        && playerCar.getPosition() / 2 + 10 > rivals[idx].getX(jdx)
                        && rivals[idx].getPosition(jdx, 0) - playerCar.trip > 0) 
                {
                    playerCar.damage += 2;
                    playerCar.setSpeed(rivals[idx].getSpeed(jdx) - 1);

                    if (GameState.vibration) 
                    {
                        GameCanvas.instance.music.vibrate(500);
                        System.gc();
                    }
                }
            }
        }

        // Определение места игрока по пройденной дистанции
        if (playerCar.distance > rivals[2].distance) 
        {
        	// Reads rivals 0..2, so at least three runners are required, and all road types
        	// create exactly three. The place comes out right only while rivals[2] holds the
        	// leading rival and rivals[0] the last one. A tie counts as being behind.
        	GameState.place = 1; // Первое место
        } else if (playerCar.distance > rivals[1].distance) 
        {
        	// For example, player distance 500 against rival distances 300, 450 and 600 fails the
        	// first test and passes this one, giving second place.
        	GameState.place = 2;
        } else if (playerCar.distance > rivals[0].distance) 
        {
        	GameState.place = 3;
        } else 
        {
        	GameState.place = 4;
        }
    }

    // Отрисовка фона, неба, травы и overlay
    private void drawBackground(Graphics graphics, RaceCar playerCar) 
    {
    	// Top-left anchor, so the sky image fills from the screen corner.
    	graphics.drawImage(skyImage, 0, 0, Graphics.TOP|Graphics.LEFT); // Фон неба

        // Расцветки фона в зависимости от типа дороги
        if (roadType == 1 || roadType == 2) 
        {
            // Types 1 and 2 fill three bands on the left half from row 138 to 208, and two bands
            // on the right half from 138 to 163, under the road drawn later.
            graphics.setColor(166, 155, 148);
            graphics.fillRect(0, 138, 88, 10); // Левая сторона
            graphics.setColor(134, 122, 115);
            graphics.fillRect(0, 148, 88, 15);
            graphics.setColor(116, 102, 93);
            graphics.fillRect(0, 163, 88, 45);
            graphics.setColor(114, 165, 56); // Трава справа
            graphics.fillRect(88, 138, 88, 10);
            graphics.setColor(95, 139, 45);
            graphics.fillRect(88, 148, 88, 15);
        }

        // Road type 4 uses curveCount, which drawKerbs advances on each curve entry, to choose
        // between full-width grass bands and a split backdrop.
        if (roadType == 4) 
        {
            if (playerCar.curveCount != 3) 
            {
                graphics.setColor(114, 165, 56);
                graphics.fillRect(0, 138, 176, 10);
                graphics.setColor(95, 139, 45);
                graphics.fillRect(0, 148, 176, 15);
                graphics.setColor(77, 111, 38);
                graphics.fillRect(0, 163, 176, 70);
            } else 
            { // Другой вариант окружения
                graphics.setColor(188, 185, 180);
                // The split follows the curve: with sideOffset -30 the right side starts at x 58
                // and is 118 wide.
                graphics.fillRect(88 + sideOffset, 138, 88 - sideOffset, 10); // Правая сторона
                graphics.setColor(120, 110, 106);
                graphics.fillRect(88 + sideOffset, 148, 88 - sideOffset, 15);
                graphics.setColor(92, 74, 69);
                graphics.fillRect(88 + sideOffset, 163, 88 - sideOffset, 70);
                graphics.setColor(114, 165, 56); // Левая сторона
                // The left bands taper with depth. sideOffset -30 gives widths 58, 68 and 81,
                // because Java division truncates -30 / 4 to -7.
                graphics.fillRect(0, 138, 88 + sideOffset, 10);
                graphics.setColor(95, 139, 45);
                graphics.fillRect(0, 148, 88 + sideOffset * 2 / 3, 15);
                graphics.setColor(77, 111, 38);
                graphics.fillRect(0, 163, 88 + sideOffset / 4, 70);
            }
        } else if (roadType == 3) 
        {
            // Type 3 uses three full-width green bands; the lowest runs to row 233, past the
            // screen bottom.
            graphics.setColor(114, 165, 56); // Светло-зеленый
            graphics.fillRect(0, 138, 176, 10);
            graphics.setColor(95, 139, 45);
            graphics.fillRect(0, 148, 176, 15);
            graphics.setColor(77, 111, 38);
            graphics.fillRect(0, 163, 176, 70);
        }

        // Curves draw the turn overlay and return, so the front layer is drawn only on straights.
        if (inCurve) 
        { // На повороте
        	overlay.drawBackLayer(graphics, playerCar);
        	return;
        }

        // Reached only on straights.
        overlay.drawFrontLayer(graphics, playerCar);
    }

    // Обновление бокового смещения на основе сегментов трассы
    private void updateOffset(RaceCar playerCar) 
    {
        // Each segment boundary goes through three phases. First, when trip comes within 200 of
        // segmentEnd, segmentIndex moves to the next segment while segmentEnd still marks the old
        // end.
        if (playerCar.trip + 200 - segmentEnd >= 0 && !segmentFlag) { // Приближение к концу сегмента
            segmentFlag = true;

            // Wraps to 0 after the last of segmentCount segments.
            if (segmentIndex - segmentCount + 1 < 0) {
                segmentIndex++; // Переход к следующему сегменту
            } else {
                segmentIndex = 0; // Сброс на начало
            }
        } else if (playerCar.trip - segmentEnd >= 0 && segmentFlag) { // Переход в новый сегмент
            segmentFlag = false;
            segmentEnd += this.segments[segmentIndex].length;

            // On wrapping to the first segment, trip restarts at 0 and segmentEnd becomes the
            // first length. With lengths 1000 and 2000 the index wraps to 0 at trip 2800, and at
            // 3000 trip resets to 0 and segmentEnd to 1000.
            if (segmentIndex == 0) {
                segmentEnd = this.segments[segmentIndex].length;
                playerCar.trip = 0; // Сброс пройденного пути
            }
        } else if (playerCar.trip + 200 - segmentEnd >= 0) { // Плавное изменение смещения
            int prevIndex;

            // prevIndex is the segment being left; from index 0 it wraps to the last segment.
            if (segmentIndex > 0) {
                prevIndex = segmentIndex - 1;
            } else {
                prevIndex = segmentCount - 1;
            }

            if (this.segments[segmentIndex].direction == '|') { // Прямой сегмент
                if (this.segments[prevIndex].direction == '>') {
                    // Fades the previous curve out. For a right curve with factor 2 and 100 units
                    // left, 30 * 2 * 100 / 200 = 30, falling from 60 at the start of the blend to
                    // 0 at the boundary. Between two straights the offset keeps its value.
                    sideOffset = 30 * this.segments[prevIndex].curve * (segmentEnd - playerCar.trip) / 200; // Вправо
                } else if (this.segments[prevIndex].direction == '<') {
                    sideOffset = -(30 * this.segments[prevIndex].curve * (segmentEnd - playerCar.trip)) / 200; // Влево
                }
            } else if (this.segments[segmentIndex].direction == '<') { // Левый поворот
                // Ramps into a curve from 0 at 200 units out to 45 times the curve factor at the
                // boundary. After the boundary the constant phase sets 30 times the factor.
                sideOffset = -(45 * this.segments[segmentIndex].curve * (200 - (segmentEnd - playerCar.trip))) / 200;
            } else if (this.segments[segmentIndex].direction == '>') { // Правый поворот
                sideOffset = 45 * this.segments[segmentIndex].curve * (200 - (segmentEnd - playerCar.trip)) / 200;
            }
        } else {
            // Постоянное смещение в зависимости от сегмента
            if (this.segments[segmentIndex].direction == '<') {
                // Away from boundaries the offset is 30 times the curve factor, negative for left
                // curves.
                sideOffset = -30 * this.segments[segmentIndex].curve; // Полный левый
                // Only full-curve frames steer the player; blending frames do not.
                playerCar.steer(sideOffset); // Влияние на игрока
            }

            if (this.segments[segmentIndex].direction == '>') {
                sideOffset = 30 * this.segments[segmentIndex].curve; // Полный правый
                playerCar.steer(sideOffset);
            }

            // Straights also use 30 times their own curve factor, without steering.
            if (this.segments[segmentIndex].direction == '|') {
                sideOffset = 30 * this.segments[segmentIndex].curve; // Прямой
            }
        }
    }

    // Обновление позиций объектов на полосах
    private void updateLanes(RaceCar playerCar) 
    {
        for (int idx = 0; idx < lanes.length; ++idx) 
        {
            // Each object falls into one of three cases. In the lap's last 199 units, objects more
            // than 50 behind are measured against trip minus trackLength, so objects at the track
            // start appear ahead. Otherwise objects from 99 behind to 299 ahead are measured
            // against trip. Objects 300 or more ahead that sit on their last point go back to
            // point 0.
            for (int jdx = 0; jdx < lanes[idx].count; ++jdx) 
            {
            	// Обновление позиций в зависимости от дистанции до игрока
                if (playerCar.trip + 200 - trackLength > 0 
                		&& lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip + 50 < 0) 
                { // Конец круга: объекты из начала трассы
                    // An object at or behind the wrapped trip moves on to its next point, wrapping
                    // to 0 after pointCount points.
                    if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - (playerCar.trip - trackLength) <= 0) 
                    {
                        if (lanes[idx].getPoint(jdx) - lanes[idx].pointCount + 1 < 0) 
                        {
                            lanes[idx].setPoint(jdx, lanes[idx].getPoint(jdx) + 1); // Следующая позиция
                        } else 
                        {
                            lanes[idx].setPoint(jdx, 0); // Сброс
                        }
                    } else if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - (playerCar.trip - trackLength) - 200 <= 0) 
                    {
                    	// The distance is the gap ahead, 1 to 200.
                    	lanes[idx].setDistance(jdx, lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - (playerCar.trip - trackLength));// Плавное обновление
                    	// Maps the gap to a screen row below the horizon. Gap 200 gives 5880 / 932
                    	// = 6, gap 100 gives 16, gap 33 gives 41, and gap 1 gives 87, which the
                    	// next test clamps to 69.
                    	lanes[idx].setRow(jdx, (11880 - 30 * lanes[idx].getDistance(jdx)) / (4 * (33 + lanes[idx].getDistance(jdx))));// Масштабирование

                        // Rows stop at 69 because the road occupies rows 0 to 69 below y 138.
                        if (lanes[idx].getRow(jdx) >= 70) 
                        {
                        	lanes[idx].setRow(jdx, 69);
                        }
                    }
                } else if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip + 100 > 0 
                		&& lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip - 300 < 0) 
                { // Вблизи
                    // Once the player reaches the object, the object steps to its next point
                    // instead of taking a new distance.
                    if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip <= 0) 
                    {
                        if (lanes[idx].getPoint(jdx) - lanes[idx].pointCount + 1 < 0) 
                        {
                            lanes[idx].setPoint(jdx, lanes[idx].getPoint(jdx) + 1);
                        } else 
                        {
                            lanes[idx].setPoint(jdx, 0);
                        }
                    } else if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip - 200 <= 0) 
                    {
                    	// Same gap and row mapping as the lap-end case, measured against the
                    	// unwrapped trip.
                    	lanes[idx].setDistance(jdx, lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip);
                    	lanes[idx].setRow(jdx, (11880 - 30 * lanes[idx].getDistance(jdx)) / (4 * (33 + lanes[idx].getDistance(jdx))));

                        if (lanes[idx].getRow(jdx) >= 70) 
                        {
                        	lanes[idx].setRow(jdx, 69);
                        }
                    }
                } else if (lanes[idx].getPosition(jdx, lanes[idx].getPoint(jdx)) - playerCar.trip - 300 >= 0 
                		&& lanes[idx].getPoint(jdx) - lanes[idx].pointCount + 1 >= 0) 
                { 
                	// Objects far ahead on their final point restart from point 0 for the next
                	// lap.
                	lanes[idx].setPoint(jdx, 0); // Сброс
                }
            }
        }
    }

    // Обновление позиций соперников
    private void updateRivals(RaceCar playerCar) 
    {
        for (int idx = 0; idx < rivals.length; ++idx) 
        {
        	// The runner updates its items with a 200-unit window before frames are chosen.
        	rivals[idx].updatePositions(playerCar, 200); // Обновление раннера

            for (int jdx = 0; jdx < rivals[idx].count; ++jdx) 
            {
                // For items up to 199 ahead, and any item behind, frames 2 to 5 are replaced from
                // one of three groups of source frames.
                if (rivals[idx].getPosition(jdx, rivals[idx].getPoint(jdx)) - playerCar.trip - 200 < 0) 
                { // Близко
                    // Left curves take source frames 4 to 7, the same as when the player is more
                    // than 10 to the right of the item. The player more than 10 to the left gives
                    // 8 to 11; otherwise 3 down to 0.
                    if (sideOffset < 0) 
                    {
                    	// The frames belong to the runner, not the item, so when several items
                    	// qualify the last one checked decides.
                    	rivals[idx].frames[5] = rivals[idx].sourceFrames[4];
                    	rivals[idx].frames[4] = rivals[idx].sourceFrames[5];
                    	rivals[idx].frames[3] = rivals[idx].sourceFrames[6];
                    	rivals[idx].frames[2] = rivals[idx].sourceFrames[7];
                    } else if (playerCar.getPosition() / 2 - 10 - rivals[idx].getX(jdx) > 0) 
                    { // Игрок справа
                    	rivals[idx].frames[5] = rivals[idx].sourceFrames[4];
                    	rivals[idx].frames[4] = rivals[idx].sourceFrames[5];
                    	rivals[idx].frames[3] = rivals[idx].sourceFrames[6];
                    	rivals[idx].frames[2] = rivals[idx].sourceFrames[7];
                    } else if (playerCar.getPosition() / 2 + 10 - rivals[idx].getX(jdx) < 0) 
                    { // Игрок слева
                    	rivals[idx].frames[5] = rivals[idx].sourceFrames[8];
                    	rivals[idx].frames[4] = rivals[idx].sourceFrames[9];
                    	rivals[idx].frames[3] = rivals[idx].sourceFrames[10];
                    	rivals[idx].frames[2] = rivals[idx].sourceFrames[11];
                    } else 
                    {
                    	rivals[idx].frames[5] = rivals[idx].sourceFrames[3];
                    	rivals[idx].frames[4] = rivals[idx].sourceFrames[2];
                    	rivals[idx].frames[3] = rivals[idx].sourceFrames[1];
                    	rivals[idx].frames[2] = rivals[idx].sourceFrames[0];
                    }
                }
            }
        }
    }

    // Обновление позиций объектов трафика
    private void updateTraffic(RaceCar playerCar) 
    {
        // With roadMode 1 the last track is skipped here and only gets the call after the loop;
        // with roadMode 0 it gets both calls each frame.
        for (int idx = 0; idx < traffic.length - roadMode; ++idx) 
        {
        	// The true flag here against the false in the final call is the only difference
        	// between the two kinds of update.
        	traffic[idx].updateNotes(playerCar, 200, true); // Обновление дистанций

            // Items are walked from last to first, and frames are shared per track, so the lowest
            // qualifying index sets them.
            for (int jdx = traffic[idx].count - 1; jdx >= 0; --jdx) 
            {
                // Only items with a positive offset up to 199 ahead change the frames, using the
                // same three-way choice as updateRivals.
                if (traffic[idx].getPosition(jdx, traffic[idx].getPoint(jdx)) - playerCar.trip - 200 < 0 
                		&& traffic[idx].getOffset(jdx) > 0) 
                { // Близко и смещение
                    if (sideOffset < 0) 
                    {
                    	traffic[idx].frames[5] = traffic[idx].sourceFrames[4];
                    	traffic[idx].frames[4] = traffic[idx].sourceFrames[5];
                    	traffic[idx].frames[3] = traffic[idx].sourceFrames[6];
                    	traffic[idx].frames[2] = traffic[idx].sourceFrames[7];
                    } else if (playerCar.getPosition() / 2 - 10 - traffic[idx].getX(jdx) > 0) 
                    {
                    	traffic[idx].frames[5] = traffic[idx].sourceFrames[4];
                    	traffic[idx].frames[4] = traffic[idx].sourceFrames[5];
                    	traffic[idx].frames[3] = traffic[idx].sourceFrames[6];
                    	traffic[idx].frames[2] = traffic[idx].sourceFrames[7];
                    } else if (playerCar.getPosition() / 2 + 10 - traffic[idx].getX(jdx) < 0) 
                    {
                    	traffic[idx].frames[5] = traffic[idx].sourceFrames[8];
                    	traffic[idx].frames[4] = traffic[idx].sourceFrames[9];
                    	traffic[idx].frames[3] = traffic[idx].sourceFrames[10];
                    	traffic[idx].frames[2] = traffic[idx].sourceFrames[11];
                    } else {
                    	traffic[idx].frames[5] = traffic[idx].sourceFrames[3];
                    	traffic[idx].frames[4] = traffic[idx].sourceFrames[2];
                    	traffic[idx].frames[3] = traffic[idx].sourceFrames[1];
                    	traffic[idx].frames[2] = traffic[idx].sourceFrames[0];
                    }
                }
            }
        }

        // Runs after the loop, so it sees the speeds and frames that the first pass left.
        traffic[traffic.length - 1].updateNotes(playerCar, 200, false); // Специально для последней полосы
    }

    // Отрисовка динамического таймера во время гонки
    private void drawTimer(Graphics graphics) 
    {
        // Elapsed race time excludes pauses. For 83450 ms this draws minutes 1 at x 62, seconds 23
        // at x 80 and hundredths 45 at x 98.
        drawDigits(graphics, (System.currentTimeMillis() - raceStart - pausedDuration)%3600000L/60000L, 62, 1, digitImage, true);
        // The strip drawn at y -11 under an 11 by 12 clip at y 3 shows its first cell's rows 14 to
        // 25, between the minute and second fields.
        graphics.setClip(77, 3, 11, 12);
        graphics.drawImage(digitImage, 77, -11, 0);
        // Seconds are 0 to 59; minutes, from the remainder under an hour, are also 0 to 59, so the
        // display wraps every hour.
        drawDigits(graphics, (System.currentTimeMillis() - raceStart - pausedDuration)%60000L/1000L, 80, 1, digitImage, true);
        graphics.setClip(95, 3, 11, 12);
        graphics.drawImage(digitImage, 95, -11, 0);
        // Hundredths: the remainder under one second divided by 10, so 0 to 99.
        drawDigits(graphics, (System.currentTimeMillis() - raceStart - pausedDuration)%1000L/10L, 98, 1, digitImage, true);
    }

    // Отрисовка статического таймера (в обратном отсчете)
    private void drawStaticTimer(Graphics graphics) 
    {
        // Same layout as drawTimer with every field at 0.
        drawDigits(graphics, 0L, 62, 1, digitImage, true);
        graphics.setClip(77, 3, 11, 12);
        graphics.drawImage(digitImage, 77, -11, 0);
        drawDigits(graphics, 0L, 80, 1, digitImage, true);
        graphics.setClip(95, 3, 11, 12);
        graphics.drawImage(digitImage, 95, -11, 0);
        drawDigits(graphics, 0L, 98, 1, digitImage, true);
    }

    // Отрисовка дороги, травы и поребриков построчно
    private void drawKerbs(Graphics graphics, RaceCar playerCar) 
    {
        // Road rows run from the horizon at y 138 (row 0) down to row 69, every rowStep rows; row
        // idx / rowStep selects the sprite cell for that depth.
        for (int idx = 0; idx < 70; idx += GameState.rowStep) 
        {
            graphics.setColor(0);

            // При входе в поворот меняется вариант окружения
            if (segments[segmentIndex].direction == '|') {
                // A straight clears inCurve, so the next curve entry can advance curveCount again.
                if (inCurve) inCurve = false;
            } else if (!inCurve) {
                // Only the first row can change state. Entering a curve advances curveCount
                // through 0..3 once, and inCurve blocks further steps until a straight clears it.
                // A curveCount of 3 selects the other road type 4 backdrop.
                int tmp = playerCar.curveCount;
                tmp++;

                if (tmp == 4) tmp = 0;
                playerCar.curveCount = tmp;
                inCurve = true;
            }

            // Чередование спрайтов дороги по пройденной дистанции
            if (blinkPattern[((playerCar.distance + (70 - idx) * 33 / (30 + idx))/20)%200]) {
                // The stripe phase comes from distance plus a depth term. At distance 400 on row 0
                // the term is 70 * 33 / 30 = 77, and 477 / 20 = 23, which is odd, so that row uses
                // the second phase. The index stays in 0 to 199 while distance is not negative.
                drawSprite(graphics, roadImage, roadSprites[idx / GameState.rowStep], ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 - columnOffsets[idx / GameState.rowStep], 138 + idx);
                // After the loop this holds the stripe phase of the last row drawn this frame.
                playerCar.offsetY = 1;
            } else 
            {
            	// Row centre: the term (70 - row)^2 * sideOffset / 4900 moves the horizon row by
            	// the full sideOffset and the nearest rows by almost nothing; with sideOffset 60,
            	// row 35 shifts 15. The term row * position / 25 moves near rows most. Subtracting
            	// the half width gives the left road edge.
            	drawSprite(graphics, roadImage, roadSprites[GameState.rowCount + idx / GameState.rowStep], ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 - columnOffsets[idx / GameState.rowStep], 138 + idx); // Второй вариант спрайта
                playerCar.offsetY = 0;
            }

            // Grass sits left of the road, at the left edge minus the grass cell width plus 5, so
            // it overlaps the road by 5 pixels.
            drawSprite(graphics, grassImage, grassSprites[idx / GameState.rowStep], 5 + ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 - columnOffsets[idx / GameState.rowStep] - grassSprites[idx / GameState.rowStep][2], 138 + idx); // Трава слева
            // Поребрики
            drawSprite(graphics, kerbImage, kerbSprites[idx / GameState.rowStep], ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 + columnOffsets[idx / GameState.rowStep] - 5, 138 + idx);

            if (roadType == 4) // Для типа 4: смена текстур обочины по участкам
            { 
                // Between trips 6200 and 7600 the overpass strip replaces the kerb; beyond 7600
                // the second kerb set is used. The swap takes effect from the next row drawn, and
                // below 6200 the last choice stays in place.
                if (playerCar.trip - 6200 > 0 && playerCar.trip - 7600 < 0) 
                {
                	kerbSprites = overpassSprites;
                    kerbImage = overpassImage;
                } else if (playerCar.trip - 7600 > 0) 
                {
                	kerbSprites = kerbSprites2;
                    kerbImage = kerbImage2;
                }
            }
        }
    }

    // Отрисовка объектов на обочине и стрелок
    private void drawObjects(Graphics graphics, RaceCar playerCar) 
    {
        // Refreshes each lane's order array from the current distances before the loops below read
        // it.
        classifyLanes(); // Классификация объектов по диапазонам дистанции
        int idx = 0;

        // Each road type draws its lanes in a fixed sequence, with bridge or overpass shapes in
        // between, so later lanes cover earlier ones.
        if (roadType == 1) { // Тип 1
            for (int jdx = lanes[3].count - 1; jdx >= 0; jdx--) { // Начинать с дальних
                // Objects are drawn only at distances 11 to 190.
                if (lanes[3].getDistance(jdx) <= 190 && lanes[3].getDistance(jdx) > 10) { // В зоне
                    // An object is visible when it is 1 to 199 ahead. In the lap's last 190 units
                    // it is also visible whenever it is less than 200 ahead, which includes
                    // objects near the track start.
                    if ((lanes[3].getPosition(0, jdx) - playerCar.trip > 0 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200) // Либо в пределах 200
                            || playerCar.trip > trackLength - 190 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200) { // Либо на другом конце трека
                        // Distances 11 to 190 divided by 50 give 0 to 3, so frames 4 down to 1 are
                        // used, frame 4 for the smallest distances.
                        idx = 4 - lanes[3].getDistance(jdx) / 50; // Индекс кадра по дистанции
                        
                        // Centred horizontally on its computed x and raised 10 pixels above its
                        // row.
                        drawSprite(graphics, lanes[3].image, lanes[3].frames[idx], 
                        		(70 - jdx) * (70 - jdx) * sideOffset / 4900 + 88 + lanes[3].getRow(jdx)* playerCar.getPosition() / 50 - lanes[3].frames[idx][2] / 2, // Центрировать по X
                        		138 + lanes[3].getRow(jdx) - lanes[3].frames[idx][3] - 10); // Выше дороги
                    }
                }
            }

            for (int jdx = 0; jdx < lanes[0].count; jdx++) {
                if (lanes[0].getDistance(jdx) <= 190 && lanes[0].getDistance(jdx) > 10) {
                    // 3 - distance / 66 picks image 3, 2 or 1 for distances 11 to 65, 66 to 131
                    // and 132 to 190. Roadside objects shift by (70 - row) * sideOffset / 70, a
                    // linear term, while road rows use the squared one.
                    graphics.drawImage(lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66], 
                    		(70 - lanes[0].getRow(lanes[0].order[jdx]))* sideOffset / 70 + 88 + lanes[0].getRow(lanes[0].order[jdx])* playerCar.getPosition() / 60 - lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66].getWidth() - 20 * lanes[0].getRow(lanes[0].order[jdx]) / 10 - 30, 
                    		138 + lanes[0].getRow(lanes[0].order[jdx]) - lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66].getHeight() - 5, Graphics.TOP|Graphics.LEFT);
                }
            }

            for (int jdx = lanes[1].count - 1; jdx >= 0; jdx--) {
                if (lanes[1].getDistance(jdx) <= 190 && lanes[1].getDistance(jdx) > 10) {
                	// 5 - distance / 40 picks frames 5 down to 1 across distances 11 to 190.
                	drawSprite(graphics, 
                			lanes[1].image, 
                			lanes[1].frames[5 - lanes[1].getDistance(lanes[1].order[jdx]) / 40], // Выбор спрайта
                			(70 - lanes[1].getRow(lanes[1].order[jdx]))* sideOffset / 70 + 88 + lanes[1].getRow(lanes[1].order[jdx])* playerCar.getPosition() / 60 - lanes[1].frames[5 - lanes[1].getDistance(lanes[1].order[jdx]) / 40][2] - 20 * lanes[1].getRow(lanes[1].order[jdx]) / 10 - 20, // X
                			138 + lanes[1].getRow(lanes[1].order[jdx]) - lanes[1].frames[5 - lanes[1].getDistance(lanes[1].order[jdx]) / 40][3] - 5); // Y
                }
            }

            // Drawn after lanes 0 and 1 and before lane 2, which covers it.
            drawBridgeGap(graphics, playerCar);

            for (int jdx = lanes[2].count - 1; jdx >= 0; jdx--) {
                if (lanes[2].getDistance(jdx) <= 190 && lanes[2].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[2].getRow(jdx) - 10; // Отступ от дороги

                    if (yOffset < 138) yOffset = 138;

                    // distance / 34 gives 0 to 5, so frame 6 is used for the closest band and
                    // frame 1 from distance 170 upward; the same value picks rows 0 to 5 of
                    // sideOffsets.
                    idx = 6 - lanes[2].getDistance(jdx) / 34; // Индекс спрайта

                    drawSprite(graphics, lanes[2].image, lanes[2].frames[idx], 
                    		(70 - lanes[2].getRow(jdx)) * sideOffset / 70 + 88 + lanes[2].getRow(jdx) * playerCar.getPosition() / 50 - lanes[2].frames[idx][2] - 5 - 15 * lanes[2].getRow(jdx) / 10 - sideOffsets[6 - idx][0], // Смещение
                    		yOffset - lanes[2].frames[idx][3]);

                    // Frames 8 to 13 are the upper parts paired with frames 1 to 6. Subtracting
                    // both heights stacks each upper part directly on its lower part.
                    idx = 6 - lanes[2].getDistance(jdx) / 34 + 7; // Вторая часть спрайта (+7)

                    // The upper part is not shifted by sideOffsets.
                    drawSprite(graphics, lanes[2].image, lanes[2].frames[idx], 
                    		(70 - lanes[2].getRow(jdx)) * sideOffset / 70 + 88 + lanes[2].getRow(jdx) * playerCar.getPosition() / 50 - lanes[2].frames[idx][2] - 5 - 15 * lanes[2].getRow(jdx) / 10, 
                    		yOffset - lanes[2].frames[idx][3] - lanes[2].frames[idx - 7][3]);
                }
            }

            // The same objects are drawn again on the right side. At row 40 the left copy's offset
            // is -5 - 60 and the right copy's is 17 + 92, so the right copy lies 174 pixels
            // further right before the sideOffsets shift.
            for (int jdx = lanes[2].count - 1; jdx >= 0; jdx--) { // Вторая сторона дороги
                if (lanes[2].getDistance(jdx) <= 190 && lanes[2].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[2].getRow(jdx) - 10; // Отступ

                    if (yOffset < 138) yOffset = 138;

                    idx = 6 - lanes[2].getDistance(jdx) / 34;

                    drawSprite(graphics, lanes[2].image, lanes[2].frames[idx], 
                            (70 - lanes[2].getRow(jdx)) * sideOffset / 70 + 88 + lanes[2].getRow(jdx) * playerCar.getPosition() / 50 - lanes[2].frames[idx][2] + 17 + 23 * lanes[2].getRow(jdx) / 10 - sideOffsets[6 - idx][0], // Изменённые смещения
                            yOffset - lanes[2].frames[idx][3]);

                    idx = 6 - lanes[2].getDistance(jdx) / 34 + 7; // Вторая часть спрайта

                    drawSprite(graphics, lanes[2].image, lanes[2].frames[idx], 
                            (70 - lanes[2].getRow(jdx)) * sideOffset / 70 + 88 + lanes[2].getRow(jdx) * playerCar.getPosition() / 50 - lanes[2].frames[idx][2] + 17 + 23 * lanes[2].getRow(jdx) / 10, yOffset - lanes[2].frames[idx][3] - lanes[2].frames[idx - 7][3]);
                }
            }
        } else if(roadType == 2) // Тип 2
        { 
            // Type 2 repeats the type 1 pattern: lane 4 is the centred lane and lane 3 the
            // two-part, two-sided lane.
            for (int jdx = 0; jdx < lanes[4].count; jdx++) {
                if (lanes[4].getDistance(jdx) <= 190 && lanes[4].getDistance(jdx) > 10) { // По аналогии с типом 1
                    if ((lanes[4].getPosition(0, jdx) - playerCar.trip > 0 && lanes[4].getPosition(0, jdx) - playerCar.trip < 200)
                            || playerCar.trip > trackLength - 190 && lanes[4].getPosition(0, jdx) - playerCar.trip < 200) {
                        
                    	drawSprite(graphics, lanes[4].image, lanes[4].frames[4 - lanes[4].getDistance(jdx) / 50], (70 - jdx) * (70 - jdx) * sideOffset / 4900 + 88 + lanes[4].getRow(jdx)* playerCar.getPosition() / 50 - lanes[4].frames[4 - lanes[4].getDistance(jdx) / 50][2] / 2, 138 + lanes[4].getRow(jdx) - lanes[4].frames[4 - lanes[4].getDistance(jdx) / 50][3] - 10);
                    }
                }
            }

            // 3 - distance / 51 gives frames 3 down to 0; this lane sits right of centre, 30
            // pixels plus 2 per row.
            for (int jdx = 0; jdx < lanes[2].count; jdx++) {
                if (lanes[2].getDistance(jdx) <= 190 && lanes[2].getDistance(jdx) > 10) {
                	drawSprite(graphics, lanes[2].image, lanes[2].frames[3 - lanes[2].getDistance(lanes[2].order[jdx]) / 51], 
                			(70 - lanes[2].getRow(lanes[2].order[jdx]))* sideOffset / 70 + 88 + lanes[2].getRow(lanes[2].order[jdx])* playerCar.getPosition() / 50 + 20 * lanes[2].getRow(lanes[2].order[jdx]) / 10 + 30, 
                			138 + lanes[2].getRow(lanes[2].order[jdx]) - lanes[2].frames[3 - lanes[2].getDistance(lanes[2].order[jdx]) / 51][3] + 5); // X, Y
                }
            }

            // Drawn between lanes 2 and 0, so lanes 0, 1 and 3 cover it.
            drawOverpass(graphics, playerCar);

            for (int jdx = 0; jdx < lanes[0].count; jdx++) {
                if (lanes[0].getDistance(jdx) <= 190 && lanes[0].getDistance(jdx) > 10) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, the same anchor the type 1 loop
                    // names.
                    graphics.drawImage(lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66], 
                    		(70 - lanes[0].getRow(lanes[0].order[jdx]))* sideOffset / 70 + 88 + lanes[0].getRow(lanes[0].order[jdx])* playerCar.getPosition() / 60 - lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66].getWidth() - 20 * lanes[0].getRow(lanes[0].order[jdx]) / 10 - 30, 
                    		138 + lanes[0].getRow(lanes[0].order[jdx]) - lanes[0].images[3 - lanes[0].getDistance(lanes[0].order[jdx]) / 66].getHeight() - 5, 20);
                }
            }

            for (int jdx = 0; jdx < lanes[1].count; jdx++) {
                if (lanes[1].getDistance(jdx) <= 190 && lanes[1].getDistance(jdx) > 10) {
                	// The y position uses half the row, so these objects sit higher on screen than
                	// their row alone would place them.
                	drawSprite(graphics, lanes[1].image, lanes[1].frames[5 - lanes[1].getDistance(jdx) / 40], 
                			(70 - lanes[1].getRow(jdx))* sideOffset / 70 + 88 + lanes[1].getRow(jdx)* playerCar.getPosition() / 50 + 20 * lanes[1].getRow(jdx) / 10 + 25, 
                			138 + lanes[1].getRow(jdx) / 2 - lanes[1].frames[5 - lanes[1].getDistance(jdx) / 40][3] - 3);
                }
            }

            // Drawn after lanes 0 and 1 and before the two-part lane 3.
            drawBridgeEdge(graphics, playerCar);

            for (int jdx = 0; jdx < lanes[3].count; jdx++) {
                if (lanes[3].getDistance(jdx) <= 190 && lanes[3].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[3].getRow(jdx) - 10;

                    if (yOffset < 138) yOffset = 138;

                    idx = 6 - lanes[3].getDistance(jdx) / 34;

                    drawSprite(graphics, lanes[3].image, lanes[3].frames[idx],
                    		(70 - lanes[3].getRow(jdx)) * sideOffset / 70 + 88 + lanes[3].getRow(jdx) * playerCar.getPosition() / 50 - lanes[3].frames[idx][2] - 5 - 15 * lanes[3].getRow(jdx) / 10 - sideOffsets[6 - idx][0],
                    		yOffset - lanes[3].frames[idx][3]);

                    idx = 6 - lanes[3].getDistance(jdx) / 34 + 7; // Вторая часть

                    drawSprite(graphics, lanes[3].image, lanes[3].frames[idx], 
                    		(70 - lanes[3].getRow(jdx)) * sideOffset / 70 + 88 + lanes[3].getRow(jdx) * playerCar.getPosition() / 50 - lanes[3].frames[idx][2] - 5 - 15 * lanes[3].getRow(jdx) / 10, 
                    		yOffset - lanes[3].frames[idx][3] - lanes[3].frames[idx - 7][3]);
                }
            }

            // Right-side copy; the right offset here is 20 rather than type 1's 17.
            for (int jdx = 0; jdx < lanes[3].count; jdx++) { // Вторая сторона дороги
                if (lanes[3].getDistance(jdx) <= 190 && lanes[3].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[3].getRow(jdx) - 10;

                    if (yOffset < 138) yOffset = 138;

                    idx = 6 - lanes[3].getDistance(jdx) / 34;

                    drawSprite(graphics, lanes[3].image, lanes[3].frames[idx], 
                    		(70 - lanes[3].getRow(jdx)) * sideOffset / 70 + 88 + lanes[3].getRow(jdx) * playerCar.getPosition() / 50 - lanes[3].frames[idx][2] + 20 + 23 * lanes[3].getRow(jdx) / 10 - sideOffsets[6 - idx][0], 
                    		yOffset - lanes[3].frames[idx][3]);

                    idx = 6 - lanes[3].getDistance(jdx) / 34 + 7; // Вторая часть спрайта

                    drawSprite(graphics, lanes[3].image, lanes[3].frames[idx], 
                    		(70 - lanes[3].getRow(jdx)) * sideOffset / 70 + 88 + lanes[3].getRow(jdx) * playerCar.getPosition() / 50 - lanes[3].frames[idx][2] + 20 + 23 * lanes[3].getRow(jdx) / 10, yOffset - lanes[3].frames[idx][3] - lanes[3].frames[idx - 7][3]);
                }
            }
        } else if (roadType == 3) { // Тип 3
            // Type 3 has no bridge shapes; it draws lanes 3, 1 and 2, then the two-part lane 0 on
            // one side only.
            for (int jdx = 0; jdx < lanes[3].count; jdx++) {
                if (lanes[3].getDistance(jdx) <= 190 && lanes[3].getDistance(jdx) > 10) { // По аналогии со всем остальным
                    if ((lanes[3].getPosition(0, jdx) - playerCar.trip > 0 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200)
                            || playerCar.trip > trackLength - 190 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200) {
                        drawSprite(graphics, lanes[3].image, lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50], (70 - jdx) * (70 - jdx) * sideOffset / 4900 + 88 + lanes[3].getRow(jdx)* playerCar.getPosition() / 50 - lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50][2] / 2, 138 + lanes[3].getRow(jdx) - lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50][3] - 10);
                    }
                }
            }

            for (int jdx = 0; jdx < lanes[1].count; jdx++) {
                if (lanes[1].getDistance(jdx) <= 190 && lanes[1].getDistance(jdx) > 10) {
                	// Right of centre: 15 pixels plus 4.5 per row, with the player term divided by
                	// 60.
                	drawSprite(graphics, lanes[1].image, lanes[1].frames[3 - lanes[1].getDistance(lanes[1].order[jdx]) / 51], 
                			(70 - lanes[1].getRow(lanes[1].order[jdx]))* sideOffset / 70 + 88 + lanes[1].getRow(lanes[1].order[jdx])* playerCar.getPosition() / 60 + 15 + 45 * lanes[1].getRow(lanes[1].order[jdx]) / 10, 
                			138 + lanes[1].getRow(lanes[1].order[jdx]) - lanes[1].frames[3 - lanes[1].getDistance(lanes[1].order[jdx]) / 51][3] + 5);
                }
            }

            for (int jdx = 0; jdx < lanes[2].count; jdx++) {
                if (lanes[2].getDistance(jdx) <= 190 && lanes[2].getDistance(jdx) > 10) {
                	// Left of centre, right-aligned by subtracting the frame width.
                	drawSprite(graphics, lanes[2].image, lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40], 
                			(70 - lanes[2].getRow(lanes[2].order[jdx]))* sideOffset / 70 + 88 - lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40][2] + lanes[2].getRow(lanes[2].order[jdx])* playerCar.getPosition() / 60 - 20 * lanes[2].getRow(lanes[2].order[jdx]) / 10 - 10,
                			138 + lanes[2].getRow(lanes[2].order[jdx]) - lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40][3] - 3);
                }
            }

            for (int jdx = 0; jdx < lanes[0].count; jdx++) {
                if (lanes[0].getDistance(jdx) <= 190 && lanes[0].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[0].getRow(jdx) - 10; // Смещение

                    if (yOffset < 138) yOffset = 138;

                    idx = 6 - lanes[0].getDistance(jdx) / 34; // Спрайт

                    // Type 3 uses position / 40 and 17 / 8 pixels per row for this lane.
                    drawSprite(graphics, lanes[0].image, lanes[0].frames[idx], 
                    		(70 - lanes[0].getRow(jdx)) * sideOffset / 70 + 88 + lanes[0].getRow(jdx) * playerCar.getPosition() / 40 - lanes[0].frames[idx][2] + 10 + 17 * lanes[0].getRow(jdx) / 8 - sideOffsets[6 - idx][0], 
                    		yOffset - lanes[0].frames[idx][3]);

                    idx = 6 - lanes[0].getDistance(jdx) / 34 + 7; // Вторая часть

                    drawSprite(graphics, lanes[0].image, lanes[0].frames[idx], 
                    		(70 - lanes[0].getRow(jdx)) * sideOffset / 70 + 88 + lanes[0].getRow(jdx) * playerCar.getPosition() / 40 - lanes[0].frames[idx][2] + 10 + 17 * lanes[0].getRow(jdx) / 8, yOffset - lanes[0].frames[idx][3] - lanes[0].frames[idx - 7][3]);
                }
            }
        } else if(roadType == 4) { // Тип 4
            // Type 4 follows type 3's lane sequence, then adds the checkpoint arrows.
            for (int jdx = 0; jdx < lanes[3].count; jdx++) {
                if (lanes[3].getDistance(jdx) <= 190 && lanes[3].getDistance(jdx) > 10) { // Видим
                    if ((lanes[3].getPosition(0, jdx) - playerCar.trip > 0 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200)
                    		|| playerCar.trip > trackLength - 190 && lanes[3].getPosition(0, jdx) - playerCar.trip < 200) {
                        drawSprite(graphics, lanes[3].image, lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50],
                        		(70 - jdx) * (70 - jdx) * sideOffset / 4900 + 88 + lanes[3].getRow(jdx)* playerCar.getPosition() / 50 - lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50][2] / 2, 
                        		138 + lanes[3].getRow(jdx) - lanes[3].frames[4 - lanes[3].getDistance(jdx) / 50][3] - 10);
                    }
                }
            }

            for (int jdx = 0; jdx < lanes[1].count; jdx++) {
                if (lanes[1].getDistance(jdx) <= 190 && lanes[1].getDistance(jdx) > 10) {
                	drawSprite(graphics, lanes[1].image, lanes[1].frames[3 - lanes[1].getDistance(lanes[1].order[jdx]) / 51],
                			(70 - lanes[1].getRow(lanes[1].order[jdx]))* sideOffset / 70 + 88 + lanes[1].getRow(lanes[1].order[jdx])* playerCar.getPosition() / 50 + 20 * lanes[1].getRow(lanes[1].order[jdx]) / 10,
                			138 + lanes[1].getRow(lanes[1].order[jdx]) - lanes[1].frames[3 - lanes[1].getDistance(lanes[1].order[jdx]) / 51][3] + 5);
                }
            }

            for (int jdx = 0; jdx < lanes[2].count; jdx++) {
                if (lanes[2].getDistance(jdx) <= 190 && lanes[2].getDistance(jdx) > 10) {
                	drawSprite(graphics, lanes[2].image, lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40], 
                			(70 - lanes[2].getRow(lanes[2].order[jdx]))* sideOffset / 70 + 88 - lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40][2] + lanes[2].getRow(lanes[2].order[jdx])* playerCar.getPosition() / 60 - 20 * lanes[2].getRow(lanes[2].order[jdx]) / 10 - 20,
                			138 + lanes[2].getRow(lanes[2].order[jdx]) - lanes[2].frames[5 - lanes[2].getDistance(lanes[2].order[jdx]) / 40][3]);
                }
            }

            for (int jdx = 0; jdx < lanes[0].count; jdx++) {
                if (lanes[0].getDistance(jdx) <= 190 && lanes[0].getDistance(jdx) > 10) {
                    int yOffset = 138 + lanes[0].getRow(jdx) - 10; // Смещение

                    if (yOffset < 138) yOffset = 138;

                    // A single-part object here, using only frames 1 to 6.
                    drawSprite(graphics, lanes[0].image, lanes[0].frames[6 - lanes[0].getDistance(jdx) / 34],
                    		(70 - lanes[0].getRow(jdx)) * sideOffset / 70 + 88 + lanes[0].getRow(jdx) * playerCar.getPosition() / 50 - lanes[0].frames[6 - lanes[0].getDistance(jdx) / 34][2] + 10 + 15 * lanes[0].getRow(jdx) / 10,
                    		yOffset - lanes[0].frames[6 - lanes[0].getDistance(jdx) / 34][3]);
                }
            }

            // Checkpoints are at least 1600 apart, so at most one of them passes the 500-unit test
            // on any frame.
            for (int jdx = 0; jdx < checkpoints.length; jdx++) { // Отрисовка стрелок на чекпоинтах
                if (playerCar.trip - checkpoints[jdx] > 0 && playerCar.trip - checkpoints[jdx] < 500) { // Чекпоинт пройден недавно
                    // Three static copies placed from arrowsImage's width: a 40-pixel width puts
                    // them at x 128, 108 and 89, vertically centred.
                    graphics.drawImage(arrows2Image, (176 - arrowsImage.getWidth()) / 2 + 2 * arrowsImage.getWidth() - 20, (208 - arrowsImage.getHeight()) / 2, 0);
                    graphics.drawImage(arrows2Image, (176 - arrowsImage.getWidth()) / 2 + 2 * arrowsImage.getWidth() - arrowsImage.getWidth() / 2 - 20, (208 - arrowsImage.getHeight()) / 2, 0);
                    graphics.drawImage(arrows2Image, (176 - arrowsImage.getWidth()) / 2 + 2 * arrowsImage.getWidth() - arrowsImage.getWidth() - 19, (208 - arrowsImage.getHeight()) / 2, 0);

                    // The animated copy starts at the first static position and moves left by
                    // arrowFrame.
                    graphics.drawImage(arrowsImage, (176 - arrowsImage.getWidth()) / 2 + 2 * arrowsImage.getWidth() - arrowFrame - 20, (208 - arrowsImage.getHeight()) / 2, 0); // Рисуем текстуру и кадр
                    
                    // This resets startTime, the same mark the countdown measures from.
                    if (isIntervalPassed(150L)) {
                    	arrowFrame += arrowsImage.getWidth() / 2;

                        // The test is strictly greater, so a shift equal to the width is shown for
                        // one period before returning to 0.
                        if (arrowFrame > arrowsImage.getWidth()) {
                        	arrowFrame = 0;
                        }
                    }
                }
                
            }
        }
    }

    // Отрисовка автомобилей и соперников с сортировкой по глубине
    private void drawCars(Graphics graphics, RaceCar playerCar) 
    {
        // Sorting first makes farther items draw earlier, so nearer ones cover them.
        sortDrawOrder(); // Сортировка списка объектов

        for (int idx = 0; idx < drawOrder.length; idx++) 
        {
            // Slot idx of the sorted sequence names, through its order field, the entry whose
            // kind, track and item are drawn.
            int indexRef = drawOrder[idx].order; // Ссылка на индекс

            // Kind 1 is a traffic item and kind 2 a rival item; entries of any other kind are
            // skipped.
            if (drawOrder[indexRef].kind - 1 == 0) 
            { // Полоса трафика
                // drawNote's fourth argument is true when the item's offset is zero or negative;
                // the fifth is true for the last track when roadMode is 1.
                if (traffic[drawOrder[indexRef].track].getOffset(drawOrder[indexRef].item) > 0) { // Если смещение>0
                    if (roadMode == 1 && drawOrder[indexRef].track == traffic.length - 1) 
                    {
                    	traffic[drawOrder[indexRef].track].drawNote(graphics, playerCar, sideOffset, drawOrder[indexRef], false, true);
                    } else 
                    {
                    	traffic[drawOrder[indexRef].track].drawNote(graphics, playerCar, sideOffset, drawOrder[indexRef], false, false);
                    }
                } else if (roadMode == 1 && drawOrder[indexRef].track == traffic.length - 1) 
                {
                	traffic[drawOrder[indexRef].track].drawNote(graphics, playerCar, sideOffset, drawOrder[indexRef], true, true);
                } else 
                {
                	traffic[drawOrder[indexRef].track].drawNote(graphics, playerCar, sideOffset, drawOrder[indexRef], true, false);
                }

                // Depth is refreshed after drawing from the item's current point, so the next
                // frame sorts on current positions.
                drawOrder[indexRef].depth = traffic[drawOrder[indexRef].track].getPosition(drawOrder[indexRef].item, traffic[drawOrder[indexRef].track].getPoint(drawOrder[indexRef].item));
            } else if (drawOrder[indexRef].kind - 2 == 0) {
            	// Rivals also receive arrowImage for their drawing.
            	rivals[drawOrder[indexRef].track].draw(graphics, playerCar, sideOffset, drawOrder[indexRef], arrowImage);// Отрисовка раннера
            	drawOrder[indexRef].depth = rivals[drawOrder[indexRef].track].getPosition(drawOrder[indexRef].item, rivals[drawOrder[indexRef].track].getPoint(drawOrder[indexRef].item));
            }
        }
    }

    // Вспомогательный метод для отрисовки start-секции моста
    private void drawOverpass(Graphics graphics, RaceCar playerCar) 
    {
        // On type 2, dark vertical lines are also drawn beside the kerb before the triangle.
        if (roadType == 2) 
        {
            // The bound equals 70 - 7 * rowStep; with rowStep 2 rows 0 to 54 are covered, stopping
            // just before the triangle's row 56.
            for (int idx = 0; idx < 70 - GameState.rowStep - 6 * GameState.rowStep; idx += GameState.rowStep) 
            {
                graphics.setColor(29, 54, 39);
                int next = idx + GameState.rowStep;
                // x1 is the middle of the kerb cell at this row, since the kerb starts at the
                // road's right edge minus 5; x2 is 5 pixels right of the middle at the next row.
                int x1 = ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 + columnOffsets[idx / GameState.rowStep] + kerbSprites[idx / GameState.rowStep][2] / 2 - 5;
                int x2 = ((70 - next) * (70 - next) * sideOffset) / 4900 + 88 + next * playerCar.getPosition() / 25 + columnOffsets[next / GameState.rowStep] + kerbSprites[next / GameState.rowStep][2] / 2;
                int y1 = 138 + idx;
                int y2 = 138 + next;
                
                for (int xdx = 0; xdx < GameState.rowStep; xdx++) 
                {
                	// Linear interpolation between the two rows for each scanline; at xdx 0 it
                	// gives x1.
                	int x = (138 + idx + xdx - y1) * (x2 - x1) / (y2 - y1) + x1;
                	graphics.drawLine(x - 4, 138 + idx + xdx, x - 4, 138 - idx - xdx - 10);
                	graphics.drawLine(x - 2, 138 + idx + xdx, x - 2, 138 - idx - xdx - 10);
                }
            }
        }

        for (int idx = 0; idx < 70 - GameState.rowStep; idx += GameState.rowStep) 
        {
            // Only row 70 - 7 * rowStep is used, and the loop reaches it only when rowStep divides
            // 70; for rowStep 2 it is row 56.
            if (idx == 70 - 7 * GameState.rowStep) 
            {
                int next = idx + GameState.rowStep;
                int x1 = ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 + columnOffsets[idx / GameState.rowStep] + kerbSprites[idx / GameState.rowStep][2];
                int x2 = ((70 - next) * (70 - next) * sideOffset) / 4900 + 88 + next * playerCar.getPosition() / 25 + columnOffsets[next / GameState.rowStep] + kerbSprites[next / GameState.rowStep][2];
                int y1 = 138 + idx;
                // The numerator is zero, so x equals x1, 5 pixels right of the kerb's right edge
                // at that row.
                int x = (138 + idx - y1) * (x2 - x1) / (138 + next - y1) + x1;
                graphics.setColor(189, 131, 56);
                // One vertex sits at the horizon kerb's middle minus 5, at y 129; (70 * 70 *
                // sideOffset) / 4900 equals sideOffset and the position term is zero at row 0. The
                // other two vertices span y 74 to 93 at x.
                GameCanvas.instance.fillTriangle(graphics, -5 + (70 * 70 * sideOffset) / 4900 + 88 + 0 * playerCar.getPosition() / 25 + columnOffsets[0 / GameState.rowStep] + kerbSprites[0 / GameState.rowStep][2] / 2, 129, x, 93, x, 74);
            }
        }
    }

    /**
     * Called in the road type 2 branch of drawObjects; finds the same row as drawOverpass and
     * anchors its triangle the same way.
     */
    private void drawBridgeEdge(Graphics graphics, RaceCar playerCar) 
    {
        for (int idx = 0; idx < 70 - GameState.rowStep; idx += GameState.rowStep) 
        {
            if (idx == 70 - 7 * GameState.rowStep) 
            {
                int next = idx + GameState.rowStep;
                int x1 = ((70 - idx) * (70 - idx) * sideOffset) / 4900 + 88 + idx * playerCar.getPosition() / 25 + columnOffsets[idx / GameState.rowStep] + kerbSprites[idx / GameState.rowStep][2];
                int x2 = ((70 - next) * (70 - next) * sideOffset) / 4900 + 88 + next * playerCar.getPosition() / 25 + columnOffsets[next / GameState.rowStep] + kerbSprites[next / GameState.rowStep][2];
                int y1 = 138 + idx;
                int x = (138 + idx - y1) * (x2 - x1) / (138 + next - y1) + x1;
                graphics.setColor(90, 34, 29);
                // The far edge runs 39 pixels down from the chosen row, so with row 56 it ends at
                // y 233, below the screen.
                GameCanvas.instance.fillTriangle(graphics, -5 + (70 * 70 * sideOffset) / 4900 + 88 + 0 * playerCar.getPosition() / 25 + columnOffsets[0 / GameState.rowStep] + kerbSprites[0 / GameState.rowStep][2] / 2, 140, x, 138 + idx, x, 138 + idx + 39);
            }
        }
    }

    /**
     * Called in the road type 1 branch between lanes 1 and 2; draws two grey triangles that share
     * a vertex near the horizon kerb.
     */
    private void drawBridgeGap(Graphics graphics, RaceCar playerCar) 
    {
        for (int i = 0; i < 70 - GameState.rowStep; i += GameState.rowStep) 
        {
            if (i == 70 - 7 * GameState.rowStep) 
            {
            	int x1, x2, y1, y2, x;
                int next = i + GameState.rowStep;
                x1 = ((70 - i) * (70 - i) * sideOffset) / 4900 + 88 + i * playerCar.getPosition() / 25 + columnOffsets[i / GameState.rowStep] + kerbSprites[i / GameState.rowStep][2];
                x2 = ((70 - next) * (70 - next) * sideOffset) / 4900 + 88 + next * playerCar.getPosition() / 25 + columnOffsets[next / GameState.rowStep] + kerbSprites[next / GameState.rowStep][2];

                y1 = 138 + i;
                y2 = 138 + next;
                
                graphics.setColor(135, 123, 122);
                // Puts the shared vertex 3 pixels left of the horizon kerb's middle instead of 5.
                int xOffset = -3;
                x = (138 + i - y1) * (x2 - x1) / (y2 - y1) + x1;
                // The upper triangle spans from 10 above to 9 below the chosen row at x; the lower
                // one spans from 10 to 39 below it.
                GameCanvas.instance.fillTriangle(graphics, xOffset + (70 * 70 * sideOffset) / 4900 + 88 + 0 * playerCar.getPosition() / 25 + columnOffsets[0 / GameState.rowStep] + kerbSprites[0 / GameState.rowStep][2] / 2, 140, x, 138 + i - 10, x, 138 + i + 9);
                graphics.setColor(100, 90, 89);
                x = (138 + i - y1) * (x2 - x1) / (y2 - y1) + x1;
                GameCanvas.instance.fillTriangle(graphics, xOffset + (70 * 70 * sideOffset) / 4900 + 88 + 0 * playerCar.getPosition() / 25 + columnOffsets[0 / GameState.rowStep] + kerbSprites[0 / GameState.rowStep][2] / 2, 140, x, 138 + i + 10, x, 138 + i + 39);
            }
        }
    }

    // Сортировка порядка отрисовки по глубине
    private void sortDrawOrder() {
        int index = 0;

        // order is reset to identity on every call. It walks traffic first, then rivals, in the
        // same sequence the draw list was filled.
        for (int idx = 0; idx < traffic.length; ++idx) {
            for (int jdx = 0; jdx < traffic[idx].count; ++jdx) {
                // Traffic entries take the first indices and rival entries follow, matching how
                // the draw list was counted.
                drawOrder[index].order = index;
                index++;
            }
        }

        for (int idx = 0; idx < rivals.length; ++idx) {
            for (int jdx = 0; jdx < rivals[idx].count; ++jdx) {
                drawOrder[index].order = index;
                index++;
            }
        }

        // Заполнение ключей для сортировки
        for (int idx = 0; idx < drawOrder.length; ++idx) {
            // Keys are read from each slot's own depth, which lines up because order was just
            // reset to identity.
            sortedKeys[idx] = drawOrder[idx].depth; // Ключ — глубина
        }

        int temp;

        // Сортировка по убыванию глубины, чтобы дальние рисовались первыми
        for (int idx = 0; idx < drawOrder.length - 1; ++idx) {
            // Exchange sort into descending depth. Depths 5, 9, 7 end as keys 9, 7, 5 with order
            // 1, 2, 0, so item 1 is drawn first. Equal depths are never swapped.
            for (int jdx = idx; jdx < drawOrder.length; ++jdx) {
                if (sortedKeys[idx] < sortedKeys[jdx]) {
                    temp = sortedKeys[idx];
                    sortedKeys[idx] = sortedKeys[jdx];
                    sortedKeys[jdx] = temp;
                    // Only order fields move; kind, track, item and depth stay with their slot.
                    int swapRef = drawOrder[idx].order;
                    drawOrder[idx].order = drawOrder[jdx].order;
                    drawOrder[jdx].order = swapRef;
                }
            }
        }
    }

    // Распределение объектов полос по диапазонам дистанции (для отрисовки)
    private void classifyLanes() {
        // For lanes with 3, 4 or 6 items, each distance band receives the index of the last item
        // found in it, farthest band in order[0]. Empty bands keep the previous frame's entry, and
        // lanes of other sizes keep their zero-filled order.
        for (int idx = 0; idx < lanes.length; ++idx) {
            for (int jdx = 0; jdx < lanes[idx].count; ++jdx) {
                // Three bands, above 140, above 80 and above 0, all up to 200; distance 100 goes
                // to order[1].
                if (lanes[idx].count == 3) {
                    if (lanes[idx].getDistance(jdx) > 140 && lanes[idx].getDistance(jdx) <= 200) {
                        lanes[idx].order[0] = jdx; // Дальний
                    } else if (lanes[idx].getDistance(jdx) > 80 && lanes[idx].getDistance(jdx) <= 140) {
                        lanes[idx].order[1] = jdx; // Средний
                    } else if (lanes[idx].getDistance(jdx) > 0 && lanes[idx].getDistance(jdx) <= 80) {
                        lanes[idx].order[2] = jdx; // Ближний
                    }
                }

                // Four bands 50 wide from 200 down; distance 120 goes to order[1].
                if (lanes[idx].count == 4) {
                    if (lanes[idx].getDistance(jdx) > 150 && lanes[idx].getDistance(jdx) <= 200) {
                        lanes[idx].order[0] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 100 && lanes[idx].getDistance(jdx) <= 150) {
                        lanes[idx].order[1] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 50 && lanes[idx].getDistance(jdx) <= 100) {
                        lanes[idx].order[2] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 0 && lanes[idx].getDistance(jdx) <= 50) {
                        lanes[idx].order[3] = jdx;
                    }
                } else if (lanes[idx].count == 6) {
                    // Six bands, 30 wide down to 80 and then 40 wide; distance 60 goes to
                    // order[4].
                    if (lanes[idx].getDistance(jdx) > 170 && lanes[idx].getDistance(jdx) <= 200) {
                        lanes[idx].order[0] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 140 && lanes[idx].getDistance(jdx) <= 170) {
                        lanes[idx].order[1] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 110 && lanes[idx].getDistance(jdx) <= 140) {
                        lanes[idx].order[2] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 80 && lanes[idx].getDistance(jdx) <= 110) {
                        lanes[idx].order[3] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 40 && lanes[idx].getDistance(jdx) <= 80) {
                        lanes[idx].order[4] = jdx;
                    } else if (lanes[idx].getDistance(jdx) > 0 && lanes[idx].getDistance(jdx) <= 40) {
                        lanes[idx].order[5] = jdx;
                    }
                }
            }
        }
    }

    // Проверяет, прошел ли интервал с отметки startTime, и сдвигает отметку
    private boolean isIntervalPassed(long interval) 
    {
        // Strictly greater: with interval 150 this is true only from 151 ms after the mark.
        if (System.currentTimeMillis() - startTime - interval > 0L) 
        {
            // The mark moves to now rather than forward by the interval, so lateness on one frame
            // is not carried into the next period.
            startTime = System.currentTimeMillis();
            return true;
        }

        // Also false when exactly the interval has passed.
        return false;
    }

    // Отрисовка цифр таймера (кадры 11x12)
    private void drawDigits(Graphics graphics, long value, int x, int y, Image image, boolean isHundreds) 
    {
        try 
        {
            // The flag selects two-digit mode: tens then units, 8 pixels apart.
            if (isHundreds) {
                for (int idx = 0; idx < 2; ++idx) 
                {
                    // Clips are 11 wide but placed 8 apart, so each overlaps the next by 3 pixels.
                    graphics.setClip(x + idx * 8, y, 11, 12);

                    if (idx == 0) {
                        // For value 23 at x 80 the tens clip draws the strip at 80 - 22 = 58,
                        // exposing cell 2; the units clip at 88 draws it at 88 - 33 = 55, exposing
                        // cell 3. Values above 99 give a tens digit of 10 or more.
                        graphics.drawImage(image, (int)(x + idx * 8 - (value / 10L) * 11), y, 0);
                    } else if (idx == 1) {
                        graphics.drawImage(image, (int)(x + idx * 8 - (value % 10L) * 11), y, 0);
                    }
                }
            } else {
                graphics.setClip(x, y, 11, image.getHeight());
                // Single-digit mode shifts 11 pixels per unit of the whole value, inside a clip as
                // tall as the image.
                graphics.drawImage(image, (int)(x - (value * 11)), y, 0);
            }

            // Restores the full 176 by 208 clip so later drawing is not cut.
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception exception) {
            // An exception is printed and the clip stays as last set.
            exception.printStackTrace();
        }
    }

    // Чтение спрайтов из файла .bin (для текстур)
    public final short[][] readSprites(String path) {
        // Returned as is if the header cannot be read, so callers get an empty table.
        short sprites[][] = new short[0][0];
        // Resources load through MainClass.instance's class.
        InputStream inputStream = MainClass.instance.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        try {
            short tempByte;
            // The count and all values are 16-bit little-endian, low byte first; bytes 14 and 0
            // give a count of 14.
            byte length = dataInputStream.readByte();
            // Masking keeps the low byte unsigned and places the high byte in bits 8 to 15.
            sprites = new short[(short)((dataInputStream.readByte() << 8 & 0xFF00) | (length & 0xFF))][4]; // Массив [4] для каждого спрайта (x,y,w,h)

            for (int idx = 0; idx < sprites.length; ++idx) { // Заполняем массив спрайтов
                sprites[idx] = new short[4];
                // The file stores each cell as left, top, right and bottom; width and height are
                // derived by subtraction.
                tempByte = dataInputStream.readByte();
                sprites[idx][0] = (short) ((dataInputStream.readByte() << 8 & 0xFF00) | (tempByte & 0xFF)); // X
                tempByte = dataInputStream.readByte();
                sprites[idx][1] = (short) ((dataInputStream.readByte() << 8 & 0xFF00) | (tempByte & 0xFF)); // Y
                tempByte = dataInputStream.readByte();
                sprites[idx][2] = (short) ((dataInputStream.readByte() << 8 & 0xFF00) | (tempByte & 0xFF));// Ширина
                // Left 10 and right 34 leave a width of 24.
                sprites[idx][2] -= sprites[idx][0];
                tempByte = dataInputStream.readByte();
                sprites[idx][3] = (short) ((dataInputStream.readByte() << 8 & 0xFF00) | (tempByte & 0xFF)); // Высота
                sprites[idx][3] -= sprites[idx][1];
            }
            
            inputStream.close();

            // Reached after every cell has been read.
            return sprites;
        } catch (Exception exception) 
        {
        	
        }

        // Reached only after an exception; returns the table allocated so far, with rows not yet
        // read left as zeros.
        return sprites;
    }

    // Отрисовка кадра спрайта с обрезкой по его прямоугольнику
    public final void drawSprite(Graphics graphics, Image image, short sprite[], int x, int y) {
        // clipRect intersects with the current clip, so this relies on the full-screen clip being
        // in place, as drawSprite and drawDigits restore it afterwards.
        graphics.clipRect(x, y, sprite[2], sprite[3]);
        // Shifts the image so the cell's top-left lands at x, y. A cell (40, 0, 20, 12) drawn at
        // (100, 150) puts the image at (60, 150) and shows screen pixels 100 to 119.
        graphics.drawImage(image, x - sprite[0], y - sprite[1], 0);
        // Resets to the full screen for the next draw.
        graphics.setClip(0, 0, 176, 208);
    }
}
