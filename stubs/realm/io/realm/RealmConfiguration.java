// Stand-in for Realm's io.realm.RealmConfiguration (see io.realm.Realm): which store to open, with
// which key and tables.
package io.realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import io.realm.annotations.RealmModule;

public class RealmConfiguration {
    final String name;
    final byte[] encryptionKey;
    /** The tables of the configuration's modules; empty when no module was given (all tables). */
    final Set<Class<?>> schema;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.encryptionKey = builder.encryptionKey;
        this.schema = builder.schema;
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] encryptionKey;
        private final Set<Class<?>> schema = new HashSet<>();

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            addModule(baseModule);
            for (Object module : additionalModules) addModule(module);
            return this;
        }

        private void addModule(Object module) {
            RealmModule realmModule = module.getClass().getAnnotation(RealmModule.class);
            if (realmModule == null)
                throw new IllegalArgumentException(module.getClass().getName() + " is not a @RealmModule");
            schema.addAll(Arrays.asList(realmModule.classes()));
        }

        public Builder encryptionKey(byte[] key) {
            this.encryptionKey = key;
            return this;
        }

        /** The in-process store's tables never change shape, so there is nothing to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
