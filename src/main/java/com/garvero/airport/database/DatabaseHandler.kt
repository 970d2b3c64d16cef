/*
 * Opens the app's SQLite database and seeds it on first creation with three fixed templates and
 * their items. Trips are added through addPackingListTrip and read back, split into upcoming and
 * past, by getPackingListTrips. Dates are stored as ISO text from LocalDate.toString, so comparing
 * and sorting them as strings follows calendar order. Template ids are passed around as strings,
 * and the INTEGER column affinity converts a string like "2" to the number 2 both when it is
 * stored and when it is compared.
 */
package com.garvero.airport.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garvero.airport.common.PackingList
import com.garvero.airport.common.PackingListTemplateName
import org.threeten.bp.LocalDate

/** The app's own data: packing list templates with their items, and the trips packed with them. */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "airport.db", null, 1) {

    /**
     * Runs only when the database file does not exist yet; it creates the tables and seeds them in
     * the same call.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE templates (id INTEGER PRIMARY KEY, title TEXT NOT NULL)")
        db.execSQL("CREATE TABLE template_items (template_id INTEGER NOT NULL, item TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "start_date TEXT NOT NULL, end_date TEXT NOT NULL, template_id INTEGER NOT NULL)"
        )
        // Template ids are list position plus one, so "Business trip" is 1, "Beach holiday" is 2
        // and "City break" is 3; each item row points back to its template's id.
        for ((index, template) in TEMPLATES.withIndex()) {
            db.execSQL("INSERT INTO templates (id, title) VALUES (?, ?)", arrayOf(index + 1, template.first))
            for (item in template.second) {
                db.execSQL("INSERT INTO template_items (template_id, item) VALUES (?, ?)", arrayOf(index + 1, item))
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns the templates in id order, which is also their order in TEMPLATES.
     */
    fun getTemplateNames(): ArrayList<PackingListTemplateName> {
        val names = arrayListOf<PackingListTemplateName>()
        readableDatabase.rawQuery("SELECT id, title FROM templates ORDER BY id", null).use {
            while (it.moveToNext()) {
                names.add(PackingListTemplateName(it.getString(0), it.getString(1)))
            }
        }
        return names
    }

    fun getTemplateItems(templateID: String): ArrayList<String> {
        val items = arrayListOf<String>()
        // Ordering by rowid returns the items in the order they were inserted, so template "2"
        // gives Passport, Swimwear, Sunscreen, Sunglasses, Sandals.
        readableDatabase.rawQuery("SELECT item FROM template_items WHERE template_id = ? ORDER BY rowid", arrayOf(templateID)).use {
            while (it.moveToNext()) {
                items.add(it.getString(0))
            }
        }
        return items
    }

    fun addPackingListTrip(name: String, startDate: LocalDate, endDate: LocalDate, templateID: String): Boolean {
        val values = ContentValues()
        values.put("name", name)
        values.put("start_date", startDate.toString())
        values.put("end_date", endDate.toString())
        values.put("template_id", templateID)
        // insert returns -1 on failure, so the result is true only when the row was written.
        return writableDatabase.insert("trips", null, values) != -1L
    }

    /** Upcoming trips end today or later, past ones before today; both ordered by start. */
    fun getPackingListTrips(upcoming: Boolean): ArrayList<PackingList> {
        val trips = arrayListOf<PackingList>()
        // Only the comparison operator changes, so a trip that ends today matches ">=" and appears
        // under upcoming, not past.
        val sql = "SELECT id, name, start_date, end_date, template_id FROM trips WHERE end_date " +
            (if (upcoming) ">=" else "<") + " ? ORDER BY start_date"
        // The same ISO text form is used for today, so the string comparison matches the calendar
        // comparison.
        readableDatabase.rawQuery(sql, arrayOf(LocalDate.now().toString())).use {
            while (it.moveToNext()) {
                trips.add(PackingList(it.getInt(0), it.getString(1), LocalDate.parse(it.getString(2)),
                    LocalDate.parse(it.getString(3)), it.getString(4)))
            }
        }
        return trips
    }

    companion object {
        /**
         * The seed data for onCreate; editing it does not touch a database that already exists.
         */
        private val TEMPLATES = listOf(
            "Business trip" to listOf("Passport", "Laptop and charger", "Suit", "Business cards", "Toiletries"),
            "Beach holiday" to listOf("Passport", "Swimwear", "Sunscreen", "Sunglasses", "Sandals"),
            "City break" to listOf("Passport", "Comfortable shoes", "Camera", "Umbrella", "Power bank")
        )
    }
}
