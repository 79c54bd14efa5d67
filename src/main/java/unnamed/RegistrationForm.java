/*
 * Provides one lazily created registration screen where the user enters a key, prefilled from the
 * application's KEY property when present. OK accepts only a 15-character alphanumeric key and
 * then registers it, or updates the registration if a key is already stored. While not registered,
 * extra text is shown and continue and website commands are offered, and continue registers with
 * an empty key. showError raises an alert and appends website text to the form once.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class RegistrationForm extends Form implements CommandListener {
	/**
	 * Created on the first getInstance call, so items appended by showError and the websiteShown
	 * flag persist for later displays.
	 */
	private static RegistrationForm instance = null;
    private Command okCommand, continueCommand, websiteCommand, cancelCommand;
    /**
     * The field allows up to 18 characters, but OK accepts exactly 15, so the user has room to
     * type more than a valid key.
     */
    private TextField keyField = new TextField(null, "", 18, TextField.ANY);
    private boolean websiteShown = false;
   /** 
     * Creates a new instance of RegistrationForm.
     */
    private RegistrationForm() {
        super(Strings.get(Strings.REGISTRATION_TITLE));
        append(Strings.get(Strings.REGISTRATION_TEXT_1));
        append(Strings.get(Strings.REGISTRATION_TEXT_2));
        append(Strings.get(Strings.REGISTRATION_TEXT_3));
        append(keyField);
        okCommand = new Command(Strings.get(Strings.OK), IMLoader.commandType, 20);
        continueCommand = new Command(Strings.get(Strings.CONTINUE), IMLoader.commandType, 10);
        websiteCommand = new Command(Strings.get(Strings.WEBSITE), IMLoader.commandType, 25);
        cancelCommand = new Command(Strings.get(Strings.CLOSE), IMLoader.commandType, 100);
        // The registration state is read once at construction, so the extra text and commands
        // reflect the state at that moment only.
        if( !Checksum.getInstance().isRegistered()){
        	append(Strings.get(Strings.UNREGISTERED_TEXT));
        }
        addCommand(cancelCommand);
        addCommand(okCommand);
        if( !Checksum.getInstance().isRegistered()){
            addCommand(continueCommand);
            addCommand(websiteCommand);
        }
        
        // getAppProperty reads the application descriptor or manifest and returns null when KEY is
        // absent, leaving the field empty.
        String key = ((MIDlet)IMLoader.getInstance()).getAppProperty("KEY");
        if(key != null){
        	keyField.setString(key);
        }
        
        setCommandListener(this);
    }

    /**
     * 
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            String key = keyField.getString();
            
            if( key.length() == 15 ){
            	
            	// Only the first character is lowercased. For example, "ABC123DEF456GHI" becomes
            	// "aBC123DEF456GHI", and the remaining uppercase letters are kept in the key that
            	// is passed on.
            	key = String.valueOf( Character.toLowerCase( key.charAt(0) ) ) + key.substring(1);
            	
            	// The check lowercases its own copy, so uppercase letters pass even though the key
            	// itself keeps them.
            	if(!isAlphanumeric(key)){
            		IMLoader.showMessage(Strings.get(Strings.ERROR), Strings.get(Strings.INVALID_KEY), null, AlertType.INFO, IMLoader.alertTimeout, null);
            		return;
            	}
            	
            	String checkKey = Checksum.getInstance().getStoredKey();
            	
            	// A null or empty stored key means first registration, and anything else is
            	// treated as an update.
            	if( checkKey == null || checkKey.length()==0)
            	   IMLoader.getAccountManager().register( key );
            	else
            	   IMLoader.getAccountManager().updateRegistration( key );
            }else{
        		IMLoader.showMessage(Strings.get(Strings.ERROR), Strings.get(Strings.INVALID_KEY), null, AlertType.INFO, IMLoader.alertTimeout, null);
            }
            
            return;
        }
        if (c == continueCommand) {
        	// When not registered, continue registers with an empty key. Otherwise the application
        	// exits.
        	if( !Checksum.getInstance().isRegistered()){
				IMLoader.getAccountManager().register( "" );
				return;
        	}
			IMLoader.getInstance().exit(true);
        }
        if (c == websiteCommand) {
        	try{
				new PlatformLinker();
				PlatformLinker.openUrl("http://wap.example");
	        }catch(Exception ex){
	        	
	        }
	        return;
        }
        if (c == cancelCommand) {
        	IMLoader.getInstance().exit(true);
        	return;
        }
    }
    
	private static boolean isAlphanumeric(String str){ 
		// Each character must be a digit or a lowercase letter after lowercasing, and the loop
		// stops at the first failure. An empty string returns true.
		char[] chr = str.toLowerCase().toCharArray(); 
		boolean chk = true; 
		for(int i=0 ; i < chr.length ; i++){ 
			if(!(chr[i]>='0'&&chr[i]<='9')){
				if(!(chr[i]>='a'&&chr[i]<='z')){
					chk = false; 
					break; 
				} 
					 
			} 
		} 
	  	return chk; 
	} 

	public static final void show(){
		IMLoader.setCurrent( RegistrationForm.getInstance() );
	}
	
	public static final RegistrationForm getInstance(){
		if( instance == null)
			instance = new RegistrationForm();
		return instance;
	}
	
	public final void showError(byte clientVersion, String errorMessage){
    	// On the device flagged in AccountManager, the alert text gets a restart note and no
    	// screen follows the alert. Otherwise the alert returns to this form.
    	if( AccountManager.isNokia6600)
    		IMLoader.showAlert( Strings.get(Strings.ERROR) +" #"+clientVersion, errorMessage+"\nProgramm should be restarted.", null, AlertType.ERROR, -2, null);
    	else 
    		IMLoader.showAlert( Strings.get(Strings.ERROR) +" #"+clientVersion, errorMessage, null, AlertType.ERROR, -2,getInstance());
    	// The flag makes the website text be appended only on the first error, however many times
    	// showError is called.
    	if( !websiteShown ){
    		append("\n\n");
    		append("Website: \nwww.example\n");    	
    	}
    	websiteShown = true;
	}

}
