/*
 * Enumerates media kinds and offers static checks that group them, so callers can test membership
 * with one call instead of comparing constants themselves.
 */
package org.norlevan.ngn.media;

public enum NgnMediaType {
	None,
	Audio,
	Video,
	AudioVideo,
	SMS,
	Chat,
	FileTransfer;

	/**
	 * Only plain Audio counts here; AudioVideo and Video fail this check but pass
	 * isAudioVideoType.
	 */
	public static boolean isAudioType(NgnMediaType eMediaType) {
		return (eMediaType == NgnMediaType.Audio);
	}

	public static boolean isAudioVideoType(NgnMediaType eMediaType) {
		return (eMediaType == NgnMediaType.Audio
				|| eMediaType == NgnMediaType.AudioVideo || eMediaType == NgnMediaType.Video);
	}

	public static boolean isChat(NgnMediaType eMediaType) {
		return eMediaType == NgnMediaType.Chat;
	}

	public static boolean isVideoType(NgnMediaType eMediaType) {
		return (eMediaType == NgnMediaType.AudioVideo || eMediaType == NgnMediaType.Video);
	}
}
