// Stand-in for the game runtime's action parameters: the values that the event sheet gives.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}

	public int getParamExpression(CRun rh, int num)
	{
		return ((Number) params[num]).intValue();
	}
}
