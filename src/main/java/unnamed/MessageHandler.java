package unnamed;

import core.Event;

import java.util.Hashtable;

/**
 * All callbacks are empty. Subclasses override only the events they need, and any other event is
 * ignored.
 */
public abstract class MessageHandler {

    public void onTransports(Hashtable params)
    {
    }
    public void onAccountConnected(char tr, byte status, String listVersion)
    {
    }
    public void onAccountError(char tr, String reason)
    {
    }

    public void onItem(Contact item)
    {
    }
    public void onStatusUpdate(Contact item) {
    }
    public void onMessage(Contact contact, String text, String extOpts, String time) {
    }
    public void onError(String desc) {
    }

    public void onContactRemoved(Contact item) {
    }
    public void onEvent(Event event) {
    }
    public void onSmsCredits(String credits) {
    }

    public void onSmsStatus(String status, String credits) {
    }

    public void onSmsPrice(String credits) {
    }
    
}
