/*
 * Plain holder for the session identifier that SessionHandler fills in.
 */
package de.zenrotec.dreamepg.parser;

public final class SessionInfo {

    public String sessionId;

}
