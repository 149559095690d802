/*
 * Settings of one mail account: name, sender, two Exchange flags and the chosen Exchange library,
 * which stays null until SetExchangeLibraryTyp sets it.
 */
package de.zenlatro.jpa.mail.param;

public class MailKontoParam
{
	/**
	 * The choice of library for Exchange accounts.
	 */
	public enum ExchangeLibraryTyp
	{
		Aspose, Moyosoft
	}

	String m_name = "";
	String m_absender = "";
	boolean m_exchange = false;
	boolean m_aspose_exchange = false;
	ExchangeLibraryTyp m_exchange_library;

	public String GetName() {
		return m_name;
	}

	public String GetMailAbsender() {
		return m_absender;
	}

	public boolean IsExchange() {
		return m_exchange;
	}

	public boolean IsAsposeExchange() {
		return m_aspose_exchange;
	}

	public void SetExchangeLibraryTyp(ExchangeLibraryTyp typ) {
		m_exchange_library = typ;
	}
}
