// Stand-in for the tracking agent's safe runnable for ad SDK callbacks.
package com.dralatec.traceback;

public abstract class CallbackSafeRunnable extends SafeRunnable {
}
