// Stand-in for the tracking agent's reflection API: which fields to find (type, exact or
// assignable, in superclasses or not, modifiers to leave out).
package com.dralatec.traceback;

import java.lang.reflect.Field;

public final class FieldDefinition {
    private final Class<?> typeToFind;
    private final boolean exactType;
    private final boolean inSuperclass;
    private final int modifiersToExclude;

    private FieldDefinition(Builder builder) {
        typeToFind = builder.typeToFind;
        exactType = builder.exactType;
        inSuperclass = builder.inSuperclass;
        modifiersToExclude = builder.modifiersToExclude;
    }

    boolean searchesSuperclasses() {
        return inSuperclass;
    }

    boolean matches(Field field) {
        return (exactType ? field.getType() == typeToFind : typeToFind.isAssignableFrom(field.getType()))
                && (field.getModifiers() & modifiersToExclude) == 0;
    }

    public static final class Builder {
        private Class<?> typeToFind = Object.class;
        private boolean exactType = true;
        private boolean inSuperclass;
        private int modifiersToExclude;

        public Builder setTypeToFind(Class<?> type) {
            typeToFind = type;
            return this;
        }

        public Builder searchForExactType(boolean exact) {
            exactType = exact;
            return this;
        }

        public Builder searchInSuperclass(boolean search) {
            inSuperclass = search;
            return this;
        }

        /** Fields having any of these modifier bits are left out. */
        public Builder addModifiersToExclude(int modifiers) {
            modifiersToExclude |= modifiers;
            return this;
        }

        public FieldDefinition build() {
            return new FieldDefinition(this);
        }
    }
}
