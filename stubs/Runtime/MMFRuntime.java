// Stand-in for the game runtime's activity (the engine is not rebuilt): it only keeps the
// running instance and looks up the app's resources by "type/name".
package Runtime;

import android.app.Activity;
import android.os.Bundle;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
	}

	public int getResourceID(String name)
	{
		return getResources().getIdentifier(name, null, getPackageName());
	}
}
