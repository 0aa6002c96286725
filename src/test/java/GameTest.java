/*
 * Drives RollARound through MicroEmulator by way of Phone. Each test starts the MIDlet and reaches
 * play either with a new game or by resuming a hand-built save. It then presses or holds keys and
 * polls the canvas's fields until a condition holds or a timeout fails the test. newGame,
 * saveAndQuit and resume chain menu selections and title waits, so each step finds the screen it
 * expects. roll holds a key only while polling and releases it afterwards. The last tests build a
 * jar with a different options layout and call the canvas's header and image parsers by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** Playing RollARound in the emulator: levels, the ball's rules, options, saving and game over. */
public class GameTest {

  /**
   * Ball coordinates are compared in multiples of this value, for example 12 * TILE = 12288 for
   * row 12.
   */
  static final int TILE = 1024;

  /**
   * Runs after each test, so that the next Phone.start does not find this test's MIDlet still
   * running.
   */
  @After
  public void stop() throws Exception {
    Phone.stopRunning();
  }

  /**
   * Selects label 15 on the main menu and waits for the list titled label 4. It then picks the
   * slot name at index difficulty (0 to 2) and returns only once play has begun.
   */
  static void newGame(Phone p, int difficulty) throws Exception {
    p.select(p.label(15));
    p.waitForTitle(4);
    p.select(((String[]) Phone.get(p.midlet, "slotNames"))[difficulty]);
    waitForPlay(p);
  }

  /** Waits until the game shows and its level intro is over. */
  static void waitForPlay(final Phone p) throws Exception {
    // All three conditions must hold: the canvas is the shown displayable, its intro countdown is
    // zero or below, and its running flag is set. Keys sent after this therefore reach a canvas
    // that is playing. The 15-second limit covers level loading.
    Phone.waitFor("the game", 15000, () -> p.current() == p.screen()
        && ((Integer) Phone.get(p.screen(), "levelIntroTimer")).intValue() <= 0
        && ((Boolean) Phone.get(p.screen(), "running")).booleanValue());
  }

  /**
   * Opens the options with the right soft key, waits for the list titled label 10 and selects
   * label 20.
   */
  static void saveAndQuit(Phone p) throws Exception {
    p.key(Phone.RIGHT_SOFT);
    p.waitForTitle(10);
    p.select(p.label(20));
    // Done only when the shown list contains label 1, the item the other tests select to continue.
    Phone.waitFor("the main menu with Continue", 10000,
        () -> p.current() instanceof List && Phone.items((List) p.current()).contains(p.label(1)));
  }

  /** The save layout: level, difficulty, time left in ticks, the ball's ten values, items taken. */
  static byte[] save(int level, int difficulty, int time, int x, int y, int energy, int score)
      throws Exception {
    // DataOutputStream writes big-endian, in the order the record check below reads it back: a
    // short, a byte, an int, ten ints and an item count. For example, save(0, 2, 840, ...) gives 2
    // + 1 + 4 + 40 + 4 = 51 bytes.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(level);
    out.writeByte(difficulty);
    out.writeInt(time);
    // Only position (0 and 1), energy (4) and score (6) are set; the speeds and the other slots
    // are zero.
    int[] values = { x, y, 0, 0, energy, 0, score, 0, 0, 0 };
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
    // A count of zero means that no item records follow.
    out.writeInt(0);
    return bytes.toByteArray();
  }

  /** Starts a game, saves it from the options and continues from the given save instead. */
  static Phone resume(byte[] saved) throws Exception {
    // A real save must exist first, so that the menu offers label 1. The record is then replaced
    // under the same name, and continuing loads the replacement instead.
    Phone p = Phone.start();
    newGame(p, 0);
    saveAndQuit(p);
    Phone.call(p.midlet, "saveRecord", "Save", saved);
    p.select(p.label(1));
    waitForPlay(p);
    return p;
  }

  static void roll(Phone p, int key, String what, Callable<Boolean> until) throws Exception {
    // The key is pressed on the display directly rather than through key(), so it stays down while
    // the condition is polled.
    p.display.keyPressed(key);
    try {
      Phone.waitFor(what, 15000, until);
    } finally {
      // The key is released even when waitFor times out, so a held key cannot carry into the next
      // step or test.
      p.display.keyReleased(key);
    }
  }

  static int game(Phone p, String field) throws Exception {
    // Going through Number reads a byte, short or int field alike as an int.
    return ((Number) Phone.get(p.screen(), field)).intValue();
  }

  static int shape(Phone p, int column, int row) throws Exception {
    byte[] tiles = (byte[]) Phone.get(p.screen(), "tiles");
    // The cells are stored three bytes each in row-major order, and the first byte of the cell is
    // read. For example, column 6, row 12 on a map 10 tiles wide is index (12 * 10 + 6) * 3 = 378.
    return tiles[(row * game(p, "widthTiles") + column) * 3];
  }

  @Test
  public void newGameStartsLevelOneWithTheDifficultysEnergyAndTime() throws Exception {
    Phone p = Phone.start();
    int[] energy = { 24, 16, 8 };
    int[] seconds = { 180, 120, 60 };
    for (int difficulty = 0; difficulty < 3; difficulty++) {
      newGame(p, difficulty);
      assertEquals(0, game(p, "currentLevel"));
      assertEquals(energy[difficulty], p.ball()[4]);
      assertEquals(seconds[difficulty], game(p, "seconds"));
      // Time is counted at up to 14 ticks per second. For example, 60 seconds at difficulty 2
      // allows at most 840, the value the saves below use.
      assertTrue(game(p, "timeLeft") <= seconds[difficulty] * 14);
      // Returns to the main menu, which the next pass's newGame starts from.
      saveAndQuit(p);
    }
  }

  @Test
  public void ballRollsStopsAtWallsAndRestsOnTheFloor() throws Exception {
    final Phone p = Phone.start();
    newGame(p, 2);
    // Holding left first brings the ball against the left side, so its x must lie between TILE and
    // TILE + 64.
    p.hold(Phone.LEFT, 800);
    assertTrue(p.ball()[0] >= TILE && p.ball()[0] < TILE + 64);
    assertEquals(12 * TILE, p.ball()[1]);
    roll(p, Canvas.KEY_NUM6, "the ball to roll right", () -> p.ball()[0] > 4 * TILE);
    assertEquals(12 * TILE, p.ball()[1]);
    roll(p, Canvas.KEY_NUM4, "the ball to roll back", () -> p.ball()[0] < 3 * TILE);
  }

  @Test
  public void ballRollsDownASlopeByItself() throws Exception {
    // Resumes level 3 with the ball at tile (4, 6) and no key held. The ball must get past column
    // 7 and below row 9 on its own.
    final Phone p = resume(save(3, 2, 840, 4 * TILE, 6 * TILE, 8, 0));
    Phone.waitFor("the ball to roll down", 5000,
        () -> p.ball()[0] > 7 * TILE && p.ball()[1] > 9 * TILE);
  }

  @Test
  public void itemsAreCollectedOnceAndCountByTheMultiplier() throws Exception {
    final Phone p = Phone.start();
    newGame(p, 1);
    roll(p, Phone.RIGHT, "the first item", () -> p.ball()[0] > 7 * TILE);
    // Once the ball is past column 7, the cell at column 6, row 12 must read 0.
    assertEquals(0, shape(p, 6, 12));
    roll(p, Phone.LEFT, "the way back", () -> p.ball()[0] < 4 * TILE);
    // each item counts once, ten points at the multiplier of 4
    Vector taken = (Vector) Phone.get(p.screen(), "collectedItems");
    for (int i = 0; i < taken.size(); i++) {
      for (int j = 0; j < i; j++) {
        assertFalse(Arrays.equals((byte[]) taken.elementAt(i), (byte[]) taken.elementAt(j)));
      }
    }
    // This is the same column 6 that shape() checked above.
    assertEquals(6, ((byte[]) taken.elementAt(0))[0]);
    // With three items taken, for example, both the ball's score and totalScore must be 120.
    assertEquals(taken.size() * 40, p.ball()[6]);
    assertEquals(taken.size() * 40, ((Integer) Phone.get(p.screen(), "totalScore")).intValue());
  }

  @Test
  public void hazardHurtsAndTheBallBurstsAndRestartsWhenItsEnergyIsGone() throws Exception {
    // Level 0 at energy 4: the hazard takes 2, and the burst follows. When deathTimer is back at
    // 0, the ball must be at tile (1, 12) with energy 8.
    final Phone p = resume(save(0, 2, 840, 9 * TILE, 11 * TILE, 4, 0));
    Phone.waitFor("the hazard to hurt", 5000, () -> p.ball()[4] == 2);
    Phone.waitFor("the ball to burst", 5000, () -> game(p, "deathTimer") > 0);
    Phone.waitFor("the restart", 5000, () -> game(p, "deathTimer") == 0);
    assertEquals(TILE, p.ball()[0]);
    assertEquals(12 * TILE, p.ball()[1]);
    assertEquals(8, p.ball()[4]);
  }

  @Test
  public void powerUpLetsUpJump() throws Exception {
    final Phone p = resume(save(2, 2, 840, 2 * TILE, 12 * TILE, 8, 0));
    // Holding up before the power-up must leave the ball on row 12. Key 2 lifts it above row 10
    // only after jumpTimer has started.
    p.hold(Phone.UP, 500);
    assertEquals(12 * TILE, p.ball()[1]);
    roll(p, Phone.RIGHT, "the power-up", () -> game(p, "jumpTimer") > 0);
    roll(p, Canvas.KEY_NUM2, "the jump", () -> p.ball()[1] < 10 * TILE);
  }

  @Test
  public void exitPlaysTheDoorShowsTheBonusAndLoadsTheNextLevel() throws Exception {
    final Phone p = Phone.start();
    newGame(p, 2);
    roll(p, Phone.RIGHT, "the door", () -> ((Boolean) Phone.get(p.screen(), "reachedExit")));
    byte[][] anims = (byte[][]) Phone.get(p.screen(), "tileTypes");
    // Once reachedExit is set, the first byte of the door's tileTypes entry must be 1.
    assertEquals(1, anims[game(p, "doorNum")][0]);
    Phone.waitFor("level complete", 5000, () -> (Boolean) Phone.get(p.screen(), "levelComplete"));
    // the time left comes on top of the items, at the multiplier of 14
    int items = ((Vector) Phone.get(p.screen(), "collectedItems")).size() * 10 * 14;
    assertTrue(p.ball()[6] > items);
    Phone.waitFor("the next level", 15000, () -> game(p, "currentLevel") == 1);
    waitForPlay(p);
    assertFalse((Boolean) Phone.get(p.screen(), "levelComplete"));
    // The next level restarts the ball at x = TILE.
    assertEquals(TILE, p.ball()[0]);
  }

  @Test
  public void lastLevelShowsTheEndScreenAndTheGameIsOver() throws Exception {
    // Level 7 with the ball at column 28 and a score of 300. Rolling right must set imgDone, then
    // show the score screen with a top score above 300.
    final Phone p = resume(save(7, 2, 840, 28 * TILE, 12 * TILE, 8, 300));
    roll(p, Phone.RIGHT, "the end screen", () -> Phone.get(p.screen(), "imgDone") != null);
    assertTrue(game(p, "endScreenTimer") > 0);
    Phone.waitFor("the top score", 15000, () -> p.current() == Phone.get(p.midlet, "scoreScreen"));
    assertTrue(((Integer) Phone.get(p.midlet, "topScore")).intValue() > 300);
  }

  @Test
  public void timeUpEndsTheGameWithTheTopScoreOrTheMenu() throws Exception {
    // 20 ticks is under two seconds at 14 per tick-second, so time runs out almost at once. Score
    // 500 then becomes the top score.
    final Phone p = resume(save(0, 2, 20, TILE, 12 * TILE, 8, 500));
    Phone.waitFor("time up", 5000, () -> game(p, "timeUpTimer") > 0);
    Phone.waitFor("the top score", 10000, () -> p.current() == Phone.get(p.midlet, "scoreScreen"));
    assertEquals(Integer.valueOf(500), Phone.get(p.midlet, "topScore"));
    p.key(Phone.FIRE);
    p.waitForTitle(10);
    // After the game ends, the main menu no longer offers label 1.
    assertFalse(Phone.items((List) p.current()).contains(p.label(1)));
    // a lower score goes back to the menu and keeps the top score
    newGame(p, 0);
    saveAndQuit(p);
    // This save scores 100, below the stored 500, so the game goes to the main menu rather than to
    // the score screen.
    Phone.call(p.midlet, "saveRecord", "Save", save(0, 2, 20, TILE, 12 * TILE, 8, 100));
    p.select(p.label(1));
    waitForPlay(p);
    Phone.waitFor("the menu", 10000, () -> p.current() == Phone.get(p.midlet, "mainMenu"));
    assertEquals(Integer.valueOf(500), Phone.get(p.midlet, "topScore"));
  }

  @Test
  public void optionsKeyOpensTheOptionsDuringPlay() throws Exception {
    Phone p = Phone.start();
    newGame(p, 0);
    p.key(Phone.RIGHT_SOFT);
    p.waitForTitle(10);
    // The options list during play begins with label 12 where the main menu has label 15.
    assertEquals(Arrays.asList(p.label(12), p.label(26), p.label(6), p.label(20)),
        Phone.items((List) p.current()));
    // Selecting label 12 returns to play and leaves soundEnabled true.
    p.select(p.label(12));
    waitForPlay(p);
    assertEquals(Boolean.TRUE, Phone.get(p.screen(), "soundEnabled"));
    p.key(Phone.RIGHT_SOFT);
    p.waitForTitle(10);
    p.select(p.label(26));
    p.waitForTitle(11);
    p.command(p.label(9));
    p.waitForTitle(10);
    // Label 12 has become label 22, and label 26 has become label 27 after its confirmation
    // screen.
    assertEquals(Arrays.asList(p.label(22), p.label(27), p.label(6), p.label(20)),
        Phone.items((List) p.current()));
    p.select(p.label(6));
    p.waitForTitle(6);
    // Label 19 on the first help page leaves the help and returns to the options; label 0 then
    // resumes play.
    p.command(p.label(19));
    p.waitForTitle(10);
    p.command(p.label(0));
    waitForPlay(p);
  }

  @Test
  public void optionsKeyIsTheLeftSoftKeyWithTheLeftLayout() throws Exception {
    // Starts from the built jar rather than from the class name. With this layout, horizOffset is
    // 0 and the right soft key leaves the canvas shown; only the left soft key opens the options.
    Phone p = Phone.start(true, suiteWithLeftOptions().getPath());
    newGame(p, 0);
    assertEquals(0, game(p, "horizOffset"));
    p.key(Phone.RIGHT_SOFT);
    assertTrue(p.current() == p.screen());
    p.key(Phone.LEFT_SOFT);
    p.waitForTitle(10);
  }

  /** A suite jar of the built classes whose manifest asks for the options on the left. */
  static File suiteWithLeftOptions() throws Exception {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("MIDlet-1", "RollARound, , RollARound");
    main.putValue("MIDlet-Name", "RollARound");
    // The manifest names the MIDlet and sets the options layout attribute to Left; only the
    // compiled classes are added.
    main.putValue("BSG_Options_Layout", "Left");
    File jar = new File("target/left-options.jar");
    File classes = new File("target/classes");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
    // Top-level entries get an empty prefix, so class files land at the jar root.
    for (File f : classes.listFiles()) {
      add(out, f, "");
    }
    out.close();
    return jar;
  }

  /**
   * Recurses into directories, adding each directory's name and a slash to the prefix. For
   * example, target/classes/a/B.class becomes a/B.class.
   */
  static void add(JarOutputStream out, File f, String prefix) throws Exception {
    if (f.isDirectory()) {
      for (File child : f.listFiles()) {
        add(out, child, prefix + f.getName() + "/");
      }
      return;
    }
    out.putNextEntry(new JarEntry(prefix + f.getName()));
    FileInputStream in = new FileInputStream(f);
    byte[] buffer = new byte[4096];
    // read returns -1 at the end of the file; testing for > 0 ends the copy there.
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    in.close();
  }

  @Test
  public void saveAndQuitStoresTheGameAndContinueRestoresIt() throws Exception {
    final Phone p = Phone.start();
    newGame(p, 1);
    roll(p, Phone.RIGHT, "the first item", () -> p.ball()[0] > 7 * TILE);
    saveAndQuit(p);
    // The ball's values are copied right after saving, to compare against the record and later
    // against the restored ball.
    int[] saved = p.ball().clone();
    assertEquals(p.label(1), Phone.items((List) p.current()).get(0));
    DataInputStream record = new DataInputStream(new java.io.ByteArrayInputStream(
        (byte[]) Phone.call(p.midlet, "loadRecord", "Save")));
    // Reads the fields in the order save() writes them: level 0, difficulty 1, timeLeft, then the
    // ten ball ints.
    assertEquals(0, record.readShort());
    assertEquals(1, record.readByte());
    assertEquals(game(p, "timeLeft"), record.readInt());
    for (int i = 0; i < saved.length; i++) {
      assertEquals(saved[i], record.readInt());
    }
    // After the count come each item's bytes; the first two, 6 and 12, are the column and row that
    // shape() checks.
    int taken = record.readInt();
    assertTrue(taken > 0);
    assertEquals(6, record.readByte());
    assertEquals(12, record.readByte());

    p.select(p.label(1));
    waitForPlay(p);
    assertEquals(0, game(p, "currentLevel"));
    assertEquals(1, game(p, "difficulty"));
    assertEquals(saved[6], p.ball()[6]);
    // The restored x may differ from the saved one by up to one tile.
    assertEquals(saved[0], p.ball()[0], TILE);
    assertEquals(0, shape(p, 6, 12));
    assertEquals(saved[6], ((Integer) Phone.get(p.screen(), "totalScore")).intValue());
  }

  @Test
  public void unreadableSaveShowsTheErrorAndContinueGoesAway() throws Exception {
    Phone p = Phone.start();
    newGame(p, 0);
    saveAndQuit(p);
    // Three bytes are shorter than the layout save() writes, so continuing shows the screen titled
    // label 14 with label 28 as its text.
    Phone.call(p.midlet, "saveRecord", "Save", new byte[] { 1, 2, 3 });
    p.select(p.label(1));
    p.waitForTitle(14);
    assertEquals(p.label(28), p.formText());
    p.command(p.label(9));
    p.waitForTitle(10);
    assertFalse(Phone.items((List) p.current()).contains(p.label(1)));
  }

  @Test
  public void levelHeaderRulesAreListedPerShapeAndPointInOrder() throws Exception {
    Phone p = Phone.start();
    // Creates the canvas in the MIDlet's own class loader and reaches it only by reflection.
    Object canvas = p.midlet.getClass().getClassLoader().loadClass("RollARoundCanvas").newInstance();
    // one animation (image 4, mode 2, last frame 5); points (512, 1023) and (0, 0); rule data
    // {-8, -1} and {6, 10}; shape 2 at point 0 gets both rules, shape 5 at point 1 the second
    Phone.set(canvas, "texts", new String[] { "01040205" + "02" + "080200" + "0803FF" + "080000"
        + "080000" + "02" + "0207FFFF" + "1008000A" + "0003" + "020000" + "020001" + "050101" });
    Phone.call(canvas, "parseLevelHeader");
    assertArrayEquals(new byte[] { 4, 2, 0, 5 }, ((byte[][]) Phone.get(canvas, "tileDefs"))[0]);
    assertArrayEquals(new int[] { 512, 1023 }, ((int[][]) Phone.get(canvas, "offCollisions"))[0]);
    int[][][][] rules = (int[][][][]) Phone.get(canvas, "colTile");
    assertArrayEquals(new int[][] { { -8, -1 }, { 6, 10 } }, rules[2][0]);
    assertArrayEquals(new int[][] { { 6, 10 } }, rules[5][1]);
    // Shape 2 has no rule list at point 1.
    assertEquals(null, rules[2][1]);
  }

  @Test
  public void rawImagesAreCutAndTurnedIntoPngs() throws Exception {
    Phone p = Phone.start();
    Object canvas = p.midlet.getClass().getClassLoader().loadClass("RollARoundCanvas").newInstance();
    // 3x2 pixels, palette entry 0 transparent, entry 1 red
    byte[] raw = { 0, 12, 0, 3, 0, 2, (byte) 0xC3, 2, 0, 0, 0, (byte) 255, 0, 0, 0, 1, 1, 1, 0, 1 };
    // Cuts a 2x2 region starting at (1, 0) from the 3x2 image. The cut keeps the header, with
    // width and height at bytes 2 to 5, and its pixel indices start at byte 14.
    byte[] cut = (byte[]) Phone.call(canvas, "extractSubImage", raw, Integer.valueOf(1), Integer.valueOf(0),
        Integer.valueOf(2), Integer.valueOf(2));
    assertArrayEquals(new byte[] { 0, 2, 0, 2 }, Arrays.copyOfRange(cut, 2, 6));
    assertArrayEquals(new byte[] { 1, 1, 0, 1 }, Arrays.copyOfRange(cut, 14, cut.length));
    javax.microedition.lcdui.Image image =
        (javax.microedition.lcdui.Image) Phone.call(canvas, "buildPngImage", cut);
    assertNotNull(image);
    int[] argb = new int[4];
    // With a scanlength of 2, getRGB fills argb row by row, so index 2 is the bottom-left pixel,
    // the one with alpha 0.
    image.getRGB(argb, 0, 2, 0, 0, 2, 2);
    assertEquals(0xFFFF0000, argb[0]);
    assertEquals(0xFFFF0000, argb[1]);
    assertEquals(0, argb[2] >>> 24);
    assertEquals(0xFFFF0000, argb[3]);
  }
}
