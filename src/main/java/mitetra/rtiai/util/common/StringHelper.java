/*
 * Static text helpers: upper-case hex encoding and decoding of bytes, integer parsing with a
 * fallback, stripping of a fixed set of punctuation, loose checks for digits and email, and
 * formatting of cent amounts as money. The hex helpers share getString(int) for the digits A–F and
 * getValue for parsing one hex character.
 */
package mitetra.rtiai.util.common;

public class StringHelper {

	public static String getTime(int s)
	{
		if (s<10)return "0"+s;
		return s+"";
	}
	
	
	public static String getString(byte[] inputs)
	{
		String s="";
		for(int i=0;i<inputs.length;i++)
		{
			// Masking with 0xff turns negative bytes into 0..255, so -1 encodes as "FF" and 0x3C
			// as "3C".
			char ch =(char)(inputs[i]&0xff);
			int c=ch/16;
			if (c<=9)
			{
				s+=c;
			}
			else
			{
				s+=getString(c);
			}
			c=ch%16;
			if (c<=9)
			{
				s+=c;
			}
			else
			{
				
				s+=getString(c);
			}
			
			
			
			
		}
		return s;
	}
	
public static String getString(char[] inputs)
{
	String s="";
	for(int i=0;i<inputs.length;i++)
	{
		char ch =inputs[i];
		// A char above 255 gives a high part over 15, which getString(int) turns into "". Such a
		// char yields fewer than two digits, e.g. 0x100 becomes "0".
		int c=ch/16;
		if (c<=9)
		{
			s+=c;
		}
		else
		{
			s+=getString(c);
		}
		c=ch%16;
		if (c<=9)
		{
			s+=c;
		}
		else
		{
			
			s+=getString(c);
		}
		
		
		
		
	}
	return s;
}
	
public static String getString(int ch)
{
	switch(ch)
	{
	case 10:
		return "A";
	case 11:
		return "B";
	case 12:
		return "C";
	case 13:
		return "D";
	case 14:
		return "E";
	case 15:
		return "F";
	
	}
	// Any value outside 10..15 gives an empty string. The callers append 0..9 themselves.
	return "";
}	

public static byte[] getBytes(String data)
{
	// Null, empty or odd-length input returns null rather than throwing.
	if (data==null||data.length()<=0||(data.length()%2)!=0)
	{
		return null;
	}
	else
	{
		byte[] datas=new byte[data.length()/2];
		
		
		for(int i=0;i<data.length();i++)
		{
			datas[i/2]=getByte(data.substring(i,i+1),data.substring(i+1,i+2));
			// Together with the loop's own increment, this steps two characters per byte, e.g.
			// "1f" gives 1*16+15 = 31.
			i++;
			
		}
		
		return datas;
	}
}

private static byte getByte(String ch0,String ch1)
{
	int i=getValue(ch0);
	int j=getValue(ch1);

	return (byte)(i*16+j);

}
     
public static int getValue(String ch)
{
	// Anything that is not a single hex digit, such as "g" or "10", maps to 0 rather than failing.
	if (ch==null||
			ch.length()>1||
			ch.equals(""))return 0;
	if (ch.equals("0"))return 0;
	else if (ch.equals("1"))return 1;
	else if (ch.equals("2"))return 2;
	else if (ch.equals("3"))return 3;
	else if (ch.equals("4"))return 4;
	else if (ch.equals("5"))return 5;
	else if (ch.equals("6"))return 6;
	else if (ch.equals("7"))return 7;
	else if (ch.equals("8"))return 8;
	else if (ch.equals("9"))return 9;
	else if (ch.equals("a")||ch.equals("A"))return 10;
	else if (ch.equals("b")||ch.equals("B"))return 11;
	else if (ch.equals("c")||ch.equals("C"))return 12;
	else if (ch.equals("d")||ch.equals("D"))return 13;
	else if (ch.equals("e")||ch.equals("E"))return 14;
	else if (ch.equals("f")||ch.equals("F"))return 15;
    return 0;
}
/**
 * 功 能： 转化为整数
 * 参 数：String data
 */
public static int StringToInt(String data)
{
	 return StringToInt(data,0);
}

/**
 * 功 能： 转化为整数
 * 参 数：String data
 */
public static int StringToInt(String data,int defaultValue)
{
	try
	{
		// Null, empty and unparsable text such as "12a" all return defaultValue. A parse failure
		// also prints its stack trace.
		if (data==null||data.equals("")) return defaultValue;
		return Integer.parseInt(data);
		
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
	return defaultValue;
}
	/**
	 *
	 * 功 能： 去除特殊字符
	 * 参 数：String info
	 */
	public static String DealChar(String info)
	{
		// info must not be null. Each listed character is removed wherever it appears.
		info=info.replace("'","");
		info=info.replace("$","");
		info=info.replace("#","");
		info=info.replace("@","");
		info=info.replace("*","");
		info=info.replace("(","");
		info=info.replace(")","");
		info=info.replace(";","");
		info=info.replace("^","");




		return info;
	}
/**
 * 检测是否为数字
 */
	public static  boolean isCheckNum(String msg) {
		if (msg == null || msg.length() <= 0) return false;

		for (int i = 0; i < msg.length(); i++) {
			// Each character must be a digit or '.', so "1.2.3" passes while "" and "-1" fail.
			if (isNumber(msg.substring(i, i + 1)) == false) {
			
				return false;
			}
		}
		return true;
	}
		
	public static  boolean isCheckEmai(String msg)
	{
		if (msg==null||msg.length()<=0)return false;
		int index=msg.indexOf("@");
		if (index<1||index==msg.length())return false;
		int index1=msg.indexOf(".",index);
		if (index1<index+2)	return false;
		
		return true;
		
	}
	
 public static  boolean isNumber(String ch)
 {

	// ch must not be null, and only single-character strings can match.
	if (ch.equals(".")||ch.equals("0")||
			ch.equals("1")||ch.equals("2")||ch.equals("3")
			||ch.equals("4")||ch.equals("5")||ch.equals("6")
			||ch.equals("7")||ch.equals("8")||ch.equals("9"))
		 return true;

 	return false;
 }
	/**
	 * 功 能： 分转为xx.xx格式
	 * 参 数：int money
	 */
	public static String ConvertToMoney(int money)
	{
		String info="";
		// Splits the absolute value into whole units and cents, then adds the sign back. For
		// example, -1205 gives n=12 and s=5, then "-12.05".
		int n=Math.abs(money)/100;
		int s=Math.abs(money)%100;
		info=(money<0?"-":"")+n;
		if (s>=10)
		{
			info+="."+s;
		}
		else
		{
			// One-digit cents are padded, so 5 becomes "0.05".
			info+="."+"0"+s;
			
		}
		
		
		return info;
	}
}
