/*
 * Draws each of the 41 values of the packet's first row at a position and with a caption from
 * Scan, and marks zero values with a red box. It also prints the packet time and tracks the low
 * byte of column 40 across all rows.
 */
package nordazo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class SetupComponent extends NordazoComponent
{
  private static final long serialVersionUID = 1L;
  Font myFont = new Font("Dialog", Font.PLAIN, 10);
  
  /**
   * Counts how many rows showed each low-byte value, in key order.
   */
  Map<Integer,Long> myMap = new TreeMap<Integer,Long>();
  int prev = 0;
  int last = 0;
  int last_count = 0;
  /**
   * Compared by reference to the packet's array, so a repaint of the same packet skips the count.
   */
  int[] counted = null;
  
  public void paintData(Graphics myGraphics)
  {
    Dimension myDimension = getSize();
    myGraphics.setFont(myFont);
    FontMetrics myFontMetrics = myGraphics.getFontMetrics();
    long myLong = myDataPacket.myLong;
    int[] myInt = myDataPacket.myInt;
    int cols = 41;
    int rows = myInt.length / cols;
    int count = 0;
    // Maps plot coordinates -1.1..1.1 onto the panel: x = (1.1 + px) / 2.2 * width, so px = 0 is
    // the centre and y is flipped so larger values go up.
    double ofs = 1.1;
    for(int col = 0; col < cols; col++)
    {
      int x = (int) ((ofs + Scan.plot[col][0]) / (2 * ofs) * myDimension.width);
      int y = (int) ((ofs - Scan.plot[col][1]) / (2 * ofs) * myDimension.height);
      // count equals col here, so only the first row's values are shown.
      int val = myInt[count];
      if(val == 0)
      {
        myGraphics.setColor(Color.red);
        myGraphics.fillRect(x - 15, y, 30, 20);
      }
      myGraphics.setColor(Color.black);
      String myString = Scan.label[col];
      myGraphics.drawString(myString, x - myFontMetrics.stringWidth(myString) / 2, y);
      myString = "" + val;
      myGraphics.drawString(myString, x - myFontMetrics.stringWidth(myString) / 2, y + 12);
      count++;
    } 
    // Tracks the low byte of the last column across rows and packets: the previous value, the
    // current value, and how many rows in a row it has held. A packet painted again is not counted
    // again.
    for(int row = 0; row < rows && myInt != counted; row++)
    {
      // Masks to 0..255: 0x1234 gives 0x34 = 52.
      int val = (myInt[cols * row + 40] & 0xFF);
      if(val != last)
      {
        prev = last;
        last = val;
        last_count = 0;
      }
      last_count++;
      myMap.put(val, myMap.containsKey(val) ? myMap.get(val) + 1L : 1L);
    }
    counted = myInt;
    myGraphics.drawString(myDateFormat.format(new Date(myLong)), 0, 12);
    myGraphics.drawString(prev + " " + last + " " + last_count, 50, 50);
  } 

  public Dimension getPrefDim()
  {
    return new Dimension(600, 400);
  }
}
