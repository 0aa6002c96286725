/*
 * Wraps a running MIDlet for the tests. start runs MicroEmulator's headless launcher with
 * file-based record stores, polls until the main menu shows, and keeps the MIDlet and its display
 * access. The key methods push press and release events straight into that display and then sleep
 * briefly so the MIDlet's handlers can run; select and command are built on them. Field reads and
 * writes and method calls go through reflection, searching superclasses as well. Only one MIDlet
 * runs at a time, so each start first stops the last one.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the RollARound MIDlet in MicroEmulator's headless launcher and works it with the phone's
 * keys and soft-key commands. The MIDlet lives in the emulator's own class loader, so its fields
 * are read by name.
 */
public class Phone {

  /**
   * Negative codes passed to the display for the arrows, select and the two soft keys.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

  public final Object midlet;
  public final DisplayAccess display;

  private Phone(MIDletAccess access) {
    midlet = access.midlet;
    display = access.getDisplayAccess();
  }

  /** Starts the MIDlet from its classes, or from a suite jar; fresh drops earlier record stores. */
  public static Phone start(boolean fresh, String suite) throws Exception {
    // A MIDlet still running would otherwise be found by the polling below in place of the new
    // one.
    stopRunning();
    if (fresh) {
      // Removes the emulator's folder in the home directory, and with it the record stores from
      // earlier runs.
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    // suite is either a MIDlet class name or a jar path, as the callers pass.
    Headless.main(new String[] { "--rms", "file", suite });
    // Polls every 50 ms for up to 30 seconds until the MIDlet runs and shows a List titled label
    // 10.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      if (running() && access.getDisplayAccess() != null) {
        Phone phone = new Phone(access);
        if (phone.current() instanceof List && phone.label(10).equals(phone.current().getTitle())) {
          return phone;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the main menu never showed");
  }

  public static Phone start() throws Exception {
    return start(true, "RollARound");
  }

  public static boolean running() {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    // Compares by class name because the class comes from the emulator's loader; returns false
    // when nothing runs.
    return access != null && access.midlet.getClass().getName().equals("RollARound");
  }

  /** Ends a MIDlet left running by an earlier test, as the phone does when it closes the suite. */
  static void stopRunning() throws Exception {
    if (running()) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
  }

  static void delete(File f) {
    // listFiles returns null for plain files and for missing paths, so the loop is skipped and
    // only the delete runs.
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }

  public Displayable current() {
    return display.getCurrent();
  }

  public void key(int code) throws Exception {
    display.keyPressed(code);
    display.keyReleased(code);
    // The pause gives the MIDlet time to handle the key before the next step.
    Thread.sleep(50);
  }

  public void hold(int code, long millis) throws Exception {
    display.keyPressed(code);
    Thread.sleep(millis);
    display.keyReleased(code);
  }

  /** Moves the highlight of the current list to the item and presses select. */
  public void select(String item) throws Exception {
    List list = (List) current();
    // Steps from the current highlight one press at a time; from item 0 to item 3, for example,
    // that is three DOWN presses.
    int target = items(list).indexOf(item);
    if (target < 0) {
      throw new AssertionError(item + " is not in " + items(list));
    }
    while (list.getSelectedIndex() != target) {
      key(list.getSelectedIndex() < target ? DOWN : UP);
    }
    key(FIRE);
  }

  /** Presses the soft key that carries the command with this label. */
  public void command(String label) throws Exception {
    // Finds the command by its label among the current screen's soft-key commands and dispatches
    // it against the shown displayable.
    Vector commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      CommandUI ui = (CommandUI) commands.elementAt(i);
      if (ui.getCommand().getLabel().equals(label)) {
        try {
          display.commandAction(ui.getCommand(), current());
        } catch (RuntimeException e) {
          // the emulator's key handler reports a handler's exception and goes on, and so does this
          e.printStackTrace();
        }
        Thread.sleep(50);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  public static java.util.List<String> items(List list) {
    java.util.List<String> items = new java.util.ArrayList<String>();
    for (int i = 0; i < list.size(); i++) {
      items.add(list.getString(i));
    }
    return items;
  }

  public String formText() {
    StringBuilder text = new StringBuilder();
    Form form = (Form) current();
    for (int i = 0; i < form.size(); i++) {
      // Every item must be a StringItem; their texts are joined without separators.
      text.append(((StringItem) form.get(i)).getText());
    }
    return text.toString();
  }

  public String label(int index) throws Exception {
    return ((String[]) get(midlet, "labels"))[index];
  }

  public Object screen() throws Exception {
    return get(midlet, "screen");
  }

  /** The ball's values: 0-1 position, 2-3 speed, 4 energy, 6 score. */
  public int[] ball() throws Exception {
    // values belongs to the canvas's head object, not to the canvas itself.
    return (int[]) get(get(screen(), "head"), "values");
  }

  public static void waitFor(String what, long millis, Callable<Boolean> check) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked before the deadline, so one that is already true returns at once.
    while (!check.call().booleanValue()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  public void waitForTitle(final int label) throws Exception {
    waitFor("the screen titled " + label(label), 10000, new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(current() != null && label(label).equals(current().getTitle()));
      }
    });
  }

  static Field field(Class<?> type, String name) throws Exception {
    // Walks up through the superclasses because getDeclaredField sees only a class's own fields.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  /**
   * Matches by name and argument count only, starting from the object's own class, and the first
   * match wins. invoke unboxes Integer arguments for int parameters and wraps any exception thrown
   * in InvocationTargetException.
   */
  public static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
