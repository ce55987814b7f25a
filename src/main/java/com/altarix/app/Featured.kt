/*
 * Immutable value pairing a channel id with a title and subtitle.
 */
package com.altarix.app

data class Featured(val channelId: String, val title: String, val subtitle: String)
