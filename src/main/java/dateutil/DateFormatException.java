/*
 * Checked exception carrying only a message, thrown by DateUtils.parseWithFormats when parsing
 * fails.
 */
package dateutil;

@Deprecated
public class DateFormatException extends Exception {

	public DateFormatException(final String message){
        super(message);
    }

}
