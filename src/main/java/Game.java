import java.util.Random;

/**
 * Global race state is held in statics, and the constructor sets the defaults.
 */
public final class Game
{
    public static final String[] songNames;
    public static short speed;
    public static short lanesCount;
    public static short startSpeed;
    public static short tickCount;
    public static short avgStep;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean levelFlag;
    public static short difficulty;
    public static short lives;
    public static int stageValue;
    public static int roundValue;
    public static int extraValue;
    public static short distance;
    public static short phase;
    public static boolean levelWon;
    public static boolean raceFlag;
    public static boolean runFlag;
    public static boolean menuMusic;
    public static boolean optionFlag;
    public static int ticks;
    
    public Game() {
        Game.ticks = 0;
        Game.paused = false;
        Game.lanesCount = 10;
        Game.startSpeed = 5;
        Game.speed = 400;
        Game.gameOver = false;
        Game.levelFlag = false;
        Game.phase = 0;
        Game.lives = 4;
        
        Game.runFlag = false;
        Game.raceFlag = false;
        
        Game.menuMusic = false;
        Game.optionFlag = false;
        
        Game.gameOver = false;
        Game.levelWon = false;
    }

    public static final void startLevel() {
        Game.ticks += 5;
        // The menu is dropped and memory is collected before the level screens are built, which
        // lowers peak memory.
        GameCanvas.instance.tracks = null;
        System.gc();
        GameCanvas.instance.scene = new GameScreen();
        GameCanvas.instance.menu = new PauseMenu();
        Game.paused = false;
        Game.gameOver = false;
        Game.levelFlag = false;
        Game.levelWon = false;
        Game.runFlag = false;
        Game.raceFlag = false;
        GameCanvas.instance.menu.startGame();
        System.gc();
        Game.phase = 1;
        
        // pick one of the two race songs at random
        final Random random;
        (random = new Random()).setSeed(System.currentTimeMillis());
        // The index is 1 or 2, never the menu song at 0. Math.abs(Integer.MIN_VALUE) stays
        // negative, but its remainder is 0, so it still gives 1.
        GameCanvas.instance.music.play("/images/data/" + Game.songNames[1 + Math.abs(random.nextInt()) % 2] + ".mid");
    }
    
    public static final void endLevel() {
        GameCanvas.instance.scene = null;
        GameCanvas.instance.menu = null;
        RaceCar.backView = null;
        RoadView.instance = null;
        System.gc();
        (GameCanvas.instance.tracks = new GameMenu()).init();//go to menu

        Game.runFlag = false;
        Game.raceFlag = false;
        System.gc();
        System.gc();
        
        //if win
        if (Game.levelWon) {
            // AppState.current != -1 marks a campaign race: a win shows screen 38 and a loss shows
            // 28. Other races return to screen 27.
            if (AppState.current != -1) {
                GameCanvas.instance.tracks.currentScreen = 38;
                // Steps 0 to 11 each pay carPrices[step/3][step%3], so step 5 pays [1][2]. Step 12
                // moves to 13 without points, and later steps stay unchanged.
                if (AppState.progress.step < 12) {
                    AppState.progress.points += GameCanvas.instance.tracks.carPrices[AppState.progress.step / 3][AppState.progress.step % 3];
                    ++AppState.progress.step;
                }
                else if (AppState.progress.step == 12) {
                    ++AppState.progress.step;
                }   
            }else {
            	GameCanvas.instance.tracks.currentScreen = 27;
            }
        }
        //if lose
        else if (AppState.current != -1) {
            GameCanvas.instance.tracks.currentScreen = 28;
        }
        else {
            GameCanvas.instance.tracks.currentScreen = 27;
        }

        Game.phase = 0;
        if (Game.menuMusic) {
            GameCanvas.instance.music.play("/images/data/" + songNames[0] + ".mid");
        }
        System.gc();
    }
    
    /**
     * Averages the doubled gaps between neighbours: {0, 10, 30} gives steps 20 and 40, so avgStep
     * is 30. Only lanesCount - 1 gaps are read, so positions needs lanesCount entries; extra
     * entries leave steps at 0, which still count in the average.
     */
    public static final void computeAverageStep(final int[] positions) {
        final int n = positions.length;
        final int[] steps = new int[n - 1];
        for (int i = 0; i < lanesCount - 1; ++i) {
            steps[i] = 2 * (positions[i + 1] - positions[i]);
        }
        
        int sum = 0;
        for (int j = 0; j < steps.length; ++j) {
            sum += steps[j];
        }
        Game.avgStep = (short)(sum / steps.length);
    }
    
    static {
        // Index 0 is the menu song, and 1 and 2 are picked at random for races.
        songNames = new String[] { "ks", "pogonya", "masta" };
    }
}
