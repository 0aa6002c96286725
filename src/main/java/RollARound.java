import app.game.GameMidlet;

import javax.microedition.lcdui.Gauge;

public class RollARound extends GameMidlet {

  public RollARound() {
    // The first array value packs 255 into each of three bytes, giving 0xFFFFFF; the second is 0.
    super(new RollARoundCanvas(), true, false, new int[] { (255 << 16) | (255 << 8) | 255, 0 });
  }

  public void onResourcesLoaded(Gauge g) {

    // Prepare the game screen step by step and update the gauge

    ((RollARoundCanvas) screen).parseLevelHeader();
    g.setValue(75);

    ((RollARoundCanvas) screen).buildMessages();
    g.setValue(85);

    ((RollARoundCanvas) screen).loadMusic();
    g.setValue(100);

  }

}
