// Stand-in for the game runtime's log: writes each line to standard output.
package Runtime;

public class Log
{
	public static void Log(String line)
	{
		System.out.println(line);
	}
}
