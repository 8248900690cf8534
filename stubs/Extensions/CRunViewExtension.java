// Stand-in for the game runtime's base of an object that shows a view: the object (ho), the
// frame (rh) and the view, which is added to the runtime activity's content.
package Extensions;

import Conditions.CCndExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import android.view.View;
import android.view.ViewGroup;

public abstract class CRunViewExtension
{
	public CExtension ho;
	public CRun rh;
	public View view;

	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract boolean condition(int num, CCndExtension cnd);

	public void setView(View view)
	{
		this.view = view;
		MMFRuntime.inst.addContentView(view, new ViewGroup.LayoutParams(ho.hoImgWidth, ho.hoImgHeight));
	}
}
