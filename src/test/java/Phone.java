import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the game in MicroEmulator's headless phone, as the README's start command
 * does, and reaches its state through the MIDlet's class loader.
 */
final class Phone {
    static Object midlet;

    private Phone() {
    }

    static final StringBuffer ERRORS = new StringBuffer();
    private static final Pattern GAME_FRAME = Pattern.compile("\\s*at (MainClass|Game[A-Za-z]*|Track[A-Za-z]*|RaceCar|Runner|NoteTrack|Scenery|PauseMenu|KeyInput|AppState|LevelPlan)\\..*");

    /**
     * Keeps the stack traces that pass through the game's own code, other than the sound device's
     * absence, which the game catches: a screen that throws while painting shows up here.
     */
    private static final class Errors extends PrintStream {
        private String header = "";

        Errors(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(Object line) {
            println(String.valueOf(line));
        }

        @Override
        public void println(String line) {
            if (!line.trim().startsWith("at ") && !line.trim().startsWith("...")) {
                header = line;
            } else if (GAME_FRAME.matcher(line).matches() && !header.matches(".*(Midi|Line|sound|Sound).*")) {
                ERRORS.append(header).append('\n').append(line).append('\n');
                header = "";
            }
            super.println(line);
        }
    }

    /** Starts the emulator once per JVM and waits for the MIDlet. */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setErr(new Errors(System.err));
        Thread thread = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "MainClass"}));
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** The phone is switched off: the game stops where it is, and destroyApp does not run. */
    static void switchOff() throws Exception {
        set(canvas(), "running", false);
        ((MIDlet) midlet).notifyDestroyed();
    }

    /** Starts the game again as the phone's launcher does: a new class loader, then startApp. */
    static void restart() throws Exception {
        Object old = midlet;
        call(MIDletBridge.getMicroEmulator(), "initMIDlet", true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == old) {
            throw new IllegalStateException("the MIDlet did not start again");
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object canvas() throws Exception {
        return get(midlet, "canvas");
    }

    /** The menu, GameCanvas.scene. */
    static Object menu() throws Exception {
        return get(canvas(), "scene");
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner.getClass(), name);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    static Object stat(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    static void setStat(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    static int integer(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static int screen() throws Exception {
        return integer(menu(), "currentScreen");
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess((MIDlet) midlet);
    }

    /**
     * Presses and releases a key through the phone's event queue, a few frames apart, each once
     * the canvas has handled it (a slow handler, such as the first MIDI load, must not lose keys).
     */
    static void key(int code) throws Exception {
        access().getDisplayAccess().keyPressed(code);
        handled();
        Thread.sleep(150);
        access().getDisplayAccess().keyReleased(code);
        handled();
        Thread.sleep(150);
    }

    /** Waits until the events queued before now have run. */
    static void handled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay((MIDlet) midlet).callSerially(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.holds();
    }
}
