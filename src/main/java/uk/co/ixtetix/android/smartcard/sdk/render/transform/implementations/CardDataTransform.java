package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemHorizontalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemVerticalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderTextItem;

/**
 * Turns a scheme's Card Design items and the values extracted from a card into the items to draw
 * on one side of the card.
 */
public class CardDataTransform {
  public static final String RENDER_TYPE_TEXT = "text";
  public static final String RENDER_TYPE_IMAGE = "image";
  public static final String RENDER_TYPE_RECTANGLE = "rectangle";

  /**
   * @param values       the card's values, lower-case keys (an image value such as "photo" is hex)
   * @param renderItems  the scheme's Card Design items, both sides
   * @param renderImages the stored images that items refer to by renderResourceId
   * @param front        true for the front, false for the back
   * @return the items of that side whose conditions are met, in display order
   */
  public static CardRenderData GenerateRenderData(HashMap<String, String> values, List<CardRenderItem> renderItems, List<CardRenderImage> renderImages, boolean front) throws Exception {
    List<CardRenderItem> items = new ArrayList<>();
    for (CardRenderItem item : renderItems) {
      if (item.isFront == front && CardDataConditions.Meets(item.dataConditions, values)) {
        items.add(item);
      }
    }
    items.sort(Comparator.comparingInt(item -> item.displayOrder));

    CardRenderData renderData = new CardRenderData();
    for (CardRenderItem item : items) {
      String renderType = StringUtils.defaultString(item.renderType).toLowerCase();
      switch (renderType) {
        case RENDER_TYPE_TEXT:
          CardRenderTextItem textItem = toTextItem(item, values);
          if (textItem != null) renderData.TextItems.add(textItem);
          break;
        case RENDER_TYPE_IMAGE:
          CardRenderImageItem imageItem = toImageItem(item, values, renderImages);
          if (imageItem != null) renderData.ImageItems.add(imageItem);
          break;
        case RENDER_TYPE_RECTANGLE:
          renderData.RectangleItems.add(toRectangleItem(item));
          break;
        default:
          throw new Exception(String.format("Unknown render type '%s' of render item '%s'.", item.renderType, item.name));
      }
    }
    return renderData;
  }

  /**
   * The item's own data, else the card's value for its data field; a list value such as
   * "[{A}{B}]" gives one line per entry. No text gives null.
   */
  private static CardRenderTextItem toTextItem(CardRenderItem item, HashMap<String, String> values) {
    String text = StringUtils.isNotEmpty(item.data) ? item.data : fieldValue(item, values);
    if (text == null) return null;
    if (text.startsWith("[{") && text.endsWith("}]")) {
      text = text.substring(2, text.length() - 2).replace("}{", "\n");
    }

    CardRenderTextItem textItem = new CardRenderTextItem();
    if (item.cardRenderItemID != null) textItem.CardRenderItemID = item.cardRenderItemID;
    textItem.X = item.x;
    textItem.Y = item.y;
    textItem.Width = item.width;
    textItem.Height = item.height;
    textItem.Text = text;
    textItem.HAlign = horizontalAlignment(item.hAlign);
    textItem.VAlign = verticalAlignment(item.vAlign);
    textItem.Color = item.colour;
    textItem.FontSize = item.fontSize != null ? item.fontSize : 0;
    textItem.Font = item.font;
    String fontStyles = StringUtils.defaultString(item.fontStyles).toLowerCase();
    textItem.Bold = fontStyles.contains("bold");
    textItem.Italics = fontStyles.contains("italic");
    textItem.Underlined = fontStyles.contains("underline");
    textItem.DisplayOrder = item.displayOrder;
    textItem.FriendlyName = item.name;
    return textItem;
  }

  /**
   * The stored image the item refers to, else the card's hex value for its data field (the
   * photo). A card without that value gives null; a reference to an image not stored throws.
   */
  private static CardRenderImageItem toImageItem(CardRenderItem item, HashMap<String, String> values, List<CardRenderImage> renderImages) throws Exception {
    byte[] imageData;
    if (item.renderResourceId != null) {
      int index = renderImages.indexOf(new CardRenderImage(item.renderResourceId, null));
      if (index < 0) {
        throw new Exception(String.format("Render image %s of render item '%s' is not stored.", item.renderResourceId, item.name));
      }
      imageData = ByteUtils.base64StringToByteArray(renderImages.get(index).Data);
    } else {
      imageData = ByteUtils.hexStringToByteArray(fieldValue(item, values));
    }
    if (imageData == null || imageData.length == 0) return null;

    CardRenderImageItem imageItem = new CardRenderImageItem();
    if (item.cardRenderItemID != null) imageItem.CardRenderItemID = item.cardRenderItemID;
    imageItem.X = item.x;
    imageItem.Y = item.y;
    imageItem.Width = item.width;
    imageItem.Height = item.height;
    imageItem.ImageData = imageData;
    imageItem.DisplayOrder = item.displayOrder;
    imageItem.FriendlyName = item.name;
    imageItem.IsBackground = item.isBackground;
    imageItem.Transparency = item.transparency;
    return imageItem;
  }

  private static CardRenderRectangleItem toRectangleItem(CardRenderItem item) {
    CardRenderRectangleItem rectangleItem = new CardRenderRectangleItem();
    rectangleItem.CardRenderItemID = item.cardRenderItemID;
    rectangleItem.X = item.x;
    rectangleItem.Y = item.y;
    rectangleItem.Width = item.width;
    rectangleItem.Height = item.height;
    rectangleItem.Thickness = item.thickness;
    rectangleItem.FillColour = item.fillColour;
    rectangleItem.Color = item.colour;
    rectangleItem.DisplayOrder = item.displayOrder;
    rectangleItem.FriendlyName = item.name;
    return rectangleItem;
  }

  private static String fieldValue(CardRenderItem item, HashMap<String, String> values) {
    if (StringUtils.isBlank(item.dataField) || values == null) return null;
    return values.get(item.dataField.toLowerCase());
  }

  private static EnumRenderItemHorizontalAlignment horizontalAlignment(String hAlign) {
    switch (StringUtils.defaultString(hAlign).toLowerCase()) {
      case "centre":
      case "center":
        return EnumRenderItemHorizontalAlignment.Centre;
      case "right":
        return EnumRenderItemHorizontalAlignment.Right;
      default:
        return EnumRenderItemHorizontalAlignment.Left;
    }
  }

  private static EnumRenderItemVerticalAlignment verticalAlignment(String vAlign) {
    switch (StringUtils.defaultString(vAlign).toLowerCase()) {
      case "middle":
      case "centre":
      case "center":
        return EnumRenderItemVerticalAlignment.Middle;
      case "bottom":
        return EnumRenderItemVerticalAlignment.Bottom;
      default:
        return EnumRenderItemVerticalAlignment.Top;
    }
  }
}
