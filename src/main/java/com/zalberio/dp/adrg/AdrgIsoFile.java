/*
 * Reads ADRG tiles from the image file as three separate colour planes, either raw or packed into
 * opaque ARGB pixels. A tile counts as present only when its tile index map entry exists and has a
 * positive offset; otherwise both readers return null. makeTIM rewrites the offsets of present
 * tiles so they follow one another from the RGB offset, each three tile sizes long.
 */
package com.zalberio.dp.adrg;

import java.io.IOException;

/**
 * The ADRG specific IsoFile specialisation
 */
public class AdrgIsoFile extends ImgIsoFile {



    public AdrgIsoFile(String fileName, GenIsoFile genIsoFile) throws IOException {
        super(fileName, genIsoFile);
    }


    /**
     * Returns the three colour planes of the tile, or null if the tile is missing.
     */
    public byte[][] getRGBs(int tileIndex) throws IOException {
        // look up the tile offset
        int[][] tim = getTIM();
        // Out-of-range indices, a null map and zero or negative offsets all count as missing
        // rather than throwing.
        if (!isTilePresent(tim, tileIndex)) {
            return null;
        }
        // A non-positive size throws before any array is sized from it.
        int tileSize = checkedTileSize();
        seek(tim[tileIndex][0]);
        byte[][] rgbBytes = new byte[3][tileSize];
        read(rgbBytes);
        return rgbBytes;

    }


    public int[] getRGB(int tileIndex) throws IOException {
        int[] pixels = null;

        int[][] tim = getTIM();
        if (isTilePresent(tim, tileIndex)) {
            int tileSize = checkedTileSize();
            seek(tim[tileIndex][0]);
            byte[][] rgbBytes = new byte[3][tileSize];
            read(rgbBytes);

            pixels = new int[tileSize];


            // Each byte is masked with 0xFF so it is not sign-extended; planes holding -1, 0 and
            // 127 give 0xFFFF007F.
            for (int i = 0; i < tileSize; i++) {
                // opaque alpha
                pixels[i] = 0xFF000000 | ((rgbBytes[0][i] & 0xFF) << 16) | ((rgbBytes[1][i] & 0xFF) << 8) | (rgbBytes[2][i] & 0xFF);
            }
        }
        return pixels;
    }

    private static boolean isTilePresent(int[][] tim, int tileIndex) {
        return tim != null && tileIndex >= 0 && tileIndex < tim.length
                && tim[tileIndex] != null && tim[tileIndex].length > 0 && tim[tileIndex][0] > 0;
    }

    private int checkedTileSize() throws IOException {
        int tileSize = getTileSize();
        if (tileSize <= 0) {
            throw new IOException("Invalid tile size: " + tileSize);
        }
        return tileSize;
    }

    protected void makeTIM() {
        // present tiles are stored one after another from the RGB offset
        int[][] timArray = getTIM();
        int offset = getRGBOffset();
        int index = 0;
        // With a tile size of 4 and an RGB offset of 100, the first present tile gets offset 100
        // and the second 112, each with length 12.
        for (int i = 0; i < timArray.length; i++) {
            // Entries marked -1 are left as they are, so isTilePresent later treats them as
            // missing.
            if (timArray[i][0] != -1) {
                timArray[i][0] = index++ * getTileSize() * 3 + offset;
                timArray[i][1] = getTileSize() * 3;
            }
        }
    }
}
