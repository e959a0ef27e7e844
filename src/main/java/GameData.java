import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game data: one resource file in the jar, /game.dat, read front to back in chunks, in the
 * order the loaders ask for them.
 */
class GameData {
    // The sound setting that playTrack obeys; on when the game starts.
    static boolean soundEnabled = true;
    // The tile map: one tile-index byte a cell, row by row, mapWidth cells a row.
    byte[] mapData;
    int mapWidth;
    // Filled by GameCanvas.loadSprites: seven ints a sprite entry.
    int[][] spriteTable;
    private DataInputStream stream;

    GameData() {
        this.stream = new DataInputStream(getClass().getResourceAsStream("/game.dat"));
    }

    /**
     * Reads the next chunk, an int length followed by that many bytes. An unreadable chunk gives
     * an empty array.
     */
    byte[] readBytes() {
        try {
            byte[] bytes = new byte[this.stream.readInt()];
            this.stream.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The stream at the next chunk, for a loader that reads the chunk itself.
     */
    DataInputStream openStream() {
        return this.stream;
    }
}
