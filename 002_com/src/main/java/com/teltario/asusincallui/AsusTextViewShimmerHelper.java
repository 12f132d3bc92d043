/*
 * Sweeps a bright band from left to right across a TextView by replacing its paint's shader with a
 * three-stop LinearGradient. run reposts itself on a Handler every 33 ms and rebuilds the gradient
 * from the elapsed time. startShimmer begins a fresh cycle, and stopShimmer cancels pending frames
 * and removes the shader.
 */
package com.teltario.asusincallui;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.widget.TextView;

public class AsusTextViewShimmerHelper
  implements Runnable
{
  private int animationDuration = 1500;
  private int baseColor = -5855578;
  /**
   * Built without a Looper argument, so it posts to the thread that created this helper.
   */
  private Handler handler = new Handler();
  private int highlightColor = -1;
  private int repeatDelay = 500;
  private float shimmerWidth = 0.4F;
  private long startTime;
  private TextView textView;

  public AsusTextViewShimmerHelper(TextView textView)
  {
    this.textView = textView;
  }

  private boolean isCycleComplete()
  {
    // A cycle is the sweep plus the pause, which is 2000 ms with these defaults.
    if (this.startTime + this.animationDuration + this.repeatDelay < System.currentTimeMillis())
      return true;
    return false;
  }

  private void resetStartTime()
  {
    this.startTime = System.currentTimeMillis();
  }

  // Moves a highlight band across the text according to the elapsed time.
  private void updateShader()
  {
    // Worked example with width 0.4: at progress 0 the band spans -0.4 to 0, just off the left
    // edge, and at progress 1 it spans 1.0 to 1.4, just past the right edge. During the repeat
    // delay progress exceeds 1, so the text shows only the base color.
    float progress = (float)(System.currentTimeMillis() - this.startTime) / this.animationDuration;
    float center = progress * (1.0F + this.shimmerWidth) - this.shimmerWidth / 2.0F;
    float halfWidth = this.shimmerWidth / 2.0F;
    LinearGradient gradient = new LinearGradient(0.0F, 0.0F, this.textView.getWidth(), 0.0F, new int[] { this.baseColor, this.highlightColor, this.baseColor }, new float[] { center - halfWidth, center, center + halfWidth }, Shader.TileMode.CLAMP);
    this.textView.getPaint().setShader(gradient);
    this.textView.invalidate();
  }

  @Override
  public void run()
  {
    // Removing any pending copy first keeps at most one frame queued.
    this.handler.removeCallbacks(this);
    updateShader();
    if (isCycleComplete())
      resetStartTime();
    this.handler.postDelayed(this, 33L);
  }

  public void startShimmer()
  {
    resetStartTime();
    this.handler.removeCallbacks(this);
    this.handler.post(this);
  }

  public void stopShimmer()
  {
    this.handler.removeCallbacks(this);
    this.textView.getPaint().setShader(null);
  }
}
