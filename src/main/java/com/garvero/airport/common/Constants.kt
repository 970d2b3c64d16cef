/*
 * Shared values for the whole app: the build's store, its in-app product ids, and mutable device
 * and locale facts that start empty or zero until something assigns them.
 */
package com.garvero.airport.common

object Constants {
    /** The store the build is for: "google" or "samsung". */
    const val STORE_TYPE = "google"
    /** In-app products; the first removes the ads. */
    val skuList = arrayListOf("remove_ads")

    /**
     * makeLogNewPackingList reads deviceType, langShort, model, version and versionName, so it
     * sends empty values for any field that has not been set yet.
     */
    var scale = 1f
    var langShort = ""
    var model = ""
    var version = ""
    var versionName = ""
    var dpHeight = 0f
    var dpWidth = 0f
    var deviceType = ""
}
