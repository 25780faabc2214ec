/*
 * Declares no members, so implementing it only gives a class, such as Offset, this type.
 */
package de.zenrotec.dreamepg.model;

public interface Marked {
}
