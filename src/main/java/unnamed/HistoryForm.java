/*
 * Builds a read-only form that lists one contact's stored messages, newest first, because
 * HistoryStore.getEntries sorts by date descending. Each message becomes one item: "n) d.m.yyyy
 * hh:mm:ss sender:", then the text. Back returns to the contact's chat. Clear opens a confirmation
 * whose HistoryClearListener reads this form's contact, store and self reference through the
 * static accessors at the end.
 */
package unnamed;

import core.IMLoader;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

public final class HistoryForm extends Form implements CommandListener {
	private Vector entries = null;
    private HistoryForm selfRef;
	private HistoryStore history = null;
	private Command backCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 90);
	private Command clearCommand = new Command(Strings.get(Strings.CLEAR), IMLoader.commandType, 90);
	private Contact contact = null;

	public HistoryForm(Contact contact) {
		super(contact.getLogin());
		this.contact = contact;
		
		addCommand(backCommand);
		addCommand(clearCommand);
		setCommandListener(this);

		try {
			// The store is chosen by the contact's getTr character, and HistoryManager keeps one
			// store per character value.
			history = IMLoader.getHistoryManager().getHistory(new Character(contact.getTr()));
			entries = history.getEntries(contact.getKey().hashCode());

			StringBuffer sb = new StringBuffer("");

			for (int i = 0; i < entries.size(); i++) {
				// The buffer is reused and emptied at the start of each pass, so after the loop it
				// holds only the last entry. It is therefore empty exactly when no entries were
				// read.
				sb.delete(0, sb.length());

				StoredRecord rec = (StoredRecord) entries.elementAt(i);

				sb.append(i+1);
				sb.append(") ");

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(rec.getDate());
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, hence the +1.
				int month = calendar.get(Calendar.MONTH)+1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				// Day and month are not padded, but hour, minute and second get a leading zero
				// below 10, so 9:07:03 reads "09:07:03".
				String dateString = day+"."+month+"."+ year +" "+ ((hour<10)?"0":"")+hour+":"+((minute<10)?"0":"")+minute+":"+((second<10)?"0":"")+second+" ";
				sb.append(dateString);
				// A flags value of 2 marks the user's own message, labelled with the ME string.
				// Any other value shows the contact's login.
				sb.append(rec.getFlags() == 2 ? Strings.get(Strings.ME) : contact.getLogin()).append(":\n");
				sb.append(rec.getText()).append("\n");
				this.append(sb.toString());
			}

			if (sb.toString().equals("")) {
				this.append(Strings.get(Strings.NO_HISTORY));
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// This is set even when loading the history failed, so the clear listener can still return
		// to this form.
		selfRef = this;
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if (cmd == backCommand) {
			IMLoader.setCurrent(IMLoader.getChatManager().getChat(contact));
		} else if (cmd == clearCommand) {
			// size() counts form items. It is zero after HistoryClearListener calls deleteAll,
			// while the placeholder shown for an empty history is itself one item.
			if (size() == 0) {
				IMLoader.showAlert("", Strings.get(Strings.NO_HISTORY), null, AlertType.INFO, IMLoader.alertTimeout, null);
				return;
			}
			AlertForm alert = new AlertForm(Strings.get(Strings.ALERT_TITLE), Strings.get(Strings.CLEAR_HISTORY_QUESTION));
			alert.setCommandListener(new HistoryClearListener(this));
			IMLoader.setCurrent(alert);
		}
	}
	
	/**
	 * These static accessors let HistoryClearListener reach the private fields.
	 */
	static Contact getContact(HistoryForm myForm) {
		return myForm.contact;
	}

	static HistoryStore getHistory(HistoryForm myForm) {
		return myForm.history;
	}

	static HistoryForm getSelfRef(HistoryForm myForm) {
		return myForm.selfRef;
	}
}
