/*
 * Serializable, mutable description of one render element, holding geometry, styling, a data field
 * name and a condition string. Equality and hash code are keyed only on the item ID, so the other
 * fields can change without affecting set or map lookups.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CardRenderItem implements Serializable {
  /**
   * There is no constructor, so this stays null until assigned; items with null IDs compare equal
   * and share a hash code.
   */
  public UUID cardRenderItemID;
  public int x;
  public int y;
  public int width;
  public int height;
  public char Action;
  public int displayOrder;
  public boolean IsPrintable;
  public String dataField;
  public String dataConditions;
  public UUID renderResourceId;
  public String renderType;
  public String data;
  public String name;
  public boolean isFront;
  public String hAlign;
  public String vAlign;
  public String colour;
  public String fillColour;
  /**
   * Boxed, so it can hold null, unlike the int geometry fields.
   */
  public Integer fontSize;
  public String font;
  public String fontStyles;
  public Integer thickness;
  public boolean isBackground;
  public String transparency;

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject == null) {
      return false;
    }

    // Subclass instances pass this check and are compared by ID like any other item.
    if (!CardRenderItem.class.isAssignableFrom(otherObject.getClass())) {
      return false;
    }

    final CardRenderItem cardRenderItem = (CardRenderItem) otherObject;

    return new EqualsBuilder()
      .append(this.cardRenderItemID, cardRenderItem.cardRenderItemID)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(this.cardRenderItemID)
      .toHashCode();
  }
}
