/*
 * Sets how a window lays out around a display cutout by writing the given mode onto its layout
 * params.
 */
package display;

import android.view.WindowManager;

public abstract class DisplayCutoutCompat {
  public static void setCutoutMode(
      final WindowManager.LayoutParams layoutParams,
      final int               cutoutMode) {
    layoutParams.layoutInDisplayCutoutMode = cutoutMode;
  }
}
