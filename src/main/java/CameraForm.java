/*
 * Runs a photo capture flow on a Java ME device. The constructor reads the platform's snapshot
 * encodings into two parallel lists and shows one of them. Choosing a row starts a camera player
 * whose viewfinder is appended to this form, Capture takes a snapshot and shows it on a preview
 * form, and Go on that preview writes the bytes to a time-named file under FileBrowser.baseFolder.
 * Every screen sends its commands to the one commandAction, which tells them apart by command
 * identity. Errors are shown on infoForm, whose Ok returns to returnScreen.
 */
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera screen that first asks for a snapshot encoding, then shows the viewfinder, then a
 * preview, and on Go saves the photo beside the current directory and inserts an image link into
 * FileBrowser.bodyField at the caret.
 */
public final class CameraForm extends Form implements CommandListener {
	final Command stopCommand = new Command("Stop", Command.BACK, 1);
	final Command captureCommand = new Command("Capture", Command.BACK, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);
	
	final Command backCommand=new Command("Back", Command.BACK, 1);
	final Command goCommand=new Command("Go", Command.BACK,2);
	final Command backValidCommand=new Command("back", Command.BACK, 1);
	final Command goValidCommand=new Command("Go", Command.BACK, 2);
	
	/**
	 * Set by startPlayer and closed by capture right after the snapshot, so the preview's back
	 * command has to build a new player.
	 */
	private Player player;
	private VideoControl videoControl;
	/**
	 * Screen shown after Ok, Stop, Back or a successful save.
	 */
	private Displayable returnScreen;
	private Form infoForm;
	/**
	 * Encoded bytes from getSnapshot; they are decoded for the preview and written unchanged to
	 * the file.
	 */
	private byte[] snapshotData;
	/**
	 * Always this form, so the viewfinder item and the Capture and Stop commands share one screen.
	 */
	private Form cameraView;
	/**
	 * The list on screen; its rows hold the text after the first "=" of each token, and the
	 * selected index picks the matching full token from encodingNames.
	 */
	private List encodingValues;
	private List encodingNames;
	/**
	 * Full token passed to getSnapshot, or "default"; it also decides the file extension.
	 */
	private String encoding;
	private String encodingTitle;
	
	public CameraForm(Displayable returnScreen) {
		super("Camera - ");
		this.returnScreen = returnScreen;
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		encodingValues=new List("select encoding", Choice.IMPLICIT);
		encodingNames=new List("select encoding", Choice.IMPLICIT);
		
        // Each pass of the loop appends one row to both lists, so their indices stay aligned. For
        // "encoding=jpeg encoding=png" the first pass finds the space at 13 and appends
        // "encoding=jpeg" and substring(9, 13) = "jpeg"; the leftover "encoding=png" and "png" are
        // appended after the loop.
        String encodings =
            System.getProperty("video.snapshot.encodings");
        if (encodings != null) {
            int start = 0;
            int end = 0;
            
            while ((end = encodings.indexOf(" ",start)) != -1) {
                encodingNames.append(
                    encodings.substring(start,end) , null);
                encodingValues.append(
                	encodings.substring(encodings.indexOf("=",start)+1,end), null);
                System.out.println(encodings.substring(encodings.indexOf("=",start)+1,end));
                start = end + 1;
            }
            encodingValues.append(encodings.substring(encodings.indexOf("=",start)+1) , null);
            encodingNames.append(encodings.substring(start) , null);
         } else {
             encodingValues.append("default" , null);
             encodingNames.append("default" , null);
         }
        cameraView=this;
        encodingValues.addCommand(goCommand);
        encodingValues.addCommand(backCommand);
        encodingValues.setCommandListener(this);
        // Constructing the form already puts the encoding list on screen; this form appears only
        // once startPlayer succeeds.
        FileBrowser.display.setCurrent(encodingValues);
       
        addCommand(captureCommand);
		addCommand(stopCommand);
		setCommandListener(this);
	}

	private static void showAlert(final String text, final Image img) {
		Alert alert = new Alert(text, "", img, AlertType.CONFIRMATION);
		alert.setTimeout(2000);
		FileBrowser.display.setCurrent(alert);
	}
	
	/**
	 * Realizes a player for FileBrowser.captureLocator and appends its VideoControl GUI item to
	 * this form before starting it. When no VideoControl is offered, the player is closed and
	 * nothing new is shown, so the list stays current and videoControl stays null for the caller
	 * to test.
	 */
	private void startPlayer(){
		Item cameraItem = null;
		try {
			player = Manager.createPlayer(FileBrowser.captureLocator);
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null) {
				System.out.println("video control ok");
				cameraItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				cameraView.append(cameraItem);
				player.start();
				FileBrowser.display.setCurrent(cameraView);
			} else {
				player.close();
				player=null;
				System.gc();
				System.out.println("video control ko");
			}
		} catch (MediaException ex) {
			infoForm.deleteAll();
			infoForm.append("Error - MediaException:\n" + ex.toString());
			FileBrowser.display.setCurrent(infoForm);
		} catch (Exception ex) {
			infoForm.deleteAll();
			infoForm.append("Error: no camera? - Exception:\n" + ex.toString());
			FileBrowser.display.setCurrent(infoForm);
		}
	}
	private void capture() {
		showAlert("waiting for capture", null);
		try {
			encoding.toLowerCase().indexOf("png");
			// Take the snapshot in the selected encoding.
			if("default".equals(encoding)) {
				// Null asks the platform for its default snapshot encoding.
				snapshotData = videoControl.getSnapshot(null);
			} else {
				snapshotData = videoControl.getSnapshot(encoding);
			}

			// Clean up.
			player.close();
			videoControl=null;
			player=null;
			// showPhoto runs inside this try, so bytes that Image.createImage cannot decode also
			// end in the catch below, after the player is already closed and nulled.
			showPhoto();
		} catch (Exception ex) {
			// The camera is released, as Ok on the message leaves this screen.
			if (player != null) {
				player.close();
			}
			player=null;
			videoControl=null;
			infoForm.deleteAll();
			infoForm.append("Error: no camera?? - Exception:\n" + ex.toString()+encoding);
			FileBrowser.display.setCurrent(infoForm);
		}
	}
	
	/**
	 * Builds a new preview form on each call; its back and Go commands come back to commandAction.
	 */
	private void showPhoto() {
		System.out.println("on passe dans validphoto");
		Form form = new Form("valid");
		form.addCommand(backValidCommand);
		form.addCommand(goValidCommand);
		form.setCommandListener(this);
		ImageItem imgItem = new ImageItem("photo", Image.createImage(snapshotData, 0, snapshotData.length), Item.LAYOUT_CENTER, "photo");
		form.append(imgItem);
		FileBrowser.display.setCurrent(form);
	}
	
	
	/**
	 * Compares by identity, so the two "Go" commands and the back commands of the list and the
	 * preview reach different branches.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == goValidCommand) {
			FileConnection photoFc=null; 
			Date date=new Date();
			String ext=".jpg";
			// Only an encoding whose text contains "png", in any case, gets .png; every other one,
			// "default" included, is saved as .jpg.
			if (encoding.toLowerCase().indexOf("png") != -1) {
				ext=".png";
			}
			// Takes the month abbreviation, day, hour, minute and second from the fixed
			// Date.toString layout, so two saves in the same second get the same name. filelink is
			// the same name without the folder.
			String filename=FileBrowser.baseFolder+"/"+date.toString().substring(4, 7)+date.toString().substring(8, 10)+date.toString().substring(11, 13)+date.toString().substring(14, 16)+date.toString().substring(17, 19)+ext;
			String filelink=date.toString().substring(4, 7)+date.toString().substring(8, 10)+date.toString().substring(11, 13)+date.toString().substring(14, 16)+date.toString().substring(17, 19)+ext;
			System.out.println(filename);
			System.out.println(filelink);
			
			DataOutputStream dos = null;
			try{
				photoFc=(FileConnection) Connector.open(filename, Connector.READ_WRITE);
				// An existing file is not overwritten, yet the flow still goes on and links to it.
				if(photoFc.exists()==false){
					photoFc.create();
					final int len = snapshotData.length;
					dos = photoFc.openDataOutputStream();
					dos.write(snapshotData, 0, len);
					dos.close();
				}
				// snapshotData is cleared once the file step is done, so addImage below receives
				// null.
				snapshotData=null;
				photoFc.close();
				System.gc();
			}catch(Exception er){
				System.out.println("pb sauv photo");
				// A photo that was not saved gets no link; Ok on the message returns.
				try {
					if (dos != null) {
						dos.close();
					}
					photoFc.close();
				} catch (Exception ex) {
				}
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + er.toString());
				FileBrowser.display.setCurrent(infoForm);
				return;
			}
			FileBrowser.knowledgeBase.addImage(snapshotData, filename, 0);
			// Inserts the link at the caret of FileBrowser.bodyField, with a leading space before
			// it.
			FileBrowser.bodyField.insert(" [img[lien|"+filelink+"]]", FileBrowser.bodyField.getCaretPosition());				
			FileBrowser.display.setCurrent(returnScreen);
		} else if (command == backValidCommand) {
			// The old player was already closed in capture; removing the viewfinder item first
			// lets startPlayer append exactly one.
			try{
				player=null;
				videoControl=null;
				
				cameraView.deleteAll();
				startPlayer();
			} catch (Exception ex) {
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + ex.toString());
				FileBrowser.display.setCurrent(infoForm);
			}

		}else if (command == stopCommand) {
			// A close that throws, as when no player is running, still clears the references and
			// reports on infoForm.
			try {
				player.close();
				player=null;
				videoControl=null;
				
				FileBrowser.display.setCurrent(returnScreen);
			} catch (Exception ex) {
				player=null;
				videoControl=null;
				
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + ex.toString());
				FileBrowser.display.setCurrent(infoForm);
			}
		} else if (command == captureCommand) {
			// Empties infoForm so a capture error shows only its own message.
			infoForm.deleteAll();
			capture();
		} else if (command == okCommand) {
			FileBrowser.display.setCurrent(returnScreen);
		}else if(command==List.SELECT_COMMAND || command==goCommand){
			// Both lists share the index: encoding gets the full token, such as "encoding=jpeg",
			// and the title gets only "jpeg".
			encoding=encodingNames.getString(encodingValues.getSelectedIndex());
			encodingTitle=encodingValues.getString(encodingValues.getSelectedIndex());
			this.setTitle(encodingTitle);
			this.startPlayer();
			// Only a started viewfinder is shown; a failure keeps its own screen.
			if (videoControl != null) {
				FileBrowser.display.setCurrent(cameraView);
			}
		}else if(command==backCommand){
			// Leaving the list starts no camera; only the references are cleared.
			player = null;
			videoControl=null;
			FileBrowser.display.setCurrent(returnScreen);
		}
	}
}
