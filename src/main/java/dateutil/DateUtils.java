package dateutil;

import java.util.Date;
import java.util.TimeZone;

import dates.DateFormats;

@Deprecated
public final class DateUtils {
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * 把日期对象转换成日期字符串。
     *
     * @param date 日期对象
     * @return 日期字符串
     */
    public static String format(final Date date) {
    	return DateFormats.formatDate(date);
    }

     
    /**
     * 解析日期字符串.
     *
     * @param dateValue 日期字符串
     * @return 日期对象
     * @throws DateFormatException 如果不合法的日期
     */
    public static Date parse(final String dateValue) throws DateFormatException {
    	// Null formats and start date leave the choice of defaults to DateFormats.
    	return parseWithFormats(dateValue, null, null);
    }

    /**
     * 根据传入的日期格式去解析日期字符串.
     *
     * @param dateValue 日期字符串
     * @param dateFormats 日期格式
     * @throws DateFormatException 如果不合法的日期
     */
    public static Date parseWithFormats(final String dateValue, final String []dateFormats, final Date startDate) throws DateFormatException {
    	Date result = DateFormats.parseDate(dateValue, dateFormats, startDate);
    	// DateFormats reports failure as null; this turns it into a checked exception that names
    	// the input.
    	if (result != null){
    		return result;
    	}
    	throw new DateFormatException("Unable to parse the date " + dateValue);
    }

}
