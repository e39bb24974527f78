/*
 * Plain field holder for a rectangle's position, size, optional border thickness, colours and draw
 * order; its ID starts null.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.UUID;

public class CardRenderRectangleItem {
  public UUID CardRenderItemID;
  public int X;
  public int Y;
  public int Width;
  public int Height;
  public Integer Thickness;
  public String FillColour;
  public String Color;
  public int DisplayOrder;
  public String FriendlyName;
}
