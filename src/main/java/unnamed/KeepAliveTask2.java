package unnamed;

import java.util.Date;
import java.util.TimerTask;

final class KeepAliveTask2 extends TimerTask {

    private final GateClient client;
    private GateClient owner = null;

    public KeepAliveTask2(GateClient client, GateClient owner) {
        this.client = client;
        this.owner = owner;
    }

    public final void run() {

        System.out.println(GateClient.getLastActivity(client));
        Date tmpd = new Date();
        if ((tmpd.getTime() - GateClient.getLastActivity(client)) > ((long) (Config.pollIntervalMs + 120000))) {
            owner.closeStreams();
            client.restart();
            Date tmpa = new Date();
            GateClient.setLastActivity(client, tmpa.getTime());
        }
    }
}
