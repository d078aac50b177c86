/*
 * Packs ints, raw bytes and length-prefixed strings into the byte array of an ObjInfo, and reads
 * them back, advancing its pt cursor by the bytes used. The plain methods are big-endian and the
 * Ex variants are little-endian. Reads must follow the same order and byte order as the writes,
 * since nothing in the data marks where one field ends.
 */
package mitetra.rtiai.util.data;

import java.io.UnsupportedEncodingException;

public class ConvertHelper
{
	
	
    /**
     * Little-endian: 0x01020304 becomes {04, 03, 02, 01}, lowest byte first.
     */
    public static byte[] convertFromIntEx(int value)
    {
        byte[] msg = new byte[4];

        msg[3] = (byte)((value >> 24) & 0xff);
        msg[2] = (byte)((value >> 16) & 0xff);
        msg[1] = (byte)((value >> 8) & 0xff);
        msg[0] = (byte)(value & 0xff);

        return msg;
    }
    
    public static int convertFromBytesEx(byte[] value)
    {
    	// Returns -1 unless the array is non-null and exactly 4 bytes long; the & 0xff masks keep
    	// negative bytes from sign-extending into the higher bits.
    	int result = -1;
    	
    	if(value !=null && value.length == 4)
    	{
    		result = ((value[3] & 0xff) << 24) | ((value[2] & 0xff) << 16) | ((value[1] & 0xff) << 8) | (value[0] & 0xff);
    	}

        return result;
    }
    
    

    public static void appIntEx(int value, ObjInfo info)
    {
    	// Nothing is written and pt stays put when the 4 bytes would run past the end of data or
    	// pt is negative.
    	if(info !=null&& info.data !=null)
    	{
	    	if(info.pt >=0 && info.pt + 4 <= info.data.length)
	    	{
	    		byte[] idata = convertFromIntEx(value);
				
	    		System.arraycopy(idata, 0, info.data, info.pt, 4);
				
	    		info.pt += 4;
	    	}
    	}
    }
    
    public static int getIntEx(ObjInfo info)
    {
    	// Reads 4 bytes at pt as little-endian; if fewer than 4 remain, getBytes returns null and
    	// the result is -1.
    	return convertFromBytesEx(getBytes(info,4));
    }

    
    
    
    
    /**
     * Big-endian counterpart of convertFromIntEx: 0x01020304 becomes {01, 02, 03, 04}.
     */
    public static byte[] convertFromInt(int value)
    {
        byte[] msg = new byte[4];

        msg[0] = (byte)((value >> 24) & 0xff);
        msg[1] = (byte)((value >> 16) & 0xff);
        msg[2] = (byte)((value >> 8) & 0xff);
        msg[3] = (byte)(value & 0xff);

        return msg;
    }
    
    public static int convertFromBytes(byte[] value)
    {
    	int result = -1;
    	
    	if(value !=null && value.length == 4)
    	{
    		result = ((value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16) | ((value[2] & 0xff) << 8) | (value[3] & 0xff);
    	}

        return result;
    }
    
    

    public static void appInt(int value, ObjInfo info)
    {
    	if(info !=null&& info.data !=null)
    	{
	    	if(info.pt >=0 && info.pt + 4 <= info.data.length)
	    	{
	    		byte[] idata = convertFromInt(value);
				
	    		System.arraycopy(idata, 0, info.data, info.pt, 4);
				
	    		info.pt += 4;
	    	}
    	}
    }
    
    public static void appBytes(byte[] value, ObjInfo info)
    {
    	if(info !=null&& value !=null && info.data !=null)
    	{
	    	if(info.pt >=0 && info.pt + value.length <= info.data.length)
	    	{
				
	    		System.arraycopy(value, 0, info.data, info.pt, value.length);
				
	    		info.pt += value.length;
	    	}
    	}
    }
    

    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes; null writes length 0, which
     * getString reads back as an empty string. Example: "ab" adds 00 00 00 02 61 62 and moves pt
     * by 6.
     */
    public static void appString(String value, ObjInfo info)
    {
    	if(value !=null)
    	{
    		try
    		{
				byte[] data = value.getBytes("utf-8");
				
				appInt(data.length,info );
				
				appBytes(data,info );
				
    		} catch (UnsupportedEncodingException e)
    		{
				e.printStackTrace();
				
				appInt(0,info );
    		}
    	}
    	else
		{
			appInt(0,info );
		}
    }
    
    
    public static byte[] getBytes(ObjInfo info,int len)
    {
    	byte[] data = null;
    	
    	if(info !=null&& info.data !=null )
    	{
	    	if(len > 0)
	    	{
	    	
		    	// Nothing is copied and pt stays put when fewer than len bytes remain; a len of 0
		    	// or less also yields null.
		    	if(info.pt + len <= info.data.length)
		    	{
		    		data = new byte[len];
					
		    		System.arraycopy(info.data, info.pt, data, 0, len);
					
		    		info.pt += len;
		    	}
	    	}
    	}
    	
    	return data;
    }
    
    public static int getInt(ObjInfo info)
    {
    	return convertFromBytes(getBytes(info, 4));
    }
    
    public static String getString(ObjInfo info)
    {
    	String value = "";
    	
    	// A missing length prefix decodes to -1, which fails the len > 0 test below and gives an
    	// empty string.
    	int len = convertFromBytes(getBytes(info, 4));
		
    	if(len > 0)
    	{
    		byte[] data = getBytes(info, len);
    		
    		if(data != null)
    		{
				
    			value = new String(data);
    		}
    	}
    	
    	return value;
    }
}
