/*
 * Realm row holding an image's data string under a unique id, filled either from a BaseRenderImage
 * or through the setters.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;

public class RealmRenderImage extends RealmObject {

    @Required
    @PrimaryKey
    private String id;

    @Required
    private String data;

    public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}


	public void setData(String data) {
		this.data = data;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RealmRenderImage() {
    }

    /**
     * Copies id and data exactly, with no lowercasing of the key; both must be non-null for Realm
     * to store the row.
     */
    public RealmRenderImage(BaseRenderImage model) {
        this.id = model.id;
        this.data = model.data;
    }
}
