/*
 * Timer task that asks the account manager to send a keep-alive on each run.
 */
package unnamed;

import core.IMLoader;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {

    KeepAliveTask(final PresenceTimers timers) {
    }

    public final void run() {
        IMLoader.getAccountManager().sendKeepAlive();
    }
}
