/*
 * A paged e-book reader for MIDP phones, whose text, fonts, link table and UI strings come from
 * bundled resources. The constructor reads /cfg.dat, picks a canvas implementation and starts a
 * worker thread that runs for the life of the MIDlet. UI callbacks (keys, touches, form commands)
 * mostly just show a form or post an action into a single-slot queue. The worker takes one action
 * at a time, lays out and draws pages into an offscreen image, and hands each frame to paint
 * through a wait/notify handshake on that image. After showing a frame it draws the next page
 * ahead of time. Settings and bookmarks persist as numbered records in the record store "bk".
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs as the MIDlet, as the worker thread through Runnable, and as the listener for every form
 * and list it builds. Many fields are written by the UI thread and read by the worker, and only
 * some methods are synchronized.
 */
public class TBookMIDlet extends MIDlet implements Runnable,CommandListener{
	
	//actions
	private static final int ACTION_IDLE=0;
	/**
	 * Action codes are passed through post and takeQueued. ACTION_IDLE is what takeQueued leaves
	 * behind, so run treats it as "nothing queued" and sleeps 100 ms before polling again.
	 */
	private static final int ACTION_RENDER=1;
	private static final int ACTION_NEXT_PAGE=2;
	private static final int ACTION_PREV_PAGE=3;
	private static final int ACTION_SEARCH=4;
	private static final int ACTION_FOCUS=5;
	private static final int ACTION_REDRAW=6;
	private static final int ACTION_INIT=7;
	private static final int ACTION_TOUCH_LINK=8;
	//UI types
	private static final int FORM_STYLE_OK_BACK=100;
	/**
	 * Style values for showForm: OK_BACK adds okCommand and cancelCommand, CLOSE adds only
	 * closeCommand, and any other value (callers pass 0) adds nothing, so the caller attaches its
	 * own commands.
	 */
	private static final int FORM_STYLE_CLOSE=101;
	private static final int FORM_STYLE_RESERVED=102;
	//fonts
	private TFont font;
	//state
	private Display display;
	private boolean hasDeviceControl;
	private boolean touchScreen;
	private boolean profile2;
	private boolean wordWrap;
	/**
	 * Selects what paint draws: 0 black screen, 1 white screen, 2 splash, 10 full-screen image,
	 * and anything else (3 once reading starts) the prepared offscreen frame. keyPressed only acts
	 * in modes 3 and 10.
	 */
	private int screenMode;
	private int clipWidth;
	private int clipHeight;
	/**
	 * Set by paint after each paint that did not throw; waitForStart polls it to know the canvas
	 * really painted in a given mode.
	 */
	private int lastMode;
	/**
	 * Page buffer the worker draws into. It is also the monitor for the frame handoff between
	 * renderAndWait and drawFrame.
	 */
	private Image offscreen;
	private int charSpacing;
	/**
	 * True from the moment renderAndWait publishes a frame until drawFrame copies it; read and
	 * written only while holding the offscreen monitor.
	 */
	private boolean frameReady;
	private int lineSpacing;
	private boolean running;
	private int textLength;
	private boolean started;
	/**
	 * Slot 0 holds the newest bookmark; rememberPosition shifts older ones toward the end and
	 * drops the last. A position of 0 or less marks an empty slot for showBookmarks.
	 */
	private String[] bookmarkTitles;
	private int[] bookmarkPositions;
	private final int bookmarkCount;
	private boolean landscape;
	private int colorScheme;
	private long sessionStart;
	private Thread thread;
	private int usedSeconds;
	private int visitCount;
	private boolean autoScroll;
	private int lightMode;
	private int lightLevel;
	private int scrollSeconds;
	private long lastInputTime;
	private long lastTick;
	private long lastMenuTime;
	private long spareTimeA;
	private long spareTimeB;
	/**
	 * Stack of earlier page start positions, newest at index 0, with -1 meaning empty.
	 * ACTION_NEXT_PAGE pushes and ACTION_PREV_PAGE pops. Writing -1 to index 0 makes the next
	 * "previous page" lay out backwards instead of jumping to a stored start.
	 */
	private int[]history;
	private Image backgroundImage;
	private Image pointImage;
	private int fontIndex;
	/**
	 * post writes queuedAction and queuedArg; takeQueued copies them here, so pendingArg is the
	 * argument of the action the worker is handling right now.
	 */
	private int pendingAction;
	private int pendingArg;
	/**
	 * One slot only: a second post before the worker takes the first replaces it.
	 */
	private int queuedAction;
	private int queuedArg;
	private int[] fgColors;
	private Image linkImageLeft;
	private Image linkImageRight;
	private Canvas canvas;
	private TBookCanvasInit canvasInit;
	//page rendering
	private char[][]blockChars;
	/**
	 * Block number cached in each of the four slots of blockChars, or -1 for an empty slot; charAt
	 * reloads a slot whenever the block it needs differs.
	 */
	private int[]blockLoaded;
	/**
	 * position is the first char of the shown page and pageShift its char count. nextPosition and
	 * nextShift describe the page renderAndWait drew ahead.
	 */
	private int position;
	private int pageShift;
	private int nextPosition;
	private int nextShift;
	/**
	 * Draw time in ms of the page with the most chars seen so far (maxPageChars); showInfo turns
	 * the pair into a chars-per-second figure.
	 */
	private int lastPageTime;
	private int maxPageChars;
	/**
	 * Written by each measureLine call for the line it measured and read by drawPage immediately
	 * after, so it is per line, not per page.
	 */
	private boolean rtl;
	private TImage imageRenderer;
	//menus
	private Command exitCommand;
	private Command menuCommand;
	private Command cancelCommand;
	private Command okCommand;
	private Command selectCommand;
	private Command actionCommand;
	private Command closeCommand;
	private Command webCommand;
	private Form settingsForm;
	private ChoiceGroup[]choiceGroups;
	private Form lightForm;
	private TextField[]textFields;
	private Gauge[]gauges;
	private Form gotoForm;
	private Form bookmarksForm;
	private Form autoScrollForm;
	private Form searchForm;
	private Form searchProgressForm;
	private Form infoForm;
	private Form spareForm;
	private int marginX;
	private List listForm;
	//search
	private String searchText;
	private boolean caseSensitive;
	private boolean searchFromStart;
	private boolean searchStopped;
	private TSms sms;
	//link		
	private TLinkItem[]links;
	private Image splashImage;
	private int splashSeconds;
	private int bottomBarHeight;
	/**
	 * Text chars from linkMinChar to linkMaxChar inclusive are link markers rather than glyphs.
	 * Each one indexes links at c-linkMinChar, and the count of links equals the size of that
	 * range.
	 */
	private int linkMinChar;
	private int linkMaxChar;
	/**
	 * linkIndex is the selected link. focusLink is the one drawPage highlights. firstLink and
	 * lastLink give the range of links on the shown page, copied from drawFirstLink and
	 * drawLastLink by renderAndWait, with -1 when the page has none.
	 */
	private int linkIndex;
	private int focusLink;
	private int firstLink;
	private int lastLink;
	private int drawFirstLink;
	private int drawLastLink;
	/**
	 * Static diagnostic trail; each logError entry is prepended and followed by ';', so the newest
	 * step reads first.
	 */
	private static String errorLog="";
	//touch
	private int touchX;
	/**
	 * touchX and touchY hold a pending tap on the text area, or -1 for none. touchHitX and
	 * touchHitY hold the origin of the best link that markLink matched during the current draw.
	 */
	private int touchY;
	private int touchHitX;
	private int touchHitY;
	//font data
	private int builtinFontCount;
	//configuration
	private int startPos;
	private InputStream cfgStream;
	private DataInputStream dataIn;
	//data
	private RecordStore recordStore;
	/**
	 * XOR key applied to every char charAt reads, and also the number that checkPassword tests
	 * against the stored hash.
	 */
	private int passwordKey;
	private int passwordEnabled;
	private int imageMargin;
	private int schemeCount;
	//book content
	private String salt;
	private int passwordHash;
	private int[] linkColors;
	private Hashtable strings;
	private int[] bgColors;
	//password
	private Form passwordForm;
	

	/**
	 * Config must load first because str, the colors and textLength all come from it. The
	 * ACTION_INIT post is only a field write, so it works whether or not the worker has reached
	 * its loop yet.
	 */
	public TBookMIDlet() {
		bookmarkCount=5;
		screenMode=0;
		System.out.println("Reader 5.0.6 by Sample Author, (c) Example Soft, www.reader.example");
		loadConfig();
		try{
			splashImage=Image.createImage("/splash.png");
		}catch(Exception e){}
		hasDeviceControl=false;
		profile2=false;
		try{
			// The test is true when "2" appears after the first char of the profiles string, e.g.
			// "MIDP-2.0" gives index 5. A missing property throws inside the try and leaves
			// profile2 false.
			profile2=System.getProperty("microedition.profiles").indexOf("2")>0;
			// The device-control class is detected by whether forName throws; when absent, the
			// Throwable catch leaves hasDeviceControl false.
			if(Class.forName("com.nokia.mid.ui.DeviceControl")!=null){
				hasDeviceControl=true;
			}
		}catch(Throwable e){}
		int step=0;
		display=Display.getDisplay(this);
		if(hasDeviceControl){
			try{
				Class cls;
				// The device-specific canvases are loaded by name, so their classes are only
				// linked on phones where the device-control class exists.
				if(profile2){
					cls=Class.forName("TBookN2Canvas");
				}else{
					cls=Class.forName("TBookN1Canvas");
				}				
				step=1;
				canvasInit=(TBookCanvasInit) cls.newInstance();
			}catch(Throwable e){
				logError(step,e);
				hasDeviceControl=false;	
			}		
		}
		// TBookCanvas is the fallback. If even that fails, the fatal error screen shows the log
		// and the constructor returns before any thread starts.
		if(!hasDeviceControl){		
			try{
				step=2;
				canvasInit=new TBookCanvas();
			}catch(Throwable ex){
				logError(step,ex);
				showFatalError(new String[]{"init display",errorLog});
				return;
			}
		}
		// The step counter records how far setup got, so a later logError or fatal error can show
		// the last step reached.
		step=3;
		canvasInit.setMidlet(this);
		canvas=canvasInit.getCanvas();
		step=4;
		display.setCurrent(canvas);
		step=5;
		canvas.repaint();
		step=6;
		// Touch support is asked of the canvas only on profile2 devices; otherwise it stays false
		// and no bottom bar is drawn.
		touchScreen=false;
		if(profile2){
			touchScreen=canvasInit.isTouchScreen();
		}
		// Logs the final step with no exception, so errorLog records that setup finished.
		logError(step,null);
		// Both timers start here: lastTick paces auto scroll and lastInputTime drives the
		// backlight timeout in run.
		lastTick=System.currentTimeMillis();
		lastInputTime=lastTick;
		thread=new Thread(this);
		thread.start();
		post(ACTION_INIT,0);
	}
	
	//menu actions
	private void rememberPosition(boolean quiet) {
		// Shifting from the end down to 1 overwrites the last slot, so with five slots the oldest
		// bookmark is lost.
		for(int i=bookmarkCount-1;i>0;i--){
			bookmarkPositions[i]=bookmarkPositions[i-1];
			bookmarkTitles[i]=bookmarkTitles[i-1];
		}
		int pos=position;
		// A position in the last 100 chars is pulled back so the title has text to sample; e.g.
		// textLength 5000 and position 4950 store 4900. Short texts clamp to 0.
		if((textLength-pos)<100)pos=textLength-100;
		if(pos<0)pos=0;
		bookmarkPositions[0]=pos;
		char[]chs=new char[50];
		int n=0;
		char ch=' ';
		chs[n]=ch;
		// Builds a title of at most 40 chars from the next 100 chars. Visible chars are copied,
		// and each run of whitespace or control chars collapses to one space, never a leading one.
		// chs[0] is overwritten because n is still 0.
		for(int i=0;i<100;i++){
			ch=charAt(pos+i);
			if(ch>' '){
				chs[n++]=ch;
			}else if(n>0 && chs[n-1]!=' '){
				chs[n++]=' ';
			}
			if(n>=40)break;
		}
		bookmarkTitles[0]=new String(chs,0,n);
		// Quiet mode is used by destroyApp, which saves on its own and must not show a form while
		// exiting.
		if(!quiet){
			saveSettings();
			infoForm=new Form(str(602));
			infoForm.append(pointImage);
			infoForm.append(new StringItem(str(603),null));
			showForm(infoForm,FORM_STYLE_CLOSE);
		}
	}

	/**
	 * Clears link selection; firstLink -1 tells showMenu, FIRE and ACTION_TOUCH_LINK that the page
	 * has no link to act on.
	 */
	private void resetLinkState() {
		linkIndex=0;
		focusLink=0;
		firstLink=-1;
		lastLink=-1;
	}

	/**
	 * Every user command also counts as input for the backlight timeout.
	 */
	public void commandAction(Command c, Displayable d) {
		lastInputTime=System.currentTimeMillis();
		//exit
		if(c==exitCommand){
			destroyApp(true);
			notifyDestroyed();
		}		
		if(c==menuCommand){
			showMenu();
			return;
		}
		//menu actions
		if(d==listForm){
			// Selections within 400 ms of showMenu opening the list are dropped.
			if(lastMenuTime+400>System.currentTimeMillis())return;
			int n=listForm.getSelectedIndex();
			//if link selected
			if(firstLink>=0){
				// With a link on the page, showMenu put a link entry at list index 0, so index 0
				// becomes -2 and the other entries shift down one.
				if(n==0){
					n=-2;
				}else{
					n--;
				}
			}
			// When string 306 is longer than one char, showMenu inserted it before item 8, so
			// index 8 maps to case 0x0c and later items shift down. With a link as well, list
			// index 9 becomes 8 and then 0x0c.
			if(str(306).length()>1){
				if(n==8){
					n=0x0c;
				}else if(n>7){
					n--;
				}
			}
			// Cancel skips every menu action and falls to the ACTION_FOCUS refresh at the end.
			if((c!=cancelCommand)){			
				switch(n){
					case -2://link activated
						// openLink returns true after it posts a render or switches to image mode.
						// Returning here keeps the ACTION_FOCUS post below from replacing that
						// action in the single-slot queue.
						if(openLink()){
							return;
						}
						break;
					case 0x00: //goto
						showGoto();
						return;
					case 0x01://add bookmark
						rememberPosition(false);
						return;
					case 0x02://bookmarks
						showBookmarks();
						return;
					case 0x03://search
						showSearch();
						return;
					case 0x04://settings
						showSettings();
						return;
					case 0x05://light
						showLight();
						return;
					case 0x06://auto scroll
						showAutoScroll();
						return;
					case 0x07://time
						showTime();
						return;
					case 0x08://info
						showInfo();
						return;
					case 0x09://help
						showHelp();
						return;
					case 0x0a: //about
						showAbout();
						return;
					case 0x0b://exit
						destroyApp(true);
						notifyDestroyed();
						return;
					case 0x0c://open web page
						try{
							// platformRequest returning true means the MIDlet has to exit before
							// the platform handles the request, so the app saves and quits; false
							// just pauses briefly.
							if(platformRequest(str(307))){
								destroyApp(true);
								notifyDestroyed();						
							}else{
								pause(500);
							}
						}catch(Exception ex){}
						return;
					default:
						break;
				}
			}
		}
		//settings
		if(d==settingsForm){
			// choiceGroups and textFields are shared by all forms, so these indices refer to the
			// controls showSettings built last.
			if(c==okCommand){
				landscape=choiceGroups[0].isSelected(0);
				wordWrap=choiceGroups[1].isSelected(0);
				// A spacing field that is empty or not a number, or a font number that is not one,
				// keeps the previous value.
				try{
					lineSpacing=Integer.parseInt(textFields[0].getString());
				}catch(Exception e){}
				try{
					charSpacing=Integer.parseInt(textFields[1].getString());
				}catch(Exception e){}
				int oldFont=fontIndex;
				try{
					// The leading '0' makes an empty field parse as 0 while leaving real numbers
					// unchanged, e.g. "5" becomes "05", which is 5.
					fontIndex=Integer.parseInt(""+'0'+textFields[2].getString());
				}catch(Exception e){}
				colorScheme=choiceGroups[4].getSelectedIndex();				
				saveSettings();
				// loadFont runs in landscape too, because it may swap to a loadable font or turn
				// landscape off when no loadable font exists.
				if(oldFont!=fontIndex || landscape){
					loadFont();
				}
				// The line breaks change with the new layout, so stored back-navigation starts are
				// dropped.
				history[0]=-1;
				post(ACTION_RENDER,position);
				return;
			}
		}
		if(d==lightForm){
			if(c==okCommand){
				lightMode=choiceGroups[0].getSelectedIndex();
				lightLevel=gauges[0].getValue();
				saveSettings();
			}
		}		
		if(d==gotoForm){
			if(c==selectCommand){
				// Indices follow the order of the four options appended in showGoto.
				switch(choiceGroups[0].getSelectedIndex()){
					case 0: //configured start position
						if(startPos>=0){
							post(ACTION_RENDER,startPos);
						}else{
							post(ACTION_RENDER,0);
						}
						return;
					case 1: //start
						post(ACTION_RENDER,0);
						return;
					case 2: //end
						// Past-end positions are clamped by run to textLength-1 and laid out
						// backwards, so the last page ends exactly at the text end.
						post(ACTION_RENDER,textLength+1);
						return;
					case 3: //percent
						int pp=0;
						try{
							pp=Integer.parseInt(textFields[0].getString());
							// Any value of 100 or more becomes 101, so the product overshoots
							// textLength and takes that same end path. For example, textLength
							// 8000 and 50 give 4000.
							if(pp>=100)pp=101;
						}catch(Exception e){
							pp=0;
						}
						pp=pp * textLength /100;
						post(ACTION_RENDER,pp);
						return;
					default:
						break;
				}
			}
		}
		if(d==bookmarksForm){
			if(c==selectCommand){
				int m=choiceGroups[0].getSelectedIndex();
				if(m>=0){
					// The list shows only slots with positive positions, so the list index m is
					// turned into a slot index by stepping past empty slots. With positions [100,
					// 0, 300], index 1 becomes slot 2, which is 300.
					for(int i=0;i<=m;i++)if(bookmarkPositions[i]<=0)m++;
					post(ACTION_RENDER,bookmarkPositions[m]);
					return;
				}
			}
		}
		if(d==autoScrollForm){
			if(c==okCommand){
				autoScroll=choiceGroups[0].isSelected(0);
				int rm;
				try{
					rm=Integer.parseInt(textFields[0].getString());
					// Values below 1, and non-numeric input, keep the previous interval.
					if(rm<1)rm=scrollSeconds;
				}catch(Exception e){
					rm=scrollSeconds;
				}
				scrollSeconds=rm;
				saveSettings();
			}
		}
		if(d==searchForm){
			if(c==okCommand){
				searchText=textFields[0].getString();
				searchFromStart=choiceGroups[0].isSelected(0);
				caseSensitive=choiceGroups[0].isSelected(1);
				searchStopped=false;
				// The search is queued before showSearchProgress so the progress form can show
				// without reposting; showForm deliberately posts nothing for that form.
				if(searchFromStart){
					post(ACTION_SEARCH,0);
					showSearchProgress(0);
				}else{
					post(ACTION_SEARCH,position);
					showSearchProgress(position);
				}
				return;
			}
		}
		if(d==searchProgressForm){
			if(c==cancelCommand){
				// search polls this flag once per char, so the worker stops at the next char it
				// examines.
				searchStopped=true;
				return;
			}
		}
		if(d==passwordForm){
			try{
				passwordKey=Integer.parseInt(textFields[0].getString());
			}catch(Exception e){}
			// On success, cache slots 0 and 1 are marked unloaded so they are reread with the new
			// key, and reading restarts at position 0. A wrong key closes the MIDlet.
			if(checkPassword(passwordKey)){
				blockLoaded[0]=-1;
				blockLoaded[1]=-1;
				post(ACTION_RENDER,0);
			}else{
				destroyApp(true);
				notifyDestroyed();
			}
			return;
		}
		//links
		if(d==infoForm){
			// The web button, added only by showAbout, opens string 907 and exits when the
			// platform asks for that.
			if(c==webCommand){
				try{
					String ref=str(907);
					boolean ok=platformRequest(ref);
					System.err.println(""+ok+", "+ref);
					if(ok){
						destroyApp(true);
						notifyDestroyed();
						return;
					}
				}catch(Exception e){}
			}
			
		}
		
		// Paths that do not return end here. After a form closes, ACTION_FOCUS shows the page that
		// the ACTION_REDRAW posted by showForm redrew into offscreen.
		post(ACTION_FOCUS,0);//refresh
	}

	/**
	 * Entry format is step:profile2,hasDeviceControl,canvas, followed by the exception class and
	 * message when one is given.
	 */
	private void logError(int step,Throwable ex) {
		String entry=""+step+':'+profile2+","+hasDeviceControl+","+canvas;
		if(ex!=null){
			entry+=","+ex.getClass().getName()+" "+ex.getMessage();			
		}
		errorLog=entry+ ";"+errorLog;
		System.err.println(errorLog);
	}

	private void pause(int i) {
		try {
			Thread.sleep(i);
		} catch (Exception e) {}		
	}

	//save position if changed	
	public void destroyApp(boolean unconditional) {
		// Only once a page or image has been shown (screenMode 3 or more) and the reader is past
		// the start is the current spot kept as bookmark 0. loadSettings then returns it and
		// ACTION_INIT opens there.
		try{
			if(position>0 & screenMode>=3){
				rememberPosition(true);
				saveSettings();
			}
		}catch(Exception e){
		}
	}


	private void drawSplash(Graphics g){
		// These clip sizes also fix the offscreen image size that ACTION_INIT creates, so the last
		// splash paint decides the page buffer dimensions.
		clipWidth=g.getClipWidth();
		clipHeight=g.getClipHeight();
		//treat a 144 pixel clip as the full 208 pixel screen
		if(clipHeight==144){
			clipHeight=208;
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, clipWidth, clipHeight);
		// Centering uses a right shift by one, i.e. half the leftover space.
		if(splashImage!=null){
			g.drawImage(splashImage,(clipWidth-splashImage.getWidth())>>1,(clipHeight-splashImage.getHeight())>>1,Graphics.TOP|Graphics.LEFT);
		}
		String title=str(20);
		Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		g.setFont(f);
		int titleW=f.stringWidth(title);
		if(titleW>clipWidth){
			f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);			
			g.setFont(f);
			titleW=f.stringWidth(title);
		}
		int titleX=(clipWidth-titleW)>>1;
		int titleY=8;
		// The yellow copy drawn one pixel down and right acts as a shadow, and only appears when
		// there is a splash image behind the text.
		if(splashImage!=null){
			g.setColor(0xFFFF00);
			g.drawString(title,titleX+1,titleY+1,Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(0);
		g.drawString(title,titleX,titleY,Graphics.TOP|Graphics.LEFT);
		f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(f);
		int hh=f.getHeight();
		String s=str(21);
		int sx=(clipWidth-f.stringWidth(s))>>1;
		int sy=clipHeight-hh-2;
		if(splashImage!=null){
			g.setColor(0xFFFF00);
			g.drawString(s,sx+1,sy+1,Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(0);
		g.drawString(s,sx,sy,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Runs on the paint thread. notify wakes the worker blocked in renderAndWait even when no
	 * frame was pending.
	 */
	private void drawFrame(Graphics g) {
		synchronized(offscreen){
			if(frameReady){
				g.drawImage(offscreen,0,0,Graphics.TOP|Graphics.LEFT);
			}
			frameReady=false;
			offscreen.notify();
		}
	}

	/**
	 * Draws one page into g and returns how many chars it covered. With down true, lines are laid
	 * out forward from shift, top to bottom. With down false, shift is the page end and lines are
	 * measured backwards and stacked from the bottom up. It also records which links were drawn,
	 * handles a pending touch and draws the progress bar and touch buttons.
	 */
	private int drawPage(Graphics g, int shift, boolean down) {
		int x=0;
		int y=0;
		long t=System.currentTimeMillis();
		g.setColor(bgColors[colorScheme]);
		g.fillRect(0, 0, clipWidth, clipHeight);
		int nscr=clipHeight;
		touchHitX=-1;
		touchHitY=-1;
		// On touch screens the text area is shortened by the button bar; the real height is
		// restored before the bar is drawn below.
		if(touchScreen)clipHeight=clipHeight-bottomBarHeight-2;
		if(backgroundImage!=null){
			g.drawImage(backgroundImage,(clipWidth-backgroundImage.getWidth())>>1,(clipHeight-backgroundImage.getHeight())>>1,Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(fgColors[colorScheme]);
		int pos=shift;
		// Line pitch is the font's char height plus lineSpacing-1; e.g. height 14 and spacing 1
		// give 14 px.
		int cy=font.getCharHeight()+(lineSpacing-1);
		int trs=0;
		int linkChar=0;
		drawFirstLink=-1;
		drawLastLink=-1;
		// The link underline is 2 px thick on lines taller than 12 px, otherwise 1 px.
		int ftY=cy>12?2:1;
		font.setScreenRotate(landscape);
		if(imageRenderer!=null){
			imageRenderer.setScreen(g,clipWidth,clipHeight,down,landscape);
		}
		if(!landscape){
			// Only whole lines are drawn, e.g. a 300 px area with 14 px lines gives 21.
			int p=clipHeight/cy;
			int chy;
			if(down){
				chy=0;
			}else{
				// Backwards layout starts at the bottom line and moves up.
				chy=(p-1)*cy;
			}
			for(int j=0;j<p;j++){
				// trs counts rows still covered by an inline image; those rows are skipped without
				// consuming text.
				if(trs>0){
					trs--;
					if(down){
						chy+=cy;
					}else{
						chy-=cy;
					}
				}else{			
					// A positive result is the line's char count, 0 means no text left, and a
					// negative result means an image marker starts here.
					int np=measureLine(pos,down,clipWidth);
					if(np>=0){
						if(np==0)break;
						if(rtl){
							x=clipWidth-marginX;
						}else{
							x=marginX;
						}
						boolean atStart=true;
						// When going backwards, measureLine counted chars that end at pos, so pos
						// moves to the line start before drawing and stays there for the next line
						// up.
						if(!down)pos=pos-np;
						for(int i=0;i<np;i++){
							char c=charAt(pos+i);
							char next=charAt(pos+i+1);							
							if(c==0)break;
							// Marker chars are never drawn. The first one in a run registers the
							// link through markLink, and its returned char in linkChar switches
							// later drawn chars to the link color with an underline until the
							// checks on the following char reset it.
							if(isLinkChar(c)){
								if(linkChar==0){
									linkChar=markLink(x, chy, pos+i);
								}
								if(isLinkChar(next) && c!=next){
									linkChar=0;
								}
							}else{
								if(!isLinkChar(next) && linkChar>0){
									linkChar=0;
								}else if(isLinkChar(next) && linkChar!=next){
									linkChar=0;
								}
								// Leading blanks on a line are skipped, so wrapped lines do not
								// start with a space.
								if(!atStart || !isSpace(c)){
									if(linkChar==0){
										g.setColor(fgColors[colorScheme]);
									}else{
										g.setColor(linkColors[colorScheme]);
									}
									// Right-to-left lines start at the right margin and move the
									// pen left before each glyph.
									if(rtl){
										x=x-font.getCharWidth(c)-charSpacing;
										if(linkChar>0){
											g.fillRect(x,chy+cy-ftY,font.getCharWidth(c)+charSpacing,ftY);
										}
										font.drawChar(g, x,chy, c);
									}else{
										if(linkChar>0){
											g.fillRect(x,chy+cy-ftY,font.getCharWidth(c)+charSpacing,ftY);
										}
										x=x+font.drawChar(g, x,chy, c)+charSpacing;
									}
									atStart=false;
								}
							}
						}
					}else{
						// showImageLink returns how many rows the image takes, and the negated
						// result is the one marker char it uses. If the image would run past the
						// last row and this is not the first row, np becomes 0 so the marker is
						// not consumed and the image starts the next page.
						trs=showImageLink(x, chy,cy,down,pos);
						np=-np;
						if((j+trs)>p && j!=0){
							np=0;
						}
						if(trs>0){
							trs--;
							linkChar=markLink(x, chy, pos);
						}
						if(!down){
							pos=pos-np;
						}
					}
					if(down){
						pos=pos+np;
						chy+=cy;
					}else{
						chy-=cy;
					}
				}			
			}
			// The right edge is a progress bar: green down to pos/textLength of the height and red
			// below, with a black tick at the boundary. For example, pos 4000 of 8000 on a 300 px
			// area splits at 150. An empty text draws it all red.
			int p2=textLength;
			if(p2==0){
				g.setColor(255,0,0);
				g.fillRect(clipWidth-1,0,1,clipHeight);
			}else{
				p2=pos*clipHeight/p2;
				g.setColor(0,255,0);
				g.fillRect(clipWidth-1,0,1,p2);
				g.setColor(255,0,0);
				g.fillRect(clipWidth-1,p2,1,clipHeight-p2);
				g.setColor(0);
				g.fillRect(clipWidth-2,p2-2,2,4);
			}
			// Backwards drawing meets links in reverse order, so first and last are swapped back
			// into text order.
			if(!down){
				int d=drawFirstLink;
				drawFirstLink=drawLastLink;
				drawLastLink=d;
			}
			// A focus outside the drawn range wraps to the other end, so stepping past the last
			// link lands on the first. A focus parked past every link, as run and renderAndWait
			// do, lands on the first link on the page.
			if(drawFirstLink>=0){
				if(focusLink<drawFirstLink){
					focusLink=drawLastLink;
				}else if(focusLink>drawLastLink){
					focusLink=drawFirstLink;
				}
				int px=links[focusLink].x;
				int py=links[focusLink].y;
				if(linkImageLeft!=null){
					g.drawImage(linkImageLeft,px+3,py+3,Graphics.TOP|Graphics.LEFT);
				}
			}
		}else{
			//landscape
			int p=clipWidth/cy;
			// In landscape, lines are columns drawn from the right edge leftward, and measureLine
			// uses the clip height as the line length.
			int chx;
			if(down){
				chx=clipWidth;
			}else{
				chx=clipWidth-(p-1)*cy;
			}
			for(int j=0;j<p;j++){
				if(trs>0){
					trs--;
					if(down){
						chx-=cy;
					}else{
						chx+=cy;
					}
				}else{			
					int np=measureLine(pos,down,clipHeight);
					if(np>=0){
						if(np==0)break;
						if(rtl){
							y=clipHeight-marginX;
						}else{
							y=marginX;
						}
						boolean atStart=true;
						if(!down)pos=pos-np;
						for(int i=0;i<np;i++){
							char c=charAt(pos+i);
							char next=charAt(pos+i+1);							
							if(c==0)break;
							if(isLinkChar(c)){
								if(linkChar==0){
									linkChar=markLink(chx,y,pos+i);
								}
								if(isLinkChar(next) && c!=next){
									linkChar=0;
								}
							}else{
								if(!isLinkChar(next) && linkChar>0){
									linkChar=0;
								}else if(isLinkChar(next) && linkChar!=next){
									linkChar=0;
								}
								if(!atStart || !isSpace(c)){
									if(linkChar==0){
										g.setColor(fgColors[colorScheme]);
									}else{
										g.setColor(linkColors[colorScheme]);
									}
									if(rtl){
										y=y-font.getCharWidth(c)-charSpacing;
										if(linkChar>0){
											g.fillRect(chx-cy-ftY,y,ftY,font.getCharWidth(c)+charSpacing);
										}
										font.drawChar(g, chx,y, c);
									}else{
										if(linkChar>0){
											g.fillRect(chx-cy-ftY,y,ftY,font.getCharWidth(c)+charSpacing);
										}
										y=y+font.drawChar(g, chx,y, c)+charSpacing;
									}
									atStart=false;
								}
							}
						}						
					}else{
						trs=showImageLink(chx,y,cy,down,pos);
						np=-np;
						if((j+trs)>p && j!=0){
							np=0;
						}
						if(trs>0){
							trs--;
							linkChar=markLink(chx,y,pos);
						}
						if(!down){
							pos=pos-np;
						}
					}
					if(down){
						pos=pos+np;
						chx-=cy;
					}else{
						chx+=cy;
					}
				}			
			}
			int p2=textLength;
			if(p2==0){
				g.setColor(255,0,0);
				g.fillRect(0,clipHeight-1,clipWidth,1);
			}else{
				p2=pos*clipWidth/p2;
				g.setColor(0,255,0);
				g.fillRect(clipWidth-p2,clipHeight-1,p2,1);
				g.setColor(255,0,0);
				g.fillRect(0,clipHeight-1,clipWidth-p2,1);
				g.setColor(0);
				g.fillRect(clipWidth-p2-2,clipHeight-2,4,2);
			}
			if(!down){
				int d=drawFirstLink;
				drawFirstLink=drawLastLink;
				drawLastLink=d;
			}
			if(drawFirstLink>=0){
				if(focusLink<drawFirstLink){
					focusLink=drawLastLink;
				}else if(focusLink>drawLastLink){
					focusLink=drawFirstLink;
				}
				int px=links[focusLink].x;
				int py=links[focusLink].y;
				if(linkImageRight!=null){
					g.drawImage(linkImageRight,px-3,py+3,Graphics.TOP|Graphics.RIGHT);
				}
			}
		}
		// Chars covered by the page in either direction; run and renderAndWait add it to or
		// subtract it from position.
		int pageEnd;
		if(down){
			pageEnd=pos-shift;
		}else{
			pageEnd=shift-pos;
		}
		// Timing is kept only for a new largest page, so lastPageTime always pairs with
		// maxPageChars.
		if(pageEnd>maxPageChars){
			lastPageTime=(int) (System.currentTimeMillis()-t);
			maxPageChars=pageEnd;
		}
		// Four equal buttons that match pointerPressed's quarters: M opens the menu, F cycles the
		// font, and the two triangles page back and forward.
		if(touchScreen){		
			clipHeight=nscr;
			g.setColor(fgColors[colorScheme]);
			int bs=clipWidth>>2;
			for(int i=0;i<4;i++){
				g.fillRoundRect(1+i*bs,clipHeight-bottomBarHeight-1,bs-2,bottomBarHeight,16,16);			
			}
			Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
			g.setColor(bgColors[colorScheme]);
			g.setFont(f);
			g.drawChar('M',1+(bs>>1),clipHeight-(bottomBarHeight+f.getHeight()>>1)-1,Graphics.HCENTER|Graphics.TOP);
			g.drawChar('F',1+bs+(bs>>1),clipHeight-(bottomBarHeight+f.getHeight()>>1)-1,Graphics.HCENTER|Graphics.TOP);
			// Each triangle is built one row per iteration; the first widens downward and the
			// second widens upward.
			for(int i=0;i<bottomBarHeight>>1;i++){
				g.fillRect(1+bs*2+(bs>>1)-i,clipHeight-bottomBarHeight+i+(bottomBarHeight>>2),2+(i<<1),1);
				g.fillRect(1+bs*3+(bs>>1)-i,clipHeight-i-(bottomBarHeight>>2),2+(i<<1),1);				
			}
			// A pending touch that markLink matched to a link during this draw opens that link
			// from the worker loop; a touch that hit no link opens nothing.
			if(touchX>=0 && touchY>=0 && touchHitY>=0){
				post(ACTION_TOUCH_LINK,focusLink);
			}
			// The touch is consumed by this draw, whether or not it hit a link.
			touchX=-1;
			touchY=-1;
			return pageEnd;
		}
		return pageEnd;
	}

	/**
	 * A non-positive code vibrates for 500 ms and code 1 for 1000 ms, both only on profile2
	 * devices. The current page is re-rendered in every case.
	 */
	public void update(int error) {
		if(error<=0 & profile2)display.vibrate(500);
		if(error==1 & profile2)display.vibrate(1000);
		post(ACTION_RENDER,position);
	}

	/**
	 * Zero-pads to two digits; values of 100 or more print in full.
	 */
	private String pad2(int n) {
		return (n<10)?"0"+Integer.toString(n):Integer.toString(n);
	}

	/**
	 * Text is read in 4096-char blocks from "/book<n>.dat" and cached in four slots chosen by
	 * block number & 3. Example: n=10000 gives block 2, slot 2, offset 1808; blocks 2 and 6 share
	 * that slot and evict each other. Each char is XORed with passwordKey as it is read, and a
	 * short or missing block is zero-filled, so char 0 marks the text end for drawPage.
	 */
	private synchronized char charAt(int n) {
		int block=n >> 12;
		int slot=block & 3;
		// The slot is marked loaded before reading, so a block that fails to read stays cached as
		// zeros instead of being retried on every char.
		if(blockLoaded[slot]!=block){
			blockLoaded[slot]=block;
			try{
				InputStream is=this.getClass().getResourceAsStream("/book"+block+".dat");
				DataInputStream in=new DataInputStream(is);
				int fi=0;
				try{
					for(int i=0;i<4096;i++){
						blockChars[slot][fi++]=(char) (in.readChar() ^ passwordKey);
					}
				}catch(EOFException e){
				}
				for(int i=fi;i<4096;i++)blockChars[slot][i]=0;
				in.close();
			}catch(Exception e){
				for(int i=0;i<4096;i++)blockChars[slot][i]=0;
			}
		}
		return blockChars[slot][n & 0xFFF];
	}

	//takes the queued action and clears the queue
	private synchronized int takeQueued() {
		pendingAction=queuedAction;
		pendingArg=queuedArg;
		queuedAction=ACTION_IDLE;
		return pendingAction;
	}
	
	/**
	 * Non-marker chars, and all chars when no link table loaded, report UNKNOWN, which measureLine
	 * treats as ordinary text.
	 */
	private int linkType(char c) {
		if(isLinkChar(c) && links!=null){
			return links[c-linkMinChar].type;
		}else{
			return TLinkItem.UNKNOWN;
		}
	}

	/**
	 * Adds this session's seconds to the stored total, e.g. 3725 s gives "01:02:05"; hours of 100
	 * or more print more digits.
	 */
	private String elapsedTime() {
		int u=usedSeconds+(int) ((System.currentTimeMillis()-sessionStart)/1000);
		int h=u/3600;
		int s=u % 3600;
		int m=s/60;
		s=s % 60;
		return pad2(h)+":"+pad2(m)+":"+pad2(s);
	}

	/**
	 * Reads with default 3 so any value other than 0 or 1 falls back to defaultValue.
	 */
	private boolean readBool(int idx, boolean defaultValue) {
		switch(readInt(idx,3)){
			case 0: return false;
			case 1: return true;
			default: return defaultValue;
		}
	}

	/**
	 * Missing records, non-numeric text and record-store errors all yield defaultValue.
	 */
	private int readInt(int idx,int defaultValue) {
		try{
			return Integer.parseInt(readString(idx,Integer.toString(defaultValue)));
		}catch(Exception e){
			return defaultValue;
		}
	}

	/**
	 * Each char is two bytes, high byte first, e.g. 'A' is 0x00 0x41; an odd last byte is ignored.
	 * A missing, empty or single "\0" record returns defaultValue.
	 */
	private String readString(int idx, String defaultValue) {
		try{
			byte[]ss=recordStore.getRecord(idx);
			if(ss==null || ss.length<1)return defaultValue;
			char[]chs=new char[ss.length>>1];
			for(int i=0;i<chs.length;i++){
				chs[i]=(char) (((ss[i*2]& 0xff)<<8)|(ss[i*2+1]& 0xff));
			}
			if(chs.length==1 && chs[0]==0)return defaultValue;
			return new String(chs);
		}catch(RecordStoreException e){
			return defaultValue;
		}
	}

	/**
	 * A missing key gives "", which showMenu and showHelp use as the end marker when walking
	 * string ids upward.
	 */
	private String str(int n) {
		String s=(String) strings.get(new Integer(n));
		if(s==null)s="";
		return s;
	}

	/**
	 * Pads with a space on each side, used when labels and numbers are glued into one line.
	 */
	private String spaced(int i) {
		return " "+str(i)+" ";
	}

	//returns the number of chars in the line, or a negative value for an image line
	private int measureLine(int pos, boolean down,int w) {
		// Widths accumulate from the left margin until they reach w minus the margin. Link markers
		// other than image objects take no width, and rtl is reset so it only reflects this line.
		int nx=marginX;
		int maxX=w-marginX;
		int wp=-1; //word break position
		rtl=false;
		// Forward scan: a newline ends the line and is counted in it. An image marker ends the
		// line just before it, or returns -1 when it is the first char.
		if(down){
			for(int p=pos;p<textLength;p++){
				char c=charAt(p);
				int t=linkType(c);
				if(t==TLinkItem.IMAGE_OBJECT){
					if(p==pos){
						return -1;
					}
					return p-pos;
				}
				if(t==TLinkItem.UNKNOWN){
					rtl|=isRtl(c);
					if(isNewline(c)){
						return p-pos+1;
					}
					if(isBreak(c)){
						wp=p;
					}
					nx=nx+font.getCharWidth(c)+charSpacing;
				}
				// With word wrap, the line ends just after the last break char. For example, pos
				// 100, a space at 130 and overflow at 140 give 31; without a break, or without
				// wrap, it gives 40 and char 140 starts the next line.
				if(nx>=maxX){
					if(wordWrap){
						if(wp>pos){
							return wp-pos+1;
						}
						return p-pos;
					}
					return p-pos;
				}
			}
			return textLength-pos;
		}
		// Backward scan from pos toward the text start, using the same width limit. A newline
		// other than the one at pos stops it, and so does an image marker.
		for(int p=pos;p>=0;p--){
			char c=charAt(p);
			int t=linkType(c);
			if(t==TLinkItem.IMAGE_OBJECT){
				if(p==pos){
					return -1;
				}
				return p-pos;
			}
			if(t==TLinkItem.UNKNOWN){
				rtl|=isRtl(c);
				if(isNewline(c)){
					if(p!=pos)return pos-p;
				}else if(isBreak(c)){
					wp=p;
				}
				nx=nx+font.getCharWidth(c)+charSpacing;
			}
			if(nx>=maxX){
				// With wrap, the start moves forward from the last break seen to the first char
				// after it that is not a break, so the line does not begin with blanks.
				if(wordWrap){
					if(wp>=p){
						for(int i=wp;i<pos;i++){
							if(!isBreak(charAt(i))){
								return pos-i;
							}
						}
						return pos-p;
					}
					return pos-p;
				}
				return pos-p;
			}
		}
		// Reaching the text start returns pos, so the line runs down to char 0.
		return pos;
	}

	//initialization run on the worker thread
	private void initState() {
		// Runs on the worker for ACTION_INIT. The splash paint that waitForStart waits for also
		// records the clip size used for the offscreen image.
		choiceGroups=new ChoiceGroup[10];
		textFields=new TextField[10];
		gauges=new Gauge[10];		
		bookmarkPositions=new int[bookmarkCount];
		bookmarkTitles=new String[bookmarkCount];
		colorScheme=0;
		fontIndex=0;
		blockLoaded=new int[4];
		for(int i=0;i<blockLoaded.length;i++)blockLoaded[i]=-1;
		blockChars=new char[4][4096]; //4 blocks cached
		screenMode=2;
		// Waits at most about 2 s (10 polls of 200 ms) for the splash to paint.
		waitForStart(2);
		// A missing or zero length from the config falls back to 8000 chars.
		if(textLength<=0){
			textLength=8000;
		}
		try{
			pointImage=Image.createImage("/point.png");
		}catch(Exception e){}		
		try{
			linkImageLeft=Image.createImage("/linkp.png");
		}catch(Exception e){}
		try{
			linkImageRight=Image.createImage("/linkl.png");
		}catch(Exception e){}		
		try{
			backgroundImage=Image.createImage("/background.png");
		}catch(Exception e){}
		// Commands are labelled from the config strings, so they can only be built after
		// loadConfig.
		cancelCommand=new Command(str(1100),Command.CANCEL,90);
		okCommand=new Command(str(1101),Command.OK,20);
		selectCommand=new Command(str(1102),Command.OK,20);
		actionCommand=new Command(str(1103),Command.OK,20);
		closeCommand=new Command(str(1104),Command.CANCEL,20);
		menuCommand=new Command(str(1105),Command.HELP,10);
		webCommand=new Command(str(1106),Command.OK,80);		
		// Pads the store to 40 records so the ids that loadSettings and saveSettings use, 1 to 25,
		// exist before setRecord is called on them.
		openRecordStore(40);
		loadSettings();
		imageRenderer=new TImage(profile2,imageMargin);
		loadFont();
		// Counts this launch; saveSettings writes the count back.
		visitCount++;
		searchFromStart=true;
	}

	private void drawBackground(Graphics g,int color) {
		clipWidth=g.getClipWidth();
		clipHeight=g.getClipHeight();
		g.setColor(color);
		g.fillRect(0, 0, clipWidth, clipHeight);
	}
	
	private boolean isVisible(char c) {
		return c>' ';
	}

	private boolean isNewline(char ch) {
		return ch=='\n';
	}

	private boolean isBreak(char ch) {
		// Full stop, comma and every char up to space, including newline, control chars and char
		// 0, count as word breaks.
		return ch=='.' | ch==',' | ch<=' ';
	}

	private boolean isLinkChar(char c) {
		return c>=linkMinChar & c<=linkMaxChar;
	}

	private boolean isRtl(char ch) {
		// The range starts at the Hebrew block and covers right-to-left scripts; link markers
		// inside it are excluded.
		return ch>=0x0590 & ch<=0x07FF & !isLinkChar(ch);
	}
	
	private boolean isSpace(char c){
		return c<=' ';
	}

	/**
	 * Folds 16 salt chars with the key: each round shifts the sum left and XORs in salt char ^ key
	 * ^ round, masked to 16 bits. The result is compared with the stored hash, so the salt must
	 * hold at least 16 chars.
	 */
	private boolean checkPassword(int k) {
		int c=0;
		String s=salt;
		for(int i=0;i<16;i++){
			c=((c<<1)^(((s.charAt(i)^k^i)) & 0xFFFF));
		}
		return c==passwordHash;
	}

	/**
	 * Keys map to game actions: UP previous page, LEFT previous link, RIGHT next link, FIRE menu;
	 * anything else falls to next page. In landscape the directions rotate with the text.
	 */
	public synchronized void keyPressed(int k, int a) {
		// Any key also ends the splash wait in ACTION_INIT by setting started.
		lastInputTime=System.currentTimeMillis();
		started=true;
		switch(screenMode){
			case 3://page
				// running is false while a form is up (set by showForm) and true again after
				// renderAndWait shows a page, so page keys are ignored behind forms.
				if(!running)return;
				switch(k){
					// Negative codes are soft keys: one that reports game action UP pages back,
					// and the others open the menu.
					case -11: case -10: case -7: case -6: case -1: //soft keys
						if(a==Canvas.UP){
							k=Canvas.UP;
							break;
						}
						k=Canvas.FIRE;
						break;
					// Codes 21 and 22 act as the menu key only on profile2 devices and are ignored
					// elsewhere.
					case 21: case 22:
						if(!profile2)return;
						k=Canvas.FIRE;
						break;
					case Canvas.KEY_POUND: case Canvas.KEY_STAR:
					// Digit, star and pound keys keep their own codes for the second switch.
					case Canvas.KEY_NUM0:case Canvas.KEY_NUM1:case Canvas.KEY_NUM2:case Canvas.KEY_NUM3:case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM5:case Canvas.KEY_NUM6:case Canvas.KEY_NUM7:case Canvas.KEY_NUM8:case Canvas.KEY_NUM9:
						break;
					default:
						// Other keys go by game action. In landscape the arrows rotate with the
						// text, e.g. DOWN becomes RIGHT (next link) and LEFT becomes DOWN (next
						// page).
						switch(a){
							case Canvas.UP:
								if(landscape){
									k=Canvas.LEFT;
									break;
								}
								k=Canvas.UP;
								break;
							case Canvas.LEFT:
								if(landscape){
									k=Canvas.DOWN;
									break;
								}
								k=Canvas.LEFT;
								break;
							case Canvas.RIGHT:
								if(landscape){
									k=Canvas.UP;
									break;
								}
								k=Canvas.RIGHT;
								break;
							case Canvas.DOWN:
								if(landscape){
									k=Canvas.RIGHT;
									break;
								}
								k=Canvas.DOWN;
								break;
							case Canvas.FIRE:
								k=Canvas.FIRE;
								break;
							default:
								break;
						}
						break;
				}
				switch(k){
					case Canvas.UP: //previous page
						autoScroll=false;
						post(ACTION_PREV_PAGE,0);
						return;
					case Canvas.LEFT: //previous link
						prevLink();
						return;
					case Canvas.RIGHT: //next link
						nextLink();
						return;
					case Canvas.FIRE: case Canvas.KEY_STAR: //menu
						// Only a real FIRE action opens a selected link; soft keys and star always
						// open the menu.
						if(a==Canvas.FIRE && firstLink>=0){
							openLink();
						}else{
							showMenu();
						}
						return;
					case Canvas.KEY_NUM0: //next font
						// loadFont wraps the index back to 0 after the last font. History is
						// cleared because the line breaks change.
						history[0]=-1;
						fontIndex++;
						loadFont();
						post(ACTION_RENDER,position);
						return;
					case Canvas.KEY_NUM1: //goto
						showGoto();
						return;
					case Canvas.KEY_NUM2: //add bookmark
						rememberPosition(false);
						return;
					case Canvas.KEY_NUM3: //bookmarks
						showBookmarks();
						return;
					case Canvas.KEY_NUM4: //search
						autoScroll=false;
						showSearch();
						return;
					case Canvas.KEY_NUM5: //settings
						showSettings();
						return;
					case Canvas.KEY_NUM6: //light
						showLight();
						return;
					case Canvas.KEY_NUM7: //auto scroll
						showAutoScroll();
						return;
					case Canvas.KEY_NUM8://time
						autoScroll=false;
						showTime();
						return;
					case Canvas.KEY_NUM9: //search next
						if(searchText!=null && searchText.length()>0){
							autoScroll=false;
							searchStopped=false;
							// Starting one char past the page start keeps the current match from
							// being found again.
							post(ACTION_SEARCH,position+1);
							showSearchProgress(position+1);
						}
						return;
					default: //next page
						autoScroll=false;	
						post(ACTION_NEXT_PAGE,0);
						return;
				}
			// TImage gets the key first; when it does not consume it, the view returns to the page
			// at the current position.
			case 10://image
				if(imageRenderer.keyPressed(k,a)){
					canvas.repaint();
					break;
				}
				screenMode=3;
				post(ACTION_RENDER,position);
				break;
			default:
				break;
		}
	}

	/**
	 * Acts on links[linkIndex] and returns true only when it switched to the image view or queued
	 * a render, so callers know not to post their own refresh. Failures, including a non-numeric
	 * label, return false.
	 */
	private boolean openLink() {
		if(links==null) return false;
		try{
			// No link drawn on the current page means there is nothing to open.
			if(firstLink<0)return false;
			switch(links[linkIndex].type){
				case TLinkItem.IMAGE:
				case TLinkItem.IMAGE_OBJECT: //image
					screenMode=10;
					display.setCurrent(canvas);
					canvas.repaint();
					return true;
				case TLinkItem.URL: //web
					if(platformRequest("http://"+links[linkIndex].data)){
						destroyApp(true);
						notifyDestroyed();
						return false;
					}
					pause(500);
					return false;
				case TLinkItem.PHONE: //phone
					platformRequest("tel:"+links[linkIndex].data);
					pause(500);
					return false;
				case TLinkItem.SMS: //sms
					if(sms==null)sms=new TSms(this);
					sms.sendSms(links[linkIndex].data);
					return false;
				case TLinkItem.LABEL: //position in the book
					// A label's data is a char position in the book, rendered like a goto.
					post(ACTION_RENDER,Integer.parseInt(links[linkIndex].data));
					break;
				case TLinkItem.FILE: //file
					if(platformRequest("file:///"+links[linkIndex].data)){
						destroyApp(true);
						notifyDestroyed();
						return false;
					}
					pause(500);
					return false;
				default:
					return false;
			}			
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Record order must match saveSettings exactly, starting at record id 1; missing or empty
	 * records keep the listed defaults.
	 */
	private void loadSettings() {
		int idx=1;
		// Record 1 is read here but record 21 overwrites visitCount further down.
		visitCount=readInt(idx++,0);
		//bookmarks
		for(int i=0;i<bookmarkCount;i++){
			bookmarkPositions[i]=readInt(idx++,0);
			bookmarkTitles[i]=readString(idx++,"");
		}
		//light
		lightMode=readInt(idx++,1);
		lightLevel=readInt(idx++,100);
		landscape=readBool(idx++,false);			
		wordWrap=readBool(idx++, true);
		//settings
		lineSpacing=readInt(idx++,1);
		charSpacing=readInt(idx++,0);
		colorScheme=readInt(idx++,0);
		autoScroll=readBool(idx++,false);
		scrollSeconds=readInt(idx++,3);
		visitCount=readInt(idx++, 0);
		usedSeconds=readInt(idx++, 0);
		searchText=readString(idx++, null);
		fontIndex=readInt(idx++, 0);
		// The default is the current key, so an empty record keeps whatever key is already set.
		passwordKey=readInt(idx++, passwordKey);
	}

	/**
	 * Returns the number of text rows the inline image takes, or 0 when the char at pos is not an
	 * image-object marker.
	 */
	private int showImageLink(int x, int y,int cy, boolean down, int pos) {
		char c=charAt(pos);
		if(linkType(c)==TLinkItem.IMAGE_OBJECT && imageRenderer!=null){
			return imageRenderer.showImageInText(x, y,cy, links[c-linkMinChar]);
		}
		return 0;
	}

	/**
	 * Sets defaults first, then reads /cfg.dat in a fixed order. Ints are 4-byte big-endian and
	 * strings come through readUtf. Any failure stops reading silently, and fields not yet reached
	 * keep their defaults.
	 */
	private void loadConfig(){
		touchX=-1;
		touchY=-1;
		bottomBarHeight=32;
		history=new int[50];
		for(int i=0;i<history.length;i++)history[i]=-1;
		try{
			splashImage=Image.createImage("/splash.png");
		}catch(Exception e){}
		try{
			// A missing resource fails on the first read inside the same try, so it is handled
			// like a short file.
			cfgStream=this.getClass().getResourceAsStream("/cfg.dat");
			dataIn=new DataInputStream(cfgStream);
			textLength=dataIn.readInt();
			lineSpacing=dataIn.readInt();
			charSpacing=dataIn.readInt();
			wordWrap=dataIn.readInt()!=0;
			landscape=dataIn.readInt()!=0;
			schemeCount=dataIn.readInt();
			bgColors=new int[schemeCount];
			fgColors=new int[schemeCount];
			linkColors=new int[schemeCount];
			for(int i=0;i<schemeCount;i++){
				bgColors[i]=dataIn.readInt();
				fgColors[i]=dataIn.readInt();
				linkColors[i]=dataIn.readInt();
			}
			marginX=dataIn.readInt();
			imageMargin=dataIn.readInt();
			splashSeconds=dataIn.readInt();
			builtinFontCount=dataIn.readInt();
			startPos=dataIn.readInt();
			linkMinChar=dataIn.readInt();
			linkMaxChar=dataIn.readInt();
			// One link entry per marker char, e.g. a range of 100 to 115 reads 16 entries.
			int n=linkMaxChar-linkMinChar+1;
			links=new TLinkItem[n];
			for(int i=0;i<n;i++){
				links[i]=new TLinkItem(readUtf(dataIn));
			}
			passwordEnabled=dataIn.readInt();
			salt=readUtf(dataIn);
			passwordHash=dataIn.readInt();
			//read strings
			int nstr=dataIn.readInt();
			// String ids are arbitrary ints; str looks them up by value.
			strings=new Hashtable();
			for(int i=0;i<nstr;i++){
				strings.put(new Integer(dataIn.readInt()),readUtf(dataIn));
			}
		}catch(Exception e){
		}		
		try{
			dataIn.close();
		}catch(Exception e){}
	}

	/**
	 * Only the index moves; the re-render at the same position keeps linkIndex as the focus, and
	 * drawPage wraps it into the links on the page.
	 */
	private void nextLink() {
		linkIndex++;
		post(ACTION_RENDER,position);
	}

	/**
	 * Creates the store if needed and appends empty records, each holding a single "\0" char that
	 * readString maps to the default, until it holds recordCount records.
	 */
	private void openRecordStore(int recordCount){
		try{
			recordStore = RecordStore.openRecordStore("bk",true);
			int n=recordStore.getNumRecords();
			// Existing records are left untouched, so saved settings survive restarts.
			if(n<recordCount){
				for(int i=n;i<recordCount;i++ ){
					writeString(-1,null);
				}
			}
		}catch(RecordStoreException rse){
		}	
	}

	/**
	 * Synchronized on the MIDlet, so it never runs at the same time as keyPressed or
	 * pointerPressed; the worker's page drawing is not synchronized this way.
	 */
	public synchronized void paint(Graphics g) {
		try{
			switch(screenMode){
				case 0:
					drawBackground(g, 0);
					break;
				// The white screen is the first thing the worker waits for; profile2 canvases are
				// also switched by setScreenMode(true).
				case 1:
					if(profile2){
						canvasInit.setScreenMode(true);
					}
					drawBackground(g, 0xFFFFFF);
					break;
				case 2:
					drawSplash(g);
					break;
				case 10:
					imageRenderer.showFullImage(g,links[linkIndex]);
					break;
				default:
					drawFrame(g);
			}
			lastMode=screenMode;
		}catch(Exception e){
			showFatalError(new String[]{"paint ",e.getClass().toString()});
		}
	}

	public void pauseApp() {
	}

	public synchronized void pointerDragged(int x, int y) {
	}

	/**
	 * Touches are turned into the same key codes and game actions that keyPressed handles.
	 */
	public synchronized void pointerPressed(int x, int y) {
		if(screenMode==10){ //image mode
			// In image mode, the bottom-left area a quarter wide and a quarter high sends FIRE.
			// Any other tap sends a horizontal then a vertical direction by half, e.g. (10,10) on
			// 240x320 sends LEFT then UP.
			if(x<clipWidth>>2 && y>clipHeight-(clipHeight>>2)){
				keyPressed(0,Canvas.FIRE);
			}else{
				if(x<clipWidth>>1){
					keyPressed(0,Canvas.LEFT);
				}else{
					keyPressed(0,Canvas.RIGHT);
				}
				if(y<clipHeight>>1){
					keyPressed(0,Canvas.UP);
				}else{
					keyPressed(0,Canvas.DOWN);
				}
			}
		}else if(y>clipHeight-bottomBarHeight){
			// Bottom-bar quarters: the first acts as star (menu), the second as key 0 (next font),
			// the third as UP (previous page) and the fourth as DOWN (next page).
			int k=0;
			int a=0;
			int bs=clipWidth>>2;
			if(x>=0 && x<bs){
				k=Canvas.KEY_STAR;
			}else if(x>=bs && x<bs*2){
				k=Canvas.KEY_NUM0;
			}else if(x>=bs*2 && x<bs*3){
				a=Canvas.UP;
			}else{
				a=Canvas.DOWN;
			}
			keyPressed(k, a);
		}else{
			// Taps on the text are stored and the page is re-rendered so drawPage and markLink can
			// test which link lies under the tap.
			touchX=x;
			touchY=y;
			post(ACTION_RENDER,position);
		}
	}

	/**
	 * Like nextLink, the re-render wraps an index before the first drawn link around to the last.
	 */
	private void prevLink() {
		linkIndex--;
		post(ACTION_RENDER,position);
	}

	/**
	 * Overwrites any queued action that the worker has not taken yet.
	 */
	private synchronized void post(int action, int arg) {
		queuedAction=action;
		queuedArg=arg;
	}

	private String readUtf(DataInputStream in) throws IOException{
		//read count
		int n=in.readInt();
		// The format is a 4-byte count followed by that many 2-byte chars, read with
		// DataInputStream calls rather than readUTF.
		char[]chs=new char[n];
		for(int i=0;i<n;i++){
			chs[i]=in.readChar();
		}
		return new String(chs);		
	}

	/**
	 * Worker loop; every page layout and frame handoff happens here, one queued action at a time.
	 */
	public void run() {
		int action = -1;
		boolean lightAvailable=true;
		try{
			// The brief pause and the wait for a painted white screen come before any action is
			// taken, including the queued ACTION_INIT.
			pause(200);
			screenMode=1;
			waitForStart(1);
			// isAlive is true for the running thread itself, so the loop ends only through an
			// exception.
			while(thread.isAlive()){
				action=takeQueued();
				switch(action){
					case ACTION_IDLE:{
						// Idle turns sleep 100 ms, which also sets the rate of auto-scroll and
						// backlight checks.
						pause(100);
						long ts=System.currentTimeMillis();
						// Auto scroll pages forward once scrollSeconds pass since lastTick, which
						// renderAndWait refreshes after each shown page; it is paused while a form
						// is up.
						if(autoScroll && running && lastTick+scrollSeconds*1000<ts){
							resetLinkState();
							post(ACTION_NEXT_PAGE,0);
							lastTick=ts;
						}
						// The light level is 0 for off or lightLevel for on, set through the
						// canvas. The first failure disables light control for the rest of the
						// run.
						if(hasDeviceControl && lightAvailable){
							try{
								int b=0;
								// Mode 1 is always on. Mode 0 lights only during auto scroll,
								// because the timeout term below turns negative. Mode k of 2 or
								// more stays lit for 10*(k-1) seconds after the last input, e.g.
								// mode 3 gives 20 s.
								switch(lightMode){
									case 1:
										b=lightLevel;
										break;
									default:
										if(autoScroll){
											b=lightLevel;
											break;
										}
										if(lastInputTime+10000*(lightMode-1)>=ts){
											b=lightLevel;
										}
										break;
								}
								canvasInit.setLight(b);
							}catch(Throwable e){
								lightAvailable=false;	
							}
						}
						continue;
					}
					case ACTION_RENDER:
						break;
					// The next page was already drawn into offscreen by the last renderAndWait, so
					// it is shown without laying it out again; at the text end nothing happens.
					case ACTION_NEXT_PAGE:
						if(nextPosition<textLength){
							for(int i=history.length-1;i>0;i--)history[i]=history[i-1];
							history[0]=position;
							position=nextPosition;
							pageShift=nextShift;
							renderAndWait();
						}
						continue;
					case ACTION_PREV_PAGE:{
						// A stored start is redrawn forward. Without one, the page ending at
						// position is laid out backwards and position moves back by its length. At
						// position 0 the first page is drawn forward instead.
						if(history[0]!=-1){
							position=history[0];
							for(int i=0;i<history.length-1;i++)history[i]=history[i+1];
							history[history.length-1]=-1;
							pageShift=drawPage(offscreen.getGraphics(),position,true);
						}else{
							if(position<=0){
								position=0;
								pageShift=drawPage(offscreen.getGraphics(),position,true);
							}else{
								pageShift=drawPage(offscreen.getGraphics(),position,false);
							}
							position-=pageShift;
							if(position<0)position=0;
						}
						renderAndWait();
						continue;
					}
					case ACTION_SEARCH:{
						int n=search(pendingArg, searchText);
						// -1 means stopped or not found: the title reports which, the gauge is
						// filled when the search ran to the end, and Cancel is replaced by Close.
						if(n==-1){
							if(searchStopped){
								searchProgressForm.setTitle(str(506));
							}else{
								searchProgressForm.setTitle(str(507));
								gauges[0].setValue(textLength-1);
							}
							searchProgressForm.removeCommand(cancelCommand);
							searchProgressForm.addCommand(closeCommand);
							continue;
						}
						position=n;
						linkIndex=0;
						pageShift=drawPage(offscreen.getGraphics(),position,true);
						renderAndWait();
						continue;
					}
					// Shows the current offscreen content with the selected link, keeping the link
					// range from the last draw instead of laying out again.
					case ACTION_FOCUS:{ //redraw for link focus
						focusLink=linkIndex;
						drawFirstLink=firstLink;
						drawLastLink=lastLink;
						renderAndWait();
						continue;
					}
					// Posted by showForm: redraws the current page into offscreen without showing
					// it, so the page is ready when the form closes.
					case ACTION_REDRAW:
						focusLink=linkIndex;
						pageShift=drawPage(offscreen.getGraphics(),position,true);
						continue;
					// Once initState finishes, the splash stays until a key press or until
					// splashSeconds pass; a value of 0 waits only for a key.
					case ACTION_INIT:{
						initState();						
						long waitTill=System.currentTimeMillis()+splashSeconds*1000;
						while(!started){
							pause(100);
							if(splashSeconds!=0 && System.currentTimeMillis()>waitTill)break;
						}
						// Sized from the clip recorded by the last splash paint.
						offscreen=Image.createImage(clipWidth,clipHeight);
						sessionStart=System.currentTimeMillis();
						screenMode=3;
						splashImage=null;
						// The menu command is added only on devices without profile2 or device
						// control; the others reach the menu through keys or touch.
						if(!profile2 && !hasDeviceControl){
							canvas.addCommand(menuCommand);
							canvas.setCommandListener(this);
						}
						resetLinkState();
						// A correct stored key renders from bookmark 0, the spot saved at the last
						// exit; otherwise the password form is shown and nothing renders until it
						// is answered.
						if(checkPassword(passwordKey)){
							pendingArg=bookmarkPositions[0];
							break;
						}
						showPassword();
						continue;
					}
					// Posted by drawPage after a tap hit a link; openLink acts on the link the tap
					// focused.
					case ACTION_TOUCH_LINK:
						if(firstLink>=0){
							openLink();
						}
						continue;
					default:
						continue;
				}
				//render page
				if(position!=pendingArg){
					// A new position parks the focus past every link so drawPage focuses the first
					// link on the page, and back-navigation is reset. Re-rendering the same
					// position keeps the selected link.
					focusLink=links.length+1;
					linkIndex=links.length+1;
					history[0]=-1;
				}else{
					focusLink=linkIndex;
				}
				position=pendingArg;
				// Positions at or past the end are clamped to the last char and laid out
				// backwards, so the final page ends at the text end.
				if(position>=textLength){
					position=textLength-1;
					pageShift=drawPage(offscreen.getGraphics(),position,false);
					position=position-pageShift;
				}else{
					pageShift=drawPage(offscreen.getGraphics(),position,true);
				}
				renderAndWait();
			}
		}catch(Exception e){
			e.printStackTrace();
			showFatalError(new String[]{"run "+action+","+screenMode,""+hasDeviceControl+","+profile2,e.getClass().toString()});
		}
	}

	/**
	 * Writes the same record sequence that loadSettings reads, starting at id 1.
	 */
	private void saveSettings() {
		int idx=1;
		// Record 1 stores visitCount+1, while record 21 stores visitCount itself.
		writeInt(idx++, visitCount+1);
		for(int i=0;i<bookmarkCount;i++){
			writeInt(idx++, bookmarkPositions[i]);
			writeString(idx++, bookmarkTitles[i]);
		}
		//light
		writeInt(idx++, lightMode);
		writeInt(idx++, lightLevel);
		writeBool(idx++, landscape);
		writeBool(idx++, wordWrap);
		//settings
		writeInt(idx++, lineSpacing);
		writeInt(idx++, charSpacing);
		writeInt(idx++, colorScheme);
		writeBool(idx++, autoScroll);
		writeInt(idx++, scrollSeconds);
		writeInt(idx++, visitCount);
		writeInt(idx++, usedSeconds+(int) ((System.currentTimeMillis()-sessionStart)/1000) );
		writeString(idx++, searchText);
		writeInt(idx++, fontIndex);
		// The key is stored only when passwordEnabled is 1; otherwise 0 is stored and the next
		// launch reads 0.
		if(passwordEnabled==1){
			writeInt(idx++, passwordKey);
		}else{
			writeInt(idx++, 0);
		}
	}

	/**
	 * Returns the index of the first match at or after pos, or -1 when the pattern is empty, not
	 * found or stopped.
	 */
	private int search(int pos, String s){
		if(s==null || s.length()<=0)return -1; 
		int e=0;
		try{
			Thread.sleep(200);
		}catch(Exception ex){}
		// Without case sensitivity, both the pattern and each text char are lowercased before
		// comparing.
		if(!caseSensitive){
			s=s.toLowerCase();
		}
		char c1=s.charAt(0);
		int sl=s.length();
		for(int i=pos;i<textLength;i++){
			char c=charAt(i);
			if(!caseSensitive)c=Character.toLowerCase(c);
			if(c==c1){
				boolean matched=true;
				// A candidate whose remaining text is shorter than the pattern ends the whole
				// search, since no later start can fit.
				if(sl>textLength-i)return -1;
				for(int j=1;j<sl;j++){
					char ch=charAt(i+j);
					if(!caseSensitive)ch=Character.toLowerCase(ch);
					if(ch!=s.charAt(j)){
						matched=false;
						break;
					}	
				}
				if(matched) return i;
			}
			e++;
			// The progress gauge moves once per 1024 chars examined.
			if((e & 1023)==0){
				gauges[0].setValue(i);
			}
			if(searchStopped)return -1;						
		}
		return -1;
	}

	/**
	 * Indices below builtinFontCount pick a TLoadableFont, and the next 12 pick TFont slots 0 to
	 * 11. For example, with two loadable fonts, 2 to 13 map to TFont 0 to 11 and 14 wraps to 0.
	 */
	private void loadFont() {
		if(fontIndex>=builtinFontCount+12)fontIndex=0;
		if(fontIndex>=0 & fontIndex<builtinFontCount){
			font=new TLoadableFont(fontIndex);
		}else{
			// Landscape with a non-loadable index switches to loadable font 0, or turns landscape
			// off when no loadable font exists.
			if(landscape==true){ //landscape works only with loadable fonts
				if(builtinFontCount>0){
					fontIndex=0;
					font=new TLoadableFont(fontIndex);
				}else{
					landscape=false;
					font=new TFont(fontIndex);
				}
			}else{
				font=new TFont(fontIndex-builtinFontCount);
			}								
		}
		// Link positions depend on the font, so the selection restarts at 0.
		linkIndex=0;
		focusLink=0;
	}

	private void writeBool(int idx, boolean value) {
		if(value){
			writeInt(idx,1);
		}else{
			writeInt(idx,0);
		}
	}

	private void writeInt(int idx, int i) {
		writeString(idx,Integer.toString(i));
	}

	/**
	 * Stores each char as two bytes, high byte first, the layout readString decodes.
	 */
	private void writeString(int idx,String s) {
		try{
			// null is stored as a single "\0" char, which readString treats as missing and maps to
			// its default.
			if(s==null)s=new String("\0");
			byte[]ss=new byte[s.length()*2];
			for(int i=0;i<s.length();i++){
				char c=s.charAt(i);
				ss[i*2]=(byte) ((c>>8)&0xff);
				ss[i*2+1]=(byte) (c&0xff);
			}
			// A negative index appends a new record, which openRecordStore uses for padding;
			// otherwise the record with that id is replaced.
			if(idx<0){
				recordStore.addRecord(ss,0,ss.length);
			}else{
				recordStore.setRecord(idx, ss,0,ss.length);
			}
		}catch(RecordStoreException e){
		}
	}

	/**
	 * The web command is added after showForm, so it appears on this form alongside Close.
	 */
	private void showAbout() {
		infoForm=new Form(str(900));
		infoForm.append(new StringItem(spaced(901),spaced(906)+"  \n"));
		infoForm.append(pointImage);		
		infoForm.append(new StringItem(spaced(902),spaced(903)));
		infoForm.append(new StringItem(spaced(904),spaced(905)+"  \n"));
		showForm(infoForm,FORM_STYLE_CLOSE);
		infoForm.addCommand(webCommand);
	}

	/**
	 * The interval field holds at most 4 digits.
	 */
	private void showAutoScroll() { 
		autoScrollForm=new Form(str(400));
		choiceGroups[0]=new ChoiceGroup(null,ChoiceGroup.MULTIPLE);
		choiceGroups[0].append(str(401),null);
		choiceGroups[0].setSelectedIndex(0,autoScroll);
		autoScrollForm.append(choiceGroups[0]);
		textFields[0]=new TextField(str(402),Integer.toString(scrollSeconds),4,TextField.NUMERIC);
		autoScrollForm.append(textFields[0]);
		showForm(autoScrollForm,FORM_STYLE_OK_BACK);
	}
	
	private void showBookmarks() {
		//bookmarks
		bookmarksForm=new Form(str(600));
		// Only slots with positive positions are listed, so list indices and slot indices can
		// differ; commandAction maps them back.
		choiceGroups[0]=new ChoiceGroup(str(601),ChoiceGroup.EXCLUSIVE);
		int cp=0;
		for(int i=0;i<bookmarkCount;i++){
			if(bookmarkPositions[i]>0){
				// Shown as a percentage of the text, e.g. 2000 of 8000 gives "25%, " followed by
				// the title.
				choiceGroups[0].append(Integer.toString(bookmarkPositions[i]*100/textLength)+"%, "+bookmarkTitles[i],null);
				cp++;
			}
		}
		if(cp>0){
			choiceGroups[0].setSelectedIndex(0,true);
		}
		bookmarksForm.append(choiceGroups[0]);
		// Select is offered only when at least one bookmark exists.
		if(cp>0)bookmarksForm.addCommand(selectCommand);
		bookmarksForm.addCommand(cancelCommand);
		showForm(bookmarksForm,0);
	}

	private void showSettings() {
		settingsForm=new Form(str(200));
		choiceGroups[0]=new ChoiceGroup(null,ChoiceGroup.MULTIPLE);
		choiceGroups[0].append(str(201),null);
		choiceGroups[0].setSelectedIndex(0,landscape);
		settingsForm.append(choiceGroups[0]);
		choiceGroups[1]=new ChoiceGroup(null,ChoiceGroup.MULTIPLE);
		choiceGroups[1].append(str(202),null);
		choiceGroups[1].setSelectedIndex(0,wordWrap);
		settingsForm.append(choiceGroups[1]);
		textFields[0]=new TextField(str(203),Integer.toString(lineSpacing),2,TextField.ANY);
		settingsForm.append(textFields[0]);
		textFields[1]=new TextField(str(207),Integer.toString(charSpacing),2,TextField.ANY);
		settingsForm.append(textFields[1]);
		// The font field label ends with the highest valid index, 12 + builtinFontCount - 1, which
		// matches the wrap point in loadFont.
		int end=12+builtinFontCount-1;
		textFields[2]=new TextField(str(211)+end,Integer.toString(fontIndex),2,TextField.NUMERIC);
		settingsForm.append(textFields[2]);
		//color schemes with preview
		choiceGroups[4]=new ChoiceGroup(str(212),ChoiceGroup.EXCLUSIVE);
		// Each scheme gets a 24x12 preview showing its background, text and link colors side by
		// side with a black border.
		int w=8;
		int h=12;
		for(int i=0;i<schemeCount;i++){
			Image previewImage=Image.createImage(w*3,h);
			Graphics g=previewImage.getGraphics();
			g.setColor(bgColors[i]);
			g.fillRect(0, 0, w, h);
			g.setColor(fgColors[i]);
			g.fillRect(w, 0, w, h);
			g.setColor(linkColors[i]);
			g.fillRect(w+w, 0, w, h);
			g.setColor(0);
			g.drawRect(0, 0, w*3-1, h-1);
			choiceGroups[4].append(" ",previewImage);
		}		
		choiceGroups[4].setSelectedIndex(colorScheme,true);
		settingsForm.append(choiceGroups[4]);
		showForm(settingsForm,FORM_STYLE_OK_BACK);
	}

	/**
	 * Builds its own exit command, so it works even before initState has created the shared
	 * commands.
	 */
	public void showFatalError(String[] s){
		infoForm=new Form(str(1200));
		if(s!=null){
			for(int i=0;i<s.length;i++){
				infoForm.append(s[i]);
			}
		}
		exitCommand=new Command(str(1107),Command.EXIT,10);
		infoForm.addCommand(exitCommand);
		infoForm.setCommandListener(this);
		running=false;
		display.setCurrent(infoForm);
	}

	/**
	 * Every form and list goes through here: it sets the listener and sets running to false, which
	 * pauses page keys and auto scroll until a page is shown again.
	 */
	private void showForm(Displayable d,int style){
		switch(style){
			case FORM_STYLE_OK_BACK:
				d.addCommand(okCommand);
				d.addCommand(cancelCommand);
				break;
			case FORM_STYLE_CLOSE:
				d.addCommand(closeCommand);
				break;
			default:
				break;
		}
		d.setCommandListener(this);
		running=false;
		display.setCurrent(d);
		// The search progress form is excluded because ACTION_SEARCH was queued just before, and a
		// post here would replace it.
		if(d!=searchProgressForm){
			post(ACTION_REDRAW,0);
		}
	}

	/**
	 * Help strings come in pairs from 701 upward, a title then its text, until a title is empty.
	 */
	private void showHelp() {
		infoForm=new Form(str(700));
		int i=701;
		while(true){
			String s=str(i++);
			if(s.length()<=0)break;
			infoForm.append(pointImage);
			infoForm.append(new StringItem(s,spaced(i++)+"\n"));
		}
		showForm(infoForm,FORM_STYLE_CLOSE);
	}

	/**
	 * Page-rate figures come from the largest page timed by drawPage.
	 */
	private void showInfo() {
		infoForm=new Form(str(800));
		infoForm.append(pointImage);
		infoForm.append(new StringItem(spaced(801),str(813)+"  \n"));
		infoForm.append(pointImage);
		infoForm.append(new StringItem(spaced(802),spaced(803)+textLength+spaced(804)+(position*100/textLength)
				+spaced(805)+elapsedTime()+spaced(806)+visitCount+spaced(807)+"\n"));
		infoForm.append(pointImage);
		infoForm.append(new StringItem(spaced(808),str(814)+"  \n"));
		infoForm.append(pointImage);
		String s=spaced(809)+lastPageTime+spaced(810)+maxPageChars;
		// The rate is chars per second, e.g. 1200 chars in 80 ms gives 15000; it is skipped when
		// no time was recorded, to avoid dividing by zero.
		if(lastPageTime!=0){
			s=s+spaced(811)+(maxPageChars*1000/lastPageTime)+spaced(812);
		}
		infoForm.append(new StringItem(spaced(815),s));
		showForm(infoForm,FORM_STYLE_CLOSE);
	}

	/**
	 * Without device control, only a notice is shown, and light settings cannot change.
	 */
	private void showLight() {
		if(hasDeviceControl){
			lightForm=new Form(str(100));
			choiceGroups[0]=new ChoiceGroup(str(101),ChoiceGroup.EXCLUSIVE);
			choiceGroups[0].append(str(102),null);
			choiceGroups[0].append(str(103),null);
			choiceGroups[0].append(str(104),null);
			choiceGroups[0].append(str(105),null);
			choiceGroups[0].append(str(106),null);
			choiceGroups[0].append(str(107),null);
			choiceGroups[0].setSelectedIndex(lightMode,true);
			lightForm.append(choiceGroups[0]);
			gauges[0]=new Gauge(str(108),true,100,lightLevel);
			lightForm.append(gauges[0]);
			showForm(lightForm,FORM_STYLE_OK_BACK);
		}else{
			infoForm=new Form(str(100));
			infoForm.append(new StringItem(str(109)," "));
			showForm(infoForm,FORM_STYLE_CLOSE);
		}
	}

	/**
	 * Menu order matters: commandAction decodes the selected index by assuming the link entry
	 * comes first and string 306 comes before item 8.
	 */
	private void showMenu() {
		listForm=new List(str(50),List.IMPLICIT);
		//if link selected
		if(firstLink>=0){
			// The link entry's label depends on the selected link's type; URL and file share one
			// label.
			switch(links[linkIndex].type){
				case TLinkItem.IMAGE: case TLinkItem.IMAGE_OBJECT:
					listForm.append(str(51),null);
					break;
				case TLinkItem.URL: case TLinkItem.FILE:
					listForm.append(str(52),null);
					break;
				case TLinkItem.PHONE:
					listForm.append(str(53),null);
					break;
				case TLinkItem.SMS:
					listForm.append(str(54),null);
					break;
				case TLinkItem.LABEL:
					listForm.append(str(55),null);
					break;
				default:
					break;
			}
		}
		// Items come from string ids 0 upward until one is empty.
		String s306=str(306);
		for(int i=0;;i++){
			String s=str(i);
			if(s.length()==0){
				break;
			}
			// When string 306 is longer than one char, it goes in just before item 8 as an extra
			// entry.
			if(i==8 && s306.length()>1){
				listForm.append(s306,null);
				listForm.append(s,null);
			}else{
				listForm.append(s,null);
			}
			if(s.length()==0)break;
		}
		listForm.addCommand(actionCommand);
		listForm.addCommand(cancelCommand);
		// setSelectCommand exists only in MIDP 2, so it is called only on profile2 devices.
		if(profile2){
			listForm.setSelectCommand(actionCommand);
		}		
		showForm(listForm,0);
		// Recorded after the list is shown; commandAction ignores selections in the next 400 ms.
		lastMenuTime=System.currentTimeMillis();
	}

	private void showGoto() {
		gotoForm=new Form(str(300));
		//where to go
		choiceGroups[0]=new ChoiceGroup(str(301),ChoiceGroup.EXCLUSIVE);
		choiceGroups[0].append(str(302),null);
		choiceGroups[0].append(str(303),null);
		choiceGroups[0].append(str(304),null);
		//goto specified percent
		choiceGroups[0].append(str(305),null);
		choiceGroups[0].setSelectedIndex(0,true);
		gotoForm.append(choiceGroups[0]);
		// The percent field starts at the current position, e.g. 3000 of 8000 gives 37.
		textFields[0]=new TextField(null,Integer.toString((position*100)/textLength),5,TextField.NUMERIC);
		gotoForm.append(textFields[0]);
		gotoForm.addCommand(selectCommand);
		gotoForm.addCommand(cancelCommand);
		showForm(gotoForm,0);
	}

	/**
	 * The current key is prefilled; the field accepts up to 20 digits.
	 */
	private void showPassword() {
		passwordForm=new Form(str(1300));
		textFields[0]=new TextField(str(1301),Integer.toString(passwordKey),20,TextField.NUMERIC);
		passwordForm.append(textFields[0]);
		showForm(passwordForm,FORM_STYLE_CLOSE);
	}

	private void showSearchProgress(int pos) {
		searchProgressForm=new Form(str(505));
		// The gauge runs from 0 to textLength-1 and starts at the search start; search advances
		// it.
		gauges[0]=new Gauge(searchText, false, textLength-1, pos);
		searchProgressForm.append(gauges[0]);
		searchProgressForm.addCommand(cancelCommand);
		showForm(searchProgressForm,0);
	}

	//shows the prepared frame, then prepares the following page
	private int renderAndWait() {
		// The canvas is made current first, so closing a form returns to the page.
		display.setCurrent(canvas);
		// The monitor is held from before repaint until wait releases it, so drawFrame's notify
		// cannot arrive before the worker waits. The link range is published at the same time as
		// the frame.
		synchronized(offscreen){
			try{
				linkIndex=focusLink;
				firstLink=drawFirstLink;
				lastLink=drawLastLink;
				frameReady=true;
				canvas.repaint();
				// Blocks until paint has copied, or skipped, the frame.
				offscreen.wait();
			}catch(Exception e){}
		}
		lastTick=System.currentTimeMillis();
		running=true;
		// The following page is drawn ahead into offscreen right away, with the focus parked past
		// every link; ACTION_NEXT_PAGE then only has to show it.
		nextPosition=position+pageShift;
		focusLink=links.length+1;
		nextShift=drawPage(offscreen.getGraphics(),nextPosition,true);
		return nextShift;
	}

	private void showSearch() {
		//search
		searchForm=new Form(str(500));
		textFields[0]=new TextField(str(501),searchText,40,0);
		searchForm.append(textFields[0]);
		// The two options are, in order, whether to search from the start and whether to match
		// case, as commandAction reads them.
		choiceGroups[0]=new ChoiceGroup(str(502),ChoiceGroup.MULTIPLE);
		choiceGroups[0].append(str(503),null);
		choiceGroups[0].append(str(504),null);
		choiceGroups[0].setSelectedIndex(0,searchFromStart);
		choiceGroups[0].setSelectedIndex(1,caseSensitive);
		searchForm.append(choiceGroups[0]);
		showForm(searchForm,FORM_STYLE_OK_BACK);
	}

	/**
	 * Calendar months start at 0, hence the +1; the date is printed day.month.year.
	 */
	private void showTime() {
		Calendar cal = Calendar.getInstance();
		infoForm=new Form(str(1000));
		cal.setTime(new Date());
		String s=pad2(cal.get(Calendar.DATE))+"."+pad2(cal.get(Calendar.MONTH)+1)+"."+cal.get(Calendar.YEAR);
		infoForm.append(new StringItem(str(1001),s+"\n"));
		s=pad2(cal.get(Calendar.HOUR_OF_DAY))+":"+pad2(cal.get(Calendar.MINUTE))+":"+pad2(cal.get(Calendar.SECOND));
		infoForm.append(new StringItem(spaced(1002),s+"\n"));
		infoForm.append(pointImage);
		infoForm.append(new StringItem(spaced(1003),elapsedTime()+"\n"));
		infoForm.append(new StringItem(spaced(1004),""+visitCount+spaced(1005)+"\n"));
		showForm(infoForm,FORM_STYLE_CLOSE);
	}

	public void startApp() {
	}

	//registers a link char drawn at x,y and picks the link closest before the touch point
	private int markLink(int x, int y, int pos) {
		// Non-image links record where they were drawn, and the first and last link indices on the
		// page are tracked. The returned char is the marker itself, which drawPage keeps as
		// linkChar.
		char c=charAt(pos);
		if(c>=linkMinChar && c<=linkMaxChar && links!=null){
			int n=c-linkMinChar;
			if(links[n].type!=TLinkItem.IMAGE_OBJECT){
				links[n].update(x, y, pos);
			}
			if(drawFirstLink<0){
				drawFirstLink=n;
			}
			drawLastLink=n;
			// In portrait, a link qualifies when its origin is above and left of the tap and lies
			// past the best one found so far. The match is therefore the last link drawn before
			// the tap point in reading order.
			if(touchScreen){
				int lx=links[n].x;
				int ly=links[n].y;
				if(!landscape){
					if(touchX>=lx && touchY>=ly && touchHitX<=lx && touchHitY<=ly){
						touchHitX=lx;
						touchHitY=ly;
						focusLink=n;
					}
				}else{
					// In landscape, columns run right to left, so x is compared the other way, and
					// the first comparison is seeded with twice the width so any link can pass.
					if(touchHitX==-1){
						touchHitX=clipWidth<<1;
					}
					if(touchX<=lx && touchY>=ly && touchHitX>=lx && touchHitY<=ly){
						touchHitX=lx;
						touchHitY=ly;
						focusLink=n;
					}
				}
			}
		}
		return c;
	}

	private void waitForStart(int mode) {
		// Repaints and polls up to 10 times, 200 ms apart, until paint reports the requested mode;
		// it returns either way, so the caller proceeds even if the mode never painted.
		for(int i=0;i<10;i++){
			if(lastMode==mode)return;
			canvas.repaint();
			pause(200);
		}
	}
	
}
