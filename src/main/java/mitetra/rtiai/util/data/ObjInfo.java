/*
 * Cursor over a byte array: pt is the next offset to read or write.
 */
package mitetra.rtiai.util.data;

public class ObjInfo
{
	public int 		pt;
	
	public byte[]	data;
}
