import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: a sprite walks over the tile map under a title, with a scrolling text panel
 * near the bottom and music.
 */
class Game extends GameCanvas implements Runnable {
    // Lines of the text shown at once in the panel.
    static final int PANEL_LINES = 3;
    // Pixels the origin moves for each LEFT or RIGHT, less than a tile so partial tiles show.
    static final int STEP = 8;
    int originX = 0;
    // 1 is the sprite facing right, -1 its mirrored entry facing left.
    int facing = 1;
    // The first line of the wrapped text shown in the panel.
    int topLine = 0;
    String title;
    String text;

    Game() {
        setFullScreenMode(true);
        this.showSplash = true;
        // The game data is read front to back, so the loaders run in the order of its chunks.
        loadTiles();
        loadAnimations();
        this.tilesAnimated = true;
        loadSprites();
        try {
            this.data.mapWidth = this.data.openStream().readInt();
        } catch (IOException e) {
        }
        this.data.mapData = this.data.readBytes();
        byte[] sheet = this.data.readBytes();
        this.frames = new Image[] {Image.createImage(sheet, 0, sheet.length)};
        this.title = new String(this.data.readBytes());
        this.text = new String(this.data.readBytes());
        loadMusic();
        playTrack(1, true);
        new Thread(this).start();
    }

    public void run() {
        // Repaints at a steady pace, so the splash gives way to the game and animated tiles step.
        while (true) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    void renderFrame(Graphics g) {
        drawTiles(this.originX, 0);
        drawSprite(this.facing, this.screenWidth >> 1, this.gameHeight >> 1);
        // drawSprite leaves the clip on the sprite.
        g.setClip(0, 0, this.screenWidth, this.gameHeight);
        drawBoxedText(this.title, this.screenWidth >> 1, 6, 0xFFFFFF, 0xFFFFFF, 0x000080, g);
        if (this.lineCount == 0) {
            wrapText(this.text, this.screenWidth - 24, this.font);
        }
        int panelHeight = PANEL_LINES * this.fontHeight + 8;
        int panelY = this.gameHeight - panelHeight;
        g.setColor(0x000080);
        g.fillRect(0, panelY, this.screenWidth, panelHeight);
        for (int i = 0; (i < PANEL_LINES) && (this.topLine + i < this.lineCount); i++) {
            drawWrappedLine(this.text, this.topLine + i, (this.screenWidth - 12) >> 1,
                    panelY + 4 + i * this.fontHeight, 0xFFFFFF, g);
        }
        if (this.topLine > 0) {
            drawArrowUp(this.screenWidth - 10, panelY + 4, 8, 6, 0xFFFFFF, 0x000080, g);
        }
        if (this.topLine + PANEL_LINES < this.lineCount) {
            drawArrowDown(this.screenWidth - 10, this.gameHeight - 12, 8, 6, 0xFFFFFF, 0x000080, g);
        }
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                this.facing = -1;
                this.originX = Math.max(0, this.originX - STEP);
                break;
            case RIGHT:
                this.facing = 1;
                this.originX = Math.min(this.data.mapWidth * 32 - this.screenWidth, this.originX + STEP);
                break;
            case UP:
                if (this.topLine > 0) {
                    this.topLine--;
                }
                break;
            case DOWN:
                if (this.topLine + PANEL_LINES < this.lineCount) {
                    this.topLine++;
                }
                break;
            case FIRE:
                GameData.soundEnabled = !GameData.soundEnabled;
                // Plays the tune again, or only stops it while the sound is off.
                playTrack(1, true);
                this.message = GameData.soundEnabled ? null : "Sound off";
                break;
        }
        repaint();
    }
}
