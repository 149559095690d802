package de.zenlatro.swing.helper;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.UIManager;

/**
 * Process-wide Swing setup.
 */
public class SwingBasic
{
	public static void Init() {
		// Must run before the first AWT use, because the toolkit reads this property when it
		// starts.
		System.setProperty("awt.useSystemAAFontSettings", "on");
	}

	public static void SetZenlatroStyle() {
		// Without a display, no look and feel is set.
		if (GraphicsEnvironment.isHeadless()) return;
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			// es bleibt der Standard
		}
	}

	/**
	 * Gibt alle nicht sichtbaren Fenster frei (z.B. den verborgenen Besitzer der Dialoge); was
	 * angezeigt wird, bleibt. Danach endet die JVM, sobald das letzte Fenster geschlossen ist.
	 * Im Event-Thread: ein dispose() aus main wartet sonst auf den Event-Thread, der nach dem
	 * letzten Dialog schon beendet sein kann, und der Prozess endet nie.
	 */
	public static void Exit() {
		EventQueue.invokeLater(() -> {
			for (Window window : Window.getWindows()) {
				if (!window.isVisible()) window.dispose();
			}
		});
	}
}
