/*
 * Small value types shared by screens and the database: title styles, autocomplete kinds, template
 * names and packing list trips.
 */
package com.garvero.airport.common

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

enum class AirportTitleStyle { DEFAULT, ORANGE }

enum class AutoCompleteType { PACKINGTEMPLATE }

/**
 * templateID is the text form of the templates table id, such as "2".
 */
class PackingListTemplateName(var templateID: String, var title: String)

/** A trip of the packing list, with the template whose items it packs. */
class PackingList(val id: Int, val name: String, val startDate: LocalDate, val endDate: LocalDate, val templateID: String) {
    /**
     * Both ends use the same pattern: short day name, short month, two-digit day and four-digit
     * year, joined by " - ".
     */
    fun dateRange(): String {
        val format = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy")
        return "${startDate.format(format)} - ${endDate.format(format)}"
    }
}

class Attractions

class KiwiCityDestination

class RadarFlight
