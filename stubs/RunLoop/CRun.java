// Stand-in for the game runtime's frame (rh / hoAdRunHeader): only the application's name.
package RunLoop;

public class CRun
{
	public static class CRunApp
	{
		public String appName;
	}

	public CRunApp rhApp = new CRunApp();
}
