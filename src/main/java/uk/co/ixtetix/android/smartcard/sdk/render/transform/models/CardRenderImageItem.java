/*
 * Mutable field holder for an image placed on a card: position, size, raw bytes, draw order and
 * background flag.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.UUID;

public class CardRenderImageItem {
  public UUID CardRenderItemID;
  public int X;
  public int Y;
  public int Width;
  public int Height;
  public byte[] ImageData;
  public int DisplayOrder;
  public String FriendlyName;
  public boolean IsBackground;
  public String Transparency;

  /**
   * Each new item receives a random ID.
   */
  public CardRenderImageItem() {
    CardRenderItemID =  UUID.randomUUID();
  }
}
