// Stand-in for Realm's io.realm.annotations.Required (see io.realm.Realm): a field that may not be
// null; a write transaction that leaves one null fails and rolls back.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
