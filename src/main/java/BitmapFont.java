/*
 * Provides a bitmap font and a few drawing and formatting helpers shared as static state. The
 * static initializer runs once when the class is first used: it reads glyph widths from a resource
 * and cuts the font strip image into one image per glyph. drawText and measureText then map each
 * character to a glyph index and use the width table, so their results stay consistent with each
 * other. The remaining helpers draw a bevelled box and format strings, and they do not depend on
 * the font tables.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Colours of the bevel box, as 0xRRGGBB values; they are public and static, so changing them
     * affects every later drawBevelBox call.
     */
    public static int	colorFace	= 0xD4D0C8;
    public static int	colorLight	= 0xFFFFFF;
    public static int	colorShadow	= 0x808080;
    public static int	colorDark	= 0x000000;

    /**
     * Parallel tables indexed by glyph number, which is the character code minus 32; glyphImages
     * holds the matching sub-images in the same order.
     */
    private static int		glyphOffsets[], glyphWidths[];
    private static Vector	glyphImages;
    public static int		glyphHeight;

    static {
        // There are 162 slots: indices 0..95 cover codes 32..127, 96 and 97 cover the two single
        // remapped codes, and 98..161 cover the remapped range 130..193.
        glyphOffsets	= new int	[162];
        glyphWidths		= new int	[162];
        glyphImages		= new Vector();
                
        try {
            Image fontImage	= Image.createImage("/font.png");

            // Loads font information from resources
            InputStream inputStream =
                Class.forName("javax.microedition.lcdui.Graphics").
                getResourceAsStream("/font.dat");

            glyphHeight	= fontImage.getHeight();

            int fontX	= 0;
            String cache = "";

            // i advances only when a width is completed, so reading stops after exactly 162 widths
            // whatever the stream holds.
            for(int i = 0; i < 162;) {
                int data = inputStream.read();

                if(data != -1) {
                    // Digits are collected until a comma or a zero byte ends one width; that width
                    // is then parsed and the next slice begins where this one ended.
                    if((char) data != ',' && (char) data != 0) {
                        cache += (char) data;
                    }
                    else {
                        glyphOffsets[i] = fontX;
                        glyphWidths[i]	= Integer.parseInt(cache);

                        // Each glyph is cut from the strip at the running x offset, so widths must
                        // appear in the same left-to-right order as the glyphs in font.png.
                        glyphImages.addElement(Image.createImage(fontImage, fontX, 0,
                            glyphWidths[i], glyphHeight, 0));

                        fontX	+= glyphWidths[i];
                        cache	 ="";
                        i++;
                    }
                }
            }

            inputStream.close();
        } catch(Exception ex) {}
    }

    /**
     * The box fills w by h with the face colour, then draws light top and left lines and shadow
     * lines one pixel inside the edge, plus dark outer right and bottom edges, which gives a
     * raised look.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(colorFace);
        g.fillRect(x, y, w, h);

        g.setColor(colorLight);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);

        g.setColor(colorShadow);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);

        g.setColor(colorDark);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * Draws each glyph's top-left corner at the current x, then advances by the glyph width plus a
     * one-pixel gap.
     */
    public static void drawText(Graphics g, String in, int x, int y) {
        char input[] = new char[in.length()];

        in.getChars(0, in.length(), input, 0);

        for(int i = 0; i < input.length; i++) {
            int glyph = input[i];

            // Codes above ASCII are folded into the table: 1025 becomes 128, 1105 becomes 129, and
            // 1040..1103 shift to 130..193; for example 1040 becomes 130, which is index 98 after
            // subtracting 32.
            if(glyph >= 128) {
        	if (glyph == 1025)	glyph = 128;	else
        	if (glyph == 1105)	glyph = 129;	else
        	if (glyph >= 1040 && glyph <= 1103) glyph-= 1040 - 130;
            }

            glyph -= 32;

            int gw	= glyphWidths[glyph];

            g.drawImage((Image)glyphImages.elementAt(glyph), x, y, 0);

            x	+= gw + 1;
        }
    }
    
    /**
     * Uses the same mapping as drawText and counts the one-pixel gap after every glyph, the last
     * one included, so glyph widths of 5 and 6 give 13.
     */
    public static int measureText(String in) {
        int offset	= 0;
        char input[]	= in.toCharArray();

        for(int i = 0; i < input.length; i++) {
            int glyph = input[i];

            if(glyph >= 128) {
        	if (glyph == 1025)	glyph = 128;	else
        	if (glyph == 1105)	glyph = 129;	else
        	if (glyph >= 1040 && glyph <= 1103) glyph-= 1040 - 130;
            }

            glyph -= 32;
            offset	+= glyphWidths[glyph] + 1;
        }

        return offset;
    }
    
    /**
     * Lowers codes 1072..1103 and 97..122 by 32 to reach their upper-case codes, and maps 1105 to
     * 1025; other characters are unchanged, and null gives "".
     */
    public static String toUpperCase(String s) {
	if (s==null || s.equals("")) return "";
        char[] ch = s.toCharArray();

        for (int i=0; i<ch.length; i++) {
	    if (ch[i]>=1072 && ch[i]<=1103)
		ch[i]-= 32;	else
	    if (ch[i]>= 97  && ch[i]<=122 )
		ch[i]-= 32;	else
	    if (ch[i]==1105)
		ch[i]=1025;
        }

	return new String(ch);
    }
    
    /**
     * Adds leading zeros up to width, so 7 with width 3 gives "007"; a number already at least
     * width digits long is returned unchanged.
     */
    public static String padLeft(int n, int width) {
        String str = ""+n;

        while (str.length()<width)
            str = "0"+str;

        return str;
    }

    /**
     * Uses decimal units and integer division, so 1500 gives "1 Kbayt" and 2500000 gives "2Mbayt".
     */
    public static String formatSize(long size) {

        if(size < 1000) {
            return (""+size+" Bayt");
        } else if(size < 1000000) {
            return (""+(size/1000)+" Kbayt");
        } else {
            return (""+(size/1000000)+"Mbayt");
        }
    }
}
