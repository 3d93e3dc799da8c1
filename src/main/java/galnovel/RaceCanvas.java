/*
 * Provides a MIDP full-screen canvas that a game drives frame by frame. Drawing calls paint into
 * an off-screen image or queue text labels; flushFrame asks the system to paint, and paint copies
 * that image and draws the queued labels on top. startFrameTimer and limitFrameRate decide through
 * canDraw whether a frame is drawn at all, and most drawing helpers check that flag first. Key
 * events set flags in two boolean tables, which polling helpers read and clear. The canvas also
 * loads sounds, images and an angle table from resources, projects 3D points, fills quads, and
 * runs a registration prompt backed by record stores.
 */
package galnovel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * initScreen must run before any drawing, because it creates backBuffer and the graphics every
 * helper draws with.
 */
class RaceCanvas extends Canvas {

    public boolean visible = true;
    public boolean needsClear = true;
    public boolean needsRepaint = true;
    /**
     * Parallel arrays with one slot per queued label, filled by queueText and drawn by paint
     * through flushText; they hold at most 20 entries.
     */
    String[] labelText = new String[20];
    int[] labelFlags = new int[20];
    int[] labelColors = new int[20];
    int[] labelX = new int[20];
    int[] labelY = new int[20];
    int[] labelShadow = new int[20];
    /**
     * Clip rectangle that was active when each label was queued, in screen coordinates, so
     * flushText draws each label under the clip it was queued with.
     */
    int[] clipX = new int[20];
    int[] clipY = new int[20];
    int[] clipWidth = new int[20];
    int[] clipHeight = new int[20];
    /**
     * Number of labels queued since the last drawn frame; paint resets it to 0 after drawing them.
     */
    int labelCount = 0;
    /**
     * Sprite positions are in hundredths of a pixel; drawSprite and drawSpriteCentered divide by
     * this.
     */
    static final int UNIT_SCALE = 100;
    public boolean ready = true;
    /**
     * Milliseconds the frame loop is ahead of its target rate; a positive value is time to spend
     * waiting, a negative value means frames are running late.
     */
    public long frameDebt;
    public long frameStart;
    /**
     * Gates most drawing calls: false makes them skip their work so that a late frame can catch
     * up.
     */
    public boolean canDraw;
    /**
     * When true, drawText passes its text to queueText instead of drawing it into the back buffer.
     */
    public boolean deferText = false;
    /**
     * Three-digit id that forms the record-store names PR<id> and PAC<id>; registerProduct
     * replaces it.
     */
    public String productId = "000";
    Random random = new Random();
    public int spriteWidth;
    public int spriteHeight;
    public int spriteCount;
    int scratchX = 0;
    int scratchY = 0;
    int scratchI = 0;
    int scratchH = 0;
    public Random rng = new Random();
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int focalX;
    public int focalY;
    public int depthScale;
    public int viewDistance;
    public int viewWidth;
    public int viewHeight;
    /**
     * Shared result of projectPoint; each call overwrites it, so callers copy both values before
     * projecting another point.
     */
    public int[] screenPos = new int[2];
    /**
     * Per-scanline pair of x values written by rasterEdge and read by fillPolygon; it must have a
     * row for every y that fillPolygon reaches before fillPolygon is called.
     */
    int[][] scanSpans;
    /**
     * 128x128 colour table read by fillPalettedQuad at index u + v * 128; it must hold at least
     * 16384 entries before initBuffers fills it.
     */
    int[] palette;
    /**
     * Working corners for fillPalettedQuad; initBuffers creates the four holders, and that must
     * happen before the first fill.
     */
    IntHolder[] vertices = new IntHolder[4];
    int spanHeight;
    /**
     * Edge counts that go with the logs below, which record the vertex pairs fillPalettedQuad
     * walked on each side; each log holds eight entries.
     */
    int leftCount;
    int rightCount;
    int[] leftFrom = new int[8];
    int[] rightFrom = new int[8];
    int[] leftTo = new int[8];
    int[] rightTo = new int[8];
    int[] leftRun = new int[8];
    int[] rightRun = new int[8];
    /**
     * Four x,y pairs of the polygon being filled; only the first eight entries are used.
     */
    int[] polyCoords = new int[16];
    /**
     * Sine and cosine values for whole degrees 0..360, filled from a resource by loadAngleTable;
     * sinOf and cosOf index them directly, so an angle outside that range throws.
     */
    int[] sinTable    = new int[361];
    int[] cosTable = new int[361];
    String token = "";
    /**
     * Chooses whether the next parsed token goes into sinTable or cosTable; as a field, it carries
     * over from one loadAngleTable call to the next.
     */
    boolean readingSin = true;
    InputStream resourceStream;
    DataInputStream reader;
    int counter = 0;
    Class ownerClass = getClass();
    char currentChar;
    public boolean paused = false;
    public Graphics graphics;
    public Image backBuffer;
    public int offsetX;
    public int offsetY;
    public int scaleX = 100;
    public int scaleY = 100;
    public int baseWidth;
    public int baseHeight;
    public int screenWidth;
    public int screenHeight;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public int marginX;
    public int marginY;
    /**
     * Pressed flags for key codes 0..99; a negative code goes into softKeyDown at index -code, so
     * only codes -99..99 are accepted.
     */
    private boolean[] keyDown = new boolean[100];
    private boolean[] softKeyDown = new boolean[100];
    public byte[] byteBuffer;
    public int spareIndex = 0;
    public Image[] sprites = new Image[500];
    public Image[] altSprites = new Image[100];
    static Class cachedClass = null;
    /**
     * One player and its volume control; with a single slot, 0 is the only sound id the sound
     * methods accept.
     */
    Player[] players = new Player[1];
    VolumeControl[] volumes = new VolumeControl[1];
    Image splash;

    /**
     * Plays the sound at volume 50 and repeats it 100 times; an unloaded slot returns quietly, and
     * a MediaException from start is swallowed.
     */
    public void playSound(int id) {
        if (players[id] == null) {
            return;
        }
        try {
            setVolume(id, 50);
            players[id].setLoopCount(100);
            players[id].start();
        } catch (MediaException e) {
            // ignore playback errors

            return;
        }
    }

    /**
     * Any failure, such as the player offering no VolumeControl and so leaving the slot null, is
     * only logged.
     */
    public void setVolume(int id, int volume) {
        try {
            volumes[id].setLevel(volume);
        } catch (Exception e) {
            System.out.println("NoVolume " + id);
        }
    }

    /**
     * Builds a MIDI player from a class-path resource and realizes it so its VolumeControl can be
     * fetched; it then prefetches the player so playSound can start it without loading.
     */
    public void loadSound(int id, String resource) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(resource);
            players[id] = Manager.createPlayer(stream, "audio/midi");
            players[id].realize();
            volumes[id] = (VolumeControl) players[id].getControl("VolumeControl");
            players[id].prefetch();
        } catch (Exception e) {
            System.out.println("Load sound error: " + resource);
            e.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // ignore close errors

                }
            }
            stream = null;
        }
        return;
    }

    /**
     * A playing player is STARTED, not PREFETCHED, so this is false during playback.
     */
    public boolean isPrefetched(int id) {
        return players[id].getState() == Player.PREFETCHED;
    }

    public void stopSound(int id) {
        try {
            players[id].stop();
        } catch (Exception e) {
            System.out.println("Stop sound error: " + id);
            return;
        }
    }

    /**
     * Full-screen mode is set before the size is read, so getWidth and getHeight report the whole
     * display. Base and screen sizes come from the same calls, so offsetX and offsetY are 0, both
     * scales are 100 and the clip bounds cover the whole screen; a 240x320 display gives clipLeft
     * 0, clipRight 240, clipTop 0 and clipBottom 320.
     */
    public void initScreen() {
        setFullScreenMode(true);
        baseWidth = getWidth();
        baseHeight = getHeight();
        screenWidth =  getWidth();
        screenHeight =  getHeight();
        offsetX = (screenWidth - baseWidth) / 2;
        offsetY = (screenHeight - baseHeight) / 2;
        scaleX = 100 * screenWidth / baseWidth;
        scaleY = 100 * screenHeight / baseHeight;
        clipLeft = -offsetX;
        clipRight = -offsetX + screenWidth;
        clipTop = -offsetY;
        clipBottom = -offsetY + screenHeight;
        System.out.println("MaxS:" + screenWidth + "," + screenHeight);
        System.out.println("Corners:" + offsetX + "," + offsetY);
        System.out.println("" + clipLeft + "," + clipTop + "," + clipRight + "," + clipBottom);
        // Every later drawing call paints into this off-screen image, and paint copies it to the
        // display.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        // Seeds the generator used by randomLong and by the app-code digits with the current time,
        // so each run draws different values.
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Fills the palette with x + y for each texel, a diagonal ramp from 0 to 254. Passed to
     * setColor(int), these values set only the blue component, so texel (0,0) is black and texel
     * (127,127) is blue 254.
     */
    void initBuffers() {
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                palette[x + y * 128] = (x + y);
            }

        }
        // Creates the corner holders that fillPalettedQuad writes into; a fill before this throws.
        vertices[0] = new IntHolder();
        vertices[1] = new IntHolder();
        vertices[2] = new IntHolder();
        vertices[3] = new IntHolder();
    }

    /**
     * Maps a character to a glyph slot: 'a'..'z' give 0..25, '0'..'9' give 26..35, then ':' gives
     * 36, ';' 37, space 38, '.' 39, ',' 40, '$' 41, '#' 42 and '^' 43. Every other character,
     * uppercase letters included, falls back to 38, the same slot as space. For example 'c' gives
     * 2 and '7' gives 33.
     */
    public int charIndex(char ch) {
        int idx = 38;
        if (ch == 'a') {
            idx = 0;
        }
        if (ch == 'b') {
            idx = 1;
        }
        if (ch == 'c') {
            idx = 2;
        }
        if (ch == 'd') {
            idx = 3;
        }
        if (ch == 'e') {
            idx = 4;
        }
        if (ch == 'f') {
            idx = 5;
        }
        if (ch == 'g') {
            idx = 6;
        }
        if (ch == 'h') {
            idx = 7;
        }
        if (ch == 'i') {
            idx = 8;
        }
        if (ch == 'j') {
            idx = 9;
        }
        if (ch == 'k') {
            idx = 10;
        }
        if (ch == 'l') {
            idx = 11;
        }
        if (ch == 'm') {
            idx = 12;
        }
        if (ch == 'n') {
            idx = 13;
        }
        if (ch == 'o') {
            idx = 14;
        }
        if (ch == 'p') {
            idx = 15;
        }
        if (ch == 'q') {
            idx = 16;
        }
        if (ch == 'r') {
            idx = 17;
        }
        if (ch == 's') {
            idx = 18;
        }
        if (ch == 't') {
            idx = 19;
        }
        if (ch == 'u') {
            idx = 20;
        }
        if (ch == 'v') {
            idx = 21;
        }
        if (ch == 'w') {
            idx = 22;
        }
        if (ch == 'x') {
            idx = 23;
        }
        if (ch == 'y') {
            idx = 24;
        }
        if (ch == 'z') {
            idx = 25;
        }
        if (ch == '0') {
            idx = 26;
        }
        if (ch == '1') {
            idx = 27;
        }
        if (ch == '2') {
            idx = 28;
        }
        if (ch == '3') {
            idx = 29;
        }
        if (ch == '4') {
            idx = 30;
        }
        if (ch == '5') {
            idx = 31;
        }
        if (ch == '6') {
            idx = 32;
        }
        if (ch == '7') {
            idx = 33;
        }
        if (ch == '8') {
            idx = 34;
        }
        if (ch == '9') {
            idx = 35;
        }
        if (ch == ':') {
            idx = 36;
        }
        if (ch == ';') {
            idx = 37;
        }
        if (ch == ' ') {
            idx = 38;
        }
        if (ch == '.') {
            idx = 39;
        }
        if (ch == ',') {
            idx = 40;
        }
        if (ch == '$') {
            idx = 41;
        }
        if (ch == '#') {
            idx = 42;
        }
        if (ch == '^') {
            idx = 43;
        }
        return idx;
    }

    /**
     * Records a label that paint draws after copying the back buffer, so it appears above
     * everything else in the frame. A label is skipped while canDraw is false, when deferText is
     * set and style is 1, or when y is not strictly between -15 and baseHeight. align 1, 0 and -1
     * anchor the left edge, the centre and the right edge at x; any other value leaves the anchor
     * flags 0.
     */
    public void queueText(int style, int x, int y, String text, int align) {
        if (canDraw) {
            int textFlags = 0;
            if (!(deferText & style == 1) && (y < baseHeight & y > -15)) {
                if (align == 1) {
                    textFlags = Graphics.LEFT | Graphics.TOP;
                }
                if (align == 0) {
                    textFlags = Graphics.HCENTER | Graphics.TOP;
                }
                if (align == -1) {
                    textFlags = Graphics.RIGHT | Graphics.TOP;
                }
                // The colour is forced to white before it is recorded, so every queued label is
                // drawn white; this also changes the current colour of the back buffer.
                graphics.setColor(255, 255, 255);
                labelShadow[labelCount] = style;
                // Position and clip are stored in screen coordinates by adding the offsets,
                // because flushText draws straight onto the display Graphics.
                labelX[labelCount] = x + offsetX;
                labelY[labelCount] = y + offsetY;
                labelText[labelCount] = text;
                labelFlags[labelCount] = textFlags;
                labelColors[labelCount] = graphics.getColor();
                clipX[labelCount] = graphics.getClipX() + offsetX;
                clipY[labelCount] = graphics.getClipY() + offsetY;
                clipWidth[labelCount] = graphics.getClipWidth();
                clipHeight[labelCount] = graphics.getClipHeight();
                labelCount++;
                // Past 20 labels the count sticks at 19, so each further label overwrites the last
                // slot and only the newest of them is kept.
                if (labelCount > 19) {
                    labelCount = 19;
                }
            }
        }
    }

    /**
     * The path is lower-cased before loading, so resource names must be lower case to be found; a
     * failed load is logged and leaves the slot unchanged.
     */
    public void loadImage(int id, String path) {
        try {
            sprites[id] = Image.createImage(path.toLowerCase());
        } catch (IOException e) {
            System.out.println("LoadBob Failed: " + path);
            return;
        }
    }

    /**
     * Draws the text with a black shadow one pixel down and to the right; centered picks HCENTER
     * instead of LEFT anchoring. Text drawn here uses the back buffer's current font, while labels
     * queued through queueText get the small monospace font in flushText.
     */
    public void drawText(String text, int x, int y, int color, boolean centered) {
        if (canDraw) {
            graphics.getFont();
            if (!centered) {
                if (deferText) {
                    queueText(1, x, y, text, 1);
                } else {
                    graphics.setColor(0);
                    // DRAW TEXT SHADOW

                    graphics.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(color);
                    // DRAW TEXT MAIN

                    graphics.drawString(text, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
                }
            } else if (centered) {
                if (deferText) {
                    queueText(1, x, y, text, 0);
                } else {
                    graphics.setColor(0);
                    // DRAW TEXT SHADOW

                    graphics.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(color);
                    // DRAW TEXT MAIN

                    graphics.drawString(text, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * x and y are in hundredths of a pixel; x 1250 draws at column 12 plus offsetX, because
     * integer division drops the fraction.
     */
    public void drawSprite(int id, int x, int y) {
        if (canDraw) {
            // DRAW BOB

            graphics.drawImage(sprites[id], x / UNIT_SCALE + offsetX, y / UNIT_SCALE + offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Centres the image on the point by subtracting half its size after scaling: a 16x16 sprite at
     * (5000, 3000) has its top-left corner at (42, 22).
     */
    public void drawSpriteCentered(int id, int x, int y) {
        if (canDraw) {
            // DRAW BOBC

            graphics.drawImage(sprites[id], x / UNIT_SCALE + offsetX - sprites[id].getWidth() / 2,
                    y / UNIT_SCALE + offsetY - sprites[id].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shows only part of a sprite: the clip is a (maxX - minX + 1) by (maxY - minY + 1) window at
     * (screenX, screenY), and the image is shifted left by maxX and up by maxY. It does not check
     * canDraw. The clip stays set after the call, so later drawing into the back buffer is limited
     * to that window until something resets it, as clearScreen does.
     */
    public void drawSpriteClipped(int id, int maxX, int maxY, int minX, int minY, int screenX, int screenY) {
        graphics.setClip(screenX + offsetX, screenY + offsetY, maxX - minX + 1, maxY - minY + 1);
        graphics.drawImage(sprites[id], screenX - maxX + offsetX, screenY - maxY + offsetY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Called by the system after a repaint request. The first call that finds both needsClear and
     * needsRepaint set blanks the whole display and asks for another repaint; needsClear then
     * stays false, so this happens only once.
     */
    protected void paint(Graphics g) {
        if (needsClear & needsRepaint) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            repaint();
            needsClear = false;
        }
        // Copies the finished frame and draws the queued labels over it once per flushFrame;
        // needsRepaint is cleared first, so extra paints from the system leave the display as it
        // is.
        if (canDraw && needsRepaint) {
            needsRepaint = false;
            // DRAW BACKBUFFER
            g.drawImage(backBuffer, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            flushText(g);
            // Labels are dropped only here, so labels queued while no paint happens pile up,
            // within the 20-slot limit, until the next drawn frame.
            labelCount = 0;
        }
    }

    public void flushText(Graphics g) {
        // This is the small plain monospace font. Each label uses its recorded clip, and
        // the clip is reset to the full screen afterwards.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < labelCount; i++) {
            g.setClip(clipX[i], clipY[i], clipWidth[i], clipHeight[i]);
            // Style 1 labels get a black shadow one pixel down and to the right, like the text
            // drawn directly by drawText.
            if (labelShadow[i] == 1) {
                g.setColor(0);
                g.drawString(labelText[i], labelX[i] + 1, labelY[i] + 1, labelFlags[i]);
            }
            g.setColor(labelColors[i]);
            g.drawString(labelText[i], labelX[i], labelY[i], labelFlags[i]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Integer square root by Newton's method, seeded from value - 1. Negative input and 0 give 0,
     * and 1..2 give 1. For example, 10 gives 3 and 16 gives 4.
     */
    public static int isqrt(long value) {
        if (value < 1L) {
            return 0;
        }
        if (value < 3L) {
            return 1;
        }
        long i = value - 1L;
        long j = i;
        // k holds the previous estimate and j the next, and the loop stops once an estimate
        // repeats. Each step divides value - 1, not value. For value 10 the estimates run 9, 5, 3,
        // 3, so the result is 3.
        for (long k = 0L; j != k; j = (k + i / k + 1L) / 2L) {
            k = j;
        }

        return (int) j;
    }

    /**
     * Table lookup only: angle must be 0..360, and the result is whatever loadAngleTable stored
     * for that degree.
     */
    public int sinOf(int angle) {
        return (sinTable[angle]);
    }

    /**
     * Same range rule as sinOf, read from cosTable.
     */
    public int cosOf(int angle) {
        return cosTable[angle];
    }

    public void loadAngleTable(String resource) {
        int idx = 0;
        resourceStream = ownerClass.getResourceAsStream(resource);
        reader = new DataInputStream(resourceStream);
        try {
            currentChar = (char) reader.read();
        }
        catch(IOException e) {} // molto brutto...
        while (currentChar != '#') {
            // Skips any run of spaces between tokens; only spaces separate tokens, so a line break
            // becomes part of a token and makes that token fail to parse.
            while ((currentChar == ' ') & (currentChar != '#')) {
                try {
                    currentChar = (char) reader.read();
                }
                catch(Exception e) {}
            }
            token = "";
            while ((currentChar != ' ') & (currentChar != '#')) {
                token = token + currentChar;
                try {
	                currentChar = (char) reader.read();
                }
                catch(Exception e) {}
            }


            try {
	            // For example, the text "0 100 2 99 #" puts 0 in sinTable[0] and 100 in
	            // cosTable[0], then 2 and 99 at index 1.
	            if (readingSin) {
	                sinTable[idx] = Integer.parseInt(token);
	                readingSin = false;
	            }
	            else {
	                cosTable[idx] = Integer.parseInt(token);
	                readingSin = true;
	                idx++;
	            }
			} catch (NumberFormatException nfe) {
				System.out.println("NumberFomratException lanciata");
			}

        }
        try {
            reader.close();
        }
        catch(IOException e) {}
     }
        

    /**
     * Remainder that is never negative when b is positive: the truncated remainder is taken, and b
     * is added when it is below zero. floorMod(-30, 360) gives -30 + 360 = 330, and floorMod(370,
     * 360) gives 10. The quotient is cast to int, so a / b must fit in an int.
     */
    public long floorMod(long a, long b) {
        long m = a - (int) (a / b) * b;
        if (m < 0L) {
            m += b;
        }
        return m;
    }

    /**
     * Shortest separation between two degree angles, 0..180 for inputs within 0..360. For 350 and
     * 10 the plain difference is 340, which is at least 180, so the result is 360 - 350 + 10 = 20.
     */
    public int angleDistance(int a1, int a2) {
        if (a1 >= a2) {
            if (a1 - a2 < 180) {
                return a1 - a2;
            }
            if (a1 - a2 >= 180) {
                return 360 - a1 + a2;
            }
        } else {
            if (a2 - a1 < 180) {
                return a2 - a1;
            }
            if (a2 - a1 >= 180) {
                return 360 - a2 + a1;
            }
        }
        return 0;
    }

    /**
     * Computes (2 * a1 + 180 - a2) mod 360 through nested floorMod calls. For a1 10 and a2 30: (10
     * + 180) mod 360 is 190, minus 30 is 160, and adding a1 gives 170.
     */
    public int addAngles(int a1, int a2) {
        return (int) (floorMod(a1 + (int) floorMod(floorMod(a1 + 180, 360L) - a2, 360L), 360L));
    }

    /**
     * Scans 0..180 for the first angle where sign(target - sine) differs from its value at angle
     * 0. Returns that angle when cosValue has the same sign as its cosine, otherwise 360 minus it,
     * and -1 when there is no crossing.
     */
    public int findSteerAngle(int target, int cosValue) {
        // t1 is the side the target lies on relative to the sine at degree 0; the first later
        // degree where that side changes is where the table's sine crosses the target.
        int t1 = sign(target - sinOf(0));
        for (int i = 0; i <= 180; i++) {
            if (sign(target - sinOf(i)) != t1) {
                // Chooses between the crossing i and its mirror 360 - i by whether cosValue and
                // the table cosine at i share a sign; a crossing at 30 with differing signs
                // returns 330.
                if (sign(cosValue) == sign(cosOf(i))) {
                    return i;
                }
                return (int) floorMod(-i, 360L);
            }
        }

        return -1;
    }

    public int sign(int x) {
        if (x > 0) {
            return 1;
        }
        if (x < 0) {
            return -1;
        }
        return 0;
    }

    public int abs(int x) {
        return Math.abs(x);
    }

    /**
     * A negative code clears softKeyDown at its magnitude, so -5 clears softKeyDown[5]; codes
     * outside -99..99 throw.
     */
    public void clearKey(int keyCode) {
        if (keyCode >= 0) {
            keyDown[keyCode] = false;
        } else {
            softKeyDown[-keyCode] = false;
        }
    }

    public void clearKeys() {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }

        for (int i = 0; i < softKeyDown.length; i++) {
            softKeyDown[i] = false;
        }

    }

    public boolean isKeyDown(int keyCode) {
        if (keyCode >= 0) {
            return keyDown[keyCode];
        }
        return softKeyDown[-keyCode];
    }

    /**
     * Called by the system when a key is released; the flag cleared here is what waitForRelease
     * and drainKeys poll for.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode >= 0) {
            keyDown[keyCode] = false;
        } else {
            softKeyDown[-keyCode] = false;
        }
    }

    /**
     * Called by the system when a key is pressed. The flag stays set while the key is held, until
     * it is released or a caller clears it.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode >= 0) {
            keyDown[keyCode] = true;
        } else {
            softKeyDown[-keyCode] = true;
        }
    }

    /**
     * Clears and reports the lowest pressed ordinary code, else the lowest pressed soft code; only
     * one key is consumed per call, so any other pressed keys stay set.
     */
    public boolean consumeKey() {
        for (int i = 0; i < keyDown.length; i++) {
            if (keyDown[i]) {
                keyDown[i] = false;
                return true;
            }
        }
        for (int i = 0; i < softKeyDown.length; i++) {
            if (softKeyDown[i]) {
                softKeyDown[i] = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest pressed ordinary code, else the magnitude of the first pressed soft key,
     * else 0. Soft key -5 and key 5 both give 5, and 0 means either that nothing is pressed or
     * that code 0 is.
     */
    public int firstPressedKey() {
        for (int i = 0; i < keyDown.length; i++) {
            if (keyDown[i]) {
                return i;
            }
        }
        for (int i = 0; i < softKeyDown.length; i++) {
            if (softKeyDown[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Busy-waits until the key's flag clears, which needs keyReleased or clearKey to run on
     * another thread; it never sleeps, so it keeps the CPU busy while it waits.
     */
    public void waitForRelease(int keyCode) {
        while (isKeyDown(keyCode)) {
            // BLANK!
        }
    }

    /**
     * Waits on each code in turn, from -99 to 99, so it returns only after every key that was down
     * has been released.
     */
    public void drainKeys() {
        for (int i = -softKeyDown.length + 1; i < keyDown.length; i++) {
            while (isKeyDown(i)) {
                // BLANK!
            }
        }
    }

    /**
     * Spins until some key other than code 0 is down and returns it. When several are down the
     * highest code wins, because later matches overwrite key. The flag is not cleared.
     */
    public int waitForKey() {
        int key = 0;
        while (key == 0) {
            for (int i = -softKeyDown.length + 1; i < keyDown.length; i++) {
                if (isKeyDown(i)) {
                    key = i;
                }
            }
        }
        return key;
    }

    /**
     * Starts timing with no debt and drawing enabled; call it once before the first
     * limitFrameRate.
     */
    public void startFrameTimer() {
        frameStart = System.currentTimeMillis();
        frameDebt = 0L;
        canDraw = true;
    }

    /**
     * Call once per frame with the target frame length in ms. The target minus the measured time
     * is added to frameDebt: positive debt is spent waiting, and debt at or below zero turns
     * canDraw off so the next frame skips drawing and catches up. Target 50 with a 30 ms frame
     * adds 20 and waits about 20 ms. An 80 ms frame leaves -30 and the next frame is skipped; if
     * that frame takes 10 ms, the debt becomes 10 and drawing resumes.
     */
    public void limitFrameRate(int targetMs) {
        int frameTime = (int) (System.currentTimeMillis() - frameStart);
        long trimmed = 0L;
        frameDebt += targetMs - frameTime;
        if (frameDebt > 0L) {
            // Waits only if the previous frame was drawn; after a skipped frame, positive debt
            // just turns drawing back on and is kept for later.
            if (canDraw) {
                long startTime = System.currentTimeMillis();
                // Spins until the elapsed wait covers the debt; the whole elapsed time is
                // subtracted, so any overshoot leaves the debt slightly negative.
                while((frameDebt - trimmed) > 0L) {
                	trimmed = System.currentTimeMillis() - startTime;
                }
                frameDebt -= trimmed;
            }
            canDraw = true;
        } else {
            canDraw = false;
        }
        // The next frame is measured from here, so the time spent waiting is not charged to it.
        frameStart = System.currentTimeMillis();
    }

    /**
     * A skipped frame is not shown. Otherwise it marks a frame as ready and blocks in
     * serviceRepaints until paint has copied the back buffer and the labels to the display.
     */
    public void flushFrame() {
        if (!canDraw) {
            return;
        }
        needsRepaint = true;
        repaint(offsetX, offsetY, baseWidth, baseHeight);
        serviceRepaints();
    }

    /**
     * Resets the back-buffer clip to the base area before filling, which undoes any clip left by
     * drawSpriteClipped.
     */
    public void clearScreen() {
        if (canDraw) {
            graphics.setClip(0, 0, baseWidth, baseHeight);
            graphics.setColor(0, 0, 0);
            // FILL BACK
            graphics.fillRect(0, 0, baseWidth, baseHeight);
        }
    }

    /**
     * Rotates a world point about the vertical axis by heading using the angle tables, dividing
     * the table products by 100, then applies a perspective divide from a fixed camera. The
     * divisor works out to camZ * 6 + 9500. For the origin, camY is -13500 and camZ is 24000, so
     * the divisor is 153500; x becomes viewWidth / 2 - 1 and y becomes 439 + viewHeight / 2 - 450,
     * that is viewHeight / 2 - 11.
     */
    public int[] projectPoint(int x, int y, int z, int heading) {
        viewWidth = baseWidth;
        viewHeight = baseHeight;
        // These camera and lens fields are rewritten on every call, so values assigned to them
        // elsewhere do not change the projection.
        focalX = 3000;
        focalY = 5000;
        depthScale = 60;
        viewDistance = 9500;
        cameraX = 0;
        cameraY = 13500;
        cameraZ = -24000;
        int lx = (x * sinOf(heading) + z * cosOf(heading)) / 100;
        int ly = y;
        int lz = (-x * cosOf(heading) + z * sinOf(heading)) / 100;
        int camX = lx - cameraX;
        int camY = ly - cameraY;
        int camZ = lz - cameraZ;
        screenPos[0] = camX * focalX / (camZ * depthScale / 10 + viewDistance) + viewWidth / 2 - 1;
        screenPos[1] = -(camY * focalY / (camZ * depthScale / 10 + viewDistance)) + viewHeight / 2 - 450;
        return screenPos;
    }

    // Records, for every scanline the edge crosses, its x in scanSpans
    // (column 0 for edges going up, column 1 for edges going down).
    void rasterEdge(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int err = 0;
        int x = x1;
        // A horizontal edge writes nothing; the row it lies on gets its x values from the
        // neighbouring edges.
        if (y1 == y2) {
            return;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int xStep;
        if (dx < 0) {
            dx = -dx;
            xStep = -1;
        } else {
            xStep = 1;
        }
        // Steep edges start the error at half of dy, so x steps near the middle of each run of
        // rows rather than at its end.
        if (dy > dx) {
            err = dy >> 1;
        }
        // x moves each time the accumulated dx exceeds dy - 1, as many times as needed, so a
        // shallow edge can move several pixels per row. From (0,0) to (4,2), dy is 2 and dx is 4,
        // and rows 0, 1 and 2 record x 0, 2 and 4 in column 1.
        int errLimit = dy - 1;
        if (xStep == 1) {
            if (y1 > y2) {
                // Rows run from y1 to y2 inclusive, so both endpoints are written, and a corner
                // shared by two edges is written by each of them.
                for (int row = y1; row > y2 - 1; row--) {
                    scanSpans[row][0] = x;
                    err += dx;
                    if (err > errLimit) {
		                do {
		                    err -= dy;
		                    x++;
		                }
		                while (err >= dy);
		            }
                }
                return;
            }
            for (int row = y1; row < y2 + 1; row++) {
                scanSpans[row][1] = x;
                err += dx;
                if (err > errLimit) {
	                do {
	                    err -= dy;
	                    x++;
	                }
	                while (err >= dy);
	            }
            }
            return;
        }
        if (y1 > y2) {
            for (int row = y1; row > y2 - 1; row--) {
                scanSpans[row][0] = x;
                err += dx;
                if (err > errLimit) {
	                do {
	                    err -= dy;
	                    x--;
	                }
	                while (err >= dy);
	            }
            }
            return;
        }
        for (int row = y1; row < y2 + 1; row++) {
            scanSpans[row][1] = x;
            err += dx;
            if (err > errLimit) {
                do {
                    err -= dy;
                    x--;
                }
                while (err >= dy);
            }
        }
    }

    /**
     * Fills sorted with 0..3 ordered by ascending y; verts itself is not reordered.
     */
    void sortVertices(IntHolder[] verts, int[] sorted) {
        for (int i = 0; i < 4; i++) {
            sorted[i] = i;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                // Exchange sort over four entries: after pass i, sorted[i] holds the index of the
                // smallest remaining y.
                if (verts[sorted[j]].y < verts[sorted[i]].y) {
                    int temp = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = temp;
                }
            }
        }
    }

    /**
     * Scales a by c / b and returns 0 when b is 0 rather than dividing by zero. With c = 65536 it
     * turns a difference spread over b rows into a 16.16 fixed-point step: a 10 and b 4 give
     * 163840, that is 2.5 per row.
     */
    long interpolate(long a, long b, long c) {
        if (b != 0L) {
            return a * c / b;
        }
        return 0L;
    }

    /**
     * Returns the x at row y on the line from (a, b) to (c, d). For (0, 0) to (10, 20) at y 10, it
     * computes 10 * 10 / 20 = 5, plus 0, giving 5. When d equals b the result is a.
     */
    long lerpOffset(long a, long b, long c, long d, long y) {
        return (int) interpolate(c - a, d - b, y - b) + a;
    }

    // Fills a quad row by row, taking each pixel's colour from the 128x128 palette
    // through 16.16 fixed-point texture coordinates.
    void fillPalettedQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long pixelX = 0L;
        long texU = 0L;
        long texV = 0L;
        long spanLength = 0L;
        long firstStepU = 0L;
        long firstStepV = 0L;
        long secondStepU = 0L;
        long secondStepV = 0L;
        long secondStartU = 0L;
        long secondStartV = 0L;
        long firstStartU = 0L;
        long firstStartV = 0L;
        int[] sortedIdx = new int[4];
        int texLeft = 128;
        int texRight = 128;
        vertices[0].x = x1;
        vertices[0].y = y1;
        vertices[1].x = x2;
        vertices[1].y = y2;
        vertices[2].x = x3;
        vertices[2].y = y3;
        vertices[3].x = x4;
        vertices[3].y = y4;
        sortedIdx[0] = 0;
        sortedIdx[1] = 1;
        sortedIdx[2] = 2;
        sortedIdx[3] = 3;
        leftCount = 1;
        rightCount = 1;
        sortVertices(vertices, sortedIdx);
        // The height is the fourth corner's y minus the first corner's, as passed in; a quad
        // shorter than 3 rows draws nothing.
        long spanHeight = vertices[3].y - vertices[0].y;
        this.spanHeight = (int) spanHeight;
        if (spanHeight < 3L) {
            return;
        }
        long scanOffset = vertices[3].y;
        int yPixel = vertices[0].y;
        long edgeCheck = 0L;
        long curEdge = 0L;
        long attempts = 0L;
        // The two corners adjacent to the topmost one in the winding 0-1-2-3; the quad's edges
        // join consecutive indices modulo 4.
        int nextVertex = (sortedIdx[0] + 1) % 4;
        int prevVertex = (sortedIdx[0] + 3) % 4;
        // Probes both edges leaving the top corner at rows 20, 40 and then 60 below the fourth
        // corner's y, until their x values differ; the edge found further left becomes the first
        // edge.
        while (edgeCheck == curEdge && attempts < 3L) {
            scanOffset += 20L;
            edgeCheck = lerpOffset(vertices[sortedIdx[0]].x, vertices[sortedIdx[0]].y,
                    vertices[nextVertex].x, vertices[nextVertex].y, scanOffset);
            curEdge = lerpOffset(vertices[sortedIdx[0]].x, vertices[sortedIdx[0]].y,
                    vertices[prevVertex].x, vertices[prevVertex].y, scanOffset);
            attempts += 1L;
        }
        // When all three probes were used, even if the third one separated the edges, the
        // neighbouring corners' own x values decide; if those match as well, the quad is skipped.
        if (attempts == 3L) {
            edgeCheck = vertices[nextVertex].x;
            curEdge = vertices[prevVertex].x;
            if (edgeCheck == curEdge) {
                return;
            }
        }
        long firstFrom = sortedIdx[0];
        long secondFrom = sortedIdx[0];
        long firstTo;
        long secondTo;
        long firstRows;
        long secondRows;
        long firstRowsInit;
        long secondRowsInit;
        long firstStep;
        long secondStep;
        long firstX;
        long secondX;
        // Both edges start at the top corner's x in 16.16 fixed point and step by their x change
        // per row.
        if (edgeCheck < curEdge) {
            firstTo = nextVertex;
            secondTo = prevVertex;
            firstRows = vertices[(int) firstTo].y - vertices[(int) firstFrom].y;
            secondRows = vertices[(int) secondTo].y - vertices[(int) secondFrom].y;
            firstRowsInit = firstRows;
            secondRowsInit = secondRows;
            firstStep = interpolate(vertices[(int) firstTo].x - vertices[(int) firstFrom].x, firstRows, 65536L);
            secondStep = interpolate(vertices[(int) secondTo].x - vertices[(int) secondFrom].x, secondRows, 65536L);
            firstX = vertices[(int) firstFrom].x * 65536;
            secondX = firstX;
        } else {
            firstTo = prevVertex;
            secondTo = nextVertex;
            firstRows = vertices[(int) firstTo].y - vertices[(int) firstFrom].y;
            secondRows = vertices[(int) secondTo].y - vertices[(int) secondFrom].y;
            firstRowsInit = firstRows;
            secondRowsInit = secondRows;
            firstStep = interpolate(vertices[(int) firstTo].x - vertices[(int) firstFrom].x, firstRows, 65536L);
            secondStep = interpolate(vertices[(int) secondTo].x - vertices[(int) secondFrom].x, secondRows, 65536L);
            firstX = vertices[(int) firstFrom].x * 65536;
            secondX = firstX;
        }
        // The key (from << 2) | to names the edge: 1 is 0 to 1, 3 is 0 to 3, 4 is 1 to 0, 6 is 1
        // to 2, 9 is 2 to 1, 11 is 2 to 3, 12 is 3 to 0, and 14 is 3 to 2. Each case starts at its
        // from corner's texel, with corner 0 at (0, 0), 1 at (127, 0), 2 at (127, 127) and 3 at
        // (0, 127), and steps u or v by 128 over the edge's rows. Diagonal keys, such as 2, match
        // no case and leave the steps as they were.
        switch((int) ((firstFrom << 2) | firstTo)) {
        case 1: // '\001'
            firstStepU = interpolate(texLeft, firstRowsInit, 65536L);
            firstStepV = 0L;
            firstStartU = 0L;
            firstStartV = 0L;
            break;

        case 3: // '\003'
            firstStepV = interpolate(texRight, firstRowsInit, 65536L);
            firstStepU = 0L;
            firstStartU = 0L;
            firstStartV = 0L;
            break;

        case 4: // '\004'
            firstStepU = -interpolate(texLeft, firstRowsInit, 65536L);
            firstStepV = 0L;
            firstStartU = 127L;
            firstStartV = 0L;
            break;

        case 6: // '\006'
            firstStepV = interpolate(texRight, firstRowsInit, 65536L);
            firstStepU = 0L;
            firstStartU = texLeft - 1;
            firstStartV = 0L;
            break;

        case 9: // '\t'
            firstStepV = -interpolate(texRight, firstRowsInit, 65536L);
            firstStepU = 0L;
            firstStartU = texLeft - 1;
            firstStartV = texRight - 1;
            break;

        case 11: // '\013'
            firstStepU = -interpolate(texLeft, firstRowsInit, 65536L);
            firstStepV = 0L;
            firstStartU = texLeft - 1;
            firstStartV = texRight - 1;
            break;

        case 12: // '\f'
            firstStepV = -interpolate(texRight, firstRowsInit, 65536L);
            firstStepU = 0L;
            firstStartU = 0L;
            firstStartV = texRight - 1;
            break;

        case 14: // '\016'
            firstStepU = interpolate(texLeft, firstRowsInit, 65536L);
            firstStepV = 0L;
            firstStartU = 0L;
            firstStartV = texRight - 1;
            break;

        default:
            break;
        }
        // The same corner-to-texel table, applied to the second edge.
        switch((int) ((secondFrom << 2) | secondTo)) {
        case 1: // '\001'
            secondStepU = interpolate(texLeft, secondRowsInit, 65536L);
            secondStepV = 0L;
            secondStartU = 0L;
            secondStartV = 0L;
            break;

        case 3: // '\003'
            secondStepV = interpolate(texRight, secondRowsInit, 65536L);
            secondStepU = 0L;
            secondStartU = 0L;
            secondStartV = 0L;
            break;

        case 4: // '\004'
            secondStepU = -interpolate(texLeft, secondRowsInit, 65536L);
            secondStepV = 0L;
            secondStartU = texLeft - 1;
            secondStartV = 0L;
            break;

        case 6: // '\006'
            secondStepV = interpolate(texRight, secondRowsInit, 65536L);
            secondStepU = 0L;
            secondStartU = texLeft - 1;
            secondStartV = 0L;
            break;

        case 9: // '\t'
            secondStepV = -interpolate(texRight, secondRowsInit, 65536L);
            secondStepU = 0L;
            secondStartU = texLeft - 1;
            secondStartV = texRight - 1;
            break;

        case 11: // '\013'
            secondStepU = -interpolate(texLeft, secondRowsInit, 65536L);
            secondStepV = 0L;
            secondStartU = texLeft - 1;
            secondStartV = texRight - 1;
            break;

        case 12: // '\f'
            secondStepV = -interpolate(texRight, secondRowsInit, 65536L);
            secondStepU = 0L;
            secondStartU = 0L;
            secondStartV = texRight - 1;
            break;

        case 14: // '\016'
            secondStepU = interpolate(texLeft, secondRowsInit, 65536L);
            secondStepV = 0L;
            secondStartU = 0L;
            secondStartV = texRight - 1;
            break;

        default:
            break;
        }
        long firstU = firstStartU * 65536L;
        long firstV = firstStartV * 65536L;
        long secondU = secondStartU * 65536L;
        long secondV = secondStartV * 65536L;
        // Entry 0 of each log holds the starting edge; the first edge is logged in the right
        // arrays and the second in the left arrays.
        rightFrom[0] = (int) firstFrom;
        rightTo[0] = (int) firstTo;
        leftFrom[0] = (int) secondFrom;
        leftTo[0] = (int) secondTo;
        rightRun[0] = (int) firstRows;
        leftRun[0] = (int) secondRows;
        // One pass per row: each pass draws a span from the first edge's x to the second edge's x,
        // then advances every edge value by its step.
        for (long row = 0L; row < spanHeight; row += 1L) {
            int curY = vertices[sortedIdx[0]].y + (int) row;
            // A row with y above 199 ends the fill, so y 199 is the last row drawn.
            if (curY > 199) {
                break;
            }
            // When the first edge runs out of rows it moves on to the next corner: to + 1 modulo
            // 4, or to + 3 when to + 1 would lead back to the corner it came from. Edge 0 to 3
            // ends at 3, and 3 + 1 wraps to 0, the from corner, so the next edge is 3 to 2.
            if (firstRows == 0L) {
                long oldTo = firstTo;
                long newTo = (firstTo + 1L) % 4L;
                if (newTo == firstFrom) {
                    newTo = (firstTo + 3L) % 4L;
                }
                firstFrom = oldTo;
                firstTo = newTo;
                firstX = vertices[(int) firstFrom].x * 65536;
                firstRows = vertices[(int) firstTo].y - vertices[(int) firstFrom].y;
                // Each log has eight slots, enough for the starting edge and seven switches on
                // that side.
                rightFrom[rightCount] = (int) firstFrom;
                rightTo[rightCount] = (int) firstTo;
                rightRun[rightCount] = (int) firstRows;
                rightCount++;
                long dx = vertices[(int) firstTo].x - vertices[(int) firstFrom].x;
                long rows = firstRows;
                firstStep = interpolate(dx, firstRows, 65536L);
                // Reuses the corner-to-texel table to restart the texture coordinates at the new
                // edge's start, first in whole texels, then scaled to 16.16 below.
                switch((int) ((firstFrom << 2) | firstTo)) {
                case 1: // '\001'
                    firstStepU = interpolate(texLeft, rows, 65536L);
                    firstStepV = 0L;
                    firstU = 0L;
                    firstV = 0L;
                    break;

                case 3: // '\003'
                    firstStepV = interpolate(texRight, rows, 65536L);
                    firstStepU = 0L;
                    firstU = 0L;
                    firstV = 0L;
                    break;

                case 4: // '\004'
                    firstStepU = -interpolate(texLeft, rows, 65536L);
                    firstStepV = 0L;
                    firstU = texLeft - 1;
                    firstV = 0L;
                    break;

                case 6: // '\006'
                    firstStepV = interpolate(texRight, rows, 65536L);
                    firstStepU = 0L;
                    firstU = texLeft - 1;
                    firstV = 0L;
                    break;

                case 9: // '\t'
                    firstStepV = -interpolate(texRight, rows, 65536L);
                    firstStepU = 0L;
                    firstU = texLeft - 1;
                    firstV = texRight - 1;
                    break;

                case 11: // '\013'
                    firstStepU = -interpolate(texLeft, rows, 65536L);
                    firstStepV = 0L;
                    firstU = texLeft - 1;
                    firstV = texRight - 1;
                    break;

                case 12: // '\f'
                    firstStepV = -interpolate(texRight, rows, 65536L);
                    firstStepU = 0L;
                    firstU = 0L;
                    firstV = texRight - 1;
                    break;

                case 14: // '\016'
                    firstStepU = interpolate(texLeft, rows, 65536L);
                    firstStepV = 0L;
                    firstU = 0L;
                    firstV = texRight - 1;
                    break;

                default:
                    break;
                }
                firstU *= 65536L;
                firstV *= 65536L;
            }
            // The same edge switch, applied to the second side.
            if (secondRows == 0L) {
                long oldTo = secondTo;
                long newTo = (secondTo + 1L) % 4L;
                if (newTo == secondFrom) {
                    newTo = (secondTo + 3L) % 4L;
                }
                secondFrom = oldTo;
                secondTo = newTo;
                secondX = vertices[(int) secondFrom].x * 65536;
                secondRows = vertices[(int) secondTo].y - vertices[(int) secondFrom].y;
                long rows = secondRows;
                leftFrom[leftCount] = (int) secondFrom;
                leftTo[leftCount] = (int) secondTo;
                leftRun[leftCount] = (int) secondRows;
                leftCount++;
                secondStep = interpolate(vertices[(int) secondTo].x - vertices[(int) secondFrom].x, secondRows, 65536L);
                switch((int) ((secondFrom << 2) | secondTo)) {
                case 1: // '\001'
                    secondStepU = interpolate(texLeft, rows, 65536L);
                    secondStepV = 0L;
                    secondU = 0L;
                    secondV = 0L;
                    break;

                case 3: // '\003'
                    secondStepV = interpolate(texRight, rows, 65536L);
                    secondStepU = 0L;
                    secondU = 0L;
                    secondV = 0L;
                    break;

                case 4: // '\004'
                    secondStepU = -interpolate(texLeft, rows, 65536L);
                    secondStepV = 0L;
                    secondU = texLeft - 1;
                    secondV = 0L;
                    break;

                case 6: // '\006'
                    secondStepV = interpolate(texRight, rows, 65536L);
                    secondStepU = 0L;
                    secondU = texLeft - 1;
                    secondV = 0L;
                    break;

                case 9: // '\t'
                    secondStepV = -interpolate(texRight, rows, 65536L);
                    secondStepU = 0L;
                    secondU = texLeft - 1;
                    secondV = texRight - 1;
                    break;

                case 11: // '\013'
                    secondStepU = -interpolate(texLeft, rows, 65536L);
                    secondStepV = 0L;
                    secondU = texLeft - 1;
                    secondV = texRight - 1;
                    break;

                case 12: // '\f'
                    secondStepV = -interpolate(texRight, rows, 65536L);
                    secondStepU = 0L;
                    secondU = 0L;
                    secondV = texRight - 1;
                    break;

                case 14: // '\016'
                    secondStepU = interpolate(texLeft, rows, 65536L);
                    secondStepV = 0L;
                    secondU = 0L;
                    secondV = texRight - 1;
                    break;

                default:
                    break;
                }
                secondU *= 65536L;
                secondV *= 65536L;
            }
            long texOffset = firstU / 65536L + firstV / 65536L * texLeft;
            // Span length in whole pixels between the two edges; a row above y 0, or a span lying
            // wholly left of column 0 or right of column 319, draws nothing.
            long remaining = (secondX - firstX) / 65536L;
            if (curY < 0) {
                remaining = 0L;
            }
            int startX = (int) (firstX / 65536L);
            int endX = (int) (secondX / 65536L);
            if ((endX < 0) || (startX > 319)) {
                remaining = 0L;
            }
            if (remaining != 0L) {
                spanLength = remaining;
                texU = firstU;
                texV = firstV;
                pixelX = firstX / 65536L;
                // A span starting left of column 0 advances its texture coordinates by the
                // per-pixel delta times the skipped pixels, and drops them from the count. With
                // startX -5, that is five steps.
                if (startX < 0) {
                    if (startX + remaining > 0L) {
                        int skip = -startX;
                        texU += (secondU - firstU) / remaining * skip;
                        texV += (secondV - firstV) / remaining * skip;
                        pixelX += skip;
                        remaining -= skip;
                    } else {
                        remaining = 0L;
                    }
                }
                // Pixels past column 319 are cut from the count, and the start stays where it is.
                if (endX > 319) {
                    remaining -= endX - 319;
                }
            }
            // Spans of 2 pixels or fewer are not drawn; this includes spans whose second edge is
            // left of the first, where the length is negative.
            if (remaining > 2L) {
                // The per-pixel texture step divides by the unclipped length, so clipping a span
                // does not change its texture gradient.
                int stepU = (int) ((secondU - firstU) / spanLength);
                int stepV = (int) ((secondV - firstV) / spanLength);
                while (remaining != 0L) {
                    // The texel index is u + v * 128 in whole texels; its palette value becomes
                    // the colour of a one-pixel line at the current x.
                    long texIndex = texU / 65536L + texV / 65536L * texLeft;
                    graphics.setColor(palette[(int) texIndex]);
                    graphics.drawLine((int) pixelX, yPixel, (int) pixelX, yPixel);
                    texU += stepU;
                    texV += stepV;
                    remaining -= 1L;
                    pixelX += 1L;
                }

            }
            // Every edge value advances one row together, so both sides stay on the same y.
            firstRows -= 1L;
            secondRows -= 1L;
            secondU += secondStepU;
            secondV += secondStepV;
            firstU += firstStepU;
            firstV += firstStepV;
            firstX += firstStep;
            secondX += secondStep;
            yPixel++;
        }

    }

    /**
     * Flat-fills the outline 0-1-2-3-0 in one colour: rasterEdge traces each edge into scanSpans,
     * then each row in the range is drawn from column 0 to column 1. Coordinates reach the back
     * buffer as given, without offsetX or offsetY.
     */
    void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int r, int g, int b) {
        // The row range runs from the smaller of clipBottom and every corner y to the larger of
        // clipTop and every corner y.
        int minY = clipBottom;
        int maxY = clipTop;
        if (!canDraw) {
            return;
        }
        polyCoords[0] = x1;
        polyCoords[1] = y1;
        polyCoords[2] = x2;
        polyCoords[3] = y2;
        polyCoords[4] = x3;
        polyCoords[5] = y3;
        polyCoords[6] = x4;
        polyCoords[7] = y4;
        // Edges 0-1, 1-2 and 2-3 are traced in the loop and edge 3-0 after it, and each corner's y
        // feeds the row range once.
        int lastVertex = 3;
        for (int vi = 0; vi < lastVertex; vi++) {
            int poff = vi * 2;
            int startX = polyCoords[poff];
            int startY = polyCoords[poff + 1];
            if (startY < minY) {
                minY = startY;
            }
            if (startY > maxY) {
                maxY = startY;
            }
            rasterEdge(startX, startY, polyCoords[poff + 2], polyCoords[poff + 3]);
        }
        int lastX = polyCoords[lastVertex * 2];
        int lastY = polyCoords[lastVertex * 2 + 1];
        if (lastY < minY) {
            minY = lastY;
        }
        if (lastY > maxY) {
            maxY = lastY;
        }
        rasterEdge(lastX, lastY, polyCoords[0], polyCoords[1]);
        if (maxY < minY) {
            return;
        }
        graphics.setColor(r, g, b);
        for (int y = minY; y < maxY + 1; y++) {
            graphics.drawLine(scanSpans[y][0], y, scanSpans[y][1], y);
        }

    }

    /**
     * Draws in base coordinates shifted by the offsets, like the rectangle helpers below, and only
     * on drawn frames.
     */
    public void drawWhiteLine(int x1, int y1, int x2, int y2) {
        if (canDraw) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
        }
    }

    public void fillRectangle(int x, int y, int w, int h, int r, int g, int b) {
        if (canDraw) {
            graphics.setColor(r, g, b);
            graphics.fillRect(x + offsetX, y + offsetY, w, h);
        }
    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, one more each way than fillRectangle with the same
     * size.
     */
    public void drawRectangle(int x, int y, int w, int h, int r, int g, int b) {
        if (canDraw) {
            graphics.setColor(r, g, b);
            graphics.drawRect(x + offsetX, y + offsetY, w, h);
        }
    }

    public RaceCanvas() {}

    public int signLong(long value) {
        if (value < 0L) {
            return -1;
        }
        if (value > 0L) {
            return 1;
        }
        return 0;
    }

    /**
     * Same scaling as nextRandomLong, so the result lies in 0..range.
     */
    public long randomLong(long range) {
        // A negative draw is folded to its magnitude; Integer.MIN_VALUE becomes 2147483648, which
        // fits in a long. With range 100, a draw of -1073741824 gives 1073741824 * 100 /
        // 2147483647 = 50.
        long randomVal = random.nextInt();
        if (randomVal < 0L) {
            randomVal = -randomVal;
        }
        return range * randomVal / Integer.MAX_VALUE;
    }

    /**
     * Accepts the first of codes -5, 5, 32, 13 and 42 (Canvas.KEY_STAR) that is down and clears
     * it. For 42 it waits for the release instead, so one press of that key is not seen twice.
     */
    private boolean pollMenuKeys() {
        if (isKeyDown(-5)) {
            clearKey(-5);
            return true;
        }
        if (isKeyDown(5)) {
            clearKey(5);
            return true;
        }
        if (isKeyDown(32)) {
            clearKey(32);
            return true;
        }
        if (isKeyDown(13)) {
            clearKey(13);
            return true;
        }
        if (isKeyDown(42)) {
            waitForRelease(42);
            return true;
        }
        return false;
    }

    /**
     * Makes sure both record stores for the product exist. PR<id> is created empty if missing and
     * closed at once. PAC<id> receives a newly generated app code only when it holds no records,
     * so the code stays the same across launches. Each failure is logged and ends the call.
     */
    public void registerProduct(String productId) {
        RecordStore appCodeStore = null;
        RecordStore protectionStore = null;

        this.productId = productId;
        System.out.println(new StringBuffer().append("Your product id is ").append(this.productId).toString());
        try {
            protectionStore = RecordStore.openRecordStore(new StringBuffer().append("PR").append(this.productId).toString(), true);
        } catch (Exception e) {
            System.out.println("Protection Error: Creating Program Registration RMS Data");
            return;
        }
        try {
            protectionStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Protection Error: Cannot close RMS data");
        }

        protectionStore = null;

        try {
            appCodeStore = RecordStore.openRecordStore(new StringBuffer().append("PAC").append(this.productId).toString(), true);
        } catch (Exception e) {
            System.out.println("Protection Error: Creating AppCode RMS Data");
            return;
        }
        // recordCount gives -1 when the count cannot be read, so only a store known to be empty
        // receives a code.
        if (recordCount(appCodeStore) == 0) {
            String appCode = generateAppCode(this.productId);
            System.out.println(new StringBuffer().append("AppCode created (").append(appCode).append(")").toString());
            try {
                writeRecord(appCode, appCodeStore);
            } catch (Exception e) {
                System.out.println("Protection Error: Cannot write AppCode");
                return;
            }
        }
        try {
            appCodeStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
    }

    /**
     * Returns -1 instead of throwing when the count cannot be read.
     */
    private int recordCount(RecordStore store) {
        int count = -1;
        try {
            count = store.getNumRecords();
        } catch (Exception e) {
            System.out.println("RMS error: Cannot check number of records");
        }
        return count;
    }

    /**
     * Stores the string's bytes, in the platform default encoding, as one new record.
     */
    private void writeRecord(String record, RecordStore store) throws Exception {
        int nextRecord = 0;
        byte[] buffer = new byte[record.length()];
        buffer = record.getBytes();
        nextRecord = store.addRecord(buffer, 0, buffer.length);
    }

    /**
     * Reads the record with id getNextRecordID - 1, the most recently assigned id, and rebuilds a
     * string one byte per char, so only single-byte text comes back unchanged. getRecord throws if
     * that id has been deleted.
     */
    private String readLastRecord(RecordStore store) throws Exception {
        String read = "";
        byte[] buffer = new byte[150];
        int currRecord = store.getNextRecordID() - 1;
        buffer = store.getRecord(currRecord);
        for (int i = 0; i < buffer.length; i++) {
            read = new StringBuffer().append(read).append((char) buffer[i]).toString();
        }

        return read;
    }

    private long nextRandomLong(long range) {
        long minVal = 0L;
        long maxVal = 2147483647L;
        long currVal = random.nextInt();
        if (currVal < 0L) {
            currVal = -currVal;
        }
        return range * currVal / maxVal;
    }

    /**
     * Inverse of encodeChar: codes 0..7 give '2'..'9', 8..15 give 'A'..'H', 16..20 give 'J'..'N',
     * and 21..31 give 'P'..'Z'; 32..39 give 'O', 'I', '0', '1', space, '.', '#' and '*'. Code 17
     * gives 17 + 74 - 16 = 75, 'K'. Any other code is reported and becomes '?'. The first test is
     * only b <= 7, so negative codes take it too, and -1 gives '1'.
     */
    private char decodeChar(byte b) {
        if (b <= 7) {
            return (char) (b + 50 - 0);
        }
        if ((b >= 8) && (b <= 15)) {
            return (char) (b + 65 - 8);
        }
        if ((b >= 16) && (b <= 20)) {
            return (char) (b + 74 - 16);
        }
        if ((b >= 21) && (b <= 31)) {
            return (char) (b + 80 - 21);
        }
        if (b == 32) {
            return 'O';
        }
        if (b == 33) {
            return 'I';
        }
        if (b == 34) {
            return '0';
        }
        if (b == 35) {
            return '1';
        }
        if (b == 36) {
            return ' ';
        }
        if (b == 37) {
            return '.';
        }
        if (b == 38) {
            return '#';
        }
        if (b == 39) {
            return '*';
        }
        System.out.println("Conversion error: wrong bytecode");
        return (char) 63;
    }

    /**
     * Turns 0..9 into '0'..'9', and any value above 9 into '?'. Negative values also pass the b <=
     * 9 test and give characters below '0'.
     */
    private char digitToChar(byte b) {
        if (b <= 9) {
            return (char) (b + 48);
        }
        System.out.println("Conversion error: wrong bytecode");
        return (char) 63;
    }

    /**
     * The (byte) cast keeps only the low 8 bits, and the range tests work on that value; 'K' (75)
     * falls in 74..78 and gives 75 - 74 + 16 = 17. An unknown character is reported and gives 0,
     * the same code as '2'.
     */
    private byte encodeChar(char c) {
        byte converted = (byte) c;
        if ((converted >= 50) && (converted <= 57)) {
            return (byte) (converted - 50 + 0);
        }
        if ((converted >= 65) && (converted <= 72)) {
            return (byte) (converted - 65 + 8);
        }
        if ((converted >= 74) && (converted <= 78)) {
            return (byte) (converted - 74 + 16);
        }
        if ((converted >= 80) && (converted <= 90)) {
            return (byte) (converted - 80 + 21);
        }
        if (c == 'O') {
            return 32;
        }
        if (c == 'I') {
            return 33;
        }
        if (c == '0') {
            return 34;
        }
        if (c == '1') {
            return 35;
        }
        if (c == ' ') {
            return 36;
        }
        if (c == '.') {
            return 37;
        }
        if (c == '#') {
            return 38;
        }
        if (c == '*') {
            return 39;
        }
        System.out.println(new StringBuffer().append("Conversion error: '").append(c).append("' is a wrong char").toString());
        return 0;
    }

    /**
     * Returns 0..9 for '0'..'9', and -1 after a report for anything else; a caller that sums
     * results has -1 added for each bad character.
     */
    private byte digitValue(char c) {
        byte converted = (byte) c;
        if ((converted >= 48) && (converted <= 57)) {
            return (byte) (converted - 48);
        }
        System.out.println(new StringBuffer().append("Conversion error: '").append(c).append("' is a wrong char").toString());
        return -1;
    }

    /**
     * Builds the app code from the product id, three random digits, and a check digit equal to the
     * sum of the random digits and the id's digit values modulo 10. For id "000" and random digits
     * 4, 7 and 2 the total is 13, giving "0004723". An id of the wrong length is only reported,
     * and the code is still built from it.
     */
    private String generateAppCode(String pid) {
        byte nextDigit = 0;
        int total = 0;
        String nextCode = "";
        String resultCode = "";
        if (pid.length() != 3) {
            System.out.println("GenerateAppCode Error: invalid application id!!!");
        }
        resultCode = pid;
        for (int i = 0; i < 3; i++) {
            nextDigit = (byte) (int) nextRandomLong(10L);
            total += nextDigit;
            resultCode = new StringBuffer().append(resultCode).append(digitToChar(nextDigit)).toString();
        }

        char[] charPid = new char[pid.length()];
        charPid = pid.toCharArray();
        for (int i = 0; i < charPid.length; i++) {
            total += digitValue(charPid[i]);
        }

        nextDigit = (byte) (total % 10);
        resultCode = new StringBuffer().append(resultCode).append(digitToChar(nextDigit)).toString();
        return resultCode;
    }

    /**
     * Opens the existing PAC<id> store without creating it, so it throws if registerProduct has
     * not run for this id; it returns the newest record.
     */
    public String readAppCode() throws Exception {
        RecordStore appCodeStore = null;
        String appCode;
        appCodeStore = RecordStore.openRecordStore(new StringBuffer().append("PAC").append(productId).toString(), false);
        int lastChecked = appCodeStore.getNextRecordID();
        appCode = readLastRecord(appCodeStore);
        appCodeStore.closeRecordStore();
        return appCode;
    }

    /**
     * Derives an 8-digit registration code from a box code and an app code; a box code under 12
     * characters or an app code under 7 gives "NULL". Sixteen digits are gathered from both codes.
     * Each is shifted modulo 10 by the matching digit of magicNumber, and adjacent pairs are then
     * summed modulo 10.
     */
    private String computeRegCode(String boxCode, String appCode) {
        byte[] numericValue = new byte[boxCode.length()];
        byte[] appCodeValue = new byte[appCode.length()];
        byte[] bresult = new byte[16];
        String magicNumber = "2754318209768193";
        byte[] magicValue = new byte[16];
        if ((boxCode.length() < 12) || (appCode.length() < 7)) {
            return "NULL";
        }
        byte[] numericBoxCode = boxCode.toUpperCase().getBytes();
        byte[] numericAppCode = appCode.getBytes();
        byte[] magicNumberChar = magicNumber.getBytes();
        // Group i takes box digits 3i..3i+2 and app-code digit 3 + i, so app-code characters 3..6
        // are used and the id prefix is not: the array reads b0 b1 b2 a3, b3 b4 b5 a4, and so on.
        for (int i = 0; i < 4; i++) {
            bresult[i * 4] = digitValue((char) numericBoxCode[i * 3]);
            bresult[i * 4 + 1] = digitValue((char) numericBoxCode[i * 3 + 1]);
            bresult[i * 4 + 2] = digitValue((char) numericBoxCode[i * 3 + 2]);
            bresult[i * 4 + 3] = digitValue((char) numericAppCode[i + 3]);
        }

        for (int i = 0; i < 16; i++) {
            bresult[i] = (byte) ((bresult[i] + digitValue((char) magicNumberChar[i])) % 10);
        }

        String sresult = "";
        // Output digit i is (bresult[2i] + bresult[2i+1]) mod 10, so sixteen digits become eight.
        for (int i = 0; i < 8; i++) {
            sresult = new StringBuffer().append(sresult).append(digitToChar((byte) ((bresult[i * 2] + bresult[i * 2 + 1]) % 10))).toString();
        }

        return sresult;
    }

    /**
     * Reports whether the PR<id> store holds any record, which markRegistered adds after a
     * matching code; a store that cannot be opened gives false.
     */
    public boolean isUnlocked() {
        RecordStore protectionStore = null;
        try {
            protectionStore = RecordStore.openRecordStore(new StringBuffer().append("PR").append(productId).toString(), false);
        } catch (Exception e) {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return false;
        }
        boolean result = false;
        if (recordCount(protectionStore) == 0) {
            result = false;
        } else {
            result = true;
        }
        System.out.println(new StringBuffer().append("Protection unlocked: ").append(result).toString());
        try {
            protectionStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
        return result;
    }

    /**
     * Adds a fixed marker record to PR<id> if the store is empty, which is what isUnlocked checks
     * for; an existing record is left alone.
     */
    private void markRegistered() {
        RecordStore protectionStore = null;
        try {
            protectionStore = RecordStore.openRecordStore(new StringBuffer().append("PR").append(productId).toString(), false);
        } catch (Exception e) {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return;
        }
        if (recordCount(protectionStore) == 0) {
            try {
                writeRecord("Verena", protectionStore);
            } catch (Exception e) {
                System.out.println("Protection Error: Cannot write ProtectionUnlock");
                return;
            }
        } else {
            System.out.println("Application has already been registered");
        }
        try {
            protectionStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
    }

    /**
     * Runs its own draw-and-poll loop until a confirm key is pressed, then returns the digits
     * typed. Editable mode shows a blinking title, help lines and the code followed by '-';
     * otherwise it shows titleLine and bodyLine. Text goes through queueText, so paint draws it
     * over the panel. Keys are read after flushFrame, so a press shows on the next pass. Digits
     * are collected in both modes.
     */
    private String inputCodeScreen(String titleLine, String bodyLine, boolean editable) {
        int boxWidth = 5;
        int boxHeight = 2;
        String enteredCode = "";
        // Turned on because this loop never calls limitFrameRate, and queueText and flushFrame do
        // nothing while canDraw is false.
        canDraw = true;
        int cursorTimer = 0;
        for (;;) {
            graphics.setClip(0, 0, baseWidth, baseHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, baseWidth - 1, baseHeight - 1);
            graphics.setColor(255, 204, 51);
            graphics.fillRoundRect(0, 0, baseWidth - 1, baseHeight - 1, 10, 10);
            if (editable) {
                graphics.setColor(200, 200, 200);
                graphics.fillRoundRect(0, 0, baseWidth - 1, 20, 10, 10);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, 20, baseWidth, 20);
                graphics.drawLine(0, 21, baseWidth, 21);
                // The title shows during every other 400 ms period; cursorTimer counts the passes
                // where it was shown, and after 101 of them the title stays on.
                if ((System.currentTimeMillis() / 400L % 2L > 0L) | (cursorTimer > 100)) {
                    cursorTimer++;
                    graphics.setColor(255, 255, 255);
                    queueText(1, baseWidth >> 1, 6, titleLine, 0);
                }
                graphics.drawLine(0, 20, baseWidth, 20);
                graphics.drawLine(0, 22, baseWidth, 22);
                graphics.setColor(255, 255, 255);
                queueText(1, baseWidth >> 1, (baseHeight >> 1) - (baseHeight >> 2) + 7, "#  TO DELETE", 0);
                queueText(1, baseWidth >> 1, (baseHeight >> 1) + 4, "*  TO CONFIRM", 0);
                queueText(1, baseWidth >> 1, (baseHeight >> 1) + (baseHeight >> 2), new StringBuffer().append(enteredCode).append("-").toString(), 0);
            } else {
                graphics.setColor(255, 255, 255);
                queueText(1, baseWidth >> 1, (baseHeight >> 1) - (baseHeight >> 2), titleLine, 0);
                queueText(1, baseWidth >> 1, (baseHeight >> 1) + (baseHeight >> 2), bodyLine, 0);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRoundRect(0, 0, baseWidth - 1, baseHeight - 1, 10, 10);
            flushFrame();
            // Canvas.KEY_NUM0 to KEY_NUM9 (48..57) each append their digit once per press, since
            // the flag is cleared when read.
            if (isKeyDown(48)) {
                clearKey(48);
                enteredCode = new StringBuffer().append(enteredCode).append("0").toString();
            }
            if (isKeyDown(49)) {
                clearKey(49);
                enteredCode = new StringBuffer().append(enteredCode).append("1").toString();
            }
            if (isKeyDown(50)) {
                clearKey(50);
                enteredCode = new StringBuffer().append(enteredCode).append("2").toString();
            }
            if (isKeyDown(51)) {
                clearKey(51);
                enteredCode = new StringBuffer().append(enteredCode).append("3").toString();
            }
            if (isKeyDown(52)) {
                clearKey(52);
                enteredCode = new StringBuffer().append(enteredCode).append("4").toString();
            }
            if (isKeyDown(53)) {
                clearKey(53);
                enteredCode = new StringBuffer().append(enteredCode).append("5").toString();
            }
            if (isKeyDown(54)) {
                clearKey(54);
                enteredCode = new StringBuffer().append(enteredCode).append("6").toString();
            }
            if (isKeyDown(55)) {
                clearKey(55);
                enteredCode = new StringBuffer().append(enteredCode).append("7").toString();
            }
            if (isKeyDown(56)) {
                clearKey(56);
                enteredCode = new StringBuffer().append(enteredCode).append("8").toString();
            }
            if (isKeyDown(57)) {
                clearKey(57);
                enteredCode = new StringBuffer().append(enteredCode).append("9").toString();
            }
            // pollMenuKeys or Canvas.KEY_STAR (42) ends the screen; the star flag is cleared so
            // the next screen does not see the same press.
            if (pollMenuKeys() || isKeyDown(42)) {
                clearKey(42);
                break;
            }
            // Canvas.KEY_POUND (35) removes the last digit and does nothing when the code is
            // empty.
            if (isKeyDown(35)) {
                clearKey(35);
                if (enteredCode.length() > 0) {
                    enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
                }
            }
        }
        return enteredCode;
    }

    private String promptCode(String label) {
        return inputCodeScreen(label, "", true);
    }

    private void showMessage(String headline, String detail) {
        inputCodeScreen(headline, detail, false);
    }

    /**
     * Shows the stored app code until a confirm key is pressed; if the code cannot be read,
     * nothing is shown.
     */
    public void showAppCode() {
        String appCode;
        try {
            appCode = readAppCode();
        } catch (Exception e) {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }
        showMessage(new StringBuffer().append("APP.CODE ").append(appCode).toString(), "PRESS *");
    }

    /**
     * Shows the app code, asks for the box code and then the registration code, and marks the
     * product registered when the code computed from the box and app codes equals the typed one.
     * If the app code cannot be read, the call ends before any screen is shown.
     */
    public void runRegistration() {
        String appCode = "????";
        try {
            appCode = readAppCode();
        } catch (Exception e) {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }
        showMessage("YOUR APP.CODE IS", appCode);
        String boxCode = promptCode("ENTER BOX.CODE");
        System.out.println(new StringBuffer().append("BoxCode is ").append(boxCode).toString());
        String regCode = promptCode("ENTER REG.CODE");
        System.out.println(new StringBuffer().append("RegCode is ").append(regCode).toString());
        String computedReg = computeRegCode(boxCode, appCode);
        if (computedReg.equals(regCode.toUpperCase())) {
            markRegistered();
            showMessage("APPLICATION", "REGISTERED");
            System.out.println("Application unlocked!");
        } else {
            showMessage("INVALID", "REGISTRATION");
            System.out.println("Wrong registration code!");
        }
    }
}
