/*
 * The two dialog kinds, note and warning, chosen per MessageInfo.
 */
package de.zenlatro.core.message;

public enum Modus
{
	Hinweis, Warnung
}
