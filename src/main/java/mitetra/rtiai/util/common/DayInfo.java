/*
 * Captures the current local time, optionally shifted by a millisecond offset, into public fields
 * through Calendar, and formats those fields as zero-padded text or as a yyyyMMdd integer. getInfo
 * and getInfoEx are the only code that fills the fields. The formatting methods assume that month
 * holds Calendar's 0-based month, so they add one.
 */
package mitetra.rtiai.util.common;

import java.util.Calendar;

public class DayInfo {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minite;
	public int second;
	/**
	 * Day of week with Monday as 1 and Sunday as 7, after the remap done in the factories.
	 */
	public int wk;
	public long now;
	public int dayOfYear=0;
	/**
	 * Minutes since midnight, e.g. 14:05 gives 14*60+5 = 845.
	 */
	public int  timeCount;//转换分制
	public String getLongDate()
	{
		return year+"-"+getTime(month+1)+"-"+getTime(day )+" "+getTime(hour)+":"+getTime(minite)+":"+getTime(second);
	}
	public String getDate()
	{
		return year+"-"+getTime(month+1)+"-"+getTime(day);
	}
	public String getDay()
	{
		return getDayEx()+"";
	}
	public int getDayEx()
	{
		// Packs the date as yyyyMMdd, so month index 2 and day 7 add 300 and 7 to year*10000.
		return  year*10000 +(month+1)*100+day;
	}
	
	
	public String getTime()
	{
		return  getTime(hour)+":"+getTime(minite)+":"+getTime(second);

	}
	public String getLongDateEx()
	{
		return year+getTime(month+1)+getTime(day )+getTime(hour)+getTime(minite)+getTime(second);
	}
	public static DayInfo getInfo()
	{
		DayInfo model = new DayInfo();

		long now =System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		model.year =calendar.get(Calendar.YEAR);
		model.month = calendar.get(Calendar.MONTH);
		model.day = calendar.get(Calendar.DAY_OF_MONTH);
		model.hour = calendar.get(Calendar.HOUR_OF_DAY);
		model.minite = calendar.get(Calendar.MINUTE);
		model.second = calendar.get(Calendar.SECOND);
		model.wk = calendar.get(Calendar.DAY_OF_WEEK);model.dayOfYear= calendar.get(Calendar.DAY_OF_YEAR);
		// Calendar counts Sunday as 1 through Saturday as 7. Decrementing makes Monday 1 and
		// Sunday 0, and the check below turns that 0 into 7.
		model.wk--;
		model.now =now;
		model. timeCount=model.hour*60+model.minite;
		if (model.wk==0)model.wk=7;
		return model;
	}
	/**
	 * time is a signed millisecond offset added to the current clock. As an int it reaches at most
	 * about 24.8 days in either direction.
	 */
	public static DayInfo getInfoEx(int time)
	{
		DayInfo model = new DayInfo();

		long now =System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now+time);
		model.year =calendar.get(Calendar.YEAR);
		model.month = calendar.get(Calendar.MONTH);
		model.day = calendar.get(Calendar.DAY_OF_MONTH);
		model.hour = calendar.get(Calendar.HOUR_OF_DAY);
		model.minite = calendar.get(Calendar.MINUTE);
		model.second = calendar.get(Calendar.SECOND);
		model.wk = calendar.get(Calendar.DAY_OF_WEEK);
		model.wk--;
		model.now =now+time;
		model. timeCount=model.hour*60+model.minite;
		model.dayOfYear= calendar.get(Calendar.DAY_OF_YEAR);
		if (model.wk==0)model.wk=7;
		return model;

	}
	/**
	 * 
	 * 功 能： 转化为时间
	 * 参 数：int s
	 */
	public static String getTime(int s)
	{
		// Only values below ten are padded to two digits. A negative value also gets the prefix,
		// e.g. -5 gives "0-5".
		if (s<10)return "0"+s;
		return s+"";
	}
	
	
}
