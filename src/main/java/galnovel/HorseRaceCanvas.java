/*
 * Runs a MIDP game canvas: drawing goes into a 128x150 offscreen image, and paint copies that
 * image to the display. setupScreen must run before any drawing, because it creates the buffer and
 * its Graphics. Each frame calls startFrame, draws through helpers that do nothing while canDraw
 * is false, then calls limitFrameRate and flushScreen. keyPressed and keyReleased set flag arrays
 * that the polling loops read and clear. The same object also loads trig tables and images,
 * projects 3D points, plays MMAPI sounds, and keeps a product registration in two RMS stores named
 * from productId.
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
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class HorseRaceCanvas
    extends Canvas {
  /**
   * When true, the next paint fills the whole 128x150 area with black once before copying the
   * buffer, and paint then resets it.
   */
  public
      boolean needsClear = true;

  /**
   * Three characters expected; they name the stores "PR"+id and "PAC"+id and form the first three
   * characters of every app code.
   */
  public String productId = "000";

  public boolean ready = true;

  public boolean timingEnabled = true;
  /**
   * frameLag builds up across frames: positive means milliseconds ahead of schedule, negative
   * means behind. frameStart is reset by startFrame and at the end of limitFrameRate.
   */
  public long frameLag, frameStart;

  /**
   * canDraw gates every drawing helper and flushScreen; startFrame sets it and limitFrameRate
   * clears it to skip frames. fontLoaded switches drawText from the system font to glyph images.
   */
  public
      boolean canDraw, fontLoaded = false;
  boolean paused = false, stopped = false;

  /**
   * Seeded from the clock in setupScreen; randomScaled and randomLong draw from it.
   */
  Random random = new Random();

  public Random rng = new Random();

  /**
   * projectPoint assigns all of these again on every call, so values set elsewhere do not change
   * its projection.
   */
  public int cameraX, cameraY, cameraZ,
      focalLength, scaleY, depthScale, viewDistance,
      projWidth, projHeight;

  /**
   * Shared result of projectPoint; each call overwrites both entries, so a caller must copy them
   * before projecting another point.
   */
  public int[] screenPos = new int[2];

  /**
   * Indexed [row][column] by rasterizeEdge, so it needs a row for every y an edge covers and two
   * columns.
   */
  int[][] edgeBuffer;
  int spanStart, spanEnd, spanCount;

  /**
   * 361 entries so that both 0 and 360 are valid indices; loadTrigTables fills them. projectPoint
   * divides products by 100, so entries act as fixed-point values scaled by 100.
   */
  int[] sinTable = new int[361];
  int[] cosTable = new int[361];
  /**
   * Parser state for loadTrigTables. xval alternates between the sin and cos columns and is never
   * reset between calls.
   */
  String token = "";
  boolean xval = true;

  InputStream inputStream;
  DataInputStream dataInputStream;
  Class classObj = getClass();
  int counter = 0;
  char ch;

  public boolean pendingKeyReset = false;
  public Graphics graphics;
  public Image buffer;
  public int offsetX, offsetY;
  public int width, height, maxWidth, maxHeight;
  public int minX, maxX, minY, maxY;
  public int scratchI, scratchG;

  /**
   * Non-negative key codes index keyStates directly; negative codes index specialKeyStates by
   * their magnitude. Codes of 100 and above, or -100 and below, fall outside both arrays.
   */
  private boolean[] keyStates = new boolean[100];
  private boolean[] specialKeyStates = new boolean[100];
  public int pendingCount = 0;

  public Image[] sprites = new Image[64];
  /**
   * 44 slots, one for each index that charToGlyph can return (0..43).
   */
  public Image[] glyphs = new Image[44];

  int index = 0;

  static Class cachedClass = null;

  static final short MAX_SOUNDS = 10;

  /**
   * Parallel arrays indexed by sound id. activeSound uses 0 to mean "nothing playing", so slot 0
   * never blocks or interrupts another sound. Priorities default to 0, so by default a new sound
   * always interrupts the current one.
   */
  int[] soundPriority = new int[MAX_SOUNDS];
  InputStream[] soundStreams = new InputStream[MAX_SOUNDS];
  Player[] players = new Player[MAX_SOUNDS];
  boolean soundEnabled = true,
      muted = false;
  int activeSound = 0;

  VolumeControl[] volumeControls = new VolumeControl[MAX_SOUNDS];

  /**
   * Must run before any drawing. The buffer is the same size as the maximum area, so both offsets
   * come out 0. It also picks the small monospace font that drawText uses as a fallback and seeds
   * random.
   */
  public void setupScreen() {
    setFullScreenMode(true);
    width = 128;
    height = 150;
    maxWidth = 128;
    maxHeight = 150;
    offsetX = (maxWidth - width) / 2;
    offsetY = (maxHeight - height) / 2;
    minX = 0;
    maxX = (width - 1);
    minY = 0;
    maxY = (height - 1);
    System.out.println("MaxS:" + maxWidth + "," + maxHeight);
    System.out.println("Corners:" + offsetX + "," + offsetY);
    System.out.println("" + minX + "," + minY + ","
                       + maxX + "," + maxY);
    buffer = Image.createImage(width, height);
    graphics = buffer.getGraphics();
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    random.setSeed(System.currentTimeMillis());
  }

  // unknown characters map to the space glyph
  public int charToGlyph(char ch) {
    // Starts at 38, the space glyph, and each matching test overwrites it. Only lowercase letters
    // are matched, so uppercase letters also get the space glyph. Example: 'k' gives 10, '7' gives
    // 33, 'K' gives 38.
    int gl = 38;
    if (ch == 'a') {
      gl = 0;
    }
    if (ch == 'b') {
      gl = 1;
    }
    if (ch == 'c') {
      gl = 2;
    }
    if (ch == 'd') {
      gl = 3;
    }
    if (ch == 'e') {
      gl = 4;
    }
    if (ch == 'f') {
      gl = 5;
    }
    if (ch == 'g') {
      gl = 6;
    }
    if (ch == 'h') {
      gl = 7;
    }
    if (ch == 'i') {
      gl = 8;
    }
    if (ch == 'j') {
      gl = 9;
    }
    if (ch == 'k') {
      gl = 10;
    }
    if (ch == 'l') {
      gl = 11;
    }
    if (ch == 'm') {
      gl = 12;
    }
    if (ch == 'n') {
      gl = 13;
    }
    if (ch == 'o') {
      gl = 14;
    }
    if (ch == 'p') {
      gl = 15;
    }
    if (ch == 'q') {
      gl = 16;
    }
    if (ch == 'r') {
      gl = 17;
    }
    if (ch == 's') {
      gl = 18;
    }
    if (ch == 't') {
      gl = 19;
    }
    if (ch == 'u') {
      gl = 20;
    }
    if (ch == 'v') {
      gl = 21;
    }
    if (ch == 'w') {
      gl = 22;
    }
    if (ch == 'x') {
      gl = 23;
    }
    if (ch == 'y') {
      gl = 24;
    }
    if (ch == 'z') {
      gl = 25;
    }
    if (ch == '0') {
      gl = 26;
    }
    if (ch == '1') {
      gl = 27;
    }
    if (ch == '2') {
      gl = 28;
    }
    if (ch == '3') {
      gl = 29;
    }
    if (ch == '4') {
      gl = 30;
    }
    if (ch == '5') {
      gl = 31;
    }
    if (ch == '6') {
      gl = 32;
    }
    if (ch == '7') {
      gl = 33;
    }
    if (ch == '8') {
      gl = 34;
    }
    if (ch == '9') {
      gl = 35;
    }
    if (ch == ':') {
      gl = 36;
    }
    if (ch == ';') {
      gl = 37;
    }
    if (ch == ' ') {
      gl = 38;
    }
    if (ch == '.') {
      gl = 39;
    }
    if (ch == ',') {
      gl = 40;
    }
    if (ch == '$') {
      gl = 41;
    }
    if (ch == '#') {
      gl = 42;
    }
    if (ch == '^') {
      gl = 43;
    }
    return gl;
  }

  // align: 1 = left, 0 = centered, -1 = right
  public void drawText(int font, int x, int y, String text, int align) {
    // Nothing is drawn while the frame is being skipped.
    if (!canDraw) {
      return;
    }
    // This local width shadows the screen-width field, so it holds only the measured text width.
    int width = 0, anchor = 0;
    if (fontLoaded == true) {
      int l;
      // First pass measures the text: each glyph's width plus one pixel of spacing. Three glyphs 5
      // px wide give 18, so centring at x=64 starts drawing at 55.
      for (l = 0; l < text.length(); l++) {
        int gl = charToGlyph(text.charAt(l));
        width = width + glyphs[gl].getWidth() + 1;
      }
      if (align == -1) {
        x = x - width;
      }
      if (align == 0) {
        x = x - (width >> 1);
      }
      // Second pass draws each glyph and moves x by the same amount used when measuring, so
      // alignment matches the measured width.
      for (l = 0; l < text.length(); l++) {
        int gl = charToGlyph(text.charAt(l));
        drawGlyph(gl, x, y);
        x = x + glyphs[gl].getWidth() + 1;
      }
    } else {
      // Without glyphs, align maps to a drawString anchor. Any other align value leaves anchor 0,
      // which MIDP treats as TOP|LEFT.
      if (align == 1) {
        anchor = Graphics.TOP | Graphics.LEFT;
      }
      if (align == 0) {
        anchor = Graphics.TOP | Graphics.HCENTER;
      }
      if (align == -1) {
        anchor = Graphics.TOP | Graphics.RIGHT;
      }
      // A black copy one pixel down and right, drawn first, gives the white text a drop shadow.
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(255, 255, 255);
      graphics.drawString(text, x, y, anchor);
    }
  }

  public void drawGlyph(int glyph, int x, int y) {
    if (canDraw) {
      graphics.drawImage(glyphs[glyph], x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * A failed load only logs and leaves the slot null, and drawText then throws when it asks that
   * glyph for its width.
   */
  public void loadGlyph(int glyph, String path) {
    try {
      glyphs[glyph] = Image.createImage(path);
    } catch (IOException ignore) {
      System.out.println("LoadChar Failed: " + path);
    }
  }

  /**
   * Slot numbers here must match charToGlyph. fontLoaded is set even if some images failed to
   * load.
   */
  public void loadFontImages(int font, String dir) {
    loadGlyph(0, dir + "/a.gif");
    loadGlyph(1, dir + "/b.gif");
    loadGlyph(2, dir + "/c.gif");
    loadGlyph(3, dir + "/d.gif");
    loadGlyph(4, dir + "/e.gif");
    loadGlyph(5, dir + "/f.gif");
    loadGlyph(6, dir + "/g.gif");
    loadGlyph(7, dir + "/h.gif");
    loadGlyph(8, dir + "/i.gif");
    loadGlyph(9, dir + "/j.gif");
    loadGlyph(10, dir + "/k.gif");
    loadGlyph(11, dir + "/l.gif");
    loadGlyph(12, dir + "/m.gif");
    loadGlyph(13, dir + "/n.gif");
    loadGlyph(14, dir + "/o.gif");
    loadGlyph(15, dir + "/p.gif");
    loadGlyph(16, dir + "/q.gif");
    loadGlyph(17, dir + "/r.gif");
    loadGlyph(18, dir + "/s.gif");
    loadGlyph(19, dir + "/t.gif");
    loadGlyph(20, dir + "/u.gif");
    loadGlyph(21, dir + "/v.gif");
    loadGlyph(22, dir + "/w.gif");
    loadGlyph(23, dir + "/x.gif");
    loadGlyph(24, dir + "/y.gif");
    loadGlyph(25, dir + "/z.gif");
    loadGlyph(26, dir + "/0.gif");
    loadGlyph(27, dir + "/1.gif");
    loadGlyph(28, dir + "/2.gif");
    loadGlyph(29, dir + "/3.gif");
    loadGlyph(30, dir + "/4.gif");
    loadGlyph(31, dir + "/5.gif");
    loadGlyph(32, dir + "/6.gif");
    loadGlyph(33, dir + "/7.gif");
    loadGlyph(34, dir + "/8.gif");
    loadGlyph(35, dir + "/9.gif");
    loadGlyph(36, dir + "/dots2.gif");
    loadGlyph(37, dir + "/dotscomma.gif");
    loadGlyph(38, dir + "/space.gif");
    loadGlyph(39, dir + "/dot.gif");
    loadGlyph(40, dir + "/comma.gif");
    loadGlyph(41, dir + "/dollar.gif");
    loadGlyph(42, dir + "/diesis.gif");
    loadGlyph(43, dir + "/apex.gif");
    fontLoaded = true;
  }

  // tries the name as given, then with .gif, .png and .jpg extensions
  public void loadSprite(int sprite, String name) {
    try {
      // Paths are lowercased before loading, but the log line prints the name as given.
      sprites[sprite] = Image.createImage(name.toLowerCase());
      System.out.println(name + "...OK");
    } catch (IOException s1) {
      try {
        sprites[sprite] = Image.createImage(name.toLowerCase() + ".gif");
        System.out.println(name + ".gif...OK");
      } catch (IOException s2) {
        try {
          sprites[sprite] = Image.createImage(name.toLowerCase() + ".png");
          System.out.println(name + ".png...OK");
        } catch (IOException s3) {
          try {
            sprites[sprite] = Image.createImage(name.toLowerCase() + ".jpg");
            System.out.println(name + ".jpg...OK");
          } catch (IOException ignore) {
            System.out.println("LoadBob Failed: " + name);
          }
        }
      }
    }
  }

  /**
   * Example: -5 clears specialKeyStates[5].
   */
  public void releaseKey(int key) {
    if (key >= 0) {
      keyStates[key] = false;
    } else {
      specialKeyStates[-key] = false;
    }
  }

  public void clearKeys() {
    int i;
    for (i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
    for (i = 0; i < specialKeyStates.length; i++) {
      specialKeyStates[i] = false;
    }
  }

  /**
   * Exceptions are caught, so an empty slot or a bad index only logs and does not stop the frame.
   */
  public void drawSprite(int sprite, int x, int y) {
    if (canDraw == true) {
      try {
        graphics.drawImage(sprites[sprite], x, y, Graphics.TOP | Graphics.LEFT);
      } catch (Exception ex) {
        System.out.println(sprite + "Bob Null");
      }
    }
  }

  /**
   * The anchor places the sprite's centre at (x, y).
   */
  public void drawSpriteCentered(int sprite, int x, int y) {
    if (canDraw == true) {
      try {
        graphics.drawImage(sprites[sprite], x, y, Graphics.HCENTER | Graphics.VCENTER);
      } catch (Exception ex) {
        System.out.println(sprite + "Bob Null");
      }
    }
  }

  /**
   * Anchored at the bottom-left, so y is the sprite's bottom edge. An empty slot is skipped
   * silently.
   */
  void drawSpriteIfLoaded(int sprite, int x, int y) {
    if ((canDraw == true) && (sprites[sprite] != null)) {
      graphics.drawImage(sprites[sprite], x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  /**
   * Called by the system after repaint. The first call after needsClear blanks the whole area and
   * queues a second repaint, and later calls only copy the buffer at the centring offset.
   */
  protected void paint(Graphics g) {
    if (needsClear) {
      g.setColor(0, 0, 0);
      g.setClip(0, 0, maxWidth, maxHeight);
      g.fillRect(0, 0, maxWidth, maxHeight);
      repaint(0, 0, maxWidth, maxHeight);
      needsClear = false;
    }

    if (canDraw) {
      g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Compute square root of a long integer
   *
   * @param n number of which calculate the square root (integer)
   * @return square root of n (integer)
   */
  public static int integerSqrt(long n) {
    // Values below 1 give 0, and 1 and 2 give 1. Larger values run Newton's iteration on n-1,
    // rounding each step up, until the estimate stops changing. n=10: target 9 steps 9, 5, 3, 3,
    // which returns 3. n=16: target 15 steps 15, 8, 5, 4, 4, which returns 4.
    if (n < 1) return 0;
    if (n < 3) return 1;
    long target = n - 1, next = target, prev = 0;
    while (next != prev) {
      prev = next;
      next = (prev + (target / prev) + 1) / 2;
    }
    return (int) next;
  }

  /**
   * angle must lie in 0..360; the method does not wrap angles, so callers normalise with
   * positiveMod.
   */
  public int sin(int angle) {
    return sinTable[angle];
  }

  public int cos(int angle) {
    return cosTable[angle];
  }

  // reads space-separated sin/cos pairs up to a '#' terminator
  public void loadTrigTables(String path) {
    // Only spaces separate tokens; any other character, such as a newline, becomes part of a
    // token, and that token then fails to parse. The stream must contain '#' to end the loop.
    // Tokens "5 7 3 9 #" give sin[0]=5, cos[0]=7, sin[1]=3, cos[1]=9.
    int entry = 0;
    inputStream = classObj.getResourceAsStream(path);
    dataInputStream = new DataInputStream(inputStream);
    try {
      ch = (char) dataInputStream.read();
    } catch (IOException ignore) {
    }
    while (ch != '#') {
      // Skips a run of spaces before the next token.
      while ((ch == ' ') & (ch != '#')) {
        try {
          ch = (char) dataInputStream.read();
        } catch (Exception ignore) {
        }
      }
      token = "";
      while ((ch != ' ') & (ch != '#')) {
        token = token + ch;
        try {
          ch = (char) dataInputStream.read();
        } catch (Exception ignore) {
        }
      }
      // A token that fails to parse is logged without toggling xval, so the pairing stays on the
      // same column.
      try {
        if (xval) {
          sinTable[entry] = Integer.parseInt(token);
          xval = false;
        } else {
          cosTable[entry] = Integer.parseInt(token);
          xval = true;
          entry++;
        }
      } catch (NumberFormatException nfe) {
        System.out.println("NumberFomratException lanciata");
      }
    }
    try {
      dataInputStream.close();
    } catch (IOException ignore) {
    }
  }

  /**
   * For a positive modulus the result lies in [0, modulus); the cast truncates toward zero and the
   * correction lifts negative results. Example: -30 mod 360 gives -30, then 330.
   */
  public long positiveMod(long value, long modulus) {
    long result;
    result = value - ((int) (value / modulus)) * modulus;
    if (result < 0) {
      result = result + modulus;
    }
    return result;
  }

  /**
   * Shortest distance between two angles in 0..359, from 0 to 180. Example: 350 and 10 differ by
   * 340, which is 180 or more, so the result is 360-350+10=20.
   */
  public int angleDistance(int first, int second) {
    if (first >= second) {
      if (first - second < 180) {
        return first - second;
      } else if (first - second >= 180) {
        return 360 - first + second;
      }
    } else {
      if (second - first < 180) {
        return second - first;
      } else if (second - first >= 180) {
        return 360 - second + first;
      }
    }
    return 0;
  }

  public int rotateAngle(int angle, int offset) {
    // Works out to (2*angle + 180 - offset) mod 360. angle 90, offset 30: (90+180) mod 360 = 270,
    // 270-30 = 240, (90+240) mod 360 = 330.
    return (int) positiveMod(angle + (int) positiveMod((int) positiveMod(angle + 180, 360) - offset, 360), 360);
  }

  /**
   * Scans indices 0..180 for the first one where sinValue - sin(i) changes sign compared with
   * index 0. If the sign of cosValue matches cos(i), it returns i; otherwise it returns the
   * mirrored angle 360-i, for example 40 becomes 320. It returns -1 when no crossing is found, and
   * the tables must already be loaded.
   */
  public int findAngleIndex(int sinValue, int cosValue) {
    int i, s = sign(sinValue - sin(0));
    for (i = 0; i <= 180; i++) {
      if (sign(sinValue - sin(i)) != s) {
        if (sign(cosValue) == sign(cos(i))) {
          return i;
        } else {
          return (int) positiveMod(-i, 360);
        }
      }
    }
    return -1;
  }

  public int sign(int value) {
    if (value > 0) {
      return 1;
    } else if (value < 0) {
      return -1;
    } else {
      return 0;
    }
  }

  public int abs(int value) {
    return Math.abs(value);
  }

  /**
   * Logs the code of every key found down. Codes outside -99..99 throw
   * ArrayIndexOutOfBoundsException.
   */
  public boolean isKeyDown(int key) {
    if (key >= 0) {
      if (keyStates[key]) {
        System.out.println(key);
      }
      return keyStates[key];
    } else {
      if (specialKeyStates[-key]) {
        System.out.println(key);
      }

      return specialKeyStates[-key];
    }
  }

  /**
   * Event-thread callback. It clears the flags that the polling methods read, so a loop waiting on
   * a flag ends when the key is physically released.
   */
  protected void keyReleased(int key) {
    if (key >= 0) {
      keyStates[key] = false;
    } else {
      specialKeyStates[-key] = false;
    }
  }

  protected void keyPressed(int key) {
    if (key >= 0) {
      keyStates[key] = true;
    } else {
      specialKeyStates[-key] = true;
    }
  }

  /**
   * Clears only the first pressed flag it finds, regular keys before special ones, so several held
   * keys need several calls.
   */
  public boolean consumeAnyKey() {
    int i;
    for (i = 0; i < keyStates.length; i++) {
      if (keyStates[i]) {
        keyStates[i] = false;
        return true;
      }
    }
    for (i = 0; i < specialKeyStates.length; i++) {
      if (specialKeyStates[i]) {
        specialKeyStates[i] = false;
        return true;
      }
    }
    return false;
  }

  public boolean anyKeyDown() {
    int i;
    for (i = 0; i < keyStates.length; i++) {
      if (keyStates[i]) {
        return true;
      }
    }
    for (i = 0; i < specialKeyStates.length; i++) {
      if (specialKeyStates[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Spins until the key's flag is cleared by keyReleased or releaseKey.
   */
  public void drainKey(int key) {
    while (isKeyDown(key));
  }

  /**
   * Scans codes -99..99 and waits at each one still held until it is released.
   */
  public void drainAllKeys() {
    int i;
    for (i = -specialKeyStates.length + 1; i < keyStates.length; i++) {
      while (isKeyDown(i));
    }
  }

  /**
   * Spins until any key is down. The scan does not stop at the first hit, so with several keys
   * held it returns the last one in -99..99 order. Code 0 is never returned, because 0 means "none
   * yet".
   */
  public int waitForKey() {
    int i, ext = 0;
    while (ext == 0) {
      for (i = -specialKeyStates.length + 1; i < keyStates.length; i++) {
        if (isKeyDown(i)) {
          ext = i;
        }
      }
    }
    return ext;
  }

  /**
   * Marks the frame start that limitFrameRate measures against, and lets the frame draw.
   */
  public void startFrame() {
    frameStart = System.currentTimeMillis();
    canDraw = true;
  }

  // busy-waits to keep the frame time; skips drawing when running late
  public void limitFrameRate(int frameTime) {
    // Example with frameTime 50: elapsed 30 adds 20 to the lag, so it waits about 20 ms and the
    // lag returns to about 0. Elapsed 80 subtracts 30, so the next frame is skipped.
    long elapsed = System.currentTimeMillis() - frameStart;
    frameLag += frameTime - elapsed;
    if (frameLag > 0) {
      // After a skipped frame no waiting happens, and the positive lag carries over.
      if (canDraw) {
        long waitStart = System.currentTimeMillis(), waited = 0;
        while ((frameLag - waited) > 0) {
          waited = System.currentTimeMillis() - waitStart;
        }
        frameLag -= waited;
      }
      canDraw = true;
    } else {
      canDraw = false;
      // Once the lag falls below twice the frame time (below -100 for 50 ms), one frame is drawn
      // anyway and the lag is reset, so skipping cannot continue forever.
      if (frameLag < -(frameTime << 1)) {
        canDraw = true;
        frameLag = 0;
      }
    }
    frameStart = System.currentTimeMillis();
  }

  /**
   * Draws a 2-pixel bar at the bottom: green for the whole heap, red for the used part, and yellow
   * ticks at 64000, 128000 and 192000 bytes. With total 256000 and width 128 the ticks fall at x
   * 32, 64 and 96; with 128000 used, the red part is 64 px wide.
   */
  public void drawMemoryStats() {
    System.gc();
    graphics.setColor(0, 255, 0);
    graphics.fillRect(0, height - 2, width, 2);
    graphics.setColor(255, 0, 0);
    int free = (int) Runtime.getRuntime().freeMemory(),
        total = (int) Runtime.getRuntime().totalMemory();
    graphics.fillRect(0, height - 2, (width * (total - free)) / total, 2);
    graphics.setColor(255, 255, 0);
    graphics.fillRect((width * 64000) / total, height - 2, 1, 2);
    graphics.fillRect((width * 128000) / total, height - 2, 1, 2);
    graphics.fillRect((width * 192000) / total, height - 2, 1, 2);
    drawText(1, width - 15, 0, "" + anyKeyDown(), -1);
  }

  /**
   * serviceRepaints blocks until paint has copied the buffer, so drawing can safely restart after
   * this returns.
   */
  public void flushScreen() {
    if (canDraw) {
      repaint(offsetX, offsetY, width, height);
      serviceRepaints();
    }
  }

  public void clearBuffer() {
    if (canDraw) {
      graphics.setClip(0, 0, width, height);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, width, height);
    }
  }

  /**
   * Rotates the point about the vertical axis using the tables (dividing by 100 undoes their
   * scale), offsets it by the fixed camera, then divides by depth. Example: (0, 13500, 0) gives
   * vZ=24000 and divisor 24000*60/10+9500=153500, which lands on screen x 63 and y 75-450=-375.
   */
  public int[] projectPoint(int x, int y, int z,
                            int angle) {
    projWidth = width;
    projHeight = height;
    focalLength = 3000;
    scaleY = 5000;
    depthScale = 60;
    viewDistance = 9500;
    cameraX = 0;
    cameraY = 13500;
    cameraZ = -24000;
    int pointX, pointY, pointZ, vX, vY, vZ;
    pointX = ((x * sin(angle) + z * cos(angle)) / 100);
    pointY = y;
    vX = pointX - cameraX;
    vY = pointY - cameraY;
    pointZ = ((-x * cos(angle) + z * sin(angle)) / 100);
    vZ = pointZ - cameraZ;
    screenPos[0] = (vX * focalLength / (vZ * depthScale / 10 + viewDistance) + projWidth / 2 - 1);
    screenPos[1] = -(vY * scaleY / (vZ * depthScale / 10 + viewDistance)) + projHeight / 2 - 450;
    return screenPos;
  }

  // stores the x of each row of an edge: column 0 when going up, column 1 when going down
  void rasterizeEdge(int x1, int y1, int x2, int y2) {
    int dy, dx, err, step, x = x1;
    dy = y2 - y1;
    dx = x2 - x1;
    err = 0;
    // A horizontal edge adds no rows and is skipped.
    if (y1 == y2) {
      return;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dx < 0) {
      dx = -dx;
      step = -1;
    } else {
      step = 1;
    }
    // Starting at half of dy only for steep edges rounds the x steps on them.
    if (dy > dx) {
      err = dy >> 1;
    }
    // Working with dy-1 lets the comparisons below use err > dy and subtract dy+1.
    dy--;
    if (step == 1) {
      if (y1 > y2) {
        for (int i = y1; i > y2 - 1; i--) {
          edgeBuffer[i][0] = x;
          err += dx;
          if (err > dy) {
            do {
              err -= dy + 1;
              x++;
            } while (err >= dy + 1);
          }
        }
      } else {
        for (int i = y1; i < y2 + 1; i++) {
          edgeBuffer[i][1] = x;
          err += dx;
          if (err > dy) {
            do {
              err -= dy + 1;
              x++;
            } while (err >= dy + 1);
          }
        }
      }
    } else {
      if (y1 > y2) {
        for (int i = y1; i > y2 - 1; i--) {
          edgeBuffer[i][0] = x;
          err += dx;
          if (err > dy) {
            do {
              err -= dy + 1;
              x--;
            } while (err >= dy + 1);
          }
        }
      } else {
        for (int i = y1; i < y2 + 1; i++) {
          edgeBuffer[i][1] = x;
          err += dx;
          if (err > dy) {
            do {
              err -= dy + 1;
              x--;
            } while (err >= dy + 1);
          }
        }
      }
    }
  }

  /**
   * Returns value*part/total, or 0 when total is 0.
   */
  long proportion(long value, long total, long part) {
    if (total != 0) {
      return (value * part) / total;
    } else {
      return 0;
    }
  }

  /**
   * Linear interpolation. From 10 at position 0 to 30 at position 100, position 50 gives
   * proportion(20,100,50)=10, plus 10, which is 20. The int cast truncates the step.
   */
  long interpolate(long startValue, long startPos, long endValue, long endPos, long pos) {
    return ((int) proportion(endValue - startValue, endPos - startPos, pos - startPos)) + startValue;
  }

  public void drawLine(int x1, int y1, int x2, int y2, int red, int green, int blue) {
    if (canDraw == true) {
      graphics.setColor(red, green, blue);
      graphics.drawLine(x1, y1, x2, y2);
    }
  }

  /**
   * Uses the colour last set on graphics.
   */
  public void fillRect(int x, int y, int w, int h) {
    if (canDraw == true) {
      graphics.fillRect(x, y, w, h);
    }
  }

  public void drawRect(int x, int y, int w, int h) {
    if (canDraw == true) {
      graphics.drawRect(x, y, w, h);
    }
  }

  /**
   * Does not call setupScreen; the owner must call it before drawing.
   */
  public HorseRaceCanvas() {
  }

  public int signum(long value) {
    if (value < 0) {
      return -1;
    } else if (value > 0) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Returns a value in 0..range inclusive. Negating Integer.MIN_VALUE as a long gives 2^31, which
   * scales to exactly range.
   */
  public long randomScaled(long range) {
    long value;
    value = random.nextInt();
    if (value < 0) {
      value = -value;
    }
    return (range * (value)) / Integer.MAX_VALUE;
  }

  /**
   * Accepts key codes -5, 5, 32, 13 and 42 ('*'). Only the first match is cleared, so the next
   * poll does not see it again. For '*' it waits for the physical release instead.
   */
  private boolean consumeConfirmKey() {
    if (isKeyDown(-5)) {
      releaseKey(-5);
      return true;
    } else if (isKeyDown(5)) {
      releaseKey(5);
      return true;
    } else if (isKeyDown(32)) {
      releaseKey(32);
      return true;
    } else if (isKeyDown(13)) {
      releaseKey(13);
      return true;
    } else if (isKeyDown(42)) {
      drainKey(42);
      return true;
    }
    return false;
  }

  /**
   * The PR store is only created here, empty. The PAC store receives an app code only while it is
   * empty, so the code stays the same across launches.
   */
  public void registerProduct(String id) {
    Object Dummy = null;
    productId = id;
    System.out.println("Your product id is " + productId);
    RecordStore PRrecord;
    try {
      PRrecord = RecordStore.openRecordStore("PR" + productId, true);
    } catch (Exception e) {
      System.out.println("Protection Error: Creating Program Registration RMS Data");
      return;
    }
    try {
      PRrecord.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
    RecordStore PACrecord;
    try {
      PACrecord = RecordStore.openRecordStore("PAC" + productId, true);
    } catch (Exception e) {
      System.out.println("Protection Error: Creating AppCode RMS Data");
      return;
    }
    if (countRecords(PACrecord) == 0) {
      String appcode = generateAppCode(productId);
      System.out.println("AppCode created (" + appcode + ")");
      try {
        writeRecord(appcode, PACrecord);
      } catch (Exception e) {
        System.out.println("Protection Error: Cannot write AppCode");
        return;
      }
    }
    try {
      PACrecord.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
  }

  /**
   * Returns -1 when the count cannot be read.
   */
  private int countRecords(RecordStore store) {
    int numRecords = -1;
    try {
      numRecords = store.getNumRecords();
    } catch (Exception e) {
      System.out.println("RMS error: Cannot check number of records");
    }
    return numRecords;
  }

  private void writeRecord(String text, RecordStore store)
      throws Exception {
    byte[] data = new byte[text.length()];
    data = text.getBytes();
    store.addRecord(data, 0, data.length);
  }

  /**
   * Reads the record whose id is one below getNextRecordID, the id of the last record added, and
   * turns each byte into one char.
   */
  private String readLastRecord(RecordStore store)
      throws Exception {
    String exit = "";
    int llc;
    byte[] temp_n = new byte[150];
    byte[] tmp = store.getRecord(store.getNextRecordID() - 1);
    for (llc = 0; llc < tmp.length; llc++) {
      exit += (char) tmp[llc];
    }
    return exit;
  }

  /**
   * Same 0..range inclusive scaling as randomScaled.
   */
  private long randomLong(long range) {
    long unused = 0, value;
    value = random.nextInt();
    if (value < 0) {
      value = -value;
    }
    return (range * value) / (2147483647);
  }

  /**
   * Maps 0..39 onto a 40-symbol alphabet: 0..7 become '2'..'9', 8..15 'A'..'H', 16..20 'J'..'N',
   * 21..31 'P'..'Z', then 'O', 'I', '0', '1', space, '.', '#' and '*'. Example: 9 gives 'B' and 22
   * gives 'Q'. decodeChar reverses it.
   */
  private char encodeChar(byte code) {
    if (code <= 7) {
      return (char) (code + '2' - 0);
    } else if ((code >= 8) && (code <= 15)) {
      return (char) (code + 'A' - 8);
    } else if ((code >= 16) && (code <= 20)) {
      return (char) (code + 'J' - 16);
    } else if ((code >= 21) && (code <= 31)) {
      return (char) (code + 'P' - 21);
    } else if (code == 32) {
      return 'O';
    } else if (code == 33) {
      return 'I';
    } else if (code == 34) {
      return '0';
    } else if (code == 35) {
      return '1';
    } else if (code == 36) {
      return ' ';
    } else if (code == 37) {
      return '.';
    } else if (code == 38) {
      return '#';
    } else if (code == 39) {
      return '*';
    } else {
      System.out.println("Conversion error: wrong bytecode");
      return '?';
    }
  }

  private char digitChar(byte digit) {
    if (digit <= 9) {
      return (char) (digit + 48);
    } else {
      System.out.println("Conversion error: wrong bytecode");
      return '?';
    }
  }

  /**
   * Any character outside the alphabet logs and returns 0, the same code as '2'.
   */
  private byte decodeChar(char c) {
    byte code = (byte) c;
    if ((code >= '2') && (code <= '9')) {
      return (byte) (code - '2' + 0);
    } else if ((code >= 'A') && (code <= 'H')) {
      return (byte) (code - 'A' + 8);
    } else if ((code >= 'J') && (code <= 'N')) {
      return (byte) (code - 'J' + 16);
    } else if ((code >= 'P') && (code <= 'Z')) {
      return (byte) (code - 'P' + 21);
    } else if (c == 'O') {
      return 32;
    } else if (c == 'I') {
      return 33;
    } else if (c == '0') {
      return 34;
    } else if (c == '1') {
      return 35;
    } else if (c == ' ') {
      return 36;
    } else if (c == '.') {
      return 37;
    } else if (c == '#') {
      return 38;
    } else if (c == '*') {
      return 39;
    } else {
      System.out.println("Conversion error: '" + c + "' is a wrong char");
      return 0;
    }
  }

  /**
   * Returns -1 for any character that is not a digit.
   */
  private byte digitValue(char c) {
    byte code = (byte) c;
    if ((code >= '0') && (code <= '9')) {
      return (byte) (code - '0');
    } else {
      System.out.println("Conversion error: '" + c + "' is a wrong char");
      return -1;
    }
  }

  // product id + three random digits + a check digit
  private String generateAppCode(String id) {
    int i, cont = 0;
    String appcode = "";
    byte rn;
    if (id.length() != 3) {
      System.out.println("GenerateAppCode Error: invalid application id!!!");
    }
    appcode = id;
    for (i = 0; i < 3; i++) {
      rn = (byte) randomLong(10);
      cont += rn;
      appcode = appcode + digitChar(rn);
    }
    char[] cap = new char[id.length()];
    cap = id.toCharArray();
    for (i = 0; i < cap.length; i++) {
      cont += digitValue(cap[i]);
    }
    rn = (byte) (cont % 10);
    appcode = appcode + digitChar(rn);
    return appcode;
  }

  /**
   * Opens PAC without creating it, so it throws if registerProduct has not run. Returns the most
   * recently added app code.
   */
  public String readAppCode() throws Exception {
    Object ignore = null;
    RecordStore APCrecord = RecordStore.openRecordStore("PAC" + productId, false);
    int lastAppCode = APCrecord.getNextRecordID();
    String appcode = "";
    appcode = readLastRecord(APCrecord);
    APCrecord.closeRecordStore();
    return appcode;
  }

  /**
   * Needs at least 12 box-code characters and 7 app-code characters, and returns "NULL" otherwise.
   * Each of four groups takes three box digits and the app digit after the three-character id.
   * Every digit is added to the matching crypt digit mod 10, then neighbouring pairs are summed
   * mod 10 to give eight digits.
   */
  private String computeRegCode(String boxCode, String appCode) {
    byte[] box = new byte[boxCode.length()];
    byte[] app = new byte[appCode.length()];
    byte[] regcode = new byte[16];
    String crypt = "2754318209768193";
    byte[] cryt = new byte[16];

    if ((boxCode.length() < 12) | (appCode.length() < 7)) {
      return "NULL";
    }
    box = boxCode.toUpperCase().getBytes();
    app = appCode.getBytes();
    cryt = crypt.getBytes();

    for (int i = 0; i < 4; i++) {
      regcode[i * 4] = digitValue((char) box[i * 3]);
      regcode[i * 4 + 1] = digitValue((char) box[i * 3 + 1]);
      regcode[i * 4 + 2] = digitValue((char) box[i * 3 + 2]);
      regcode[i * 4 + 3] = digitValue((char) app[i + 3]);
    }

    for (int i = 0; i < 16; i++) {
      regcode[i] = (byte) ((regcode[i] + digitValue((char) cryt[i])) % 10);
    }

    String cod = "";
    for (int i = 0; i < 8; i++) {
      cod = cod + digitChar((byte) ((regcode[i * 2] + regcode[i * 2 + 1]) % 10));
    }
    return cod;
  }

  /**
   * Opens PR without creating it, so a missing store counts as locked. Any record in the store
   * counts as unlocked.
   */
  public boolean isUnlocked() {
    Object Dummy = null;
    RecordStore PRrecord;
    boolean unlocked;

    try {
      PRrecord = RecordStore.openRecordStore("PR" + productId, false);
    } catch (Exception e) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return false;
    }
    if (countRecords(PRrecord) == 0) {
      unlocked = false;
    } else {
      unlocked = true;
    }
    System.out.println("Protection unlocked: " + unlocked);
    try {
      PRrecord.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }

    return unlocked;
  }

  /**
   * Adds the marker record only while the store is empty, so registering again does not add a
   * duplicate.
   */
  private void writeUnlockRecord() {
    Object ignore = null;
    RecordStore PRrecord;
    try {
      PRrecord = RecordStore.openRecordStore("PR" + productId, false);
    } catch (Exception e) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return;
    }
    if (countRecords(PRrecord) == 0) {
      try {
        writeRecord("Ottavia", PRrecord);
      } catch (Exception e) {
        System.out.println("Protection Error: Cannot write ProtectionUnlock");
        return;
      }
    } else {
      System.out.println("Application has already been registered");
    }
    try {
      PRrecord.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
  }

  // shows a message box; in input mode collects digits until a confirm key
  private String enterCode(String title, String message, boolean input) {
    int cornerRadius = 5, margin = 2, iterations = 0;
    String enteredcode = "";
    // Forced on, so drawing and flushScreen work here regardless of frame pacing.
    canDraw = true;
    while (true) {
      graphics.setClip(0, 0, width, height);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, width - 1, height - 1);
      graphics.setColor(255, 204, 51);
      graphics.fillRoundRect(0, 0, width - 1, height - 1, 10, 10);
      if (input) {
        graphics.setColor(200, 200, 200);
        graphics.fillRoundRect(0, 0, width - 1, 20, 10, 10);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 20, width, 20);
        graphics.drawLine(0, 21, width, 21);
        // The title blinks with a 400 ms period, and iterations counts only the passes on which it
        // is drawn. Once that count passes 100, the title stays visible.
        if ((((System.currentTimeMillis() / 400) % 2) > 0) | (iterations > 100)) {
          iterations++;
          graphics.setColor(255, 255, 255);
          drawText(1, width >> 1, 6, title, 0);
        }
        graphics.drawLine(0, 20, width, 20);
        graphics.drawLine(0, 22, width, 22);
        graphics.setColor(255, 255, 255);
        drawText(1, width >> 1,
                 (height >> 1) - (height >> 2) + 7, "#  TO DELETE", 0);
        drawText(1, width >> 1, (height >> 1) + 4, "*  TO CONFIRM", 0);
        drawText(1, width >> 1, (height >> 1) + (height >> 2),
                 enteredcode + "-", 0);
      } else {
        graphics.setColor(255, 255, 255);
        drawText(1, width >> 1,
                 (height >> 1) - (height >> 2), title, 0);
        drawText(1, width >> 1, (height >> 1) + (height >> 2), message, 0);
      }
      graphics.setColor(255, 255, 255);
      graphics.drawRoundRect(0, 0, width - 1, height - 1, 10, 10);
      flushScreen();
      if (isKeyDown('0')) {
        releaseKey('0');
        enteredcode = enteredcode + "0";
      }
      if (isKeyDown('1')) {
        releaseKey('1');
        enteredcode = enteredcode + "1";
      }
      if (isKeyDown('2')) {
        releaseKey('2');
        enteredcode = enteredcode + "2";
      }
      if (isKeyDown('3')) {
        releaseKey('3');
        enteredcode = enteredcode + "3";
      }
      if (isKeyDown('4')) {
        releaseKey('4');
        enteredcode = enteredcode + "4";
      }
      if (isKeyDown('5')) {
        releaseKey('5');
        enteredcode = enteredcode + "5";
      }
      if (isKeyDown('6')) {
        releaseKey('6');
        enteredcode = enteredcode + "6";
      }
      if (isKeyDown('7')) {
        releaseKey('7');
        enteredcode = enteredcode + "7";
      }
      if (isKeyDown('8')) {
        releaseKey('8');
        enteredcode = enteredcode + "8";
      }
      if (isKeyDown('9')) {
        releaseKey('9');
        enteredcode = enteredcode + "9";
      }
      if (consumeConfirmKey() || isKeyDown(42)) {
        releaseKey(42);
        return enteredcode;
      }
      if (isKeyDown(35)) {
        releaseKey(35);
        if (enteredcode.length() > 0) {
          enteredcode = enteredcode.substring(0, enteredcode.length() - 1);
        }
      }
    }
  }

  /**
   * Input mode: the collected digits are returned.
   */
  private String promptInput(String title) {
    return enterCode(title, "", true);
  }

  /**
   * Message mode: blocks until the user confirms.
   */
  private void showMessage(String title, String message) {
    enterCode(title, message, false);
  }

  /**
   * Returns without showing anything if the PAC store cannot be read.
   */
  public void showAppCode() {
    String appcode;
    try {
      appcode = readAppCode();
    } catch (Exception x) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }
    showMessage("APP.CODE " + appcode, "PRESS *");
  }

  /**
   * Shows the app code, asks for the box code and then the registration code, and unlocks only
   * when the entered code matches the code computed from both. Input shorter than computeRegCode
   * needs yields "NULL", which entered digits can never match.
   */
  public void runRegistration() {
    String appcode = "????";
    try {
      appcode = readAppCode();
    } catch (Exception x) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }
    showMessage("YOUR APP.CODE IS", appcode);
    String boxcode = promptInput("ENTER BOX.CODE");
    System.out.println("BoxCode is " + boxcode);
    String regcode = promptInput("ENTER REG.CODE");
    System.out.println("RegCode is " + regcode);
    if (computeRegCode(boxcode, appcode).equals(regcode.toUpperCase())) {
      writeUnlockRecord();
      showMessage("APPLICATION", "REGISTERED");
      System.out.println("Application unlocked!");
    } else {
      showMessage("INVALID", "REGISTRATION");
      System.out.println("Wrong registration code!");
    }
  }

  /**
   * Any earlier sound in the slot is released first. The player is realized before its
   * VolumeControl is requested and prefetched before the stream is closed. Any failure only logs.
   */
  void loadSound(int sound, String path, String contentType) {
    if (soundStreams[sound] != null) {
      releaseSound(sound);
    }
    try {
      soundStreams[sound] = this.getClass().getResourceAsStream(path.toLowerCase());
      players[sound]
          = Manager.createPlayer(soundStreams[sound], contentType);
      players[sound].realize();
      System.out.println("before the volume");
      volumeControls[sound] = (VolumeControl)
          players[sound].getControl("VolumeControl");
      System.out.println("after the volume");
      players[sound].prefetch();
      soundStreams[sound].close();
    } catch (Exception x) {
      System.out.println("loading sound wrong");
    }
  }

  /**
   * Counts as playing only in the STARTED state; an empty slot is not playing.
   */
  boolean isPlaying(int sound) {
    if (players[sound] == null) {
      return false;
    } else {
      return (players[sound].getState() == Player.STARTED);
    }
  }

  /**
   * Emptying the player slot makes later playSound calls for this id return false until it is
   * loaded again.
   */
  void releaseSound(int sound) {
    if (players[sound] != null) {
      players[sound].close();
      players[sound] = null;
    }
    if (soundStreams[sound] != null) {
      try {
        soundStreams[sound].close();
        soundStreams[sound] = null;
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Clears activeSound when it is this sound, so another sound can start without a priority check.
   */
  void stopSound(int sound) {
    if (players[sound] != null) {
      if (activeSound == sound) {
        activeSound = 0;
      }
      try {
        players[sound].stop();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * A slot without a VolumeControl ends up in the catch and only logs.
   */
  void setVolume(int sound, int level) {
    try {
      volumeControls[sound].setLevel(level);
    } catch (Exception x) {
      System.out.println("NoVolume " + sound);
    }
  }

  // a lower-priority sound does not interrupt the one playing
  boolean playSound(int sound, int unused, int volume, int loopCount) {
    if (players[sound] == null) {
      return false;
    }
    // With sound disabled, it stops whatever is playing as well as the requested sound, and
    // reports that nothing started.
    if (!soundEnabled) {
      if (activeSound != 0) {
        if ((players[activeSound] != null) && isPlaying(activeSound)) {
          stopSound(activeSound);
        }
      }
      stopSound(sound);
      activeSound = 0;
      return false;
    }
    if ((activeSound > 0) && (activeSound != sound)) {
      if ((players[activeSound] != null) && isPlaying(activeSound)) {
        // The playing sound wins only if its priority is strictly higher; on equal priority it is
        // stopped and the new sound takes over.
        if (soundPriority[activeSound] > soundPriority[sound]) {
          return false;
        } else {
          stopSound(activeSound);
          activeSound = 0;
        }
      }
    }
    try {
      if (sound == activeSound) {
        if ((players[sound] != null) && isPlaying(sound)) {
          stopSound(sound);
        }
      }
      setVolume(sound, volume);
      // MMAPI rejects a loop count of 0 and treats -1 as looping without end; a rejected count
      // lands in the catch below and returns false.
      players[sound].setLoopCount(loopCount);
      players[sound].start();
      activeSound = sound;
      return true;
    } catch (Exception x) {
      activeSound = 0;
      stopSound(sound);
      return false;
    }
  }
}
