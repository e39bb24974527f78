package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one side of a card, ready to draw. Each list is in display order; the card takes
 * the size of its background image.
 */
public class CardRenderData {
  public List<CardRenderImageItem> ImageItems = new ArrayList<>();
  public List<CardRenderTextItem> TextItems = new ArrayList<>();
  public List<CardRenderRectangleItem> RectangleItems = new ArrayList<>();
}
