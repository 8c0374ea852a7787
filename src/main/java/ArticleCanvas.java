/*
 * Shows one knowledge-base article as a paged, linked page on a MIDP canvas, and handles its keys,
 * commands, media playback and full-image view. paint fetches the article's text, tags, title and
 * creation date from FileBrowser.knowledgeBase. It lays words, separators, backslash breaks and
 * bracket markup into off-screen images, then copies them to the screen, collecting link targets
 * in links in drawing order. paint records in nextPosition where the page stopped, and RIGHT
 * stores that in pageStarts at the next pageDepth. FIRE dials, toggles playback on playerThread,
 * toggles the image view or opens the linked article. Opening an article pushes an id and page
 * depth pair onto browser.history, which previous and delete pop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The canvas is its own command listener and player listener, and its run method is the body of
 * the playback thread started by startPlayback.
 */
final public class ArticleCanvas extends Canvas implements CommandListener, PlayerListener, Runnable {
	/**
	 * Shared state lives on this browser object: landscape, fullScreen, colours, searchActive,
	 * history, playerMode, the media player and the icons. Keys change the browser's copies, and
	 * paint reads them back.
	 */
	private FileBrowser browser;


	int paintCount;
	
	/**
	 * Thread running run() for media playback; stopPlayer joins it after stopping a started
	 * player.
	 */
	private Thread playerThread;
	// start offset of each displayed page
	int pageStarts[] = new int[100];
	/**
	 * LEFT and previous clamp it back to 1 when it drops below.
	 */
	int pageDepth = 1;// index of current page in page index
	/**
	 * Set as tokens are consumed, so after a paint it holds the text offset where the drawn page
	 * stopped; RIGHT turns it into the next page's start.
	 */
	int nextPosition;
	/**
	 * 0 until the first pan key in image mode reloads the full-size image from imageUrl; FIRE
	 * resets it to 0 when it opens an image.
	 */
	int scrollRequested =0;
	/**
	 * Refreshed from getWidth and getHeight at every paint and swapped with screenHeight in
	 * landscape, so layout runs on the rotated dimensions.
	 */
	private int screenWidth;
	private int screenHeight;
	// quelques coordonnees
	private int leftMargin = 1;
	// quelques trucs pour fenetre articles
	private int articleId;
	/**
	 * Horizontal pen position on the current row, measured from leftMargin.
	 */
	int column;
	/**
	 * Vertical offset of the current row; text is drawn bottom-anchored at lineHeight + topOffset
	 * + yPosition, so the row's baseline sits one line height below it.
	 */
	int yPosition;
	/**
	 * Right edge a whole word would reach, measured before drawing so that a word crossing
	 * screenWidth - 4 wraps as one unit.
	 */
	int wordEndX;
	/**
	 * Start and length of the word or markup span last scanned. Inside link markup tokenStart is
	 * reused as a character count within linkText.
	 */
	int tokenStart;
	int tokenLength;
	int pressCount;
	/**
	 * Links found so far on the page being painted; reset near the start of each layout.
	 */
	int linkCount;	
	/**
	 * Uppercase letters in the current word; reset after the word is classified, not when it
	 * starts.
	 */
	int upperCount;
	int digitCount;
	/**
	 * Index of the last link on the page, used by UP and DOWN to wrap the selection.
	 */
	int lastLink;
	/**
	 * Index into links of the highlighted link; links are numbered in drawing order, so DOWN moves
	 * through them down the page.
	 */
	int selectedLink=0;
	/**
	 * Text offset just after the highlighted link, or the page start when no link matches. It is
	 * passed as the insertion point to the new-article form, photo capture and recording save.
	 */
	int selectedOffset = 0;	
	// la chaine et son tableau de caractères
	private String articleText;
	/**
	 * Its initial array is replaced by articleText.toCharArray() at each paint.
	 */
	private char[] chars = new char[10000];
	private String title;
	/**
	 * Target text of the link markup being parsed.
	 */
	private String linkText;
	/**
	 * Name part of the selected media link's target, starting at its last '/', or the whole target
	 * for http. run passes it to openMedia.
	 */
	private String linkTarget;
	/**
	 * Target of the selected image link, recorded while it is drawn and loaded in full when FIRE
	 * opens it.
	 */
	private String imageUrl;
	/**
	 * Targets of the links on the current page: article titles, tel: numbers, media files, http
	 * addresses and image names. Its capacity is 100 entries.
	 */
	private String links[] = new String[100];
	/**
	 * Image shown in image mode; paint also loads the banner into it through loadImage.
	 */
	private Image fullImage;
	/**
	 * Graphics of the overflow image that holds columns beyond 240; it stays null when the page is
	 * 240 pixels wide or less.
	 */
	Graphics overflowGraphics;
	Graphics mainGraphics;

	/**
	 * 1 while a full image replaces the article; direction keys then pan instead of moving through
	 * links and pages.
	 */
	int imageMode=0;
	/**
	 * Pan offsets in pixels, changed by 30 per direction key and measured from the image centre
	 * when paint crops.
	 */
	int panX=0;
	int panY=0;
	int imageHeight;
	int imageWidth;
	/**
	 * Sprite transform chosen by the '+' or '-' of the selected image markup; TRANS_ROT270 makes
	 * FIRE rotate the image back.
	 */
	int imageRotation=0;
	/**
	 * Transform applied when the laid-out page is copied to the screen.
	 */
	int pageTransform=0;

	/**
	 * Position of the marquee text on the header's second row.
	 */
	int textX;
	int textY;
	// variables particulieres pour affichage marquee
	int lineHeight;
	/**
	 * Vertical offset added to every row's baseline; previous resets it to 0.
	 */
	private int topOffset = 0;
	/**
	 * Thumbnail being laid out; it is handed to pendingImage for drawing and then both are dropped
	 * to free memory.
	 */
	private Image miniImage;
	private Image pendingImage;
	/**
	 * Position of "ban " in the article tags, or -1. A banner replaces the title bar and ends the
	 * marquee thread's loop.
	 */
	int bannerIndex;

	/**
	 * Position of "pub " in the tags, or -1 when the article has no header text.
	 */
	int pubIndex = -1;
	String pubText = "";	
	/**
	 * First character of pubText shown in the marquee. The thread advances it every 200 ms and
	 * wraps it to 0 at the end of the text.
	 */
	int marqueeOffset = 0;
	/**
	 * Set to 1 before the marquee thread starts, so later paints do not start a second one; the
	 * thread sets it back to 0 when its loop ends.
	 */
	int marqueeRunning = 0;
	int useMediumFont = 0;

	/**
	 * Copy of browser.landscape; 1 lays the page out on swapped dimensions and rotates it onto the
	 * screen.
	 */
	int landscape=0;
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command nextCommand = new Command("next", Command.BACK, 3);
	private Command previousCommand = new Command("previous", Command.ITEM, 1);
	private Command endEditCommand = new Command("end edit", Command.ITEM, 1);
	private Command newArticleCommand = new Command("new art", Command.ITEM, 5);
	private Command deleteCommand = new Command("delete", Command.ITEM, 5);
	private Command editCommand = new Command("edit", Command.ITEM, 4);
	private Command mainCommand = new Command("main", Command.BACK, 2);
	private Command shotCommand = new Command("shot", Command.ITEM, 3);
	private Command recordCommand = new Command("record", Command.ITEM, 2);
	private Command saveCommand = new Command("save", Command.ITEM, 1);
	/**
	 * Added during layout only while the selected link's target ends in "amr", and removed again
	 * at the start of every paint.
	 */
	private Command deleteLinkCommand = new Command("del link", Command.ITEM, 1);
	

	/**
	 * Keys 1, 2 and 3 replace the plain, underlined and italic fonts with small, medium or large
	 * ones.
	 */
	private Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
			Font.SIZE_SMALL);
	private Font italicFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_ITALIC, Font.SIZE_SMALL);

	/**
	 * 1 draws the up icon, marking that earlier pages exist.
	 */
	int showPageNav = 0;

	/**
	 * Copy of browser.fullScreen. paint turns full-screen mode on when it is 0, and draws the
	 * title bar and runs the marquee only when it is not 0.
	 */
	int fullScreen = 1;

	/**
	 * With fromSearch set to 1, the next command returns to the search results; previous is
	 * offered only when browser.historySize exceeds 1.
	 */
	public ArticleCanvas(FileBrowser b,int fromSearch) {
		browser = b;
		// Page 1 starts at text offset 0.
		pageStarts[pageDepth] = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
	
		if (fromSearch == 1)
			addCommand(nextCommand);
		addCommand(newArticleCommand);
		addCommand(deleteCommand);
		addCommand(editCommand);
		removeCommand(deleteLinkCommand);
		if (FileBrowser.imageCaptureSupported == 1)
			addCommand(shotCommand);
		if (FileBrowser.audioCaptureSupported == 1)
			addCommand(recordCommand);
		if (browser.historySize ==1)
			removeCommand(previousCommand);
		if (browser.historySize >1)
			addCommand(previousCommand);

		setCommandListener(this);

	}

	/**
	 * Used by paint to tell a labelled link from a plain double-bracket title: the returned
	 * character is '|' when a '|' comes before any ']', '[' or backslash. Example: from "ab|c]" it
	 * records tokenStart i and tokenLength 2 and returns '|'. At the end of the text it returns
	 * the last character read.
	 */
	private char scanToken(char[] chars, int i) {
		tokenStart = i;
		tokenLength = 0;
		char c = chars[i];
		upperCount = 0;
		digitCount = 0;
		// The bound is tested after chars[i] is read, so the caller must pass an index inside the
		// text.
		while ((c != '|') && (c != ']') && (c != '[') && (c != '\\')
				&& (i < articleText.length())) {
			tokenLength++;
			i++;
			if (i < articleText.length()) {
				c = chars[i];
			}
		}

		return c;
	}

	/**
	 * Tells paint whether a '[' starts a closed group. The count starts at 1; a '[' while the
	 * count is 1 drops it to 0, and each ']' adds 1, so the scan stops at 2. Example: for
	 * "[[abc]]" called just after the first '[', the second '[' makes 0, and the two ']' make 1
	 * and then 2, so 2 is returned. "[m|x]" reaches 2 with a single ']'. An unclosed "[abc"
	 * returns 1.
	 */
	private int skipBracketGroup(char[] chars, int i) {
		int bracketCount = 1;
		if (i < articleText.length()) {
			char c = chars[i];
			while ((bracketCount != 2) && (i < articleText.length())) {
				if ((c == '[') && (bracketCount == 1))
					bracketCount--;
				if (c == ']')
					bracketCount++;
				i++;
				if (i < articleText.length())
					c = chars[i];
			}
		}
		// Only a result of exactly 2 lets paint treat the bracket as markup.
		return bracketCount;

	}

	// draws a character, spilling over into the second image beyond 240 pixels
	private void drawCharAt(char c, int x, int y, int anchor) {
		// A character straddling x = 240 is drawn in both images: at x in the main one, where it
		// is clipped, and at x - 240 in the overflow one. Example: at x = 236 with a width of 6,
		// the main image gets it at 236 and the overflow image at -4, so each shows its part.
		if (((x + mainGraphics.getFont().charWidth(c)) > 240) && (x <= 240) && (overflowGraphics !=null)) {
			// Only mainGraphics has its font and colour set by paint, so they are copied to the
			// overflow graphics before each overflow draw.
			overflowGraphics.setFont(mainGraphics.getFont());
			overflowGraphics.setColor(mainGraphics.getColor());
			overflowGraphics.drawChar(c, x-240, y, anchor);			
			mainGraphics.drawChar(c, x, y, anchor);
		} else if ((x + mainGraphics.getFont().charWidth(c)) <= 240) {
			mainGraphics.drawChar(c, x, y, anchor);			
		} else {
			// Past 240 with no overflow image, the character is not drawn.
			if (overflowGraphics !=null){
			overflowGraphics.setFont(mainGraphics.getFont());
			overflowGraphics.setColor(mainGraphics.getColor());
			overflowGraphics.drawChar(c, x - 240, y, anchor);
			}
		}
	}

	/**
	 * Decides which characters extend a word. Space, '[', backslash, ',', ';', '.' and ':' end it.
	 * Letters, digits, '@' and any character narrower than 9 pixels in the current font continue
	 * it. Wider symbols are not word characters, and paint skips them with a space's width.
	 */
	private boolean isWordChar(char c) {
		if ((c == ' ') || (c == '[') || (c == '\\') || (c == ',')
				|| (c == ';') || (c == '.') || (c == ':'))
			return false;
		if ((c == '@')
				|| (Character.isDigit(c)) || (Character.isUpperCase(c))
				|| (Character.isLowerCase(c))
				|| (mainGraphics.getFont().charWidth(c) < 9))
		
			return true;
		else
			return false;
	}

	/**
	 * paint has two paths. In image mode it draws fullImage, cropped by the pan offsets when the
	 * image is larger than the screen. Otherwise it lays out the article into off-screen images
	 * and copies them to g. The command listener is removed while painting and restored at the end
	 * only outside image mode, so commands given during layout are ignored.
	 */
	protected final void paint(Graphics g) {
		System.gc();
		// Reread from the browser on every paint, because keys change the browser's copies.
		landscape = browser.landscape;

		fullScreen = browser.fullScreen;
		// fullScreen 0 selects full-screen mode; any other value keeps the command bar.
		if (fullScreen == 0) {
			setFullScreenMode(true);
		} else
			setFullScreenMode(false);
		screenWidth = getWidth();
		screenHeight = getHeight();

		int imageBottom = 0;
		paintCount++;
		// Removed here and re-added during layout only when the selected link is an amr target.
		removeCommand(deleteLinkCommand);
		setCommandListener(null);
		if (imageMode == 1) {
			if (landscape == 0) {
				// Panning applies only when the image is both wider and taller than the screen and
				// an offset is set. Offsets count from the image centre and are clamped so the
				// crop window stays inside the image. Example: for 480×640 on 240×320, panX is
				// held between -239 and -1, so the window's left edge stays between 1 and 239.
				if (((panX != 0) || (panY != 0)) && (fullImage.getWidth() > getWidth())
						&& (fullImage.getHeight() > getHeight())) {

					if ((panX + getWidth()) >= (fullImage.getWidth() / 2)) {
						panX = (fullImage.getWidth() / 2) - getWidth() - 1;
					}
					if (panX <= (-fullImage.getWidth() / 2))
						panX = (-fullImage.getWidth() / 2) + 1;

					if ((panY + getHeight()) >= (fullImage.getHeight() / 2)) {
						panY = (fullImage.getHeight() / 2) - getHeight() - 1;
					}
					if (panY <= (-fullImage.getHeight() / 2))
						panY = (-fullImage.getHeight() / 2) + 1;

					// The crop window is screen-sized and drawn anchored at the bottom-left corner
					// of the screen.
					g.drawImage(Image.createImage(fullImage, (fullImage
							.getWidth() / 2)
							+ panX, (fullImage.getHeight() / 2) + panY,
							getWidth(), getHeight(), Sprite.TRANS_NONE), 0, getHeight(),
							Graphics.BOTTOM | Graphics.LEFT);

				}

				else {
					// A small or unpanned image is drawn whole from the bottom-left corner.
					g.drawImage(fullImage, 0, getHeight(), Graphics.BOTTOM
							| Graphics.LEFT);

				}

			} else
				g.drawImage(fullImage, 0, getHeight(),
						Graphics.BOTTOM | Graphics.LEFT);

		} else {

			// In landscape the page is laid out on swapped dimensions. It is then rotated when
			// copied to the screen; Sprite.TRANS_ROT90 turns it a quarter.
			if (landscape == 1) {
				// screenWidth and screenHeight are swapped here and restored from getWidth and
				// getHeight at the next paint.
				int a = screenWidth;
				screenWidth = screenHeight;
				screenHeight = a;
				pageTransform=Sprite.TRANS_ROT90;
			}
			else
				pageTransform=Sprite.TRANS_NONE;
			// The previous page's graphics are released before new images are allocated, to lower
			// peak memory.
			mainGraphics = null;
			overflowGraphics = null;
			System.gc();
			Image overflowImage = null;
			Image pageImage = null;
			// A page wider than 240 pixels is split into a 240-wide image and an overflow image
			// for the rest, and drawCharAt spreads characters across both. Example: width 320
			// gives 240 + 80.
			if (screenWidth > 240) {
				pageImage = Image.createImage(240, screenHeight);
				overflowImage = Image.createImage(screenWidth - 240, screenHeight);
				overflowGraphics = overflowImage.getGraphics();
			} else
				pageImage = Image.createImage(screenWidth, screenHeight);

			mainGraphics = pageImage.getGraphics();
			// color1 and color2 are parsed as decimal integers, so they must hold decimal numbers.
			mainGraphics.setColor(Integer.parseInt(browser.color1));
			if (useMediumFont == 1)
				mainGraphics.setFont(mediumFont);
			else
				mainGraphics.setFont(bodyFont);

			// Leftover thumbnail from an earlier paint is dropped.
			miniImage = null;
			String articleTags="";
			// extraction du contenu de l'index dans la cache
			
			articleTags = FileBrowser.knowledgeBase.getTags(articleId);
			if (browser.searchActive ==1) {
				// In style mode the cache builds the text starting at the page offset. With a
				// "base" tag the returned text already begins there, and the offset stays stored
				// for the next paint.
				articleText = FileBrowser.knowledgeBase.parseStyle(articleId, pageStarts[pageDepth] );
			}
				
			else
				articleText = FileBrowser.knowledgeBase.buildDisplayText(articleId);

			int length = articleText.length();
			title = FileBrowser.knowledgeBase.getTitle(articleId);
			// Creation stamp; its first eight characters are reordered below for display.
			String modify = FileBrowser.knowledgeBase.getCreated(articleId);
		
			linkCount = 0;
			tokenLength = 0;
			upperCount = 0;
			digitCount = 0;
		
			// All scanning below indexes this array, with articleText.length() as the bound.
			chars = articleText.toCharArray();
			column = 0;
			yPosition = 0;
			wordEndX = 0;
			// Measured with the font set just above; inside the loop the font switches to
			// bodyFont.
			lineHeight = mainGraphics.getFont().getHeight();
			
			// The header text lies between the first '[' and the first ']' after "pub ". Example:
			// tags "pub [Hello] ban [x.png]" give pubText "Hello" and banner name "x.png".
			pubIndex= articleTags.indexOf("pub ");
			bannerIndex=-1;
			if (pubIndex != -1){
				pubText =articleTags.substring((articleTags.indexOf("[",pubIndex))+1,(articleTags.indexOf("]",pubIndex)));
				// A header shorter than the last one scrolls again from its start.
				if (marqueeOffset > pubText.length())
					marqueeOffset = 0;
				System.out.println(pubText);	
				// Since linkCount was just reset, the header takes link index 0 when it names an
				// article. It takes another slot when it looks like a tel:, http, amr or mp3
				// target, so text links on the page can start at index 1 or 2.
				boolean isTitle = (FileBrowser.knowledgeBase.indexOfTitle(pubText) != 0);
				if (isTitle ==true) {
					links[linkCount] = pubText;
					linkCount++;
				}
				if (pubText.startsWith("tel:") || pubText.startsWith("http") || pubText.endsWith("amr") || pubText.endsWith("mp3")) {
					links[linkCount] = pubText;
					linkCount++;
				}				
				// A banner is looked up only when a pub tag exists. It is scaled to the page width
				// and 2 × (lineHeight − 1) pixels high, drawn at the top, and two rows are
				// reserved.
				bannerIndex=articleTags.indexOf("ban ");
				if (bannerIndex != -1) {
					String bannerName=articleTags.substring((articleTags.indexOf("[",bannerIndex))+1,(articleTags.indexOf("]",bannerIndex)));
				  loadImage(bannerName);
				  System.out.println(bannerName);
				  mainGraphics.drawImage(scaleImage(fullImage,screenWidth,2*(lineHeight-1)), 0, 2*(lineHeight-1), Graphics.BOTTOM | Graphics.LEFT);
				 yPosition=yPosition+(2*lineHeight);				
				}
			}
			
			// Characters 6–7, 4–5 and 0–3 become day/month/year order; for example "12345678"
			// shows as "78/56/1234". The stamp needs at least eight characters.
			modify = modify.substring(6, 8) + "/" + modify.substring(4, 6)
					+ "/" + modify.substring(0, 4);
			tokenStart = 0;

			// The coloured title bar is drawn only outside full-screen mode and without a banner.
			if (fullScreen != 0 && bannerIndex == -1) {
				
				mainGraphics.setColor(Integer.parseInt(browser.color2));
				mainGraphics.fillRoundRect(0, 0, screenWidth, 2 * (lineHeight - 1), 7, 7);
				mainGraphics.setColor(0xffffff);
				mainGraphics.setColor(Integer.parseInt(browser.color1));
				mainGraphics.setColor(0x0000ff - 155);
				// affichage du titre
				mainGraphics.setColor(0xffffff);
				mainGraphics.drawString("article: " + title, leftMargin + 3, yPosition
						+ lineHeight, Graphics.BOTTOM | Graphics.LEFT);
				yPosition = yPosition + lineHeight;
				textX=leftMargin;
				textY=yPosition + lineHeight;
				// With a pub header, the second row shows pubText from marqueeOffset. On the first
				// paint the thread has not started yet, so that row stays empty until its first
				// repaint. Without a header, the row shows the reformatted creation date.
				if (pubIndex != -1 && bannerIndex == -1) {
					textX=leftMargin + 3;
					textY=yPosition + lineHeight;
										
					if ((marqueeRunning == 1) && (mainGraphics != null))
					{
						mainGraphics.drawString(pubText.substring(marqueeOffset, pubText.length()),
								textX, textY, Graphics.BOTTOM | Graphics.LEFT);						
					}	
				}else if (bannerIndex == -1)
				mainGraphics.drawString("modify: " + modify, leftMargin + 3, yPosition
						+ lineHeight, Graphics.BOTTOM | Graphics.LEFT);	
				yPosition = yPosition + lineHeight;
			}
			// Colour used for ordinary text.
			mainGraphics.setColor(0x0000ff - 155);

			// on démarre le thread si nécessaire, déclenchement de la
			// marquisation
			if (marqueeRunning == 0) {
				marqueeRunning = 1;
				new Thread() {
					public void run() {
						// The loop reads fields that later paints and keys rewrite, so dropping
						// the pub tag, adding a banner or leaving the non-full-screen state ends
						// it. It repaints only the header strip, and in landscape it asks for a
						// different rectangle because the page is rotated.
						while (((pubIndex != -1) && (fullScreen == 1)) && (bannerIndex == -1)){
							// on incrémente la position du curseur
							marqueeOffset++;
							// on revient à 0 après une boucle complète
							if (marqueeOffset >= pubText.length()) {
								marqueeOffset = 0;
							}
						
							try {
								// on temporise (pause à chaque caractère)
									sleep(200);

							} catch (final Exception e) {
								System.out.println("pb thread");
							}
							// on redemande le réaffichage de l'écran
							if (landscape ==0)
								repaint(0, 0, screenWidth, 2 * (lineHeight - 1));
							else
								repaint(screenHeight-2 * (lineHeight - 1), 0, screenHeight, screenWidth);
							
						}
						// Cleared so that a later paint can start a new thread.
						marqueeRunning = 0;
					}

				}.start();
			}

			int i;

			// Page 1 always starts at offset 0, whatever is stored, and so does a "base" text
			// from parseStyle.
			if ((pageDepth>1) && ((browser.searchActive != 1) || (articleTags.indexOf("base") == -1)))
				i = pageStarts[pageDepth];
			else 
				i = 0;
			// With no link selected on this page, the insertion point is the page start.
			selectedOffset = i;
			// the position only advances where a token is consumed
			while ((i < articleText.length())
					&& (lineHeight+topOffset + yPosition < (screenHeight))) {
				// Reset for every character, because link words change the font and colour.
				mainGraphics.setFont(bodyFont);
				char c = chars[i];
				// The whole word is scanned and measured before anything is drawn, so the wrap
				// decision covers the full word.
				if (isWordChar(c)) {
					tokenStart = i;
					tokenLength = 0;

					digitCount = 0;
					wordEndX = leftMargin + column;
					while ((isWordChar(c))
							&& (i < (articleText.length()))) {
						tokenLength++;
						wordEndX = wordEndX
								+ mainGraphics.getFont().charWidth(c);
						if (Character.isUpperCase(c))
							upperCount++;
						if (Character.isDigit(c))
							digitCount++;

						i++;
						if (i < articleText.length())
							c = chars[i];
					}
					// Words with exactly two uppercase letters and all other words, handled at the
					// branch further down, are each looked up as article titles once. indexOfTitle
					// returning 0 is treated as no such article. A match is underlined and becomes
					// a link, and it is drawn red when its index equals selectedLink.
					if (upperCount == 2) {
						boolean isTitle = FileBrowser.knowledgeBase
								.indexOfTitle(new String(chars, tokenStart,
										tokenLength)) != 0;
						if (isTitle) {
							mainGraphics.setFont(underlinedFont);

							if ((linkCount == selectedLink)) {
								selectedOffset = i;
								mainGraphics.setColor(0xff0000);
							} else
								mainGraphics.setColor(0x0000ff - 155);
							links[linkCount] = new String(chars, tokenStart,
									tokenLength);

							linkCount++;

						}
					}

					// A word made only of more than 9 digits becomes a tel: link. It is underlined
					// when it is also a title and italic otherwise. Example: "0123456789" gives
					// "tel:0123456789".
					if ((digitCount > 9) && (digitCount == tokenLength)) {
						boolean isTitle = FileBrowser.knowledgeBase
								.indexOfTitle(new String(chars, tokenStart,
										tokenLength)) != 0;
						if (isTitle) {
							mainGraphics.setFont(underlinedFont);

							if ((linkCount == selectedLink)) {
								selectedOffset = i;
								mainGraphics.setColor(0xff0000);
							} else
								mainGraphics.setColor(0x0000ff - 155);
							links[linkCount] = "tel:"
									+ new String(chars, tokenStart, tokenLength);
							linkCount++;
						}
						if (!isTitle) {
							mainGraphics.setFont(italicFont);

							if ((linkCount == selectedLink)) {
								selectedOffset = i;
								mainGraphics.setColor(0xff0000);
							} else
								mainGraphics.setColor(0x0000ff - 155);

							links[linkCount] = "tel:"
									+ new String(chars, tokenStart, tokenLength);
							linkCount++;
						}
					}

					if (upperCount != 2) {
						boolean isTitle = FileBrowser.knowledgeBase
								.indexOfTitle(new String(chars, tokenStart,
										tokenLength)) != 0;
						if (isTitle) {

							mainGraphics.setFont(underlinedFont);

							if ((linkCount == selectedLink)) {
								selectedOffset = i;
								mainGraphics.setColor(0xff0000);
							} else
								mainGraphics.setColor(0x0000ff - 155);
							links[linkCount] = new String(chars, tokenStart,
									tokenLength);
							linkCount++;
						}
					}

					// Reset here, after classification, because the reset at the word's start
					// leaves it alone.
					upperCount = 0;

					// A word whose measured end passes screenWidth − 4 moves whole to a new row
					// before drawing.
					if (wordEndX > (screenWidth - 4)) {
						column = 0;
						yPosition = yPosition + lineHeight;
					}
					// Words are drawn character by character so that drawCharAt can split them at
					// x = 240.
					if (yPosition < (screenHeight - lineHeight)) {
						for (int j = 0; j < tokenLength; j++) {
							char nchar = chars[tokenStart + j];
							drawCharAt(nchar, leftMargin + column, lineHeight+topOffset + yPosition,
									Graphics.BOTTOM | Graphics.LEFT);
							column = column + mainGraphics.getFont().charWidth(nchar);
						}
						tokenLength = 0;
						mainGraphics.setColor(0x0000ff - 155);
						mainGraphics.setFont(bodyFont);
						// The page so far ends after this word.
						nextPosition = i;
						continue;
					}
					// the word does not fit: the next page starts with it
					nextPosition = tokenStart;
					continue;
				}
				// A backslash forces a new row and consumes two characters: itself and the one
				// after it.
				if (c == '\\') {
					column = 0;
					yPosition = yPosition + lineHeight;
					i = i + 2;
					nextPosition = i;
				}

				// Symbols 9 or more pixels wide that are not letters are not drawn; they advance
				// the pen by the width of a space.
				if ((c != '\\') && (c != '[') && (mainGraphics.getFont().charWidth(c) >= 9)
						&& (!Character.isUpperCase(c))
						&& (!Character.isLowerCase(c))) {
					nextPosition = i + 1;
					i++;
					column = column + mainGraphics.getFont().charWidth(' ');
				}

				// Separators are drawn one at a time and may wrap the row after them.
				if ((c == ' ') || (c == ',') || (c == ';') || (c == '.')
						|| (c == ':')) {
					nextPosition = i + 1;
					drawCharAt(c, leftMargin + column, lineHeight+topOffset
							+ yPosition, Graphics.BOTTOM | Graphics.LEFT);
					column = column + mainGraphics.getFont().charWidth(c);
					i++;
					if ((leftMargin + column) > (screenWidth - 4)) {
						column = 0;
						yPosition = yPosition + lineHeight;
					}
				}

				// Once the row is past the last one, the next page starts at the current offset.
				if (yPosition > (screenHeight - lineHeight)) {
					nextPosition = i;
				}
				// Bracket markup is parsed only when skipBracketGroup sees it close.
				if ((c == '[')
						&& (skipBracketGroup(chars, i + 1) == 2)){
					// pointer keeps the '[' position so that an image that does not fit can start
					// the next page. A closed group that matches none of the forms below only
					// loses its '[', since i has already moved past it, and its content is laid
					// out as ordinary text.
					int pointer=i;
					i++;
					// A second '[' means double-bracket markup; an 'm' or an 'i' means the
					// single-bracket media or image forms further down.
					char markupChar = chars[i];
					if (markupChar == '['){
						// A '|' before any ']' means a labelled link of the form [[label|target]].
						if (scanToken(chars, i+1) == '|'){
							// [[label|target]]
							i++;
							markupChar=chars[i];
							String linkLabel="";
							int labelStart = i;
							tokenLength = 0;
							while (markupChar !='|')
							{
								linkLabel = linkLabel + chars[i];
								tokenLength++;
								i++;
								markupChar=chars[i];
							}
							i++;
							markupChar=chars[i];
							linkText = "";
							int nameStart=0;
							tokenStart = 0;
							// The target is read up to ']' or '|', and nameStart marks the last
							// '/' in it. Example: "dir/a.mp3" gives nameStart 3 and tokenStart 9,
							// so the displayed name is "/a.mp3".
							while ((markupChar != ']')&&(markupChar !='|')) {
								linkText = linkText + chars[i];
								i++;
								tokenStart++;
								markupChar = chars[i];
								if (markupChar=='/')
									nameStart=tokenStart;
							}

							mainGraphics.setFont(italicFont);
							// For the selected link, the insertion point moves past "]]". An amr
							// target offers the delete-link command, and linkTarget keeps the name
							// part of the target, or the whole target for http.
							if (linkCount == selectedLink) {
								selectedOffset = i + 2;
								mainGraphics.setColor(0xff0000);
								if (linkText.endsWith("amr"))
									addCommand(deleteLinkCommand);
								else
									removeCommand(deleteLinkCommand);
								if (linkText.startsWith("http"))
									nameStart=0;
								linkTarget = linkText.substring(nameStart,tokenStart);
							}
							else
								mainGraphics.setColor(0x0000ff - 155);

							links[linkCount] = linkText;
							linkCount++;
							// The label "lien" puts the link on its own row. A 14-pixel icon is
							// chosen by target type, and the file name is shown, or the label for
							// other targets. Any other label is drawn inline in its place.
							if (linkLabel.equals("lien")){
								yPosition = yPosition + lineHeight;
								column = 0;
								if (linkText.endsWith("mp3")||linkText.endsWith("wav")){
									mainGraphics.drawImage(browser.noteIcon,leftMargin +column,lineHeight+topOffset+
											yPosition,Graphics.BOTTOM | Graphics.LEFT);
									column=column+14;
								}
								if (linkText.startsWith("http")){
									mainGraphics.drawImage(browser.globeIcon,leftMargin +column,lineHeight+topOffset+
											yPosition,Graphics.BOTTOM | Graphics.LEFT);
									column=column+14;
								}

								if (linkText.endsWith("amr")){
									mainGraphics.drawImage(browser.bubbleIcon,leftMargin +column,lineHeight+topOffset+
											yPosition,Graphics.BOTTOM | Graphics.LEFT);
									column=column+14;
								}
								if (linkText.endsWith("3gp")||linkText.endsWith("gif")||linkText.endsWith("mpg")){
									mainGraphics.drawImage(browser.cameraIcon,leftMargin +column,lineHeight+topOffset+
											yPosition,Graphics.BOTTOM | Graphics.LEFT);
									column=column+14;
								}
								if (!linkText.startsWith("http")&&!linkText.endsWith("mp3")&&!linkText.endsWith("wav")
										&&!linkText.endsWith("amr")&&!linkText.endsWith("3gp")&&!linkText.endsWith("mpg")&&!linkText.endsWith("gif")){
									mainGraphics.drawString(linkLabel,
											leftMargin+column, lineHeight+topOffset+yPosition, Graphics.BOTTOM
											| Graphics.LEFT);
								}
								else{
									mainGraphics.drawString(linkText.substring(nameStart,tokenStart),
											leftMargin+column, lineHeight+topOffset+yPosition, Graphics.BOTTOM
											| Graphics.LEFT);
								}

								mainGraphics.setFont(bodyFont);
								mainGraphics.setColor(0x0000ff - 155);
								// After the target loop, i sits on the first ']', so adding 2
								// steps past "]]".
								i = i + 2;
								column = 0;
								yPosition = yPosition + lineHeight;
							}
							else {
								// The label characters are redrawn from their saved start,
								// wrapping when they pass screenWidth − 4.
								int lineCount =0;
								tokenStart = labelStart;
								while (lineCount < tokenLength) {
									char nchar = chars[tokenStart+lineCount];
									drawCharAt(nchar, leftMargin+column, lineHeight+topOffset
											+ yPosition, Graphics.BOTTOM | Graphics.LEFT);
									column = column + mainGraphics.getFont().charWidth(nchar);
									lineCount++;
									if ((leftMargin + column) > (screenWidth - 4)) {
										column = 0;
										yPosition = yPosition + lineHeight;
									}
								}

								tokenLength = 0;
								mainGraphics.setColor(0x0000ff - 155);
								mainGraphics.setFont(bodyFont);
								i=i+2;
								nextPosition = i;
							}
						} else {
							// [[title]] drawn inside a box
							tokenStart = i + 1;
							tokenLength = 0;
							i++;
							markupChar = chars[i];
							// The title ends at ']', at a backslash or at the end of the text.
							while ((markupChar != ']') && (markupChar != '\\')
									&& (i < articleText.length())) {
								tokenLength++;
								i++;
								if (i < articleText.length()) {
									markupChar = chars[i];
								}
							}

							// A title that exists becomes an underlined link. An unknown one still
							// becomes an italic link; FIRE on it opens the new-article form.
							boolean isTitle = FileBrowser.knowledgeBase.indexOfTitle(new String(chars,
									tokenStart, tokenLength)) != 0;
							upperCount = 0;
							int lineCount = 0;
							// Steps past "]]" so the next loop pass continues after the group.
							i = i + 2;
							// save x and y to draw a box around[]
							int x0 = leftMargin + column;
							int y0 = lineHeight+topOffset+yPosition;
							if (isTitle) {
								mainGraphics.setFont(underlinedFont);

								if ((linkCount == selectedLink)) {
									selectedOffset = i;
									mainGraphics.setColor(0xff0000);
								} else
									mainGraphics.setColor(0x0000ff - 155);
								links[linkCount] = new String(chars, tokenStart,
										tokenLength);

								linkCount++;

							}

							if (!isTitle) {
								mainGraphics.setFont(italicFont);

								if ((linkCount == selectedLink)) {
									selectedOffset = i;
									mainGraphics.setColor(0xff0000);
								} else
									mainGraphics.setColor(0x0000ff - 155);

								links[linkCount] = new String(chars, tokenStart,
										tokenLength);
								linkCount++;
							}
							int stringStart=tokenStart;

							// draw lines, and a box if necessary
							while (lineCount < tokenLength) {

								char nchar = chars[tokenStart + lineCount];
								drawCharAt(nchar, leftMargin + column, lineHeight+topOffset
										+ yPosition, Graphics.BOTTOM | Graphics.LEFT);
								column = column + mainGraphics.getFont().charWidth(nchar);
								lineCount++;

								// At each wrap, the finished row's rounded box is filled over the
								// characters just drawn, and that row's text is drawn again on top
								// as one string. stringStart then moves to the next row's first
								// character.
								if ((leftMargin + column) > (screenWidth - 4)) {
									mainGraphics.setColor(200, 253, 200);
									int x1 = leftMargin + column;
									int y1 = lineHeight+topOffset + yPosition;

									mainGraphics.fillRoundRect(x0, y0 - lineHeight, x1 - x0, y1 - y0
											+ lineHeight - 2, 5, 5);
									if (isTitle) {
										mainGraphics.setFont(underlinedFont);

										// linkCount − 1 because the link was counted before
										// drawing.
										if ((linkCount - 1 == selectedLink))
											mainGraphics.setColor(0xff0000);
										else
											mainGraphics.setColor(0x0000ff - 155);
									}

									if (!isTitle) {
										mainGraphics.setFont(italicFont);

										if ((linkCount - 1 == selectedLink))
											mainGraphics.setColor(0xff0000);
										else
											mainGraphics.setColor(0x0000ff - 155);
									}

									// Draws the row's text, from stringStart to the current
									// character, at the row's saved origin.
									mainGraphics.drawString(new String(chars,stringStart,tokenStart+lineCount-stringStart), x0,
											y0, Graphics.BOTTOM
													| Graphics.LEFT);	
									stringStart=tokenStart + lineCount;

									mainGraphics.setColor(0x0000ff - 155);							

									column = 0;
									yPosition = yPosition + lineHeight;
									x0 = leftMargin + column;
									y0 = lineHeight+topOffset + yPosition;
								}
							}
							// The last row's box and text are drawn the same way after the loop.
							mainGraphics.setColor(200, 253, 200);

							int x1 =leftMargin + column;
							int y1 = lineHeight+topOffset + yPosition;

							mainGraphics.fillRoundRect(x0, y0 - lineHeight, x1 - x0, y1 - y0
									+ lineHeight - 2, 5, 5);
							if (isTitle) {
								mainGraphics.setFont(underlinedFont);
								if ((linkCount - 1 == selectedLink))
									mainGraphics.setColor(0xff0000);
								else
									mainGraphics.setColor(0x0000ff - 155);
							}

							if (!isTitle) {
								mainGraphics.setFont(italicFont);
								if (linkCount - 1 == selectedLink) {
									mainGraphics.setColor(0xff0000);
								} else
									mainGraphics.setColor(0x0000ff - 155);
							}

							mainGraphics.drawString(new String(chars,stringStart,tokenLength+tokenStart-stringStart) , x0,
									y0, Graphics.BOTTOM
											| Graphics.LEFT);
							mainGraphics.setColor(0x0000ff - 155);

							// Wraps when the title ended at the right margin.
							if ((leftMargin + column) > (screenWidth - 4)) {
								column = 0;
								yPosition = yPosition + lineHeight;
							}
							tokenLength = 0;
							mainGraphics.setFont(bodyFont);
							nextPosition = i;
						}
					}

					// Media markup: three characters are skipped, then everything up to '|', and
					// the rest up to ']' is the target. Without a '|' before the ']' it is not
					// media markup.
					int bar = articleText.indexOf('|', i + 3);
					// Example: for "[mxx|dir/a.amr]", i is on the 'm'. Adding 3 reaches the '|',
					// and the target "dir/a.amr" is read up to the ']'.
					if (((markupChar == '[')||(markupChar == 'm')) && (bar != -1) && (bar < articleText.indexOf(']', i))) {
						// media link: skip up to '|' and read the target
						i=i+3;
						char barChar = chars[i];
						while (barChar != '|') {
							i++;
							barChar = chars[i];
						}
						i = i + 1;
						char targetChar = chars[i];
						linkText = "";
						int nameStart=0;
						tokenStart = 0;
						// nameStart tracks the last '/' in the target the same way as in labelled
						// links.
						while (targetChar != ']') {
							linkText = linkText + chars[i];
							i++;
							tokenStart++;
							targetChar = chars[i];
							if (targetChar=='/')
								nameStart=tokenStart;
						}

						mainGraphics.setFont(italicFont);
						if (linkCount == selectedLink) {
							// For the selected media link, the insertion point is just past the
							// markup, and linkTarget holds the displayed name for openMedia.
							selectedOffset = i + 2;
							mainGraphics.setColor(0xff0000);
							if (linkText.startsWith("http"))
								nameStart=0;
							linkTarget = linkText.substring(nameStart,tokenStart);
						}
						else
							mainGraphics.setColor(0x0000ff - 155);

						links[linkCount] = linkText;
						linkCount++;
						yPosition = yPosition + lineHeight;
						column = 0;
						// The entry gets its own row. http and audio targets share the note icon,
						// and each icon shifts the name right by 14 pixels.
						if (linkText.endsWith("mp3")||linkText.endsWith("wav")||linkText.startsWith("http")){
							mainGraphics.drawImage(browser.noteIcon,leftMargin +column,lineHeight+topOffset+
									yPosition,Graphics.BOTTOM | Graphics.LEFT);
							column=column+14;
						}
						if (linkText.endsWith("amr")){
							mainGraphics.drawImage(browser.bubbleIcon,leftMargin +column,lineHeight+topOffset+
									yPosition,Graphics.BOTTOM | Graphics.LEFT);
							column=column+14;
						}
						if (linkText.endsWith("3gp")||linkText.endsWith("gif")||linkText.endsWith("mpg")){
							mainGraphics.drawImage(browser.cameraIcon,leftMargin +column,lineHeight+topOffset+
									yPosition,Graphics.BOTTOM | Graphics.LEFT);
							column=column+14;
						}
						mainGraphics.drawString(linkText.substring(nameStart,tokenStart),
								leftMargin+column, lineHeight+topOffset+yPosition, Graphics.BOTTOM
								| Graphics.LEFT);
						mainGraphics.setFont(bodyFont);
						mainGraphics.setColor(0x0000ff - 155);
						i = i + 2;
						column = 0;
						yPosition = yPosition + lineHeight;
					}
					else if ((markupChar == 'i') && (articleText.indexOf(']', i) >= i + 4)){
						// image: '+' or '-' after the tag selects the rotation. The name starts
						// four characters on, so a shorter group is no image markup.
						char rotationChar = chars[i+1];
						int thumbRotation;
						if (rotationChar =='+')
							thumbRotation=Sprite.TRANS_ROT90;
						else if (rotationChar =='-')
							thumbRotation=Sprite.TRANS_ROT270;
						else
							thumbRotation=Sprite.TRANS_NONE;
						i=i+4;
						char nextChar = chars[i];

						linkText = "";
						// The name runs up to '|' or ']'. When a '|' comes first, the text after
						// it up to ']' replaces the name, so "[i…name|target]" loads target.
						while ((nextChar != '|') && (nextChar != ']')) {
							linkText = linkText + chars[i];
							i++;
							nextChar = chars[i];
						}
						if (nextChar !=']'){
							i++;
							char targetChar = chars[i];
							linkText = "";
							while (targetChar != ']') {
								linkText = linkText + chars[i];
								i++;
								targetChar = chars[i];
							}
						}
						try{
							// Loading failures are caught below and leave a zero-sized thumbnail.
							miniImage = FileBrowser.knowledgeBase.loadImage(linkText,thumbRotation);
							imageHeight = miniImage.getHeight();
							imageWidth = miniImage.getWidth();

						}catch(Exception ex){
							Alert al=new Alert("Error!", "Can not access file " , null, AlertType.ERROR);
							al.setTimeout(Alert.FOREVER);
							// Without an image the thumbnail takes no room and is not drawn.
							imageHeight = 0;
							imageWidth = 0;
						}
						// Both branches reserve the thumbnail's height, and imageBottom is where
						// the image would end on the page.
						if (imageHeight >= imageWidth) {
							yPosition = yPosition + imageHeight;
							imageBottom = lineHeight+topOffset + yPosition;
						}
						if (imageHeight < imageWidth) {
							yPosition = yPosition + imageHeight;
							imageBottom = lineHeight+topOffset + yPosition;
						}
						// A thumbnail that fits is drawn horizontally centred, one row lower, and
						// registered as a link. One that does not fit is not registered and is
						// deferred to the next page.
						if (imageBottom < screenHeight){
							pendingImage=miniImage;
							miniImage=null;
							System.gc();

							yPosition = yPosition + lineHeight;
							if ((imageHeight < imageWidth)&&(pendingImage == null))
								System.out.println("pb miniimage");
							if (pendingImage != null)
								mainGraphics.drawImage(pendingImage,
										(screenWidth / 2),
										topOffset + yPosition, Graphics.BOTTOM
												| Graphics.HCENTER);
							pendingImage = null;
							System.gc();

							links[linkCount] = linkText;
							linkCount++;
							// The selected image link gets a red frame. Its rotation and name are
							// kept for FIRE, which opens it full size.
							if (selectedLink == (linkCount - 1) && (links[selectedLink].endsWith("png")||links[selectedLink].endsWith("jpg")|| links[selectedLink].endsWith("JPG"))) {
								imageRotation=thumbRotation;
								selectedOffset = i + 2;
								mainGraphics.setColor(0xff0000);
								mainGraphics.drawRect((screenWidth/2)-(imageWidth/2), topOffset+yPosition-imageHeight, imageWidth,imageHeight);
								mainGraphics.setColor(0x0000ff - 155);

								imageUrl = linkText;
								System.out.println("nombyteimage"+imageUrl);
							}

							i = i + 2;
							column = 0;
							yPosition = yPosition + lineHeight;
							nextPosition = i;
							continue;
						}
						// the image does not fit: the next page starts with it
						nextPosition = pointer;
						continue;
					}
				} else if (c == '[') {
					// An unclosed '[' is drawn and passed like any other character.
					drawCharAt(c, leftMargin + column, lineHeight+topOffset
							+ yPosition, Graphics.BOTTOM | Graphics.LEFT);
					column = column + mainGraphics.getFont().charWidth(c);
					i++;
					nextPosition = i;
				}
			}

			// The down icon shows that text remains past the last laid-out character.
			if (i < articleText.length() - 1)
				mainGraphics.drawImage(browser.downIcon,screenWidth-20, screenHeight,Graphics.BOTTOM | Graphics.LEFT);
			// The up icon shows that this is not the first page.
			if (showPageNav == 1) {
				mainGraphics.drawImage(browser.upIcon, screenWidth - 20, 20,
						Graphics.BOTTOM | Graphics.LEFT);

			}
			if (imageMode == 1) {
				if (landscape == 0) {
					if ((panX != 0) || (panY != 0)) {
						System.out.println("xmap ");
						System.out.println(panX);

						g.drawImage(Image.createImage(fullImage, panX,
								panY, getWidth(), getHeight(), Sprite.TRANS_NONE), 0,
								getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					}

					else {
						g.drawImage(fullImage, 0, getHeight(),
								Graphics.BOTTOM | Graphics.LEFT);

					}

				} else
					g.drawImage(fullImage, 0, getHeight(),
							Graphics.BOTTOM | Graphics.LEFT);

			} else {
				// In portrait the main page image is drawn as it is, anchored at the bottom-left.
				if (landscape == 0) {
					mainGraphics = null;
					System.gc();
					g.drawImage(pageImage, 0, screenHeight,
							Graphics.BOTTOM | Graphics.LEFT);
					System.gc();
				} else {
					// Each image is rotated by pageTransform, which turns a W×H region into H×W,
					// so the parts are stacked vertically. Example: swapped width 320 and height
					// 240 give a 240×240 left part drawn with its bottom at 240, then a 240×80
					// part with its bottom at 320.
					Image rightImage = null;
					Image leftImage = null;

					if (screenWidth > 240) {
						leftImage = Image.createImage(pageImage, 0, 0,
								240, screenHeight, pageTransform);
						g.drawImage(leftImage, 0, 240,
								Graphics.BOTTOM | Graphics.LEFT);
						System.gc();
						rightImage = Image.createImage(
								overflowImage, 0, 0, screenWidth - 240, screenHeight, pageTransform);
						g.drawImage(rightImage, 0, screenWidth,
								Graphics.BOTTOM | Graphics.LEFT);
						System.gc();

					} else {
						g.drawImage(Image.createImage(pageImage, 0, 0,
								screenWidth, screenHeight, pageTransform), 0,
								screenWidth, Graphics.BOTTOM | Graphics.LEFT);
						System.gc();
					}

					mainGraphics = null;
					System.gc();
				}

			}
			// Used by UP and DOWN to wrap the selection on this page.
			lastLink = linkCount - 1;

		}
		// The listener removed at the start of paint is restored only outside image mode.
		if (imageMode == 0) {
			setCommandListener(this);
			
		}
		System.gc();
	}

	// resizes the image, working in 5x5 tiles
	private static Image scaleImage(Image image, int tw, int th) {
		// The source and target are each cut into 5×5 blocks, and each block is scaled separately
		// by nearest neighbour. Division remainders are dropped, so a 123-pixel-wide source uses
		// 120 columns and a 62-pixel target fills 60. Despite their names, sY and tY are
		// horizontal offsets and sX and tX vertical ones.
		int w = image.getWidth() / 5;
		int h = image.getHeight() / 5;
		int tw5 = tw / 5;
		int th5 = th / 5;
		System.gc();
		// Holds one source block; getRGB reuses it for each of the 25 blocks.
		int chunk[] = new int[image.getWidth() * image.getHeight() / 25];

		int target[] = new int[tw * th];

		for (int j = 0; j < 5; j++) {
			int sY = j * w;
			int tY = j * tw5;

			for (int k = 0; k < 5; k++) {
				int sX = k * h;

				image.getRGB(chunk, 0, w, sY, sX, w, h);
				int tX = k * th5;
				System.gc();
				for (int y = 0; y < th5; y++) {
					// Nearest source row for target row y; the column is found the same way with x
					// × w / tw5. Example: h = 20 and th5 = 10 map row 3 to source row 6.
					int yC = y * h / th5;

					for (int x = 0; x < tw5; x++) {
						// target is row-major with stride tw.
						target[x + tY + (tw * (y + tX))] = chunk[(w * yC)
								+ (((x * w) / tw5))];
					}
				}

			}

		}
		System.gc();
		Image ima = null;
		try {
			// An OutOfMemoryError here yields null, so callers must handle a null image.
			ima = Image.createRGBImage(target, tw, th, true);
		}

		catch (OutOfMemoryError t) {
			ima = null;
			System.gc();
		}
		System.gc();
		return ima;
	}

	// resizes and rotates the image for landscape display
	private Image rotateImage(Image image, int tw, int th) {

		System.out.println(tw);
		System.out.println(th);
		// Same 5×5 block scaling as scaleImage, but each pixel is written to a transposed
		// position. The scaled image's left column becomes the top row, and its top row lands at
		// the right edge. The result is th wide and tw tall.
		int w = image.getWidth() / 5;
		int h = image.getHeight() / 5;
		int tw5 = tw / 5;
		int th5 = th / 5;
		int chunk[] = new int[(image.getWidth() * image.getHeight() / 25)];

		// One extra slot is needed because the highest index written is tw × th. Example: tw = 10
		// and th = 20 write up to index 200.
		int target[] = new int[(tw * th) + 1];

		for (int j = 0; j < 5; j++) {
			int sY = j * w;

			for (int k = 0; k < 5; k++) {
				int sX = k * h;

				image.getRGB(chunk, 0, image.getWidth() / 5, sY, sX,
						image.getWidth() / 5, image.getHeight() / 5);
				System.gc();
				for (int y = 0; y < (th / 5); y++) {
					int tY = k * th5;
					int tX = j * tw5;

					int yC = y * h / th5;
					for (int x = 0; x < (tw / 5); x++) {
						target[th * (x + tX) + th - (y + tY)] = chunk[(w * yC)
								+ (((x * w) / tw5))];
					}
				}

			}

		}
		System.gc();

		try {
			// On running out of memory, the bundled icon scaled to 60×80 is returned instead.
			image = Image.createRGBImage(target, th, tw, true);
		} catch (OutOfMemoryError t) {

			try {
				image = scaleImage(Image
						.createImage("/icons/wikimobile.PNG"), 60, 80);
				
			} catch (IOException ex1) {
				System.out.println("ca marche pas  redim verso out of memory");
			}
		}
		System.gc();
		return image;

	}

	/**
	 * The caller sets pageDepth and pageStarts before calling; the repaint lays out the new
	 * article from them.
	 */
	final void setArticleId(int id) {
		articleId = id;
		repaint();
	}

	/**
	 * Handles the command menu; every branch ends with a repaint.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Any command other than next withdraws it, so returning to search results is offered only
		// until another command is used.
		if (c != nextCommand)
			removeCommand(nextCommand);
		// Stopping audio stops the player and clears the stream. It also closes the current file
		// connection, resets playerMode and hides the stop command. A failure while stopping also
		// drops the player reference.
		if (c ==browser.stopAudioCommand){
		   System.out.println("balcanvas");
			   try{stopPlayer(browser.mediaPlayer);
		      }
		   catch (Exception ex){
		   browser.mediaPlayer = null;
		   }
		   browser.mediaStream = null;
		   browser.playerMode=0;
		   try {
		   browser.currentFile.close();
		   }
		   catch (Exception ex){
		   System.out.println("problème pour fermer une liaison");
		   System.gc();
		   System.out.println(" c est dans ballcanvas");
		   }			

	       removeCommand(browser.stopAudioCommand);	

		   
		} else
			if (c == backCommand) {
			// Playback is cleaned up the same way before the search form is shown.
			if (browser.playerMode == 1){
				
				 try{stopPlayer(browser.mediaPlayer);
			    }
			 catch (Exception ex){
			 browser.mediaPlayer = null;
			 }
			 browser.mediaStream = null;
			 browser.playerMode=0;
			 try {
			 browser.currentFile.close();
			 }
			 catch (Exception ex){
			 System.out.println("problème pour fermer une liaison");
			 System.gc();
			 System.out.println(" c est dans ballcanvas");
			 }			

			 removeCommand(browser.stopAudioCommand);	

			}
			
			browser.showSearchForm();
		} else
			if (c == nextCommand) {
				browser.showSearchResults();
			} else if (c == newArticleCommand) {
				// history holds pairs: the article id at historySize and the page depth after it,
				// with the size growing by 2. previous pops them in reverse order.
				System.out.print("pointer");
				System.out.println(selectedOffset);
				browser.history[browser.historySize] = articleId;
				browser.history[browser.historySize+1] = pageDepth;
				browser.historySize=browser.historySize+2;
				browser.openNewArticleForm("",selectedOffset);
			} else if (c == editCommand) {
				// Only texts shorter than 2000 characters open in the edit form.
				if (FileBrowser.knowledgeBase.getText(articleId).length() < 2000)
					browser.openArticleForm(articleId);
			} else if (c == shotCommand) {
				browser.openPhotoCapture(articleId,selectedOffset);
			} else if (c == deleteLinkCommand) {
				// The attachment is identified by the article title, the link markup text built
				// from the selected target, and the target itself.
				FileBrowser.knowledgeBase
						.removeAttachment(title, "[[lien|" + links[selectedLink] + "]", links[selectedLink]);

			} else if (c == recordCommand) {
				// record and save replace each other in the menu while a recording is in progress.
				addCommand(saveCommand);
				removeCommand(recordCommand);

				browser.startRecording();

			}

			else if (c == saveCommand) {
				addCommand(recordCommand);
				removeCommand(saveCommand);
				// Only on article 0, saving creates or reuses an article for the recording and
				// moves to it. Elsewhere the recording is linked to the current article at
				// selectedOffset.
				if (articleId == 0){
				Date now = new Date();
				String popupTags = "";
				// The tag wrapper follows the category tag of the selected link's article: Project
				// gives <P…P>, Context <C…C>, Delegate <A…A>, and Date or none gives <D…D>.
				if (FileBrowser.knowledgeBase.getTags(FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink])).indexOf("Project") != -1) {
					popupTags += "<P" + links[selectedLink] + "P>";
				} else if (FileBrowser.knowledgeBase.getTags(FileBrowser.knowledgeBase
						.indexOfTitle(links[selectedLink])).indexOf("Context") != -1) {
					popupTags += "<C" + links[selectedLink] + "C>";
				} else
					if (FileBrowser.knowledgeBase.getTags(FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink])).indexOf("Date") != -1) {
						popupTags += "<D" + links[selectedLink] + "D>";
					} else
						if (FileBrowser.knowledgeBase.getTags(FileBrowser.knowledgeBase
								.indexOfTitle(links[selectedLink])).indexOf("Delegate") != -1) {
							popupTags += "<A" + links[selectedLink] + "A>";
						} else {
							popupTags += "<D" + links[selectedLink] + "D>";
						}
				// The selected link is replaced by "*" plus the first 11 characters of the
				// recording name, which must be at least 11 characters long.
				links[selectedLink] = "*"+ browser.recordingName.substring(0,11);
				
				// A new entry is created only when no article has that title yet.
				if (FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink]) == 0) {

					FileBrowser.knowledgeBase.addEntry(links[selectedLink],
							"Dupont", FileBrowser.formatTimestamp(now.toString()), " ", popupTags);
					FileBrowser.knowledgeBase.setDate(links[selectedLink],
							FileBrowser.formatTimestamp(now.toString()));
			}
				
				
				// Pushes the current position before moving to the recording's article at offset
				// 0.
				browser.history[browser.historySize+1] = pageDepth;
				browser.history[browser.historySize] = articleId;
				browser.historySize=browser.historySize+2;
				addCommand(previousCommand);
				articleId = FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink]);
				selectedOffset= 0;
				}
				// Runs in both cases, after any switch to the new article.
				browser.saveRecordingLink(articleId,selectedOffset);

			}
		 else if (c == endEditCommand) {
			browser.showSearchResults();
		} else if (c == mainCommand) {
			// Setting searchText to "MainMenu" makes the results list show that entry.
			FileBrowser.searchText="MainMenu";
			browser.showSearchResults();
		} else if ((c == previousCommand)||(c == deleteCommand )) {
			// faire un historique à faire sauter
		
		if (browser.historySize >2) {
			// delete removes the current article by title, then both commands go back one history
			// pair.
			if (c == deleteCommand)
				FileBrowser.knowledgeBase.removeEntry(title);
			browser.historySize--;
			topOffset = 0;

			// The size points at the page depth first, then at the article id, undoing the push
			// order.
			pageDepth = browser.history[browser.historySize];
			if (pageStarts[pageDepth] == 0)
				showPageNav = 0;
			else
				showPageNav = 1;
			if (pageDepth <1)
				pageDepth=1;
			selectedLink = 0;
			
			// At size 2 only the starting entry remains after the next decrement, so previous is
			// withdrawn.
			if (browser.historySize ==2) {
				removeCommand(previousCommand);
			}
			browser.historySize--;
			setArticleId(browser.history[browser.historySize]);

		}
		}
		
		repaint();

	}

	/**
	 * Digit keys 1, 2, 3, 7 and 9, and the star and pound keys, are tested before game actions. On
	 * devices where 2 also means UP, it changes the font instead.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);

		// Font changes take effect at the repaint at the end of this method.
		if (keyCode == KEY_NUM3){
			// gros caractères
			 bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			 underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
					Font.SIZE_LARGE);
			 italicFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_ITALIC, Font.SIZE_LARGE);
		}
		else if (keyCode == KEY_NUM2){
			// caractères moyens
			bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			 underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
					Font.SIZE_MEDIUM);
			 italicFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

		}
		else if (keyCode == KEY_NUM1){
			// petits caractères
			bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			 underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
					Font.SIZE_SMALL);
			 italicFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_ITALIC, Font.SIZE_SMALL);

		}
		
			else if (keyCode == KEY_NUM7){
			// Key 7 clears history to its starting entry, closes any player and returns to the
			// search form.
			browser.historySize=1;
			if (browser.playerMode == 1){
				browser.mediaPlayer.close();
				 browser.playerMode=0;
			}
			browser.showSearchForm(); 
				
		}
			
			
			else if ((getKeyName(keyCode).equals("ASTERISK") || getKeyName(keyCode)
				.equals("STAR"))|| (getKeyName(keyCode)
				.equals("*")) || (keyCode == KEY_STAR)) {
		
		// Toggles landscape here and on the browser, where paint reads it.
		if (landscape == 0){
			landscape=1;
		    browser.landscape=1;
			}
			else {
				landscape=0;
			    browser.landscape=0;					
			}

		} else if ((getKeyName(keyCode).equals("POUND"))|| (getKeyName(keyCode).equals("#")) || (keyCode == KEY_POUND)) {
			// Pound leaves search mode and moves the browser to another category.
			browser.searchFormShown=0;
			browser.searchActive=0;
			browser.cycleCategory();		
		}
		 else  if (keyCode == KEY_NUM9){
					
					// Key 9 toggles the browser's fullScreen, which paint applies.
					if (fullScreen == 0) {
						fullScreen = 1;
						browser.fullScreen=1;
					} else {
						fullScreen = 0;
						browser.fullScreen=0;
					}
		
		}
				else{
		switch (gameAction) {
		case UP:
			// Moves the selection up, wrapping from the first link to lastLink.
			if (imageMode == 0) {
				if (selectedLink > 0)
					selectedLink--;
				else
					selectedLink = lastLink;
			}
			// The first pan reloads the unscaled image so that panning covers its full size; the
			// scaled copy may fit the screen and disable panning.
			if (imageMode == 1) {
			  panY=panY-30;
			  if (scrollRequested ==0){
			   loadImage(imageUrl);
			   scrollRequested=1;
			  }
			}
			break;

		case LEFT:
			if (imageMode == 0) {
				// Steps back a page unless the current page starts at offset 0; pageDepth is kept
				// at least 1.
				if (pageStarts[pageDepth] != 0)
					pageDepth--;
				if (pageStarts[pageDepth] == 0)
					showPageNav = 0;
				if (pageDepth <= 1)
					pageDepth = 1;

				selectedLink = 0;
			}
			if (imageMode == 1) {
			  panX=panX-30;
			  if (scrollRequested ==0){
			   loadImage(imageUrl);
			   scrollRequested=1;
			  }
			}
			break;

		case RIGHT:
			// Advances only when text remains. Example: if the page stopped at offset 812, the
			// next page starts at 812.
			if (imageMode == 0 && nextPosition < articleText.length()) {
				pageDepth++;
				pageStarts[pageDepth] = nextPosition;
				selectedLink = 0;
				showPageNav = 1;
			}
			if (imageMode == 1) {
			   panX=panX+30;
			  if (scrollRequested ==0){
			   loadImage(imageUrl);
			   scrollRequested=1;
			  }
			}
			break;

		case DOWN:
			if (imageMode == 1) {
				  panY=panY+30;
				  if (scrollRequested ==0){
				   loadImage(imageUrl);
				   scrollRequested=1;
				  }
			}
			if (imageMode == 0) {
				if (selectedLink < lastLink)
					selectedLink++;
				else
					selectedLink = 0;

			}
			break;
		// FIRE acts on the selected link: tel: numbers are dialled, media and http targets toggle
		// playback, images toggle the full view, and other links open an article.
		case FIRE:
			if (linkCount > 0) {
				if (links[selectedLink].startsWith("tel")){
					 try {
						   browser.platformRequest(links[selectedLink]);
				        }catch (ConnectionNotFoundException ex) {
				       }
				}
				else{
			     if ((links[selectedLink].endsWith("mp3"))||(links[selectedLink].startsWith("http"))||(links[selectedLink].endsWith("mpg"))||(links[selectedLink].endsWith("wav"))||(links[selectedLink].endsWith("3gp"))||(links[selectedLink].endsWith("amr"))||(links[selectedLink].endsWith("gif")))
				 {
					    System.out.println("FIRE" + pressCount + links[selectedLink]);
						
					    // When nothing is playing, playback starts on a new thread; when something
					    // is playing, FIRE stops it and cleans up as the stop command does.
					    if (browser.playerMode== 0){

					    if (!links[selectedLink].startsWith("http"))
					    	browser.playerMode=1;
 						
					   try{
						   setCommandListener(this);
						    browser.playerMode=1;
					    	startPlayback();
					   }
					   catch (Exception ex){
					    System.out.println("probleme dans la lecture");							   
					   }
		}
					    else if (browser.playerMode == 1){
		try{stopPlayer(browser.mediaPlayer);
	      }
	   catch (Exception ex){
	   browser.mediaPlayer = null;
	   }
	   browser.mediaStream = null;
	   browser.playerMode=0;
	   try {
	   browser.currentFile.close();
	   }
	   catch (Exception ex){
	   System.out.println("problème pour fermer une liaison");
	   System.gc();
	   System.out.println(" c est dans ballcanvas");
	   }			

       removeCommand(browser.stopAudioCommand);	
		                                      }
					 
					 setCommandListener(this);
								}
				 
				 else{
					// Opening an image drops the page's images to free memory, loads the full
					// image and falls back to the bundled icon. It undoes a ROT270 thumbnail
					// rotation and scales the image to fit the screen.
					if ((links[selectedLink].endsWith("png"))|| (links[selectedLink].endsWith("jpg"))|| links[selectedLink].endsWith("JPG")){
						 scrollRequested=0;
						 if (imageMode ==0){
						   setCommandListener(null);	
						   
						   fullImage=null;
							pendingImage=null;
							miniImage=null;
							mainGraphics=null;
							System.gc();
							loadImage(imageUrl);
							if (fullImage == null)
								try {
									fullImage = scaleImage(Image.createImage("/icons/wikimobile.PNG"), 60, 80);
								} catch (IOException ex2) {
									System.out.println("ca marche pas donner image exception");
								}
							imageHeight = fullImage.getHeight();
							imageWidth = fullImage.getWidth();
							// tw is the width that keeps the aspect ratio at screen-width height.
							// It is used only for the reverse rotation of Sprite.TRANS_ROT270.
							int tw = (screenWidth * imageWidth)/ imageHeight;
	                    // rotate image if necessary
						if (imageRotation == Sprite.TRANS_ROT270)
						  fullImage = rotateImageReverse(fullImage, tw, screenWidth);
						// adjust size
						imageHeight = fullImage.getHeight();
						imageWidth = fullImage.getWidth();
							System.gc();
				     		// In portrait a tall image fills the screen height and a wide one the
				     		// width. Example: 600×800 on 240×320 becomes 240×320.
				     		if ((imageHeight >= imageWidth) && (landscape == 0)) {
		    					fullImage = scaleImage(fullImage,
										     	(imageWidth * screenHeight)/ imageHeight, screenHeight);
					    	}
	
			    	if ((imageHeight < imageWidth) && (landscape == 0)) {
			    		fullImage = scaleImage(fullImage, screenWidth,
						 				(screenWidth * imageHeight)/ imageWidth);
					}

			    	// In landscape rotateImage both scales and turns the image.
			    	if ((imageHeight >= imageWidth) && (landscape == 1)) {
			    		fullImage = rotateImage(fullImage,
			      					(screenHeight * imageWidth)/ imageHeight, screenHeight);
			   		}
					
					if ((imageHeight < imageWidth)&& (landscape == 1)) {
			  		 	fullImage = rotateImage(fullImage, screenWidth,
				     				(screenWidth * imageHeight)/ imageWidth);
				     }
					// scaleImage and the rotate helpers can return null on low memory, so the icon
					// is used in that case.
					if (fullImage == null)
						try {
							fullImage = scaleImage(Image.createImage("/icons/wikimobile.PNG"), 60, 80);
						} catch (IOException ex2) {
							System.out.println("ca marche pas donner image exception");
						}
					imageMode =1;
						 }
						 else {
							 setCommandListener(this);
							 panX=0;
							 panY=0;
						imageMode =0;
						setFullScreenMode(true);
						setFullScreenMode(false);
						
						fullImage = null;
						
						System.gc();
						System.gc();
						
						 } 
				     }
					else{
					// A title with no article opens the new-article form under that title, after
					// pushing the current position.
					if (FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink]) ==0) {
						
						browser.history[browser.historySize+1] = pageDepth;
						browser.history[browser.historySize] = articleId;
						browser.historySize=browser.historySize+2;
						browser.openNewArticleForm(links[selectedLink],0);
						break;
					}
					// A link to another article pushes the current position. A link to the current
					// article skips the push but still opens a new page level.
					if (FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink]) !=articleId){
							 addCommand(previousCommand);
							 removeCommand(nextCommand);
							 browser.history[browser.historySize+1] = pageDepth;
								browser.history[browser.historySize] = articleId;
								browser.historySize=browser.historySize+2;
						showPageNav = 0;
							}
					pageDepth++;
					// With search active, the new page starts at the last backslash before the
					// first case-insensitive match of searchText. Example: the text "a\b foo" with
					// the search "foo" finds a match at 4 and starts the page at 1. Without a
					// match, or outside search, the page starts at 0.
					if (browser.searchActive == 1) {
						// start the page at the section holding the searched text
						int indexHit=FileBrowser.knowledgeBase.getText(FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink])).toLowerCase().indexOf(FileBrowser.searchText.toLowerCase());
						if (indexHit != -1){
							int sectionStart=FileBrowser.knowledgeBase.getText(FileBrowser.knowledgeBase.indexOfTitle(links[selectedLink])).toLowerCase().lastIndexOf('\\',indexHit);
							if (sectionStart != -1)
							pageStarts[pageDepth] = sectionStart;
							else 
								pageStarts[pageDepth] = 0;
						}
						else{
							//on lit tout
							pageStarts[pageDepth] = 0;
						}						
					}
					else				
						pageStarts[pageDepth] = 0;
					
					// The index is saved because selectedLink is reset before the lookup.
					int indexSave=selectedLink;
					selectedLink= 0;
					int index = FileBrowser.knowledgeBase.indexOfTitle(links[indexSave]);
					setArticleId(index);
				}
			}

			}
			}break;
		default:
			break;
				}
		}

		repaint();

	}
	/**
	 * The thread is kept in playerThread so that stopPlayer can join it.
	 */
	private void startPlayback() {
	    // Mise en route du lecteur
	    playerThread = new Thread(this);
	    playerThread.start();
	}
	/**
	 * Any current player is stopped before the browser opens the selected link's resolved path.
	 * selectedLink is read when the thread runs, and failures are only printed.
	 */
	public final void run()
  	{ try{
  		stopPlayer(browser.mediaPlayer);
		browser.openMedia(FileBrowser.knowledgeBase.resolveImagePath(links[selectedLink]),linkTarget,articleId);
      }
   catch (Exception ex){
	   System.out.println("probleme dans la lecture1");
   }
 	}
    
	/**
	 * Loads pathUrl into fullImage. Absolute file URLs are opened directly, and other names are
	 * resolved by the knowledge base. Any failure, including a missing file or lack of memory,
	 * leaves the bundled icon scaled to 60×80.
	 */
	private void loadImage(String pathUrl) {
		// free cached images while memory is low
		long free = Runtime.getRuntime().freeMemory();
		int noImage=1;
		// While free memory is under 400000 bytes, cached images 1 to WikiStore.fileCount are
		// dropped one at a time, collecting garbage after each.
		while ((noImage <= WikiStore.fileCount) && (free < 400000)) {
	  
			FileBrowser.knowledgeBase.imagesListe[noImage]=null;
		    System.gc();
			free = Runtime.getRuntime().freeMemory();
			noImage++;
		   }		

         FileConnection fc = null;
		 InputStream bis=null;
		
		try {
			if (pathUrl.startsWith("file"))
				fc = (FileConnection) Connector.open(pathUrl, Connector.READ);
			else
				fc = (FileConnection) Connector.open(FileBrowser.knowledgeBase.resolveImagePath(pathUrl), Connector.READ);
			
			    if (fc.exists()) {
			    	fc.fileSize();
					bis = fc.openInputStream();

					// The previous image is released before decoding to lower peak memory.
					fullImage=null;
					System.gc();
					fullImage = Image.createImage(bis);
					
					bis.close();
					fc.close();
					bis = null;
					fc = null;
					System.gc();
				} else {
					// A missing file is a failure too, answered below with the bundled icon.
					throw new IOException("missing " + pathUrl);
				}
			 }
		 catch (Exception e) {
			    // Streams are closed before the fallback icon is loaded.
			    System.out.println("il y a eu une exception");
			    try {
			    	if (bis != null)
						bis.close();
			    	if (fc != null)
					    fc.close();
				    System.gc();
					fullImage = scaleImage(Image.createImage("/icons/wikimobile.PNG"), 60, 80);
				 } catch (IOException ex) {
					 System.out.println("ca marche pas donner image exception");
				}
		 } catch (OutOfMemoryError t) {
				    // Same cleanup and fallback when decoding runs out of memory.
				    System.out.println("out of memory dans donner image");
		   	try {
		   			if (bis != null)
						bis.close();
		   			if (fc != null)
					    fc.close();
				    System.gc();
					fullImage = scaleImage(Image.createImage("/icons/wikimobile.PNG"), 60, 80);
				 } catch (IOException ex) {
					 System.out.println("ca marche pas donner image out of memory");
				}
	    }
		System.gc();
	}

	// resizes and rotates the image the other way
	private Image rotateImageReverse(Image image, int tw, int th) {

		System.out.println(tw);
		System.out.println(th);
		// Same 5×5 block scaling, transposed the other way: the scaled image's left column becomes
		// the bottom row and its top row the left column. The result is th wide and tw tall.
		int w = image.getWidth() / 5;
		int h = image.getHeight() / 5;
		int tw5 = tw / 5;
		int th5 = th / 5;
		int chunk[] = new int[(image.getWidth() * image.getHeight() / 25)];

		int target[] = new int[(tw * th) + 1];

		for (int j = 0; j < 5; j++) {
			int sY = j * w;

			for (int k = 0; k < 5; k++) {
				int sX = k * h;

				image.getRGB(chunk, 0, image.getWidth() / 5, sY, sX,
						image.getWidth() / 5, image.getHeight() / 5);
				System.gc();
				for (int y = 0; y < (th / 5); y++) {
					int tY = k * th5;
					int tX = j * tw5;

					int yC = y * h / th5;
					for (int x = 0; x < (tw / 5); x++) {
						// Row tw − 1 − x and column y place each scaled pixel.
						target[(tw - (x + tX) - 1) * th + (y + tY)] = chunk[(w * yC)
								+ (((x * w) / tw5))];
					}
				}

			}

		}
		System.gc();

		try {
			// On running out of memory, the bundled icon scaled to 60×80 is returned instead.
			image = Image.createRGBImage(target, th, tw, true);
		} catch (OutOfMemoryError t) {

			try {
				image = scaleImage(Image
						.createImage("/icons/wikimobile.PNG"), 60, 80);
				
			} catch (IOException ex1) {
				System.out.println("ca marche pas recto out of memory");
			}
		}
		System.gc();
		return image;

	}
	/**
	 * Handles each player state. A started player is stopped, closed and its playback thread
	 * joined. A prefetched one is deallocated. A realized or unrealized one is closed.
	 */
	private void stopPlayer(Player player) throws MediaException {
		if (player != null) {
			System.out.println("player non nul");
			// After close the state reads CLOSED, so the later checks skip a player that was
			// started.
			if (player.getState() == Player.STARTED){
				System.out.println("player started");
				player.stop();
				
			 player.close();

			 try {
				 playerThread.join();
			 }
			   catch (Exception e) {}

			}
							
			// Deallocating leaves the player realized, so the next check closes it as well.
			if (player.getState() == Player.PREFETCHED){
			
				player.deallocate();
				}

			if ((player.getState() == Player.REALIZED)
					||
					(player.getState() == Player.UNREALIZED)){
				player.close();
				System.out.println("on est dans ballcanvas");
				}
		}
	}

	
	/**
	 * At the end of the media the stop command is hidden and playerMode returns to 0, so the next
	 * FIRE starts playback again.
	 */
	public final void playerUpdate(Player player, String event,
			Object eventData)
	{
		 if(event == PlayerListener.END_OF_MEDIA)
		 {	
        removeCommand(browser.stopAudioCommand);
        browser.playerMode=0;
        System.out.println("on est dans ballcanvas");
		 }
		else if(event == PlayerListener.VOLUME_CHANGED)
			System.out.println("volume");
	}	
	
	
}
