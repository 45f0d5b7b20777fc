/*
 * Carries the now-playing title and the recently played titles.
 */
package com.mirobex.app

data class MDRInfo(val nowPlaying: String, val recentSongs: List<String>)
