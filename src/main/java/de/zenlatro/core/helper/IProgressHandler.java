/*
 * Callback contract through which long runs report progress values, ranges and messages.
 */
package de.zenlatro.core.helper;

public interface IProgressHandler
{
	void SendProgress(String message, int value);

	void SendProgress(String message, int range, int current);

	void SendMessage(String message);

	void SetIntermediate(boolean intermediate);
}
