/*
 * Maps a caller color to a primary and secondary palette. It checks two parallel app color arrays
 * before falling back to the base MaterialColorMapUtils mapping. A zero color yields the default
 * palette built from two fixed color resources.
 */
package com.teltario.asusincallui;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.android.contacts.common.util.MaterialColorMapUtils;

public class InCallUIMaterialColorMapUtils extends MaterialColorMapUtils
{
  private final Resources resources;
  private final TypedArray secondaryColors;
  private final TypedArray smartBarBackgroundColors;

  /**
   * Both typed arrays are read with the same index, so the secondary array needs at least as many
   * entries as the background array.
   */
  public InCallUIMaterialColorMapUtils(Resources resources)
  {
    super(resources);
    this.smartBarBackgroundColors = resources.obtainTypedArray(2131689474);
    this.secondaryColors = resources.obtainTypedArray(2131689475);
    this.resources = resources;
  }

  public static MaterialColorMapUtils.MaterialPalette createDefaultPalette(Resources resources)
  {
    int primaryColor = resources.getColor(2131624082);
    int secondaryColor = resources.getColor(2131624083);
    return new MaterialColorMapUtils.MaterialPalette(primaryColor, secondaryColor);
  }

  @Override
  public MaterialColorMapUtils.MaterialPalette getPalette(int color)
  {
    if (color != 0)
    {
      // Prefer the app's own color pairs before falling back to the generic mapping.
      for (int i = 0; i < this.smartBarBackgroundColors.length(); i++)
      {
        // Matching is exact on the ARGB int. An entry that cannot be read counts as 0 because of
        // the default argument.
        if (this.smartBarBackgroundColors.getColor(i, 0) == color)
          return new MaterialColorMapUtils.MaterialPalette(this.smartBarBackgroundColors.getColor(i, 0), this.secondaryColors.getColor(i, 0));
      }
      return super.getPalette(color);
    }
    return createDefaultPalette(this.resources);
  }
}
