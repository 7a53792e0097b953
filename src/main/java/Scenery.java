/*
 * Draws a level's backdrop around the road in two passes, and the type fixed at construction
 * decides both which images are loaded and which branch each pass takes. For type 4, drawBackLayer
 * first rewrites the shared offset from car.trip and then tiles images relative to it, so the
 * backdrop slides as the car advances. drawFrontLayer ignores offset and places its pieces at
 * fixed x. For type 4, car.curveCount picks one of four layouts in each pass, and values outside 0
 * to 3 draw nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scenery drawn behind and in front of the road. Types 1 to 3 use one image each. Type 4 uses five
 * images that scroll with car.trip, in segments chosen by car.curveCount.
 */
public final class Scenery
{
    /**
     * Holds one image for types 1 to 3 and five for type 4, and the draw methods pick entries by
     * fixed index.
     */
    public Image[] images;
    /**
     * Horizontal scroll origin for type 4. Each curveCount branch of drawBackLayer overwrites it
     * before use, so the starting 10 remains only while curveCount is outside 0 to 3.
     */
    private int offset;
    private int type;
    
    public Scenery(final int type) {
        // loadProgress grows by 5 before and after loading, as it does in the other level constructors.
        GameState.loadProgress += 5;
        // Only types 1 to 4 load anything. Any other value leaves images null, and both draw
        // methods then fall through every branch and draw nothing.
        this.type = type;
        this.offset = 10;
        try {
            if (this.type == 1) {
                this.images = new Image[1];
                this.images[0] = Image.createImage("/images/data/image/road4/back.png");
            }
            else if (this.type == 2) {
                this.images = new Image[1];
                this.images[0] = Image.createImage("/images/data/image/road2/back.png");
            }
            else if (this.type == 3) {
                this.images = new Image[1];
                this.images[0] = Image.createImage("/images/data/image/road3/back.png");
            }
            else if (this.type == 4) {
                this.images = new Image[5];
                this.images[0] = Image.createImage("/images/data/image/road1/mgy.png");
                this.images[1] = Image.createImage("/images/data/image/road1/les.png");
                this.images[2] = Image.createImage("/images/data/image/road1/gorod.png");//city
                this.images[3] = Image.createImage("/images/data/image/road1/gorodles.png");
                this.images[4] = Image.createImage("/images/data/image/road1/lesgorod.png");
            }
        }
        catch (final Exception ex) {}
        GameState.loadProgress += 5;
    }
    
    public final void drawBackLayer(final Graphics graphics, final RaceCar car) {
        if (this.type == 4) {
            if (car.curveCount == 1) {
                // Scrolls one pixel per 3 trip units from 1800, so trip 2100 gives offset
                // 110.
                this.offset = 10 + (car.trip - 1800) / 3;
                // The loop body runs once, with n at 0, which puts images[2] one width left of the
                // anchor at -190 + offset, just before images[3].
                for (int n = 0; n < 1; ++n) {
                    // Anchor 20 is Graphics.TOP | LEFT. Subtracting the height from 138 puts each
                    // image's bottom edge on row 138.
                    graphics.drawImage(this.images[2], -190 + this.offset + (n - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight(), 20);
                }
                graphics.drawImage(this.images[3], -190 + this.offset + 0 * this.images[3].getWidth(), 138 - this.images[3].getHeight(), 20);
                // Seven copies of images[1], at one to seven widths past the anchor, continue the
                // strip to the right of images[3].
                for (int i = 2; i < 9; ++i) {
                    graphics.drawImage(this.images[1], -190 + this.offset + (i - 1) * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                graphics.drawImage(this.images[0], this.offset - 25, 138 - this.images[0].getHeight() + 5, 20);
                return;
            }
            if (car.curveCount == 2) {
                // The later segments start at trip 3400, 6000 and 7600, each being the sum of
                // the constants before it.
                this.offset = 20 + (car.trip - 1800 - 600 - 1000) / 3;
                for (int j = 0; j < 4; ++j) {
                    graphics.drawImage(this.images[1], this.offset + j * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                for (int k = -3; k < 10; ++k) {
                    graphics.drawImage(this.images[2], -200 + this.offset + (k - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight() + 5, 20);
                }
                return;
            }
            if (car.curveCount == 3) {
                // Here trip 6300 gives 20 + 300 / 3 = 120.
                this.offset = 20 + (car.trip - 1800 - 600 - 1000 - 600 - 2000) / 3;
                for (int l = -3; l < 10; ++l) {
                    graphics.drawImage(this.images[2], -10 + this.offset + (l - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight() + 5, 20);
                }
                for (int i = 0; i < 7; ++i) {
                    graphics.drawImage(this.images[1], -200 + this.offset + (i - 4) * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                return;
            }
            if (car.curveCount == 0) {
                // Unlike the other segments, the base here is -194, so at trip 7600 the tiles
                // start far to the left; trip 7900 gives -94.
                this.offset = -194 + (car.trip - 1800 - 600 - 1000 - 600 - 2000 - 600 - 1000) / 3;
                for (int i = -2; i < 2; ++i) {
                    graphics.drawImage(this.images[1], this.offset - this.images[1].getWidth() + i * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                for (int i = -2; i < 13; ++i) {
                    // Fifteen copies start two widths left of 144 + offset. They join the run
                    // above without a gap only when images[1] is at least 48 px wide.
                    graphics.drawImage(this.images[1], 144 + this.offset + i * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                graphics.drawImage(this.images[0], this.offset - 25, 138 - this.images[0].getHeight() + 5, 20);
            }
        }
        else if (this.type != 2) {
            if (this.type == 3) {
                // Anchor 0 behaves as TOP | LEFT, and MainClass.sizes is indexed by type - 1.
                graphics.drawImage(this.images[0], -49, 138 - MainClass.sizes[this.type - 1], 0);
            }
        }
    }
    
    /**
     * Drawn after the road. Type 4 pieces here stay fixed on screen rather than scrolling with the
     * trip.
     */
    public final void drawFrontLayer(final Graphics graphics, final RaceCar car) {
        if (this.type == 4) {
            if (car.curveCount == 0) {
                for (int i = 0; i < 2; ++i) {
                    graphics.drawImage(this.images[1], 0 + i * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                graphics.drawImage(this.images[0], -15, 138 - this.images[0].getHeight() + 5, 20);
                return;
            }
            if (car.curveCount == 1) {
                for (int j = 0; j < 1; ++j) {
                    // The loop runs once, so images[2] lands one width left of x 20 and images[3]
                    // follows it at 20. Copies of images[1] then fill the space one to six widths
                    // further right.
                    graphics.drawImage(this.images[2], 20 + (j - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight(), 20);
                }
                graphics.drawImage(this.images[3], 20 + 0 * this.images[3].getWidth(), 138 - this.images[3].getHeight(), 20);
                for (int n = 2; n < 8; ++n) {
                    graphics.drawImage(this.images[1], 20 + (n - 1) * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                return;
            }
            if (car.curveCount == 2) {
                for (int k = -3; k < 9; ++k) {
                    graphics.drawImage(this.images[2], 20 + (k - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight() + 5, 20);
                }
                return;
            }
            if (car.curveCount == 3) {
                for (int l = 1; l < 3; ++l) {
                    // This x uses the images[1] width, so the two images[2] copies begin 10 px
                    // before the fifth images[1] slot. The images[1] copies drawn afterwards paint
                    // over any overlap.
                    graphics.drawImage(this.images[2], 20 + 4 * this.images[1].getWidth() - 10 + (l - 1) * this.images[2].getWidth(), 138 - this.images[2].getHeight() + 5, 20);
                }
                for (int i = 0; i < 4; ++i) {
                    graphics.drawImage(this.images[1], 20 + (i - 1) * this.images[1].getWidth(), 138 - this.images[1].getHeight(), 20);
                }
                graphics.drawImage(this.images[1], 20 + 3 * this.images[1].getWidth(), 138 - this.images[1].getHeight() + 5, 20);
                graphics.drawImage(this.images[1], 20 + 4 * this.images[1].getWidth(), 138 - this.images[1].getHeight() + 10, 20);
            }
        }
        else if (this.type == 2) {
            // Types 1 to 3 each draw their single image with anchor 0 at a fixed x of 0, 10 or
            // -29, with its top edge MainClass.sizes[type - 1] rows above 138.
            graphics.drawImage(this.images[0], 10, 138 - MainClass.sizes[this.type - 1], 0);
        }
        else if (this.type == 3) {
            graphics.drawImage(this.images[0], -29, 138 - MainClass.sizes[this.type - 1], 0);
        }
        else if (this.type == 1) {
            graphics.drawImage(this.images[0], 0, 138 - MainClass.sizes[this.type - 1], 0);
        }
    }
}
