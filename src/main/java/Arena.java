/*
 * The track's tile map and the back buffer it is drawn into. The track resource holds RaceView's
 * header (start x and y as shorts, start direction and grid spacing as bytes), then the map's
 * width and height in tiles as unsigned shorts and one tile id byte per cell, row by row. Tile id
 * n is the 8 by 8 cell n of the tile sheet, counted row by row. The back buffer wraps around:
 * tileOffsetX/Y is where map column scrollX >> 3 and row scrollY >> 3 are drawn in it; RaceView
 * scrolls it and draws the newly exposed tiles itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Arena {
    public int scrollX, scrollY;
    public int tileOffsetX, tileOffsetY;
    public int viewWidth, viewHeight;
    public int tilesPerRow;
    public int mapWidth, mapHeight;
    /** Per cell, the row of its tile on the sheet in the high byte and the column in the low byte. */
    public short[] tileMap;
    public Image tileImage;
    public Image backImage;
    public Graphics backGraphics;
    public int anchor = Graphics.TOP | Graphics.LEFT;
    private byte[] tiles;

    public Arena(AppContext game, String name, int screenWidth, int screenHeight, Image tileImage) {
        DataReader reader = game.openResource(name);
        reader.position = 6;
        tilesPerRow = reader.readCount();
        int rows = reader.readCount();
        tiles = new byte[tilesPerRow * rows];
        System.arraycopy(reader.data, reader.position, tiles, 0, tiles.length);
        mapWidth = tilesPerRow << 3;
        mapHeight = rows << 3;
        this.tileImage = tileImage;
        int sheetColumns = tileImage.getWidth() >> 3;
        tileMap = new short[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            int id = tiles[i] & 0xFF;
            tileMap[i] = (short) ((id / sheetColumns) << 8 | id % sheetColumns);
        }
        viewWidth = (screenWidth + 7 & ~7) + 8;
        viewHeight = (screenHeight + 7 & ~7) + 8;
        backImage = Image.createImage(viewWidth, viewHeight);
        backGraphics = backImage.getGraphics();
    }

    /** The tile id at the given map cell, 0 outside the map. */
    public final int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= tilesPerRow || y >= mapHeight >> 3) {
            return 0;
        }
        return tiles[y * tilesPerRow + x] & 0xFF;
    }

    /** Moves the view to the given map position, kept inside the map, and redraws the whole buffer. */
    public final void scrollTo(int x, int y) {
        scrollX = Math.max(0, Math.min(x, mapWidth - viewWidth + 7));
        scrollY = Math.max(0, Math.min(y, mapHeight - viewHeight + 7));
        tileOffsetX = 0;
        tileOffsetY = 0;
        backGraphics.setClip(0, 0, viewWidth, viewHeight);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, viewWidth, viewHeight);
        for (int row = 0; row < viewHeight >> 3; row++) {
            for (int column = 0; column < viewWidth >> 3; column++) {
                int mapColumn = (scrollX >> 3) + column;
                int mapRow = (scrollY >> 3) + row;
                if (mapColumn < tilesPerRow && mapRow < mapHeight >> 3) {
                    short tile = tileMap[mapColumn + mapRow * tilesPerRow];
                    backGraphics.setClip(column << 3, row << 3, 8, 8);
                    backGraphics.drawImage(tileImage, (column - (tile & 0xFF)) << 3, (row << 3) - (tile >> 5 & 0x7F8), anchor);
                }
            }
        }
    }
}
