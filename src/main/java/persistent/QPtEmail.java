/*
 * Email entity; UpdateSearchIndex only delegates to the inherited Update5035.
 */
package persistent;

import javax.persistence.Entity;

@Entity
public class QPtEmail extends QPtObject
{
	public void UpdateSearchIndex() {
		Update5035();
	}
}
