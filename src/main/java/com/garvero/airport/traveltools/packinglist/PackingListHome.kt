/*
 * Shows the user's packing-list trips in a RecyclerView, split into upcoming and past by a radio
 * segment, and offers a slide-up form for creating a new trip. The database handler, the adapter
 * and the shared packingList are built in onViewCreated. Selecting a segment tab runs
 * onCheckedChanged, which refills the list from the database. The speed-dial action opens the
 * form, which seeds a default template and dates; the date pickers and the template chooser then
 * edit those fields, and saveNewList writes the trip and reloads the list. showNewPackingList must
 * run before the pickers, the template result or a save, because it assigns the lateinit dates and
 * template they read.
 */
package com.garvero.airport.traveltools.packinglist

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.garvero.airport.R
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.Constants
import com.garvero.airport.common.PackingList
import com.garvero.airport.common.PackingListTemplateName
import com.garvero.airport.common.alert
import com.garvero.airport.common.changeMainActivityTitle
import com.garvero.airport.common.hideKeyboard
import com.garvero.airport.common.makeLogNewPackingList
import com.garvero.airport.common.okButton
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentPackingListHomeBinding
import java.net.URL
import java.util.Calendar
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import unnamed.doAsync

class PackingListHome : Fragment(), RadioGroup.OnCheckedChangeListener,
    SpeedDialView.OnActionSelectedListener, PackingListRecyclerAdapter.PackingListHomeListener {

    /**
     * Init view binder
     */
    private var _binder: FragmentPackingListHomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binder get() = _binder!!

    /**
     * Init db
     */
    private lateinit var db: DatabaseHandler

    /**
     * Init recycler view adapter & list
     */
    private lateinit var adapter: PackingListRecyclerAdapter
    /**
     * The adapter holds this same list instance, so the load methods clear and refill it in place
     * rather than assigning a new list.
     */
    var packingList = arrayListOf<PackingList>()

    /**
     * Init SpeedDialActivityItemID & set booleen to automatically open the new Packing List View
     */
    var newPackingListId = 0
    /**
     * When this is true before the view is created, onViewCreated opens the new-list form once and
     * resets the flag.
     */
    var shouldOpenNewList = false

    /**
     * Init new ListView elements
     */
    lateinit var plNewStartDate : LocalDate
    /**
     * Both dates are first assigned in showNewPackingList; the date pickers and saveNewList read
     * them and would throw if run earlier.
     */
    lateinit var plNewEndDate : LocalDate
    var templateNames = arrayListOf<PackingListTemplateName>()
    /**
     * Refers to an element of templateNames, so when the template chooser changes its fields, that
     * list entry changes as well.
     */
    lateinit var selectedTemplate: PackingListTemplateName
    /**
     * Full weekday name, abbreviated month and two-digit day, rendered in the default locale.
     */
    val plNewDateFormat = DateTimeFormatter.ofPattern("EEEE, MMM dd")

    /**
     * Register Template Selection Activity Result
     *
     * Set template name & id from selection
     */
    private val selectTemplate = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == Activity.RESULT_OK) {
            // A result that lacks either extra leaves that field as an empty string, which still
            // overwrites the selected template.
            var template = ""
            var title = ""
            if (activityResult.data!!.hasExtra("templateID")) {
                template = activityResult.data!!.extras!!.getString("templateID", "")
            }
            if (activityResult.data!!.hasExtra("title")) {
                title = activityResult.data!!.extras!!.getString("title", "")
            }
            // Requires that showNewPackingList has already assigned selectedTemplate; otherwise
            // this throws UninitializedPropertyAccessException.
            selectedTemplate.templateID = template
            selectedTemplate.title = title
            binder.selectedTemplate.setText(selectedTemplate.title)
        }
    }

    /**
     * Creates view binder for fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binder = FragmentPackingListHomeBinding.inflate(inflater, container, false)
        return binder.root
    }

    /**
     * Destroy binder view
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the destroyed view hierarchy is not held while the fragment lives
        // on.
        _binder = null
    }

    /**
     * Init logic
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * Change Title
         */
        changeMainActivityTitle(AirportTitleStyle.DEFAULT,  getString(R.string.packinglist))

        /**
         * Init Database
         */
        db = DatabaseHandler(requireContext())

        /**
         * Setup RecyclerView
         */
        binder.packList.layoutManager = LinearLayoutManager(context)
        // The adapter is given the shared packingList, so later in-place changes plus
        // notifyDataSetChanged are enough to refresh it.
        adapter = PackingListRecyclerAdapter(packingList)
        adapter.setListener(this)
        binder.packList.adapter = adapter

        /**
         * Set RadiobuttonTouchlistener
         */
        binder.plSegment.setOnCheckedChangeListener(this)
        // The checked-change listener is registered on the line above, so this check goes through
        // onCheckedChanged and loads the upcoming trips.
        binder.plSegmentUpcoming.isChecked = true

        /**
         * Init SpeedDialView
         */
        newPackingListId = View.generateViewId()
        // The generated id stored in newPackingListId is what onActionSelected compares against to
        // recognise this action.
        binder.plSpeedDial.addActionItem(
            SpeedDialActionItem.Builder(newPackingListId,
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_briefcase
                ))
                .setFabBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.myflights_list_red))
                .setFabImageTintColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.foregroundAlmostWhite
                    ))
                .setLabel(getString(R.string.newpackinglist))
                .setLabelColor(Color.WHITE)
                .setLabelBackgroundColor(ContextCompat.getColor(
                    requireContext(),R.color.myflights_list_red))
                .setLabelClickable(true)
                .create()
        )
        binder.plSpeedDial.setOnActionSelectedListener(this)


        /**
         * Set Listener for adding new Packing List View
         */
        binder.plNewCancel.setOnClickListener {
            hideKeyboard()
            // Slides the card away and then hides the whole overlay, restoring the speed dial.
            stopNewPackingListAnimation()
            hideNewPackingList()
        }
        binder.plNewRowStartDate.setOnClickListener {
            hideKeyboard()
            showStartDatePicker()
        }
        binder.plNewRowEndDate.setOnClickListener {
            hideKeyboard()
            showEndDatePicker()
        }
        binder.plNewSaveBtn.setOnClickListener {
            hideKeyboard()
            saveNewList()
        }
        binder.plNewList.setOnClickListener {
            hideKeyboard()
        } // hide keyboard on clicks on the view background

        /**
         * Load new trip template selection/ Packing List All items
         */
        binder.plNewRow4.setOnClickListener {
            hideKeyboard()
            // The chooser is started in packing-template mode; its result is handled by the
            // selectTemplate callback.
            val intent= Intent(activity, AutocompleteActivity::class.java)
            intent.putExtra("type", AutoCompleteType.PACKINGTEMPLATE)
            try {
                // If no activity can handle the intent, the exception is swallowed and the tap has
                // no effect.
                selectTemplate.launch(intent)
            } catch (e: ActivityNotFoundException) {
                // ignored
            }
        }

        /**
         * When shouldOpenNewList = true open new list view
         */
        if(shouldOpenNewList) {
            // The flag is cleared first, so a later recreation of the view does not reopen the
            // form.
            shouldOpenNewList = false
            showNewPackingList()
        }
    }

    /**
     * Linker for Speed Dial View
     */
    override fun onActionSelected(actionItem: SpeedDialActionItem?): Boolean {
        // A null actionItem throws here; any id other than newPackingListId returns false and
        // leaves the event unhandled.
        return when (actionItem!!.id) {
            newPackingListId -> {
                showNewPackingList()
                startNewPackingListAnimation()
                true
            }
            else -> false
        }
    }

    /**
     * Check which segment control tab got selected
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Only the packing-list segment group is handled, and any tab other than upcoming counts
        // as past.
        if(group == binder.plSegment) {
            if(checkedId == binder.plSegmentUpcoming.id) {
                loadUpcomingPackingList()
            } else {
                loadPastPackingList()
            }
        }
    }

    /**
     * Show "New Packing List" view with default template & dates
     */
    private fun showNewPackingList() {
        binder.plSpeedDial.close()
        // first() throws NoSuchElementException if the database returns no template names.
        templateNames = db.getTemplateNames()
        selectedTemplate = templateNames.first()
        binder.selectedTemplate.setText(selectedTemplate.title)
        // Default dates are one week from today, with the end a further week later; for example,
        // if today is the 1st, the start is the 8th and the end is the 15th.
        plNewStartDate = LocalDate.now().plusDays(7)
        plNewEndDate = plNewStartDate.plusDays(7)
        binder.plNewTxtStartdate.text = plNewStartDate.format(plNewDateFormat)
        binder.plNewTxtEndDate.text = plNewEndDate.format(plNewDateFormat)
        binder.plNewList.visibility = View.VISIBLE
        // INVISIBLE keeps the speed dial's layout space, while the form overlay sits on top.
        binder.plSpeedDial.visibility = View.INVISIBLE
    }

    private fun hideNewPackingList() {
        binder.plNewList.visibility = View.GONE
        binder.plSpeedDial.visibility = View.VISIBLE
    }

    private fun startNewPackingListAnimation() {
        // The card is placed twice Constants.dpHeight below its position, then animated up to a
        // tenth of dpHeight.
        binder.plNewListCardview.translationY = (Constants.dpHeight.times(2))
        binder.plNewListCardview.visibility = View.VISIBLE
        binder.plNewListCardview.animate()
            .translationY(Constants.dpHeight.times(0.1f))
    }

    private fun stopNewPackingListAnimation() {
        binder.plNewListCardview.animate().translationY((Constants.dpHeight.times(2)))
        binder.plNewListCardview.visibility = View.GONE
    }
    /**
     * Show start date picker dialog
     */
    private fun showStartDatePicker() {
        // Init default values
        val year = plNewStartDate.year
        // LocalDate months run from 1 to 12 but DatePickerDialog expects 0 to 11, so March (3) is
        // passed as 2; the callback adds the 1 back.
        val month = plNewStartDate.monthValue -1
        val day = plNewStartDate.dayOfMonth

        // Start dialog
        val datePickerDialog = DatePickerDialog(requireContext(),
            { _, mYear, mMonth, mDay ->
                // Set date from dialog
                plNewStartDate = LocalDate.of(mYear, mMonth+1, mDay)
                // Update Trip Start Text
                binder.plNewTxtStartdate.text = plNewStartDate.format(plNewDateFormat)
            }, year, month, day
        )

        // Set minimum date to current day
        datePickerDialog.datePicker.minDate = Instant.now().toEpochMilli()

        // Show dialog
        datePickerDialog.show()
    }

    /**
     * Show end date picker dialog
     */
    private fun showEndDatePicker() {
        // Init default values
        val year = plNewEndDate.year
        // Same month shift as in the start picker: LocalDate month 12 becomes 11 for the dialog.
        val month = plNewEndDate.monthValue -1
        val day = plNewEndDate.dayOfMonth

        // Start dialog
        val datePickerDialog = DatePickerDialog(requireContext(),
            { _, mYear, mMonth, mDay ->
                // Set date from dialog
                plNewEndDate = LocalDate.of(mYear, mMonth+1, mDay)
                // Update Trip End Text
                binder.plNewTxtEndDate.text = plNewEndDate.format(plNewDateFormat)
            }, year, month, day
        )

        // Set minimum date to trip start date
        val newTime: Calendar = Calendar.getInstance()
        // The Calendar keeps the current time of day and only takes its date fields from the start
        // date, so the end picker cannot go below the trip start date.
        newTime.set(Calendar.DAY_OF_MONTH, plNewStartDate.dayOfMonth)
        newTime.set(Calendar.MONTH, plNewStartDate.monthValue-1)
        newTime.set(Calendar.YEAR, plNewStartDate.year)
        datePickerDialog.datePicker.minDate = newTime.timeInMillis

        // Show dialog
        datePickerDialog.show()
    }

    /**
     * Validate input & save new packing list trip to DB
     */
    private fun saveNewList() {
        // Only an exactly empty name is rejected; a name made of spaces passes.
        if (binder.plNewTripName.text.toString()  == "") {
            requireContext().alert(getString(R.string.pl_tripnamerequired),getString(R.string.app_name)) {
                okButton { }
            }.show()
            return
        }
        // Equal start and end dates are accepted, so a same-day trip is valid.
        if (plNewStartDate.isAfter(plNewEndDate)) {
            requireContext().alert(getString(R.string.pl_dateswrong),getString(R.string.app_name)) {
                okButton { }
            }.show()
            return
        }
        // The form is reset and closed only when the insert reports success; on failure it stays
        // open with its input.
        if(db.addPackingListTrip(binder.plNewTripName.text.toString(), plNewStartDate, plNewEndDate, selectedTemplate.templateID)) {
            binder.plNewTripName.setText("")
            // Runs a background GET to the URL built by makeLogNewPackingList and discards the
            // response body.
            doAsync() {
                URL(makeLogNewPackingList()).readText()
            }
            stopNewPackingListAnimation()
            hideNewPackingList()
            // Re-checking an already checked button would not fire onCheckedChanged, so the
            // upcoming list is reloaded directly; otherwise checking it triggers the load through
            // the listener.
            if(binder.plSegmentUpcoming.isChecked) {
                loadUpcomingPackingList()
            } else {
                binder.plSegmentUpcoming.isChecked = true
            }
        }

    }

    /**
     * Inits Upcoming Packing List View & Add to RecyclerView
     */
    private fun loadUpcomingPackingList() {
        // true selects upcoming trips; loadPastPackingList passes false for past ones.
        val packingListFromDB = db.getPackingListTrips(true)
        packingList.clear()
        packingList.addAll(packingListFromDB)
        // The whole list is replaced, so a full data-set notification is used instead of
        // item-level updates.
        adapter.notifyDataSetChanged()
    }

    /**
     * Public entry point that refreshes whichever tab is currently selected, using the same
     * segment check as saveNewList.
     */
    fun reloadList() {
        if(binder.plSegmentUpcoming.isChecked) {
            loadUpcomingPackingList()
        } else {
            loadPastPackingList()
        }
    }

    /**
     * Inits Past Packing List View & Add to RecyclerView
     */
    private fun loadPastPackingList() {
        val packingListFromDB = db.getPackingListTrips(false)
        packingList.clear()
        packingList.addAll(packingListFromDB)
        adapter.notifyDataSetChanged()
    }

    /**
     * On packing item select, open packing list detailed view
     */
    override fun tripSelected(item: PackingList) {
        // The detail fragment receives the tapped trip before it is attached.
        var newFragment = PackingListDetailedView.newInstance()
        newFragment.setPackList(item)
        // add rather than replace keeps this fragment underneath, and addToBackStack lets Back
        // return to the list.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(
                R.id.main_content,
                newFragment,
                "FRAGMENT_PACKINGLIST_DETAILEDVIEW_TAG"
            )
            .addToBackStack(null).commit()
    }

    companion object {

        /**
         * Exposes newInstance as a static method for Java callers.
         */
        @JvmStatic
        fun newInstance() =
            PackingListHome()
    }
}
