package persistent;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class QPtAkte extends QPtObject
{
	/**
	 * Bis 5.000 führt die Akte ihre Unterakten, ab 5.000 nennt jede Unterakte ihre Hauptakte.
	 */
	@ManyToMany
	@JoinTable(name = "Akte_Unterakte")
	List<QPtAkte> m_unterakten = new ArrayList<QPtAkte>();

	@ManyToOne
	QPtAkte m_hauptakte;

	public void Update5000() {
		for (QPtAkte unterakte : m_unterakten) {
			// A sub-file listed in several files ends up with the last one processed as its main
			// file.
			unterakte.m_hauptakte = this;
		}
	}
}
