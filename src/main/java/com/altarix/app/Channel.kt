/*
 * One catalog entry with its current and upcoming programme, either possibly absent.
 */
package com.altarix.app

data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val now: Programme?,
    val next: Programme?
)
