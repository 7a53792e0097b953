import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the road view and player car for a race, and draws either the race or the game-over
 * overlay.
 */
public final class PauseMenu
{
    public RoadView world;
    public RaceCar player;
    private Image menuImage;
    private Image daImage;
    private Image netImage;
    
    public PauseMenu() {
        Game.ticks += 5;
        this.world = new RoadView();
        Game.ticks += 5;
        this.player = new RaceCar(20, 5);
        Game.ticks += 5;
        try {
            this.menuImage = Image.createImage("/images/data/image/pause/menu.png");
            this.daImage = Image.createImage("/images/data/image/pause/da.png");
            this.netImage = Image.createImage("/images/data/image/pause/net.png");
        }
        catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
        }
        System.currentTimeMillis();
    }
    
    /**
     * Builds the level plan, hands its segments and the player to the view, then switches to phase
     * 1.
     */
    public final void startGame() {
        final LevelPlan plan;
        (plan = new LevelPlan()).build(GameCanvas.instance.tracks);
        this.world.init(plan.segments, plan.count, this.player);
        System.gc();
        Game.phase = 1;
    }
    
    public final void render(final Graphics graphics, final GameScreen screen) {
        if (!Game.gameOver) {
            this.world.render(graphics, this.player);
            if (Game.paused) {
                screen.drawHud(this.player);
            }
            this.player.render(graphics);
            // While paused, the car calls slowDown and then accelerate on every frame.
            if (Game.paused) {
                this.player.slowDown();
                this.player.accelerate();
            }
        }
        else {
            screen.drawHud(this.player);
            // The overlay is centred in a 128x160 area. The da or net image marks the current
            // choice.
            graphics.drawImage(this.menuImage, (128 - this.menuImage.getWidth()) / 2, (160 - this.menuImage.getHeight()) / 2, 0);
            if (GameScreen.daSelected) {
                graphics.drawImage(this.daImage, (128 - this.menuImage.getWidth()) / 2 + 31, (160 - this.menuImage.getHeight()) / 2 + 28, 0);
            }
            else {
                graphics.drawImage(this.netImage, (128 - this.menuImage.getWidth()) / 2 + 52, (160 - this.menuImage.getHeight()) / 2 + 28, 0);
            }
            // Widens the clip back to a full 176x220 area after drawing.
            graphics.setClip(0, 0, 176, 220);
        }
    }
}
