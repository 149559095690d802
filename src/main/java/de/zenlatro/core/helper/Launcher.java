/*
 * Builds a command line, starts it as a process in the install directory, and copies the process's
 * merged output to a stream on a separate thread. Without SetWaitForProcess, Start returns as soon
 * as the process is launched and the exit value stays 0.
 */
package de.zenlatro.core.helper;

import de.zenlatro.config.local.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Startet ein Programm; ein relativer Befehl wird im Installationsverzeichnis gesucht.
 */
public class Launcher
{
	final List<String> m_command = new ArrayList<String>();
	boolean m_wait_for_process = false;
	OutputStream m_out = null;
	int m_exit_value = 0;

	public Launcher(String command, List<String> params) {
		m_command.add(command);
		m_command.addAll(params);
	}

	public Launcher SetWaitForProcess() {
		m_wait_for_process = true;
		return this;
	}

	public void AddParam(String param) {
		m_command.add(param);
	}

	/**
	 * null: die Ausgabe geht nach System.out.
	 */
	public void SetOutStream(OutputStream out) {
		m_out = out;
	}

	/**
	 * false, wenn der Prozess nicht gestartet werden kann.
	 */
	public boolean Start() {
		File command = new File(m_command.get(0));
		if (!command.isAbsolute()) {
			// A relative command is resolved against the install dir, so "bin/tool" becomes
			// <install>/bin/tool; this rewrites the stored list, so a later Start uses the
			// resolved path.
			m_command.set(0, new File(Config.GetInstallDir(), m_command.get(0)).getPath());
		}
		try {
			// Error output is merged into standard output so that one reader thread drains both.
			Process process = new ProcessBuilder(m_command).directory(new File(Config.GetInstallDir())).redirectErrorStream(true).start();
			OutputStream out = m_out != null ? m_out : System.out;
			Thread ausgabe = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					// Copies until the process closes its output stream.
					in.transferTo(out);
					out.flush();
				} catch (IOException e) {
					// der Prozess ist beendet
				}
			});
			ausgabe.start();
			if (m_wait_for_process) {
				m_exit_value = process.waitFor();
				// Joins after waitFor so all output has been copied before Start returns.
				ausgabe.join();
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag before reporting failure.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public int GetExitValue() {
		return m_exit_value;
	}
}
