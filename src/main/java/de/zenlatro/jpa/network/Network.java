/*
 * Holds the one process-wide XToolClientManager in a static field. Registering a new manager first
 * closes the one registered before. Both getters return that same instance, or null while none is
 * registered.
 */
package de.zenlatro.jpa.network;

import de.zenlatro.jpa.network.local.XToolClientManager;

/**
 * Die angemeldete Datenbank des Prozesses.
 */
public class Network
{
	static XToolClientManager m_client_manager = null;

	/**
	 * Meldet den Manager an; ein zuvor angemeldeter wird geschlossen.
	 */
	public static void Anmelden(XToolClientManager client_manager) {
		Abmelden();
		m_client_manager = client_manager;
	}

	public static IClientManager GetClientManager() {
		return m_client_manager;
	}

	public static boolean IsClientManager() {
		return m_client_manager != null;
	}

	public static void Abmelden() {
		if (m_client_manager != null) {
			// Close rolls back any open transaction before the managers shut down.
			m_client_manager.Close();
			m_client_manager = null;
		}
	}

	public static XToolClientManager GetPersistenceManager() {
		return m_client_manager;
	}
}
