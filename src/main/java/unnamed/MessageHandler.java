package unnamed;

import core.Event;

import java.util.Hashtable;

public abstract class MessageHandler {

    public void onTable(Hashtable params)
    {
    }
    public void onRecord(char tr, byte status, String listVersion)
    {
    }
    public void onTag(char tr, String reason)
    {
    }

    public void onItem(Contact item)
    {
    }
    public void onItemRemoved(Contact item) {
    }
    public void onItemDetails(Contact contact, String text, String extOpts, String time) {
    }
    public void onText(String desc) {
    }

    public void onItemUpdated(Contact item) {
    }
    public void onEvent(Event event) {
    }
    public void onStatus(String credits) {
    }

    public void onPair(String status, String credits) {
    }

    public void onNotice(String credits) {
    }
    
}
