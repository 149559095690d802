/*
 * Identity value embedded in persistent objects: a number plus the number of its database. New
 * numbers come from one process-wide counter seeded with the load time times 1000, and the text
 * form and equality both use the pair.
 */
package de.zenlatro.core.network.helper;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.Embeddable;

/**
 * Identität jedes gespeicherten Objekts: eine Nummer und die Nummer seiner Datenbank.
 */
@Embeddable
@SuppressWarnings("serial")
public class ZenlatroUID implements Serializable
{
	public static final long DB_ANWALT = 1;
	public static final long DB_BUCHHALTUNG = 11;

	/**
	 * Seeding with milliseconds times 1000 leaves room for 1000 IDs per millisecond of run time
	 * before reaching the starting range of a later start.
	 */
	static final AtomicLong m_letzte_uid = new AtomicLong(System.currentTimeMillis() * 1000);

	long m_uid;
	long m_db;

	/**
	 * No-argument constructor for JPA to instantiate the embeddable.
	 */
	protected ZenlatroUID() {
	}

	public ZenlatroUID(long uid, long db) {
		m_uid = uid;
		m_db = db;
	}

	/**
	 * Neue, eindeutige UID in der Datenbank db.
	 */
	public static ZenlatroUID Neu(long db) {
		return new ZenlatroUID(m_letzte_uid.incrementAndGet(), db);
	}

	public long GetUID() {
		return m_uid;
	}

	public long GetDB() {
		return m_db;
	}

	/**
	 * "uid:db", lesbar mit Parse.
	 */
	@Override
	public String toString() {
		return m_uid + ":" + m_db;
	}

	public static ZenlatroUID Parse(String text) {
		// Expects "uid:db", so "17:1" gives uid 17 in database 1; text without a colon throws
		// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		String[] teile = text.trim().split(":");
		return new ZenlatroUID(Long.parseLong(teile[0]), Long.parseLong(teile[1]));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZenlatroUID other && other.m_uid == m_uid && other.m_db == m_db;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_uid, m_db);
	}
}
