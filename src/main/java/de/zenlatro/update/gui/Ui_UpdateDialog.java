/*
 * Builds the update window's Swing component tree: a centred bold title, a growing log pane, a
 * progress bar, a small hint label and a separator stacked in one column, with a button bar below
 * holding a single centred cancel button. The constructor runs initComponents first and only then
 * styles the button, since every component is created there. The components are protected fields
 * so a subclass can fill them, and button clicks go to the abstract onCancelAction that the
 * subclass must supply.
 */
package de.zenlatro.update.gui;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.zenlatro.swing.components.ZenlatroLogPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/* Created by FormDesigner
 * WICHTIG: Keine Änderungen, da die Klasse neu erzeugt wird
 */
public abstract class Ui_UpdateDialog extends JFrame
{
	public Ui_UpdateDialog()
	{
		initComponents();
		// initComponents must have run first, as fm_cancelButton is null until then; the client
		// property is a look-and-feel hint that only changes the button in look and feels that
		// read it.
		fm_cancelButton.putClientProperty("JButton.buttonType", "segmentedTextured");
	}
			
	/**
	 * Wird ueber den Button Abbort ausgeloest
	 */
	abstract protected void onCancelAction();		
	
	private void initComponents()
	{
		// JFormDesigner - Component initialization - DO NOT MODIFY
		// //GEN-BEGIN:initComponents
		fm_dialogPane = new JPanel();
		fm_contentPanel = new JPanel();
		fm_TitelLabel = new JLabel();
		fm_LogPane = new ZenlatroLogPane();
		fm_progressBar = new JProgressBar();
		fm_hinweisLabel = new JLabel();
		fm_separator2 = new JSeparator();
		fm_buttonBar = new JPanel();
		fm_cancelButton = new JButton();
		// One CellConstraints is reused for every add; cc.xy(column, row) addresses 1-based cells
		// of the FormLayouts below.
		CellConstraints cc = new CellConstraints();

		//======== this ========
		setTitle("Zenlatro Update ");
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== fm_dialogPane ========
		{
			fm_dialogPane.setBorder(Borders.DIALOG_BORDER);
			fm_dialogPane.setName("dialogPane");
			fm_dialogPane.setLayout(new BorderLayout());

			//======== fm_contentPanel ========
			{
				fm_contentPanel.setName("contentPanel");
				// One column, at least 300dlu wide, that takes spare width, and eight rows: rows
				// 3, 5 and 7 are fixed 6dlu gaps, and row 2 (the log pane) fills and takes all
				// spare height above its 150dlu minimum.
				fm_contentPanel.setLayout(new FormLayout(
					"[300dlu,default]:grow",
					"[18dlu,default], fill:[150dlu,default]:grow, 6dlu, default, 6dlu, [12dlu,default], 6dlu, default"));

				//---- fm_TitelLabel ----
				fm_TitelLabel.setText("Update auf Version 2.5");
				// Keeps the inherited style, adds bold, and makes the font one point larger.
				fm_TitelLabel.setFont(fm_TitelLabel.getFont().deriveFont(fm_TitelLabel.getFont().getStyle() | Font.BOLD, fm_TitelLabel.getFont().getSize() + 1f));
				fm_TitelLabel.setHorizontalAlignment(SwingConstants.CENTER);
				fm_TitelLabel.setForeground(new Color(0x2c5878));
				fm_TitelLabel.setName("TitelLabel");
				fm_contentPanel.add(fm_TitelLabel, cc.xy(1, 1));

				//======== fm_LogPane ========
				{
					fm_LogPane.setBorder(null);
					fm_LogPane.setName("LogPane");
				}
				fm_contentPanel.add(fm_LogPane, cc.xy(1, 2));

				//---- fm_progressBar ----
				fm_progressBar.setName("progressBar");
				fm_contentPanel.add(fm_progressBar, cc.xy(1, 4));

				//---- fm_hinweisLabel ----
				fm_hinweisLabel.setText("%s");
				// The "%s" text is a placeholder until the hint is set, for example by the
				// subclass during cancel; the font is one point smaller than the default.
				fm_hinweisLabel.setFont(fm_hinweisLabel.getFont().deriveFont(fm_hinweisLabel.getFont().getSize() - 1f));
				fm_hinweisLabel.setName("hinweisLabel");
				fm_contentPanel.add(fm_hinweisLabel, cc.xy(1, 6));

				//---- fm_separator2 ----
				fm_separator2.setName("separator2");
				fm_contentPanel.add(fm_separator2, cc.xy(1, 8));
			}
			fm_dialogPane.add(fm_contentPanel, BorderLayout.CENTER);

			//======== fm_buttonBar ========
			{
				fm_buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
				fm_buttonBar.setName("buttonBar");
				// The two outer columns grow equally, which keeps the button in column 2 centred;
				// that middle column is at least 60dlu wide.
				fm_buttonBar.setLayout(new FormLayout(
					"default:grow, [60dlu,pref], default:grow",
					"pref"));

				//---- fm_cancelButton ----
				fm_cancelButton.setText("Abbruch");
				fm_cancelButton.setName("cancelButton");
				fm_cancelButton.addActionListener(e -> onCancelAction());
				fm_buttonBar.add(fm_cancelButton, cc.xy(2, 1));
			}
			fm_dialogPane.add(fm_buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(fm_dialogPane, BorderLayout.CENTER);
		// pack sizes the frame from the minimum sizes above before it is positioned; for a frame
		// without owner, setLocationRelativeTo centres it on the screen.
		pack();
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	/**
	 * Protected so the subclass can change texts, progress and log after construction; all of them
	 * are null until initComponents runs.
	 */
	protected JPanel fm_dialogPane;
	protected JPanel fm_contentPanel;
	protected JLabel fm_TitelLabel;
	protected ZenlatroLogPane fm_LogPane;
	protected JProgressBar fm_progressBar;
	protected JLabel fm_hinweisLabel;
	protected JSeparator fm_separator2;
	protected JPanel fm_buttonBar;
	protected JButton fm_cancelButton;
	
}
