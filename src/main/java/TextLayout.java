/*
 * Builds short display strings in two shared static buffers, with zero-padded numbers, and draws
 * them in the system small font. Instances also measure text against a per-character width table
 * and wrap strings into lines for a given width, storing each kept character as its index in
 * charset. setLayout must run before wrapping, because it sets the width and allocates the line
 * arrays. measureBuffer reads textBuffer, so fill it first with setText and the append methods.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
    /**
     * Static, so every caller shares one buffer; setText clears it and the append methods add to
     * it.
     */
    public static StringBuffer textBuffer = new StringBuffer(256);
    public static StringBuffer paddedBuffer = new StringBuffer(256);
    private static char[] charBuffer = new char[0x100];
    private static int charCount;
    
    public final String toString() {
        return textBuffer.toString();
    }
    
    public static StringBuffer setText(String text) {
    	textBuffer.setLength(0);
        textBuffer.append(text);
        return textBuffer;
    }
    
    public static StringBuffer setAltText(String text) {
    	paddedBuffer.setLength(0);
        paddedBuffer.append(text);
        return paddedBuffer;
    }
    
    /**
     * Pads value with zeros to width digits, counting digits by range: 7 with width 3 gives 007,
     * while 12345 with width 3 gets no padding. A negative value takes the one-digit branch.
     */
    public static StringBuffer appendPadded(int value, int width) {
        int padding = 0;
        if(value < 10){
        	padding = (width - 1);
        }
        else if(value < 100){
        	padding = (width - 2);
        }
        else if(value < 1000){
        	padding = (width - 3);
        }
        else if(value < 10000){
        	padding = (width - 4);
        }
        else{
        	padding = (width - 5);
        }
        while (padding-- > 0) {
        	textBuffer.append('0');
        }
        textBuffer.append(value);
        return textBuffer;
    }
    
    /**
     * Same padding as appendPadded, but written to paddedBuffer.
     */
    public static StringBuffer appendPaddedAlt(int value, int width){		
        int padding = 0;
        if(value < 10){
        	padding = (width - 1);
        }
        else if(value < 100){
        	padding = (width - 2);
        }
        else if(value < 1000){
        	padding = (width - 3);
        }
        else if(value < 10000){
        	padding = (width - 4);
        }
        else{
        	padding = (width - 5);
        }
        while (padding-- > 0) {
        	paddedBuffer.append('0');
        }
        paddedBuffer.append(value);
        return paddedBuffer;
    }
    
    public static StringBuffer appendText(String text) {
     	textBuffer.append(text);
        return textBuffer;
    }
    
    public byte[] charWidths;

    private int baseWidth;

    /**
     * Start offset of each character in the glyph strip, a running sum of widths; widths 3,5,4
     * give 0,3,8.
     */
    private int[] charOffsets;
    public String charset;

    public int lineHeight;
    private ImageBank bank;
    public int defaultCharWidth;

    public TextLayout(
        byte[] widths,
        String charset,
        int spacing
    ) {
        init(widths, charset, spacing);
    }

    public final void setBank(ImageBank bank) {
        this.bank = bank;
        lineHeight = bank.getImageHeight();
    }

    private void init(byte[] widths, String charset, int spacing)
    {
        this.charset = charset;
        baseWidth = spacing;

        charWidths = widths;
        charOffsets = new int[charWidths.length];

        int x = 0;
        for (int i = 0; i < charWidths.length; i++) {
            charOffsets[i] = x;
            x += charWidths[i];
        }

        int i = charset.indexOf('.');
        // The fallback width is spacing plus the width of '.' if charset has one, else plus the
        // integer average: widths 3,5,4 give 12/3 = 4. Without a '.', widths must not be
        // empty.
        defaultCharWidth = spacing + ((i < 0) ?
            (x / charWidths.length) :
            charWidths[i]);
    }

    /**
     * Each known character costs baseWidth plus its own width, and anything else costs the
     * fallback. With spacing 1, characters of width 3 and 5 measure 1+3+1+5 = 10.
     */
    private int measureText() {
    	int x = 0;
    	for (int i = 0; i < charCount; i++) {
    		int k = charset.indexOf(charBuffer[i]);
    		x += ((k < 0) ?
    				defaultCharWidth :
    						baseWidth + charWidths[k]);
    	}
    	return x;
    }

    /**
     * Copies textBuffer into charBuffer, which holds 256 chars, then measures it.
     */
    public final int measureBuffer() {
    	charCount = textBuffer.length();
    	textBuffer.getChars(0, charCount, charBuffer, 0);
    	return measureText();
    }

    /**
     * Draws the string in white in the static font, centered on x and six pixels above y.
     */
    public static void drawText(
        Graphics graphics,
        String text,
        int x, int y
    ) {
    	graphics.setColor(255,255,255);
    	graphics.setFont(font);
    	graphics.drawString(text,x,y-6,Graphics.TOP|Graphics.HCENTER);
    }
    
    /**
     * Draws textBuffer in white, centered on x with its top at y.
     */
    public static void drawBuffer(
        Graphics graphics,
        int x, int y
    ) {
      	charCount = textBuffer.length();
    	graphics.setColor(255,255,255);
    	graphics.setFont(font);
    	graphics.drawString(textBuffer.toString(),x,y,Graphics.TOP|Graphics.HCENTER);
    }
   
    private int maxWidth;
    private int visibleHeight;

    private int lineCount;
    private int lineWidth;

    private int byteCount;

    private byte[] lineBytes;

    private short[] lineStarts;
    private short[] lineWidths;

    /**
     * Resets line state for a new block. The arrays are allocated once (256 bytes and 64 line
     * entries) and then reused. Only width and height are kept; x, y and tileId are not used here.
     */
    public final void setLayout(
        int x, int y,
        int width, int height,
        int tileId
    ) {
        maxWidth = width;
        visibleHeight = height;

        lineCount = 0;
        lineWidth = 0;
        if (lineBytes == null) {
            lineBytes = new byte[0x100];
            lineStarts = new short[0x40];
            lineWidths = new short[0x40];
        }
        byteCount = 0;
    }

    /**
     * Wraps each string in order and ends every one with a line, so the lines of all strings
     * collect in one block.
     */
    public final void wrapAll(String[] lines)
    {
        for (int i = 0; i < lines.length; i++) {
            wrapLine(lines[i], true);
        }
    }

    // breaks the characters into lines no wider than maxWidth, preferring the last space
    private void wrapLine(String line, boolean flushRow)
    {
        charCount = line.length();

        int lastGap = -1;
        int gapByte = -1;
        // Line width and byte count at the last space, restored when a later glyph overflows.
        // gapByte is one past the current count, so the space appended right after stays in the
        // line.
        short gapWidth = 0;

        int i = 0;
        lineStarts[0] = 0;

        while (i < charCount) {
            char c = line.charAt(i);
            int width;
            // A space always costs the fallback width, even if charset contains one.
            if (c == ' ') {
                lastGap = i;
                gapByte = byteCount + 1;
                gapWidth = (short)lineWidth;
                width = defaultCharWidth;
            } else {
                int k = charset.indexOf(c);
                width = (k < 0) ?
                    defaultCharWidth :
                    charWidths[k];
            }

            // When a glyph would pass maxWidth after a space, reading rewinds to that space and
            // drops the bytes after it; the next line starts after the space. A glyph with no
            // space before it on the line is read again to start the next line. A space that
            // overflows just ends the line. Either way, no space is left to rewind to.
            if (lineWidth + width > maxWidth) {
                if (c != ' ' && lastGap >= 0) {
                    i = lastGap;
                    byteCount = gapByte;
                    lineWidth = gapWidth;
                } else if (c != ' ' && lineWidth > 0) {
                    i--;
                }
                lastGap = -1;
                flushLine();
            } else {
                lineWidth += width;
                appendChar(c);
            }

            i++;
        }

        if (flushRow) {
            flushLine();
        }
    }

    private final void appendChar(char ch)
    {
        if (byteCount >= lineBytes.length) {
            byte[] grown = new byte[lineBytes.length + 0x100];
            System.arraycopy(lineBytes, 0, grown, 0, byteCount);
            lineBytes = grown;
        }

        // Characters are stored as the charset index of their upper-case form. '|' becomes 0xFE,
        // the end-of-line mark written by flushLine, and unknown characters become 0xFF.
        int slot = (ch != '|') ? charset.indexOf(Character.toUpperCase(ch))
            : 0xFE;
        lineBytes[byteCount++] = (byte)((slot < 0) ? 0xFF : slot);
    }

    /**
     * Closes the current line: writes the end mark, records its width, and stores where the next
     * line begins, so line n runs from lineStarts[n] up to the next start. With 64 entries, at
     * most 63 lines fit in one block.
     */
    private void flushLine()
    {
        appendChar('|');

        lineWidths[lineCount] = (short)lineWidth;
        lineCount++;

        lineStarts[lineCount] = (short)byteCount;
        lineWidth = 0;
    }
    /**
     * Shared by drawText and drawBuffer.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
