/*
 * Implements the progress interface with methods that do nothing, for runs where progress and
 * messages are discarded.
 */
package de.zenlatro.core.helper;

/**
 * Fortschritt ohne Anzeige, für Läufe ohne Dialog.
 */
public class EmptyProgressHandler implements IProgressHandler
{
	public void SendProgress(String message, int value) {
	}

	public void SendProgress(String message, int range, int current) {
	}

	public void SendMessage(String message) {
	}

	public void SetIntermediate(boolean intermediate) {
	}
}
