/*
 * Turns a signature given as raw bytes, an Android Bitmap or Base64-encoded image text into a
 * monochrome grid with one byte per pixel, validates it, and can render it back as a bitmap or as
 * Base64 PNG text. Every constructor ends in setAndValidate. That method checks shape, size and
 * content, crops blank margins, and then, if cropping removed something and a side still exceeds
 * 150 pixels, rescales the grid so its longer side is 150. Bitmaps are binarized by colour in
 * toBinaryArray, or by alpha for images that isBlackAndWhite rejects. The pixels, width and height
 * fields are shared state that cropping and scaling rewrite in step, so the row-major index y *
 * width + x stays valid.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;

import timber.log.Timber;

class Signature implements Serializable {

    /**
     * Only MONO gets past setAndValidate; any other value there ends in an unsupported-format
     * error.
     */
    private SignatureFormatEnum format;
    /**
     * Row-major grid with pixel (x, y) at index y * width + x, holding 1 for ink and 0 for blank
     * when built from a bitmap.
     */
    private byte[] pixels;
    private int width;
    private int height;

    private static final long serialVersionUID = -1926327885941089579L;
    /**
     * EMPTY_VALUE doubles as the zero pixel sum that marks an image with no ink.
     */
    private static final int FILLED_VALUE = 1;
    private static final int EMPTY_VALUE = 0;
    /**
     * A signature whose width and height are both below TARGET_SIZE is rejected, and a larger one
     * may be scaled so its longer side becomes TARGET_SIZE.
     */
    private static final int TARGET_SIZE = 150;
    /**
     * No side may be below MIN_SIZE, whether checked before or after cropping and scaling.
     */
    private static final int MIN_SIZE = 25;

    /**
     * Takes an already binarized grid, whose length must equal width * height or validation
     * throws.
     */
    public Signature(byte[] pixels, int width, int height, SignatureFormatEnum format) throws ChipDnaMobileException {
        this.setAndValidate(pixels, width, height, SignatureFormatEnum.MONO);
    }

    public Signature(Bitmap image) throws ChipDnaMobileException {

        int workingWidth;
        int workingHeight;

        // A null image makes getWidth throw NullPointerException, which is reported as an
        // invalid-format signature.
        try {
            workingWidth = image.getWidth();
            workingHeight = image.getHeight();
        } catch (RuntimeException cce) {
            Timber.w(cce);
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat, cce);
        }

        // Images that pass isBlackAndWhite are binarized by colour; any other image uses alpha
        // only, so every pixel with nonzero alpha becomes ink whatever its colour.
        if (isBlackAndWhite(image)) {
            setAndValidate(toBinaryArray(image), workingWidth, workingHeight, SignatureFormatEnum.MONO);
        } else {
            byte[] workingPixels = new byte[workingWidth * workingHeight];

            int index = 0;
            for (int y = 0; y < workingHeight; y++) {
                for (int x = 0; x < workingWidth; x++) {
                    int pixel = image.getPixel(x, y);
                    int alpha = Color.alpha(pixel);
                    if (alpha > 0) {
                        workingPixels[index] = FILLED_VALUE;
                    } else {
                        workingPixels[index] = EMPTY_VALUE;
                    }
                    index++;
                }
            }

            setAndValidate(workingPixels, workingWidth, workingHeight, SignatureFormatEnum.MONO);
        }
    }

    /**
     * Unlike the Bitmap constructor, this path always binarizes by colour, with no black-and-white
     * check first.
     */
    public Signature(String encodedImage) throws ChipDnaMobileException {
        Bitmap image = decodeImage(encodedImage);
        setAndValidate(toBinaryArray(image), image.getWidth(), image.getHeight(), SignatureFormatEnum.MONO);
    }

    /**
     * Reports an invalid format in two cases: when the text is not valid Base64 and decode throws
     * IOException, and when the bytes are not an image BitmapFactory can read, which it signals by
     * returning null.
     */
    static Bitmap decodeImage(String encodedImage) throws ChipDnaMobileException {
        Bitmap result;

        try {
            byte[] rawImage = Base64.decode(encodedImage, 0);
            result = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
        } catch (IOException ioe) {
            Timber.w(ioe);
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }
        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }

        return result;
    }

    /**
     * Fields are assigned before the checks, so they hold the given image even when validation
     * throws.
     */
    private void setAndValidate(byte[] pixels, int width, int height, SignatureFormatEnum format) throws ChipDnaMobileException {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.format = format;

        // These shape checks run first so the later arithmetic and loops never see a null array or
        // a non-positive size.
        if (this.pixels == null || this.pixels.length == 0 || this.width  <= 0 || this.height <= 0 || format == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }

        int bitsPerPixel;
        switch (format) {
            case MONO:
                bitsPerPixel = 1;
                break;

            default:
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureUnsupportedFormat);
        }

        // Example: a 200 x 80 mono image needs exactly 16000 bytes.
        int expectedLength = this.width * this.height * bitsPerPixel;
        if (expectedLength != this.pixels.length) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat);
        }

        // The image is rejected when both sides are under 150 or either side is under 25, so 140 x
        // 100 and 200 x 20 fail while 200 x 30 passes.
        if ((this.width < TARGET_SIZE && this.height < TARGET_SIZE) ||
                this.width < MIN_SIZE || this.height < MIN_SIZE) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureTooSmall);
        }

        // An image with no ink sums to zero and is rejected here, before cropping. The crop loops
        // end only when they reach an ink pixel.
        int sumOfValues = 0;
        for (byte value : pixels) {
            sumOfValues += value;
        }
        if (sumOfValues == EMPTY_VALUE) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureOnlyContainsWhiteSpace);
        }

        // The size checks after cropping run when the width or the height changed.
        if (cropBlankEdges()) {
            if ((this.width < TARGET_SIZE && this.height < TARGET_SIZE) ||
                    this.width < MIN_SIZE || this.height < MIN_SIZE) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.CroppedSignatureTooSmall);
            }

            // Example: a cropped 400 x 60 image scales to 150 x 22 and then fails the 25-pixel
            // minimum. resizeToStandard reports a change only when both sides changed, so the
            // check runs only in that case.
            if (((this.width > TARGET_SIZE) || (this.height > TARGET_SIZE)) &&
                    resizeToStandard()) {
                if (this.width < MIN_SIZE || this.height < MIN_SIZE) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ResizedSignatureTooSmall);
                }
            }
        }
    }

    /**
     * Trims blank rows from the top and bottom, then blank columns from the left and right; it
     * returns true if either dimension shrank.
     */
    private boolean cropBlankEdges() {
        int oldWidth = width;
        int oldHeight = height;

        // Each removal pass reads the current height or width field, which the previous pass has
        // already reduced, so the column passes scan only the rows that remain.
        byte[][] pixelRows = toRowMatrix();
        pixelRows = removeBlankRows(pixelRows, 0, 1);
        // height - 1 is evaluated after the top pass has decremented height, so it indexes the
        // last row that is left.
        pixelRows = removeBlankRows(pixelRows, height - 1, 0);
        pixelRows = removeBlankColumns(pixelRows, 0, 1);
        pixelRows = removeBlankColumns(pixelRows, width - 1, 0);

        setPixelsFromRows(pixelRows);

        return (oldWidth != width) || (oldHeight != height);
    }

    /**
     * Rebuilds the flat array from the cropped matrix using the updated width and height; rows[0]
     * exists because at least one ink row survives cropping.
     */
    private void setPixelsFromRows(byte[][] rows) {
        pixels = new byte[height * width];
        int rowCount = rows.length;
        int columnCount = rows[0].length;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                pixels[r * columnCount + c] = rows[r][c];
            }
        }
    }

    private byte[][] toRowMatrix() {
        byte[][] pixelRows = new byte[height][width];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int index = (width * r) + c;
                pixelRows[r][c] = pixels[index];
            }
        }
        return pixelRows;
    }

    /**
     * Drops the row at rowToCheck while it has no FILLED_VALUE and decrements height each time. A
     * rowToMoveFrom of 1 shifts every kept row up to drop the top row, and 0 keeps rows
     * 0..height-1 to drop the bottom row, with rowToCheck then stepping back to the new last row.
     * Example: for rows blank, blank, ink taken from the top, two passes leave only the ink row
     * and height 1.
     */
    private byte[][] removeBlankRows(byte[][] pixelRows, int rowToCheck, int rowToMoveFrom) {
        boolean hasMoreBlankRows = true;
        while (hasMoreBlankRows) {
            boolean isBlankRow = true;

            for (int col = 0; col < width; col++) {
                if (pixelRows[rowToCheck][col] == FILLED_VALUE) {
                    isBlankRow = false;
                    break;
                }
            }

            if (isBlankRow) {
                height--;
                byte[][] shortened = new byte[height][width];
                for (int r = 0; r < height; r++) {
                    shortened[r] = pixelRows[r + rowToMoveFrom];
                }
                rowToCheck = rowToCheck != 0 ? rowToCheck - 1 : rowToCheck;
                pixelRows = shortened;
            } else {
                hasMoreBlankRows = false;
            }
        }

        return pixelRows;
    }

    /**
     * Same scheme as removeBlankRows applied to columns, decrementing width; each removal copies
     * every remaining cell into a new matrix.
     */
    private byte[][] removeBlankColumns(byte[][] pixelRows, int colToCheck, int colToMoveFrom) {
        boolean hasMoreBlankCols = true;
        while (hasMoreBlankCols) {
            boolean isBlankCol = true;

            for (int row = 0; row < height; row++) {
                if (pixelRows[row][colToCheck] == FILLED_VALUE) {
                    isBlankCol = false;
                    break;
                }
            }

            if (isBlankCol) {
                width--;
                byte[][] shortened = new byte[height][width];
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        shortened[r][c] = pixelRows[r][c + colToMoveFrom];
                    }
                }
                colToCheck = colToCheck != 0 ? colToCheck - 1 : colToCheck;
                pixelRows = shortened;
            } else {
                hasMoreBlankCols = false;
            }
        }

        return pixelRows;
    }

    /**
     * Renders the grid to a bitmap, scales it with filtering and binarizes the result again. Grey
     * edge pixels such as (128,128,128) have no zero channel and so become blank. Returns true
     * only when width and height both changed.
     */
    private boolean resizeToStandard() {
        int oldWidth = width;
        int oldHeight = height;
        Bitmap toResize = toBitmap();
        Bitmap resized = scaleToTarget(toResize);
        pixels = toBinaryArray(resized);
        width = resized.getWidth();
        height = resized.getHeight();
        return (oldWidth != width) && (oldHeight != height);
    }

    /**
     * Returns false at the first pixel whose red, green and blue are all strictly between 0 and
     * 255, such as (128,128,128). A pixel such as (255,128,0) still passes because one channel is
     * at an extreme. Alpha is ignored.
     */
    private static boolean isBlackAndWhite(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                int c = image.getPixel(x, y);
                int red = Color.red(c);
                int green = Color.green(c);
                int blue = Color.blue(c);

                if ((red != 0 && green != 0 && blue != 0) &&
                        (red != 255 && green != 255 && blue != 255)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A pixel counts as blank when it is transparent or all three channels are nonzero; any other
     * zero channel counts as ink, so pure red gives 1.
     */
    private byte[] toBinaryArray(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] result = new byte[width * height];
        int index = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                if (Color.alpha(pixel) == 0 || (red != 0 && green != 0 && blue != 0)) {
                    result[index] = 0;
                } else {
                    result[index] = 1;
                }
                index++;
            }
        }

        return result;
    }

    /**
     * Keeps the aspect ratio with the longer side at TARGET_SIZE using integer division: 300 wide
     * by 120 high gives 150 by 60, and a square gives 150 by 150.
     */
    private Bitmap scaleToTarget(Bitmap input) {
        int rawHeight = input.getHeight();
        int rawWidth = input.getWidth();
        int newHeight = TARGET_SIZE;
        int newWidth = TARGET_SIZE;

        if (rawHeight > rawWidth) {
            newWidth = (rawWidth * TARGET_SIZE) / rawHeight;
        } else if (rawHeight < rawWidth) {
            newHeight = (rawHeight * TARGET_SIZE) / rawWidth;
        }

        return Bitmap.createScaledBitmap(input, newWidth, newHeight, true);
    }

    /**
     * Draws any nonzero byte black and zero white, which toBinaryArray reads back as ink and blank
     * respectively.
     */
    Bitmap toBitmap() {
        Bitmap bytemap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = pixels[index];
                if (value == 0) {
                    bytemap.setPixel(x, y, Color.WHITE);
                } else {
                    bytemap.setPixel(x, y, Color.BLACK);
                }
                index++;
            }
        }

        return bytemap;
    }

    public byte[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public SignatureFormatEnum getFormat() {
        return format;
    }

    /**
     * Encodes the grid as a PNG and returns its Base64 text, streaming the compressed bytes
     * straight through the Base64 encoder.
     */
    String toBase64() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Base64.OutputStream base64OutputStream = new Base64.OutputStream(byteArrayOutputStream);

        Bitmap bitmap = null;
        switch (format) {
            case MONO:
                bitmap = toBitmap();
                break;
        }

        if (bitmap != null) {
            // PNG is lossless, so the quality argument of 0 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, base64OutputStream);
        }

        // Closing the Base64 stream writes any characters it still buffers. A
        // ByteArrayOutputStream keeps accepting writes after close, so closing it first loses
        // nothing.
        try {
            byteArrayOutputStream.close();
            base64OutputStream.close();
        } catch (IOException ioe) {
            Timber.w(ioe);
        }

        return byteArrayOutputStream.toString();
    }

}
