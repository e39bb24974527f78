/*
 * Realm-persisted row that pairs an aid string with an atr string and an integer weighting, keyed
 * on aid so each aid is stored at most once. Both the constructor and the setters store values as
 * given, without validation or normalisation.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class RealmAIDATR extends RealmObject {

    public String getAid() {
		return aid;
	}

	public String getAtr() {
		return atr;
	}

	public int getWeighting() {
		return weighting;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public void setAtr(String atr) {
		this.atr = atr;
	}

	public void setWeighting(int weighting) {
		this.weighting = weighting;
	}

	/**
	 * Primary key and required, so aid must be non-null and unique across stored rows.
	 */
	@Required
    @PrimaryKey
    private String aid;

    @Required
    private String atr;

	private int weighting;

    /**
     * Realm needs this no-argument constructor to create objects; until set, the fields stay null
     * and the weighting stays 0.
     */
    public RealmAIDATR() {

    }
    
    public RealmAIDATR(String aid, String atr, int weighting) {
    	this.aid = aid;
    	this.atr = atr;
    	this.weighting = weighting;
	}
}
