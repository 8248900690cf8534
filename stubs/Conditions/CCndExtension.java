// Stand-in for the game runtime's condition parameters: the extension reads none.
package Conditions;

public class CCndExtension
{
}
