/*
 * Draws text from a monospaced sprite font held in a resource pool, and wraps it to fit a box. A
 * lazily built singleton needs setPoolId, and optionally setResources, to be called before the
 * first getInstance. The constructor then picks the first pool key starting with "FONT_" as the
 * font and maps each supported character to a sprite frame index. Every draw method looks up
 * frames through that map and advances by the font's fixed frame width.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer 
{
	
    /**
     * A value of -1 means no pool is set, and getInstance refuses to run.
     */
    private static short poolId = -1;
    /**
     * Position in this array gives a character's frame index; secondaryChars continue the
     * numbering after it.
     */
    private static char[] primaryChars;
    private static char[] secondaryChars;
    private Sprite currentFont;
    private int lineHeight;
    private int charWidth;
    private CharHashtable charMap;
    /**
     * Reused by every drawWrappedText call, which holds the wrapped copy of the text with inserted
     * newlines.
     */
    private StringBuffer wrapBuffer;
    
    private static TextRenderer instance = null;

    private TextRenderer() 
    {
        Enumeration enumeration;
        String str = null;

        // search for font resource in resource manager
        enumeration = ResourceManager.getInstance().getKeys(poolId);
        // Stops at the first key whose font loads; setFontByName throws if a matching key has no
        // resource.
        do {
            str = (String)enumeration.nextElement();
            if (str.regionMatches(true, 0, "FONT_", 0, 5)) {
                this.setFontByName(str);
            }
        } while (enumeration.hasMoreElements() && this.currentFont == null);
        
        // init internal char hashtable
        int n = 0;
        // Capacity is twice the character count because each character may also be stored as its
        // uppercase form.
        if (secondaryChars != null) {
            charMap = new CharHashtable((primaryChars.length + secondaryChars.length) << 1);
        } else {
            charMap = new CharHashtable(primaryChars.length << 1);
        }
        // For example, primary {'a','b'} gives a/A→0 and b/B→1.
        for (int i = 0; i < primaryChars.length; i++, n++) {
            charMap.put(primaryChars[i], n);
            // add always uppercase also
            charMap.put(Character.toUpperCase(primaryChars[i]), n);
        }
        if (secondaryChars != null) {
            // With the example above and secondary {'1'}, '1' maps to frame 2.
            int n2 = n;
            for (int i = 0; i < secondaryChars.length; i++, n2++) {
                charMap.put(secondaryChars[i], n2);
                // add always uppercase also
                charMap.put(Character.toUpperCase(secondaryChars[i]), n2);
            }
        }
        // add non-breaking space
        charMap.put((char)160, 0);
        
        wrapBuffer = new StringBuffer();
    }
    

    /**
     * Sets the font pool id.
     */
    public static void setPoolId(short fontPoolId) 
    {
        poolId = fontPoolId;
    }
    

    /**
     * Sets the font charaters.
     */
    public static void setResources(char[] pChars, char[] sChars) 
    {
        // Character arrays are read only by the constructor, so changing them after the instance
        // exists would have no effect.
        if (instance != null) {
            throw new RuntimeException("You only can invoke TextRenderer.setResourcesPoolId() before first use of TextRender!");
        }
        primaryChars = pChars;
        secondaryChars = sChars;
    }

    
    public synchronized static TextRenderer getInstance() 
    {
        // The pool must be known before the constructor searches it for a font.
        if (poolId == -1) {
            throw new RuntimeException("You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time.");
        }
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }
    

    /**
     * Returns width for the given amount of characters
     * based on current font.
     */
    public int getCharsWidth(int amount) 
    {
        return amount * charWidth;
    }
    
    
    /**
     * Returns height for the given amount of lines 
     * based on current font.
     */
    public int getLinesHeight(int amount) 
    {
        return amount * this.lineHeight;
    }
    
    
    /**
     * Only fetches a font; the current font and metrics stay unchanged until setFont is called.
     */
    public static Sprite loadFont(String fontName) 
    {
        return (Sprite)ResourceManager.getInstance().getResource(fontName, poolId);
    }
    
    
    /**
     * Metrics must be refreshed with the font, since every width and advance uses charWidth and
     * lineHeight.
     */
    public void setFont(Sprite fontSprite) 
    {
        if (fontSprite != null) {
        	this.currentFont = fontSprite;
        	this.updateMetrics();
        } else {
            throw new RuntimeException("TextRenderer couldn't set font to <reference> : " + fontSprite);
        }
    }
    

    public void setFontByName(String fontName) 
    {
        Sprite nextFont = (Sprite)ResourceManager.getInstance().getResource(fontName, poolId);
        if (nextFont != null) {
            this.currentFont = nextFont;
            this.updateMetrics();
        } else {
            throw new RuntimeException("TextRenderer couldn't change font to : " + fontName);
        }    
    }
    
    
    // ////////////////////////////// DRAW OPERATIONS //////////////////////////////    
    
    
    public final void drawText(Graphics g, int x, int y, StringBuffer text) 
    {
    	final int length = text.length();
    	Sprite sprite = currentFont;

        for (int i = 0; i < length; i++) {
            // Each character becomes a frame lookup, and x advances by one fixed cell per
            // character.
            sprite.draw(g, x, y, this.charMap.get(text.charAt(i)));
            x += charWidth;
        }
    }
    

    public final void drawAlignedText(Graphics g, int x, int y, StringBuffer text, byte orientation)
    {
        final int length = text.length();
        Sprite sprite = currentFont;
        int tempX, tempY;

        // Rotates coordinates against 208. For orientation 0 with x=10, y=20 and charWidth 6,
        // drawing starts at (181,10) and steps down by 6. For orientation 1, drawing starts at
        // (20,192) and steps up. Any other value draws nothing.
        switch (orientation) {
        case 0 :
        	tempY = x;
            tempX = 208 - y - charWidth - 1;
            for (int i = 0; i < length; i++) {
            	sprite.draw(g, tempX, tempY, this.charMap.get(text.charAt(i)), 5);
                tempY += charWidth;
            }
            break;
            
        case 1 :
        	tempX = y;
            tempY = 208 - x - charWidth;
            for (int i = 0; i < length; i++) {
            	sprite.draw(g, tempX, tempY, this.charMap.get(text.charAt(i)), 6);
                tempY -= charWidth;
            }
            break;
        }
    }
    

    /**
     * Draws only the lines from the given buffer 
     * beginning by <code>srcLine</code> line.
     * Returns the number of wrapped lines.
     */
    public final int drawWrappedText(
    		Graphics g, int x, int y, final int width, final int height,
    		int srcLine, StringBuffer text, boolean center)
    {
    	int maxCharInWidth, maxCharInHeight;
        // itr counts letters of the current word, and spacePosition holds the source index of the
        // last space. extraNewline is the buffer index minus the source index, raised by inserted
        // newlines and lowered by dropped spaces.
        int itr = 0, drawWidth = 0, spacePosition = 0, extraNewline = 0;
        int lines = 1, i = 0 ;
        final char newline = '\n';
        final char space = ' ';
        final int baseX = x;

        // Throws when the box cannot hold even one character or one line.
        maxCharInWidth = width / charWidth;
        maxCharInHeight = height / lineHeight;
        if (maxCharInWidth == 0 || maxCharInHeight == 0) {
        	throw new RuntimeException("TextRenderer cannot render text : " + text.toString());
        }
        
        wrapBuffer.setLength(0);
        
        // wrap lines
        
        if (text.length() > 0 && text.charAt(0) == space) {
            // A leading space is kept and counts as one column.
            wrapBuffer.append(space);
            i++;
            drawWidth++;
        }
        final int cLen = text.length();
        char tempC;
        for (; i < cLen; i++) {
        	if ((tempC = text.charAt(i)) == space) {
        		itr = 0;
        		spacePosition = i;
        		// A space at the start of a wrapped line is dropped, and both counters shift back
        		// so the buffer stays aligned with the source.
        		if (drawWidth == 0 && i != 0) {
                    extraNewline--;
                    drawWidth--;
                } else {
                	wrapBuffer.append(space);
                }
            } else if (tempC == newline) {
            	wrapBuffer.append(newline);
                itr = 0;
                spacePosition = i + 1;
                // Set to -1 so the increment below leaves the new line at column 0.
                drawWidth = -1;
                lines++;
                // Removes trailing spaces that stand just before the newline in the buffer.
                while (i + extraNewline - 1 > 0 && wrapBuffer.charAt(i + extraNewline - 1) == space) {
                	wrapBuffer.deleteCharAt(i + extraNewline - 1);
                    extraNewline--;
                }
            } else {            	
                wrapBuffer.append(tempC);
                itr++;
            }
            
            // At this point drawWidth is the number of characters already on the line. For "hello
            // world" with 5 columns, the space at index 5 triggers the break. That space is
            // deleted, a newline goes after "hello", and the result is "hello\nworld" with 2
            // lines.
            if (drawWidth >= maxCharInWidth) {
                while (spacePosition + extraNewline > 0 && 
                		spacePosition + extraNewline < wrapBuffer.length() && 
                		wrapBuffer.charAt(spacePosition + extraNewline) == space) {
                	wrapBuffer.deleteCharAt(spacePosition + extraNewline);
                    extraNewline--;
                }
                
                // The word alone is at least a full line wide, so it is split before the current
                // character.
                if (itr >= maxCharInWidth) {
                	wrapBuffer.insert(i + extraNewline, newline);
                    itr -= maxCharInWidth;
                    drawWidth = itr;
                } else {
                	// Otherwise the break goes right after the last space, and the current word
                	// starts the new line.
                	wrapBuffer.insert(spacePosition + extraNewline + 1, newline);
                    drawWidth = itr;
                }
                
                extraNewline++;
                spacePosition = i + extraNewline + 1;
                lines++;
            } else {
                drawWidth++;
            }
        }
        
        
        // Without a Graphics object, or with srcLine -1, only the line count is computed.
        if (srcLine != -1 && g != null) {
            // skip lines that we don't want
            int l = 0;
            int charCount = 0;
            int wrappedLength = wrapBuffer.length();

            // Skips srcLine wrapped lines by counting newlines.
            while (srcLine > 0 && l < wrappedLength) {
                if (wrapBuffer.charAt(l++) == newline) {
                    srcLine--;
                }
            }
            
            // draw rest lines
            final Sprite sprite = currentFont;
            if (center) {
                // measure the first line to center it
                while (l < wrappedLength && wrapBuffer.charAt(l) != newline) {
                    charCount++;
                    l++;
                }
                // Shift binds looser than subtraction: width 30, charWidth 6 and line "ab" give an
                // offset of (30-12)>>1 = 9.
                x += width - charWidth * charCount >> 1;
                // Starts again at the beginning of the measured line, after its characters were
                // counted.
                for (int j = l - charCount; j < wrappedLength && maxCharInHeight > 0; j++) {
                    if ((tempC = wrapBuffer.charAt(j)) == newline) {
                        // measure the next line to center it
                        charCount = 0;
                        for (int p = j + 1; p < wrappedLength && wrapBuffer.charAt(p) != newline; p++) {
                            charCount++;
                        }
                        x = baseX + (width - charWidth * charCount >> 1);
                        y += lineHeight;
                        // At most height/lineHeight lines are drawn; for example, height 40 and
                        // lineHeight 12 give 3.
                        maxCharInHeight--;
                    } else {
                        sprite.draw(g, x, y, this.charMap.get(tempC));
                        x += charWidth;
                    }
                }

            } else {
                for (int j = l; j < wrappedLength && maxCharInHeight > 0; j++) {
                    if ((tempC = wrapBuffer.charAt(j)) == newline) {
                    	x = baseX;
                        y += lineHeight;
                        maxCharInHeight--;
                    } else {
                    	sprite.draw(g, x, y, this.charMap.get(tempC));
                        x += charWidth;
                    }
                }
            }
        }

        // The count covers the whole text, not just the drawn lines.
        return lines;
    }
    
    
    /**
     * Returns the number of lines that the buffer should have
     * in the given width <code>widthToWrap</code>.
     */
    public final int countWrappedLines(int widthToWrap, int height, StringBuffer wrapBuffer, boolean center)
    {
    	// Runs the wrapping pass without drawing, and overwrites the shared wrap buffer.
    	return this.drawWrappedText(null, 0, 0, widthToWrap, height, -1, wrapBuffer, center);
    }
    
    
    /**
     * Returns font's line height
     */
    public final int getLineHeight()
    {
    	return this.lineHeight;
    }
    
    
    public final void clearFont()
    {
    	// The old metrics remain until another font is set.
    	this.currentFont = null;
    }
    

    private void updateMetrics()
    {
    	// One frame is one character cell, so the font is treated as monospaced.
    	this.charWidth = this.currentFont.frameWidth;
    	this.lineHeight = this.currentFont.frameHeight;
    }

}
