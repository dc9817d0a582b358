/*
 * Singleton created on first use: it loads the jlptport native library, opens LptPort at 0x378 and
 * prints a message if open returns nonzero.
 */
package nordazo;

import ch.aplu.util.LptPort;

public class StaticLptPort
{
  public static final int port  = 0x378;
  
  private static StaticLptPort instance = new StaticLptPort();
  
  private LptPort myLptPort;
  
  private StaticLptPort()
  {
    System.loadLibrary("jlptport");
    myLptPort = new LptPort();
    int err = myLptPort.open(port);
    if (err != 0)
      System.out.println("problem with lpt port");
  }

  private void close()
  {
    myLptPort.close();
  }
  
  static void writeByte(int myInt)
  {
    instance.myLptPort.writeData(myInt);
  }
}
