package nordazo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: standard output and error copied into one buffer, row files for the acquisition
 * stand-in, and the values those rows hold.
 */
class Fixture
{
  /**
   * Standard output and error both land here; tests reset it before acting so that text from
   * earlier tests cannot satisfy their checks.
   */
  static ByteArrayOutputStream myOut = new ByteArrayOutputStream();
  
  /**
   * Runs once, when a test first touches Fixture. myOut is declared above, so it already exists
   * before any byte reaches the tee.
   */
  static
  {
    System.setOut(tee(System.out));
    System.setErr(tee(System.err));
  }
  
  static PrintStream tee(final PrintStream myPrintStream)
  {
    // Autoflush passes each println on at once, and the original console still gets every byte.
    return new PrintStream(
      new OutputStream()
      {
        // Only the single-byte write is overridden: OutputStream's array writes call it for each
        // byte, so both targets see every byte.
        public void write(int myInt)
        {
          myPrintStream.write(myInt);
          myOut.write(myInt);
        }
      }, true);
  }
  
  /**
   * Value of column col in line row of a row file: row 0 holds 0, -1, -2, ...
   */
  static int value(int row, int col)
  {
    // For example, value(2, 3) is 1997. Values stay distinct while col stays below 1000.
    return row * 1000 - col;
  }
  
  static File rows(int lines, int cols) throws IOException
  {
    StringBuilder myStringBuilder = new StringBuilder();
    for(int row = 0; row < lines; row++)
    {
      for(int col = 0; col < cols; col++)
        myStringBuilder.append(value(row, col)).append(' ');
      myStringBuilder.append('\n');
    }
    File myFile = File.createTempFile("rows", ".txt");
    myFile.deleteOnExit();
    Files.write(myFile.toPath(), myStringBuilder.toString().getBytes());
    return myFile;
  }
  
  /**
   * The values of count rows of 41 from a file of the given lines, starting at row first.
   */
  static int[] expected(int first, int count, int lines)
  {
    int[] myInt = new int[count * 41];
    for(int i = 0; i < myInt.length; i++)
      myInt[i] = value((first + i / 41) % lines, i % 41);
    return myInt;
  }
  
  static void waitFor(String what, BooleanSupplier myBooleanSupplier) throws InterruptedException
  {
    // Polls for up to about 10 s. The final assert checks once more, so a condition that turns
    // true on the last sleep still passes.
    for(int i = 0; i < 1000 && !myBooleanSupplier.getAsBoolean(); i++)
      Thread.sleep(10);
    assertTrue(what, myBooleanSupplier.getAsBoolean());
  }
}
