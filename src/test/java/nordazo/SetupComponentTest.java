/*
 * Checks how SetupComponent tracks the low byte of each row's last column. The paint helper fills
 * a packet with zeros except in the last column, hands it to set, and paints it into an off-screen
 * 600 by 400 image.
 */
package nordazo;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SetupComponentTest
{
  /**
   * Paints a packet whose rows hold the given values in the last column.
   */
  static void paint(SetupComponent mySetupComponent, int... last)
  {
    DataPacket myDataPacket = new DataPacket();
    myDataPacket.myInt = new int[41 * last.length];
    for(int row = 0; row < last.length; row++)
      myDataPacket.myInt[41 * row + 40] = last[row];
    mySetupComponent.set(myDataPacket);
    Graphics myGraphics = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics();
    mySetupComponent.paintData(myGraphics);
  }
  
  @Test
  public void lowByteOfTheLastColumnIsTrackedAcrossRowsAndPackets()
  {
    SetupComponent mySetupComponent = new SetupComponent();
    mySetupComponent.setSize(600, 400);
    paint(mySetupComponent, 5, 5, 0x107);
    // 0x107 has low byte 7, so after 5, 5, 7 the previous value is 5 and the current one is 7,
    // seen once.
    assertEquals("5 7 1", mySetupComponent.prev + " " + mySetupComponent.last + " " + mySetupComponent.last_count);
    paint(mySetupComponent, 7, 7);
    // 7, 7 in the next packet continue the run, which raises the count to 3.
    assertEquals("5 7 3", mySetupComponent.prev + " " + mySetupComponent.last + " " + mySetupComponent.last_count);
    paint(mySetupComponent, 9);
    // A new value 9 makes 7 the previous value and restarts the count at 1.
    assertEquals("7 9 1", mySetupComponent.prev + " " + mySetupComponent.last + " " + mySetupComponent.last_count);
  }
}
