/*
 * Fires once, 72 seconds after a tag enters mode 3, and moves that tag to mode 2 unless disarm was
 * called first.
 */
package unnamed;

import java.util.TimerTask;

final class StateExpiryTask extends TimerTask {

    private boolean cancelled;

    private char key;

    private final PresenceTimers timers;

    public StateExpiryTask(final PresenceTimers timers, final char key) {
        this.timers = timers;
        cancelled = false;
        this.key = key;
    }

    public final void run() {
        if (cancelled) return;
        timers.setState(key, 2);
    }

    public final void disarm() {
        cancelled = true;
    }
}
