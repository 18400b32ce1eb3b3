import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public static int[] valueTable = new int[90];

    private int kind;

    public int slot;

    public int x;
    public int side;

    public int anchorX;
    public int hitWidth;

    public int visible;

    public int altY;

    public static String[] nameTable;
    public static String[] altNameTable;

    public static String[] stringTable;
    public static int offsetX;

    public final void draw(Graphics bd, int trackId){
    	// Kinds 1 and 3 both draw a button frame. Any other kind draws nothing.
    	switch (kind) {
        case 1:
            drawSprite(bd, trackId);
            return;

        case 2:
            drawBar(bd, trackId);
            return;

        case 3:
        	drawSprite(bd, trackId);
            return;
    }
    }
    
    /**
     * Reads a per-mille value and scales it to a 176-wide layout: 500 gives 88. Callers that
     * discard the result still need the call, because it advances the reader.
     */
    private static final int getLayoutWidth() {
        return ((176 * PngCanvas.readShort()) / 1000);
    }

    /**
     * Same scaling for a 208-high layout: 500 gives 104.
     */
    private static final int getLayoutHeight() {
        return ((208 * PngCanvas.readShort()) / 1000);
    }

    private static final int getFullWidth() {
        return ((176 * PngCanvas.readShort()) / 1000);
    }

    private static final int getFullHeight() {
        return ((208 * PngCanvas.readShort()) / 1000);
    }

    private static final String readName() {
        return Sprite.stringTable[PngCanvas.readUShort()];
    }

    private static final String[] readNameTable() {
        // The table start is stored in 2-byte units, so base 40 means byte 80.
        int base = PngCanvas.readUShort();
        PngCanvas.setResourcePos(base * 2);

        String[] names = new String[PngCanvas.readUShort()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Sprite.readName();
        }

        PngCanvas.restoreResourcePos();

        return names;
    }

    /**
     * Must run before loadSprites, because every name is an index into stringTable. The first int
     * is skipped and the second is the count.
     */
    public static final void loadStrings(String resource)
    {
        PngCanvas.openResource(resource);
        PngCanvas.readInt();

        stringTable = new String[PngCanvas.readInt()];
        for (int i = 0; i < stringTable.length; i++) {
            stringTable[i] = PngCanvas.readString();
        }
        PngCanvas.closeResource();
    }

    public static final Sprite[][] loadSprites(String autoBurgTool, boolean bitDigit)
    {
        Sprite[][] burghers = null;
        Sprite burg = null;

        int kind;

        PngCanvas.loadResource(autoBurgTool);
        Sprite.nameTable = Sprite.readNameTable();
        Sprite.altNameTable = Sprite.readNameTable();
        // The third table is read only to move past it.
        Sprite.readNameTable();

        burghers = new Sprite[PngCanvas.readUShort()][];

        for (int d  = 0; d  < burghers.length; d++) {
            int gauge = PngCanvas.readUShort();

            burghers[d ] = new Sprite[gauge];

            for (int i = 0; i < gauge; i++) {
                burg = new Sprite();
                // Kinds are stored negated: a stored 0xFFFF reads back as kind 1, and 0xFFFE as
                // kind 2.
                burg.kind = -(short)PngCanvas.readUShort();

                switch (burg.kind) {
                    case 1:
                        Sprite.readName();

                        getLayoutWidth();
                        burg.x = getLayoutHeight();

                        burg.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        burg.visible = PngCanvas.readShort();

                        break;

                    case 2:
                        Sprite.readName();

                        getLayoutWidth();
                        burg.x = getLayoutHeight();

                        burg.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        getLayoutWidth();
                        burg.altY = getLayoutHeight();

                        Sprite.readNameTable();
                        kind = PngCanvas.readShort();
                        PngCanvas.readShort();

                        burg.slot = (short)PngCanvas.readShort();

                        burg.anchorX = getLayoutWidth();
                        getLayoutWidth();

                        burg.hitWidth = (short)PngCanvas.readShort();

                        burg.visible = PngCanvas.readShort();

                        // Only kind 2 records into valueTable, and only when bitDigit is set.
                        if (bitDigit) {
                            burg.recordValue(kind);
                        }

                        break;

                    case 3:
                        Sprite.readName();

                        getLayoutWidth();
                        burg.x = getLayoutHeight();

                        burg.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        getLayoutWidth();
                        getLayoutHeight();

                        getFullWidth();
                        getFullHeight();

                        Sprite.readName();
                        Sprite.readNameTable();

                        PngCanvas.readShort();
                        PngCanvas.readShort();

                        burg.visible = PngCanvas.readShort();

                        break;

                    // An unknown kind ends loading at once. The current entry, later entries and
                    // later groups stay null.
                    default:
                        PngCanvas.releaseBuffer();
                        return burghers;
                }

                burghers[d ][i] = burg;
            }

            ImageBank.tickProgress();
        }

        PngCanvas.releaseBuffer();

        return burghers;
    }

    private void drawSprite(Graphics pro,int imgId){
    	// Draws only when visible is 1, and trackId is used as the frame index.
    	if (visible == 1) {
    		int centerX = CarRacingGame.buttonSprite.frameWidth(0) >> 1;
    		
			// Side 8 places the button on the right. With a half width of 12 it sits at 147,
			// otherwise at 29, both plus offsetX. Screen 7 moves it 70 further right.
			int lft = offsetX + (
					side == 8 ? 
				    (159 - centerX):
				    (17 + centerX));

			if(CarRacingGame.screenId==7){
				CarRacingGame.buttonSprite.drawFrameCentered(pro, imgId, lft+70, 187);
			}
			else{
				CarRacingGame.buttonSprite.drawFrameCentered(pro, imgId, lft, 187);
			}
		}

        return;
    }

    private void recordValue(int kind) {
        // slot must be below 90. Negative slots are skipped.
        if (slot >= 0) {
            valueTable[slot] = kind;
        }
    }

    private void drawBar(Graphics pro,int imgId){
    	int W_DESC_WIDTH=128;
    	int W_DESC_HEIGHT=14;
    	int W_LINE_WIDTH=1;
    	int w=0; 
    	int x=0;
    	
    	pro.setColor(0x000000);
    	
    	// For imgId 1, a 128x14 black box is drawn at anchorX,altY, then a 126x12 orange bar at
    	// offsetX+24, one pixel above x. Other values draw a black box with a red bar inset by one
    	// pixel.
    	if(imgId==1){
            w = anchorX;
            x = altY;
            if (visible != 1) {
                return;
            }
            int boostX = offsetX + w;
    		pro.fillRect(boostX, x, W_DESC_WIDTH, W_DESC_HEIGHT);
    		
    		pro.setColor(0xFFB000);
    		pro.fillRect(offsetX + 24, this.x - W_LINE_WIDTH, W_DESC_WIDTH - 2 * W_LINE_WIDTH, W_DESC_HEIGHT - 2 * W_LINE_WIDTH);
    	}
    	else{
            if (visible != 1) {
                return;
            }
            int lifeX = offsetX + 24 - W_LINE_WIDTH;
            int lifeY = this.x - W_LINE_WIDTH-1;
    		pro.fillRect(lifeX, lifeY, W_DESC_WIDTH, W_DESC_HEIGHT);
    		
    		pro.setColor(0xFF0000);
    		pro.fillRect(lifeX + W_LINE_WIDTH , lifeY + W_LINE_WIDTH , W_DESC_WIDTH - 2 * W_LINE_WIDTH , W_DESC_HEIGHT - 2 * W_LINE_WIDTH );
    	}
    	
        return;
    }

}
