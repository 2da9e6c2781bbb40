/*
 * Draws text from one image that holds a 16 by 11 grid of glyph cells, numbered left to right and
 * top to bottom. The constructor reads the image's ARGB pixels once and fills three parallel
 * tables with each cell's position and a width measured from its pixels. The four text methods
 * turn each character into a cell number through the same switch table. They then either add up
 * widths or copy cells out with drawRegion, moving by glyph width plus spacing: rightward,
 * downward with glyphs turned clockwise, or upward with them turned counterclockwise. All drawing
 * goes through a static Graphics that each constructor call replaces.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Once built, the cell tables and the image stay fixed. Only spacing and rowHeight can change
 * afterwards, through their setters, and neither of them triggers a new measurement of the glyphs.
 */
public class BitmapFont {

    private String imagePath; // the image file containing the font glyphs
    /**
     * Never null once constructed: a failed load or measure throws from the constructor.
     */
    private Image fontImage;
    /**
     * glyphX, glyphY and glyphWidth are parallel arrays indexed by cell number, which is column +
     * 16 * row. For example, cell 33 is column 1 of row 2, so its glyphX is cellWidth and its
     * glyphY is 2 * rowHeight as it stood at construction. The switch tables in the text methods
     * produce these same cell numbers.
     */
    private int glyphX[]; // the x coordinates of the glyphs on the master
                          // image.
    private int glyphY[]; // the y coordinates of the glyphs on the master
                          // image.
    private int glyphWidth[]; // the width (in pixels) of each glyph in the
                              // font.
    private int rowHeight; // the height of a row of glyphs
    /**
     * cellHeight and rowHeight both start as the image height divided by 11. cellHeight is never
     * reassigned and is the height of every region the draw methods copy. rowHeight can be
     * replaced through setRowHeight; after that the two differ, and drawRotatedString shifts its
     * column by the difference.
     */
    private int cellHeight;
    /**
     * Image width divided by 16 with integer division, so when the width is not a multiple of 16
     * the leftover columns on the right lie outside every cell. A 260-pixel-wide image gives
     * cellWidth 16 and leaves 4 columns outside the grid.
     */
    private int cellWidth;
    // the Graphics object used for drawing the glyphs.
    private static Graphics g;
    /**
     * Added after every glyph, the last one included, by all four text methods, so it both
     * separates glyphs and pads the end of a string. It is not range-checked: 0 packs glyphs edge
     * to edge and a negative value makes them overlap.
     */
    private int spacing; // the number of pixels between each character.

    /**
     * Loads the font image and measures its glyphs. The image is treated as a
     * grid of 16 columns and 11 rows of glyphs in left to right, top to bottom
     * order, beginning with the space character. The width of each glyph is
     * found from the image's pixel data.
     * 
     * @param imagePath
     *            the path of the font image.
     * @param graphics
     *            the graphics object used for the drawing operations.
     */
    public BitmapFont(String imagePath, Graphics graphics) {
        this.imagePath = imagePath;
        // g is static, so this assignment changes the Graphics for every BitmapFont, not only this
        // one: a font built earlier draws onto whatever Graphics the latest constructor received.
        // The assignment runs before the try, so it takes effect even when loading then fails and
        // the constructor throws.
        g = graphics;
        // Any exception from loading the image or reading its pixels is caught below and passed
        // on to the caller, so no instance exists that would fail later on measuring or drawing.
        try {
            // Image.createImage(String) loads the image as an application resource by that name.
            // If the resource cannot be found or decoded, the exception lands in the catch below.
            fontImage = Image.createImage(imagePath); // load the image.
            // 22 * 8 is 176, one slot for each of the 16 * 11 cells. The largest index the loop
            // writes is 15 + 16 * 10 = 175, which is also the largest cell number any switch table
            // below produces.
            glyphX = new int[22 * 8];
            glyphY = new int[22 * 8];
            glyphWidth = new int[22 * 8];
            // Integer division: a 132-pixel-tall image gives 12-pixel rows, and any leftover pixel
            // rows at the bottom lie outside every cell. An image shorter than 11 pixels gives 0,
            // and findGlyphWidth then scans no rows and returns cellWidth for every cell.
            cellHeight = rowHeight = fontImage.getHeight() / 11; // divide by the number of rows.
            // For example, a 128-pixel-wide image gives cellWidth 8. An image narrower than 16
            // pixels gives 0, so findGlyphWidth returns 0 for every cell, and the space cell gets
            // 0 >> 3 = 0 as well.
            cellWidth = fontImage.getWidth() / 16; // divide by the number of
            // columns.
            int rgb[] = new int[fontImage.getWidth() * fontImage.getHeight()]; // the
            // array
            fontImage.getRGB(rgb, 0, fontImage.getWidth(), 0, 0, fontImage
                .getWidth(), fontImage.getHeight());
            // rgb holds the whole image row by row, width ints per row, because getRGB was asked
            // for offset 0 and a scanlength equal to the width. Pixel (px, py) is rgb[px + py *
            // width], the layout findGlyphWidth indexes. The outer loop walks columns and the
            // inner loop walks rows, but each pass writes only its own cell's slot, so the
            // visiting order does not affect the result.
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 11; j++) {
                    // Cells are numbered row by row even though the loops run column-first: column
                    // 3 of row 1 becomes 3 + 16 * 1 = 19, and its top-left pixel is (3 *
                    // cellWidth, rowHeight).
                    glyphX[i + 16 * j] = i * cellWidth; // get the glyph
                                                        // location.
                    glyphY[i + 16 * j] = j * rowHeight; // get the glyph
                                                        // location.
                    glyphWidth[i + 16 * j] = findGlyphWidth(i * cellWidth, j
                        * rowHeight, rgb); // measure the glyph width.
                }
            }
            // This block must run after the measuring loop. The blank space cell measures as a
            // full cellWidth, and the line below then narrows it (8 * 0 is index 0, the space
            // glyph). With cellWidth 16 the space becomes 2 pixels wide; with cellWidth 7 it
            // becomes 0.
            spacing = 1; // the default number of pixels between glyphs.
            // the space glyph is an eighth of a cell wide.
            glyphWidth[8 * 0] = cellWidth >> 3;
        } catch (Exception e) {
            // Every exception from the try block, checked or not, is rethrown as one
            // RuntimeException whose message holds the path and the caught exception's toString.
            // The caught exception is used only for its text and is not attached as a cause, so
            // its stack trace is not carried along.
            throw new RuntimeException("BitmapFont " + imagePath + ": " + e);
        }
        // Runs only when loading succeeded, since the catch always throws. By then the local rgb
        // array of width * height ints has gone out of scope and is unreachable, so this
        // collection can reclaim it.
        System.gc(); // collect garbage.
    }

    /**
     * Takes effect on the next measureWidth or draw call; widths measured or text drawn earlier
     * are not adjusted. Any int is accepted.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * This method is private to find the width of a given glyph. The width
     * reaches up to the last column of the cell that holds a visible pixel
     * that is not white.
     * 
     * @param parseX
     *            x location on master image to start looking at for the width.
     * @param parseY
     *            y location on master image to start looking at for the width.
     * @param rgb
     *            the RGB data of the font image.
     * @return the width of the glyph.
     */
    private int findGlyphWidth(int parseX, int parseY, int[] rgb) {

        // Start value for a cell with no qualifying pixel: the loops below then never assign endX,
        // so the method returns the full cellWidth. The constructor relies on this for cell 0,
        // which it narrows afterwards.
        int endX = cellWidth - 1; // the last column containing glyph pixels.
        // Columns go left to right and rows top to bottom. The break below leaves only the row
        // loop, so scanning moves on to the next column, and endX is overwritten whenever a later
        // column has ink. When the loops finish, endX is the rightmost such column, not the first.
        for (int i = 0; i < cellWidth; i++) {
            for (int j = 0; j < rowHeight; j++) {
                // if we find a part of the glyph.
                if (((rgb[i + parseX + (j + parseY) * fontImage.getWidth()] >> 24) & 0xFF) > 0
                    && rgb[i + parseX + (j + parseY) * fontImage.getWidth()] != 0xFFFFFFFF) {
                    endX = i;
                    break;
                }
            }
        }
        // The width is measured from the cell's left edge, so blank columns left of the ink are
        // included. Ink only in columns 2 through 5 gives endX 5 and a width of 6; ink only in
        // column 0 gives 1. Whenever cellWidth is positive, the result lies between 1 and
        // cellWidth.
        return endX + 1;
    }

    /**
     * This method is used to find the pixel width of a given string.
     * 
     * @param str
     *            - the string to get the width of.
     * @return the width in pixels of the given string.
     */
    public int measureWidth(String str) {
        // Sum of the glyph widths plus one spacing per character. This is the same total advance
        // that drawString makes for the same string.
        int charWidth = 0; // width in pixels of the string.
        // Every branch of the switch, the default included, assigns glyphLocation, so this
        // starting 0 is never read.
        int glyphLocation = 0;
        // An empty string skips the loop and gives 0; a null string throws NullPointerException at
        // str.length(). Each char is handled alone, so a character beyond the 16-bit range arrives
        // as two surrogate chars, and each of them takes the default branch.
        for (int i = 0; i < str.length(); i++) {
            // Printable ASCII from space to tilde maps to its code minus 32, so space is cell 0
            // and 'A', code 65, is cell 33. The same table appears in drawString,
            // drawRotatedString and drawVerticalString. A change here must be made in all four, or
            // measured widths will stop matching what is drawn.
            switch (str.charAt(i)) {
            case ' ':
                glyphLocation = 0;
                break;
            case '!':
                glyphLocation = 1;
                break;
            case '"':
                glyphLocation = 2;
                break;
            case '#':
                glyphLocation = 3;
                break;
            case '$':
                glyphLocation = 4;
                break;
            case '%':
                glyphLocation = 5;
                break;
            case '&':
                glyphLocation = 6;
                break;
            case '\'':
                glyphLocation = 7;
                break;
            case '(':
                glyphLocation = 8;
                break;
            case ')':
                glyphLocation = 9;
                break;
            case '*':
                glyphLocation = 10;
                break;
            case '+':
                glyphLocation = 11;
                break;
            case ',':
                glyphLocation = 12;
                break;
            case '-':
                glyphLocation = 13;
                break;
            case '.':
                glyphLocation = 14;
                break;
            case '/':
                glyphLocation = 15;
                break;
            // Digits take cells 16 to 25, which are columns 0 to 9 of the second row of the image.
            case '0':
                glyphLocation = 16;
                break;
            case '1':
                glyphLocation = 17;
                break;
            case '2':
                glyphLocation = 18;
                break;
            case '3':
                glyphLocation = 19;
                break;
            case '4':
                glyphLocation = 20;
                break;
            case '5':
                glyphLocation = 21;
                break;
            case '6':
                glyphLocation = 22;
                break;
            case '7':
                glyphLocation = 23;
                break;
            case '8':
                glyphLocation = 24;
                break;
            case '9':
                glyphLocation = 25;
                break;
            case ':':
                glyphLocation = 26;
                break;
            case ';':
                glyphLocation = 27;
                break;
            case '<':
                glyphLocation = 28;
                break;
            case '=':
                glyphLocation = 29;
                break;
            case '>':
                glyphLocation = 30;
                break;
            case '?':
                glyphLocation = 31;
                break;
            case '@':
                glyphLocation = 32;
                break;
            // Capital letters take cells 33 to 58. 'A' is column 1 of row 2 because '@' holds
            // column 0.
            case 'A':
                glyphLocation = 33;
                break;
            case 'B':
                glyphLocation = 34;
                break;
            case 'C':
                glyphLocation = 35;
                break;
            case 'D':
                glyphLocation = 36;
                break;
            case 'E':
                glyphLocation = 37;
                break;
            case 'F':
                glyphLocation = 38;
                break;
            case 'G':
                glyphLocation = 39;
                break;
            case 'H':
                glyphLocation = 40;
                break;
            case 'I':
                glyphLocation = 41;
                break;
            case 'J':
                glyphLocation = 42;
                break;
            case 'K':
                glyphLocation = 43;
                break;
            case 'L':
                glyphLocation = 44;
                break;
            case 'M':
                glyphLocation = 45;
                break;
            case 'N':
                glyphLocation = 46;
                break;
            case 'O':
                glyphLocation = 47;
                break;
            case 'P':
                glyphLocation = 48;
                break;
            case 'Q':
                glyphLocation = 49;
                break;
            case 'R':
                glyphLocation = 50;
                break;
            case 'S':
                glyphLocation = 51;
                break;
            case 'T':
                glyphLocation = 52;
                break;
            case 'U':
                glyphLocation = 53;
                break;
            case 'V':
                glyphLocation = 54;
                break;
            case 'W':
                glyphLocation = 55;
                break;
            case 'X':
                glyphLocation = 56;
                break;
            case 'Y':
                glyphLocation = 57;
                break;
            case 'Z':
                glyphLocation = 58;
                break;
            case '[':
                glyphLocation = 59;
                break;
            case '\\':
                glyphLocation = 60;
                break;
            case ']':
                glyphLocation = 61;
                break;
            case '^':
                glyphLocation = 62;
                break;
            case '_':
                glyphLocation = 63;
                break;
            case '`':
                glyphLocation = 64;
                break;
            // Lowercase letters take cells 65 to 90, starting at column 1 of row 4.
            case 'a':
                glyphLocation = 65;
                break;
            case 'b':
                glyphLocation = 66;
                break;
            case 'c':
                glyphLocation = 67;
                break;
            case 'd':
                glyphLocation = 68;
                break;
            case 'e':
                glyphLocation = 69;
                break;
            case 'f':
                glyphLocation = 70;
                break;
            case 'g':
                glyphLocation = 71;
                break;
            case 'h':
                glyphLocation = 72;
                break;
            case 'i':
                glyphLocation = 73;
                break;
            case 'j':
                glyphLocation = 74;
                break;
            case 'k':
                glyphLocation = 75;
                break;
            case 'l':
                glyphLocation = 76;
                break;
            case 'm':
                glyphLocation = 77;
                break;
            case 'n':
                glyphLocation = 78;
                break;
            case 'o':
                glyphLocation = 79;
                break;
            case 'p':
                glyphLocation = 80;
                break;
            case 'q':
                glyphLocation = 81;
                break;
            case 'r':
                glyphLocation = 82;
                break;
            case 's':
                glyphLocation = 83;
                break;
            case 't':
                glyphLocation = 84;
                break;
            case 'u':
                glyphLocation = 85;
                break;
            case 'v':
                glyphLocation = 86;
                break;
            case 'w':
                glyphLocation = 87;
                break;
            case 'x':
                glyphLocation = 88;
                break;
            case 'y':
                glyphLocation = 89;
                break;
            case 'z':
                glyphLocation = 90;
                break;
            case '{':
                glyphLocation = 91;
                break;
            case '|':
                glyphLocation = 92;
                break;
            case '}':
                glyphLocation = 93;
                break;
            // Tilde is the last ASCII case: cell 94, column 14 of row 5.
            case '~':
                glyphLocation = 94;
                break;
            // These two case labels fall through to one shared cell, 155, which is row 9, column
            // 11 of the grid.
            case '\u2122':
            case '\u0099':
                glyphLocation = 155;
                break;
            // From here the case order no longer follows cell order. Most Latin-1 cases in this
            // stretch take cells 96 to 144 in ascending code order, starting at column 0 of row 6.
            // Four of them jump instead to 153, 154, 156 and 157.
            case '\u00A1':
                glyphLocation = 96;
                break;
            case '\u00A9':
                glyphLocation = 154;
                break;
            case '\u00AB':
                glyphLocation = 97;
                break;
            case '\u00AE':
                glyphLocation = 153;
                break;
            case '\u00BB':
                glyphLocation = 98;
                break;
            case '\u00BF':
                glyphLocation = 99;
                break;
            case '\u00C0':
                glyphLocation = 100;
                break;
            case '\u00C1':
                glyphLocation = 101;
                break;
            case '\u00C2':
                glyphLocation = 102;
                break;
            case '\u00C4':
                glyphLocation = 103;
                break;
            case '\u00C7':
                glyphLocation = 104;
                break;
            case '\u00C8':
                glyphLocation = 105;
                break;
            case '\u00C9':
                glyphLocation = 106;
                break;
            case '\u00CA':
                glyphLocation = 107;
                break;
            case '\u00CB':
                glyphLocation = 108;
                break;
            case '\u00CC':
                glyphLocation = 109;
                break;
            case '\u00CD':
                glyphLocation = 110;
                break;
            case '\u00CE':
                glyphLocation = 111;
                break;
            case '\u00CF':
                glyphLocation = 112;
                break;
            case '\u00D1':
                glyphLocation = 113;
                break;
            case '\u00D2':
                glyphLocation = 114;
                break;
            case '\u00D3':
                glyphLocation = 115;
                break;
            case '\u00D4':
                glyphLocation = 116;
                break;
            case '\u00D6':
                glyphLocation = 117;
                break;
            case '\u00D9':
                glyphLocation = 118;
                break;
            case '\u00DA':
                glyphLocation = 119;
                break;
            case '\u00DB':
                glyphLocation = 120;
                break;
            case '\u00DC':
                glyphLocation = 121;
                break;
            case '\u00DD':
                glyphLocation = 156;
                break;
            case '\u00DF':
                glyphLocation = 122;
                break;
            case '\u00E0':
                glyphLocation = 123;
                break;
            case '\u00E1':
                glyphLocation = 124;
                break;
            case '\u00E2':
                glyphLocation = 125;
                break;
            case '\u00E4':
                glyphLocation = 126;
                break;
            case '\u00E7':
                glyphLocation = 127;
                break;
            case '\u00E8':
                glyphLocation = 128;
                break;
            case '\u00E9':
                glyphLocation = 129;
                break;
            case '\u00EA':
                glyphLocation = 130;
                break;
            case '\u00EB':
                glyphLocation = 131;
                break;
            case '\u00EC':
                glyphLocation = 132;
                break;
            case '\u00ED':
                glyphLocation = 133;
                break;
            case '\u00EE':
                glyphLocation = 134;
                break;
            case '\u00EF':
                glyphLocation = 135;
                break;
            case '\u00F1':
                glyphLocation = 136;
                break;
            case '\u00F2':
                glyphLocation = 137;
                break;
            case '\u00F3':
                glyphLocation = 138;
                break;
            case '\u00F4':
                glyphLocation = 139;
                break;
            case '\u00F6':
                glyphLocation = 140;
                break;
            case '\u00F9':
                glyphLocation = 141;
                break;
            case '\u00FA':
                glyphLocation = 142;
                break;
            case '\u00FB':
                glyphLocation = 143;
                break;
            case '\u00FC':
                glyphLocation = 144;
                break;
            case '\u00FD':
                glyphLocation = 157;
                break;
            // Cells 145 to 152 go to the next eight cases, and not always in code order: 0x0153
            // takes 145 before 0x0152 takes 146, and 0x015E takes 149 while 0x015F takes 150.
            case '\u0153':
                glyphLocation = 145;
                break;
            case '\u0152':
                glyphLocation = 146;
                break;
            case '\u011E':
                glyphLocation = 147;
                break;
            case '\u011F':
                glyphLocation = 148;
                break;
            case '\u015F':
                glyphLocation = 150;
                break;
            case '\u015E':
                glyphLocation = 149;
                break;
            case '\u0130':
                glyphLocation = 151;
                break;
            case '\u0131':
                glyphLocation = 152;
                break;
            // The remaining cases fill cells 158 to 175 in code order. Cell 175 is column 15 of
            // row 10, the last cell in the grid and the last slot of the glyph arrays.
            case '\u010C':
                glyphLocation = 158;
                break;
            case '\u010D':
                glyphLocation = 159;
                break;
            case '\u010E':
                glyphLocation = 160;
                break;
            case '\u010F':
                glyphLocation = 161;
                break;
            case '\u011A':
                glyphLocation = 162;
                break;
            case '\u011B':
                glyphLocation = 163;
                break;
            case '\u0147':
                glyphLocation = 164;
                break;
            case '\u0148':
                glyphLocation = 165;
                break;
            case '\u0158':
                glyphLocation = 166;
                break;
            case '\u0159':
                glyphLocation = 167;
                break;
            case '\u0160':
                glyphLocation = 168;
                break;
            case '\u0161':
                glyphLocation = 169;
                break;
            case '\u0164':
                glyphLocation = 170;
                break;
            case '\u0165':
                glyphLocation = 171;
                break;
            case '\u016e':
                glyphLocation = 172;
                break;
            case '\u016f':
                glyphLocation = 173;
                break;
            case '\u017d':
                glyphLocation = 174;
                break;
            case '\u017e':
                glyphLocation = 175;
                break;
            // Every other char, control characters such as newline or tab included, is measured
            // and drawn as cell 0. The constructor narrowed that cell to cellWidth >> 3, so
            // unsupported text adds narrow gaps instead of raising an error.
            default:// unknown characters use the space glyph
                glyphLocation = 0;
                break;
            }

            // Spacing is added after every character, the last one included. With 'H' 6 pixels
            // wide, 'i' 3 pixels wide and spacing 1, the string Hi measures 6 + 1 + 3 + 1 = 11.
            charWidth += glyphWidth[glyphLocation] + spacing;
        }
        // The result is in pixels and can be zero or negative when spacing is negative: a single
        // space 2 pixels wide with spacing -3 gives -1.
        return charWidth;
    }

    /**
     * This method draws the given string at the given (x,y) pixel location.
     * 
     * @param str
     *            the string to display.
     * @param x
     *            the left x location of the string to display.
     * @param y
     *            the top y location of the string to display.
     */
    public void drawString(String str, int x, int y) {
        // Here the running width is the x offset, relative to x, where the next glyph starts.
        int charWidth = 0; // width in pixels of the string.
        int glyphLocation = 0;
        for (int i = 0; i < str.length(); i++) {
            // Same character-to-cell table as measureWidth, so the advance below matches what
            // measureWidth returns for the same string.
            switch (str.charAt(i)) {
            case ' ':
                glyphLocation = 0;
                break;
            case '!':
                glyphLocation = 1;
                break;
            case '"':
                glyphLocation = 2;
                break;
            case '#':
                glyphLocation = 3;
                break;
            case '$':
                glyphLocation = 4;
                break;
            case '%':
                glyphLocation = 5;
                break;
            case '&':
                glyphLocation = 6;
                break;
            case '\'':
                glyphLocation = 7;
                break;
            case '(':
                glyphLocation = 8;
                break;
            case ')':
                glyphLocation = 9;
                break;
            case '*':
                glyphLocation = 10;
                break;
            case '+':
                glyphLocation = 11;
                break;
            case ',':
                glyphLocation = 12;
                break;
            case '-':
                glyphLocation = 13;
                break;
            case '.':
                glyphLocation = 14;
                break;
            case '/':
                glyphLocation = 15;
                break;
            case '0':
                glyphLocation = 16;
                break;
            case '1':
                glyphLocation = 17;
                break;
            case '2':
                glyphLocation = 18;
                break;
            case '3':
                glyphLocation = 19;
                break;
            case '4':
                glyphLocation = 20;
                break;
            case '5':
                glyphLocation = 21;
                break;
            case '6':
                glyphLocation = 22;
                break;
            case '7':
                glyphLocation = 23;
                break;
            case '8':
                glyphLocation = 24;
                break;
            case '9':
                glyphLocation = 25;
                break;
            case ':':
                glyphLocation = 26;
                break;
            case ';':
                glyphLocation = 27;
                break;
            case '<':
                glyphLocation = 28;
                break;
            case '=':
                glyphLocation = 29;
                break;
            case '>':
                glyphLocation = 30;
                break;
            case '?':
                glyphLocation = 31;
                break;
            case '@':
                glyphLocation = 32;
                break;
            case 'A':
                glyphLocation = 33;
                break;
            case 'B':
                glyphLocation = 34;
                break;
            case 'C':
                glyphLocation = 35;
                break;
            case 'D':
                glyphLocation = 36;
                break;
            case 'E':
                glyphLocation = 37;
                break;
            case 'F':
                glyphLocation = 38;
                break;
            case 'G':
                glyphLocation = 39;
                break;
            case 'H':
                glyphLocation = 40;
                break;
            case 'I':
                glyphLocation = 41;
                break;
            case 'J':
                glyphLocation = 42;
                break;
            case 'K':
                glyphLocation = 43;
                break;
            case 'L':
                glyphLocation = 44;
                break;
            case 'M':
                glyphLocation = 45;
                break;
            case 'N':
                glyphLocation = 46;
                break;
            case 'O':
                glyphLocation = 47;
                break;
            case 'P':
                glyphLocation = 48;
                break;
            case 'Q':
                glyphLocation = 49;
                break;
            case 'R':
                glyphLocation = 50;
                break;
            case 'S':
                glyphLocation = 51;
                break;
            case 'T':
                glyphLocation = 52;
                break;
            case 'U':
                glyphLocation = 53;
                break;
            case 'V':
                glyphLocation = 54;
                break;
            case 'W':
                glyphLocation = 55;
                break;
            case 'X':
                glyphLocation = 56;
                break;
            case 'Y':
                glyphLocation = 57;
                break;
            case 'Z':
                glyphLocation = 58;
                break;
            case '[':
                glyphLocation = 59;
                break;
            case '\\':
                glyphLocation = 60;
                break;
            case ']':
                glyphLocation = 61;
                break;
            case '^':
                glyphLocation = 62;
                break;
            case '_':
                glyphLocation = 63;
                break;
            case '`':
                glyphLocation = 64;
                break;
            case 'a':
                glyphLocation = 65;
                break;
            case 'b':
                glyphLocation = 66;
                break;
            case 'c':
                glyphLocation = 67;
                break;
            case 'd':
                glyphLocation = 68;
                break;
            case 'e':
                glyphLocation = 69;
                break;
            case 'f':
                glyphLocation = 70;
                break;
            case 'g':
                glyphLocation = 71;
                break;
            case 'h':
                glyphLocation = 72;
                break;
            case 'i':
                glyphLocation = 73;
                break;
            case 'j':
                glyphLocation = 74;
                break;
            case 'k':
                glyphLocation = 75;
                break;
            case 'l':
                glyphLocation = 76;
                break;
            case 'm':
                glyphLocation = 77;
                break;
            case 'n':
                glyphLocation = 78;
                break;
            case 'o':
                glyphLocation = 79;
                break;
            case 'p':
                glyphLocation = 80;
                break;
            case 'q':
                glyphLocation = 81;
                break;
            case 'r':
                glyphLocation = 82;
                break;
            case 's':
                glyphLocation = 83;
                break;
            case 't':
                glyphLocation = 84;
                break;
            case 'u':
                glyphLocation = 85;
                break;
            case 'v':
                glyphLocation = 86;
                break;
            case 'w':
                glyphLocation = 87;
                break;
            case 'x':
                glyphLocation = 88;
                break;
            case 'y':
                glyphLocation = 89;
                break;
            case 'z':
                glyphLocation = 90;
                break;
            case '{':
                glyphLocation = 91;
                break;
            case '|':
                glyphLocation = 92;
                break;
            case '}':
                glyphLocation = 93;
                break;
            case '~':
                glyphLocation = 94;
                break;
            // Two case labels share cell 155 here as in measureWidth, so drawing either of them
            // copies the same image region.
            case '\u2122':
            case '\u0099':
                glyphLocation = 155;
                break;
            case '\u00A1':
                glyphLocation = 96;
                break;
            case '\u00A9':
                glyphLocation = 154;
                break;
            case '\u00AB':
                glyphLocation = 97;
                break;
            case '\u00AE':
                glyphLocation = 153;
                break;
            case '\u00BB':
                glyphLocation = 98;
                break;
            case '\u00BF':
                glyphLocation = 99;
                break;
            case '\u00C0':
                glyphLocation = 100;
                break;
            case '\u00C1':
                glyphLocation = 101;
                break;
            case '\u00C2':
                glyphLocation = 102;
                break;
            case '\u00C4':
                glyphLocation = 103;
                break;
            case '\u00C7':
                glyphLocation = 104;
                break;
            case '\u00C8':
                glyphLocation = 105;
                break;
            case '\u00C9':
                glyphLocation = 106;
                break;
            case '\u00CA':
                glyphLocation = 107;
                break;
            case '\u00CB':
                glyphLocation = 108;
                break;
            case '\u00CC':
                glyphLocation = 109;
                break;
            case '\u00CD':
                glyphLocation = 110;
                break;
            case '\u00CE':
                glyphLocation = 111;
                break;
            case '\u00CF':
                glyphLocation = 112;
                break;
            case '\u00D1':
                glyphLocation = 113;
                break;
            case '\u00D2':
                glyphLocation = 114;
                break;
            case '\u00D3':
                glyphLocation = 115;
                break;
            case '\u00D4':
                glyphLocation = 116;
                break;
            case '\u00D6':
                glyphLocation = 117;
                break;
            case '\u00D9':
                glyphLocation = 118;
                break;
            case '\u00DA':
                glyphLocation = 119;
                break;
            case '\u00DB':
                glyphLocation = 120;
                break;
            case '\u00DC':
                glyphLocation = 121;
                break;
            case '\u00DD':
                glyphLocation = 156;
                break;
            case '\u00DF':
                glyphLocation = 122;
                break;
            case '\u00E0':
                glyphLocation = 123;
                break;
            case '\u00E1':
                glyphLocation = 124;
                break;
            case '\u00E2':
                glyphLocation = 125;
                break;
            case '\u00E4':
                glyphLocation = 126;
                break;
            case '\u00E7':
                glyphLocation = 127;
                break;
            case '\u00E8':
                glyphLocation = 128;
                break;
            case '\u00E9':
                glyphLocation = 129;
                break;
            case '\u00EA':
                glyphLocation = 130;
                break;
            case '\u00EB':
                glyphLocation = 131;
                break;
            case '\u00EC':
                glyphLocation = 132;
                break;
            case '\u00ED':
                glyphLocation = 133;
                break;
            case '\u00EE':
                glyphLocation = 134;
                break;
            case '\u00EF':
                glyphLocation = 135;
                break;
            case '\u00F1':
                glyphLocation = 136;
                break;
            case '\u00F2':
                glyphLocation = 137;
                break;
            case '\u00F3':
                glyphLocation = 138;
                break;
            case '\u00F4':
                glyphLocation = 139;
                break;
            case '\u00F6':
                glyphLocation = 140;
                break;
            case '\u00F9':
                glyphLocation = 141;
                break;
            case '\u00FA':
                glyphLocation = 142;
                break;
            case '\u00FB':
                glyphLocation = 143;
                break;
            case '\u00FC':
                glyphLocation = 144;
                break;
            case '\u00FD':
                glyphLocation = 157;
                break;
            case '\u0153':
                glyphLocation = 145;
                break;
            case '\u0152':
                glyphLocation = 146;
                break;
            case '\u011E':
                glyphLocation = 147;
                break;
            case '\u011F':
                glyphLocation = 148;
                break;
            case '\u015F':
                glyphLocation = 150;
                break;
            case '\u015E':
                glyphLocation = 149;
                break;
            case '\u0130':
                glyphLocation = 151;
                break;
            case '\u0131':
                glyphLocation = 152;
                break;
            case '\u010C':
                glyphLocation = 158;
                break;
            case '\u010D':
                glyphLocation = 159;
                break;
            case '\u010E':
                glyphLocation = 160;
                break;
            case '\u010F':
                glyphLocation = 161;
                break;
            case '\u011A':
                glyphLocation = 162;
                break;
            case '\u011B':
                glyphLocation = 163;
                break;
            case '\u0147':
                glyphLocation = 164;
                break;
            case '\u0148':
                glyphLocation = 165;
                break;
            case '\u0158':
                glyphLocation = 166;
                break;
            case '\u0159':
                glyphLocation = 167;
                break;
            case '\u0160':
                glyphLocation = 168;
                break;
            case '\u0161':
                glyphLocation = 169;
                break;
            case '\u0164':
                glyphLocation = 170;
                break;
            case '\u0165':
                glyphLocation = 171;
                break;
            case '\u016e':
                glyphLocation = 172;
                break;
            case '\u016f':
                glyphLocation = 173;
                break;
            case '\u017d':
                glyphLocation = 174;
                break;
            case '\u017e':
                glyphLocation = 175;
                break;
            // An unsupported char copies cell 0. It draws whatever the space cell holds in its
            // first cellWidth >> 3 columns and advances by that width plus spacing.
            default:// unknown characters use the space glyph
                glyphLocation = 0;
                break;
            }
            // Copies a glyphWidth by cellHeight region from the cell's top-left corner, unrotated.
            // With the TOP | LEFT anchor, the destination (x + charWidth, y) is the glyph's
            // top-left, so y is the top of the text, not its baseline. glyphWidth never exceeds
            // cellWidth and every cell lies inside the image, so the copied region stays within
            // the image bounds.
            g.drawRegion(fontImage, glyphX[glyphLocation],
                glyphY[glyphLocation], glyphWidth[glyphLocation], cellHeight,
                Sprite.TRANS_NONE, x + charWidth, y, Graphics.TOP
                    | Graphics.LEFT);
            // Same step as in measureWidth, so after the loop the glyphs span measureWidth(str)
            // pixels from x, the trailing spacing included.
            charWidth += glyphWidth[glyphLocation] + spacing;
        }
    }

    /**
     * This method gets the height of a row of glyphs, for positioning the
     * string.
     */
    public int getRowHeight() {
        // Equals the image height / 11 unless setRowHeight has replaced it. Unlike cellHeight, it
        // does not set the height of drawn glyphs.
        return rowHeight;
    }

    /**
     * Fixed at construction: every draw method copies regions exactly this tall. After a quarter
     * turn, this is also the width of the column that drawRotatedString and drawVerticalString
     * fill.
     */
    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Only the stored value changes: glyph positions and widths measured in the constructor stay
     * as they were, and drawn glyphs stay cellHeight tall. The new value is seen by getRowHeight
     * and by the x shift at the start of drawRotatedString.
     */
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    /**
     * Draws the string downward from y, each glyph turned a quarter turn clockwise so its top
     * faces right. When rowHeight equals cellHeight, the glyphs fill a column cellHeight wide
     * whose right edge is just left of x; a different rowHeight moves that column sideways. It
     * uses the same cells and advance as drawString, only along y.
     */
    public void drawRotatedString(String str, int x, int y) {
        // offsetY is how far below y the next glyph's top edge lies.
        int glyphLocation = 0, offsetY = 0;
        // Shifts the column by the gap between cell height and row height. With cellHeight 12 and
        // rowHeight set to 10, x moves 2 pixels left. With the equal values the constructor sets,
        // x does not move, and a rowHeight above cellHeight moves it right.
        x = x - (cellHeight - rowHeight);
        for (int i = 0; i < str.length(); i++) {
            // The table is the same as in drawString; a character's cell and advance are unchanged
            // by the rotation.
            switch (str.charAt(i)) {
            case ' ':
                glyphLocation = 0;
                break;
            case '!':
                glyphLocation = 1;
                break;
            case '"':
                glyphLocation = 2;
                break;
            case '#':
                glyphLocation = 3;
                break;
            case '$':
                glyphLocation = 4;
                break;
            case '%':
                glyphLocation = 5;
                break;
            case '&':
                glyphLocation = 6;
                break;
            case '\'':
                glyphLocation = 7;
                break;
            case '(':
                glyphLocation = 8;
                break;
            case ')':
                glyphLocation = 9;
                break;
            case '*':
                glyphLocation = 10;
                break;
            case '+':
                glyphLocation = 11;
                break;
            case ',':
                glyphLocation = 12;
                break;
            case '-':
                glyphLocation = 13;
                break;
            case '.':
                glyphLocation = 14;
                break;
            case '/':
                glyphLocation = 15;
                break;
            case '0':
                glyphLocation = 16;
                break;
            case '1':
                glyphLocation = 17;
                break;
            case '2':
                glyphLocation = 18;
                break;
            case '3':
                glyphLocation = 19;
                break;
            case '4':
                glyphLocation = 20;
                break;
            case '5':
                glyphLocation = 21;
                break;
            case '6':
                glyphLocation = 22;
                break;
            case '7':
                glyphLocation = 23;
                break;
            case '8':
                glyphLocation = 24;
                break;
            case '9':
                glyphLocation = 25;
                break;
            case ':':
                glyphLocation = 26;
                break;
            case ';':
                glyphLocation = 27;
                break;
            case '<':
                glyphLocation = 28;
                break;
            case '=':
                glyphLocation = 29;
                break;
            case '>':
                glyphLocation = 30;
                break;
            case '?':
                glyphLocation = 31;
                break;
            case '@':
                glyphLocation = 32;
                break;
            case 'A':
                glyphLocation = 33;
                break;
            case 'B':
                glyphLocation = 34;
                break;
            case 'C':
                glyphLocation = 35;
                break;
            case 'D':
                glyphLocation = 36;
                break;
            case 'E':
                glyphLocation = 37;
                break;
            case 'F':
                glyphLocation = 38;
                break;
            case 'G':
                glyphLocation = 39;
                break;
            case 'H':
                glyphLocation = 40;
                break;
            case 'I':
                glyphLocation = 41;
                break;
            case 'J':
                glyphLocation = 42;
                break;
            case 'K':
                glyphLocation = 43;
                break;
            case 'L':
                glyphLocation = 44;
                break;
            case 'M':
                glyphLocation = 45;
                break;
            case 'N':
                glyphLocation = 46;
                break;
            case 'O':
                glyphLocation = 47;
                break;
            case 'P':
                glyphLocation = 48;
                break;
            case 'Q':
                glyphLocation = 49;
                break;
            case 'R':
                glyphLocation = 50;
                break;
            case 'S':
                glyphLocation = 51;
                break;
            case 'T':
                glyphLocation = 52;
                break;
            case 'U':
                glyphLocation = 53;
                break;
            case 'V':
                glyphLocation = 54;
                break;
            case 'W':
                glyphLocation = 55;
                break;
            case 'X':
                glyphLocation = 56;
                break;
            case 'Y':
                glyphLocation = 57;
                break;
            case 'Z':
                glyphLocation = 58;
                break;
            case '[':
                glyphLocation = 59;
                break;
            case '\\':
                glyphLocation = 60;
                break;
            case ']':
                glyphLocation = 61;
                break;
            case '^':
                glyphLocation = 62;
                break;
            case '_':
                glyphLocation = 63;
                break;
            case '`':
                glyphLocation = 64;
                break;
            case 'a':
                glyphLocation = 65;
                break;
            case 'b':
                glyphLocation = 66;
                break;
            case 'c':
                glyphLocation = 67;
                break;
            case 'd':
                glyphLocation = 68;
                break;
            case 'e':
                glyphLocation = 69;
                break;
            case 'f':
                glyphLocation = 70;
                break;
            case 'g':
                glyphLocation = 71;
                break;
            case 'h':
                glyphLocation = 72;
                break;
            case 'i':
                glyphLocation = 73;
                break;
            case 'j':
                glyphLocation = 74;
                break;
            case 'k':
                glyphLocation = 75;
                break;
            case 'l':
                glyphLocation = 76;
                break;
            case 'm':
                glyphLocation = 77;
                break;
            case 'n':
                glyphLocation = 78;
                break;
            case 'o':
                glyphLocation = 79;
                break;
            case 'p':
                glyphLocation = 80;
                break;
            case 'q':
                glyphLocation = 81;
                break;
            case 'r':
                glyphLocation = 82;
                break;
            case 's':
                glyphLocation = 83;
                break;
            case 't':
                glyphLocation = 84;
                break;
            case 'u':
                glyphLocation = 85;
                break;
            case 'v':
                glyphLocation = 86;
                break;
            case 'w':
                glyphLocation = 87;
                break;
            case 'x':
                glyphLocation = 88;
                break;
            case 'y':
                glyphLocation = 89;
                break;
            case 'z':
                glyphLocation = 90;
                break;
            case '{':
                glyphLocation = 91;
                break;
            case '|':
                glyphLocation = 92;
                break;
            case '}':
                glyphLocation = 93;
                break;
            case '~':
                glyphLocation = 94;
                break;
            case '\u2122':
            case '\u0099':
                glyphLocation = 155;
                break;
            case '\u00A1':
                glyphLocation = 96;
                break;
            case '\u00A9':
                glyphLocation = 154;
                break;
            case '\u00AB':
                glyphLocation = 97;
                break;
            case '\u00AE':
                glyphLocation = 153;
                break;
            case '\u00BB':
                glyphLocation = 98;
                break;
            case '\u00BF':
                glyphLocation = 99;
                break;
            case '\u00C0':
                glyphLocation = 100;
                break;
            case '\u00C1':
                glyphLocation = 101;
                break;
            case '\u00C2':
                glyphLocation = 102;
                break;
            case '\u00C4':
                glyphLocation = 103;
                break;
            case '\u00C7':
                glyphLocation = 104;
                break;
            case '\u00C8':
                glyphLocation = 105;
                break;
            case '\u00C9':
                glyphLocation = 106;
                break;
            case '\u00CA':
                glyphLocation = 107;
                break;
            case '\u00CB':
                glyphLocation = 108;
                break;
            case '\u00CC':
                glyphLocation = 109;
                break;
            case '\u00CD':
                glyphLocation = 110;
                break;
            case '\u00CE':
                glyphLocation = 111;
                break;
            case '\u00CF':
                glyphLocation = 112;
                break;
            case '\u00D1':
                glyphLocation = 113;
                break;
            case '\u00D2':
                glyphLocation = 114;
                break;
            case '\u00D3':
                glyphLocation = 115;
                break;
            case '\u00D4':
                glyphLocation = 116;
                break;
            case '\u00D6':
                glyphLocation = 117;
                break;
            case '\u00D9':
                glyphLocation = 118;
                break;
            case '\u00DA':
                glyphLocation = 119;
                break;
            case '\u00DB':
                glyphLocation = 120;
                break;
            case '\u00DC':
                glyphLocation = 121;
                break;
            case '\u00DD':
                glyphLocation = 156;
                break;
            case '\u00DF':
                glyphLocation = 122;
                break;
            case '\u00E0':
                glyphLocation = 123;
                break;
            case '\u00E1':
                glyphLocation = 124;
                break;
            case '\u00E2':
                glyphLocation = 125;
                break;
            case '\u00E4':
                glyphLocation = 126;
                break;
            case '\u00E7':
                glyphLocation = 127;
                break;
            case '\u00E8':
                glyphLocation = 128;
                break;
            case '\u00E9':
                glyphLocation = 129;
                break;
            case '\u00EA':
                glyphLocation = 130;
                break;
            case '\u00EB':
                glyphLocation = 131;
                break;
            case '\u00EC':
                glyphLocation = 132;
                break;
            case '\u00ED':
                glyphLocation = 133;
                break;
            case '\u00EE':
                glyphLocation = 134;
                break;
            case '\u00EF':
                glyphLocation = 135;
                break;
            case '\u00F1':
                glyphLocation = 136;
                break;
            case '\u00F2':
                glyphLocation = 137;
                break;
            case '\u00F3':
                glyphLocation = 138;
                break;
            case '\u00F4':
                glyphLocation = 139;
                break;
            case '\u00F6':
                glyphLocation = 140;
                break;
            case '\u00F9':
                glyphLocation = 141;
                break;
            case '\u00FA':
                glyphLocation = 142;
                break;
            case '\u00FB':
                glyphLocation = 143;
                break;
            case '\u00FC':
                glyphLocation = 144;
                break;
            case '\u00FD':
                glyphLocation = 157;
                break;
            case '\u0153':
                glyphLocation = 145;
                break;
            case '\u0152':
                glyphLocation = 146;
                break;
            case '\u011E':
                glyphLocation = 147;
                break;
            case '\u011F':
                glyphLocation = 148;
                break;
            case '\u015F':
                glyphLocation = 150;
                break;
            case '\u015E':
                glyphLocation = 149;
                break;
            case '\u0130':
                glyphLocation = 151;
                break;
            case '\u0131':
                glyphLocation = 152;
                break;
            case '\u010C':
                glyphLocation = 158;
                break;
            case '\u010D':
                glyphLocation = 159;
                break;
            case '\u010E':
                glyphLocation = 160;
                break;
            case '\u010F':
                glyphLocation = 161;
                break;
            case '\u011A':
                glyphLocation = 162;
                break;
            case '\u011B':
                glyphLocation = 163;
                break;
            case '\u0147':
                glyphLocation = 164;
                break;
            case '\u0148':
                glyphLocation = 165;
                break;
            case '\u0158':
                glyphLocation = 166;
                break;
            case '\u0159':
                glyphLocation = 167;
                break;
            case '\u0160':
                glyphLocation = 168;
                break;
            case '\u0161':
                glyphLocation = 169;
                break;
            case '\u0164':
                glyphLocation = 170;
                break;
            case '\u0165':
                glyphLocation = 171;
                break;
            case '\u016e':
                glyphLocation = 172;
                break;
            case '\u016f':
                glyphLocation = 173;
                break;
            case '\u017d':
                glyphLocation = 174;
                break;
            case '\u017e':
                glyphLocation = 175;
                break;
            // Unknown chars fall back to cell 0 here too, so each one adds the space width plus
            // spacing to offsetY.
            default:// unknown characters use the space glyph
                glyphLocation = 0;
                break;
            }

            // TRANS_ROT90 turns the glyphWidth by cellHeight region clockwise into an image
            // cellHeight wide and glyphWidth tall, and the TOP | LEFT anchor applies to that
            // turned image. With x 100, both heights 12 and y 20, the first glyph covers columns
            // 88 to 99, starting at row 20.
            g.drawRegion(fontImage, glyphX[glyphLocation],
                glyphY[glyphLocation], glyphWidth[glyphLocation], cellHeight,
                Sprite.TRANS_ROT90, x - cellHeight, y + offsetY, Graphics.TOP
                    | Graphics.LEFT);
            // Moves down by width plus spacing: widths 5 and 4 with spacing 1 put the glyph tops
            // at y and y + 6, and the next glyph at y + 11.
            offsetY += glyphWidth[glyphLocation] + spacing;
        }
    }

    /**
     * Draws the string upward from y, each glyph turned a quarter turn counterclockwise
     * (TRANS_ROT270 is a three-quarter turn clockwise), so its top faces left. The column is
     * cellHeight wide with its left edge at x. Unlike drawRotatedString, this method applies no
     * rowHeight shift.
     */
    public void drawVerticalString(String str, int x, int y) {
        // offsetY is how far above y the current glyph's top edge lies; it grows before each draw.
        int glyphLocation = 0, offsetY = 0;
        for (int i = 0; i < str.length(); i++) {
            // Same cell table again. Because offsetY grows by glyph width, the cells chosen here
            // decide how far the text climbs.
            switch (str.charAt(i)) {
            case ' ':
                glyphLocation = 0;
                break;
            case '!':
                glyphLocation = 1;
                break;
            case '"':
                glyphLocation = 2;
                break;
            case '#':
                glyphLocation = 3;
                break;
            case '$':
                glyphLocation = 4;
                break;
            case '%':
                glyphLocation = 5;
                break;
            case '&':
                glyphLocation = 6;
                break;
            case '\'':
                glyphLocation = 7;
                break;
            case '(':
                glyphLocation = 8;
                break;
            case ')':
                glyphLocation = 9;
                break;
            case '*':
                glyphLocation = 10;
                break;
            case '+':
                glyphLocation = 11;
                break;
            case ',':
                glyphLocation = 12;
                break;
            case '-':
                glyphLocation = 13;
                break;
            case '.':
                glyphLocation = 14;
                break;
            case '/':
                glyphLocation = 15;
                break;
            case '0':
                glyphLocation = 16;
                break;
            case '1':
                glyphLocation = 17;
                break;
            case '2':
                glyphLocation = 18;
                break;
            case '3':
                glyphLocation = 19;
                break;
            case '4':
                glyphLocation = 20;
                break;
            case '5':
                glyphLocation = 21;
                break;
            case '6':
                glyphLocation = 22;
                break;
            case '7':
                glyphLocation = 23;
                break;
            case '8':
                glyphLocation = 24;
                break;
            case '9':
                glyphLocation = 25;
                break;
            case ':':
                glyphLocation = 26;
                break;
            case ';':
                glyphLocation = 27;
                break;
            case '<':
                glyphLocation = 28;
                break;
            case '=':
                glyphLocation = 29;
                break;
            case '>':
                glyphLocation = 30;
                break;
            case '?':
                glyphLocation = 31;
                break;
            case '@':
                glyphLocation = 32;
                break;
            case 'A':
                glyphLocation = 33;
                break;
            case 'B':
                glyphLocation = 34;
                break;
            case 'C':
                glyphLocation = 35;
                break;
            case 'D':
                glyphLocation = 36;
                break;
            case 'E':
                glyphLocation = 37;
                break;
            case 'F':
                glyphLocation = 38;
                break;
            case 'G':
                glyphLocation = 39;
                break;
            case 'H':
                glyphLocation = 40;
                break;
            case 'I':
                glyphLocation = 41;
                break;
            case 'J':
                glyphLocation = 42;
                break;
            case 'K':
                glyphLocation = 43;
                break;
            case 'L':
                glyphLocation = 44;
                break;
            case 'M':
                glyphLocation = 45;
                break;
            case 'N':
                glyphLocation = 46;
                break;
            case 'O':
                glyphLocation = 47;
                break;
            case 'P':
                glyphLocation = 48;
                break;
            case 'Q':
                glyphLocation = 49;
                break;
            case 'R':
                glyphLocation = 50;
                break;
            case 'S':
                glyphLocation = 51;
                break;
            case 'T':
                glyphLocation = 52;
                break;
            case 'U':
                glyphLocation = 53;
                break;
            case 'V':
                glyphLocation = 54;
                break;
            case 'W':
                glyphLocation = 55;
                break;
            case 'X':
                glyphLocation = 56;
                break;
            case 'Y':
                glyphLocation = 57;
                break;
            case 'Z':
                glyphLocation = 58;
                break;
            case '[':
                glyphLocation = 59;
                break;
            case '\\':
                glyphLocation = 60;
                break;
            case ']':
                glyphLocation = 61;
                break;
            case '^':
                glyphLocation = 62;
                break;
            case '_':
                glyphLocation = 63;
                break;
            case '`':
                glyphLocation = 64;
                break;
            case 'a':
                glyphLocation = 65;
                break;
            case 'b':
                glyphLocation = 66;
                break;
            case 'c':
                glyphLocation = 67;
                break;
            case 'd':
                glyphLocation = 68;
                break;
            case 'e':
                glyphLocation = 69;
                break;
            case 'f':
                glyphLocation = 70;
                break;
            case 'g':
                glyphLocation = 71;
                break;
            case 'h':
                glyphLocation = 72;
                break;
            case 'i':
                glyphLocation = 73;
                break;
            case 'j':
                glyphLocation = 74;
                break;
            case 'k':
                glyphLocation = 75;
                break;
            case 'l':
                glyphLocation = 76;
                break;
            case 'm':
                glyphLocation = 77;
                break;
            case 'n':
                glyphLocation = 78;
                break;
            case 'o':
                glyphLocation = 79;
                break;
            case 'p':
                glyphLocation = 80;
                break;
            case 'q':
                glyphLocation = 81;
                break;
            case 'r':
                glyphLocation = 82;
                break;
            case 's':
                glyphLocation = 83;
                break;
            case 't':
                glyphLocation = 84;
                break;
            case 'u':
                glyphLocation = 85;
                break;
            case 'v':
                glyphLocation = 86;
                break;
            case 'w':
                glyphLocation = 87;
                break;
            case 'x':
                glyphLocation = 88;
                break;
            case 'y':
                glyphLocation = 89;
                break;
            case 'z':
                glyphLocation = 90;
                break;
            case '{':
                glyphLocation = 91;
                break;
            case '|':
                glyphLocation = 92;
                break;
            case '}':
                glyphLocation = 93;
                break;
            case '~':
                glyphLocation = 94;
                break;
            case '\u2122':
            case '\u0099':
                glyphLocation = 155;
                break;
            case '\u00A1':
                glyphLocation = 96;
                break;
            case '\u00A9':
                glyphLocation = 154;
                break;
            case '\u00AB':
                glyphLocation = 97;
                break;
            case '\u00AE':
                glyphLocation = 153;
                break;
            case '\u00BB':
                glyphLocation = 98;
                break;
            case '\u00BF':
                glyphLocation = 99;
                break;
            case '\u00C0':
                glyphLocation = 100;
                break;
            case '\u00C1':
                glyphLocation = 101;
                break;
            case '\u00C2':
                glyphLocation = 102;
                break;
            case '\u00C4':
                glyphLocation = 103;
                break;
            case '\u00C7':
                glyphLocation = 104;
                break;
            case '\u00C8':
                glyphLocation = 105;
                break;
            case '\u00C9':
                glyphLocation = 106;
                break;
            case '\u00CA':
                glyphLocation = 107;
                break;
            case '\u00CB':
                glyphLocation = 108;
                break;
            case '\u00CC':
                glyphLocation = 109;
                break;
            case '\u00CD':
                glyphLocation = 110;
                break;
            case '\u00CE':
                glyphLocation = 111;
                break;
            case '\u00CF':
                glyphLocation = 112;
                break;
            case '\u00D1':
                glyphLocation = 113;
                break;
            case '\u00D2':
                glyphLocation = 114;
                break;
            case '\u00D3':
                glyphLocation = 115;
                break;
            case '\u00D4':
                glyphLocation = 116;
                break;
            case '\u00D6':
                glyphLocation = 117;
                break;
            case '\u00D9':
                glyphLocation = 118;
                break;
            case '\u00DA':
                glyphLocation = 119;
                break;
            case '\u00DB':
                glyphLocation = 120;
                break;
            case '\u00DC':
                glyphLocation = 121;
                break;
            case '\u00DD':
                glyphLocation = 156;
                break;
            case '\u00DF':
                glyphLocation = 122;
                break;
            case '\u00E0':
                glyphLocation = 123;
                break;
            case '\u00E1':
                glyphLocation = 124;
                break;
            case '\u00E2':
                glyphLocation = 125;
                break;
            case '\u00E4':
                glyphLocation = 126;
                break;
            case '\u00E7':
                glyphLocation = 127;
                break;
            case '\u00E8':
                glyphLocation = 128;
                break;
            case '\u00E9':
                glyphLocation = 129;
                break;
            case '\u00EA':
                glyphLocation = 130;
                break;
            case '\u00EB':
                glyphLocation = 131;
                break;
            case '\u00EC':
                glyphLocation = 132;
                break;
            case '\u00ED':
                glyphLocation = 133;
                break;
            case '\u00EE':
                glyphLocation = 134;
                break;
            case '\u00EF':
                glyphLocation = 135;
                break;
            case '\u00F1':
                glyphLocation = 136;
                break;
            case '\u00F2':
                glyphLocation = 137;
                break;
            case '\u00F3':
                glyphLocation = 138;
                break;
            case '\u00F4':
                glyphLocation = 139;
                break;
            case '\u00F6':
                glyphLocation = 140;
                break;
            case '\u00F9':
                glyphLocation = 141;
                break;
            case '\u00FA':
                glyphLocation = 142;
                break;
            case '\u00FB':
                glyphLocation = 143;
                break;
            case '\u00FC':
                glyphLocation = 144;
                break;
            case '\u00FD':
                glyphLocation = 157;
                break;
            case '\u0153':
                glyphLocation = 145;
                break;
            case '\u0152':
                glyphLocation = 146;
                break;
            case '\u011E':
                glyphLocation = 147;
                break;
            case '\u011F':
                glyphLocation = 148;
                break;
            case '\u015F':
                glyphLocation = 150;
                break;
            case '\u015E':
                glyphLocation = 149;
                break;
            case '\u0130':
                glyphLocation = 151;
                break;
            case '\u0131':
                glyphLocation = 152;
                break;
            case '\u010C':
                glyphLocation = 158;
                break;
            case '\u010D':
                glyphLocation = 159;
                break;
            case '\u010E':
                glyphLocation = 160;
                break;
            case '\u010F':
                glyphLocation = 161;
                break;
            case '\u011A':
                glyphLocation = 162;
                break;
            case '\u011B':
                glyphLocation = 163;
                break;
            case '\u0147':
                glyphLocation = 164;
                break;
            case '\u0148':
                glyphLocation = 165;
                break;
            case '\u0158':
                glyphLocation = 166;
                break;
            case '\u0159':
                glyphLocation = 167;
                break;
            case '\u0160':
                glyphLocation = 168;
                break;
            case '\u0161':
                glyphLocation = 169;
                break;
            case '\u0164':
                glyphLocation = 170;
                break;
            case '\u0165':
                glyphLocation = 171;
                break;
            case '\u016e':
                glyphLocation = 172;
                break;
            case '\u016f':
                glyphLocation = 173;
                break;
            case '\u017d':
                glyphLocation = 174;
                break;
            case '\u017e':
                glyphLocation = 175;
                break;
            // An unknown char still moves the text up by the space width plus spacing.
            default:// unknown characters use the space glyph
                glyphLocation = 0;
                break;
            }
            // Advancing before drawing places each glyph entirely above y, with a gap of spacing
            // pixels below it. With y 100, width 5 and spacing 1, offsetY becomes 6, so the glyph
            // fills rows 94 to 98 and row 99 stays free. A next glyph 4 pixels wide raises offsetY
            // to 11 and fills rows 89 to 92.
            offsetY += glyphWidth[glyphLocation] + spacing;
            // The turned image is cellHeight wide and glyphWidth tall, placed with its top-left at
            // (x, y - offsetY), so it covers columns x to x + cellHeight - 1.
            g.drawRegion(fontImage, glyphX[glyphLocation],
                glyphY[glyphLocation], glyphWidth[glyphLocation], cellHeight,
                Sprite.TRANS_ROT270, x, y - offsetY, Graphics.TOP
                    | Graphics.LEFT);

        }
    }
}
