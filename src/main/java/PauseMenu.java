/*
 * Holds the track scene and the player car for one race, and draws each frame as either the race
 * or a pause overlay. The constructor builds both objects and loads three overlay images, adding
 * to GameState.loadProgress as it goes. startGame builds a LevelPlan from the canvas scene, passes
 * its segments to the scene and sets GameState.mode to 1. render checks GameState.paused on every
 * frame. A running frame draws the road and the car, and steps the car once raceStarted is set; a
 * paused frame passes input to the car and shows the overlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the road view and player car for a race, and draws either the race or the pause
 * overlay.
 */
public final class PauseMenu
{
    public TrackScene world;
    public RaceCar player;
    private Image menuImage;
    private Image daImage;
    private Image netImage;
    
    public PauseMenu() {
        GameState.loadProgress += 5;
        this.world = new TrackScene();
        GameState.loadProgress += 5;
        this.player = new RaceCar(20, 5);
        GameState.loadProgress += 5;
        try {
            this.menuImage = Image.createImage("/images/data/image/pause/menu.png");
            this.daImage = Image.createImage("/images/data/image/pause/da.png");
            this.netImage = Image.createImage("/images/data/image/pause/net.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void startGame() {
        final LevelPlan plan = new LevelPlan();
        plan.build(GameCanvas.instance.scene);
        // build must run first, because init takes the segment array and the count that build
        // fills in.
        this.world.init(plan.segments, plan.count, this.player);
        System.gc();
        GameState.mode = 1;
    }
    
    public final void render(final Graphics graphics, final KeyInput screen) {
        if (!GameState.paused) {
            this.world.render(graphics, this.player);
            if (GameState.raceStarted) {
                screen.applyInput(this.player);
            }
            this.player.paint(graphics);
            // Once the countdown is over, the car calls slowDown and then accelerate on every frame.
            if (GameState.raceStarted) {
                this.player.slowDown();
                this.player.accelerate();
            }
        }
        else {
            screen.applyInput(this.player);
            // The menu is centred in a 128 by 160 area, and the marker is placed relative to the
            // menu's top-left corner: at 31,28 for daImage or 52,28 for netImage.
            graphics.drawImage(this.menuImage, (128 - this.menuImage.getWidth()) / 2, (160 - this.menuImage.getHeight()) / 2, 0);
            if (KeyInput.quitSelected) {
                graphics.drawImage(this.daImage, (128 - this.menuImage.getWidth()) / 2 + 31, (160 - this.menuImage.getHeight()) / 2 + 28, 0);
            }
            else {
                graphics.drawImage(this.netImage, (128 - this.menuImage.getWidth()) / 2 + 52, (160 - this.menuImage.getHeight()) / 2 + 28, 0);
            }
            graphics.setClip(0, 0, 176, 220);
        }
    }
}
