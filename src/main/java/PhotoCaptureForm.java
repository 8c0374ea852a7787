/*
 * Runs an encoding choice, viewfinder, capture and preview flow for one knowledge-base entry. Go
 * saves the snapshot under FileBrowser.baseFolder, splices an image link into the text of the
 * entry at itemIndex at insertPosition, updates that entry and shows it through browser. Camera,
 * capture and save failures close what is open, drop references and return to the browser with
 * FileBrowser.showBrowser instead of showing a message. player and videoControl exist from
 * startPlayer until capture, Stop, Back or a failure, and snapshotData holds the bytes from
 * capture until the save.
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

public final class PhotoCaptureForm extends Form implements CommandListener {
	final Command stopCommand = new Command("Stop", Command.BACK, 1);
	final Command captureCommand = new Command("Capture", Command.ITEM, 1);
	final Command okCommand = new Command("Ok", Command.ITEM, 1);
	
	final Command backCommand=new Command("Back", Command.BACK, 1);
	final Command goCommand=new Command("Go", Command.ITEM,1);
	final Command backValidCommand=new Command("back", Command.BACK, 1);
	final Command goValidCommand=new Command("Go", Command.ITEM, 1);
	
	private Player player;
	private VideoControl videoControl;
	private Displayable returnScreen;
	private Form infoForm;
	private byte[] snapshotData;
	private Form cameraView;
	private List encodingValues;
	private List encodingNames;
	private String encoding;
	private String encodingTitle;
	/**
	 * Index of the knowledge-base entry that receives the link and is shown after the save.
	 */
	public int itemIndex;
	/**
	 * Character offset into that entry's text where the link goes; it must lie between 0 and the
	 * text length, or the substring calls in commandAction throw.
	 */
	public int insertPosition;
	/**
	 * Browser returned to on failure or Back, and asked to show the entry after a save.
	 */
	public FileBrowser browser;
	/**
	 * Viewfinder item from startPlayer; the field is cleared before the snapshot and on every
	 * failure path.
	 */
	Item cameraItem=null;
	
	public PhotoCaptureForm(Displayable returnScreen, int itemIndex, FileBrowser browser, int insertPosition) {
		super("Camera - ");
		this.itemIndex = itemIndex;
		this.browser = browser;
		this.insertPosition = insertPosition;
		this.returnScreen = returnScreen;
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		encodingValues=new List("select encoding", Choice.IMPLICIT);
		encodingNames=new List("select encoding", Choice.IMPLICIT);
		
        // Each space-separated token adds one row to both lists, keeping their indices aligned:
        // encodingNames gets the whole token and encodingValues the text after its first "=". A
        // property with no space, such as "encoding=png", skips the loop and is handled by the two
        // appends after it.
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
        // Constructing the form puts the encoding list on screen right away.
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
	 * Any exception closes a player already created, clears all camera references and hands
	 * control back to the browser. A missing VideoControl only closes the player and leaves the
	 * list showing.
	 */
	private void startPlayer(){
		cameraItem = null;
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
			if (player != null) {
				player.close();
			}
			player=null;
			videoControl=null;
			cameraItem=null;
			System.gc();
			FileBrowser.showBrowser(browser);
		} catch (Exception ex) {
			if (player != null) {
				player.close();
			}
			player=null;
			videoControl=null;
			cameraItem=null;
			System.gc();
			FileBrowser.showBrowser(browser);
		}
	}
	private void capture() {
		showAlert("waiting for capture", null);
		// Drops this reference and requests a collection before the snapshot, to leave more heap
		// for the encoded image.
		cameraItem = null;
		System.gc();
		
		try {
			encoding.toLowerCase().indexOf("png");
			// Take the snapshot in the selected encoding.
			if("default".equals(encoding)) {
				snapshotData = videoControl.getSnapshot(null);
			} else {
				snapshotData = videoControl.getSnapshot(encoding);
			}

			// Clean up.
			player.close();
			videoControl=null;
			player=null;
			System.gc();
			// A null snapshot goes back to the browser instead of building a preview; the player
			// was already closed and nulled just above.
			if(snapshotData == null){
				if (player != null) {
					player.close();
				}
				player=null;
				videoControl=null;
				FileBrowser.showBrowser(browser);
			}else{
				showPhoto();
			}
		} catch ( OutOfMemoryError err) {
			if (player != null) {
				player.close();
			}
			player=null;
			videoControl=null;
			cameraView.deleteAll();
			cameraItem=null;
			System.gc();
			FileBrowser.showBrowser(browser);
		} catch (Exception ex) {
			if (player != null) {
				player.close();
			}
			player=null;
			videoControl=null;
			cameraView.deleteAll();
			cameraItem=null;
			System.gc();
			FileBrowser.showBrowser(browser);
		}
	}
	
	private void showPhoto() {
		System.out.println("on passe dans validphoto");
		// Image.createImage decodes the whole snapshot, so a collection is requested before and
		// after the image is built.
		System.gc();
		Form form = new Form("valid");
		form.addCommand(backValidCommand);
		form.addCommand(goValidCommand);
		form.setCommandListener(this);
		Image buildImage=Image.createImage(snapshotData, 0, snapshotData.length);
		ImageItem imgItem = new ImageItem("photo", buildImage,Item.LAYOUT_CENTER, "photo");
		System.gc();
		form.append(imgItem);
		FileBrowser.display.setCurrent(form);
		System.gc();
	}
	
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == goValidCommand) {
			FileConnection photoFc=null; 
			Date date=new Date();
			String ext=".jpg";
			// Only an encoding containing "png", in any case, gets .png; "default" and every other
			// encoding get .jpg.
			if (encoding.toLowerCase().indexOf("png") != -1) {
				ext=".png";
			}
			// The name takes month, day, hour, minute and second from the fixed Date.toString
			// layout, so saves in the same second collide; filelink is the same name without the
			// folder.
			String filename=FileBrowser.baseFolder+"/"+date.toString().substring(4, 7)+date.toString().substring(8, 10)+date.toString().substring(11, 13)+date.toString().substring(14, 16)+date.toString().substring(17, 19)+ext;
			String filelink=date.toString().substring(4, 7)+date.toString().substring(8, 10)+date.toString().substring(11, 13)+date.toString().substring(14, 16)+date.toString().substring(17, 19)+ext;
			System.out.println(filename);
			System.out.println(filelink);
			
			DataOutputStream dos = null;
			try{
				photoFc=(FileConnection) Connector.open(filename, Connector.READ_WRITE);
				// An existing file is not overwritten, but the link to it is still added.
				if(photoFc.exists()==false){
					photoFc.create();
					final int len = snapshotData.length;
					dos = photoFc.openDataOutputStream();
					dos.write(snapshotData, 0, len);
					dos.close();
				}
				// Cleared once the write step is done, so addImage below receives null.
				snapshotData=null;
				photoFc.close();
				System.gc();
				System.out.println("fin de la sauvegarde image");
			}catch(Exception er){
				System.out.println("pb sauv photo");
				// A photo that was not saved gets no link; the article is shown again.
				try {
					if (dos != null) {
						dos.close();
					}
					photoFc.close();
				} catch (Exception ex) {
				}
				FileBrowser.showBrowser(browser);
				return;
			}
			FileBrowser.knowledgeBase.addImage(snapshotData, filename, 0);
			System.out.println("on y est");
			System.out.println((this.insertPosition));
			// The entry is rewritten with a modification date from formatTimestamp, its title and
			// tags copied, and its text split at insertPosition: text "abc" with insertPosition 1
			// becomes "a [img[lien|" + filelink + "]]bc".
			Date time=new Date();
			String modificationDate=FileBrowser.formatTimestamp(time.toString());
			
			// Insert the image link into the entry text at the remembered position.
			FileBrowser.knowledgeBase.updateEntry(FileBrowser.knowledgeBase.getTitle(this.itemIndex),
					"Lenoir", modificationDate,
					FileBrowser.knowledgeBase.getText(this.itemIndex).substring(0, this.insertPosition)+" [img[lien|" + filelink + "]]" +
					FileBrowser.knowledgeBase.getText(this.itemIndex).substring(this.insertPosition),
					FileBrowser.knowledgeBase.getTags(this.itemIndex));	
			System.gc();
			// Shows the updated entry rather than returnScreen.
			browser.showEntry(this.itemIndex);	
		} else if (command == backValidCommand) {
			// The old player was already closed in capture; the viewfinder item is removed so
			// startPlayer appends only one.
			try{
				player=null;
				videoControl=null;
				
				cameraView.deleteAll();
				startPlayer();
			} catch (Exception ex) {
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + ex.toString());
				FileBrowser.showBrowser(browser);
			}

		}else if (command == stopCommand) {
			// Stop also drops any snapshot bytes before returning to the browser.
			try {
				player.close();
				player=null;
				videoControl=null;
				snapshotData=null;
				System.gc();
				FileBrowser.showBrowser(browser);
			} catch (Exception ex) {
				infoForm.deleteAll();
				infoForm.append("Error - Exception:\n" + ex.toString());
				FileBrowser.showBrowser(browser);
			}
		} else if (command == captureCommand) {
			capture();
		} else if (command == okCommand) {
			// Ok belongs to infoForm and returns to returnScreen rather than the browser.
			FileBrowser.display.setCurrent(returnScreen);
		}else if(command==List.SELECT_COMMAND || command==goCommand){
			// The shared index gives encoding the full token and the title only the text after
			// "=".
			encoding=encodingNames.getString(encodingValues.getSelectedIndex());
			encodingTitle=encodingValues.getString(encodingValues.getSelectedIndex());
			this.setTitle(encodingTitle);
			this.startPlayer();
			// Only a started viewfinder is shown; a failure has gone back to the browser.
			if (videoControl != null) {
				FileBrowser.display.setCurrent(cameraView);
			}
		}else if(command==backCommand){
			// Leaving the list starts no camera; only the references are cleared.
			player = null;
			videoControl=null;
			FileBrowser.showBrowser(browser);
		}
	}
}
