// Stand-in for the tracking agent's reflection API: lists the fields of an object.
package com.dralatec.traceback;

import java.lang.reflect.Field;

public interface FieldGetter {
    Field[] get(Object obj);
}
