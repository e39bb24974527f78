// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// Who may read a database field.
package com.morpho.morphosmart.sdk;

public enum FieldAttribute {
    MORPHO_PUBLIC_FIELD
}
