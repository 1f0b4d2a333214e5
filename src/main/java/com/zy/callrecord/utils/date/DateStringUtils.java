package com.zy.callrecord.utils.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 将字符串转化为日期，日期转化为字符串
 */
public class DateStringUtils {

	public static final SimpleDateFormat DATE_TIME_FORMAT =new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static final SimpleDateFormat MOTH_TO_MINUTES_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm");
	public static final SimpleDateFormat MOTH_TO_SECOND_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm:ss");

	public static String getSytemNowTime(){
		return dateTimeCovertToString(new Date());
	}

	public static String dateTimeCovertToString(Date d) {
		return DATE_TIME_FORMAT.format(d);
	}

	public static String getNowDate(){
		return dateCovertToString(new Date());
	}

	public static String dateCovertToString(Date d) {
		return DATE_FORMAT.format(d);
	}

	public static Date stringCovertToDateTime(String s) throws ParseException {
		return DATE_TIME_FORMAT.parse(s);
	}

	public static Date stringCoverToDate(String s) throws ParseException {
		return DATE_FORMAT.parse(s);
	}

	public static Date stringCoverToDate(SimpleDateFormat smp, String s) throws ParseException{
		return smp.parse(s);
	}

	public static String dateTimeCoverToString(SimpleDateFormat smp, Date d){
		if (null != d)
			return smp.format(d);
		else
			return "";
	}

	public static String longTimeCoverToNickString(Long time){
		if (time < 0)
			time = 0l - time;

		String res = "";
		if (time >= (1000l * 60l * 60l)){
			res = (time / (1000l * 60l * 60l)) + "小时";
		}
		res = res + (time % (1000l * 60l * 60l) / (1000l * 60l)) + "分钟";
		return res;
	}
}
