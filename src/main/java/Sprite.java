/*
 * Reads layout records from a binary resource through PngCanvas and draws them as buttons or bars.
 * loadStrings must run first, because names are looked up in stringTable by index. loadSprites
 * reads three name tables, then groups of records whose kind selects the field layout; layout
 * values are scaled by 176 or 208 over 1000. Kind 1 and 3 records draw a frame of the shared
 * button sprite, kind 2 draws a bar, and offsetX shifts all of them horizontally.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public static int[] valueTable = new int[90];

    /**
     * Record type, read negated from the stream; only 1, 2 and 3 are known, and draw does nothing
     * for any other value.
     */
    private int kind;

    public int slot;

    public int y;
    public int side;

    public int anchorX;
    public int hitWidth;

    public int visible;

    public int altY;

    public static String[] nameTable;
    public static String[] altNameTable;

    public static String[] stringTable;
    /**
     * Horizontal shift added to every drawn button and bar, shared by all sprites.
     */
    public static int offsetX;

    public final void draw(Graphics graphics, int frame){
    	switch (kind) {
        case 1:
            drawSprite(graphics, frame);
            return;

        case 2:
            drawBar(graphics, frame);
            return;

        case 3:
        	drawSprite(graphics, frame);
            return;
    }
    }
    
    /**
     * Scales a stored value by 176/1000 with integer division; 500 becomes 88000/1000 = 88, and 3
     * becomes 0.
     */
    private static final int getLayoutWidth() {
        return ((176 * PngCanvas.readShort()) / 1000);
    }

    /**
     * Scales by 208/1000; 500 becomes 104.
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

    /**
     * The first ushort is a position in two-byte units. setResourcePos moves there, a count and
     * that many stringTable indices are read, and restoreResourcePos is called afterward.
     */
    private static final String[] readNameTable() {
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
     * Skips a leading int, then reads a count and that many strings into stringTable.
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

    /**
     * Every field is read even when discarded, because records are packed and the reader must stay
     * aligned. An unknown kind releases the buffer and returns at once, leaving that record and
     * all later slots null. Progress ticks once per group.
     */
    public static final Sprite[][] loadSprites(String resource, boolean recordValues)
    {
        Sprite[][] groups = null;
        Sprite item = null;

        int value;

        PngCanvas.loadResource(resource);
        Sprite.nameTable = Sprite.readNameTable();
        Sprite.altNameTable = Sprite.readNameTable();
        Sprite.readNameTable();

        groups = new Sprite[PngCanvas.readUShort()][];

        for (int group = 0; group < groups.length; group++) {
            int count = PngCanvas.readUShort();

            groups[group] = new Sprite[count];

            for (int i = 0; i < count; i++) {
                item = new Sprite();
                // The ushort is cast to short and negated, so a stored 0xFFFF becomes -1 and then
                // kind 1.
                item.kind = -(short)PngCanvas.readUShort();

                switch (item.kind) {
                    case 1:
                        Sprite.readName();

                        getLayoutWidth();
                        item.y = getLayoutHeight();

                        item.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        item.visible = PngCanvas.readShort();

                        break;

                    case 2:
                        Sprite.readName();

                        getLayoutWidth();
                        item.y = getLayoutHeight();

                        item.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        getLayoutWidth();
                        item.altY = getLayoutHeight();

                        Sprite.readNameTable();
                        value = PngCanvas.readShort();
                        PngCanvas.readShort();

                        // Cast to short so a negative slot can be stored; recordValue skips any
                        // negative slot.
                        item.slot = (short)PngCanvas.readShort();

                        item.anchorX = getLayoutWidth();
                        getLayoutWidth();

                        item.hitWidth = (short)PngCanvas.readShort();

                        item.visible = PngCanvas.readShort();

                        // Only kind 2 records into valueTable, and only when recordValues is set.
                        if (recordValues) {
                            item.recordValue(value);
                        }

                        break;

                    case 3:
                        Sprite.readName();

                        getLayoutWidth();
                        item.y = getLayoutHeight();

                        item.side = PngCanvas.readShort();
                        PngCanvas.readShort();

                        getLayoutWidth();
                        getLayoutHeight();

                        getFullWidth();
                        getFullHeight();

                        Sprite.readName();
                        Sprite.readNameTable();

                        PngCanvas.readShort();
                        PngCanvas.readShort();

                        item.visible = PngCanvas.readShort();

                        break;

                    default:
                        PngCanvas.releaseBuffer();
                        return groups;
                }

                groups[group][i] = item;
            }

            ImageBank.tickProgress();
        }

        PngCanvas.releaseBuffer();

        return groups;
    }

    private void drawSprite(Graphics graphics,int frame){
    	// Draws only when visible is 1.
    	if (visible == 1) {
    		// Buttons sit 17 pixels plus half the frame-0 width from the left, or at 159 minus
    		// that half when side is 8. With frame 0 of width 30, x is offsetX+32 or offsetX+144.
    		int halfWidth = CarRacingGame.buttonSprite.frameWidth(0) >> 1;
    		
			int x = offsetX + (
					side == 8 ? 
				    (159 - halfWidth):
				    (17 + halfWidth));

			// On screen 7 the button shifts 70 pixels right; y is fixed at 187 in both cases.
			if(CarRacingGame.screenId==7){
				CarRacingGame.buttonSprite.drawFrameCentered(graphics, frame, x+70, 187);
			}
			else{
				CarRacingGame.buttonSprite.drawFrameCentered(graphics, frame, x, 187);
			}
		}

        return;
    }

    /**
     * Writes value at slot when slot is non-negative; slot must also stay below 90, the table
     * length.
     */
    private void recordValue(int value) {
        if (slot >= 0) {
            valueTable[slot] = value;
        }
    }

    private void drawBar(Graphics graphics,int frame){
    	int BAR_WIDTH=128;
    	int BAR_HEIGHT=14;
    	int BORDER_WIDTH=1;
    	int boxX=0; 
    	int boxY=0;
    	
    	// Black is set before the visibility checks, so the Graphics color changes even when
    	// nothing is drawn.
    	graphics.setColor(0x000000);
    	
    	// For frame 1, a 128x14 black box is drawn at anchorX,altY, then a 126x12 orange bar at
    	// offsetX+24, one pixel above y. Other values draw a black box with a red bar inset by one
    	// pixel.
    	if(frame==1){
            boxX = anchorX;
            boxY = altY;
            if (visible != 1) {
                return;
            }
    		graphics.fillRect(offsetX + boxX, boxY, BAR_WIDTH, BAR_HEIGHT);
    		
    		graphics.setColor(0xFFB000);
    		graphics.fillRect(offsetX + 24, y - BORDER_WIDTH, BAR_WIDTH - 2 * BORDER_WIDTH, BAR_HEIGHT - 2 * BORDER_WIDTH);
    	}
    	else{
            if (visible != 1) {
                return;
            }
            // The box's top-left is one pixel left of offsetX+24 and two pixels above y, so the
            // red fill starts at offsetX+24, y-1.
            boxX = offsetX + 24 - BORDER_WIDTH;
            boxY = y - BORDER_WIDTH-1;
    		graphics.fillRect(boxX, boxY, BAR_WIDTH, BAR_HEIGHT);
    		
    		graphics.setColor(0xFF0000);
    		graphics.fillRect(boxX + BORDER_WIDTH , boxY + BORDER_WIDTH , BAR_WIDTH - 2 * BORDER_WIDTH , BAR_HEIGHT - 2 * BORDER_WIDTH );
    	}
    	
        return;
    }

}
