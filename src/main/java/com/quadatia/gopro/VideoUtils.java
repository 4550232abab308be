package com.quadatia.gopro;

import android.graphics.Point;

/**
 * getImageOffsetFast and getImageOffset both return the shared _tempOffset field, so each call
 * overwrites the result of the last one. Copy the Point before calling again.
 */
public class VideoUtils {
    
    public static final int SEARCH_MAX_OFFSET = 50;
    public static final int SEARCH_MIN_OFFSET = 5; // make sure we always search some offset even if 0.
    
    Point _tempOffset = new Point();

    /**
     * Searches y from -5 to 4 with x fixed at avgMovement, then x from -5 to 4 at the best y
     * found. It samples a 12x100 grid, then a 12x10 grid.
     */
    public Point getImageOffsetFast(int[] frame1, int[] frame2, int width, int height, int avgMovement) {
        int yOffset = 5; // really search small ranges.

        int bestPixelDiff = -1; // initialize to a dummy initially

        // the x offset is fed in from the previous frame so only the y offset is searched here
        for (int pixOffset = -yOffset; pixOffset < yOffset; pixOffset++) {
            bestPixelDiff = calcOffsetCorrelation(frame1, frame2, width, height, bestPixelDiff, pixOffset, avgMovement, 12, 100, 5, 5);
        }
        // now do x offset. Take the y offset that gave us the best results.
        for (int pixOffset = -5; pixOffset < 5; pixOffset++) {
            // _tempOffset.y holds the winning y from the first pass. bestPixelDiff carries over,
            // so an x offset only wins if it beats that score.
            bestPixelDiff = calcOffsetCorrelation(frame1, frame2, width, height, bestPixelDiff, _tempOffset.y, pixOffset, 12, 10, 5, 5);
        }
        return _tempOffset;
    }

    /**
     * Returns the lower of bestPixelDiff and this offset's sampled sum; -1 means nothing has been
     * scored yet. _tempOffset changes only on a strict improvement, so ties keep the earlier
     * offset.
     */
    private int calcOffsetCorrelation(int[] frame1, int[] frame2, int width, int height, int bestPixelDiff, int yOffset, int xOffset,
            int yIncSamples, int xIncSamples, int xIgnore, int yIgnore) {
        int currentPixelDiff = 0;
        // Example: height 480 and yIgnore 5 give (480 - 10) / 12 = 39 rows between samples.
        int yInc = (height - yIgnore * 2) / yIncSamples;
        int xInc = (width - xIgnore * 2) / xIncSamples;

        FOR: for (int y = yIgnore; y < height - yIgnore; y += yInc) {
            int offset1 = y * width;
            int offset2 = (y + yOffset) * width;
            for (int x = xIgnore; x < width - xIgnore; x += xInc) {
                int color1 = frame1[offset1 + x];
                int color2 = frame2[offset2 + x + xOffset];
                int diff = getPixelDiff(color1, color2);
                currentPixelDiff += diff;
                // Pixel diffs are never negative, so once the running sum passes the best it
                // cannot win. Stop sampling early.
                if (bestPixelDiff != -1) {
                    if (currentPixelDiff > bestPixelDiff) {
                        break FOR;
                    }
                }
            }
            if (bestPixelDiff != -1) {
                if (currentPixelDiff > bestPixelDiff) {
                    break FOR;
                }
            }
        }
        // An offset cut short above already exceeds the best, so only a fully summed offset can
        // replace it.
        if (bestPixelDiff == -1 || bestPixelDiff > currentPixelDiff) {
            bestPixelDiff = currentPixelDiff;
            _tempOffset.x = xOffset;
            _tempOffset.y = yOffset;
        }
        return bestPixelDiff;
    }

    public Point getImageOffset(int[] frame1, int[] frame2, int width, int height) {
        return getImageOffset(frame1, frame2, width, height, SEARCH_MIN_OFFSET, SEARCH_MIN_OFFSET);
    }

    /**
     * find the offset (x, y) of frame2 in relation to frame1
     * @param frame1
     * @param frame2
     * @param width
     * @param height
     * @return
     */
    public Point getImageOffset(int[] frame1, int[] frame2, int width, int height, int maxOffsetX, int maxOffsetY) {
        // cap just in case someone puts weired values in.
        if (maxOffsetX > SEARCH_MAX_OFFSET) {
            maxOffsetX = SEARCH_MAX_OFFSET;
        } else if (maxOffsetX < SEARCH_MIN_OFFSET) {
            maxOffsetX = SEARCH_MIN_OFFSET;
        }
        if (maxOffsetY > SEARCH_MAX_OFFSET) {
            maxOffsetY = SEARCH_MAX_OFFSET;
        } else if (maxOffsetY < SEARCH_MIN_OFFSET) {
            maxOffsetY = SEARCH_MIN_OFFSET;
        }

        int bestPixelDiff = -1; // initialize to a dummy initially

        // The margins passed in equal the search range, so y + yOffset and x + xOffset stay inside
        // the frame. The range runs from -max to max - 1.
        for (int yOffset = -maxOffsetY; yOffset < maxOffsetY; yOffset++) {
            for (int xOffset = -maxOffsetX; xOffset < maxOffsetX; xOffset++) {
                bestPixelDiff = calcOffsetCorrelation(frame1, frame2, width, height, bestPixelDiff, yOffset, xOffset, 12, 10, maxOffsetX, maxOffsetY);
            }
        }
        return _tempOffset;
    }

    /**
     * Sum of absolute red, green and blue differences, from 0 to 765. The alpha byte is ignored.
     */
    private int getPixelDiff(int color1, int color2) {
        int redSrc = getRed(color1);
        int greenSrc = getGreen(color1);
        int blueSrc = getBlue(color1);

        int redDest = getRed(color2);
        int greenDest = getGreen(color2);
        int blueDest = getBlue(color2);

        int currentDif = 0;
        currentDif += Math.abs(redSrc - redDest);
        currentDif += Math.abs(greenSrc - greenDest);
        currentDif += Math.abs(blueSrc - blueDest);

        return currentDif;
    }

    /**
     * Expects colors packed as 0xAARRGGBB ints.
     */
    public int getRed(int color) {
        return (color >> 16) & 0xFF;
    }

    public int getGreen(int color) {
        return (color >> 8) & 0xFF;
    }

    public int getBlue(int color) {
        return color & 0xFF;
    }

}
