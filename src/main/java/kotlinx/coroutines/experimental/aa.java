/*
 * Declares an empty interface with no methods of its own.
 */
package kotlinx.coroutines.experimental;

public interface aa {}
