/*
 * Immutable three-string value; all fields are set once in the constructor and hold whatever the
 * caller passed, including null.
 */
package de.zenrotec.dreamepg.model;

/**
 * Payload of SHOW_SNACKBAR: the message, the action button text and the key of the action that
 * the button fires.
 */
public final class SnackbarEvent {
	public final String message, actionText, actionKey;

	public SnackbarEvent(String message, String actionText, String actionKey) {
		this.message = message;
		this.actionText = actionText;
		this.actionKey = actionKey;
	}
}
