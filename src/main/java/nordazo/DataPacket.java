/*
 * Carries one bundle of decoded ints and a receive timestamp to a display component.
 */
package nordazo;

public class DataPacket
{
  long myLong = 0;
  int[] myInt = null;
}
