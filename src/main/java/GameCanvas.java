/*
 * Paints the screen of a small-screen game and provides the drawing and loading helpers that
 * subclasses build their frames from. paint shows a notice whenever the canvas is not 240x320;
 * otherwise it shows a one-shot splash image or calls renderFrame, then overlays the optional
 * touch bar strip and a centred message. The load methods read resources from GameData into the
 * tile sheet, the animation table, the sprite table and the MIDI players, which drawTiles,
 * drawSprite and playTrack then use. drawTiles and drawSprite draw through the Graphics that paint
 * stores, so paint must have run first. wrapText fills lineOffsets and wrapFont, which
 * drawWrappedLine reads.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

abstract class GameCanvas extends Canvas {
    /**
     * Returns the canvas height minus the touch bar strip.
     */
    public final int getPlayHeight() {
        return adjustForTouchBar(getHeight());
    }

    /**
     * Takes a full height and subtracts the bar image's height when the bar loaded; for example,
     * 320 with a 40-pixel bar gives 280.
     */
    public final int adjustForTouchBar(int h) {
        if (this.touchBarImage != null) {
            return h - this.touchBarImage.getHeight();
        }
        return h;
    }

    int screenWidth;
    int gameHeight;
    /**
     * drawTiles animates tiles only while this is below 5.
     */
    public int animStage;
    GameData data = new GameData();
    Graphics graphics;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int fontHeight = this.font.getHeight();
    /**
     * Holds Player objects in load order; track number n plays element n-1.
     */
    Vector players = new Vector();
    /**
     * Starts at 0, so the first playTrack call stops element 0.
     */
    int currentTrack = 0;
    boolean tilesAnimated = false;
    /**
     * Maps each tile byte to the sheet tile actually drawn; loadAnimations sets it to identity and
     * the animation step rewrites entries.
     */
    private int[] tileRemap;
    /**
     * Each row holds tile, tick delay, frame count, current frame, tick counter, then the frame
     * tiles from slot 5 on.
     */
    int[][] animations;
    private int canvasWidth;
    private int canvasHeight;
    Image[] frames;
    byte[] mapImageData;
    byte[] paletteData;
    Image tileSheet;
    int tilesPerRow;
    String message = null;
    /**
     * Holds 50 start/end pairs, which is why wrapText stops at 50 lines.
     */
    public short[] lineOffsets = new short[100];
    public int lineCount = 0;
    public Font wrapFont = null;
    boolean showSplash = false;
    Image splashImage = null;
    public Image touchBarImage = null;
    private boolean unsupportedOrientation = false;

    /**
     * The touch bar is optional: if loading fails the field stays null and no strip is reserved.
     */
    GameCanvas() {
        try {
            this.touchBarImage = Image.createImage("/touchbar.png");
        } catch (Throwable e) {
        }
    }

    /**
     * Only an exact 240x320 size clears the orientation flag; any other size sets it.
     */
    protected void sizeChanged(int w, int h) {
        if (w != 240 || h != 320) {
            this.unsupportedOrientation = true;
        }
        if (w == 240 && h == 320) {
            this.unsupportedOrientation = false;
        }
        this.canvasWidth = w;
        this.canvasHeight = h;
        this.screenWidth = w;
        this.gameHeight = adjustForTouchBar(h);
    }

    static boolean isDirectSupported() {
        return false;
    }

    public final void paint(Graphics g) {
        // With the flag set, only the first set of notice lines is drawn, and the method returns
        // before any game rendering.
        if (this.unsupportedOrientation) {
            String[][] langs = {
                    {"Landscape mode", "not supported!", "Return to normal", "mode to continue."},
                    {"Modo paisaje no soportado! Volver a modo normal para continuar."},
                    {"Landscape mode", "not supported!", "Return to normal", "mode to continue."},
                    {"Le mode Paysage", "n'est pas pris en", "charge. Pour continuer,", "revenir en mode normal."},
                    {"Formato orizzontale", "non supportato! Torna", "al modo normale", "per continuare."},
                    {"Landscape mode", "not supported!", "Return to normal", "mode to continue."}
            };
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            for (int i = 0; i < langs[0].length; i++) {
                // Each line is centred horizontally, 20 pixels below the previous one.
                g.drawString(langs[0][i], getWidth() >> 1, 10 + 20 * i, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // Any exception ends this paint quietly, skipping the overlays that follow it.
        try {
            this.canvasWidth = getWidth();
            this.canvasHeight = getHeight();
            this.screenWidth = getWidth();
            this.gameHeight = getPlayHeight();
            // Undoes any translation, so drawing coordinates start at the screen origin.
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.translate(-tx, -ty);
            // The clip limits renderFrame to the play area so it cannot paint over the touch bar.
            g.setClip(0, 0, this.screenWidth, this.gameHeight);
            this.graphics = g;
            DirectUtils.getDirectGraphics(g);
            // If start.png fails to load, the exception skips the rest of this paint and
            // showSplash stays true, so the next paint tries again.
            if (this.showSplash) {
                if (this.splashImage == null) {
                    this.splashImage = Image.createImage("/start.png");
                }
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.gameHeight);
                if (this.splashImage != null) {
                    // Minus binds tighter than shift, so this centres the image: a 200-pixel image
                    // on 240 is drawn at x 20.
                    g.drawImage(this.splashImage,
                            this.screenWidth - this.splashImage.getWidth() >> 1,
                            this.gameHeight - this.splashImage.getHeight() >> 1,
                            0);
                }
                // The splash shows for a single paint; dropping the reference lets the image be
                // collected.
                this.splashImage = null;
                this.showSplash = false;
            } else {
                renderFrame(g);
            }
            if (this.touchBarImage != null) {
                // Widens the clip to the full canvas so the bar, drawn below gameHeight, is
                // visible.
                g.setClip(0, 0, this.screenWidth, this.canvasHeight);
                g.drawImage(this.touchBarImage, 0, this.gameHeight, 0);
            }
            if (this.message != null) {
                g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                g.setColor(0xFFFFFF);
                // The text's baseline sits on the vertical centre.
                g.drawString(this.message, this.canvasWidth >> 1, this.canvasHeight >> 1,
                        Graphics.HCENTER | Graphics.BASELINE);
            }
        } catch (Exception e) {
        }
    }

    abstract void renderFrame(Graphics g);

    /**
     * Reads the next GameData resource as MIDI and appends a player; the returned count is the new
     * track's number for playTrack. On failure nothing is added and the old count is returned.
     */
    final int loadMusic() {
        try {
            byte[] data = this.data.readBytes();
            java.io.InputStream is = new ByteArrayInputStream(data);
            Player player = Manager.createPlayer(is, "audio/midi");
            this.players.addElement(player);
        } catch (MediaException e) {
            System.out.println("Mediaexception: " + e);
        } catch (IOException e) {
            System.out.println("IOexception: " + e);
        }
        return this.players.size();
    }

    /**
     * The index is 1-based: 0, or sound switched off, only stops the current track. Stopping first
     * keeps two tracks from overlapping, and a loop count of -1 repeats without end. With no
     * players loaded, elementAt throws and the catch skips playback.
     */
    final void playTrack(int index, boolean repeat) {
        try {
            if (this.currentTrack >= 0) {
                ((Player) this.players.elementAt(this.currentTrack)).stop();
            }
            if ((GameData.soundEnabled) && (index > 0)) {
                this.currentTrack = (index - 1);
                ((Player) this.players.elementAt(this.currentTrack)).prefetch();
                ((Player) this.players.elementAt(this.currentTrack)).setLoopCount(repeat ? -1 : 1);
                ((Player) this.players.elementAt(this.currentTrack)).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a black copy one pixel left and one pixel down first, so the coloured text sits on a
     * shadow.
     */
    public static void drawShadowText(String text, int x, int y, int color, int align, Graphics g) {
        g.setColor(0);
        g.drawString(text, x - 1, y + 1, align);
        g.setColor(color);
        g.drawString(text, x, y, align);
    }

    /**
     * A negative bgColor or borderColor skips the fill or the border. The band spans the whole
     * width, starts 3 pixels above y and is fontHeight+5 tall.
     */
    public final void drawBoxedText(String text, int x, int y, int color, int borderColor, int bgColor, Graphics g) {
        int h = this.fontHeight + 5;
        g.setFont(this.font);
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(0, y - 3, this.screenWidth, h);
        }
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(1, y - 2, this.screenWidth - 3, h - 3);
        }
        drawShadowText(text, x, y, color, Graphics.TOP | Graphics.HCENTER, g);
    }

    // Splits text into lines; lineOffsets holds a start/end pair per line.
    public final int wrapText(String text, int width, Font f) {
        StringBuffer sb = new StringBuffer();
        boolean lineBreak = false;
        int i = 0;
        int c = 0;
        // Sets all 100 slots to -1, so pairs past lineCount read as -1.
        for (int k = 0; k < 100; k++) {
            this.lineOffsets[k] = -1;
        }
        this.lineCount = 0;
        this.lineOffsets[(this.lineCount * 2 + 0)] = 0;
        this.wrapFont = f;
        while (i < text.length()) {
            switch (c = text.charAt(i)) {
                case '\n':
                // A newline or '|' forces a break and is left out of both lines.
                case '|':
                    lineBreak = true;
                    break;
                default:
                    sb.append((char) c);
                    // On overflow, steps back to the line's last space, tab, newline or punctuation
                    // mark and breaks there; a line with none breaks before the overflowing character.
                    if (f.stringWidth(sb.toString()) > width) {
                        int j;
                        for (j = i; (j >= this.lineOffsets[(this.lineCount * 2 + 0)]) &&
                                ((c = text.charAt(j)) != ' ') && (c != '\n') &&
                                (c != '.') && (c != '\t') && (c != ',') && (c != ':') && (c != ';'); j--) {
                        }
                        if (j < this.lineOffsets[(this.lineCount * 2 + 0)]) {
                            j = i - 1;
                        }
                        i = j;
                        lineBreak = true;
                    }
                    break;
            }
            if (lineBreak) {
                // The end offset is exclusive. Space, newline, '|' and tab are dropped, while
                // punctuation stays on the line. With "Hello world", if 'w' at 6 overflows, the
                // scan stops at the space at 5, so the line is 0..5 and the next starts at 6. For
                // a forced break, i becomes one less than the overflowing index and the end
                // becomes that index, so i++ processes that character again.
                this.lineOffsets[(this.lineCount * 2 + 1)] =
                        ((c == ' ') || (c == '\n') || (c == '|') || (c == '\t') ? (short) i :
                                (short) (i + 1));
                this.lineCount += 1;
                // Stops at 50 lines because lineOffsets has room for 50 pairs, so any text after
                // that is left out.
                if (this.lineCount >= 50) {
                    return this.lineCount;
                }
                this.lineOffsets[(this.lineCount * 2 + 0)] = ((short) (i + 1));
                lineBreak = false;
                sb.delete(0, sb.length());
            }
            i++;
        }
        // Closes the last line at the end of the text; empty text yields one line from 0 to 0.
        this.lineOffsets[(this.lineCount * 2 + 1)] = ((short) i);
        this.lineCount += 1;
        return this.lineCount;
    }

    /**
     * Needs wrapText to have run on the same text, and lineIndex must be below lineCount, since
     * unused offsets are -1. Returns 1 when it draws a line and 0 for null text.
     */
    public final int drawWrappedLine(String text, int lineIndex, int x, int y, int color, Graphics g) {
        if (text == null) {
            return 0;
        }
        g.setFont(this.wrapFont);
        drawShadowText(
                text.substring(this.lineOffsets[(lineIndex * 2 + 0)], this.lineOffsets[(lineIndex * 2 + 1)]),
                x, y, color, Graphics.TOP | Graphics.HCENTER, g);
        return 1;
    }

    /**
     * The shift makes y the top edge. Outline colour 0 draws nothing. Otherwise a (w+3)x(h+3)
     * background is filled, then two lines run from the top corners to the bottom centre.
     */
    static void drawArrowDown(int x, int y, int w, int h, int outlineColor, int bgColor, Graphics g) {
        y += (h >> 1);
        if (outlineColor == 0) {
            return;
        }
        g.setColor(bgColor);
        g.fillRect(x - w / 2 - 1, y - h / 2 - 1, w + 3, h + 3);
        g.setColor(outlineColor);
        g.drawLine(x + w / 2, y - h / 2, x, y + h / 2);
        g.drawLine(x - w / 2, y - h / 2, x, y + h / 2);
    }

    /**
     * Same layout as drawArrowDown, but the two lines meet at the top centre, so the arrow points
     * up.
     */
    static void drawArrowUp(int x, int y, int w, int h, int outlineColor, int bgColor, Graphics g) {
        y += (h >> 1);
        if (outlineColor == 0) {
            return;
        }
        g.setColor(bgColor);
        g.fillRect(x - w / 2 - 1, y - h / 2 - 1, w + 3, h + 3);
        g.setColor(outlineColor);
        g.drawLine(x, y - h / 2, x + w / 2, y + h / 2);
        g.drawLine(x, y - h / 2, x - w / 2, y + h / 2);
    }

    /**
     * The origin is in map pixels. The tile size is 32, and the remainders rx and ry shift the
     * grid for partial tiles.
     */
    final void drawTiles(int originX, int originY) {
        try {
            int cw = this.graphics.getClipWidth();
            int ch = this.graphics.getClipHeight();
            int tx = originX / 32;
            int ty = originY / 32;
            byte[] tilemap = this.data.mapData;
            int mapWidth = this.data.mapWidth;
            int rx = originX % 32;
            int ry = originY % 32;
            // Rounds the clip up to whole tiles and adds one for the partial tile at each edge: a
            // width of 240 gives 8+1 = 9 columns.
            int cols = (cw + 32 - 1) / 32 + 1;
            int rows = (ch + 32 - 1) / 32 + 1;
            int maplen = tilemap.length;
            int index;
            if ((this.tilesAnimated) && (this.animStage < 5)) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        // Only the array bounds are checked here, not mapWidth.
                        index = (r + ty) * mapWidth + tx + c;
                        if ((index >= 0) && (index < maplen)) {
                            int tilenum = this.tileRemap[(tilemap[index] & 0xFF)];
                            // Clips to one 32x32 cell and draws the whole sheet offset so tile t,
                            // at sheet column t%tilesPerRow and row t/tilesPerRow, lands in it.
                            // With 8 per row, tile 10 in cell (0,0) puts the sheet at (-64,-32).
                            this.graphics.setClip(c * 32 - rx, r * 32 - ry, 32, 32);
                            this.graphics.drawImage(this.tileSheet,
                                    (c - tilenum % this.tilesPerRow) * 32 - rx,
                                    (r - tilenum / this.tilesPerRow) * 32 - ry, 0);
                        }
                    }
                }
                // Each call adds one tick; reaching the delay advances the frame, wrapping at the
                // frame count, and points the tile's remap entry at that frame. A delay of 3
                // changes the tile every third call.
                for (int i = 0; i < this.animations.length; i++) {
                    int[] an = this.animations[i];
                    an[4] += 1;
                    if (an[4] >= an[1]) {
                        an[4] = 0;
                        an[3] += 1;
                        if (an[3] >= an[2]) {
                            an[3] = 0;
                        }
                        this.tileRemap[an[0]] = an[(5 + an[3])];
                    }
                }
            } else {
                // Unanimated path: raw tile numbers are drawn, the remap table is ignored and no
                // animation advances.
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        index = (r + ty) * mapWidth + tx + c;
                        if ((index >= 0) && (index < maplen)) {
                            int t = tilemap[index] & 0xFF;
                            this.graphics.setClip(c * 32 - rx, r * 32 - ry, 32, 32);
                            this.graphics.drawImage(this.tileSheet,
                                    (c - t % this.tilesPerRow) * 32 - rx,
                                    (r - t / this.tilesPerRow) * 32 - ry, 0);
                        }
                    }
                }
            }
            // Restores the saved clip size at origin 0,0; the old clip's x and y are not kept.
            this.graphics.setClip(0, 0, cw, ch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A sprite row holds image index, source x and y, width, height, and the anchor x and y. Index
     * n selects row 2(n-1), and -n selects the next row: 3 gives row 4, -3 gives row 5.
     */
    final void drawSprite(int spriteIndex, int px, int py) {
        try {
            if (spriteIndex == 0) {
                return;
            }
            // Negative indices select the second entry of each pair.
            int tableIndex = (Math.abs(spriteIndex) - 1) * 2;
            if (spriteIndex < 0) {
                tableIndex++;
            }
            int[] sd = this.data.spriteTable[tableIndex];
            // Subtracting the anchor makes (px,py) the sprite's anchor point rather than its
            // corner.
            px -= sd[5];
            py -= sd[6];
            int w = sd[3];
            int h = sd[4];
            // Sprites entirely off the canvas are skipped; the next two steps trim width and
            // height at the right and bottom edges.
            if ((px <= -w) || (px > this.canvasWidth) || (py <= -h) || (py > this.canvasHeight)) {
                return;
            }
            if (px + w > this.canvasWidth) {
                w -= (px + w - this.canvasWidth);
            }
            if (py + h > this.canvasHeight) {
                h -= (py + h - this.canvasHeight);
            }
            this.graphics.setClip(px, py, w, h);
            // Image index 2 draws a mirrored region of frames[0]. The source x is reflected: with
            // a 100-wide image, x 10 and width 20 give 70.
            if (sd[0] == 2) {
                int srcX = this.frames[0].getWidth() - (sd[1] + w);
                this.graphics.drawRegion(this.frames[0], srcX, sd[2], w, h, Sprite.TRANS_MIRROR, px, py,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Otherwise the whole image is drawn offset so the source region falls inside the
                // clip at px,py.
                this.graphics.drawImage(this.frames[sd[0]], px - sd[1], py - sd[2], 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses drawSprite's index mapping and returns the stored width, before any edge trimming.
     */
    final int getSpriteWidth(int spriteIndex) {
        if (spriteIndex == 0) {
            return 0;
        }
        int tableIndex = (Math.abs(spriteIndex) - 1) * 2;
        if (spriteIndex < 0) {
            tableIndex++;
        }
        return this.data.spriteTable[tableIndex][3];
    }

    /**
     * Uses the same mapping and returns the stored height.
     */
    final int getSpriteHeight(int spriteIndex) {
        if (spriteIndex == 0) {
            return 0;
        }
        int tableIndex = (Math.abs(spriteIndex) - 1) * 2;
        if (spriteIndex < 0) {
            tableIndex++;
        }
        return this.data.spriteTable[tableIndex][4];
    }

    /**
     * Reads two resources in order: the first is decoded as the tile sheet and the second is kept
     * in paletteData. The number of 32-pixel tiles per row comes from the sheet width.
     */
    final void loadTiles() {
        this.mapImageData = this.data.readBytes();
        this.paletteData = this.data.readBytes();
        this.tileSheet = Image.createImage(this.mapImageData, 0, this.mapImageData.length);
        this.tilesPerRow = (this.tileSheet.getWidth() / 32);
        System.gc();
    }

    /**
     * A leading short is skipped, then a count and the records follow. Slots 3 and 4 start at 0.
     * The identity remap is built after the catch, so it exists even if reading fails.
     */
    final void loadAnimations() {
        DataInputStream dis = this.data.openStream();
        try {
            dis.readUnsignedShort();
            int animCount = dis.readInt();
            this.animations = new int[animCount][];
            for (int i = 0; i < animCount; i++) {
                int tileIndex = dis.readInt();
                int tickDelay = dis.readInt();
                int frameCount = dis.readInt();
                this.animations[i] = new int[5 + frameCount];
                this.animations[i][0] = tileIndex;
                this.animations[i][1] = tickDelay;
                this.animations[i][2] = frameCount;
                for (int j = 0; j < frameCount; j++) {
                    this.animations[i][(5 + j)] = dis.readInt();
                }
            }
        } catch (Exception e) {
        }
        this.tileRemap = new int[256];
        for (int i = 0; i < 256; i++) {
            this.tileRemap[i] = i;
        }
    }

    final void loadSprites() {
        DataInputStream dis = this.data.openStream();
        try {
            // The leading short counts ints, and each entry uses seven, so dividing by 7 gives the
            // entry count.
            int count = dis.readUnsignedShort() / 7;
            this.data.spriteTable = new int[count][];
            for (int i = 0; i < count; i++) {
                this.data.spriteTable[i] = new int[7];
                this.data.spriteTable[i][0] = dis.readInt();
                this.data.spriteTable[i][1] = dis.readInt();
                this.data.spriteTable[i][2] = dis.readInt();
                this.data.spriteTable[i][3] = dis.readInt();
                this.data.spriteTable[i][4] = dis.readInt();
                this.data.spriteTable[i][5] = dis.readInt();
                this.data.spriteTable[i][6] = dis.readInt();
                // A negative anchor defaults to the centre: a width of 24 gives an anchor x of 12.
                if (this.data.spriteTable[i][5] < 0) {
                    this.data.spriteTable[i][5] = (this.data.spriteTable[i][3] >> 1);
                }
                if (this.data.spriteTable[i][6] < 0) {
                    this.data.spriteTable[i][6] = (this.data.spriteTable[i][4] >> 1);
                }
            }
        } catch (Exception e) {
        }
    }
}
