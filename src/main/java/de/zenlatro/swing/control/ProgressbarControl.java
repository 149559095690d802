/*
 * Adapts a progress bar and a label to IProgressHandler. Every call is queued to the AWT event
 * thread with invokeLater, so worker threads may call it and the updates apply in call order.
 */
package de.zenlatro.swing.control;

import de.zenlatro.core.helper.IProgressHandler;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Führt Fortschrittsbalken und Hinweiszeile im Event-Thread.
 */
public class ProgressbarControl
{
	final JProgressBar m_progress_bar;
	final JLabel m_label;

	public ProgressbarControl(JProgressBar progress_bar, JLabel label) {
		m_progress_bar = progress_bar;
		m_label = label;
	}

	public IProgressHandler GetProgressHandler() {
		return new IProgressHandler() {
			public void SendProgress(String message, int value) {
				// The short form treats value as a percentage of a fixed range of 100.
				SendProgress(message, 100, value);
			}

			public void SendProgress(String message, int range, int current) {
				EventQueue.invokeLater(() -> {
					m_progress_bar.setMaximum(range);
					m_progress_bar.setValue(current);
					// An empty message keeps the previous label text, so progress can advance
					// without replacing the hint.
					if (!message.isEmpty()) m_label.setText(message);
				});
			}

			public void SendMessage(String message) {
				EventQueue.invokeLater(() -> m_label.setText(message));
			}

			public void SetIntermediate(boolean intermediate) {
				EventQueue.invokeLater(() -> m_progress_bar.setIndeterminate(intermediate));
			}
		};
	}
}
