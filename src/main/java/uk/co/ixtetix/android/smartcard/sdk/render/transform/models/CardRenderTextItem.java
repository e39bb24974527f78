/*
 * Mutable field holder for a text element: position, box size, text, alignment enums, font, style
 * flags and draw order.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.UUID;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemHorizontalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemVerticalAlignment;

public class CardRenderTextItem {
  public UUID CardRenderItemID;
  public int X;
  public int Y;
  public int Width;
  public int Height;
  public String Text;
  public EnumRenderItemHorizontalAlignment HAlign;
  public EnumRenderItemVerticalAlignment VAlign;
  public String Color;
  public int FontSize;
  public String Font;
  public boolean Bold;
  public boolean Underlined;
  public boolean Italics;
  public int DisplayOrder;
  public String FriendlyName;

  /**
   * Separately built items get distinct random IDs; there is no equals override, so comparison is
   * by reference.
   */
  public CardRenderTextItem() {
    CardRenderItemID = UUID.randomUUID();
  }
}
