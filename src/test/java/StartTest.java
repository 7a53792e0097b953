import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoPromptTitleThenMainMenu() throws Exception {
        Phone.start();
        Object canvas = Phone.canvas();
        assertEquals(0, Phone.integer(canvas, "screenState"));
        assertTrue(Phone.waitFor(() -> Phone.integer(Phone.canvas(), "screenState") == -1, 5000));
        Phone.key(-6);
        assertEquals(1, Phone.integer(canvas, "screenState"));
        assertTrue((Boolean) Phone.stat("GameState", "soundOn"));
        Phone.key(53);
        assertTrue(Phone.waitFor(() -> Phone.integer(Phone.canvas(), "screenState") == 2, 2000));
        assertEquals(27, Phone.screen());
    }
}
