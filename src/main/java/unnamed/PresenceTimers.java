/*
 * Runs one keep-alive timer whose period follows the highest mode stored for any account tag.
 * setState stores a tag's mode in states. For mode 3 it also arms a 72-second StateExpiryTask that
 * later moves the tag to mode 2. recomputeMode then reschedules or stops the keep-alive timer.
 * reset cancels every pending expiry task and the keep-alive timer, and returns to mode 1.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public final class PresenceTimers {

    private static PresenceTimers instance = null;

    private Timer tim = null;

    private Timer expiryTimer = null;

    private Hashtable tasks = new Hashtable();

    private Hashtable states = new Hashtable();

    private int mode;

    private PresenceTimers() {
        expiryTimer = new Timer();
        mode = 1;
    }

    public static PresenceTimers getInstance() {
        if (instance == null) instance = new PresenceTimers();
        return instance;
    }

    private final void resetTimer(final int newMode) {
        if (tim != null) {
            // Cancelling the old Timer first keeps at most one keep-alive schedule running.
            tim.cancel();
            tim = null;
        }
        mode = newMode;
        int interval;
        // Mode 3 polls every 30 seconds; every other mode uses Config.pollIntervalMs as both first
        // delay and period.
        if (newMode == 3) interval = 30000; else interval = Config.pollIntervalMs;
        tim = new Timer();
        tim.schedule(new KeepAliveTask(this), interval, interval);
    }

    public final void reset() {
        if (tim == null) {
            return;
        }
        Enumeration en = tasks.elements();
        while (en.hasMoreElements()) {
            TimerTask t = (TimerTask) en.nextElement();
            t.cancel();
        }
        tasks.clear();
        mode = 1;
        states.clear();
        tim.cancel();
        tim = null;
    }

    public final void setState(final char accountTag, final int mode) {
        final String key = "" + accountTag;
        // Any earlier expiry task for this tag is disarmed and cancelled, so only the newest
        // mode-3 state can expire.
        StateExpiryTask stt = (StateExpiryTask) tasks.remove(key);
        if (stt != null) {
            stt.disarm();
            stt.cancel();
        }
        if (mode == 3) {
            StateExpiryTask t = new StateExpiryTask(this, accountTag);
            tasks.put(key, t);
            expiryTimer.schedule(t, 72000);
        } else if (mode == 1) IMLoader.getAccountsScreen().setItemStatus(accountTag, (byte) 6);
        states.put(key, new Integer(mode));
        recomputeMode();
    }

    private void recomputeMode() {
        // Starting at 1 makes an empty table yield mode 1; e.g. states {a:2, b:3} give 3, and so a
        // 30-second poll.
        int oMax = 1;
        Enumeration en = states.elements();
        while (en.hasMoreElements()) {
            final int i = ((Integer) en.nextElement()).intValue();
            if (i > oMax) oMax = i;
        }
        // When the highest mode is unchanged, the running timer is left alone and keeps its phase.
        if (mode == oMax) return;
        switch(oMax) {
            case 3:
                resetTimer(3);
                break;
            case 1:
                reset();
                break;
            case 2:
                resetTimer(2);
        }
    }

    public final void reconnect() {
        if (mode == 2) {
            reset();
            resetTimer(2);
        }
    }
}
