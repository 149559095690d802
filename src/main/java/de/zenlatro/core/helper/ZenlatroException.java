/*
 * Checked exception that carries only a message text.
 */
package de.zenlatro.core.helper;

@SuppressWarnings("serial")
public class ZenlatroException extends Exception
{
	public ZenlatroException(String message) {
		super(message);
	}
}
