/*
 * Runs JPQL queries over a persistent class, using its simple class name as the entity name, and
 * returns the results as new modifiable lists.
 */
package de.zenlatro.jpa.network;

import de.zenlatro.core.network.helper.ZenlatroUID;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import persistent.QPtKanzleiDaten;
import persistent.QPtObject;

public class DatabaseRetrieveHelper
{
	/**
	 * UIDs aller Objekte der Klasse und ihrer Unterklassen.
	 */
	public static List<ZenlatroUID> GetObjectUIDList(EntityManager em, Class<? extends QPtObject> klasse) {
		// Under JPA's polymorphic queries, selecting from an entity also returns instances of its
		// subclasses.
		return new ArrayList<ZenlatroUID>(em.createQuery("select o.m_uid from " + klasse.getSimpleName() + " o", ZenlatroUID.class).getResultList());
	}

	public static <T extends QPtObject> List<QPtObject> GetObjectList(EntityManager em, Class<T> klasse) {
		return new ArrayList<QPtObject>(em.createQuery("select o from " + klasse.getSimpleName() + " o", klasse).getResultList());
	}

	public static QPtKanzleiDaten GetKanzleiDaten(EntityManager em) {
		List<QPtObject> liste = GetObjectList(em, QPtKanzleiDaten.class);
		// An empty result gives null; with several rows, the first in query order is returned, and
		// without an order by that order is not defined.
		return liste.isEmpty() ? null : (QPtKanzleiDaten) liste.get(0);
	}
}
