package com.elvedor.android.lib_ninepatchchunk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds stretchable drawables from bitmaps loaded at run time (compiled or raw .9.png images).
 */
public final class NinePatchChunk {

    /**
     * Size of the chunk header (struct Res_png_9patch).
     */
    private static final int HEADER_SIZE = 32;
    /**
     * Region colour meaning "draw the bitmap normally".
     */
    private static final int NO_COLOR = 0x00000001;

    private static final int BLACK = Color.BLACK;

    private NinePatchChunk() {
    }

    /**
     * A bitmap that already carries a compiled nine-patch chunk uses it. A raw .9.png (1-pixel
     * border with black markers) has its border parsed and cropped off. Anything else becomes a
     * plain BitmapDrawable. A null bitmap gives null.
     */
    public static Drawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName) {
        if (bitmap == null) {
            return null;
        }
        Resources resources = context.getResources();

        byte[] compiledChunk = bitmap.getNinePatchChunk();
        if (compiledChunk != null && NinePatch.isNinePatchChunk(compiledChunk)) {
            return new NinePatchDrawable(resources, bitmap, compiledChunk,
                    readPadding(compiledChunk), srcName);
        }

        if (isRawNinePatchBitmap(bitmap)) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] top = new int[width];
            int[] bottom = new int[width];
            int[] left = new int[height];
            int[] right = new int[height];
            bitmap.getPixels(top, 0, width, 0, 0, width, 1);
            bitmap.getPixels(bottom, 0, width, 0, height - 1, width, 1);
            bitmap.getPixels(left, 0, 1, 0, 0, 1, height);
            bitmap.getPixels(right, 0, 1, width - 1, 0, 1, height);

            int contentWidth = width - 2;
            int contentHeight = height - 2;
            List<int[]> xRegions = blackRuns(top);
            List<int[]> yRegions = blackRuns(left);
            Rect padding = new Rect();
            readPaddingMarkers(bottom, xRegions, contentWidth, padding, true);
            readPaddingMarkers(right, yRegions, contentHeight, padding, false);

            Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, contentWidth, contentHeight);
            byte[] chunk = buildChunk(xRegions, yRegions, padding, contentWidth, contentHeight);
            return new NinePatchDrawable(resources, content, chunk, padding, srcName);
        }

        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * A raw nine-patch is at least 3x3, its border pixels are all transparent, black or red
     * (layout-bounds marker), and both the top and the left border hold at least one black pixel.
     */
    private static boolean isRawNinePatchBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < 3 || height < 3) {
            return false;
        }
        boolean topHasBlack = false;
        boolean leftHasBlack = false;
        for (int x = 1; x < width - 1; x++) {
            int topPixel = bitmap.getPixel(x, 0);
            if (!isBorderPixel(topPixel) || !isBorderPixel(bitmap.getPixel(x, height - 1))) {
                return false;
            }
            topHasBlack |= topPixel == BLACK;
        }
        for (int y = 1; y < height - 1; y++) {
            int leftPixel = bitmap.getPixel(0, y);
            if (!isBorderPixel(leftPixel) || !isBorderPixel(bitmap.getPixel(width - 1, y))) {
                return false;
            }
            leftHasBlack |= leftPixel == BLACK;
        }
        return topHasBlack && leftHasBlack;
    }

    private static boolean isBorderPixel(int pixel) {
        return pixel == BLACK || pixel == Color.RED || Color.alpha(pixel) == 0;
    }

    /**
     * Runs of black pixels between the corners, as [start, end) in content coordinates (border
     * pixel removed).
     */
    private static List<int[]> blackRuns(int[] line) {
        List<int[]> runs = new ArrayList<>();
        int start = -1;
        for (int i = 1; i < line.length - 1; i++) {
            boolean black = line[i] == BLACK;
            if (black && start < 0) {
                start = i;
            } else if (!black && start >= 0) {
                runs.add(new int[]{start - 1, i - 1});
                start = -1;
            }
        }
        if (start >= 0) {
            runs.add(new int[]{start - 1, line.length - 2});
        }
        return runs;
    }

    /**
     * Padding comes from the black run on the bottom (horizontal) or right (vertical) border.
     * Without one, the content area is the first stretch region, as aapt does.
     */
    private static void readPaddingMarkers(int[] line, List<int[]> stretchRegions, int size,
                                           Rect padding, boolean horizontal) {
        List<int[]> runs = blackRuns(line);
        int before;
        int after;
        if (!runs.isEmpty()) {
            before = runs.get(0)[0];
            after = size - runs.get(runs.size() - 1)[1];
        } else if (!stretchRegions.isEmpty()) {
            before = stretchRegions.get(0)[0];
            after = size - stretchRegions.get(0)[1];
        } else {
            before = 0;
            after = 0;
        }
        if (horizontal) {
            padding.left = before;
            padding.right = after;
        } else {
            padding.top = before;
            padding.bottom = after;
        }
    }

    /**
     * Serializes a Res_png_9patch chunk in native byte order: header, x divs, y divs, one colour
     * per region.
     */
    private static byte[] buildChunk(List<int[]> xRegions, List<int[]> yRegions, Rect padding,
                                     int width, int height) {
        int numXDivs = xRegions.size() * 2;
        int numYDivs = yRegions.size() * 2;
        int numColors = regionCount(xRegions, width) * regionCount(yRegions, height);

        int xDivsOffset = HEADER_SIZE;
        int yDivsOffset = xDivsOffset + numXDivs * 4;
        int colorsOffset = yDivsOffset + numYDivs * 4;
        ByteBuffer buffer = ByteBuffer.allocate(colorsOffset + numColors * 4)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) numXDivs);
        buffer.put((byte) numYDivs);
        buffer.put((byte) numColors);
        buffer.putInt(xDivsOffset);
        buffer.putInt(yDivsOffset);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(colorsOffset);
        for (int[] region : xRegions) {
            buffer.putInt(region[0]);
            buffer.putInt(region[1]);
        }
        for (int[] region : yRegions) {
            buffer.putInt(region[0]);
            buffer.putInt(region[1]);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }

    /**
     * Number of distinct patches along one axis: the divs cut the axis into segments, not
     * counting an empty first or last segment.
     */
    private static int regionCount(List<int[]> regions, int size) {
        int count = regions.size() * 2 + 1;
        if (regions.isEmpty()) {
            return count;
        }
        if (regions.get(0)[0] == 0) {
            count--;
        }
        if (regions.get(regions.size() - 1)[1] == size) {
            count--;
        }
        return count;
    }

    /**
     * Reads the padding fields of a compiled chunk (native byte order, bytes 12 to 27).
     */
    private static Rect readPadding(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        return new Rect(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16), buffer.getInt(24));
    }
}
