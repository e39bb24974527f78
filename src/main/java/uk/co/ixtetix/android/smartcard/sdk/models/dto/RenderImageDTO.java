package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmRenderImage;

/**
 * A stored render image: its id and its Base64 image data. Both stay null when no image was found.
 */
public class RenderImageDTO {

    public String id;
    public String data;

    public RenderImageDTO(RealmRenderImage image) {
        if (image == null) return;
        this.id = image.getId();
        this.data = image.getData();
    }
}
