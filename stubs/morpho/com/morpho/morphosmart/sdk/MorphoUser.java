// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A user of the sensor's database: field 0 is the user ID, then the base's fields, and up to the
// base's number of templates by finger index. getUser binds it to an ID; dbStore writes it there.
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MorphoUser {
    private final Map<Integer, String> fields = new HashMap<>();
    private final Map<Integer, Template> templates = new TreeMap<>();
    private boolean noCheckOnTemplate;

    /** Binds this user to the ID, forgetting what it held. */
    void bind(String id) {
        fields.clear();
        templates.clear();
        fields.put(0, id);
    }

    /** Binds this user to the record's ID and takes the given fields of it, or all it holds. */
    void copy(MorphoUser record, int[] fieldIndexes) {
        bind(record.getField(0));
        for (Map.Entry<Integer, String> field : record.fields.entrySet()) {
            if (fieldIndexes == null || Arrays.stream(fieldIndexes).anyMatch(i -> i == field.getKey())) {
                fields.put(field.getKey(), field.getValue());
            }
        }
        if (fieldIndexes == null) {
            templates.putAll(record.templates);
        }
    }

    List<byte[]> templateData() {
        List<byte[]> data = new ArrayList<>();
        for (Template template : templates.values()) {
            data.add(template.getData());
        }
        return data;
    }

    public void setNoCheckOnTemplateForDBStore(boolean noCheckOnTemplate) {
        this.noCheckOnTemplate = noCheckOnTemplate;
    }

    public int putField(int index, String value) {
        if (getField(0) == null) {
            return ErrorCodes.MORPHOERR_NOT_BOUND;
        }
        if (index < 1 || index > Sensor.fields.size() || value == null
                || value.length() > Sensor.fields.get(index - 1).getMaxSize()) {
            return ErrorCodes.MORPHOERR_BADPARAMETER;
        }
        fields.put(index, value);
        return ErrorCodes.MORPHO_OK;
    }

    public int putTemplate(Template template, Integer fingerIndex) {
        if (getField(0) == null) {
            return ErrorCodes.MORPHOERR_NOT_BOUND;
        }
        if (template == null || fingerIndex < 0 || fingerIndex >= Sensor.maxNbFinger) {
            return ErrorCodes.MORPHOERR_BADPARAMETER;
        }
        templates.put(fingerIndex, template);
        return ErrorCodes.MORPHO_OK;
    }

    /**
     * Writes this user to the base under its ID. Unless told not to, a finger that matches another
     * user's is refused.
     */
    public int dbStore() {
        String id = getField(0);
        if (id == null) {
            return ErrorCodes.MORPHOERR_NOT_BOUND;
        }
        if (!Sensor.baseExists) {
            return ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
        }
        if (templates.isEmpty()) {
            return ErrorCodes.MORPHOERR_BADPARAMETER;
        }
        if (!Sensor.records.containsKey(id) && Sensor.records.size() >= Sensor.maxRecord) {
            return ErrorCodes.MORPHOERR_BASE_FULL;
        }
        for (MorphoUser other : Sensor.records.values()) {
            if (!noCheckOnTemplate && !id.equals(other.getField(0))
                    && Sensor.hit(Sensor.bestScore(templateData(), other.templateData()), Sensor.DEFAULT_FAR)) {
                return ErrorCodes.MORPHOERR_ALREADY_ENROLLED;
            }
        }
        MorphoUser record = new MorphoUser();
        record.copy(this, null);
        Sensor.records.put(id, record);
        return ErrorCodes.MORPHO_OK;
    }

    public int dbDelete() {
        String id = getField(0);
        if (id == null) {
            return ErrorCodes.MORPHOERR_NOT_BOUND;
        }
        return Sensor.records.remove(id) == null ? ErrorCodes.MORPHOERR_USER_NOT_FOUND : ErrorCodes.MORPHO_OK;
    }

    public String getField(int index) {
        return fields.get(index);
    }
}
