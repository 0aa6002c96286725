package app.game;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * For STATE_ANIMATE the payload is an Object[] with these slots: [0] Image[] frames, [1] int[]
 * fill color per frame, [2] Integer current frame, [3] Integer delay in milliseconds. The worker
 * states cast the payload to a Gauge.
 */
public class GameCanvas extends Canvas implements Runnable {

  // Commands
  public Command cmdStartLevel = new Command("", Command.SCREEN, 0);
  public Command cmdLevelDone = new Command("", Command.SCREEN, 0);
  public Command cmdGameOver = new Command("", Command.SCREEN, 0);

  // The states of the screen
  public static int STATE_ANIMATE = 1;
  public static int STATE_IDLE = 2;
  public static int STATE_PLAY = 3;
  public static int STATE_LOAD = 4;
  public static int STATE_UPDATE = 5;
  public static int STATE_SAVE_FALLBACK = 6;
  public static int STATE_SAVE = 7;
  public static int STATE_GAUGE = 10;
  public int state = STATE_IDLE;

  // Soft key codes
  public final int LEFT_SOFT_KEY = -6;
  public final int RIGHT_SOFT_KEY = -7;
  public int optionsKey = RIGHT_SOFT_KEY;

  // Other
  public Object payload;
  public GameMidlet owner;
  public CommandListener listener;
  public int tickCount;
  public boolean keySequences;
  public boolean pointerDrag;
  public byte[] levels;
  public String[] messages;
  public String[] texts;
  public byte[] textFonts;
  public int totalScore;
  public Thread thread;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public boolean mOptionEnabled;
  public boolean paused;
  public int[][] keySets;
  public int[] currentKeySet;
  public int currentKeySetOffset;
  public Random random = new Random((new Date()).getTime());

  public GameCanvas() {

    // Turn on full screen mode

    setFullScreenMode(true);

  }

  public GameCanvas(GameMidlet owner, int state, Object payload) {

    // Turn on full screen mode

    setFullScreenMode(true);

    // Set other fields

    this.owner = owner;

    this.state = state;
    this.payload = payload;

  }

  public void showNotify() {

    if (state == STATE_ANIMATE) {

      // showNotify runs each time the canvas becomes visible, and matchKey also calls it. A live
      // thread means the animation is already playing and must not start twice.
      if (thread == null || !thread.isAlive()) {

        // Start the animation thread unless it is already running

        thread = new Thread(this);
        thread.start();

      }

    }

  }

  public void prepareAssets(Gauge g) {
    // Hook for subclasses; does nothing by default
  }

  protected void paint(Graphics g) {

    // Paint routine

    if (state == STATE_ANIMATE) {

      // Paint the images for a intro animation

      Image[] frames = (Image[]) ((Object[]) payload)[0];
      int frame = ((Integer) ((Object[]) payload)[2]).intValue();
      g.setColor(((int[]) ((Object[]) payload)[1])[frame]);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(frames[frame], getWidth() / 2,
          getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

    } else if (state == STATE_PLAY) {

      // Let the midlet paint the screen

      owner.paintScore(g);

    }

  }

  public void run() {

    // This code is executed by the screen's thread

    if (state == STATE_ANIMATE) {

      // Run intro animation

      for (int i = 0; i < ((Image[]) ((Object[]) payload)[0]).length; i++) {

        // Show each frame

        ((Object[]) payload)[2] = new Integer(i);
        repaint();

        try {

          // The delay per frame comes from payload[3]; an interrupt only cuts that frame short.
          Thread.sleep(((Integer) ((Object[]) payload)[3]).intValue());

        } catch(InterruptedException e) {
        }

      }

      // Forward to the next screen

      owner.showMainMenu();
      owner.stopSplash();

      // Finish the method

      return;

    } else if (state == STATE_LOAD || state == STATE_UPDATE
        || state == STATE_SAVE || state == STATE_SAVE_FALLBACK
        || state == STATE_GAUGE) {

      // Create and start the background thread when not running on it yet and
      // do not go further

      if (thread == null) {

        thread = new Thread(this);
        thread.start();

        return;

      }

    }

    // All following routines are executed on the background thread

    if (state == STATE_LOAD) {

      // Start a new game in the selected slot, showing progress on the passed gauge

      owner.screen.startNewGame(owner.selectedSlot, (Gauge) payload);

    } else if (state == STATE_UPDATE) {

      // Update the screen

      owner.screen.prepareData((Gauge) payload);

    } else if (state == STATE_SAVE) {

      // onStart and onFinish bracket the save, and onFinish runs on both outcomes before any menu
      // change.
      owner.screen.onStart();

      // Store the data collected by the screen

      if (owner.saveRecord("Save", owner.screen
          .collectData((Gauge) payload))) {

        owner.screen.onFinish();

        // Add the item to the main menu if missing and display the main menu

        if (owner.indexOfString(owner.mainMenuItems, owner.labels[1]) == -1) {

          owner.mainMenuItems = owner.insertString(owner.mainMenuItems,
              owner.labels[1], 0);

          owner.clearMainMenu();

        }

        owner.showMainMenu();

      } else {

        owner.screen.onFinish();

        // Show the main menu and an alert showing that the data could not be
        // saved

        owner.menuMode = owner.mainMode;
        owner.showConfirm(owner.labels[14], owner.labels[29]);

      }

      // Hide the loading screen

      owner.disposeLoading();

    } else if (state == STATE_SAVE_FALLBACK) {

      // Try to restore the data

      try {

        // Restore the data and display the screen

        owner.screen.applyData(owner.loadRecord("Save"),
            (Gauge) payload);
        owner.display.setCurrent(owner.screen);
        owner.disposeLoading();

      } catch(Exception e) {

        // Delete the record store at once

        try {

          // Dropping the store keeps the unreadable record from being offered again; failures
          // here, such as a missing store, are ignored.
          RecordStore.deleteRecordStore("Save");

        } catch(Exception ex) {
        }

        // Remove the item from the main menu, update the main menu and
        // display the main menu with an alert showing that the data could not
        // be restored

        owner.mainMenuItems = owner.removeString(owner.mainMenuItems,
            owner.labels[1]);

        owner.clearMainMenu();

        owner.menuMode = owner.mainMode;
        owner.showConfirm(owner.labels[14], owner.labels[28]);

      }

    } else if (state == STATE_GAUGE) {

      // Use another method to handle the gauge

      owner.loadResources((Gauge) payload);

    }

  }

  public void keyPressed(int keyCode) {

    if (state == STATE_PLAY) {

      // Any key leaves this screen and returns to the main menu

      owner.showMainMenu();
      owner.disposeScoreScreen();

    } else if (state == STATE_IDLE) {

      // Only optionsKey opens the options, and only when isReady() is true, which the
      // base class never returns.
      if (keyCode == optionsKey) {

        if (isReady()) {

          // Forward to the options, only show options when the screen is ready
          // to run

          owner.showOptions();

        }

      }

    }

  }

  public void startNewGame(int slot, Gauge g) {
    // Hook for subclasses; does nothing by default
  }

  public void prepareData(Gauge g) {
    // Hook for subclasses; does nothing by default
  }

  public byte[] collectData(Gauge g) {
    // Hook for subclasses; returns the data to be saved
    return null;
  }

  public void applyData(byte[] buffer, Gauge g) throws Exception {
    // Hook for subclasses; throwing an exception deletes the saved data and
    // shows an alert
  }

  public boolean isReady() {
    // Hook for subclasses; the options are only shown when this returns true
    return false;
  }

  public void onStart() {
    // Hook for subclasses; called before the data is saved
  }

  public void onFinish() {
    // Hook for subclasses; called after the data has been saved
  }

  public void unloadImages() {
    // Hook for subclasses; does nothing by default
  }

  public void dispose() {

    // Release the image objects obtained with the passed payload

    if (state == STATE_ANIMATE) {

      // Release the image objects

      for (int i = 0; i < ((Image[]) ((Object[]) payload)[0]).length; i++) {

        ((Image[]) ((Object[]) payload)[0])[i] = null;

      }

      // Entries are cleared in place, so paint or run in STATE_ANIMATE would fail afterwards; call
      // this only once the animation is over.
      for (int i = 0; i < ((Object[]) payload).length; i++) {

        // Release all other objects

        ((Object[]) payload)[i] = null;

      }

    } else {

      // Other states just drop the payload

      payload = null;

    }

  }

  /**
   * A non-Player argument or a start failure is swallowed by the catch below.
   */
  public void playSound(Object p) {

    // Start a player "p" and ignore any exception

    try {

      // Start only if not deactivated

      if (soundEnabled) {

        ((Player) p).start();

      }

    } catch(Exception e) {
    }

  }

  public void vibrate(int pattern, int duration) {

    // The vibration will only be executed if it's not deactivated

    vibrate(pattern, duration, false);

  }

  public void vibrate(int pattern, int duration, boolean override) {

    // The vibration will only be executed if it's not deactivated

    // Check if the vibration is forced and start vibration

    try {

      // override forces vibration even when vibrationEnabled is off; device errors are ignored.
      if (vibrationEnabled || override) {

        owner.display.vibrate(duration);

      }

    } catch(Exception e) {
    }

  }

  public void setActive(boolean run) {

    // Hook for subclasses; does nothing by default

  }

  public Font getFont(int basic) {
    // One int packs face, style and size in separate bits: 0x60 face, 0x07 style, 0x18 size.
    // Example: FACE_PROPORTIONAL 64 | STYLE_BOLD 1 | SIZE_LARGE 16 = 81.
    return Font
        .getFont(basic & 0x00000060, basic & 0x00000007, basic & 0x00000018);
  }

  /**
   * Only the first occurrence is replaced; an empty pattern matches at index 0 and simply prefixes
   * replace.
   */
  public String replace(String source, String pattern, String replace) {

    // Return the source with the replacement applied

    return (source.indexOf(pattern) != -1) ? source.substring(0, source
        .indexOf(pattern))
        + replace
        + source.substring(source.indexOf(pattern) + pattern.length(), source
            .length()) : source;

  }

  public String[] wrapText(String text, Font font, int width) {

    // Prepare a vector with the lines

    Vector strings = new Vector(20);
    String string = "";
    int x = 0;
    int gap = font.stringWidth(" ");
    // The trailing space lets the loop consume the last word like every other.
    String rest = text + " ";

    // Apply word wrapping to the text

    while (rest.indexOf(" ") != -1) {

      // Split the lines

      String str = rest.substring(0, rest.indexOf(" "));
      int stringWidth = font.stringWidth(str);
      rest = rest.substring(rest.indexOf(" ") + 1);

      // The gap is counted only when the line already holds a word. Consecutive spaces yield empty
      // words, each adding one space.
      if (x + (string.length() > 0 ? gap : 0) + stringWidth <= width) {

        // The string fits in the line, no need for wrapping

        string += (string.length() > 0 ? " " : "") + str;

      } else {

        // The string does not fit in the line

        if (stringWidth > width) {

          // The string cannot be wrapped at the end of the line and needs
          // to be cut

          if (string.length() > 0) {

            // Add the string that was before

            strings.addElement(string);

          }

          // Cut the word appropriately

          string = "" + str.charAt(0);
          x = font.stringWidth(string);

          // Look for the cutpos

          for (int j = 1; j < str.length(); j++) {

            // Add more characters until the line is full

            if (x + font.stringWidth("" + str.charAt(j)) <= width) {

              // A word wider than the line is split by characters: they are appended until the
              // next would overflow, then a fresh line starts with that character.
              string += str.charAt(j);

            } else {

              strings.addElement(string);
              string = str.charAt(j) + "";

            }
            x = font.stringWidth(string);

          }

        } else {

          // Wrap the string to the next line

          strings.addElement(string);
          string = str;

        }

      }

      // Set the current x position

      x = font.stringWidth(string);

    }

    // Add the string that was left

    if (string.length() > 0) {

      strings.addElement(string);

    }

    // Prepare the array and return the string

    String[] lines = new String[strings.size()];
    strings.copyInto(lines);

    // Return the array

    return lines;

  }

  public void addKeySequence(int[] keySequence) {

    // Add the key sequence

    if (keySets != null) {

      int[][] keys = keySets;
      keySets = new int[keys.length + 1][];

      for (int i = 0; i < keys.length; i++) {

        keySets[i] = keys[i];

      }

      keySets[keys.length] = keySequence;

    } else {

      keySets = new int[][] { keySequence };
      currentKeySet = new int[keySequence.length];

    }

    // The buffer always holds as many keys as the longest sequence.
    if (keySequence.length > currentKeySet.length) {

      currentKeySet = new int[keySequence.length];

    }

  }

  public void parseKeySequence(String sequence) {

    // Build the key set

    int[] keys = new int[sequence.length()];

    // Based on the sequence string, buid the corresponing key set

    for (int i = 0; i < keys.length; i++) {

      // Letters follow the phone keypad in either case: 'a'-'c' map to 2, 'p'-'s' to 7, 'w'-'z' to
      // 9. Any other character leaves 0 at that position.
      if (sequence.charAt(i) == '0') {
        keys[i] = Canvas.KEY_NUM0;
      }

      if (sequence.charAt(i) == '1') {
        keys[i] = Canvas.KEY_NUM1;
      }

      if ((sequence.charAt(i) == '2')
          || (((sequence.charAt(i)) >= 'a') && (sequence.charAt(i)) <= 'c')
          || (((sequence.charAt(i)) >= 'A') && (sequence.charAt(i)) <= 'C')) {
        keys[i] = Canvas.KEY_NUM2;
      }

      if ((sequence.charAt(i) == '3')
          || (((sequence.charAt(i)) >= 'd') && (sequence.charAt(i)) <= 'f')
          || (((sequence.charAt(i)) >= 'D') && (sequence.charAt(i)) <= 'F')) {
        keys[i] = Canvas.KEY_NUM3;
      }

      if ((sequence.charAt(i) == '4')
          || (((sequence.charAt(i)) >= 'g') && (sequence.charAt(i)) <= 'i')
          || (((sequence.charAt(i)) >= 'G') && (sequence.charAt(i)) <= 'I')) {
        keys[i] = Canvas.KEY_NUM4;
      }

      if ((sequence.charAt(i) == '5')
          || (((sequence.charAt(i)) >= 'j') && (sequence.charAt(i)) <= 'l')
          || (((sequence.charAt(i)) >= 'J') && (sequence.charAt(i)) <= 'L')) {
        keys[i] = Canvas.KEY_NUM5;
      }

      if ((sequence.charAt(i) == '6')
          || (((sequence.charAt(i)) >= 'm') && (sequence.charAt(i)) <= 'o')
          || (((sequence.charAt(i)) >= 'M') && (sequence.charAt(i)) <= 'O')) {
        keys[i] = Canvas.KEY_NUM6;
      }

      if ((sequence.charAt(i) == '7')
          || (((sequence.charAt(i)) >= 'p') && (sequence.charAt(i)) <= 's')
          || (((sequence.charAt(i)) >= 'P') && (sequence.charAt(i)) <= 'S')) {
        keys[i] = Canvas.KEY_NUM7;
      }

      if ((sequence.charAt(i) == '8')
          || (((sequence.charAt(i)) >= 't') && (sequence.charAt(i)) <= 'v')
          || (((sequence.charAt(i)) >= 'T') && (sequence.charAt(i)) <= 'V')) {
        keys[i] = Canvas.KEY_NUM8;
      }

      if ((sequence.charAt(i) == '9')
          || (((sequence.charAt(i)) >= 'w') && (sequence.charAt(i)) <= 'z')
          || (((sequence.charAt(i)) >= 'W') && (sequence.charAt(i)) <= 'Z')) {
        keys[i] = Canvas.KEY_NUM9;
      }

      if (sequence.charAt(i) == '*') {
        keys[i] = Canvas.KEY_STAR;
      }

      if (sequence.charAt(i) == '#') {
        keys[i] = Canvas.KEY_POUND;
      }

    }

    // Add this key set the the key sets

    addKeySequence(keys);

  }

  public int matchKey(int keyCode) {

    // Return the index or -1 (if no key sequence has been fulfilled)

    int keySet = -1;

    // keySets must already be set through addKeySequence when keySequences is on, or the loop
    // below fails.
    if (keySequences) {

      // Add the key to the sequence

      currentKeySet[currentKeySetOffset] = keyCode;
      currentKeySetOffset++;

      // Try to detect a key set

      for (int b = 0; b < keySets.length; b++) {

        // Only sequences no longer than the keys buffered so far are tested, always against the
        // start of the buffer.
        if ((keySets[b].length <= currentKeySetOffset)) {

          keySet = b;
          boolean finish = true;

          for (int v = 0; v < keySets[b].length; v++) {

            finish &= keySets[b][v] == currentKeySet[v];

            if (!finish) {
              keySet = -1;
            }

          }

          // Resetting the offset empties the buffer, so no later non-empty sequence can match in
          // the same pass.
          if (keySet != -1) {

            // A key sequence was fulfilled

            currentKeySetOffset = 0;

            // Notify the midlet and show the screen again

            owner.setSoundEnabled(false);
            owner.screen.showNotify();

          }

        }

      }

      // Drop the oldest buffered key when the buffer is full

      if (currentKeySetOffset == currentKeySet.length) {

        // With a buffer of length 4 holding keys 1,2,3,4, the shift leaves 2,3,4 with the offset
        // at 3, so the next key goes last.
        currentKeySetOffset--;

        for (int i = 0; i < currentKeySet.length - 1; i++) {

          currentKeySet[i] = currentKeySet[i + 1];

        }

      }

    }

    return keySet;

  }

  public int nextRandom(int range) {
    int r = random.nextInt();
    if (r < 0) {
      // -(r + 1) maps negatives onto 0..MAX_VALUE; plain negation would leave MIN_VALUE negative.
      r = -(r + 1);
    }
    // range must be positive, since zero divides by zero. With range 10 the divisor is 214748365,
    // one more than the quotient, so even MAX_VALUE gives range - 1.
    return r / (Integer.MAX_VALUE / range + 1);
  }

}
