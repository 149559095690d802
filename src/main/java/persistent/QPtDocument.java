/*
 * Document entity with no state of its own beyond QPtObject.
 */
package persistent;

import javax.persistence.Entity;

@Entity
public class QPtDocument extends QPtObject
{
}
