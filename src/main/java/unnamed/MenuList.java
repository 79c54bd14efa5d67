/*
 * Builds the implicit menu list that the accounts screen leads to and makes it current as soon as
 * it is constructed. When the platform type is 2, an extra link entry sits at position 0 and opens
 * a URL. Every other entry opens an ItemForm using the title and description at the matching array
 * position. The back command returns to the accounts screen, and ItemForm reuses the same command
 * to come back here.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends List implements CommandListener {
	
	/**
	 * titles and descriptions are parallel arrays, and both must keep the same order as the
	 * entries appended in the constructor, because the selected position indexes them directly.
	 */
	private static final String[] titles = {
		Strings.get( Strings.ITEM_TITLE_1 ), 
		Strings.get( Strings.ITEM_TITLE_2 ),
		Strings.get( Strings.ITEM_TITLE_3 )
	};
	
	private static final String[] descriptions = {
		Strings.get( Strings.ITEM_TEXT_1 ), 
		Strings.get( Strings.ITEM_TEXT_2 ),
		Strings.get( Strings.ITEM_TEXT_3 )
	};
	

    /** Back command. */
    private Command backCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 1);

    /** Creates a new instance of MenuList. */
    public MenuList() {
        super(Strings.get(Strings.MENU_TITLE), List.IMPLICIT);
        // Inserting the link entry first shifts every item entry down by one, which commandAction
        // undoes before indexing the arrays.
        if(IMLoader.getInstance().platformType == 2)
        	append(Strings.get(Strings.LINK), null);
        append(Strings.get(Strings.ITEM_TITLE_1), null);
        append(Strings.get(Strings.ITEM_TITLE_2), null);
        append(Strings.get(Strings.ITEM_TITLE_3), null);
        addCommand(backCommand);
        setCommandListener(this);
     
        IMLoader.setCurrent(this);
    }

    /**
     * React on commands.
     * 
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction(Command c, Displayable d) {
    	if (c == backCommand) {
            IMLoader.setCurrent(IMLoader.getAccountsScreen());
            return;
    		
    	} else if (c == List.SELECT_COMMAND) {
            // The result is -1 when no entry is selected. Example: on platform type 2, picking the
            // second row gives 1, which is decremented to 0 and opens titles[0] with
            // descriptions[0].
            int index = this.getSelectedIndex();
            
            if( index < 0 ){
            	return;
            }else if( IMLoader.getInstance().platformType == 2 && index == 0){
            	try{
    				PlatformLinker.openUrl(Strings.URL);
    	        }catch(Exception ex){
    	        	
    	        }
    	        return;
            }else 
            if( IMLoader.getInstance().platformType == 2 ){
            	// the first entry is the link entry
            	index--;
            }
           
        	// The ItemForm constructor makes itself current, so nothing else is needed here.
        	new ItemForm(this, titles[index], descriptions[index]);
        }
    }

    /* MenuList GETTERS */

    /**
     * Get back command.
     * 
     * @param ml MenuList
     * @return Command
     */
    static Command getBackCommand(final MenuList ml) {
        // ItemForm gets the very same Command object from here because commandAction compares
        // commands by reference.
        return ml.backCommand;
    }
}
