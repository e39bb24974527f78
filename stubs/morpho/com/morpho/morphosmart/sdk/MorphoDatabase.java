// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A handle on the sensor's one user database; every handle sees the same base (Sensor).
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class MorphoDatabase {
    /** The fields that dbCreate gives the new base. */
    private final List<MorphoField> newFields = new ArrayList<>();

    /** Adds a field to the base that dbCreate makes; index gets its field index (from 1). */
    public int putField(MorphoField field, CustomInteger index) {
        newFields.add(field);
        index.setValueOf(newFields.size());
        return ErrorCodes.MORPHO_OK;
    }

    /** The sensor holds one base: baseIndex and encryption make no difference here. */
    public int dbCreate(int maxRecord, int maxNbFinger, TemplateType templateType, int baseIndex, boolean encrypt) {
        if (Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_ALREADY_EXISTS;
        }
        if (maxRecord <= 0 || maxNbFinger <= 0) {
            return ErrorCodes.MORPHOERR_BADPARAMETER;
        }
        Sensor.maxRecord = maxRecord;
        Sensor.maxNbFinger = maxNbFinger;
        Sensor.fields.clear();
        Sensor.fields.addAll(newFields);
        Sensor.records.clear();
        Sensor.baseExists = true;
        newFields.clear();
        return ErrorCodes.MORPHO_OK;
    }

    /** MORPHO_ERASE_BASE removes the users, MORPHO_DESTROY_BASE the base too. */
    public int dbDelete(MorphoTypeDeletion type) {
        if (!Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
        }
        Sensor.records.clear();
        Sensor.baseExists = type != MorphoTypeDeletion.MORPHO_DESTROY_BASE;
        return ErrorCodes.MORPHO_OK;
    }

    public int getNbUsedRecord(CustomLong count) {
        count.setValueOf(Sensor.records.size());
        return Sensor.baseExists ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
    }

    public int getNbTotalRecord(CustomLong count) {
        count.setValueOf(Sensor.maxRecord);
        return Sensor.baseExists ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
    }

    public int getNbFreeRecord(CustomLong count) {
        count.setValueOf(Sensor.maxRecord - Sensor.records.size());
        return Sensor.baseExists ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
    }

    public int getMaxUser(CustomInteger maxUser, CustomInteger maxNbFinger) {
        maxUser.setValueOf(Sensor.maxRecord);
        maxNbFinger.setValueOf(Sensor.maxNbFinger);
        return Sensor.baseExists ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
    }

    /** Binds user to the ID, and fills it from the base when the ID is there. */
    public int getUser(String id, MorphoUser user) {
        if (!Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
        }
        user.bind(id);
        MorphoUser record = Sensor.records.get(id);
        if (record == null) {
            return ErrorCodes.MORPHOERR_USER_NOT_FOUND;
        }
        user.copy(record, null);
        return ErrorCodes.MORPHO_OK;
    }

    /** Every user of the base, in the order stored, with the given fields. */
    public int readPublicFields(int[] fieldIndexes, MorphoUserList users) {
        if (!Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
        }
        for (MorphoUser record : Sensor.records.values()) {
            MorphoUser user = new MorphoUser();
            user.copy(record, fieldIndexes);
            users.add(user);
        }
        return ErrorCodes.MORPHO_OK;
    }

    /**
     * Takes the finger on the sensor and looks for it in the base: on a hit, user gets the
     * matching user's fields (field 0 its ID) and result the score.
     */
    public int identify(int timeout, int far, Coder coder, int detectMode, MatchingStrategy strategy,
                        int callbackMask, Observer observer, ResultMatching result, MorphoUser user) {
        if (!Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
        }
        MorphoImage[] finger = new MorphoImage[1];
        int ret = Sensor.acquire(timeout, callbackMask, observer, finger);
        if (ret != ErrorCodes.MORPHO_OK) {
            return ret;
        }
        List<byte[]> probe = Sensor.one(Sensor.templateOf(finger[0], TemplateType.MORPHO_PK_COMP).getData());
        MorphoUser found = null;
        int best = 0;
        for (MorphoUser record : Sensor.records.values()) {
            int score = Sensor.bestScore(probe, record.templateData());
            if (score > best) {
                best = score;
                found = record;
            }
        }
        result.setMatchingScore(best);
        if (found == null || !Sensor.hit(best, far)) {
            return ErrorCodes.MORPHOERR_NO_HIT;
        }
        user.copy(found, null);
        return ErrorCodes.MORPHO_OK;
    }
}
