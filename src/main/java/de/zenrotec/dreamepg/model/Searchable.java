/*
 * Declares no members; implementing it only gives a class this type.
 */
package de.zenrotec.dreamepg.model;

public interface Searchable {
}
