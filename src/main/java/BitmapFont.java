import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyph i sits in a 12-column atlas at x = (i % 12) * 11, y = (i / 12) * 17 and is 17 pixels tall.
 * For example, glyph 13 is at (11, 17). Digit d is glyph d + 16.
 */
public final class BitmapFont
{

    private Image fontImage = null;         // font bitmap image

    private short[] glyphX = new short[] {  // x-coordinate of glyph in image
      0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 
      66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 
      121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 
      55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 
      121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 
      55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110,
      121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 
      55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110,
      121
    };

    private short[] glyphY = new short[] {  // y-coordinate of glyph in image
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17, 17, 17, 17, 17, 17, 17, 17, 
      17, 17, 17, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 51, 51, 51, 
      51, 51, 51, 51, 51, 51, 51, 51, 51, 68, 68, 68, 68, 68, 68, 68, 68, 68, 
      68, 68, 68, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 102, 102, 
      102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 119, 119, 119, 119, 
      119, 119, 119, 119, 119, 119, 119, 119, 136, 136, 136, 136, 136, 136, 
      136, 136, 136, 136, 136, 136, 153, 153, 153, 153, 153, 153, 153, 153, 
      153, 153, 153, 153, 170, 170, 170, 170, 170, 170, 170, 170, 170, 170, 
      170, 170, 187, 187, 187, 187, 187, 187, 187, 187, 187, 187, 187, 187
    };

    private byte[] glyphWidth = new byte[] {// width of glyph in image
      3, 3, 5, 7, 7, 9, 7, 3, 4, 4, 5, 7, 4, 4, 3, 5, 6, 4, 6, 6, 7, 6, 6, 6, 6, 6, 3, 4, 6, 6, 6, 6, 9, 
      7, 6, 7, 7, 6, 6, 7, 7, 3, 5, 6, 6, 7, 7, 7, 6, 7, 7, 6, 7, 7, 7, 9, 7, 
      7, 6, 4, 4, 4, 7, 3, 6, 6, 5, 6, 6, 5, 6, 6, 3, 4, 6, 3, 7, 6, 6, 6, 6, 
      5, 5, 5, 6, 5, 7, 6, 5, 5, 5, 3, 5, 8, 8, 6, 7, 7, 7, 7, 7, 6, 6, 6, 6, 
      3, 4, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 
      3, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 3
    };

    private short[][] glyphSequences = null;    // glyph sequences of the loaded language
    private Graphics graphics = null;   // reference to global graphics object
    private int scrollX;                // starting x-coordinate for scrolling

    /**
     * Constructor called to initialize font image, glyph sequences & x-coord.
     * used for scrolling text.
     * 
     * @param graphics Graphics object reference to use to draw glyphs.
     */
    public BitmapFont (Graphics graphics)
    {
      // The data file must hold exactly 166 sequences, each ending in -1.
      glyphSequences = new short[166][];
      
      try
      {
        // load font PNG image file
        fontImage = Image.createImage ("/7s_Font.png");
      }
      catch (Exception e)
      {
        e.printStackTrace ();
      }

      // Saved languages 0 and 1 both load file 0; any other value n loads file n - 1.
      if (SaveStore.language == 0)
      {
        // load English font data file
        loadLanguage (0);
      }
      else
      {
        // load font data file of saved language
        loadLanguage (SaveStore.language - 1);
      }
      
      this.graphics = graphics;
      scrollX = ScreenUtil.screenWidth;
    }
    
    /**
     * Method that loads glyph sequences for a language from its data file.
     * 
     * @param langIndex Index of language to be loaded.
     */
    public final void loadLanguage (int langIndex)
    {
      InputStream is = null;

      try
      {
        // An index outside 0..5 opens no stream. The first read then fails inside the try and no
        // sequences are loaded.
        switch (langIndex)
        {
          case 0:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_En.dat");
            break;

          case 1:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_Du.dat");
            break;

          case 2:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_Fr.dat");
            break;

          case 3:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_Ge.dat");
            break;

          case 4:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_It.dat");
            break;

          case 5:
            is = getClass ().getResourceAsStream ("/Data_Music/7s_Sp.dat");
            break;
        }

        // If a read fails partway through, the sequences loaded so far are kept. The rest keep
        // whatever this array held before, either null or the previous language.
        DataInputStream dis = new DataInputStream (is);

        // prepare buffer for reading data from DataInputStream
        short[] seq = new short[900];
        int index;
        short value;

        // read all sequences; each one is terminated by -1
        for(int i = 0; i < 166; i++)
        {
          index = 0;
          // Each glyph index is a big-endian 16-bit value. 0 is a space, 300 a line break and 301
          // a marker handled by drawParagraph.
          while ((value = dis.readShort ()) != -1)
          {
            seq[index] = value;
            index++;
          }
          glyphSequences[i] = new short[index];
          System.arraycopy (seq, 0, glyphSequences[i], 0, index);
        }

        // close InputStream since reading is completed
        dis.close ();
      }
      catch (Exception e)
      {
        e.printStackTrace ();
      }
    }

    /**
     * Method that draws a glyph sequence at given (x, y) coordinates.
     * 
     * @param seqIndex Index of glyph sequence to be drawn.
     * @param x X-coordinate of point to draw glyph sequence at.
     * @param y Y-coordinate of point to draw glyph sequence at.
     */
    public final void drawSequence (int seqIndex, int x, int y)
    {
      short glyphIndex;
      for (int i = 0; i < glyphSequences [seqIndex].length; i++)
      {
        glyphIndex = glyphSequences[seqIndex][i];
        try
        {
          // Drawing errors are swallowed so one bad glyph does not stop the line. The pen still
          // advances below.
          graphics.drawRegion (fontImage, glyphX[glyphIndex], 
            glyphY[glyphIndex], glyphWidth[glyphIndex], 17, 0, 
            x, y, 0);
        }
        catch (Exception e)
        {}
        // Glyphs are separated by 1 pixel of spacing.
        x += glyphWidth[glyphIndex] + 1;
      }
    }

    /**
     * Method that verifies if the word starting at the given index still fits 
     * into the current line, keeping a 5 pixel right margin.
     * 
     * @param seqIndex Index of glyph sequence.
     * @param index Index of item to start comparison from.
     * @param xPos X-coord. of item to be checked.
     * @return 'true' if line fits screen, else 'false'.
     */
    private final boolean fitsLine (int seqIndex, int index, int xPos)
    {
      // Measures the word starting at index, up to the next space (0), line break (300) or the
      // sequence end.
      int x = xPos;
      int i = index;
      while(i < glyphSequences[seqIndex].length && 
        glyphSequences[seqIndex][i] != 0 && glyphSequences[seqIndex][i] != 300)
      {
        x += glyphWidth [glyphSequences[seqIndex][i]] + 1;
        i++;
      }
      // On a 176-pixel screen the word must end before x = 171.
      if (x < ScreenUtil.screenWidth - 5)
      {
        return true;
      }
      return false;
    }
    
    /**
     * Method used to determine width of glyph sequence in pixels.
     * 
     * @param index Index of sequence to measure.
     * @return Width in pixels of the measured sequence.
     */
    public final int measureSequence (int index)
    {
      int width = 0;
      for (int i = glyphSequences [index].length - 1; i >= 0; i--)
      {
        // The total includes the 1-pixel gap after the last glyph.
        width += glyphWidth [glyphSequences[index][i]] + 1;
      }
      return width;
    }

    /**
     * Method that draws a number right-aligned at the (x, y) coordinates given.
     * 
     * @param number Number to be drawn.
     * @param x X-Coordinate of right-aligned element.
     * @param y Y-Coordinate of element.
     */
    public final void drawNumber (int number, int x, int y)
    {
      int num;
      int pos = x;
      // Digits are drawn right to left. The do-while draws a single "0" for 0. Expects number >=
      // 0, since a negative remainder gives an index below 16.
      do
      {
        num = number % 10 + 16;
        number /= 10;
        pos -= glyphWidth [num] + 1;
        try
        {
          graphics.drawRegion (fontImage, glyphX [num], glyphY[num], 
          glyphWidth[num], 17, 0, pos, y, 0);
        }
        catch (Exception e)
        {
        }
      }
      while (number > 0);
    }

    /**
     * Method that draws a value with two decimals right-aligned at the ending
     * coordinates given in pixels.
     * 
     * @param percent Value to be drawn.
     * @param x X-coord. of top-right corner of right-aligned element.
     * @param y Y-coord. of top-right corner of right-aligned element.
     */
    final void drawPercent (float percent, int x, int y)
    {
      // Truncates rather than rounds. For example, 12.345 becomes 1234 and draws "12.34", and 0.05
      // draws "0.05".
      int percentage = (int)(percent * 100);
      int num = percentage % 10 + 16;
      percentage /= 10;
      int pos = x - (glyphWidth[num] + 1);

      // drawing second decimal digit
      graphics.drawRegion (fontImage, glyphX[num], glyphY[num], glyphWidth[num], 
        17, 0, pos, y, 0);
        
      num = percentage % 10 + 16;
      percentage /= 10;
      pos -= glyphWidth[num] + 1;

      // drawing first decimal digit
      graphics.drawRegion (fontImage, glyphX[num], glyphY[num], glyphWidth[num], 
        17, 0, pos, y, 0);
        
      pos -= glyphWidth[14] + 1;
      // draw decimal point
      graphics.drawRegion (fontImage, glyphX[14], glyphY[14], glyphWidth[14], 17,
        0, pos, y, 0);

      // draw remaining digits
      do
      {
        num = percentage % 10 + 16;
        percentage /= 10;
        pos -= glyphWidth[num] + 1;
        graphics.drawRegion (fontImage, glyphX[num], glyphY[num], glyphWidth[num], 
          17, 0, pos, y, 0);
      }
      while (percentage > 0);
    }
    
    /**
     * Method that draws a character at the (x, y) cooridinates given.
     * 
     * @param index Index of glyph to be drawn.
     * @param x X-Coordinate of point to draw glyph at.
     * @param y Y-Coordinate of point to draw glyph at.
     */
    final void drawGlyph (byte index, int x, int y)
    {
      // The index is a byte, so only glyphs 0..127 can be drawn here.
      graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
        glyphWidth[index], 17, 0, x, y, 0);
    }
    
    /**
     * Method that draws a sequence of characters at the (x, y) cooridinates 
     * given.
     * 
     * @param glyphIndex Array containing indexes of glyphs to be drawn.
     * @param x X-Coordinate of point to draw glyph at.
     * @param y Y-Coordinate of point to draw glyph at.
     * @param length Number of glyphs to draw.
     */
    final void drawGlyphs (byte[] glyphIndex, int x, int y, int length)
    {
      // length must not exceed glyphIndex.length.
      for (int i = 0; i < length; i++)
      {
        byte index = glyphIndex[i];
        graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
          glyphWidth[index], 17, 0, 
          x, y, 0);
        x += glyphWidth[index] + 1;
      }
    }
    
    final int measureGlyphs (byte[] index, int len)
    {
      int size = 0;
      for (int i = len - 1; i >= 0; i--)
      {
        size += glyphWidth[index[i]] + 1;
      }
      return size;  
    }
    
    /**
     * Method that draws formatted time (MM:SS) right-aligned at the (x, y) 
     * coordinates given.
     * 
     * @param mins Minutes to be drawn.
     * @param secs Seconds to be drawn.
     * @param x X-coord. of right-aligned element.
     * @param y Y-coord. of right-aligned element.
     */
    public final void drawTime (int mins, int secs, int x, int y)
    {
      // Digits use fixed 8-pixel cells and the colon a 5-pixel slot, all 16 pixels tall. Right to
      // left: x-8, x-16, colon at x-21, then x-29 and x-37.
      int index = secs % 10 + 16;
      int time = secs / 10;
      
      // unit digit of seconds
      graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
        glyphWidth[index], 16, 0, x - 8, y, 0);

      index = time % 10 + 16;
      
      // first digit of seconds
      graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
        glyphWidth[index], 16, 0, x - 8 * 2, y, 0);
      
      // draw colon separating seconds & minutes
      graphics.drawRegion (fontImage, glyphX[26], glyphY[26], glyphWidth[26], 
        16, 0, x - 8 * 2 - 5, y, 0);

      // Only the last two digits of mins are shown, so 123 minutes draws "23".
      index = mins % 10 + 16;
      time = mins / 10;
      
      // unit digit of minutes
      graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
        glyphWidth[index], 16, 0, x - 8 * 3 - 5, y, 0);

      index = time % 10 + 16;

      // first digit of minutes
      graphics.drawRegion (fontImage, glyphX[index], glyphY[index], 
        glyphWidth[index], 16, 0, x - 8 * 4 - 5, y, 0);
    }

    /**
     * Method that draws an interger right-aligned at the (x, y) coordinates.
     * 
     * @param num Number to be drawn.
     * @param x X-Coordinate of right-aligned element.
     * @param y Y-Coordinate of element.
     */
    final void drawInteger (int num, int x, int y)
    {
      int digit;
      int pos = x;
      do
      {
        digit = num % 10 + 16;
        num /= 10;
        pos -= glyphWidth [digit] + 1;
        graphics.drawRegion (fontImage, glyphX[digit], glyphY[digit], 
          glyphWidth[digit], 17, 0, pos, y, 0);
      }
      while (num>0);
    }
     
    /**
     * Method that draws a scrolling ticker at the given y-coordinate. Each call 
     * moves the ticker 2 pixels to the left and restarts it at the right edge 
     * of the screen once it has scrolled out.
     * 
     * @param seqIndex Index of scrolling message/sequence to be drawn.
     * @param offset Distance the ticker may leave the screen on the left.
     * @param yPos Y-coord. at which to draw scrolling ticker.
     */
    final void drawScrolling (int seqIndex, int offset, int yPos)
    {
      // The text is drawn at the position from before this call's 2-pixel step.
      int x = scrollX;
      int index;
      int y = yPos;
      int size = glyphSequences [seqIndex].length;
      
      // scrollX is shared by every sequence drawn with this font. With a 176-pixel screen and an
      // offset of 200, one pass takes about 190 calls.
      if (-scrollX > offset)
      {
        scrollX = ScreenUtil.screenWidth;
      }
      
      scrollX -= 2;
      for(int i = 0; i < size; i++)
      {
        index = glyphSequences[seqIndex][i];
        graphics.drawRegion(fontImage, glyphX[index], glyphY[index], 
          glyphWidth[index], 17, 0, x, y, 0);
        x += glyphWidth[index] + 1;
      }
    }

    /**
     * Method that draws right-aligned date (DD-MM-YYYY) at the (x, y) 
     * coordinates given.
     * 
     * @param day Day to be drawn.
     * @param month Month to be drawn.
     * @param year Year to be drawn.
     * @param x X-coord. of right-aligned element.
     * @param y Y-coord. of right-aligned element.
     */
    final void drawDate (int day, int month, int year, int x, int y)
    {
      int num;
      int pos = x;
      
      // draw year in YYYY format
      for (int i = 0; i < 4; i++)
      {
        num = year % 10 + 16;
        year /= 10;
        pos -= glyphWidth[num] + 1;
        graphics.drawRegion (fontImage, glyphX[num], glyphY[num], 
          glyphWidth[num], 17, 0, pos, y, 0);
      }
      
      // draw separator between year & month
      pos -= glyphWidth[13] + 1;
      // Glyph 13 is the separator drawn between the date fields.
      graphics.drawRegion (fontImage, glyphX[13], glyphY[13], glyphWidth[13], 
        17, 0, pos, y, 0);
        
      // draw month in MM format
      for (int i = 0; i < 2; i++)
      {
        num = month % 10 + 16;
        month /= 10;
        pos -= glyphWidth[num] + 1;
        graphics.drawRegion (fontImage, glyphX[num], glyphY[num], 
          glyphWidth[num], 17, 0, pos, y, 0);
      }
      
      // draw separator between month & day
      pos -= glyphWidth[13] + 1;
      graphics.drawRegion (fontImage, glyphX[13], glyphY[13], glyphWidth[13], 
        17, 0, pos, y, 0);
        
      // draw day in DD format
      for (int i = 0; i < 2; i++)
      {
        num = day % 10 + 16;
        day /= 10;
        pos -= glyphWidth[num] + 1;
        graphics.drawRegion (fontImage, glyphX[num], glyphY[num], 
          glyphWidth[num], 17, 0, pos, y, 0);
      }
    }

    /**
     * Method that draws paragraphs of text on screen conforming to the margins 
     * given.
     * 
     * @param index Index of paragraph to be drawn.
     * @param x Not used; lines always start at x = 5.
     * @param y Top-margin of paragraph.
     * @param bot Bottom margin of paragraph.
     * @param lines No. of lines to be skipped during drawing.
     * @param specialRules Not used.
     * @return 'true' if the rest of the paragraph has been drawn, 'false' if 
     *         drawing stopped at the bottom margin.
     */
    public final boolean drawParagraph (int index, int x, int y, int bot, 
      int lines, int specialRules)
    {
      int currX = 5; // current X-coord./position of paragraph
      int currY = y; // current Y-coord./position of paragraph
      int char_;       // current glyph index
      int i = 0;     // glyph counter

      /* if 'lines' is 0, drawing starts with the first line, else the 
       * 'lines' number of lines are skipped before drawing.
       */
      if (lines > 0)
      {
        // read and increment glyph counters till start of a new line is reached
        while (i < glyphSequences[index].length)
        {
          // if token equivalent to Enter key is found, decrement 'lines'
          if ((char_ = glyphSequences[index][i]) == 300)
          {
            currX = 5;
            // if no more lines need to be skipped, then i++ & break
            if (--lines <= 0)
            {
              // Step past the break so drawing starts on the next line's first glyph.
              i++;
              break;
            }
          }
          // token 301 doesn't move the position while skipping
          else if (char_ != 301)
          {
            currX += glyphWidth[char_] + 1;
            // after a space, wrap if the next word doesn't fit the line
            if (char_ == 0)
            {
              if (!fitsLine (index, (i + 1), currX))
              {
                currX = 5;
                // if no more lines need to be skipped, then i++ & break
                if (--lines <= 0)
                {
                  i++;
                  break;
                }
              }
            }
          }
          i++;
        }
      }

      // Drawing always starts at the left margin of 5, whatever the skip pass left in currX.
      currX = 5;

      // start drawing at the new position
      for (; i < glyphSequences[index].length; i++)
      {
        // if next token is equivalent to Enter key, then check if new line
        // is going beyond the bottom-margin, else increment 'currY'
        if ((char_ = glyphSequences[index][i]) == 300)
        {
          currX = 5;
          currY += 17;
          // Lines are 17 pixels apart and stop once currY passes bot - 10. For example, with y =
          // 40 and bot = 120, lines are drawn at 40, 57, 74, 91 and 108.
          if ((bot - 10) < currY)
          {
            return false;  // new line goes beyond the bottom-margin
          }
          continue;
        }
        else if (char_ == 301)
        {
          // Token 301 moves the pen to x = 2, left of the normal margin of 5.
          currX = 2;
          continue;
        }
        graphics.drawRegion (fontImage, glyphX[char_], glyphY[char_], 
          glyphWidth[char_], 17, 0, currX, currY, 0);

        currX += glyphWidth[char_] + 1;

        // after a space, wrap if the next word doesn't fit the line and check 
        // if the new line exceeds the bottom-margin
        if (char_ == 0)
        {
          if (!fitsLine (index, (i + 1), currX))
          {
            currX = 5;
            currY += 17;
            if ((bot - 10) < currY)
            {
              return false;  // new line goes beyond the bottom-margin
            }
            continue;
          }
        }
      }
      return true;   // rest of paragraph has been drawn successfully
    }

    /**
     * Method that draws a glyph sequence wrapped to the screen width.
     * 
     * @param index Index of sequence to be drawn.
     * @param x Left-margin of sequence to be drawn.
     * @param y Top-margin of sequence to be drawn.
     */
    public final void drawWrapped (int index, int x, int y)
    {
      // There is no bottom limit here. Wrapped lines return to x, but fitsLine still measures
      // against the screen width minus 5.
      int currX = x;
      int currY = y;
      int char_;

      // draw message from starting x & y positions
      for (int i = 0; i < glyphSequences[index].length; i++)
      {
        if ((char_ = glyphSequences[index][i]) == 300)
        {
          currX = x;
          currY += 17;
          continue;
        }
        try
        {
          graphics.drawRegion (fontImage, glyphX[char_], glyphY[char_], 
            glyphWidth[char_], 17, 0, currX, currY, 0);
        }
        catch (Exception e)
        {
          // A failed glyph is logged and skipped; the pen still advances.
          System.out.println (e);
        }

        currX += glyphWidth[char_] + 1;

        // after a space, wrap if the next word doesn't fit the line
        if (char_ == 0)
        {
          if (!fitsLine (index, (i + 1), currX))
          {
            currX = x;
            currY += 17;
            continue;
          }
        }
      }
    }
}
