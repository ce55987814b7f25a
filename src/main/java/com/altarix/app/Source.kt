/*
 * Pairs a media address with its MIME type as one value.
 */
package com.altarix.app

data class Source(val url: String, val mimeType: String)
