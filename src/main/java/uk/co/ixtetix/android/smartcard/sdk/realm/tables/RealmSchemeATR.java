/*
 * Realm row linking historic bytes to a scheme id with an integer weighting; it has no primary
 * key, so duplicate combinations can be stored.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.Required;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeATRDTO;

public class RealmSchemeATR extends RealmObject {
	
	public String getHistoricBytes() {
		return historicBytes;
	}

	public String getSchemeId() {
		return schemeId;
	}

	public int getWeighting() {
		return weighting;
	}

	public void setHistoricBytes(String historicBytes) {
		this.historicBytes = historicBytes;
	}

	public void setSchemeId(String schemeId) {
		this.schemeId = schemeId;
	}

	public void setWeighting(int weighting) {
		this.weighting = weighting;
	}

	/**
	 * Both strings are required, so neither may be null when Realm stores the row.
	 */
	@Required
    private String historicBytes;

    @Required
    private String schemeId;

    private int weighting;

    public RealmSchemeATR() {
    }

    /**
     * Only historicBytes and weighting are copied from the DTO; schemeId stays null and, being
     * required, has to be set through setSchemeId before the object is written.
     */
    public RealmSchemeATR(SchemeATRDTO model) {
        this.historicBytes = model.historicBytes;
        this.weighting = model.weighting;
    }
}
