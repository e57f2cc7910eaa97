/*
 * Runs the game in the emulator and drives it for tests. start launches the headless host and
 * waits for the first frame. press, release and tap then feed pointer events through
 * DisplayAccess, sleeping after each one so the game loop can run between them. get and set reach
 * private fields by reflection, searching up the superclass chain. waitFor polls a condition until
 * it holds or time runs out, and waitScreen and toHub build on it.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the game in MicroEmulator's headless host, as the README starts it, with a fresh user home
 * for the record stores and the file roots. Coordinates are the device's (480x800).
 */
final class Emulator {
    /**
     * Initialised when the class loads, so user.home already names the temporary directory before
     * start hands control to Headless.
     */
    static final File home = home();

    static File home() {
        try {
            File home = Files.createTempDirectory("game").toFile();
            System.setProperty("user.home", home.getPath());
            return home;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--device", "touch480/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", "midlet"});
        // Waiting for frameCount above 0 means the game loop has run at least once, so later taps
        // reach a live loop rather than a half-built view.
        waitFor(() -> GameBase.gameView != null && GameBase.gameView.frameCount > 0, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(120);
    }

    static void release(int x, int y) throws Exception {
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        press(x, y);
        release(x, y);
    }

    static int screen() throws Exception {
        return (Integer) get(GameBase.gameView.engine, "screenIndex");
    }

    /** Waits for screen n and for its curtain to open. */
    static void waitScreen(int n) throws Exception {
        // frameTimer.active stays true while the curtain covers the screen, and BasicScreen
        // neither updates nor paints its widgets then. The extra 200 ms lets the first open frame
        // pass.
        waitFor(() -> screen() == n && !MenuScreen.frameTimer.active, 15000);
        Thread.sleep(200);
    }

    /** From the logos, taps through intro and title to the hub. */
    static void toHub() throws Exception {
        // Each poll taps the centre until screen 3 is reached, so every logo, speech bubble and
        // the title is skipped in turn. A tap takes about 240 ms.
        waitFor(() -> {
            if (screen() != 3) {
                tap(240, 400);
            }
            return screen() == 3;
        }, 30000);
        waitScreen(3);
    }

    /**
     * owner may be a Class, in which case a static field is read with a null instance. A
     * NoSuchFieldException is rethrown only after the search reaches a class with no superclass.
     */
    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Unlike get, this takes only an instance. If no class declares the name, type becomes null
     * and the next lookup throws a NullPointerException.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static BufferedImage shot() throws Exception {
        Object image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The display image's class is not named here, so its getImage method is called by
        // reflection.
        return (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is tested before each 50 ms sleep, so one that already holds returns at once.
     * The deadline is checked only after a failed test, and an exception thrown by the condition
     * passes straight to the caller.
     */
    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
