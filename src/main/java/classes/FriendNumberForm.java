/*
 * A form that asks for a friend's phone number and sends Brat2.instance.friendSms to it. The text
 * is optionally passed through Utils.encode when the Latin-letters box is ticked. The Send soft
 * command and the centred Send button both reach handleAction(0), and Back reaches
 * handleAction(1). Sending first saves the number in the "frndNumRMS" record store, then hands the
 * number, text and Latin flag to the Uploader, which forwards them to Sender.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class FriendNumberForm extends Form implements CommandListener, ItemCommandListener {
    private Uploader uploader;
    public TextField friendNumberField;
    private ChoiceGroup latinOption;
    private StringItem submitItem;
    private Command backCommand = new Command(GameMain.texts[GameMain.TEXT_BACK_HINT], Command.BACK, 1);
    private Command sendCommand = new Command(GameMain.texts[GameMain.TEXT_SEND], Command.SCREEN, 1);
    /**
     * Once true, handleAction ignores every action, Back included. The flag is public and this
     * class never sets it back to false.
     */
    public boolean submitting;

    public FriendNumberForm(String title) {
    	super(title);
    	
        // The PHONENUMBER constraint and a maximum size of 15 limit what the user can type.
        this.friendNumberField = new TextField(GameMain.texts[GameMain.TEXT_FIELD_LABEL], null, 15, TextField.PHONENUMBER);
        this.append(this.friendNumberField);

        this.latinOption = new ChoiceGroup(null, Choice.MULTIPLE);
        this.latinOption.append(GameMain.texts[GameMain.TEXT_LATIN_LETTERS], null);
        this.append(this.latinOption);

        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);

        this.submitItem = new StringItem("", GameMain.texts[GameMain.TEXT_SEND], Item.BUTTON);
        
        this.submitItem.setLayout(Item.LAYOUT_CENTER);
        
        this.append(this.submitItem);

        // Making sendCommand the button's default command routes a button press to
        // commandAction(Command, Item).
        this.submitItem.setDefaultCommand(this.sendCommand);
        this.submitItem.setItemCommandListener(this);
        
        this.setCommandListener(this);

        this.uploader = new Uploader(this);
    }
    
    /**
     * Identifier 0 means send and 1 means back.
     */
    private void handleAction(final int identifier) {
    	if (submitting) {
    		return;
    	}
    	
    	switch (identifier) {
    	case 0:
    		// An empty number does nothing and leaves submitting false, so the user can try again.
    		if (this.submitting || this.friendNumberField.getString().equals("")) {
    			break;
    		}
    		
    		submitting = true;
    		
    		try {
                try {
                    // The store is deleted and recreated so that it holds just the latest number
                    // as its only record. A missing store throws, and that is ignored.
                    RecordStore.deleteRecordStore("frndNumRMS");
                } catch (Exception e) {
                    // no stored number yet
                }
                RecordStore rms = RecordStore.openRecordStore("frndNumRMS", true);
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    // writeUTF stores a two-byte length followed by the modified UTF-8 bytes.
                    // Anything reading the record back must use readUTF.
                    dos.writeUTF(friendNumberField.getString());
                    rms.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                } finally {
                    rms.closeRecordStore();
                }
            } catch (Exception e) {
                // A failure to save the number is only printed, and the message is still sent.
                e.printStackTrace();
            }
			
			String text = Brat2.instance.friendSms;

	         if (this.latinOption.isSelected(0)) {
	               text = Utils.encode(text).toString();
	         }
	         
	         // The number passed here is the raw field text, and it is not encoded even when the
	         // Latin option is ticked.
	         this.uploader.submit(this.friendNumberField.getString(), text, this.latinOption.isSelected(0));
			
			break;
		case 1:
		    // Back returns to the game: music restarts, GameMain gets a new state, and GameView is
		    // shown with GameMain as its scene.
		    GameMain.playMusic((byte) 0, (byte) -1);
		    GameMain.instance.setState(new byte[] {8}, null, (byte) 3);
		    GameMain.view.setScene(GameMain.instance);
		    Display.getDisplay(Brat2.instance).setCurrent(GameMain.view);
			
			break;
    	}
    }

    /**
     * Item commands come only from the Send button.
     */
    public final void commandAction(Command command, Item item) {
        if (item == this.submitItem) {
        	handleAction(0);
        }
    }

	public final void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCommand) {
        	handleAction(0);
        } else if (command == this.backCommand) {
        	handleAction(1);
        }
    }
}
