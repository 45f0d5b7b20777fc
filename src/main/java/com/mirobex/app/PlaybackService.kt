/*
 * Media session service that builds one ExoPlayer-backed session when created, hands that same
 * session to every controller that asks, and releases the player and then the session when
 * destroyed.
 */
package com.mirobex.app

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Holds the player and the session that MainActivity's MediaController connects to. */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // Releasing a media3 session does not release its player, so the player is released by
            // hand, before the session.
            player.release()
            release()
        }
        // After this, onGetSession gives null, so no controller can reach a released session.
        mediaSession = null
        super.onDestroy()
    }
}
