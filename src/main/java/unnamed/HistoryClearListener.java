/*
 * Handles the answer to the clear-history confirmation. On OK, if the chat manager allows
 * clearing, it deletes each stored record for the form's contact and empties the form. Either
 * command then returns to the history form.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

final class HistoryClearListener implements CommandListener {
	private final HistoryForm form;

	HistoryClearListener(HistoryForm form) {
		this.form = form;
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == AlertForm.okCommand) {
			if (IMLoader.getChatManager().canClearHistory(HistoryForm.getContact(form))) {
				try	{
					// The contact key's hash is the sender id that HistoryManager.storeMessage
					// writes into every record, so it selects this contact's entries.
					int id = HistoryForm.getContact(form).getKey().hashCode();
					Vector histEntries = HistoryForm.getHistory(form).getEntries(id);
					if (histEntries != null && histEntries.size() != 0) {
						while(histEntries.size() > 0) {
							StoredRecord rec = (StoredRecord) histEntries.elementAt(0);
							HistoryForm.getHistory(form).deleteEntry(rec.getId());
							histEntries.removeElementAt(0);
						}
						// The form is emptied only when there was at least one entry to delete. A
						// RecordStoreException stops the deletion, and the form is shown anyway.
						HistoryForm.getSelfRef(form).deleteAll();
					}
				} catch (RecordStoreException rse) {}
			}
			IMLoader.setCurrent(HistoryForm.getSelfRef(form));
		} else {
			IMLoader.setCurrent(HistoryForm.getSelfRef(form));
		}
	}
}
