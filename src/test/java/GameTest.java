/*
 * Starts GameMIDlet once in a headless MicroEmulator, waits until its current displayable is a
 * Game, and keeps that one instance in static fields for every test. Paints and key presses go
 * through the emulator's event thread: paint renders a canvas into a fresh 240x320 image inside
 * onEventThread, and press queues a key, then waits on an empty runnable so the key has been
 * handled before the test reads any state. rgb and count sample those images against the colour
 * constants. The tests that move originX, facing, topLine, message, the touch bar or the screen
 * size set them back, because later tests reuse the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator without a window, paints its canvas into an image and sends it
 * keys: first what the game does, then the rules that it rests on.
 */
public class GameTest {
    /**
     * Colours the tests expect at sampled pixels, compared as 0xRRGGBB because rgb masks off
     * alpha.
     */
    static final int SKY = 0x6080FF;
    static final int GROUND = 0x208020;
    static final int WATER = 0x2040C0;
    static final int RIPPLE = 0x40A0E0;
    static final int SPRITE = 0xE02020;
    static final int TOUCH_BAR = 0x404040;
    static final int PANEL = 0x000080;
    static final int WHITE = 0xFFFFFF;
    /**
     * Set once in startMIDlet and shared by all tests: the emulator's display access and the Game
     * it shows.
     */
    static DisplayAccess display;
    static Game game;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // Runs the emulator in-process with a 240x320 screen; every pixel position in the tests
        // assumes that size.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The MIDlet starts asynchronously, so this polls up to 100 times at 50 ms, about five
        // seconds, until startApp has made the Game current; if it never does, the cast below
        // throws or leaves game null.
        for (int i = 0; (i < 100) && !(display.getCurrent() instanceof Game); i++) {
            Thread.sleep(50);
        }
        game = (Game) display.getCurrent();
    }

    // Runs r on the emulator's event thread, after the paints and keys already queued.
    static void onEventThread(final Runnable r) throws Exception {
        // The latch blocks the test thread until callSerially has really run r; the 10 second
        // await fails the test instead of hanging when the event thread stalls.
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                r.run();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static Image paint(final GameCanvas canvas) throws Exception {
        // A new image on each call, so earlier paints never show through; painting on the event
        // thread keeps it in order with queued keys and repaints.
        final Image image = Image.createImage(240, 320);
        onEventThread(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
            }
        });
        return image;
    }

    static void press(int gameAction) throws Exception {
        // Injects the key code for the game action; the empty runnable then returns only after
        // keyPressed has run, since callSerially runs after events already queued.
        display.keyPressed(game.getKeyCode(gameAction));
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so an opaque white 0xFFFFFFFF compares equal to 0xFFFFFF.
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * A GameCanvas with an empty renderFrame, for testing its helpers without the Game
     * constructor's loading, music and thread.
     */
    static GameCanvas blankCanvas() {
        return new GameCanvas() {
            void renderFrame(Graphics g) {
            }
        };
    }

    static void assertWraps(GameCanvas canvas, String text, int width, String[] lines) {
        // wrapText returns the line count and fills lineOffsets with a start and end pair per
        // line, so line i is text.substring(lineOffsets[2i], lineOffsets[2i+1]); separators and
        // dropped spaces fall outside every pair.
        assertEquals(lines.length, canvas.wrapText(text, width, canvas.font));
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], text.substring(canvas.lineOffsets[i * 2], canvas.lineOffsets[i * 2 + 1]));
        }
    }

    static int count(Image image, int colour, int x, int y, int w, int h) {
        // Counts pixels of exactly one colour in the w by h rectangle at x, y, one getRGB call per
        // pixel.
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(image, i, j) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void startsInTheEmulatorOnA240x320Screen() {
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        // The map width is the int the Game constructor reads from the data; the scroll test's
        // right limit 24 * 32 - 240 rests on it.
        assertEquals(24, game.data.mapWidth);
    }

    @Test
    public void firstPaintIsTheCentredSplashThenTheGame() throws Exception {
        // A new Game starts with showSplash set, so its first paint is the splash and its second
        // the game.
        Game fresh = new Game();
        Image splash = paint(fresh);
        // start.png is 120x80, centred in the 240x280 play area.
        assertEquals(0xFF8000, rgb(splash, 60, 100));
        assertEquals(0xFF8000, rgb(splash, 179, 179));
        // Just left of and above the splash image, the play area is still white.
        assertEquals(WHITE, rgb(splash, 59, 140));
        assertEquals(WHITE, rgb(splash, 120, 99));
        assertEquals(SKY, rgb(paint(fresh), 59, 140));
    }

    @Test
    public void otherSizesShowTheNoticeUntil240x320Returns() throws Exception {
        // Swapping width and height makes the canvas show its notice; 240x320 is restored before
        // any assertion, so a failure cannot leave the shared game at the wrong size.
        game.sizeChanged(320, 240);
        Image notice = paint(game);
        game.sizeChanged(240, 320);
        assertEquals(WHITE, rgb(notice, 5, 200));
        // More than 50 black pixels in the top band show the notice text was drawn.
        assertTrue(count(notice, 0, 0, 0, 240, 80) > 50);
        assertEquals(SKY, rgb(paint(game), 5, 100));
    }

    @Test
    public void touchBarSitsUnderThePlayArea() throws Exception {
        assertEquals(280, game.getPlayHeight());
        Image image = paint(game);
        // Row 280 is touch bar and row 279 still panel, so the text panel ends exactly at the
        // bottom of the play area.
        assertEquals(TOUCH_BAR, rgb(image, 5, 280));
        assertEquals(PANEL, rgb(image, 5, 279));
        Image bar = game.touchBarImage;
        game.touchBarImage = null;
        // Without a touch bar image the play area takes all 320 rows; the image is put back for
        // later paints.
        assertEquals(320, game.getPlayHeight());
        game.touchBarImage = bar;
    }

    @Test
    public void messageIsDrawnInWhiteAtTheCentre() throws Exception {
        // The centre band starts with no white, so the white counted later comes from the message
        // alone.
        assertEquals(0, count(paint(game), WHITE, 60, 140, 120, 20));
        game.message = "Hello";
        Image image = paint(game);
        game.message = null;
        assertTrue(count(image, WHITE, 60, 140, 120, 20) > 10);
    }

    @Test
    public void tileMapScrollsWithinTheMapWithPartialTilesAtTheEdges() throws Exception {
        // Row 3 has a ground tile in column 2: x 64 to 95 at origin 0, 56 to 87 at origin 8.
        Image image = paint(game);
        assertEquals(SKY, rgb(image, 63, 100));
        assertEquals(GROUND, rgb(image, 64, 100));
        press(Canvas.RIGHT);
        assertEquals(Game.STEP, game.originX);
        image = paint(game);
        assertEquals(SKY, rgb(image, 55, 100));
        assertEquals(GROUND, rgb(image, 56, 100));
        assertEquals(GROUND, rgb(image, 87, 100));
        assertEquals(SKY, rgb(image, 88, 100));
        // From 8, two LEFT presses give 0 and then -8, which Math.max clamps to 0.
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(0, game.originX);
        // At the right limit, 24 * 32 - 240 = 528, another RIGHT gives min(528, 536) and stays at
        // 528.
        game.originX = 24 * 32 - 240;
        press(Canvas.RIGHT);
        assertEquals(24 * 32 - 240, game.originX);
        game.originX = 0;
        game.facing = 1;
    }

    @Test
    public void waterTilesStepThroughTheirAnimationFrames() throws Exception {
        // Row 6 has water, tile 2, in column 3; its animation shows tile 2, then tile 3.
        boolean water = false;
        boolean ripple = false;
        // Passes once both colours have appeared at the sample point over twelve paints, whichever
        // frame comes first.
        for (int i = 0; i < 12; i++) {
            int colour = rgb(paint(game), 110, 200);
            water |= colour == WATER;
            ripple |= colour == RIPPLE;
        }
        assertTrue(water && ripple);
    }

    @Test
    public void spriteStandsAtTheCentreFacingTheWayItWalks() throws Exception {
        // The size of the left-facing entry, -1.
        assertEquals(24, game.getSpriteWidth(-1));
        assertEquals(32, game.getSpriteHeight(-1));
        // The anchor is centred, so the 24x32 sprite covers x 108 to 131 and y 124 to 155.
        Image right = paint(game);
        press(Canvas.LEFT);
        assertEquals(-1, game.facing);
        Image left = paint(game);
        game.facing = 1;
        Image[] images = {right, left};
        for (int i = 0; i < images.length; i++) {
            // All 768 pixels of the box are sprite colour and the columns just left and right of
            // it hold none, so the sprite is neither shifted nor cut.
            assertEquals(24 * 32, count(images[i], SPRITE, 108, 124, 24, 32));
            assertEquals(0, count(images[i], SPRITE, 107, 123, 1, 34) + count(images[i], SPRITE, 132, 123, 1, 34));
        }
    }

    @Test
    public void titleIsShadowedTextInABoxAcrossTheTop() throws Exception {
        Image image = paint(game);
        // Panel colour at both edges with white at x 1 shows the box spans the full width with a
        // white border.
        assertEquals(PANEL, rgb(image, 0, 5));
        assertEquals(WHITE, rgb(image, 1, 5));
        assertEquals(PANEL, rgb(image, 239, 5));
        assertTrue(count(image, WHITE, 60, 6, 120, game.fontHeight) > 10);
        // Black pixels among the white ones in the title band are the text's shadow.
        assertTrue(count(image, 0, 60, 6, 120, game.fontHeight) > 10);
    }

    @Test
    public void textScrollsWithArrowsPointingAtHiddenLines() throws Exception {
        assertTrue(game.lineCount > Game.PANEL_LINES);
        // Follows renderFrame's panel position with gameHeight 280: PANEL_LINES lines of
        // fontHeight plus 8 pixels of padding.
        int panelY = 280 - Game.PANEL_LINES * game.fontHeight - 8;
        Image top = paint(game);
        assertTrue(count(top, WHITE, 10, panelY, 200, 20) > 10);
        // No up arrow; the down arrow's apex is its bottom row.
        assertEquals(0, count(top, WHITE, 225, panelY, 10, 12));
        assertEquals(WHITE, rgb(top, 230, 274));
        assertEquals(PANEL, rgb(top, 230, 268));
        press(Canvas.DOWN);
        Image middle = paint(game);
        // The up arrow's apex is its top row.
        assertEquals(WHITE, rgb(middle, 230, panelY + 4));
        assertEquals(PANEL, rgb(middle, 230, panelY + 10));
        assertEquals(WHITE, rgb(middle, 230, 274));
        // More presses than needed; keyPressed stops topLine at lineCount - PANEL_LINES.
        for (int i = 0; i < game.lineCount; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(game.lineCount - Game.PANEL_LINES, game.topLine);
        // On the last page the down arrow is gone.
        assertEquals(0, count(paint(game), WHITE, 225, 266, 10, 10));
        press(Canvas.UP);
        assertEquals(game.lineCount - Game.PANEL_LINES - 1, game.topLine);
        game.topLine = 0;
    }

    @Test
    public void fireTogglesTheMusicAndTheNotice() throws Exception {
        assertEquals(1, game.players.size());
        Player tune = (Player) game.players.elementAt(0);
        assertEquals(Player.STARTED, tune.getState());
        press(Canvas.FIRE);
        assertFalse(GameData.soundEnabled);
        // With the sound off, playTrack only stops the tune, leaving the player prefetched, and
        // the notice is set for the canvas.
        assertEquals(Player.PREFETCHED, tune.getState());
        assertEquals("Sound off", game.message);
        // With the sound off a track only stops.
        game.playTrack(1, true);
        assertEquals(Player.PREFETCHED, tune.getState());
        press(Canvas.FIRE);
        assertTrue(GameData.soundEnabled);
        assertEquals(Player.STARTED, tune.getState());
        assertNull(game.message);
        // Track 0 stops track 1 even with the sound on; the last call plays track 1 again for
        // later tests.
        game.playTrack(0, true);
        assertEquals(Player.PREFETCHED, tune.getState());
        game.playTrack(1, true);
    }

    @Test
    public void wrapTextBreaksAtBarsNewlinesAndBeforeOverflow() {
        GameCanvas canvas = blankCanvas();
        Font f = canvas.font;
        // Bars and newlines force a break and belong to neither line.
        assertWraps(canvas, "one|two\nthree", 200, new String[] {"one", "two", "three"});
        // Overflowing at "t" steps back to the space, which is left out.
        assertWraps(canvas, "alpha beta", f.stringWidth("alpha be"), new String[] {"alpha", "beta"});
        // Punctuation stays on the line it ends.
        assertWraps(canvas, "one,two", f.stringWidth("one,t") - 1, new String[] {"one,", "two"});
        // A word wider than the line is broken before the character that overflows.
        assertWraps(canvas, "b abcdefgh", f.stringWidth("abcde"), new String[] {"b", "abcde", "fgh"});
    }

    @Test
    public void drawSpriteMirrorsType2AndSkipsOnlyWhatIsWhollyOffCanvas() {
        GameCanvas canvas = blankCanvas();
        // Gives the blank canvas the 240x320 bounds that decide whether a sprite is off the
        // canvas.
        canvas.sizeChanged(240, 320);
        Image frame = Image.createImage(32, 32);
        Graphics g = frame.getGraphics();
        g.setColor(SPRITE);
        // The left 16 columns are sprite colour and the rest stays white, as a new mutable image
        // starts white.
        g.fillRect(0, 0, 16, 32);
        canvas.frames = new Image[] {frame};
        // Both cut x 8 to 23: half sprite colour, half white; the mirrored one flipped.
        canvas.data.spriteTable = new int[][] {{0, 8, 0, 16, 32, 0, 0}, {2, 8, 0, 16, 32, 0, 0}};
        Image image = Image.createImage(240, 320);
        g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // drawSprite draws through the canvas's graphics field, so it is pointed at this
        // black-filled image.
        canvas.graphics = g;
        canvas.drawSprite(1, 10, 10);
        canvas.drawSprite(-1, 40, 10);
        // At x 10 the cut is sprite colour through x 17 and white from 18; mirrored at 40 it is
        // white through 47 and sprite colour from 48.
        assertEquals(SPRITE, rgb(image, 17, 20));
        assertEquals(WHITE, rgb(image, 18, 20));
        assertEquals(WHITE, rgb(image, 47, 20));
        assertEquals(SPRITE, rgb(image, 48, 20));
        // Partly on the canvas at each edge: drawn, trimmed.
        canvas.drawSprite(1, -15, 100);
        canvas.drawSprite(1, 239, 100);
        canvas.drawSprite(1, 100, -31);
        canvas.drawSprite(1, 100, 319);
        // At x -15 the 16-wide cut covers -15 to 0, so only its last, white column lands on x 0.
        assertEquals(WHITE, rgb(image, 0, 100));
        assertEquals(SPRITE, rgb(image, 239, 100));
        assertEquals(SPRITE, rgb(image, 100, 0));
        assertEquals(SPRITE, rgb(image, 100, 319));
        // Wholly off: skipped, the clip left as it was.
        g.setClip(0, 0, 240, 320);
        // At -16 the sprite ends at x -1, wholly off, so drawSprite returns before touching the
        // clip and its width stays 240.
        canvas.drawSprite(1, -16, 100);
        assertEquals(240, g.getClipWidth());
    }

    @Test
    public void unreadableAnimationsLeaveAnIdentityRemap() {
        GameCanvas canvas = blankCanvas();
        // Loaders that read through openStream get these four bytes instead of the jar's data.
        canvas.data = new GameData() {
            DataInputStream openStream() {
                return new DataInputStream(new ByteArrayInputStream(new byte[] {0, 6, 0, 0}));
            }
        };
        canvas.loadTiles();
        // Emptied first, so the test sees only what loadAnimations leaves when its data can't be
        // read.
        canvas.animations = new int[0][];
        canvas.loadAnimations();
        canvas.tilesAnimated = true;
        // One row of two cells, tile 2 then tile 1; with an identity remap x 0 to 31 draws as
        // water and x 32 to 63 as ground.
        canvas.data.mapData = new byte[] {2, 1};
        canvas.data.mapWidth = 2;
        Image image = Image.createImage(64, 32);
        canvas.graphics = image.getGraphics();
        canvas.drawTiles(0, 0);
        assertEquals(WATER, rgb(image, 5, 5));
        assertEquals(GROUND, rgb(image, 40, 5));
    }
}
