package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class MessageListener extends MessageHandler {
    private final ChatManager owner;

    MessageListener(ChatManager owner) {
        this.owner = owner;
    }

    public final void onContactRemoved(Contact contact) {
        if (contact != null && this.owner.contacts.containsKey(contact.getKey())) {
            if (this.owner.contacts.containsKey(contact.getKey())) {
                this.owner.removeChat(contact);
            }
        }
    }

    public final void onStatusUpdate(Contact contact) {
        if (contact == null || contact.isTwitter()) {
            return;
        }

        Contact contact1 = IMLoader.getContacts().getContact(contact.getKey());
        if (contact1 == null) {
            return;
        }

        ChatCanvas chatCanvas = null;
        try {
            chatCanvas = (ChatCanvas) this.owner.contacts.get(contact.getKey());
        } catch (Exception ignored) {
        }

        if (chatCanvas != null && contact.getStatusText() != null && ((contact1.getStatusText() == null || !contact1.getStatusText().equals(contact.getStatusText())) && !contact.getStatusText().equals(""))) {
            chatCanvas.postMessage((byte) 3, contact.getStatusText());
        }

        if (contact.getStatusText() != null) {
            contact1.setStatusText(contact.getStatusText());
        }
    }

    public final void onMessage(Contact contact, String msg2, String msgStr1, String msg1) {
        char tr = contact.getTr();
        if (tr == AccountManager.twitterKey.charValue()) {
            Hashtable cookieLogin = MessageParams.parseQuery(msgStr1);

            String twContactId = (String) cookieLogin.get("twContactId");
            String twMsgId = (String) cookieLogin.get("twMsgId");
            String isFavorite1 = (String) cookieLogin.get("isFavorite");
            String twDirectMsgRecipient = (String) cookieLogin.get("twDirectMsgRecipient");
            String clientMsgId = (String) cookieLogin.get("clientMsgId");

            boolean isFavorite = (((isFavorite1 == null || !"true".equalsIgnoreCase(isFavorite1)) && !"Favorites".equalsIgnoreCase(twContactId)) ? 0 : 1) != 0;

            if (twDirectMsgRecipient != null && !"".equals(twDirectMsgRecipient)) {
                msg2 = "d " + twDirectMsgRecipient + " " + msg2;
            }

            contact.setUserId(twContactId);

            TweetListForm tweetListForm = (TweetListForm) this.owner.contacts.get(contact.getKey());
            if (tweetListForm == null) {
                tweetListForm = new TweetListForm(contact.getUserId());
                this.owner.contacts.put(contact.getKey(), tweetListForm);
            }
            tweetListForm.addMessage(contact, msg2, isFavorite, twMsgId, msg1);
            return;
        }

        try {
            if (msg2.length() > 0 && msg2.charAt(msg2.length() - 1) == '\0') {
                msg2 = msg2.replace(msg2.charAt(msg2.length() - 1), ' ');
            }

            Contact lookedUpContact = IMLoader.getContacts().getContact(contact.getKey());
            if (lookedUpContact == null) {
                lookedUpContact = contact;
            }

            ChatCanvas chatCanvas1 = null;
            try {
                chatCanvas1 = (ChatCanvas) this.owner.contacts.get(lookedUpContact.getKey());
            } catch (Exception ignored) {
            }

            if (chatCanvas1 == null) {
                chatCanvas1 = new ChatCanvas(lookedUpContact);
                if (contact.getStatusText() != null) {
                    chatCanvas1.postMessage((byte) 3, contact.getStatusText());
                }
                this.owner.contacts.put(contact.getKey(), chatCanvas1);
                ChatManager.getDraftFlagsOf(this.owner).put(lookedUpContact.getKey(), "");
            }

            if (this.owner.contacts.get(lookedUpContact.getKey()) != null && this.owner.contacts.get(lookedUpContact.getKey()) != IMLoader.getDisplay().getCurrent()) {
                ChatManager.setHasUnread(this.owner, true);
                if (!ChatManager.getOpenOrderOf(this.owner).contains(lookedUpContact.getKey())) {
                    ChatManager.getOpenOrderOf(this.owner).addElement(lookedUpContact.getKey());
                }

                ChatManager.getDraftFlagsOf(this.owner).put(lookedUpContact.getKey(), "*" + (ChatManager.getDraftFlagsOf(this.owner).get(lookedUpContact.getKey()) != null ? (String) ChatManager.getDraftFlagsOf(this.owner).get(lookedUpContact.getKey()) : ""));
            }

            String lpRecipient = null;
            if (contact.isTwitter()) {
                lpRecipient = contact.getLogin();
            }

            msg2 = msg2.replace('\r', ' ');
            Long.parseLong(msg1);

            chatCanvas1.addMessage((byte) 1, msg2, lpRecipient);
            IMLoader.getHistoryManager().storeMessage(lookedUpContact, (byte) 1, msg2);
            if (!chatCanvas1.isShown()) {
                IMLoader.getContactListScreen().updateContact(lookedUpContact);
                if (Config.flashEnabled && tr != AccountManager.twitterKey.charValue()) {
                    IMLoader.showAlert(Strings.get(Strings.TITLE_NEW_MESSAGE), Strings.format(Strings.MESSAGE_FROM, lookedUpContact.getLogin()) + " : \n" + msg2, null, AlertType.INFO, IMLoader.alertTimeout, null);
                }
            }

            if (ChatManager.getToneAlert(this.owner) != null) {
                ChatManager.getToneAlert(this.owner).playSignal(1);
            }

            if (IMLoader.getInstance().vibrationMode == 2 && Config.vibrateEnabled) {
                IMLoader.getDisplay().vibrate(800);
            }

            IMLoader.getLogScreen().refresh();
            IMLoader.getContactListScreen().updateCommands();
        } catch (Exception exception) {
            IMLoader.showAlert("New Message Error", exception.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }
}
