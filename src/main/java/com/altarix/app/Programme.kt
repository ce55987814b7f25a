/*
 * Pairs a programme title with its start time, stored as a Long.
 */
package com.altarix.app

data class Programme(val title: String, val start: Long)
