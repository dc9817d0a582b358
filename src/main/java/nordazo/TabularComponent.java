/*
 * Writes packet values as text in a grid 41 columns wide, each cell as wide as the panel over 41
 * and as tall as the panel over the row count. Each value is drawn in a colour built from the
 * value itself.
 */
package nordazo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

class TabularComponent extends NordazoComponent
{
  private static final long serialVersionUID = 1L;
  Font myFont = new Font("Dialog", Font.PLAIN, 10);
  public void paintData(Graphics myGraphics)
  {
    Dimension myDimension = getSize();
    myGraphics.setFont(myFont);
    myGraphics.setColor(Color.black);
    int[] myInt = myDataPacket.myInt;
    int cols = 41;
    int rows = myInt.length / cols;
    int count = 0;
    int dx = myDimension.width / cols;
    int dy = myDimension.height / rows;
    for(int row = 0; row < rows * 0 + 1; row++)
      for(int col = 0; col < cols; col++)
      {
        int val = myInt[count];
        // Color(int) takes the low 24 bits as RGB, so small values come out near black.
        myGraphics.setColor(new Color(val));
        myGraphics.drawString("" + val, col * dx + 2, row * dy + 10);
        count++;
      }
  }
  
  public Dimension getPrefDim()
  {
    return new Dimension(1200, 700);
  }
}
