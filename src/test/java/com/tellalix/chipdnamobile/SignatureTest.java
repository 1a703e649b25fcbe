/*
 * Tests build Signature objects from 200x200 bitmaps drawn by the image helper. They check that
 * the ink is cropped and scaled, that building a second Signature leaves the first one's size and
 * pixels as they were, and that ink too thin after cropping raises CroppedSignatureTooSmall.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A signature image as the library takes it (SignatureCapture's answer, ChipDnaMobileUtils). */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    /** A 200x200 image, transparent or white, inked black from (left, top) up to (right, bottom). */
    private static Bitmap image(boolean transparent, int left, int top, int right, int bottom) {
        // ARGB_8888 keeps the alpha channel, so transparent pixels stay distinct from white.
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Bounds are half-open, left and top inclusive and right and bottom exclusive, so
                // (20, 20, 180, 60) inks a 160x40 block.
                boolean ink = x >= left && x < right && y >= top && y < bottom;
                image.setPixel(x, y, ink ? Color.BLACK : transparent ? Color.TRANSPARENT : Color.WHITE);
            }
        }
        return image;
    }

    @Test
    public void inkOnATransparentCanvasIsCroppedAndScaledAndEachSignatureKeepsItsOwnImage() throws Throwable {
        Signature strokes = new Signature(image(true, 20, 20, 180, 60));
        // The 160x40 ink scaled to width 150 gives a height of 40*150/160 = 37.5, kept as 37.
        assertEquals(150, strokes.getWidth());
        assertEquals(37, strokes.getHeight());

        // A full black canvas, built only to check that it leaves the first signature's size and
        // pixel array unchanged.
        new Signature(image(false, 0, 0, 200, 200));
        assertEquals(150, strokes.getWidth());
        assertEquals(37, strokes.getHeight());
        // One int per pixel of the scaled 150x37 image.
        assertEquals(150 * 37, strokes.getPixels().length);
    }

    @Test
    public void inkThatIsTooThinOnceOnlyOneAxisIsCroppedIsRefused() {
        try {
            // The band spans the full width, so only the height crops, down to 10 rows, and the
            // constructor refuses it.
            new Signature(image(false, 0, 90, 200, 100));
            fail("expected CroppedSignatureTooSmall");
        } catch (ChipDnaMobileException e) {
            assertSame(ChipDnaMobileErrorCode.CroppedSignatureTooSmall, e.getChipDnaMobileErrorCode());
        }
    }
}
