/*
 * Keeps the race's shared static flags and road settings, and moves the game between the menu and
 * a race through GameCanvas.instance. The constructor resets the flags and road defaults.
 * startLevel replaces the menu with the race screens, clears the race flags, starts the race and
 * plays a race song. endLevel drops the race objects, rebuilds the menu, picks the result screen
 * from levelWon and AppState.index, and pays campaign prizes. computeAverageStep derives avgStep
 * from row positions.
 */
import java.util.Random;

public final class GameState
{
    /**
     * Index 0 is played in the menu by endLevel, and indexes 1 and 2 are the race songs startLevel
     * picks from; each name becomes /images/data/<name>.mid.
     */
    public static final String[] songNames = { "ks", "pogonya", "masta" };
    public static short roadMaxWidth;
    public static short rowCount;
    public static short rowStep;
    public static short roadMinWidth;
    public static short avgStep;
    public static boolean raceStarted;
    public static boolean paused;
    public static boolean raceOver;
    public static short roadType;
    public static short totalLaps;
    public static int levelOption;
    public static int racerCount;
    public static int place;
    public static short trackLength;
    public static short mode;
    public static boolean levelWon;
    public static boolean restartRequested;
    public static boolean loading;
    public static boolean soundOn;
    public static boolean vibration;
    public static int loadProgress;
    public static boolean resumed;
    
    /**
     * Every new instance resets these statics, so building one also switches soundOn and vibration
     * off.
     */
    public GameState() {
        GameState.loadProgress = 0;
        GameState.raceStarted = false;
        GameState.rowCount = 14;
        GameState.rowStep = 5;
        GameState.roadMaxWidth = 400;
        GameState.paused = false;
        GameState.raceOver = false;
        GameState.mode = 0;
        GameState.totalLaps = 4;
        
        GameState.loading = false;
        GameState.restartRequested = false;
        
        GameState.soundOn = false;
        GameState.vibration = false;
        
        GameState.paused = false;
        GameState.levelWon = false;
    }

    public static final void startLevel() {
        GameState.loadProgress += 5;
        // The menu is released and a collection requested before the race screens are allocated.
        GameCanvas.instance.scene = null;
        System.gc();
        GameCanvas.instance.gameScreen = new KeyInput();
        GameCanvas.instance.screen = new PauseMenu();
        GameState.raceStarted = false;
        GameState.paused = false;
        GameState.raceOver = false;
        GameState.levelWon = false;
        GameState.loading = false;
        GameState.restartRequested = false;
        // Runs after all race flags are cleared, and before mode becomes 1.
        GameCanvas.instance.screen.startGame();
        System.gc();
        GameState.mode = 1;
        
        // pick one of the two race songs at random
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // 1 + |n| % 2 gives only 1 or 2, so the menu song at index 0 is never chosen here.
        GameCanvas.instance.music.playTrack("/images/data/" + GameState.songNames[1 + Math.abs(random.nextInt()) % 2] + ".mid");
    }
    
    public static final void endLevel() {
        // Race screens, the car image and TrackScene.instance are dropped before the new menu is
        // built, so their memory can be reclaimed first.
        GameCanvas.instance.gameScreen = null;
        GameCanvas.instance.screen = null;
        RaceCar.carImage = null;
        TrackScene.instance = null;
        System.gc();
        GameCanvas.instance.scene = new GameMenu();//go to menu
        GameCanvas.instance.scene.init();

        GameState.loading = false;
        GameState.restartRequested = false;
        System.gc();
        System.gc();
        
        //if win
        if (GameState.levelWon) {
            // AppState.index != -1 marks a campaign race: a win shows screen 38 and a loss shows
            // 28. Other races return to screen 27.
            if (AppState.index != -1) {
                GameCanvas.instance.scene.currentScreen = 38;
                // Steps 0 to 11 each pay prizes[step/3][step%3], so step 5 pays [1][2]. Step 12
                // moves to 13 without points, and later steps stay unchanged.
                if (AppState.current.level < 12) {
                    // Reads prizes from the menu just created above, so init must have run first.
                    AppState.current.money += GameCanvas.instance.scene.prizes[AppState.current.level / 3][AppState.current.level % 3];
                    ++AppState.current.level;
                }
                else if (AppState.current.level == 12) {
                    ++AppState.current.level;
                }   
            }else {
            	GameCanvas.instance.scene.currentScreen = 27;
            }
        }
        //if lose
        else if (AppState.index != -1) {
            GameCanvas.instance.scene.currentScreen = 28;
        }
        else {
            GameCanvas.instance.scene.currentScreen = 27;
        }

        // The menu song restarts only when soundOn is set.
        GameState.mode = 0;
        if (GameState.soundOn) {
            GameCanvas.instance.music.playTrack("/images/data/" + songNames[0] + ".mid");
        }
        System.gc();
    }
    
    /**
     * Averages the doubled gaps between neighbours: {0, 10, 30} gives steps 20 and 40, so avgStep
     * is 30. Only rowCount - 1 gaps are read, so positions needs rowCount entries; extra
     * entries leave steps at 0, which still count in the average.
     */
    public static final void computeAverageStep(final int[] positions) {
        final int[] steps = new int[positions.length - 1];
        for (int i = 0; i < rowCount - 1; ++i) {
            steps[i] = 2 * (positions[i + 1] - positions[i]);
        }
        
        int sum = 0;
        for (int j = 0; j < steps.length; ++j) {
            sum += steps[j];
        }
        // A single position leaves steps empty, so this division throws ArithmeticException; the
        // result is cut to a short.
        avgStep = (short)(sum / steps.length);
    }
}
