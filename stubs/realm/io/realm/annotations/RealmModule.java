// Stand-in for Realm's io.realm.annotations.RealmModule (see io.realm.Realm): names the tables that
// a configuration built with the module holds.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /** The module's table classes. */
    Class<?>[] classes() default {};
}
