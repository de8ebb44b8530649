/*
 * Maps a name-style id to a display colour for participant names.
 */
package store.vstrecha.pilot;

import android.graphics.Color;

final class NativeNameStyle {
  static final int DEFAULT = Color.rgb(235, 241, 252);
  private NativeNameStyle() {}
  static int color(String id) {
    // Null becomes "" so the switch doesn't throw; unknown ids and null fall back to DEFAULT.
    switch (id == null ? "" : id) {
      case "emerald": return Color.parseColor("#8fe0bd");
      case "gold": return Color.parseColor("#f5d68a");
      case "sapphire": return Color.parseColor("#a9c6ff");
      case "amethyst": return Color.parseColor("#d3bcff");
      case "garnet": return Color.parseColor("#ffb3c2");
      case "cosmos": return Color.parseColor("#d6c8ff");
      default: return DEFAULT;
    }
  }
}
