// Stand-in for the tracking agent's reflection API: a field and the value it held.
package com.dralatec.traceback;

import java.lang.reflect.Field;

public final class ObjectField {
    private final Field field;
    private final Object value;

    ObjectField(Field field, Object value) {
        this.field = field;
        this.value = value;
    }

    public Field getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
