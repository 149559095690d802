package de.zenlatro.jpa.helper;

import de.zenlatro.jpa.network.Network;

import persistent.IObjectInfo;

public class KanzleiDaten
{
	/**
	 * Ob Rechnungen als Soll gebucht werden (Parameter PARAM_RECHNUNG_DEBIT der Kanzleidaten).
	 */
	public static boolean IsRechnungDebit() {
		IObjectInfo kanzleidaten = Network.GetClientManager().GetKanzleiDaten();
		// Missing Kanzleidaten give false; any nonzero value gives true.
		return kanzleidaten != null && kanzleidaten.GetParamZahl("PARAM_RECHNUNG_DEBIT") != 0;
	}
}
