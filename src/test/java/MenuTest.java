/*
 * Works the MIDlet's screens in the emulator through Phone. Each test starts a fresh Phone, moves
 * through screens by selecting labels and waiting for titles, and reads or sets the MIDlet's
 * fields by name. Later tests call the MIDlet's menu-array helpers, its record-store helpers and
 * the screen's text wrapping directly by reflection. One test exits the MIDlet and starts it again
 * without clearing the stores, so it depends on exit writing the settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The framework's menus, help, about, top score, settings and record stores, run in the emulator. */
public class MenuTest {

  @After
  public void stop() throws Exception {
    Phone.stopRunning();
  }

  /**
   * The item texts of the shown screen; the screen must be a List, or the cast fails.
   */
  private static java.util.List<String> menu(Phone p) {
    return Phone.items((List) p.current());
  }

  @Test
  public void startReachesTheMainMenu() throws Exception {
    Phone p = Phone.start();
    // On a fresh start the main menu holds exactly these six labels in this order, and label 1 is
    // not among them.
    assertEquals(Arrays.asList(p.label(15), p.label(26), p.label(31), p.label(6), p.label(2),
        p.label(21)), menu(p));
  }

  @Test
  public void helpPagesPageWithNextBackAndMenu() throws Exception {
    Phone p = Phone.start();
    String[] pages = (String[]) Phone.get(p.midlet, "pageTexts");
    p.select(p.label(6));
    p.waitForTitle(6);
    assertEquals(pages[0], p.formText());
    p.command(p.label(8));
    assertEquals(pages[1], p.formText());
    p.command(p.label(19));
    assertEquals(pages[0], p.formText());
    // From page 0, pages.length - 1 presses of label 8 reach the last page; for example, 4 pages
    // need 3 presses.
    for (int i = 1; i < pages.length; i++) {
      p.command(p.label(8));
    }
    assertEquals(pages[pages.length - 1], p.formText());
    p.command(p.label(10));
    p.waitForTitle(10);
    // Back on the first page leaves the help as well
    p.select(p.label(6));
    p.waitForTitle(6);
    p.command(p.label(19));
    p.waitForTitle(10);
  }

  @Test
  public void aboutShowsTheText() throws Exception {
    Phone p = Phone.start();
    p.select(p.label(2));
    p.waitForTitle(2);
    assertEquals(Phone.get(p.midlet, "url"), p.formText());
    p.command(p.label(9));
    p.waitForTitle(10);
  }

  @Test
  public void topScoreShowsTheScoreAndAnyKeyReturns() throws Exception {
    Phone p = Phone.start();
    // The score is set before the screen opens, so that it draws 888.
    Phone.set(p.midlet, "topScore", Integer.valueOf(888));
    p.select(p.label(31));
    Phone.waitFor("the score screen", 5000, () -> p.current() instanceof Canvas);
    Canvas score = (Canvas) p.current();
    Image image = Image.createImage(score.getWidth(), score.getHeight());
    // The screen is painted into an offscreen image of its own size, so its pixels can be read
    // back.
    Phone.call(score, "paint", image.getGraphics());
    // the score is drawn in black on white below the title
    Font font = (Font) Phone.get(p.midlet, "font");
    // The band scanned is a font-high row centred vertically. For example, a 320-high screen and a
    // 16-high font give top = 152.
    int top = (score.getHeight() - font.getHeight()) / 2;
    int[] row = new int[score.getWidth() * font.getHeight()];
    image.getRGB(row, 0, score.getWidth(), 0, top, score.getWidth(), font.getHeight());
    int dark = 0;
    for (int i = 0; i < row.length; i++) {
      dark += (row[i] & 0xFFFFFF) == 0 ? 1 : 0;
    }
    assertTrue(dark > 0);
    p.key(Phone.FIRE);
    p.waitForTitle(10);
    // Leaving the screen clears the MIDlet's reference to it.
    assertNull(Phone.get(p.midlet, "scoreScreen"));
  }

  @Test
  public void vibrationItemSwapsAndConfirms() throws Exception {
    Phone p = Phone.start();
    p.select(p.label(26));
    p.waitForTitle(11);
    // The first confirmation shows label 24 with vibrationEnabled false, and the menu item becomes
    // label 27. Choosing label 27 sets vibration true and shows label 25.
    assertEquals(p.label(24), p.formText());
    assertEquals(Boolean.FALSE, Phone.get(p.screen(), "vibrationEnabled"));
    p.command(p.label(9));
    p.waitForTitle(10);
    assertEquals(p.label(27), menu(p).get(1));
    p.select(p.label(27));
    p.waitForTitle(11);
    assertEquals(p.label(25), p.formText());
    assertEquals(Boolean.TRUE, Phone.get(p.screen(), "vibrationEnabled"));
  }

  @Test
  public void newGameListsTheDifficultiesAndBackReturns() throws Exception {
    Phone p = Phone.start();
    p.select(p.label(15));
    p.waitForTitle(4);
    // The difficulty list is exactly the slotNames array, three entries long.
    assertEquals(Arrays.asList((String[]) Phone.get(p.midlet, "slotNames")), menu(p));
    assertEquals(3, menu(p).size());
    p.command(p.label(0));
    p.waitForTitle(10);
  }

  @Test
  public void exitSavesSettingsThatTheNextStartReadsBack() throws Exception {
    Phone p = Phone.start();
    // The top score and the slot are set directly. Toggling the item once leaves vibration false,
    // and exit (label 21) must store all three.
    Phone.set(p.midlet, "topScore", Integer.valueOf(4321));
    Phone.set(p.midlet, "selectedSlot", Integer.valueOf(2));
    p.select(p.label(26));
    p.waitForTitle(11);
    p.command(p.label(9));
    p.waitForTitle(10);
    p.select(p.label(21));
    Phone.waitFor("the MIDlet to end", 5000, () -> !Phone.running());

    // fresh is false, so the record stores written by exit survive into this start.
    Phone next = Phone.start(false, "RollARound");
    assertEquals(Integer.valueOf(4321), Phone.get(next.midlet, "topScore"));
    assertEquals(Integer.valueOf(2), Phone.get(next.midlet, "selectedSlot"));
    assertEquals(Boolean.FALSE, Phone.get(next.screen(), "vibrationEnabled"));
    assertEquals(next.label(27), menu(next).get(1));
    // int top score, byte difficulty, the vibration and M options
    assertArrayEquals(new byte[] { 0, 0, 0x10, (byte) 0xE1, 2, 0, 0 },
        (byte[]) Phone.call(next.midlet, "loadRecord", "Settings"));
    next.select(next.label(15));
    next.waitForTitle(4);
    // The stored slot comes back as the preselected entry of the difficulty list.
    assertEquals(2, ((List) next.current()).getSelectedIndex());
  }

  @Test
  public void menuItemsSwapInsertAndRemove() throws Exception {
    Phone p = Phone.start();
    Object m = p.midlet;
    String[] items = { "a", "b", "c" };
    // insertString accepts index 0, before every item, and items.length, after every item.
    assertArrayEquals(new String[] { "x", "a", "b", "c" },
        (String[]) Phone.call(m, "insertString", items, "x", Integer.valueOf(0)));
    assertArrayEquals(new String[] { "a", "b", "c", "x" },
        (String[]) Phone.call(m, "insertString", items, "x", Integer.valueOf(3)));
    assertArrayEquals(new String[] { "a", "c" }, (String[]) Phone.call(m, "removeString", items, "b"));
    // When the item is absent, removeString returns the same array object.
    assertSame(items, Phone.call(m, "removeString", items, "z"));
    List list = new List("", List.IMPLICIT, items, null);
    // swapMenuItem changes both the array and the shown list in place.
    Phone.call(m, "swapMenuItem", list, items, "b", "y");
    assertEquals("y", items[1]);
    assertEquals("y", list.getString(1));
  }

  @Test
  public void recordStoresWriteReadAndFail() throws Exception {
    Phone p = Phone.start();
    Object m = p.midlet;
    byte[] data = { 1, 2, 3 };
    assertEquals(Boolean.TRUE, Phone.call(m, "saveRecord", "Probe", data));
    assertArrayEquals(data, (byte[]) Phone.call(m, "loadRecord", "Probe"));
    // A store that was never written loads as null.
    assertNull(Phone.call(m, "loadRecord", "Missing"));
    // a failed write leaves no store behind
    assertEquals(Boolean.FALSE, Phone.call(m, "saveRecord", "Probe", null));
    assertNull(Phone.call(m, "loadRecord", "Probe"));
  }

  @Test
  public void textWrapsAtWordsAndCutsLongWords() throws Exception {
    Phone p = Phone.start();
    Font font = Font.getDefaultFont();
    Object s = p.screen();
    // The limit is exactly the width of "one two", so those words share a line and "three" wraps.
    int width = font.stringWidth("one two");
    assertArrayEquals(new String[] { "one two", "three" },
        (String[]) Phone.call(s, "wrapText", "one two three", font, Integer.valueOf(width)));
    // A word wider than the limit is split into pieces, each no wider than "abcd", that join back
    // into the word; empty input gives no lines.
    String[] cut = (String[]) Phone.call(s, "wrapText", "abcdefghijkl", font,
        Integer.valueOf(font.stringWidth("abcd")));
    assertTrue(cut.length > 1);
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < cut.length; i++) {
      assertTrue(font.stringWidth(cut[i]) <= font.stringWidth("abcd"));
      joined.append(cut[i]);
    }
    assertEquals("abcdefghijkl", joined.toString());
    assertEquals(0, ((String[]) Phone.call(s, "wrapText", "", font, Integer.valueOf(width))).length);
    assertFalse(cut[0].length() == 0);
    // a long word after placed words is cut from its own start, not from the last line's width
    String[] after = (String[]) Phone.call(s, "wrapText", "one two abcdefghijkl", font,
        Integer.valueOf(width));
    assertEquals("one two", after[0]);
    assertTrue(after[1], after[1].startsWith("ab"));
  }
}
