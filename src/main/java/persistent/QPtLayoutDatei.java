/*
 * Layout file entity found by name and type through XToolClientManager.GetLayoutFileInfo. Key 700
 * reads and writes its bytes, and item key 5621 shows its name.
 */
package persistent;

import javax.persistence.Entity;

/**
 * Layout-Datei (z.B. "mail_layout", Typ 131).
 */
@Entity
public class QPtLayoutDatei extends QPtObject
{
	int m_layout_typ = 0;

	byte[] m_layout_datei = new byte[0];

	@Override
	protected Object Lesen(int key) {
		if (key == 700) return m_layout_datei;
		return super.Lesen(key);
	}

	@Override
	protected void Schreiben(int key, Object value) {
		if (key == 700) m_layout_datei = (byte[]) value;
		else super.Schreiben(key, value);
	}

	@Override
	public String GetItemText(int key) {
		return key == 5621 ? m_name : super.GetItemText(key);
	}
}
