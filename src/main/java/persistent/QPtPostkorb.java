package persistent;

import javax.persistence.Entity;

/**
 * Ein Postkorb eines Bearbeiters, z.B. der "Briefeingangskorb".
 */
@Entity
public class QPtPostkorb extends QPtObject
{
}
