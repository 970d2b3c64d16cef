/*
 * Tests the packing list screen end to end: the upcoming and past tabs, the new-list form with its
 * template picker, date picker and validation alerts, and the detail view. Each test starts the
 * app fresh, inserts trips through DatabaseHandler where it needs them, and acts through views and
 * Robolectric shadows. Saved results are checked both on screen and in the stored trips.
 */
package com.garvero.airport

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.traveltools.packinglist.PackingListHome
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class PackingListTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var today: LocalDate

    /**
     * Runs after AppTest's server setup, so the app starts against a running server.
     */
    @Before
    fun start() {
        main = startApp()
        today = LocalDate.now()
    }

    /**
     * Opens the screen from the drawer and fetches its fragment by the tag the app gives it.
     */
    private fun openPackingList(): PackingListHome {
        main.select(R.id.nav_packinglist)
        return main.supportFragmentManager.findFragmentByTag("FRAGMENT_PACKINGLIST_HOME_TAG") as PackingListHome
    }

    /**
     * Template "1" is the default, which is Business trip.
     */
    private fun addTrip(name: String, start: LocalDate, end: LocalDate, templateID: String = "1") =
        DatabaseHandler(main).use { it.addPackingListTrip(name, start, end, templateID) }

    /**
     * Upcoming plus past covers every stored trip, since each trip ends either before today or on
     * or after today.
     */
    private fun storedTrips() = DatabaseHandler(main).use { it.getPackingListTrips(true) + it.getPackingListTrips(false) }

    private fun rowText(index: Int, id: Int) =
        main.findViewById<RecyclerView>(R.id.pack_list).getChildAt(index).findViewById<TextView>(id).text.toString()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun openNewListForm(home: PackingListHome) {
        val speedDial = main.findViewById<SpeedDialView>(R.id.pl_speed_dial)
        speedDial.mainFab.performClick()
        // The speed dial has to be expanded by its main button before the new-list item can be
        // clicked.
        main.findViewById<FabWithLabelView>(home.newPackingListId).fab.performClick()
        // Advances the clock 500 ms before the form's visibility and fields are checked.
        idleFor(500)
    }

    private fun lastAlert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * Lima ended yesterday, so it is past. Madrid ends today, so it stays upcoming, and it starts
     * at minus 2 days, which sorts it before Paris at plus 5. The past tab must then hold only
     * Lima.
     */
    @Test
    fun upcomingAndPastListTheirTrips() {
        addTrip("Lima", today.minusDays(9), today.minusDays(1))
        addTrip("Paris", today.plusDays(5), today.plusDays(8))
        addTrip("Madrid", today.minusDays(2), today)
        val home = openPackingList()
        assertTrue(main.findViewById<RadioButton>(R.id.pl_segment_upcoming).isChecked)
        assertEquals(listOf("Madrid", "Paris"), home.packingList.map { it.name })
        assertEquals("Madrid", rowText(0, R.id.row_name))
        val format = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy")
        assertEquals("${today.minusDays(2).format(format)} - ${today.format(format)}", rowText(0, R.id.row_dates))
        main.findViewById<RadioButton>(R.id.pl_segment_past).performClick()
        assertEquals(listOf("Lima"), home.packingList.map { it.name })
    }

    /**
     * The form opens with Business trip selected and dates of plus 7 and plus 14 days. Picking
     * "beach" in AutocompleteActivity gives a single row, whose result switches the template to id
     * "2". Saving must hide the form, list and store the trip, and send the log request to the
     * server.
     */
    @Test
    fun newListWithPickedTemplateIsSavedUnderUpcoming() {
        val home = openPackingList()
        openNewListForm(home)
        val format = DateTimeFormatter.ofPattern("EEEE, MMM dd")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pl_new_list).visibility)
        assertEquals("Business trip", text(R.id.selected_template))
        assertEquals(today.plusDays(7).format(format), text(R.id.pl_new_txt_startdate))
        assertEquals(today.plusDays(14).format(format), text(R.id.pl_new_txt_end_date))

        // Tapping the template row must start AutocompleteActivity for a result, with the packing
        // template type as its extra.
        main.findViewById<View>(R.id.pl_new_row4).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AutoCompleteType.PACKINGTEMPLATE, request.intent.getSerializableExtra("type"))
        // The picker is built from the captured request intent, so it receives the same type extra
        // the app sent.
        val picker = Robolectric.buildActivity(AutocompleteActivity::class.java, request.intent).setup().get()
        picker.findViewById<EditText>(R.id.autocomplete_search).setText("beach")
        val choices = picker.findViewById<ListView>(R.id.autocomplete_list)
        assertEquals(1, choices.adapter.count)
        shadowOf(choices).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Hands the picker's result back to MainActivity, as the system would when the picker
        // finishes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("Beach holiday", text(R.id.selected_template))

        main.findViewById<EditText>(R.id.pl_new_trip_name).setText("Cancun")
        main.findViewById<View>(R.id.pl_new_save_btn).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.pl_new_list).visibility)
        assertEquals(listOf("Cancun"), home.packingList.map { it.name })
        val trip = storedTrips().single()
        assertEquals(listOf(today.plusDays(7), today.plusDays(14), "2"), listOf(trip.startDate, trip.endDate, trip.templateID))
        // The log request is sent off the main thread, so the test polls the server's recorded
        // requests until it shows up.
        awaitMain { server.requests.firstOrNull { "/rpc/lognewpackinglist?" in it } }
    }

    /**
     * Saving with no name must alert pl_tripnamerequired. A start date moved to plus 20 days,
     * after the default end at plus 14, must alert pl_dateswrong. Neither attempt may store a
     * trip, and cancel must hide the form.
     */
    @Test
    fun newListNeedsANameAndAStartNotAfterTheEnd() {
        openNewListForm(openPackingList())
        main.findViewById<View>(R.id.pl_new_save_btn).performClick()
        assertEquals(main.getString(R.string.pl_tripnamerequired), lastAlert())

        main.findViewById<EditText>(R.id.pl_new_trip_name).setText("Cancun")
        main.findViewById<View>(R.id.pl_new_row_start_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val late = today.plusDays(20)
        // DatePickerDialog months count from zero, which is why one is taken off monthValue.
        picker.updateDate(late.year, late.monthValue - 1, late.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(10)
        main.findViewById<View>(R.id.pl_new_save_btn).performClick()
        assertEquals(main.getString(R.string.pl_dateswrong), lastAlert())
        assertTrue(storedTrips().isEmpty())

        main.findViewById<View>(R.id.pl_new_cancel).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.pl_new_list).visibility)
    }

    /**
     * A trip that uses template "2" must show its name, its stored date range and that template's
     * five items on separate lines; Back must remove the detail view.
     */
    @Test
    fun tappingATripShowsItsDetailUntilBack() {
        addTrip("Cancun", today.plusDays(3), today.plusDays(6), "2")
        openPackingList()
        main.findViewById<RecyclerView>(R.id.pack_list).getChildAt(0).performClick()
        idleFor(10)
        assertEquals("Cancun", text(R.id.detail_name))
        assertEquals(storedTrips().single().dateRange(), text(R.id.detail_dates))
        assertEquals("Passport\nSwimwear\nSunscreen\nSunglasses\nSandals", text(R.id.detail_items))
        main.onBackPressed()
        idleFor(10)
        assertEquals(null, main.findViewById<View>(R.id.detail_name))
    }
}
