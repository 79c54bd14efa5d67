package unnamed;

import java.util.TimerTask;

/**
 * Each run only starts HttpApi.fetchStatsInBackground.
 */
final class RefreshTask extends TimerTask {
    public final void run() {
        HttpApi.fetchStatsInBackground();
    }

}
