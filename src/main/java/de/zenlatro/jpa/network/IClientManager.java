package de.zenlatro.jpa.network;

import java.util.List;

import persistent.IObjectInfo;

/**
 * Zugriff auf die angemeldete Datenbank. Transaktionen umfassen Haupt- und
 * Buchhaltungsdatenbank und lassen sich schachteln: nur das äußerste Ende schreibt, ein
 * Rollback beendet alles Offene, ein Ende ohne offene Transaktion tut nichts.
 */
public interface IClientManager
{
	/**
	 * After RollbackTransaction, the EndTransaction calls of the outer levels do nothing.
	 */
	void StartTransaction();

	void EndTransaction();

	void RollbackTransaction();

	/**
	 * Die Kanzleidaten oder null.
	 */
	IObjectInfo GetKanzleiDaten();

	IObjectInfo CreateKanzleidaten();

	List<IObjectInfo> GetAlleBearbeiter();

	List<IObjectInfo> GetAlleBearbeiter(boolean nur_aktive, boolean nur_anwaelte);

	List<IObjectInfo> GetGebührVorlageList(int jahr);

	/**
	 * 2025: die QPtRVG2025; sonst null.
	 */
	IObjectInfo GetGebührenTabelle(int jahr);

	IObjectInfo CreateGebührVorlage();

	List<IObjectInfo> GetAlleVorlagenList();

	List<IObjectInfo> GetDocVorlagenList();

	List<IObjectInfo> GetTerminVorlagenList();

	/**
	 * null, wenn es kein solches Layout gibt.
	 */
	IObjectInfo GetLayoutFileInfo(String name, int typ);

	IObjectInfo GetDocVorlage(String name);

	/**
	 * Legt das Objekt aus einer ausgetauschten Datei (ImportExportVerwaltungCore.ExportVorlage) an; eine
	 * gespeicherte Vorlage mit demselben Schlüssel ersetzt es unter ihrer UID.
	 */
	IObjectInfo ImportObjectFromXml(String path) throws Exception;

	void DoDelete(IObjectInfo objekt);
}
