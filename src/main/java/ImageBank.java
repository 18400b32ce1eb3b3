/*
 * Holds decoded images in a fixed pool of 64 reusable banks. Each bank carries either one image or
 * an array of animation frames, plus track backgrounds loaded on demand. Static factories claim a
 * bank through allocateSlot, then fill it by seeking PngCanvas to a table entry and decoding
 * header, palette and rows, or by loading a resource file; release returns the bank to the pool. A
 * shared palette set by beginSharedPalette applies to every decode until endSharedPalette. Between
 * beginProgress and endProgress, each finished decode can call tickProgress, which advances a
 * counter and forces a repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
    /**
     * Pool length, and also the bound that totalPixels walks; the pool is built on the first
     * allocateSlot call and never resized.
     */
    private static final int POOL_SIZE = 64;
    private static ImageBank[] pool;

    /**
     * Set for single-image banks; drawImageAt, drawCentered and getGraphics need it to be
     * non-null.
     */
    public Image image;

    /**
     * Set for frame banks; the frame accessors and draw methods index it directly, so a frame
     * index outside 0..length-1 throws.
     */
    public Image[] frames;

    /**
     * Backgrounds for drawBackground, loaded on demand; at most one of the four stays referenced
     * at a time, and release does not clear them.
     */
    public Image towerImage;
    
    public Image cityImage;
    public Image forestImage;
    public Image falaoImage;

    public final int frameWidth(int frame) { return frames[frame].getWidth(); }

    public final int frameHeight(int frame) { return frames[frame].getHeight(); }

    public final int getImageWidth() { return image.getWidth(); }

    public final int getImageHeight() { return image.getHeight(); }

    public final int getFrameCount() { return frames.length; }

    /**
     * Pool ownership flag: set by allocateSlot and cleared only by release.
     */
    private boolean inUse;

    /**
     * Sums width times height over the image and every non-null frame, then doubles the total; a
     * 10x20 image with two 8x8 frames gives (200+64+64)<<1 = 656. An empty bank gives 0.
     */
    private int estimateMemory()
    {
        int total = 0;

        if (image != null) {
            total += image.getWidth() * image.getHeight();
        }

        if (frames != null) {
            for (int frameSlot = 0; frameSlot < frames.length; ++frameSlot) {
                Image frame = frames[frameSlot];
                if (frame != null) {
                    total += frame.getWidth() * frame.getHeight();
                }
            }
        }

        return total << 1; 
    }

    public final boolean isFree()
    {
        return !inUse;
    }

    /**
     * Hands the bank back to the pool and drops its image and frame references, nulling each frame
     * slot before the array itself. Callers must stop using the bank afterward, since allocateSlot
     * may give it to another owner.
     */
    public final void release()
    {
        inUse = false;

        image = null;

        if (frames == null) {
            return;
        }
        for (int frameSlot = 0; frameSlot < frames.length; frameSlot++) {
            frames[frameSlot] = null;
        }
        frames = null;
    }

    /**
     * Only a bank from createBlank holds a mutable image; in MIDP, getGraphics on an immutable
     * image throws IllegalStateException.
     */
    public final Graphics getGraphics()
    {
        return image.getGraphics();
    }

    /**
     * Draws the background for CarRacingGame.trackPage 1 to 4 at x,y. It loads that page's PNG the
     * first time and nulls the other three, so only one stays referenced; any other page draws
     * nothing. The clip is set to 0,0,250,220 before the checks and is not restored, so later
     * drawing on this Graphics stays clipped. A failed load is printed and nothing is drawn.
     */
    public final void drawBackground(Graphics graphics,int x, int y){
    	try {
			graphics.setClip(0,0,250,220);
			if(CarRacingGame.trackPage==1){
				if(cityImage==null){
					cityImage = Image.createImage("/city1.png");
				}
				forestImage=null;
				towerImage=null;
				falaoImage=null;
				graphics.drawImage(cityImage,x,y,Graphics.TOP|Graphics.LEFT);
			}
			if(CarRacingGame.trackPage==2){
				if(forestImage==null){
					forestImage = Image.createImage("/forest.png");
				}
				cityImage = null;
				towerImage = null;
				falaoImage = null;
				graphics.drawImage(forestImage,x,y,Graphics.TOP|Graphics.LEFT);
			}
			if(CarRacingGame.trackPage==4){
				if(towerImage==null){
					towerImage = Image.createImage("/goldfonttower.png");
				}
				cityImage = null;
				forestImage = null;
				falaoImage = null;
				graphics.drawImage(towerImage,x,y,Graphics.TOP|Graphics.LEFT);
			}
			if(CarRacingGame.trackPage==3){
				if(falaoImage==null){
					falaoImage = Image.createImage("/falao.png");
				}
				cityImage = null;
				forestImage = null;
				towerImage = null;
				graphics.drawImage(falaoImage,x,y,Graphics.TOP|Graphics.LEFT);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }

    public final void drawImageAt(
        Graphics graphics,
        int x,
        int y
    )
    {
        graphics.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public final void drawFrameAt(
        Graphics g, int frame,
        int x, int y
    )
    {
        g.drawImage(frames[frame], x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Centers the single image on 88,104; because the shift rounds the halves down, a 31x20 image
     * gets its top-left at 88-15=73, 104-10=94.
     */
    public final void drawCentered(Graphics g)
    {
        drawCenteredAt(g, 88, 104);
    }

    private void drawCenteredAt(
        Graphics g,
        int x, int y
    )
    {
        g.drawImage(
            image,
            x - (image.getWidth() >> 1), y - (image.getHeight() >> 1),
            Graphics.TOP|Graphics.LEFT
        );
    }

    public final void drawFrameCentered(
        Graphics g, int frame,
        int x, int y
    )
    {
        Image img = frames[frame];

        g.drawImage(
            img,
            x - (img.getWidth() >> 1), y - (img.getHeight() >> 1),
            Graphics.TOP|Graphics.LEFT
        );
    }
    
    // Draws a bottom-anchored frame, only for the frame ranges that belong to the current page
    public final void drawFrameOnGround(
    	Graphics g, 
    	int frame,
    	int x, int y
    )
    {
    	// This is read before the page checks, so frame must be a valid index even when nothing
    	// gets drawn.
    	Image imageOnGround = frames[frame];
    	
    	// Frames 0 to 15 appear only on pages 1 and 2, and frames 16 to 20 and 28 to 32 only on
    	// pages 3 and 4. Frame 18 on page 1, or 21 to 27 on any page, draws nothing. Drawn frames
    	// are centered on x with their bottom edge at y.
    	if(frame<=15&&(CarRacingGame.currentPageId==1||CarRacingGame.currentPageId==2)){
	    	g.drawImage(
	                imageOnGround,
	                x - (imageOnGround.getWidth() >> 1), y - (imageOnGround.getHeight()),
	                Graphics.TOP|Graphics.LEFT
	           );
    	}
    	else if(((frame>=16&&frame<=20)||(frame>=28&&frame<=32))&&(CarRacingGame.currentPageId==3||CarRacingGame.currentPageId==4)){
	    	g.drawImage(
	                imageOnGround,
	                x - (imageOnGround.getWidth() >> 1), y - (imageOnGround.getHeight()),
	                Graphics.TOP|Graphics.LEFT
	           );
    	}
    }
    
    /**
     * Draws the frame centered on x with its bottom edge on y, with no page check; a 20x30 frame
     * at 50,100 lands at 40,70.
     */
    public final void drawFrameBottom(
    	Graphics g, int frame,
        int x, int y
    )
    {
        Image img = frames[frame];

        g.drawImage(
            img,
            x - (img.getWidth() >> 1), y - (img.getHeight()),
            Graphics.TOP|Graphics.LEFT
        );
    }

    /**
     * -1 means each image uses its own palette; the decoders use a shared palette only while this
     * is above zero.
     */
    private static int paletteOffset = -1;

    /**
     * Seeks to the table entry at offset and records the reader position there as the shared
     * palette start. Call this before the loads that share the palette and endSharedPalette after
     * them. A recorded position of 0 would count as no shared palette.
     */
    public static final void beginSharedPalette(int offset)
    {
        PngCanvas.seekTableEntry(offset);
        paletteOffset = PngCanvas.resourcePos;
    }

    public static final void endSharedPalette()
    {
        paletteOffset = -1;
    }

    /**
     * Claims a bank with count empty frame slots, which setFrame fills one by one; no progress
     * tick happens here.
     */
    public static final ImageBank createFrames(int count)
    {
        ImageBank bank = allocateSlot();

        bank.frames = new Image[count];

        return bank;
    }

    /**
     * Wraps whatever image PngCanvas builds from its current state, so the pixel data must already
     * be prepared.
     */
    public static final ImageBank createFromBuffer()
    {
        ImageBank bank = allocateSlot();

        bank.image = PngCanvas.createImage();
        tickProgress();
        return bank;
    }

    public static final ImageBank createBlank(int w, int h)
    {
        ImageBank bank = allocateSlot();

        bank.image = Image.createImage(w, h);
        tickProgress();
        return bank;
    }

    /**
     * Loads a PNG by resource path. On failure the claimed bank is released again and null is
     * returned, so the pool does not lose a slot.
     */
    public static final ImageBank loadFromResource(String resource)
    {
        ImageBank bank = allocateSlot();

        try {
            bank.image = Image.createImage(resource);
        } catch (Exception e) {
            bank.release();
            return null;
        }

        tickProgress();
        return bank;
    }

    public static final ImageBank loadSheet(
        int offset,
        int xFrames,
        int yFrames,
        int transform
    )
    {
        PngCanvas.seekTableEntry(offset);
        return loadFrameGrid(xFrames, yFrames, transform);
    }

    /**
     * Decodes one image at the table entry. decodeImage ticks progress itself except on the stream
     * path, and returns null for a stream entry with a nonzero transform.
     */
    public static final ImageBank loadSingle(int offset, int transform)
    {
        ImageBank bank = allocateSlot();

        PngCanvas.seekTableEntry(offset);

        bank.image = decodeImage(transform);

        return bank;
    }

    /**
     * Fills one slot of a bank made by createFrames; the same transform and shared-palette rules
     * as loadSingle apply.
     */
    public static final void setFrame(
        ImageBank bank,
        int frame,
        int offset,
        int transform
    ) {
        PngCanvas.seekTableEntry(offset);

        bank.frames[frame] = decodeImage(transform);
    }

    /**
     * Frame slots are filled row by row across the grid; with 3 columns, cell x=1, y=2 lands in
     * slot 7.
     */
    private static final ImageBank loadFrameGrid(
        int xFrames,
        int yFrames,
        int transform
    )
    {
        ImageBank bank = allocateSlot();
        bank.frames = new Image[xFrames*yFrames];

        decodeFrames(bank, 0, xFrames, yFrames, transform);

        return bank;
    }

    private static final void decodeFrames(
        ImageBank bank,
        int frame,
        int xFrames,
        int yFrames,
        int transform
    )
    {
        // The header is four unsigned shorts: width, height, bitDepth, flags. When flags bit 0 is
        // set the method returns at once and every frame slot stays null.
        int width = PngCanvas.readUShort();
        int height = PngCanvas.readUShort();
        int bitDepth = PngCanvas.readUShort();
        int flags = PngCanvas.readUShort();
        if ((flags & 1) == 1) {
            return;
        }
        
        // Integer division drops leftover pixels; a 100x40 sheet cut 4x2 gives 25x20 frames.
        int frameWidth = width / xFrames;
        int frameHeight = height / yFrames;
        PngCanvas.beginImage(frameWidth, frameHeight, bitDepth, (flags & 2) == 0);

        int sliceHeight;

        // A positive paletteOffset means the palette stored at that offset in resourceBuffer is
        // used. The image's own bitDepth*3 bytes are then skipped so the reader stays aligned.
        if (paletteOffset > 0) {
            PngCanvas.setPalette(PngCanvas.resourceBuffer, paletteOffset);
            PngCanvas.skipBytes(bitDepth * 3);
        } else {
            PngCanvas.finishPalette();
        }

        byte[] rows;
        int pos;

        // Rows come straight from the loaded resource buffer when there is one. Otherwise
        // width*height bytes, one per sheet pixel, are read into a temporary array.
        if (PngCanvas.resourceBuffer != null) {
            rows = PngCanvas.resourceBuffer;
            pos = PngCanvas.resourcePos;
        } else {
            pos = 0;
            rows = new byte[width * height];

            PngCanvas.readFully(rows);
        }

        int basePos = pos;
        for (int y = 0; y < yFrames; y++) {
            for (int x = 0; x < xFrames; x++) {
                // copy the rows of one frame out of the whole sheet
                pos =
                    (
                        basePos +
                        (y * frameHeight) * width +
                        (x * frameWidth)
                    );
                // Rows of a frame lie width apart; with width 100, frameHeight 20 and frameWidth
                // 25, frame x=1, y=1 starts at basePos+2000+25. The post-decrement makes the
                // target row index run from 0 to frameHeight-1.
                sliceHeight = frameHeight;
                while (sliceHeight-- > 0) {
                    PngCanvas.setRowData(rows, pos, frameHeight - sliceHeight - 1);
                    pos += width;
                }

                // Grid frames support only mirror and flip; unlike decodeImage, this path has no
                // transpose.
                if ((transform & 0x2000) != 0) {
                    PngCanvas.mirrorRows();
                }

                if ((transform & 0x4000) != 0) {
                    PngCanvas.flipRows();
                }

                bank.frames[frame++] = PngCanvas.createImage();
                tickProgress();
            }
        }

        // Collects only when a temporary row array was allocated.
        if (rows != PngCanvas.resourceBuffer) {
            System.gc();
        }
    }

    private static final Image decodeImage(int transform)
    {
        final int width = PngCanvas.readUShort();
        final int height = PngCanvas.readUShort();
        final int bitDepth = PngCanvas.readUShort();
        final int flags = PngCanvas.readUShort();

        // Flags bit 0 marks a stream entry. Its data goes to beginIdat with the following int
        // instead of being loaded row by row, and it cannot be transformed, so a nonzero transform
        // gives null.
        final boolean isStream = (flags & 1) == 1;
        if (isStream && transform != 0) {
            return null;
        }

        PngCanvas.beginImage(width, height, bitDepth, (flags & 2) == 0);

        if (paletteOffset > 0) {
            PngCanvas.setPalette(PngCanvas.resourceBuffer, paletteOffset);
            PngCanvas.skipBytes(bitDepth * 3);
        } else {
            PngCanvas.finishPalette();
        }

        if (isStream) {
            PngCanvas.beginIdat(PngCanvas.readInt());

            // This path returns without calling tickProgress.
            return PngCanvas.createImage();
        }

        for (int row = 0; row < height; row++) {
            PngCanvas.loadRow(row);
        }

        // Transforms run in a fixed order: transpose when the low nine bits equal 90, then mirror
        // on bit 0x2000, then flip on bit 0x4000.
        if ((transform & 0x1FF) == 90) {
            PngCanvas.transposePixels();
        }

        if ((transform & 0x2000) != 0) {
            PngCanvas.mirrorRows();
        }

        if ((transform & 0x4000) != 0) {
            PngCanvas.flipRows();
        }

        tickProgress();
        return PngCanvas.createImage();
    }

    public static boolean progressActive = false;
    public static boolean debugMode = false;
    private static int progressTotal;
    private static int progressDone;

    /**
     * Starts counting toward max; tickProgress does nothing until this has been called.
     */
    public static final void beginProgress(int max)
    {
        progressActive = true;
        progressTotal = max;
        progressDone = 0;
    }

    /**
     * Stops updates and reports completion by setting the done count equal to the total.
     */
    public static final void endProgress()
    {
        progressActive = false;
        progressDone = progressTotal;
    }

    /**
     * While progress is active, this counts one step (capped at the total) and runs a game update.
     * It then repaints synchronously through serviceRepaints, so the screen changes during a long
     * load rather than after it. Called by the decoders and by Sprite.loadSprites.
     */
    public static final void tickProgress()
    {
        if (!progressActive) {
            return;
        }

        progressDone = Math.min(progressTotal, progressDone + 1);

        CarRacingGame.updateGame();

        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
    }

    private static int pixelBudget = 0;

    public static final void setPixelBudget(int budget)
    {
        pixelBudget = budget;
    }

    public static final void resetPixelBudget()
    {
        pixelBudget = 0;
    }

    /**
     * Sums estimateMemory over all 64 banks, free ones included; the pool must already exist.
     */
    private static int totalPixels()
    {
        int total = 0;

        for (int i = 0; i < POOL_SIZE; i++) {
            total += pool[i].estimateMemory();
        }

        return total;
    }

    /**
     * Runs System.gc only once the pool has been created.
     */
    public static final void collectGarbage()
    {
        if (pool == null) {
            return;
        }

        System.gc();
    }

    // hands out the first free bank of the fixed pool, or null when all are in use
    private static final ImageBank allocateSlot()
    {
        // The first call builds all 64 banks and claims slot 0 directly.
        if (pool == null) {
            pool = new ImageBank[POOL_SIZE];
            for (int i = POOL_SIZE; --i >= 0; ) {
                pool[i] = new ImageBank();
            }

            pool[0].inUse = true;
            return pool[0];
        }

        totalPixels();

        // Scans from slot 0, so the lowest free bank is reused. Its image and frames are cleared,
        // but the background image fields keep whatever they held.
        for (int i = 0; i < POOL_SIZE; i++) {
            ImageBank bank = pool[i];

            if (!bank.inUse) {
                bank.image = null;
                bank.frames = null;

                bank.inUse = true;
                return bank;
            }
        }

        return null;
    }
}
