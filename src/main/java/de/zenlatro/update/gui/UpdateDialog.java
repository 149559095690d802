/*
 * Keeps the update window as one static instance that the update code drives through static
 * methods, each of which does nothing or returns null until ShowUpdateDialog has created it. The
 * window is built on the calling thread and shown on the event thread. Cancel closes the window
 * when no update runs, or after confirmation asks UpdateDBCore to stop.
 */
package de.zenlatro.update.gui;

import de.zenlatro.core.helper.Global;
import de.zenlatro.core.helper.IProgressHandler;
import de.zenlatro.swing.control.ProgressbarControl;
import de.zenlatro.swing.helper.SwingBasic;
import de.zenlatro.update.UpdateDBCore;

import java.awt.EventQueue;
import java.io.OutputStream;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class UpdateDialog extends Ui_UpdateDialog
{
	/**
	 * Set by ShowUpdateDialog; every static accessor tests it for null.
	 */
	static UpdateDialog m_update_dialog = null;	
	/**
	 * Becomes true only when the window closes while no update runs; IsClosed reports it.
	 */
	static boolean m_is_closed;

	public static void ShowUpdateDialog()
	{	
		SwingBasic.Init();
		SwingBasic.SetZenlatroStyle();
		m_update_dialog = new UpdateDialog();
		
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// The title-bar close button does nothing, so onCancelAction is the only way to
				// close.
				m_update_dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				m_update_dialog.setVisible(true);				
			}
		});
	}
	
	public static void SetAbbruchButton(final String text, final boolean enabled)
	{
		if (m_update_dialog != null)
		{
			// Queued onto the event thread so callers on any thread can change the button.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					m_update_dialog.fm_cancelButton.setText(text);
					m_update_dialog.fm_cancelButton.setEnabled(enabled);
				}
			});
		}
	}
	
	public static OutputStream GetOutStream()
	{
		if (m_update_dialog != null)
		{
			// The stream comes from the log pane, whose text GetLog returns.
			return m_update_dialog.fm_LogPane.GetRedirectedOutputStream();
		}
		
		return null;
	}
	
	public static boolean IsUpdateDialog()
	{
		return (m_update_dialog != null);
	}
		
	public static void SetUpdateTitel(String titel)
	{
		if (m_update_dialog != null)
		{
			m_update_dialog.SetTitel(titel);
		}
	}
		
	public static IProgressHandler GetProgressHandler()
	{
		if (m_update_dialog != null)
		{
			return m_update_dialog.m_progress_control.GetProgressHandler();
		}
		
		return null;
	}
	
	public static String GetLog()
	{
		if (m_update_dialog != null)
		{
			return m_update_dialog.fm_LogPane.GetText();
		}
		
		return null;
	}
		
	/**
	 * Field initialisers run after super() returns, so the progress bar and hint label built by
	 * initComponents already exist when handed to the control.
	 */
	ProgressbarControl m_progress_control = new ProgressbarControl(fm_progressBar, fm_hinweisLabel);

	
	private UpdateDialog()
	{
		super();
						
		SetTitel("Update auf die Version " + Global.GetVersionText());
	}
		
	@Override
	protected void onCancelAction()
	{		
		// With no update running the window simply closes, and only then is it marked closed;
		// otherwise the user must confirm before the update is stopped.
		if (!UpdateDBCore.IsRunning())
		{
			setVisible(false);
			dispose();			
			m_is_closed = true;
		}
		else
		{
			if (IsUpdateAbbrechen())
			{
				// Disabled before Stop so no further cancel can be requested; the indeterminate
				// bar and hint show that stopping is under way.
				fm_cancelButton.setEnabled(false);
				UpdateDBCore.Stop();
				fm_cancelButton.setText("Warten");
				fm_hinweisLabel.setText("Abbruch, bitte warten ...");				
				fm_progressBar.setIndeterminate(true);
			}
		}
	}
		
	protected boolean IsUpdateAbbrechen()
	{		
		// The question depends on whether a backup restore applies: if so, the old database is
		// copied back, otherwise the user must restore the data. Only Yes returns true; closing
		// the question counts as No.
		if (UpdateDBCore.IsRestoreBackup())
		{
			return (JOptionPane.showConfirmDialog(this, "<html><body style=\"width:250px;\">Möchten Sie den Updatevorgang abbrechen? Die alte Datenbank wird dann zurückkopiert.</html>", "Abbrechen", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);			
		}
		
		return (JOptionPane.showConfirmDialog(this, "<html><body style=\"width:250px;\">Möchten Sie den Updatevorgang erneut abbrechen? Die Rücksicherung der Daten müssen Sie selbst vornehmen.</html>", "Abbrechen", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
	}
	
	public void SetTitel(String titel)
	{
		fm_TitelLabel.setText(titel);
	}
		
	public static boolean IsClosed()
	{
		return m_is_closed;
	}
}
