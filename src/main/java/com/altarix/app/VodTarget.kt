/*
 * Names a title by kind and slug, with optional season, episode and version.
 */
package com.altarix.app

import java.io.Serializable

data class VodTarget(val kind: String, val slug: String, val title: String, val season: Int? = null, val episode: Int? = null, val version: String = "") : Serializable {
    /**
     * A null season or episode becomes an empty value; slug and title are left out.
     */
    fun query(): String = queryString("kind" to kind, "season" to season?.toString().orEmpty(), "episode" to episode?.toString().orEmpty(), "version" to version)
}
