// Stand-in for the game runtime's object creation info: the extension reads none of it.
package RunLoop;

public class CCreateObjectInfo
{
}
