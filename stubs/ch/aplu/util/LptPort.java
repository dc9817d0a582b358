package ch.aplu.util;

/**
 * Stand-in for the parallel-port driver library's LptPort, for machines without a parallel port.
 * It keeps the port address and prints each value written to it on standard output.
 */
public class LptPort
{
  private int port = 0;
  
  public int open(int port)
  {
    this.port = port;
    return 0;
  }
  
  public void writeData(int myInt)
  {
    // Only prints, unlike the library, which writes the value to the port.
    System.out.println(String.format("lpt %X <- %d", port, myInt));
  }
  
  public void close()
  {
    System.out.println(String.format("lpt %X closed", port));
  }
}
