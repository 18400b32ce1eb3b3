/*
 * Runs the game loop on its own thread, turns key codes into bits of a shared key mask, reads
 * little-endian values from a packed resource, and builds 8-bit indexed PNG files in memory that
 * it decodes into Images. Resource reads come from resourceBuffer when it is loaded, and otherwise
 * straight from resourceStream. A PNG is started with beginImage, which lays out the headers and
 * one uncompressed deflate block. The palette and pixels are then filled and optionally mirrored,
 * flipped or transposed, and createImage writes the pending checksums. beginIdat instead copies a
 * ready compressed payload. All image state is static, so only one image can be under construction
 * at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas running the main loop, reading packed resources and building
 * indexed-colour PNG images in memory.
 */
public class PngCanvas extends FullCanvas implements Runnable {

    static {
        Runtime.getRuntime();
    }

    /**
     * Set to 1 when hideNotify stops and closes music player 0, so that showNotify knows to reload
     * the track.
     */
    public static int soundStopped = 0;

    public static Thread gameThread;
    /**
     * Volatile because other threads set it; while it is true, run only yields and skips both
     * updates and frame timing.
     */
    public static volatile boolean paused;
    /**
     * Clearing this ends the inner loop in run, which then stops the music and destroys the
     * midlet.
     */
    public static volatile boolean running;
    public static long frameStartTime;
    public static int frameDuration;
    public static int frameElapsed;
    public static boolean frameParity;
    public static int frameCount;
    /**
     * Holds the most recent Graphics passed to paint, for code that draws outside the paint call.
     */
    public static Graphics graphics = null;
    public static InputStream resourceStream;
    /**
     * When non-null, every read takes bytes from here at resourcePos and advances it; when null,
     * reads go to resourceStream.
     */
    public static byte[] resourceBuffer;
    public static int resourcePos;
    /**
     * One-level save slot: a second setResourcePos before restoreResourcePos overwrites the first
     * saved position.
     */
    public static int savedResourcePos;
    /**
     * The whole PNG file is built here, so 93 + 3 * colours + (width + 1) * height bytes must fit
     * in 9216.
     */
    private static byte[] pngBuffer = new byte[9216];
    private static int pngWritePos;
    /**
     * Offset of the first row's filter byte; each row takes imageWidth + 1 bytes from here on.
     */
    private static int pixelDataStart;
    private static int paletteSize;
    private static int imageWidth;
    private static int imageHeight;
    private static int pngLength;
    private static int dataSize;
    /**
     * Tells createImage to recompute the PLTE CRC after palette bytes have changed.
     */
    private static boolean headerDirty;
    /**
     * When true, the IDAT and IEND chunks are already complete, so createImage adds no checksums.
     */
    private static boolean idatWritten;
    private static boolean hasTransparency = true;
    private static final byte[] pngSignature = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10
    };
    // bit depth, colour type, compression, filter, interlace
    private static final byte[] ihdrFields = new byte[]{
            8, 3, 0, 0, 0
    };
    // "IDAT", zlib header and the header byte of a stored deflate block
    private static final byte[] idatPrefix = new byte[]{
            73, 68, 65, 84, 120, -38, 1
    };
    /**
     * A complete 13-byte chunk, CRC included, placed right after PLTE only when transparency is
     * on; its length is dropped from pngLength otherwise.
     */
    private static final byte[] trnsChunk = new byte[]{
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
    };
    /**
     * A complete 12-byte closing chunk, CRC included, always written last.
     */
    private static final byte[] iendChunk = new byte[]{
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    public static int createCount = 0;
    /**
     * Built on the first crc32 call and then reused.
     */
    public static int[] crcTable;

    /**
     * Acts only before RaceScene is initialized and only on screen 70. The stop/close is wrapped
     * so that a missing player still lets the screen change to 10.
     */
    public void hideNotify() {
        if (!RaceScene.initialized) {
            if (CarRacingGame.screenId == 70) {
                try {
                    MusicPlayer.players[0].stop();
                    MusicPlayer.players[0].close();
                    soundStopped = 1;
                } catch (Exception e) {
                }
            }

            if (CarRacingGame.screenId == 70) {
                CarRacingGame.requestScreen(10);
            }

        }
    }

    public void showNotify() {
        if (soundStopped == 1) {
            MusicPlayer.loadTrack();
        }

    }

    /**
     * Each pass handles pending actions first, then (outside debug mode) updates, repaints
     * synchronously and paces the frame. When running turns false, the outer loop shuts the app
     * down and returns, so it never repeats.
     */
    public void run() {
        running = true;
        CarRacingGame.startUp();

        while(true) {
            while(running) {
                if (paused) {
                    Thread.yield();
                } else {
                    CarRacingGame.processPendingAction();
                    if (!ImageBank.debugMode) {
                        frameStartTime = System.currentTimeMillis();
                        CarRacingGame.updateGame();
                        MainMidlet.canvas.repaint();
                        MainMidlet.canvas.serviceRepaints();
                        frameElapsed = (int)(System.currentTimeMillis() - frameStartTime);
                        // Frames last 71 ms: a short one sleeps the rest. frameDuration reads 71
                        // afterwards on either path.
                        if (frameElapsed < 71) {
                            frameDuration = frameElapsed;

                            try {
                                Thread.sleep(71 - frameDuration);
                            } catch (Exception e) {
                            }

                            frameDuration = 71;
                        } else {
                            frameDuration = 71;
                            Thread.yield();
                        }

                        // frameParity alternates every frame, letting callers act on every other
                        // frame.
                        frameParity = !frameParity;
                        ++frameCount;
                    }
                }
            }

            try {
                MusicPlayer.stop(0);
                MainMidlet.midlet.notifyDestroyed();
                MainMidlet.midlet.destroyApp(true);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The screen id is printed to standard output on every repaint.
     */
    public void paint(Graphics g) {
        graphics = g;
        CarRacingGame.paintScreen(g);

        System.out.println(CarRacingGame.screenId);
    }

    // Maps a key code to the game's key bit mask.
    public final int keyToMask(int key) {
        // These three codes return at once, so no game action or digit bit is added for them.
        switch(key) {
            case -7:
                return 4194304;
            case -6:
                return 2097152;
            case -5:
                return 16;
        }

        int mask = 0;
        int action = this.getGameAction(key);
        switch(action) {
            case UP:
                mask = 4;
                break;
            case LEFT:
                mask = 1;
                break;
            case RIGHT:
                mask = 2;
                break;
            case DOWN:
                mask = 8;
                break;
        }

        // Digit and star keys add their own bit, so a digit that is also a game action sets both;
        // KEY_NUM5 shares mask 16 with key -5.
        switch(key) {
            case 0:
                return 0;
            case KEY_STAR:
                mask |= 524288;
                break;
            case KEY_NUM0:
                mask |= 512;
                break;
            case KEY_NUM1:
                mask |= 1024;
                break;
            case KEY_NUM2:
                mask |= 2048;
                break;
            case KEY_NUM3:
                mask |= 4096;
                break;
            case KEY_NUM4:
                mask |= 8192;
                break;
            case KEY_NUM5:
                mask |= 16;
                break;
            case KEY_NUM6:
                mask |= 32768;
                break;
            case KEY_NUM7:
                mask |= 65536;
                break;
            case KEY_NUM8:
                mask |= 131072;
                break;
            case KEY_NUM9:
                mask |= 262144;
        }

        return mask;
    }

    public void keyPressed(int key) {
        int mask = this.keyToMask(key);
        CarRacingGame.keyState |= mask;
    }

    public void keyReleased(int key) {
        int mask = this.keyToMask(key);
        CarRacingGame.keyState &= ~mask;
    }

    public static void seekTableEntry(int index) {
        // Table entries are 16-bit little-endian values at the start of resourceBuffer, counted in
        // 2-byte units. For example, bytes 0x10 0x00 at index 0 give resourcePos 32. This needs
        // resourceBuffer to be loaded.
        resourcePos = 2 * (resourceBuffer[2 * index] & 255 | (resourceBuffer[2 * index + 1] & 255) << 8);
    }

    public static boolean openResource(String path) {
        // On success the buffer is dropped, so the following reads switch to stream mode; on
        // failure the previous buffer is kept.
        resourceStream = MainMidlet.midlet.getClass().getResourceAsStream(path);
        if (resourceStream == null) {
            return false;
        } else {
            resourceBuffer = null;
            System.gc();
            return true;
        }
    }

    public static void closeResource() {
        // Any exception, including a null stream, is swallowed, and in that case the fields keep
        // their old values.
        try {
            resourceStream.close();
            resourceStream = null;
            resourceBuffer = null;
            System.gc();
        } catch (Exception e) {
        }

    }

    public static void loadResource(String path) {
        System.gc();
        // The position resets before reading; readResourceBytes goes through the stream because
        // openResource has cleared the buffer.
        resourcePos = 0;
        resourceBuffer = readResourceBytes(path);
    }

    public static void releaseBuffer() {
        resourceBuffer = null;
        System.gc();
    }

    public static void skipBytes(int n) {
        if (resourceBuffer != null) {
            resourcePos += n;
        } else {
            try {
                // The stream may skip fewer than n bytes, and the shortfall is not checked.
                resourceStream.skip(n);
            } catch (Exception e) {
            }

        }
    }

    public static void setResourcePos(int pos) {
        savedResourcePos = resourcePos;
        resourcePos = pos;
    }

    public static void restoreResourcePos() {
        resourcePos = savedResourcePos;
        savedResourcePos = 0;
    }

    public static int readUByte() {
        if (resourceBuffer != null) {
            return resourceBuffer[resourcePos++] & 255;
        } else {
            try {
                // At end of stream read() gives -1, which the mask turns into 255; -1 is returned
                // only when the read throws.
                return resourceStream.read() & 255;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    public static short readShort() {
        // Sign-extends the unsigned value, so bytes 0xFF 0xFF give -1.
        return (short)readUShort();
    }

    public static int readUShort() {
        if (resourceBuffer != null) {
            // Little-endian: the first byte is the low byte. Buffer reads past the end throw
            // instead of returning -1.
            int val = resourceBuffer[resourcePos] & 255 | (resourceBuffer[resourcePos + 1] & 255) << 8;
            resourcePos += 2;
            return val;
        } else {
            try {
                int b0 = resourceStream.read() & 255;
                int b1 = resourceStream.read() & 255;
                return b1 << 8 | b0;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    public static int readInt() {
        if (resourceBuffer != null) {
            int b0 = resourceBuffer[resourcePos + 0] & 255;
            int b1 = resourceBuffer[resourcePos + 1] & 255;
            int b2 = resourceBuffer[resourcePos + 2] & 255;
            int b3 = resourceBuffer[resourcePos + 3] & 255;
            resourcePos += 4;
            // Little-endian, assembled from four unsigned bytes; in stream mode each byte read at
            // end of stream becomes 255.
            return b0 | b1 << 8 | b2 << 16 | b3 << 24;
        } else {
            try {
                int b0 = resourceStream.read() & 255;
                int b1 = resourceStream.read() & 255;
                int b2 = resourceStream.read() & 255;
                int b3 = resourceStream.read() & 255;
                return b0 | b1 << 8 | b2 << 16 | b3 << 24;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    public static String readString() {
        // The length prefix is one byte, so strings hold at most 255 bytes, which are decoded with
        // the platform default charset.
        int len = readUByte();
        if (len == 0) {
            return "";
        } else {
            byte[] data = new byte[len];
            readFully(data);
            return new String(data);
        }
    }

    public static void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }

    public static void readFully(byte[] buf, int off, int len) {
        if (resourceBuffer != null) {
            // In buffer mode a short buffer throws, while stream mode below stops quietly at end
            // of stream and leaves the rest of buf unchanged.
            System.arraycopy(resourceBuffer, resourcePos, buf, off, len);
            resourcePos += len;
        } else {
            try {
                while(len > 0) {
                    int read = resourceStream.read(buf, off, len);
                    if (read <= 0) {
                        break;
                    }

                    off += read;
                    len -= read;
                }
            } catch (Exception e) {
            }

        }
    }

    // Reads a resource whose first four bytes hold the length of the data that follows.
    public static byte[] readResourceBytes(String path) {
        // The result of openResource is ignored, and closeResource leaves resourceBuffer null.
        openResource(path);
        int len = readInt();
        byte[] data = new byte[len];
        readFully(data, 0, len);
        closeResource();
        return data;
    }

    public static final int adler32(byte[] data, int off, int len) {
        int s1 = 1;
        int s2 = 0;
        int end = off + len;

        // Both sums are reduced modulo 65521 after every byte, so they never overflow; the result
        // is s2 in the high half and s1 in the low half.
        for(int i = off; i < end; ++i) {
            s1 = (s1 + (data[i] & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        return s2 << 16 | s1;
    }

    private static void writeBytes(byte[] data) {
        for(int i = 0; i < data.length; ++i) {
            pngBuffer[pngWritePos++] = data[i];
        }

    }

    private static void writeInt(int val) {
        // Big-endian, as PNG chunk lengths, sizes and CRCs require.
        pngBuffer[pngWritePos + 3] = (byte)(val >>> 0);
        pngBuffer[pngWritePos + 2] = (byte)(val >>> 8);
        pngBuffer[pngWritePos + 1] = (byte)(val >>> 16);
        pngBuffer[pngWritePos + 0] = (byte)(val >>> 24);
        pngWritePos += 4;
    }

    private static void writeShort(int val) {
        // Little-endian, as the LEN and NLEN fields of a stored deflate block require.
        pngBuffer[pngWritePos + 0] = (byte)(val >>> 0);
        pngBuffer[pngWritePos + 1] = (byte)(val >>> 8);
        pngWritePos += 2;
    }

    private static void writeAscii(String s) {
        int len = s.length();

        for(int i = 0; i < len; ++i) {
            pngBuffer[pngWritePos++] = (byte)s.charAt(i);
        }

    }

    // Lays out the PNG headers for an uncompressed indexed image of the given size.
    public static final void beginImage(int width, int height, int numColors, boolean transparent) {
        // Layout: IHDR data at 16-28 with its CRC at 29, the PLTE type at 37, palette bytes from
        // 41, then the PLTE CRC, optional tRNS, IDAT header and pixels. For example, 16x16 with 4
        // colours gives paletteSize 12, dataSize 272 and pngLength 377, or 364 without
        // transparency.
        imageWidth = width;
        imageHeight = height;
        paletteSize = numColors * 3;
        dataSize = (width + 1) * height;
        headerDirty = true;
        idatWritten = false;
        hasTransparency = transparent;
        // 93 covers the signature, IHDR, PLTE framing, tRNS, IDAT framing with the Adler-32 and
        // CRC, and IEND.
        pngLength = 93 + paletteSize + dataSize - (hasTransparency ? 0 : trnsChunk.length);
        pngWritePos = 0;
        writeBytes(pngSignature);
        writeInt(13);
        writeAscii("IHDR");
        writeInt(width);
        writeInt(height);
        writeBytes(ihdrFields);
        // The CRC spans the chunk type and 13 data bytes, from offset 12 to 28.
        writeInt(crc32(pngBuffer, 12, 17));
        writeInt(paletteSize);
        writeAscii("PLTE");
        // Skips the palette and its CRC, which are filled later by finishPalette,
        // setPalette/setPaletteColor and createImage.
        pngWritePos += paletteSize + 4;
        if (hasTransparency) {
            writeBytes(trnsChunk);
        }

        // The 11 bytes are the 2-byte zlib header, the 1-byte block header, LEN/NLEN and the
        // 4-byte Adler-32 around the raw rows.
        writeInt(dataSize + 11);
        writeBytes(idatPrefix);
        writeShort(dataSize);
        // NLEN is the one's complement of LEN; writeShort keeps its low 16 bits.
        writeShort(~dataSize);
        pixelDataStart = pngWritePos;
    }

    public static final void finishPalette() {
        // The palette is read from the resource, which must be positioned at paletteSize bytes of
        // RGB triples.
        readFully(pngBuffer, 41, paletteSize);
        pngWritePos = 41 + paletteSize;
        writeInt(crc32(pngBuffer, 37, paletteSize + 4));
    }

    public static final void setPalette(byte[] src, int srcOff) {
        // Copies no more than the palette holds or the source has left.
        int len = Math.min(paletteSize, src.length - srcOff);
        System.arraycopy(src, srcOff, pngBuffer, 41, len);
        headerDirty = true;
    }

    public static final void setPaletteColor(int index, int rgb) {
        // The low byte goes first (red), so rgb is read as red in bits 0-7, green in 8-15 and blue
        // in 16-23.
        int off = index * 3 + 41;
        pngBuffer[off + 0] = (byte)(rgb >> 0 & 255);
        pngBuffer[off + 1] = (byte)(rgb >> 8 & 255);
        pngBuffer[off + 2] = (byte)(rgb >> 16 & 255);
        headerDirty = true;
    }

    public static final void setRowData(byte[] src, int srcOff, int row) {
        // The extra row term skips one filter byte per earlier row; filter 0 leaves bytes
        // unfiltered.
        int off = pixelDataStart + row * imageWidth + row;
        pngBuffer[off] = 0;
        System.arraycopy(src, srcOff, pngBuffer, off + 1, imageWidth);
    }

    public static final void loadRow(int row) {
        int off = pixelDataStart + row * imageWidth + row;
        pngBuffer[off] = 0;
        readFully(pngBuffer, off + 1, imageWidth);
    }

    // Reads a ready compressed IDAT payload (with its CRC) from the resource.
    public static final void beginIdat(int compressedLength) {
        idatWritten = true;
        // Recomputes the IDAT start from the palette and tRNS sizes, overwriting the stored-block
        // header. The resource must supply compressedLength payload bytes followed by the 4-byte
        // CRC.
        pngWritePos = 41 + paletteSize + 4 + (hasTransparency ? trnsChunk.length : 0);
        writeInt(compressedLength);
        writeAscii("IDAT");
        readFully(pngBuffer, pngWritePos, compressedLength + 4);
        pngWritePos += compressedLength + 4;
        writeBytes(iendChunk);
        pngLength = pngWritePos;
    }

    public static final void mirrorRows() {
        // Reverses bytes 1 to imageWidth of each row and leaves the filter byte at 0 in place.
        int rowOff = pixelDataStart;

        for(int y = 0; y < imageHeight; rowOff += imageWidth + 1) {
            int left = 1;
            int right = imageWidth;

            while(left < right) {
                byte tmp = pngBuffer[rowOff + left];
                pngBuffer[rowOff + left] = pngBuffer[rowOff + right];
                pngBuffer[rowOff + right] = tmp;
                ++left;
                --right;
            }

            ++y;
        }

    }

    public static final void flipRows() {
        int rowLen = imageWidth + 1;
        int top = pixelDataStart;
        int bot = pixelDataStart + rowLen * imageHeight;

        // Swaps the top and bottom rows, moving inward until they meet, so the middle row of an
        // odd height stays put.
        while(top < bot - rowLen) {
            bot -= rowLen;

            for(int i = 1; i < rowLen; ++i) {
                byte tmp = pngBuffer[top + i];
                pngBuffer[top + i] = pngBuffer[bot + i];
                pngBuffer[bot + i] = tmp;
            }

            top += rowLen;
        }

    }

    // Swaps rows and columns of the pixel data and rewrites the affected headers.
    public static final void transposePixels() {
        // Source row r, column c lands in new row c, column r: dst starts at r + 1 (past the
        // filter byte) and steps one new row at a time. For example, 3x2 becomes 2x3, and dataSize
        // goes from 8 to 9.
        int newWidth = imageHeight;
        int newHeight = imageWidth;
        dataSize = newWidth * newHeight + newHeight;
        // The new array's zeros serve as the filter bytes of the transposed rows.
        byte[] tmp = new byte[dataSize];
        int src = pixelDataStart;
        int row = imageHeight;

        while(row-- > 0) {
            // skip the row's filter byte
            ++src;
            int dst = newWidth - row;
            int col = newHeight;

            while(col-- > 0) {
                tmp[dst] = pngBuffer[src];
                ++src;
                dst += newWidth + 1;
            }
        }

        System.arraycopy(tmp, 0, pngBuffer, pixelDataStart, dataSize);
        // Steps back over LEN/NLEN, the prefix and the length field to rewrite the IDAT header for
        // the new size.
        pngWritePos = pixelDataStart - 4 - idatPrefix.length - 4;
        writeInt(dataSize + 11);
        writeBytes(idatPrefix);
        writeShort(dataSize);
        writeShort(~dataSize);
        pngWritePos = 16;
        writeInt(newWidth);
        writeInt(newHeight);
        writeBytes(ihdrFields);
        writeInt(crc32(pngBuffer, 12, 17));
        imageWidth = newWidth;
        imageHeight = newHeight;
        pngLength = 93 + paletteSize + dataSize - (hasTransparency ? 0 : trnsChunk.length);
        System.gc();
    }

    public static void setPixel(int x, int y, byte colorIndex) {
        // Out-of-range points are ignored, which lets drawLine run past the edges.
        boolean inBounds = x >= 0 && x < imageWidth && y >= 0 && y < imageHeight;
        if (inBounds) {
            pngBuffer[pixelDataStart + imageWidth * y + y + x + 1] = colorIndex;
        }

    }

    public static void fillAll(int colorIndex) {
        fillRect(0, 0, imageWidth, imageHeight, colorIndex);
    }

    /**
     * Unlike setPixel, this does not clip, so the rectangle must lie inside the image. Each
     * covered row also has its filter byte reset to 0.
     */
    public static void fillRect(int x0, int y0, int w, int h, int colorIndex) {
        byte ci = (byte)colorIndex;
        int h2 = h;

        while(h2-- > 0) {
            int pos = pixelDataStart + y0 * imageWidth + y0 + x0;
            ++y0;
            // pos - x0 is the row's filter byte.
            pngBuffer[pos++ - x0] = 0;

            for(int w2 = w; w2-- > 0; pngBuffer[pos++] = ci) {
            }
        }

    }

    public static void drawLine(int ax, int ay, int bx, int by, int colorIndex) {
        int dx = bx - ax;
        int dy = by - ay;
        byte ci = (byte)colorIndex;
        int tmp;
        if (dx == 0) {
            if (dy == 0) {
                setPixel(ax, ay, ci);
                return;
            }

            if (ay > by) {
                tmp = ay;
                ay = by;
                by = tmp;
            }

            // Vertical and horizontal runs stop one short of the end point, while sloped lines
            // include both ends.
            for(tmp = ay; tmp < by; ++tmp) {
                setPixel(ax, tmp, ci);
            }

        } else if (dy == 0) {
            if (ax > bx) {
                tmp = ax;
                ax = bx;
                bx = tmp;
            }

            for(tmp = ax; tmp < bx; ++tmp) {
                setPixel(tmp, ay, ci);
            }

        } else {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0) {
                    tmp = ax;
                    ax = bx;
                    bx = tmp;
                    tmp = ay;
                    ay = by;
                    by = tmp;
                    dx = -dx;
                }

                // 8.8 fixed-point step
                int slope = (by - ay << 8) / dx;

                for(int cur = ay << 8; ax <= bx; ++ax) {
                    setPixel(ax, cur >> 8, ci);
                    cur += slope;
                }
            } else {
                if (dy < 0) {
                    tmp = ax;
                    ax = bx;
                    bx = tmp;
                    tmp = ay;
                    ay = by;
                    by = tmp;
                    dy = -dy;
                }

                // The steep case steps y and advances x by the same fixed-point rule.
                int slope = (bx - ax << 8) / dy;

                for(int cur = ax << 8; ay <= by; ++ay) {
                    setPixel(cur >> 8, ay, ci);
                    cur += slope;
                }
            }

        }
    }

    // Completes checksums as needed and decodes the buffer into an Image.
    public static final Image createImage() {
        ++createCount;
        Image result;
        if (headerDirty) {
            // Rewrites the PLTE CRC over the type and palette bytes.
            pngWritePos = 41 + paletteSize;
            writeInt(crc32(pngBuffer, 37, paletteSize + 4));
        }

        if (!idatWritten) {
            // For the stored block, the Adler-32 goes right after the rows, followed by a CRC that
            // covers the IDAT type through the Adler-32 (dataSize + 15 bytes).
            pngWritePos = pixelDataStart + dataSize;
            writeInt(adler32(pngBuffer, pixelDataStart, dataSize));
            writeInt(crc32(pngBuffer, pixelDataStart - 11, 15 + dataSize));
            writeBytes(iendChunk);
        }

        try {
            result = Image.createImage(pngBuffer, 0, pngLength);
        } catch (IllegalArgumentException e) {
            // If decoding fails, a blank image of the same size is returned instead of an
            // exception.
            result = Image.createImage(imageWidth, imageHeight);
        }

        return result;
    }

    private static final int crcTableEntry(int n) {
        int c = n & 255;

        for(int i = 8; i-- > 0; ) {
            // Shifts right through 8 bits using the reflected CRC-32 polynomial that PNG uses.
            c = (c & 1) != 0 ? c >>> 1 ^ -306674912 : c >>> 1;
        }

        return c;
    }

    public static final int crc32(byte[] buf, int off, int len) {
        int crc = -1;
        int end;
        if (crcTable == null) {
            crcTable = new int[256];

            for(end = 256; end-- > 0; crcTable[end] = crcTableEntry(end)) {
            }
        }

        end = off + len;

        int b;
        // Table-driven CRC-32 that starts from all ones and is complemented at the end, as PNG
        // chunks require.
        for(int i = off; i < end; crc = crcTable[b ^ crc & 255] ^ crc >>> 8) {
            b = buf[i] & 255;
            ++i;
        }

        return ~crc;
    }
}
