package unnamed;

import java.util.Date;
import java.util.TimerTask;

final class WatchdogTask extends TimerTask {

    private final GateClient client;
    private GateClient owner = null;

    public WatchdogTask(GateClient client, GateClient owner) {
        this.client = client;
        this.owner = owner;
    }

    public final void run() {

        System.out.println(GateClient.getLastActivity(client));
        // Restarts after no activity for the poll interval plus 120000 ms: with a 60000 ms
        // interval, after 180000 ms.
        if ((new Date().getTime() - GateClient.getLastActivity(client)) > (Config.pollIntervalMs + 120000)) {
            owner.closeStreams();
            client.restart();
            // Resetting the time keeps the next run from restarting again at once.
            GateClient.setLastActivity(client, new Date().getTime());
        }
    }
}
