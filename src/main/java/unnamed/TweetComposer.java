/*
 * Composes a Twitter post for a list item's owner, passing 140 to MessageComposer. On send, the
 * typed body gets a prefix: "d login " for direct messages, "@login " for replies and "RT @login "
 * for retweets. A plain tweet is sent unchanged. Non-empty text goes to the account manager with
 * replyToId, and the editor is cleared. Every send returns to the parent list.
 */
package unnamed;

import core.IMLoader;

public final class TweetComposer extends MessageComposer
{
    /**
     * These are the type codes TweetListForm passes in. Each type matches at most one prefix
     * branch in send.
     */
    public static int TYPE_TWEET = 0;
    public static int TYPE_REPLY = 1;
    public static int TYPE_RETWEET = 2;
    public static int TYPE_DIRECT_MESSAGE = 3;
    
    private int type;
    private String replyToId;
    
    public TweetComposer(TweetListForm parent, Contact owner, String header, int type, String replyToId)
    {
        super(parent, owner, header, 140);
        this.type = type;
        this.replyToId = replyToId;
    }

    protected final void send()
    {
        String body = getMessageText();
        String text = body;
        
        if (type == TYPE_DIRECT_MESSAGE) {
        	text = "d " + super.contact.getLogin() + " " + text;
        }
        
        if (type == TYPE_REPLY) {
        	text = "@" + super.contact.getLogin() + " " + text;
        }

        if (type == TYPE_RETWEET) {
        	text = "RT @" + super.contact.getLogin() + " " + text;
        }
        
        // The check uses the body, not the prefixed text, so an empty body sends nothing even for
        // the prefixed types.
        if (body != null && !body.equals("")) { 
            IMLoader.setCurrent(super.parent);
            IMLoader.getContacts();
            IMLoader.getAccountManager().sendMessage(
                    super.contact, text, replyToId, null);
            setString("");
            return;
        }
        IMLoader.setCurrent(super.parent);
    }
}
