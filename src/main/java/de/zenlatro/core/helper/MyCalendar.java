/*
 * A point in time stored as epoch milliseconds; no method here changes the stored value, and
 * AddHours returns a new object. Field reads and formatting build a fresh Calendar or
 * SimpleDateFormat on each call, so they use the default time zone and locale.
 */
package de.zenlatro.core.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Datum und Uhrzeit; gespeichert als Millisekunden.
 */
public class MyCalendar
{
	long m_millis;

	public MyCalendar() {
		m_millis = System.currentTimeMillis();
	}

	public MyCalendar(long millis) {
		m_millis = millis;
	}

	public static MyCalendar currentDate() {
		Calendar calendar = Calendar.getInstance();
		// Clearing the time fields gives today's midnight in the default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new MyCalendar(calendar.getTimeInMillis());
	}

	public static MyCalendar currentDateTime() {
		return new MyCalendar();
	}

	public long GetMillis() {
		return m_millis;
	}

	public MyCalendar AddHours(int stunden) {
		// Multiplying by a long constant keeps the product from overflowing int, since 1000 hours
		// is already 3,600,000,000 ms.
		return new MyCalendar(m_millis + stunden * 3600000L);
	}

	public boolean Before(MyCalendar other) {
		return m_millis < other.m_millis;
	}

	public String GetDatumKurz() {
		return Format("dd.MM.yy");
	}

	public String GetDatumZeit() {
		return Format("dd.MM.yyyy HH:mm");
	}

	public String GetDatumUmZeitUhr() {
		return Format("dd.MM.yyyy 'um' HH:mm 'Uhr'");
	}

	public int GetYear() {
		return Get(Calendar.YEAR);
	}

	public int GetMonatKurz() {
		// Calendar months start at 0, so January reads as 1.
		return Get(Calendar.MONTH) + 1;
	}

	public int GetDay() {
		return Get(Calendar.DAY_OF_MONTH);
	}

	public int GetHour() {
		return Get(Calendar.HOUR_OF_DAY);
	}

	public int GetMinute() {
		return Get(Calendar.MINUTE);
	}

	private int Get(int feld) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(m_millis);
		return calendar.get(feld);
	}

	private String Format(String muster) {
		return new SimpleDateFormat(muster).format(new Date(m_millis));
	}
}
