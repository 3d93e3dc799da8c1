/*
 * Runs a 128x128 off-screen drawing surface for a MIDP game, plus a keypad-driven registration
 * check kept in record stores. The drawing helpers paint into bufferGraphics, and flush asks paint
 * to copy the buffer, centred, onto the black screen. keyPressed and keyReleased record key state,
 * which the game and the prompt loop poll and consume. startFrame and endFrame pace the loop and
 * switch the shared active flag, which makes every drawing call skip frames when the loop falls
 * behind. setupScreen must run before any drawing, and checkRegistration must run before the other
 * registration methods, because it sets productId and creates the "PR" and "PAC" stores they open.
 */
package galnovel;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GalnoVelCanvas extends Canvas {

	/**
	 * Size of both key-state arrays; a key code indexes them directly, so its magnitude must stay
	 * below this.
	 */
	static final int		MAX_KEYS		= 100;
	
	/**
	 * flush draws the "demo" label only while this is false.
	 */
	public	boolean			demoMode		= true;
	public	boolean			running			= true;
	/**
	 * Milliseconds of frame budget carried between endFrame calls: positive means the loop is
	 * ahead of schedule, negative means it is behind.
	 */
	public long				timeDebt;
	public long				frameStartTime;
	
	/**
	 * Checked by every drawing method and by paint; endFrame clears it when the loop is behind, so
	 * the next frame's drawing is skipped while game logic still runs.
	 */
	public boolean			active;
	/**
	 * Chooses between the system font with a drop shadow and the glyph images in drawText.
	 */
	public boolean			useImageFont	= false;
	
	/**
	 * Suffix of both record store names; checkRegistration replaces it before the stores are
	 * touched.
	 */
	public String			productId		= "000";

	
	boolean					cancelled	= false;
	boolean					dirty		= false;
	/**
	 * Seeded from the clock in setupScreen; feeds randomScaled and the random digits of the app
	 * code.
	 */
	Random					rng			= new Random();

	public Random			random		= new Random();
	public int[]			scratch		= new int[2];

	int sinTable[]	= new int[361];
	int cosTable[]	= new int[361];
	String	label			= "";
	boolean	ready			= true;
	Class	ownClass		= getClass();
	int		counter			= 0;
	
	
	
	public boolean	pendingRedraw	= false;
	
	// Off-screen buffer
	public Graphics		bufferGraphics;
	public Image		buffer;
	public int			originX;
	public int			originY;
	public int			bufWidth;
	public int			bufHeight;
	public int			screenWidth;
	public int			screenHeight;
	
	public int			minX;
	public int			maxX;
	public int			minY;
	public int			maxY;
	
	/**
	 * Non-negative key codes index keyHeld; negative codes are negated and index commandHeld, so
	 * -5 is stored at commandHeld[5].
	 */
	private boolean keyHeld[]		= new boolean[MAX_KEYS];
	private boolean commandHeld[] = new boolean[MAX_KEYS];
	
	public int				state			= 0;

	public Image sprites[] = new Image[64];
	/**
	 * Slots 0 to 43 match the indices charToGlyphIndex returns, and all must be loaded before
	 * drawText runs with useImageFont set.
	 */
	public Image glyphs[] = new Image[44];

	int				frame			= 0;
	
	

	static Class cachedClass = null;
	
	
	
	/**
	 * Creates buffer and bufferGraphics, so no drawing method works before this runs. The origin
	 * centres the buffer: a 176x208 screen gives (24, 40).
	 */
	public void setupScreen() {
		bufWidth = 128;
		bufHeight = 128;
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		//canvas corners
		originX = ((screenWidth - bufWidth) / 2);
		originY = ((screenHeight - bufHeight) / 2);

		// 0 top left corner
		minX = 0;
		maxX = bufWidth - 1;
		minY = 0;
		maxY = bufHeight - 1;

		System.out.println("MaxS:" + screenWidth + "," + screenHeight);
		System.out.println("Corners:" + originX + "," + originY);
		System.out.println("" + minX + "," + minY + "," + maxX + "," + maxY);

		buffer = Image.createImage(bufWidth, bufHeight);
		bufferGraphics = buffer.getGraphics();
		
		// Set once here; the system-font path of drawText relies on it.
		bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	
		rng.setSeed(System.currentTimeMillis());
	}

	/**
	 * Lowercase letters map to 0 to 25, digits to 26 to 35, and a few punctuation marks to 36 to
	 * 43. Uppercase letters and any other character fall back to 38, the space glyph. For example,
	 * 'c' gives 2 and '5' gives 31.
	 */
	public int charToGlyphIndex(char c) {
		
		int glyphIndex = 38; // invalid character returns the space glyph index
		
		if(c=='a') glyphIndex=0;
		if(c=='b') glyphIndex=1;
		if(c=='c') glyphIndex=2;

		if(c=='d') glyphIndex=3;
		if(c=='e') glyphIndex=4;
		if(c=='f') glyphIndex=5;

		if(c=='g') glyphIndex=6;
		if(c=='h') glyphIndex=7;
		if(c=='i') glyphIndex=8;

		if(c=='j') glyphIndex=9;
		if(c=='k') glyphIndex=10;
		if(c=='l') glyphIndex=11;

		if(c=='m') glyphIndex=12;
		if(c=='n') glyphIndex=13;
		if(c=='o') glyphIndex=14;

		if(c=='p') glyphIndex=15;
		if(c=='q') glyphIndex=16;
		if(c=='r') glyphIndex=17;

		if(c=='s') glyphIndex=18;
		if(c=='t') glyphIndex=19;
		if(c=='u') glyphIndex=20;

		if(c=='v') glyphIndex=21;
		if(c=='w') glyphIndex=22;
		if(c=='x') glyphIndex=23;

		if(c=='y') glyphIndex=24;
		if(c=='z') glyphIndex=25;

		if(c=='0') glyphIndex=26;                
		if(c=='1') glyphIndex=27;
		if(c=='2') glyphIndex=28;
		if(c=='3') glyphIndex=29;
		if(c=='4') glyphIndex=30;
		if(c=='5') glyphIndex=31;
		if(c=='6') glyphIndex=32;
		if(c=='7') glyphIndex=33;
		if(c=='8') glyphIndex=34;
		if(c=='9') glyphIndex=35;
		
		if(c==':') glyphIndex=36;		
		if(c==';') glyphIndex=37;
		
		if(c==' ') glyphIndex=38; // auxiliary "space" character
		if(c=='.') glyphIndex=39; // auxiliary "dot" character		
		
		if(c==',') glyphIndex=40;	
		if(c=='$') glyphIndex=41;	

		if(c=='#') glyphIndex=42;	
		if(c=='^') glyphIndex=43;	
		
		return glyphIndex;
		
	}
	
	
	/**
	 * position 1 left-aligns at x, 0 centres on x, and -1 right-aligns at x; the font argument is
	 * not read.
	 */
	public void drawText(int font, int x, int y, String text, int position) {
		if(!active) return;		
		
		int glyph, w=0, anchor=0;
		
		if(!useImageFont) {
			if(position==1) {
				anchor = Graphics.LEFT | Graphics.TOP;
			}
			if(position==0) {
				anchor = Graphics.HCENTER | Graphics.TOP;
			}
			if(position==(-1)) {
				anchor = Graphics.RIGHT | Graphics.TOP;
			}
			// Draw system font
			bufferGraphics.setColor(0);
			// The black copy, one pixel down and right, goes first so the white text drawn over it
			// gets a shadow.
			bufferGraphics.drawString(text, x+1, y+1, anchor);
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawString(text, x, y, anchor);
		}
		else {
			// The first pass sums glyph widths plus a one-pixel gap each. Three 5-pixel glyphs
			// give w=18, so centred text starts at x-9.
			for(int k=0; k<text.length(); k++) {
				glyph = charToGlyphIndex(text.charAt(k));
				w += (glyphs[glyph].getWidth() + 1);
			}			
			if(position==(-1)) {
				x -= w;
			}
			if(position==0) {
				x -= (w/2);
			}
			for(int k=0; k<text.length(); k++) {
				glyph = charToGlyphIndex(text.charAt(k));
				drawGlyph(glyph, x, y);
				x += (glyphs[glyph].getWidth() + 1);
			}
		}
	}
	public void drawGlyph(int glyph, int cx, int cy) {
		if(!active) {
			return;
		}
		this.bufferGraphics.drawImage(glyphs[glyph], cx, cy, Graphics.LEFT | Graphics.TOP);
	}
	
	
	/**
	 * Tries the name as given, then with ".gif", ".png" and ".jpg" appended, all lowercased, and
	 * keeps the first that loads. If none loads, the slot keeps its previous image.
	 */
	public void loadSprite(int bobNumber, String bobName) {
		try {
			sprites[bobNumber] = Image.createImage(bobName.toLowerCase());
			System.out.println(bobName + "...OK");
		} catch(IOException e) {
			try {
				sprites[bobNumber] = Image.createImage(bobName.toLowerCase() + ".gif");
				System.out.println(bobName + ".gif...OK");
			} catch(IOException ex) {
				try {
					sprites[bobNumber] = Image.createImage(bobName.toLowerCase() + ".png");
					System.out.println(bobName + ".png...OK");
				} catch(IOException exc) {
					try {
						sprites[bobNumber] = Image.createImage(bobName.toLowerCase() + ".jpg");
						System.out.println(bobName + ".jpg...OK");
					} catch(IOException excep) {
						System.out.println("LoadBob Failed: " + bobName);
					}
				}
			}
		}
	}
	/**
	 * Lets callers consume a press, so one physical press is acted on only once even while the key
	 * stays down.
	 */
	public void releaseKey(int which) {
		if(which>=0) {
			keyHeld[which] = false;
		}
		else {
			commandHeld[-which] = false;
		}
	}
	public void releaseAllKeys() {
		for(int k=0; k<keyHeld.length; k++) {
			keyHeld[k] = false;
		}
		for(int k=0; k<commandHeld.length; k++) {
			commandHeld[k] = false;
		}
	}
	
	/**
	 * Any exception, such as an empty slot, is caught and logged so one missing sprite does not
	 * abort the frame.
	 */
	public void drawSprite(int bobNumber,int rx, int ry ) {
		
		if(!active) return;
		try {
			bufferGraphics.drawImage(sprites[bobNumber], rx,ry, Graphics.LEFT | Graphics.TOP);
		}
		catch (Exception exc) {
			System.out.println(bobNumber+"Bob Null");
		}
	}	
	/**
	 * Same as drawSprite, but the image is centred on (rx, ry).
	 */
	public void drawSpriteAnchored(int bobNumber,int rx, int ry ) {
		
		if(!active) return;
		try {
			bufferGraphics.drawImage(sprites[bobNumber], rx,ry, Graphics.HCENTER | Graphics.VCENTER);
		}
		catch (Exception exc) {
			System.out.println(bobNumber+"Bob Null");
		}
	}	
	/**
	 * Fills the whole screen black and then blits the buffer at the centred origin, so the area
	 * outside 128x128 stays black.
	 */
	protected void paint(Graphics g) {
		if(!active) return;
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(buffer, originX, originY, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Returns a remainder in [0, b) for positive b. For a=-7, b=3: -7 - (-2*3) = -1, then +3 gives
	 * 2.
	 */
	public long floorMod(long a, long b) {

		a = a - ((int) ((a / b)) * b);
		if(a < 0) a = a + b;
		return a;
	}
	public int sign(int number) {
		if(number>0) return +1;
		if(number<0) return -1;
		return 0;
	}
	
	public boolean isKeyDown(int which) {
		if(which>=0) {
			if(keyHeld[which]) System.out.println(which);
			return keyHeld[which];
		}
		
		if(commandHeld[-which]) System.out.println(which);
		
		return commandHeld[-which];
		
	}
	protected void keyReleased(int keyCode) {
		if(keyCode>=0) {
			keyHeld[keyCode] = false;
		}
		else {
			commandHeld[-keyCode] = false;
		}
	}
	protected void keyPressed(int keyCode) {
		if(keyCode>=0) {
			keyHeld[keyCode] = true;
		}
		else {
			commandHeld[-keyCode] = true;
		}
	}
	/**
	 * Spins until keyReleased, on the event thread, clears the key.
	 */
	public void waitForRelease(int which) {
		while(isKeyDown(which)) {
		}
	}
	public void startFrame() {
		frameStartTime = System.currentTimeMillis();
		active = true;
	}
	/**
	 * Adds budget minus elapsed time to the debt. With a 50 ms budget and a 30 ms frame, the debt
	 * gains 20 and the loop busy-waits about 20 ms. An 80 ms frame with no debt leaves -30, which
	 * clears active so following frames skip drawing until cheap frames repay it.
	 */
	public void endFrame(int milliseconds) {
		long sleepStart, sleeping = 0, elapsed = System.currentTimeMillis() - frameStartTime;		
		
		timeDebt += (milliseconds - elapsed);
		if(timeDebt>0) {
			// The loop waits only after a frame that actually drew; after a skipped frame it just
			// turns drawing back on.
			if(active) {				
				// busy-wait until the accumulated time debt is paid off
				sleepStart = System.currentTimeMillis();
				sleeping = 0;
				while(!((timeDebt - sleeping) <= 0)) {
					sleeping = System.currentTimeMillis() - sleepStart;
				}
				// Subtracts the time actually waited, which can overshoot, leaving the debt
				// slightly negative.
				timeDebt -= sleeping;
			}
			active = true;
		}
		else {
			active = false;
		}
		// Restarts timing after the wait, so the waiting is not counted against the next frame.
		frameStartTime = System.currentTimeMillis();
	}
	/**
	 * serviceRepaints blocks until paint has run, so the caller cannot redraw the buffer while it
	 * is being copied.
	 */
	public void flush() {
		if(!active) return;
		if(!demoMode) drawText(1, 2, 2, "demo", 1);
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
	}
	public void clearBuffer() {
		if(!active) return;
		// Resets the clip first, because other code such as promptInput sets it too.
		bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);				
	}
	public void fillRectColor(int screenX, int screenY, int screenW, int screenH, int screenR, int screenG, int screenB) {
		if(!active) return;
		bufferGraphics.setColor(screenR, screenG, screenB);
		bufferGraphics.fillRect(screenX, screenY, screenW, screenH);
	}
	public void drawRectColor(int screenX, int screenY, int screenW, int screenH, int screenR, int screenG, int screenB) {
		if(!active) return;
		bufferGraphics.setColor(screenR, screenG, screenB);
		bufferGraphics.drawRect(screenX, screenY, screenW, screenH);
	}
	
	public GalnoVelCanvas() {
	}
	/**
	 * Scales the absolute value of a random int onto 0 to range by integer division. For range 10
	 * and a value near Integer.MAX_VALUE/2, the result is 4.
	 */
	public long randomScaled(long range) {
		long value = rng.nextInt();if(value<0) value = 0 - value;
		return (range * value) / Integer.MAX_VALUE;
	}
	
	/**
	 * Consumes a confirm key: command -5 and keys 5, 32 and 13 are cleared at once, while '*'
	 * waits for its physical release. Returns false if none is down.
	 */
	private boolean consumeMenuKey() {
		if(isKeyDown((-5))) {releaseKey((-5)); return true;}
		if(isKeyDown(5)) {releaseKey(5); return true;}
		if(isKeyDown(32)) {releaseKey(32); return true;}
		if(isKeyDown(13)) {releaseKey(13); return true;}
		if(isKeyDown('*')) {waitForRelease('*'); return true;}
		return false;
	}

	/**
	 * The "PR" store is created empty, which isUnlocked reads as locked. The "PAC" store gets one
	 * generated app code the first time only, so the code stays stable across runs.
	 */
	public void checkRegistration(String appCode) {
		RecordStore rsProtection = null;
		RecordStore rsAppCode = null;
		
		productId = appCode;
		System.out.println("Your product id is "+productId);
		
		try {
			rsProtection = RecordStore.openRecordStore("PR" + productId, true);
		} catch(Exception e) {
			System.out.println("Protection Error: Creating Program Registration RMS Data");
			return;
		}
		try {
			rsProtection.closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Protection Error: Cannot close RMS data");
		}
		
		try {
			rsAppCode = RecordStore.openRecordStore("PAC" + productId, true);
		} catch(Exception e) {
			System.out.println("Protection Error: Creating AppCode RMS Data");
			return;
		}
		// getRecordCount returns -1 on error, so a failed count does not generate a code.
		if(getRecordCount(rsAppCode)==0) {
			String appCodeText = generateAppCode(productId);
			System.out.println("AppCode created ("+appCodeText+")");
			try {
				writeRecord(appCodeText, rsAppCode);
			} catch(Exception e) {
				System.out.println("Protection Error: Cannot write AppCode");
				return;
			}
		}
		try {
			rsAppCode.closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Protection Error: Cannot close RMS data");
		}
	}
	private int getRecordCount(RecordStore recordStore) {
		int recordCount = -1;
		try {
			recordCount = recordStore.getNumRecords();
		} catch(Exception e) {
			System.out.println("RMS error: Cannot check number of records");
		}
		return recordCount;
	}
	
	/**
	 * Appends the text's bytes as a new record; the store assigns its ID.
	 */
	private void writeRecord(String text, RecordStore recordStore) throws Exception {
		byte[] blankRecord = new byte[text.length()];
		byte[] record = text.getBytes();
		recordStore.addRecord(record, 0, record.length);
	}

	/**
	 * Reads the record whose ID is one below the next ID to be assigned, turning each byte into
	 * one char.
	 */
	private String readLastRecord(RecordStore recordStore) throws Exception {
		String appCode = "";
		byte[] blankAppCode = new byte[150];
		int recordID = recordStore.getNextRecordID();
		byte[] binaryAppCode = recordStore.getRecord(recordID - 1);
		for(int j = 0; j<binaryAppCode.length; j++) {
			appCode = appCode + (char) binaryAppCode[j];
		}
		return appCode;
	}

	
	private long randomScaledSeed(long x) {
		long a = 0, b = 2147483647;
		long c = rng.nextInt();if(c<0) c = 0 - c;
		return (x * c) / b;
	}
	/**
	 * Digits 0 to 9 become '0' to '9'; values above 9 give '?' and a log line.
	 */
	private char digitToChar(byte x) {
		char c;
		if(x<=9) {
			c = (char) (48 + x);
			return c;
		}
		System.out.println("Conversion error: wrong bytecode");
		return '?';
	}
	/**
	 * '0' to '9' become 0 to 9; any other character gives -1 and a log line.
	 */
	private byte charToDigit(char c) {
		byte x;
		x = (byte) c;
		if(x>=48 && x<=57) {
			x = (byte) (x - 48);
			return x;
		}
		System.out.println("Conversion error: '" + c + "' is a wrong char");
		return (byte) -1;
	}

	/**
	 * Builds the 3-character product id, then 3 random digits, then a check digit: the sum of
	 * those random digits and the id's digits, mod 10. For id "042" and random digits 7, 1, 5:
	 * 7+1+5+0+4+2=19, giving "0427159". An id of the wrong length is only logged.
	 */
	private String generateAppCode(String productId) {
		int controlDigit1 = 0, controlDigit2;
		byte controlDigitByte;
		char[] appCodeBinaryBlock;
		String appCodeText = "";
		if(productId.length()!=3) {
			System.out.println("GenerateAppCode Error: invalid application id!!!");
		}
		appCodeText = productId;
		for(int j = 0; j<3; j++) {
			controlDigitByte = (byte) randomScaledSeed(10);
			controlDigit1 += controlDigitByte;
			appCodeText += digitToChar(controlDigitByte);
		}
		appCodeBinaryBlock = new char[productId.length()];
		appCodeBinaryBlock = productId.toCharArray();
		for(int j = 0; j<appCodeBinaryBlock.length; j++) {
			controlDigit1 += charToDigit(appCodeBinaryBlock[j]);
		}
		controlDigit2 = controlDigit1 % 10;
		controlDigitByte = (byte) controlDigit2;
		appCodeText += digitToChar(controlDigitByte);
		
		return appCodeText;
	}
	
	/**
	 * Opens without creating, so it throws if checkRegistration has not created the store yet.
	 */
	public String readAppCode() throws Exception {
		RecordStore rsAppCode = null;
		String appCodeText;
		rsAppCode = RecordStore.openRecordStore("PAC" + productId, false);
		rsAppCode.getNextRecordID();
		appCodeText = readLastRecord(rsAppCode);
		rsAppCode.closeRecordStore();
		return appCodeText;
	}

	/**
	 * Returns "NULL" unless the box code has at least 12 characters and the app code at least 7.
	 * Each group of four digits takes three box-code characters and one app-code character from
	 * positions 3 to 6. Each digit is then added mod 10 to the key digit at the same position, and
	 * adjacent pairs are summed mod 10 into 8 digits. For example, 3 and 8 give 1.
	 */
	private String computeRegCode(String boxCode, String appCode) {
		String regCode="", key="2754318209768193";
		byte[] appCodeBinary, boxCodeBinary, digits, keyBinary, regCodeBinary;
		digits = new byte[16];
		regCodeBinary = new byte[16];
		if(boxCode.length()<12 || appCode.length()<7) {
			regCode = "NULL";
		}
		else {
			
			// convert strings to binary block
			boxCodeBinary = boxCode.toUpperCase().getBytes();
			appCodeBinary = appCode.getBytes();
			keyBinary = key.getBytes();
			
			for(int j = 0; j<4; j++) {
				digits[(j * 4)] = charToDigit((char) boxCodeBinary[(j * 3)]);
				digits[(j * 4) + 1] = charToDigit((char) boxCodeBinary[(j * 3) + 1]);
				digits[(j * 4) + 2] = charToDigit((char) boxCodeBinary[(j * 3) + 2]);
				digits[(j * 4) + 3] = charToDigit((char) appCodeBinary[j + 3]);
			}
			for(int j = 0; j<16; j++) {
				digits[j] = (byte) ((digits[j] + charToDigit((char) keyBinary[j])) % 10);
			}
			for(int j = 0; j<8; j++) {
				regCode += digitToChar((byte) ((digits[(j * 2)] + digits[(j * 2) + 1]) % 10));
			}
		}
		return regCode;
	}

	/**
	 * Reports locked only when the "PR" store cannot be opened or its record count is exactly
	 * zero.
	 */
	public boolean isUnlocked() {
		RecordStore rsProtection = null;
		int recordCount;
		boolean productUnlocked;
		
		try {
			rsProtection = RecordStore.openRecordStore("PR" + productId, false);
		} catch(Exception e) {
			System.out.println("Protection Error: Unable to access protection RMS Data");
			return false;
		}
		recordCount = getRecordCount(rsProtection);
		if(recordCount==0) productUnlocked = false;
		else productUnlocked = true;
		System.out.println("Protection unlocked: " + productUnlocked);
		try {
			rsProtection.closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Protection Error: Cannot close RMS data");
		}
		return productUnlocked;
	}
	
	/**
	 * Writes a fixed marker record only when the store is empty, so registering again adds
	 * nothing.
	 */
	private void writeUnlockRecord() {
		int recordCount;
		String secretKey = "Marlena";
		RecordStore rsProtection = null;
		try {
			rsProtection = RecordStore.openRecordStore("PR" + productId, false);
		} catch(Exception e) {
			System.out.println("Protection Error: Unable to access protection RMS Data");
			return;
		}
		recordCount = getRecordCount(rsProtection);
		if((recordCount)==0) {
			try {
				writeRecord(secretKey, rsProtection);
			} catch(Exception e) {
				System.out.println("Protection Error: Cannot write ProtectionUnlock");
				return;
			}
		}
		else {
			System.out.println("Application has already been registered");
		}
		try {
			rsProtection.closeRecordStore();
		} catch(Exception ex) {
			System.out.println("Protection Error: Cannot close RMS data");
		}
	}
	
	
	/**
	 * Modal loop that redraws the whole buffer and flushes on every pass, with no endFrame pacing.
	 * Keys 48 to 57 ('0' to '9') append digits, '#' deletes the last one, and a confirm key or '*'
	 * returns the text. Setting active first keeps drawing from being skipped.
	 */
	private String promptInput(String line1, String line2, boolean showDelete) {
		int pwr = 2;
		pwr = 5;
		String input = "";
		
		active = true;
		int longTimeSinceKeyPress = 0;
		
		while (true) {
		
		bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, bufWidth-1, bufHeight-1);

		bufferGraphics.setColor(255, 204, 51);
		bufferGraphics.fillRoundRect(0, 0, bufWidth-1, bufHeight-1, 10, 10);

		
		if(showDelete) {
			
			bufferGraphics.setColor( 200, 200, 200);
			bufferGraphics.fillRoundRect(0, 0, bufWidth-1, 20, 10, 10);
			bufferGraphics.setColor( 255, 255, 255);
			bufferGraphics.drawLine(0, 20, bufWidth, 20);
			bufferGraphics.drawLine(0, 20+1, bufWidth, 20+1);
			
			// Blinks the title in 400 ms phases. The counter rises only on passes where the title
			// is shown, and after 100 of them the title stays on.
			if((((System.currentTimeMillis() / 400) % 2) > 0) | (longTimeSinceKeyPress > 100)) {
				longTimeSinceKeyPress++;
				bufferGraphics.setColor( 255, 255, 255);
				drawText( 1, (bufWidth >> 1),  (pwr + 1),  line1, 0);	
			}
			bufferGraphics.drawLine(0, 20, bufWidth, 20);
			bufferGraphics.drawLine(0, 20+2, bufWidth, 20+2);
			
			bufferGraphics.setColor( 255, 255, 255);
			drawText( 1, (bufWidth >> 1),  (bufHeight >> 1) - (bufHeight >> 2) + 7,  "#  TO DELETE", 0);
			drawText( 1, (bufWidth >> 1),  (bufHeight >> 1) + 4,  "*  TO CONFIRM", 0);
			// The trailing "-" acts as the cursor after the digits typed so far.
			drawText( 1, (bufWidth >> 1),  (bufHeight >> 1) + (bufHeight >> 2),  (input + "-" ), 0);
		}
		else {
			bufferGraphics.setColor( 255, 255, 255);
			drawText( 1, (bufWidth >> 1),  (bufHeight >> 1) - (bufHeight >> 2),  line1, 0);
			drawText( 1, (bufWidth >> 1),  (bufHeight >> 1) + (bufHeight >> 2),  line2, 0);
		}
		bufferGraphics.setColor( 255, 255, 255);
		bufferGraphics.drawRoundRect(0, 0, bufWidth-1, bufHeight-1, 10, 10);

		flush();
		
		if(isKeyDown(48)) {releaseKey(48); input += "0";}
		if(isKeyDown(49)) {releaseKey(49); input += "1";}
		if(isKeyDown(50)) {releaseKey(50); input += "2";}
		if(isKeyDown(51)) {releaseKey(51); input += "3";}
		if(isKeyDown(52)) {releaseKey(52); input += "4";}
		if(isKeyDown(53)) {releaseKey(53); input += "5";}
		if(isKeyDown(54)) {releaseKey(54); input += "6";}
		if(isKeyDown(55)) {releaseKey(55); input += "7";}
		if(isKeyDown(56)) {releaseKey(56); input += "8";}
		if(isKeyDown(57)) {releaseKey(57); input += "9";}
		
		// consumeMenuKey has already cleared the key it found; the '*' test catches a '*' still
		// held.
		if(consumeMenuKey() || isKeyDown('*')) {
			releaseKey('*');
			return input;
		}
		
		if(isKeyDown('#')) {
			releaseKey('#');
			if(input.length()>0) {
				input = input.substring(0, input.length() - 1);				
			}
		}
		
		}
		
	}
	
	/**
	 * Returns only digits, since promptInput appends nothing else.
	 */
	private String promptCode(String prompt) {
		return promptInput(prompt, "", true);
	}

	/**
	 * The typed input is discarded; this just waits for a confirm key.
	 */
	private void showMessage(String line1, String line2) {
		promptInput(line1, line2, false);
	}

	
	
	/**
	 * Needs the "PAC" store; if it cannot be read, nothing is shown.
	 */
	public void showAppCode() {

		String appCode;
		try {
			appCode = readAppCode();
		} catch(Exception e) {
			System.out.println("Cannot retrieve the AppCode");
			return;
		}
		showMessage("APP.CODE "+appCode, "PRESS *");
		
		
		
	}
	
	
	//REGISTRATION
	public void registerApplication() {
		
		String boxCode = "????";
		String regCode;
		String appCode;
		
		

		try {
			appCode = readAppCode();
		} catch(Exception e) {
			System.out.println("Cannot retrieve the AppCode");
			return;
		}
		
		showMessage("YOUR APP.CODE IS", appCode);
		boxCode = promptCode("ENTER BOX.CODE");
		System.out.println("BoxCode is " + boxCode);
		regCode = promptCode("ENTER REG.CODE");
		System.out.println("RegCode is " + regCode);
		// The entered code holds only digits, so a "NULL" result from a short box code or app code
		// can never match.
		if(computeRegCode(boxCode, appCode).equals(regCode.toUpperCase())) {
			writeUnlockRecord();
			showMessage("APPLICATION", "REGISTERED");
			System.out.println("Application unlocked!");
		}
		else {
			showMessage("INVALID", "REGISTRATION");
			System.out.println("Wrong registration code!");
		}
	}	
}
