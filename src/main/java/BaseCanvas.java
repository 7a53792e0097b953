/*
 * Gives full-screen canvas subclasses a final fillTriangle helper that passes the three vertices
 * straight to Graphics.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas {
    public final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
