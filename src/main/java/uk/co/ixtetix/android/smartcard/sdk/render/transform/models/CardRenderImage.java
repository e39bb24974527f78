/*
 * Holds one image's identifier together with its string data as a serializable value. Equality and
 * hash code use the identifier alone, so two instances with different Data but the same ID count
 * as the same image.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CardRenderImage implements Serializable {
  public UUID CardRenderImageID;
  public String Data;

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject == null) {
      return false;
    }

    // isAssignableFrom also accepts subclasses of CardRenderImage, so a subclass instance with a
    // matching ID compares equal.
    if (!CardRenderImage.class.isAssignableFrom(otherObject.getClass())) {
      return false;
    }

    final CardRenderImage cardRenderImage = (CardRenderImage) otherObject;

    return new EqualsBuilder()
      .append(this.CardRenderImageID, cardRenderImage.CardRenderImageID)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(this.CardRenderImageID)
      .toHashCode();
  }

  public CardRenderImage(UUID cardRenderImageID, String data) {
    CardRenderImageID =  cardRenderImageID;
    Data = data;
  }

  /**
   * The ID stays null here, and two images with null IDs compare equal.
   */
  public CardRenderImage() {
    Data = "de";
  }
}
