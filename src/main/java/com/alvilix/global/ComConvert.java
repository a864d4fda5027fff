/*
 * Static helpers that map course media type names to codes and display labels, turn timestamps
 * into relative Chinese time labels, and percent-encode or decode text for requests. Name matching
 * ignores case, and a null argument to the media or text methods throws NullPointerException. The
 * encode and decode methods are not exact inverses, because decoding drops escaped letters and
 * digits as well as escaped codes 0 and 127.
 */
package com.alvilix.global;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 常用转换动作，如时间文本函数
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class ComConvert {
	/**
	 * 以字符串格式媒体类型返回相应整形结果
	 * 
	 * @param mediatype
	 *            媒体类型
	 * @return 媒体类型整形
	 * **/
	public static int ConvertMediaType(String mediatype) {
		// compareToIgnoreCase returning 0 means equal apart from case, so "txt" and "Video" both
		// match. Any other name, including an empty one, gives MEDIATYPE_UNKNOWN.
		if (mediatype.compareToIgnoreCase("VIDEO") == 0)
			return ComConstant.MEDIATYPE_VIDEO;
		else if (mediatype.compareToIgnoreCase("CSF") == 0)
			return ComConstant.MEDIATYPE_CSF;
		else if (mediatype.compareToIgnoreCase("WEB") == 0)
			return ComConstant.MEDIATYPE_WEB;
		else if (mediatype.compareToIgnoreCase("ONLINE") == 0)
			return ComConstant.MEDIATYPE_ONLINE;
		else if (mediatype.compareToIgnoreCase("SCORM") == 0)
			return ComConstant.MEDIATYPE_SCORM;
		else if (mediatype.compareToIgnoreCase("TXT") == 0)
			return ComConstant.MEDIATYPE_TEXT;
		else if (mediatype.compareToIgnoreCase("IMAGE") == 0)
			return ComConstant.MEDIATYPE_IMAGE;

		return ComConstant.MEDIATYPE_UNKNOWN;
	}

	/**
	 * 输入指定的媒体类型名称
	 * 
	 * @param mediatype
	 *            课程的媒体类型
	 * @return 显示文本媒体类型
	 * **/
	public static String ShowNameMediaType(String mediatype) {
		// Every label has a space on each side, and WEB and ONLINE share the same label.
		if (mediatype.compareToIgnoreCase("VIDEO") == 0)
			return " 单视频 ";
		else if (mediatype.compareToIgnoreCase("CSF") == 0)
			return " 多流视频 ";
		else if (mediatype.compareToIgnoreCase("WEB") == 0)
			return " 网页 ";
		else if (mediatype.compareToIgnoreCase("ONLINE") == 0)
			return " 网页 ";
		else if (mediatype.compareToIgnoreCase("SCORM") == 0)
			return " SCORM ";
		else if (mediatype.compareToIgnoreCase("TXT") == 0)
			return " 文本 ";
		else if (mediatype.compareToIgnoreCase("IMAGE") == 0)
			return " 图片 ";

		return " 其他 ";
	}

	/**
	 * 获取指定时间相对于现在时间的估计值 粒度为月，天，小时，10分钟，分钟
	 * 
	 * @param time
	 *            时间戳(相对于2001.1.1的秒数)
	 * @return 格式化时间文本
	 **/
	public static String ShowTimeCompareCurrent(int time) {
		// 2001.1.1
		@SuppressWarnings("deprecation")
		Date time2001 = new Date(101, 0, 1, 0, 0, 0);
		// time is a count of seconds after the local-time epoch built just above. Multiplying by
		// 1000L makes the product a long, so large int values do not overflow.
		Date ntime = new Date(time2001.getTime() + time * 1000L);
		Date ctime = new Date();

		// A month is taken as 30 days.
		long diff_mon = 30L * 24 * 3600 * 1000; // 月份差值
		long diff_day = 24 * 3600 * 1000; // 天差值
		long diff_hour = 3600 * 1000; // 小时差值
		long diff_proper = 600 * 1000; // 10分钟差值
		long diff_min = 60 * 1000; // 分钟差值

		// Checked from the largest unit down, so any gap over 30 days reads as one month ago. A
		// 5-hour gap gives "1小时前", while a 45-second gap or any future time (a negative gap) gives
		// "刚刚".
		long diff_ltime = ctime.getTime() - ntime.getTime();
		if (diff_ltime > diff_mon) {
			return "1月前";
		} else if (diff_ltime > diff_day) {
			return "1天前";
		} else if (diff_ltime > diff_hour) {
			return "1小时前";
		} else if (diff_ltime > diff_proper) {
			return "10分钟前";
		} else if (diff_ltime > diff_min) {
			return "1分钟前";
		}
		return "刚刚";
	}

	/*
	 * 格式化日期，仅支持当前日期之前的，yyyy-MM-dd HH:mm:ss 下精确对照
	 * 示例：yyyy-MM-dd HH:mm:ss ，并提供一些格式化转换，如 今天上午 07:18 或 昨天下午
	 * 15:20
	 * 如果格式不能转换，则保持原始文本，即原始参数
	 * 
	 * @param datestring 格式化日期（和前面配套内容）
	 * 
	 * @retun 格式化后的文本
	 */
	public static String FormatRelativeDate(String datestring) {
		try {
			// A new formatter per call, since SimpleDateFormat instances are not thread-safe to
			// share.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// 按原始格式进行解析(都配套使用)
			Date time_convert = simpleDateFormat.parse(datestring);
			Date time_now = new Date();// 当前时间
			long tick_convert = time_convert.getTime();
			long tick_now = time_now.getTime();
			if (tick_convert > tick_now)// 将来时间不处理
				return datestring;

			// Adding the zone offset before dividing by a day in milliseconds yields local day
			// numbers. So 23:50 and 00:10 on the next local day differ by one, though they are
			// only 20 minutes apart.
			tick_convert = (tick_convert + TimeZone.getDefault().getOffset(tick_convert)) / (24 * 3600 * 1000);// 精确到日(本地)
			tick_now = (tick_now + TimeZone.getDefault().getOffset(tick_now)) / (24 * 3600 * 1000);// 精确到日(本地)

			// 时间格式转化
			int hour = time_convert.getHours();
			int minute = time_convert.getMinutes();
			String shorttime = String.format("%02d:%02d", hour, minute);

			// The same local day gives a today label and the previous day a yesterday label, split
			// into morning before 12, afternoon before 18, then evening. Older dates keep the
			// original text.
			if (tick_now == tick_convert) {
				if (hour < 12) {
					datestring = "今天上午 " + shorttime;
				} else if (hour < 18) {
					datestring = "今天下午 " + shorttime;
				} else {
					datestring = "今天晚上 " + shorttime;
				}
			} else if (tick_now == tick_convert + 1) {
				if (hour < 12) {
					datestring = "昨天上午 " + shorttime;
				} else if (hour < 18) {
					datestring = "昨天下午 " + shorttime;
				} else {
					datestring = "昨天晚上 " + shorttime;
				}
			}// end if
		} catch (Exception e) {
		}
		// Any failure, including null or unparseable input, is swallowed and the input is returned
		// unchanged.
		return datestring;
	}

	/**
	 * 文本编码转换，数字、字母和非ascii字符(>127)保留，其他ascii字符转换为%<hex16>,如" "=>"%20"
	 * 
	 * @param data
	 *            待处理的文本
	 * @return 编码后文本字符串
	 **/
	public static String TextEncodeContext(String data) {
		int length = data.length();
		// The extra 2048 chars leave room because each escaped character grows from one char to
		// three.
		StringBuilder sbContext = new StringBuilder(length + 2048);// 预留2K的存储空间

		for (int i = 0; i < length; i++) {
			char temp = data.charAt(i);

			if (temp >= '0' && temp <= '9') {
				sbContext.append(temp);
			} else if (temp >= 'A' && temp <= 'Z') {
				sbContext.append(temp);
			} else if (temp >= 'a' && temp <= 'z') {
				sbContext.append(temp);
			} else if (temp > 127) {
				sbContext.append(temp);
			} else {
				sbContext.append('%');
				// %02X always gives two uppercase hex digits for values up to 127.
				sbContext.append(String.format("%02X", (int) temp));
			}
		}

		return sbContext.toString();
	}

	/**
	 * 文本解码转换，将#或%后的两位hex code还原为字符，仅保留1~126中非数字字母的字符
	 * 
	 * @param data
	 *            待解码的数据
	 * @retun 解码后文本
	 * */
	public static String TextDecodeContext(String data) {
		int length = data.length();
		StringBuilder sbContext = new StringBuilder(length);// 长度为原始一致
		StringBuilder sbHex = new StringBuilder("00");
		char hex_char = 0;
		int m = 0, i = 0;

		while (i < length) {
			char temp = data.charAt(i++);

			if (temp == '#' || temp == '%') // ascii 转换
			{
				// A marker with fewer than two chars after it is dropped and the rest is copied
				// unchanged, e.g. "ab%c" gives "abc".
				if ((length - i) < 2)
					continue;

				// 处理后两位字符
				m = 0;
				sbHex.setCharAt(m++, data.charAt(i++));
				sbHex.setCharAt(m++, data.charAt(i++));

				// Non-hex characters after the marker make parseInt throw NumberFormatException,
				// which is not caught here.
				hex_char = (char) Integer.parseInt(sbHex.toString(), 16);
				// 仅保留非数字字母的ascii字符
				if (hex_char > 0 && hex_char < '0'
						|| hex_char > '9' && hex_char < 'A'
						|| hex_char > 'Z' && hex_char < 'a'
						|| hex_char > 'z' && hex_char < 127)
					sbContext.append(hex_char);
			} else {
				// Characters outside an escape are copied as they are, including any above 127.
				sbContext.append(temp);
			}
		}

		return sbContext.toString();
	}
}
