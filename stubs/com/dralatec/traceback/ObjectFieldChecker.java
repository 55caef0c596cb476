// Stand-in for the tracking agent's reflection API: accepts or refuses a field met in an object walk.
package com.dralatec.traceback;

public interface ObjectFieldChecker {
    boolean check(ObjectField objectField);
}
