import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;

import org.junit.After;
import org.junit.Test;

/** The game canvas's fixed-point helpers and its background scrolling. */
public class CanvasMathTest {

  @After
  public void stop() throws Exception {
    Phone.stopRunning();
  }

  @Test
  public void negativeProductsRoundTowardZeroLikeQuotients() {
    // A product just below zero must come out 0 rather than -1, so negative results are cut toward
    // zero, as Java's integer division does, and never floored.
    assertEquals(0, RollARoundCanvas.fixedMul(-1, 1));
    assertEquals(0, RollARoundCanvas.fixedMul(-1, 1023));
    assertEquals(0, RollARoundCanvas.fixedDiv(-1, 2048));
    // Each pair leaves a remainder, so flooring and cutting toward zero would give different
    // answers for the negated cases.
    int[][] pairs = { { 3, 5 }, { 1500, 700 }, { 512, 1023 }, { 2048, 229 } };
    for (int i = 0; i < pairs.length; i++) {
      int a = pairs[i][0];
      int b = pairs[i][1];
      // Negating either factor must negate the result exactly. Floor rounding would be one further
      // from zero here.
      assertEquals(-RollARoundCanvas.fixedMul(a, b), RollARoundCanvas.fixedMul(-a, b));
      assertEquals(-RollARoundCanvas.fixedMul(a, b), RollARoundCanvas.fixedMul(a, -b));
      assertEquals(-RollARoundCanvas.fixedDiv(a, b), RollARoundCanvas.fixedDiv(-a, b));
    }
  }

  @Test
  public void backgroundStaysInItsRangeOnATallLevel() throws Exception {
    Phone p = Phone.start();
    RollARoundCanvas canvas = new RollARoundCanvas();
    // This canvas is not the running screen. It borrows the screen's texts so that
    // parseLevelHeader reads the same header data the game reads.
    canvas.texts = (String[]) Phone.get(p.screen(), "texts");
    canvas.parseLevelHeader();
    Gauge gauge = new Gauge("", false, 100, 0);
    canvas.loadAssets(gauge);
    // lev9.map, of the test data, is 12 tiles wide and 40 high with the background image
    Phone.set(canvas, "currentLevel", Integer.valueOf(9));
    canvas.loadLevel(gauge);
    assertEquals(Byte.valueOf((byte) 1), Phone.get(canvas, "bgType"));
    int range = ((Integer) Phone.get(canvas, "bgRangeY")).intValue();
    int height = ((Integer) Phone.get(canvas, "heightPixels")).intValue();
    assertTrue(range > 0);
    int lowest = 0;
    // The loop steps by 256 and includes y equal to the full height, so the bottom edge is checked
    // as well.
    for (int y = 0; y <= height; y += 256) {
      // The x position stays fixed, so only the vertical position changes bgY.
      Phone.call(canvas, "centreCamera", Integer.valueOf(6 * 1024), Integer.valueOf(y));
      int bgY = ((Integer) Phone.get(canvas, "bgY")).intValue();
      // The offset must never be positive and never pass -range. Either would leave the image
      // short of the top or bottom edge.
      assertTrue("background offset " + bgY + " at row " + y, bgY <= 0 && bgY >= -range);
      lowest = Math.min(lowest, bgY);
    }
    // scrolled down the map, the image comes close to its bottom edge
    assertTrue(lowest < -range / 2);
    // lev10.map, 3 by 2 tiles, asks for background image 1 of the one loaded: a plain colour
    Phone.set(canvas, "currentLevel", Integer.valueOf(10));
    canvas.loadLevel(gauge);
    assertEquals(Byte.valueOf((byte) 0), Phone.get(canvas, "bgType"));
    // The level itself still loads; only its background falls back to type 0.
    assertEquals(Integer.valueOf(3), Phone.get(canvas, "widthTiles"));
  }
}
