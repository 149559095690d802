/*
 * Entity that adds nothing to QPtObject and shares its single table.
 */
package persistent;

import javax.persistence.Entity;

@Entity
public class QPtVermerk extends QPtObject
{
}
