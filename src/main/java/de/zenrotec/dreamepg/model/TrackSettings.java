/*
 * Mutable record of one service's stored defaults; every field is public and set by the
 * constructor, and callers may change any of them afterwards.
 */
package de.zenrotec.dreamepg.model;

/**
 * Per-service player defaults (table default_services): aspect ratio, audio and subtitle track
 * and the player to use. -1 (and 0 for the aspect) means "not set".
 */
public final class TrackSettings {
	public String serviceRef;
	public int aspectRatio, audioTrack, subtitleTrack;
	public String player;

	public TrackSettings(String serviceRef, int aspectRatio, int audioTrack, int subtitleTrack, String player) {
		this.serviceRef = serviceRef;
		this.aspectRatio = aspectRatio;
		this.audioTrack = audioTrack;
		this.subtitleTrack = subtitleTrack;
		this.player = player;
	}
}
