/*
 * Marker interface for timer observers, declaring no methods.
 */
package de.zenrotec.dreamepg.timer;

public abstract interface TimerObserver
{
}
