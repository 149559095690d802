/*
 * Booking period with its year and its circle's UID in string form.
 */
package persistent;

import javax.persistence.Entity;

@Entity
public class QPtBuchungsPeriode extends QPtObject
{
	int m_jahr = 0;
	String m_kreis_uid = "";
}
