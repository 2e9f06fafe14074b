import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs one program's MIDlet in MicroEmulator without a window, the way the README starts it, and
 * lets a test press keys on the phone and read the game's own fields. The MIDlet is loaded through
 * --appclasspath (the canvases read their packs through MicroEmulator's class loader), so its
 * classes are reached by reflection. The record store lives in files under the module's
 * target/home, so a second start of the program reads what the first one saved.
 */
public final class Emulator
{
    private static final String TARGET = System.getProperty("user.dir") + "/target";

    private Emulator()
    {
    }

    /** Starts MIDlet class midlet on a width x height screen, with an empty record store when fresh. */
    public static void start(String midlet, int width, int height, boolean fresh)
    {
        File home = new File(TARGET, "home");
        if (fresh)
        {
            delete(home);
        }
        System.setProperty("user.home", home.getPath());
        String classpath = TARGET + "/classes";
        String stubs = System.getProperty("stubs.classes");
        if (stubs != null)
        {
            classpath += File.pathSeparator + stubs;
        }
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "file", "--propertiesjad",
                TARGET + "/classes/META-INF/MANIFEST.MF", "--resizableDevice", "" + width, "" + height));
        // A program whose canvas reads another handset's key codes names its device description
        // (a file dir/device.xml; MicroEmulator finds it as dir/device.xml on an extra classpath).
        // Named after the size, the device takes it.
        String device = System.getProperty("device.xml");
        if (device != null)
        {
            File xml = new File(device);
            args.addAll(java.util.Arrays.asList("--classpath", "file:" + xml.getParentFile().getParent() + "/",
                    "--device", xml.getParentFile().getName() + "/" + xml.getName()));
        }
        args.addAll(java.util.Arrays.asList("--appclasspath", classpath, midlet));
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> canvas() != null, 10000);
    }

    /** Calls the MIDlet's destroyApp as the phone does when the user ends the program. */
    public static void stop()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null)
        {
            try
            {
                access.destroyApp(true);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Displayable canvas()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    private static DisplayAccess display()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Presses and holds a raw key code until release. */
    public static void down(int key)
    {
        display().keyPressed(key);
    }

    /** A release after the program has ended goes nowhere, as on a phone. */
    public static void up(int key)
    {
        DisplayAccess display = display();
        if (display != null)
        {
            display.keyReleased(key);
        }
    }

    /** A short press: held for ms milliseconds, then released. */
    public static void press(int key, long ms)
    {
        down(key);
        sleep(ms);
        up(key);
        sleep(ms);
    }

    public static void press(int key)
    {
        press(key, 150);
    }

    /** Calls the display's hideNotify and showNotify, as when a call or another window covers it. */
    public static void interrupt()
    {
        Displayable current = canvas();
        invoke(current, "hideNotify");
        sleep(300);
        invoke(current, "showNotify");
    }

    private static void invoke(Object target, String method)
    {
        try
        {
            java.lang.reflect.Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A class of the running program, as its own class loader has it. */
    public static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(type.getName() + "." + name);
    }

    /** Field name of object target, or the static field of class target when target is a Class. */
    public static Object get(Object target, String name)
    {
        try
        {
            if (target instanceof Class)
            {
                return field((Class<?>) target, name).get(null);
            }
            return field(target.getClass(), name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(Object target, String name)
    {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value)
    {
        try
        {
            if (target instanceof Class)
            {
                field((Class<?>) target, name).set(null, value);
            }
            else
            {
                field(target.getClass(), name).set(target, value);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Static field of the program's class className. */
    public static Object get(String className, String name)
    {
        return get(type(className), name);
    }

    public static int getInt(String className, String name)
    {
        return getInt(type(className), name);
    }

    public static boolean waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.getAsBoolean())
                {
                    return true;
                }
            }
            catch (RuntimeException e)
            {
                // the program is between states; ask again
            }
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The bytes of record id of the program's record store name, or null. */
    public static byte[] record(String name, int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                return store.getRecord(id);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}
