import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in the headless emulator and drives its frames and keys. The emulator loads
// the game's classes in its own class loader (which gives them their resources), so the game
// is reached through reflection; methods through method handles, which that loader allows.
final class Game {

    /**
     * The negative key codes the emulator sends for the arrows, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Object midlet;
    static Object screen;
    static Image image;
    static Graphics graphics;

    static void start() throws Exception {
        start("game.jad");
    }

    static void start(String jad) throws Exception {
        Headless.main(new String[] {"--propertiesjad", jad, "GloftOPSS"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The screen is created in startApp on the emulator's thread, so this polls for it.
        while (screen == null) {
            Thread.sleep(10);
            screen = get("GloftOPSS", "screen");
        }
        // the canvas clears its keys when it is shown: wait for that first
        while (!((javax.microedition.lcdui.Canvas) screen).isShown()) {
            Thread.sleep(10);
        }
        // An extra margin after isShown, before frames are stepped.
        Thread.sleep(100);
        // Frames paint into this 128 x 160 image, which pixel and count read back.
        image = Image.createImage(128, 160);
        graphics = image.getGraphics();
    }

    // How many pixels of the last frame in the rectangle have the colour.
    static int count(int x, int y, int w, int h, int color) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb) {
            // getRGB gives ARGB; the alpha byte is masked off before comparing.
            n += (c & 0xffffff) == color ? 1 : 0;
        }
        return n;
    }

    static void clear() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
    }

    // The colour of a pixel of the last frame.
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Whether the game has ended its MIDlet (the emulator goes back to its launcher).
    static boolean ended() throws Exception {
        // Waits at most 100 x 50 ms = 5 s for the MIDlet to go.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static Class<?> type(String name) throws Exception {
        // The class must come from the MIDlet's loader; the same name loaded by the test's loader
        // is a different class.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String type, String name) throws Exception {
        // A null receiver, so this reads static fields only.
        return field(type(type), name).get(null);
    }

    static Object get(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    static int num(String type, String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read.
        return ((Number) get(type, name)).intValue();
    }

    static int num(Object object, String name) throws Exception {
        return ((Number) get(object, name)).intValue();
    }

    static boolean flag(String type, String name) throws Exception {
        return (Boolean) get(type, name);
    }

    static boolean flag(Object object, String name) throws Exception {
        return (Boolean) get(object, name);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A String target means a static method of that class; any other target is the receiver
        // and is passed first. The first method with matching name and argument count is used.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] all = args;
                if (!(target instanceof String)) {
                    all = new Object[args.length + 1];
                    all[0] = target;
                    System.arraycopy(args, 0, all, 1, args.length);
                }
                try {
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                } catch (Exception e) {
                    // Exceptions pass through unchanged; other Throwables, assertion errors
                    // included, are wrapped to fit the throws clause.
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(int index) throws Exception {
        return ((String[]) get("GameScreen", "texts"))[index];
    }

    static int screenState() throws Exception {
        return num("GameScreen", "screenState");
    }

    static Object player() throws Exception {
        return get("Actor", "player");
    }

    // Runs on the phone's event thread, where the game paints and takes its keys.
    static Object serially(Work work) throws Exception {
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially queues the work on the event thread, and the latch holds the test thread
        // until it has run.
        javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).callSerially(() -> {
            try {
                result[0] = work.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        // After 10 s a stuck event thread fails the test instead of hanging it.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new IllegalStateException("the event thread did not run the frame");
        }
        if (failure[0] != null) {
            // A failure on the event thread is rethrown here, so it fails the test.
            throw new Exception(failure[0]);
        }
        return result[0];
    }

    // One frame of the game: what the phone does when it repaints the canvas. The game's own loop
    // waits 80 ms after a frame before it asks for the next, so while a test steps frames it
    // leaves them to the test.
    static void frame() throws Exception {
        serially(() -> {
            set("GameScreen", "lastPaintMillis", System.currentTimeMillis());
            return call(screen, "paint", graphics);
        });
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void down(int key) throws Exception {
        serially(() -> call(screen, "keyPressed", key));
    }

    static void up(int key) throws Exception {
        serially(() -> call(screen, "keyReleased", key));
    }

    // A key pressed and released: the game sees it pressed for one frame.
    static void press(int key) throws Exception {
        down(key);
        up(key);
        // The second frame lets the release be handled before the next key.
        frames(2);
    }

    // Steps frames until the condition holds; false if it does not within the limit.
    static boolean until(int maxFrames, Check check) throws Exception {
        // The check runs before each frame and once more after the last. With a limit of 0 it is
        // checked once.
        for (int i = 0; i < maxFrames; i++) {
            if (check.holds()) {
                return true;
            }
            frame();
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    interface Work {
        Object run() throws Exception;
    }

    // The active objects of a kind.
    static java.util.List<Object> objects(int kind) throws Exception {
        java.util.List<Object> found = new java.util.ArrayList<>();
        for (Object o : (Object[]) get("GameScreen", "objects")) {
            // A slot below 0 marks an unused pool entry.
            if (num(o, "slot") >= 0 && num(o, "kind") == kind) {
                found.add(o);
            }
        }
        return found;
    }

    static int x(Object actor) throws Exception {
        // Positions are 8.8 fixed point: posX 74240 is x 290.
        return num(actor, "posX") >> 8;
    }

    static int y(Object actor) throws Exception {
        return num(actor, "posY") >> 8;
    }

    // Moves an actor, at rest; what it stood on or touched is left behind.
    static void put(Object actor, int x, int y) throws Exception {
        set(actor, "posX", x << 8);
        set(actor, "posY", y << 8);
        set(actor, "speedX", 0);
        set(actor, "speedY", 0);
        set(actor, "contactFlags", 0);
    }

    // Puts the player at a place of the level and lets the camera and the objects there catch up.
    static void place(int x, int y) throws Exception {
        put(player(), x, y);
        frames(5);
        // The camera has settled when both its velocities are 0; this waits at most 150 frames.
        until(150, () -> num("GameScreen", "camVX") == 0 && num("GameScreen", "camVY") == 0);
        frames(5);
    }

    // Holds a key for a number of frames.
    static void hold(int key, int count) throws Exception {
        down(key);
        frames(count);
        up(key);
        frame();
    }

    // From the main menu into a level through Continue, on the difficulty given by its menu index.
    static void play(int level, int difficulty) throws Exception {
        set("GameScreen", "maxProgress", 3);
        until(10, () -> screenState() == 7);
        // Menu entry 1 is Continue.
        while (num("GameScreen", "menuSelection") != 1) {
            press(DOWN);
        }
        press(FIRE);
        while (num("GameScreen", "menuSelection") != level) {
            press(DOWN);
        }
        press(FIRE);
        while (num("GameScreen", "menuSelection") != difficulty) {
            press(DOWN);
        }
        press(FIRE);
        until(200, () -> screenState() == 10);
        until(5, () -> num("GameScreen", "currentZone") >= 0);
        // FIRE is pressed only if currentZone was set within the 5 frames.
        if (num("GameScreen", "currentZone") >= 0) {
            press(FIRE);
        }
        frames(2);
    }

    // From a fresh start to the main menu, answering the sound prompt with the given key.
    static void toMenu(int answer) throws Exception {
        // Screen 0 is the sound prompt; it is answered only after stateTick reaches 150.
        until(400, () -> screenState() == 0 && num("GameScreen", "stateTick") >= 150);
        press(answer);
        until(10, () -> screenState() == 7);
    }
}
