// Stand-in for the tracking agent's runnable that logs, instead of throwing, what its body throws.
package com.dralatec.traceback;

public abstract class SafeRunnable implements Runnable {

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception e) {
            LogUtils.LogError(getClass().getName(), "safeRun failed", e);
        }
    }
}
