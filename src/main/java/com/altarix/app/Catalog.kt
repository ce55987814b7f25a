/*
 * Holds the base address used for API requests, a catalog value type, and helpers for query
 * strings, programme labels and accent-free search keys.
 */
package com.altarix.app

import java.net.URLEncoder
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

const val SITE = "https://altarix.com"
private val brasilTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("America/Sao_Paulo"))

data class Catalog(val channels: List<Channel>, val featured: Featured?)

/**
 * Only values are URL-encoded, e.g. ("q" to "a b") gives q=a+b.
 */
fun queryString(vararg entries: Pair<String, String>) = entries.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

/**
 * A start of zero or less shows the bare title.
 */
fun Programme.withTime(): String = if (start > 0) "${brasilTime.format(Instant.ofEpochMilli(start))} · $title" else title

// Strips diacritics and case so searches match regardless of accents.
fun searchKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase().trim()
