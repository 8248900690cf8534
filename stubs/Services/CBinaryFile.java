// Stand-in for the game runtime's reader of an object's property data (little-endian).
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile
{
	public boolean bUnicode;
	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes)
	{
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	/** Reads size characters, two bytes each when bUnicode, and cuts the text at the first zero. */
	public String readString(int size)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < size; i++)
		{
			text.append(bUnicode ? data.getChar() : (char) (data.get() & 0xff));
		}
		int end = text.indexOf("\0");
		return end < 0 ? text.toString() : text.substring(0, end);
	}
}
