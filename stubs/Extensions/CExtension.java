// Stand-in for the game runtime's object (ho): its position and size, the expression parameters,
// and the events it pushes, asked of the extension's conditions as the engine's event loop does.
package Extensions;

import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import android.content.Context;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class CExtension
{
	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	public final CRun hoAdRunHeader = new CRun();
	/** The parameters of the expression being evaluated, in order. */
	public final Deque<CValue> expParams = new ArrayDeque<CValue>();
	/** Each event code that fired, in order. */
	public final List<Integer> events = new ArrayList<Integer>();
	private final CRunViewExtension ext;

	private CExtension(CRunViewExtension ext)
	{
		this.ext = ext;
	}

	/** Creates the object as the engine does, from its property data: width, height, app id. */
	public static <T extends CRunViewExtension> T create(T ext, int width, int height, String appId)
	{
		ByteBuffer data = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) width).putShort((short) height);
		for (int i = 0; i < appId.length(); i++)
		{
			data.putChar(appId.charAt(i));
		}
		ext.ho = new CExtension(ext);
		ext.rh = ext.ho.hoAdRunHeader;
		ext.rh.rhApp.appName = MMFRuntime.inst.getApplicationInfo().loadLabel(MMFRuntime.inst.getPackageManager()).toString();
		ext.createRunView(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
		return ext;
	}

	public void setWidth(int width)
	{
		hoImgWidth = width;
	}

	public void setHeight(int height)
	{
		hoImgHeight = height;
	}

	public Context getControlsContext()
	{
		return MMFRuntime.inst;
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}

	public void pushEvent(int code, int param)
	{
		if (ext.condition(code, new CCndExtension()))
		{
			events.add(code);
		}
	}
}
