/*
 * Shows a status message picked by a type code and offers commands to exit, return to the account
 * list, open the configuration screen or open a URL. Type 1 shows the connect-failed text, type 2
 * shows the disconnected text with the given text in a ticker, type 3 shows the given text itself,
 * and any other code shows a default text. The type also decides which commands are added. The
 * form makes itself current when constructed.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public final class MessageForm extends Form implements CommandListener {
    /**
     * In MIDP a lower priority number means higher priority, so close, at 100, ranks below the
     * others.
     */
    private Command closeCommand = new Command(Strings.get(Strings.CLOSE), IMLoader.commandType, 100);
    private Command menuCommand = new Command(Strings.get(Strings.MENU), IMLoader.commandType, 10);
    private Command settingsCommand = new Command(Strings.get(Strings.CONFIG), IMLoader.commandType, 20);
    private Command linkCommand = new Command(Strings.get(Strings.LINK), IMLoader.commandType, 25); 
   /** 
     * Creates a new instance of MessageForm.
     */
    public MessageForm(String message) {
    	// With type 1, the message argument is not displayed, and the fixed connect-failed text is
    	// shown instead.
    	this((byte)1, message);
    }
    public MessageForm(byte type, String text) {
    	super("");
    	String message = "";
    	
    	switch(type){
    		case 2:
	    		setTitle("");
				setTicker( new Ticker(text) );
	    		message = Strings.get(Strings.DISCONNECTED_TEXT);
    			break;
    		case 3:
    			message = text;
    			break;
    		case 1:    			
    			message = Strings.get(Strings.CONNECT_FAILED_TEXT);
    			break;
    		default:
    			message = Strings.get(Strings.DEFAULT_TEXT);
    			break;
    	}   	
    	append(message);
        addCommand(closeCommand);
        // Types 1 and 3 get the link and settings commands, type 1 also gets the menu command, and
        // types 2 and other codes get only close.
        if( type == 3 || type == 1){
        	addCommand(linkCommand);
        	addCommand(settingsCommand);
        }
        if( type == 1){
        	addCommand(menuCommand);
        	addCommand(settingsCommand);
        }
        setCommandListener(this);
    	IMLoader.setCurrent(this);
    }    

    /**
     * 
     * @param cmd Command
     * @param s Displayable
     */
    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == closeCommand) {
        	// Close ends the application rather than returning to a previous screen.
        	IMLoader.getInstance().exit(true);
        	return;
        }
        if (cmd == menuCommand) {
            IMLoader.getAccountsScreen().showList();
        	return;
        }
        
        if (cmd == settingsCommand) {
            // This form is passed to the configuration screen.
            IMLoader.setCurrent(Config.getInstance(this));
            return;
        }
        
        if (cmd == linkCommand) {
        	// If opening the URL throws, nothing happens and this form stays on screen.
        	try{
				PlatformLinker.openUrl(Strings.URL);
	        }catch(Exception ex){
	        	
	        }
	        return;
        }
    
    }

}
