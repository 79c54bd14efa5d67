package unnamed;

import core.Event;

import java.util.Hashtable;

public abstract class MessageHandler {

    public void onTable(Hashtable params)
    {
    }
    public void onRecord(char tr, byte k, String name)
    {
    }
    public void onTag(char tr, String tag)
    {
    }

    public void onItem(Contact item)
    {
    }
    public void onItemRemoved(Contact item) {
    }
    public void onItemDetails(Contact item, String type, String userAddress, String userName) {
    }
    public void onText(String txt) {
    }

    public void onItemUpdated(Contact item) {
    }
    public void onEvent(Event event) {
    }
    public void onStatus(String str) {
    }

    public void onPair(String tag, String name) {
    }

    public void onNotice(String str) {
    }
    
}
