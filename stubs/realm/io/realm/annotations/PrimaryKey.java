// Stand-in for Realm's io.realm.annotations.PrimaryKey (see io.realm.Realm): marks the field that
// keys a table; the store keeps one row per key value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
