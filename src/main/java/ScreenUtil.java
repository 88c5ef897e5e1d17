/*
 * Holds shared static screen size, a random generator and a music player, and offers two helpers.
 * scaleImage copies the source pixels into an array, walks it with integer steps and carried
 * remainders to pick one source pixel per destination pixel, and builds a new image; shuffledOrder
 * returns a random ordering of the values 1 to 4.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ScreenUtil
{
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static MusicPlayer sound = new MusicPlayer();

    public static Image scaleImage(final Image image, final int desWidth, final int desHight) {
        // Source image
        final int[] scanBuf = new int[image.getHeight() * image.getWidth()];
        image.getRGB(scanBuf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Scaled image
        final int[] resArr = new int[desWidth * desHight];
        // Rows skipped after each destination row, plus the remainder for error accumulation
        final int skipPixels = image.getHeight() / desHight * image.getWidth() - image.getWidth();
        final int dmgX = image.getHeight() % desHight;
        // Source step per destination pixel, plus the remainder for error accumulation
        final int facX = image.getWidth() / desWidth;
        final int facY = image.getWidth() % desWidth;
        int destIndex = 0;
        int srcIndex = 0;
        int dmgY = 0;
        // Scale pixels
        for (int posY = desHight; posY > 0; posY--) {
            int dx = 0;
            // Scale pixels per row
            for (int posX = desWidth; posX > 0; posX--) {
                resArr[destIndex++] = scanBuf[srcIndex];
                srcIndex += facX;
                dx += facY;
                // Carrying the width remainder keeps each row's total advance exactly one source
                // row; for width 10 to 4, facX and facY are 2, picking columns 0, 2, 5, 7 and
                // ending at 10.
                if (dx >= desWidth) {
                    dx -= desWidth;
                    srcIndex++;
                }
            }
            srcIndex += skipPixels;
            dmgY += dmgX;
            // Adds the extra skipped source row once the accumulated height remainder reaches the
            // destination height.
            if (dmgY >= desHight) {
                dmgY -= desHight;
                srcIndex += image.getWidth();
            }
        }
        // The true flag keeps the alpha channel from the source pixels.
        return Image.createRGBImage(resArr, desWidth, desHight, true);
    }

    public static int[] shuffledOrder(final int count) {
        int n = 0;
        int k = 0;
        int l = 0;
        final int[] order = new int[4];
        final boolean[] taken = new boolean[4];
        do {
            k = random.nextInt(4);
            for (l = 0; l < n; l++) {
                if (order[l] == k + 1) {
                    // Setting l to -1 restarts the duplicate scan from 0 after a new draw.
                    l = -1;
                    k = random.nextInt(4);
                }
            }
            order[n] = k + 1;
            taken[n] = true;
        }
        while (++n < 4);
        return order;
    }
}
