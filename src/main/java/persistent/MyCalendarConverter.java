/*
 * Applied automatically to every MyCalendar attribute: stores it as a Long of milliseconds and
 * builds a new MyCalendar from that on load. Null maps to null in both directions.
 */
package persistent;

import de.zenlatro.core.helper.MyCalendar;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * MyCalendar wird als Millisekunden gespeichert.
 */
@Converter(autoApply = true)
public class MyCalendarConverter implements AttributeConverter<MyCalendar, Long>
{
	public Long convertToDatabaseColumn(MyCalendar calendar) {
		return calendar == null ? null : calendar.GetMillis();
	}

	public MyCalendar convertToEntityAttribute(Long millis) {
		return millis == null ? null : new MyCalendar(millis);
	}
}
