/*
 * Shows the packing list templates in a list that narrows as the user types, and returns the
 * tapped one to the caller. The caller says what to list through the "type" extra, and only the
 * packing template type loads anything. Rows are rebuilt from `shown` on every edit, so a click
 * position always indexes the same filtered list the adapter shows. On a tap the activity finishes
 * with RESULT_OK and puts the template's templateID and title in the result intent.
 */
package com.garvero.airport.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.PackingListTemplateName
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.ActivityAutocompleteBinding

/** Picks one of a list that narrows as the user types; returns its templateID and title. */
class AutocompleteActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAutocompleteBinding
    /**
     * Every template name loaded from the database; stays empty when the type extra asks for
     * anything else.
     */
    private var choices = listOf<PackingListTemplateName>()
    /**
     * The filtered subset in adapter order, so row index n is shown[n].
     */
    private var shown = listOf<PackingListTemplateName>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAutocompleteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra arrives as Serializable, and enum constants are singletons, so this equality
        // check matches the one PACKINGTEMPLATE constant.
        if (intent.getSerializableExtra("type") == AutoCompleteType.PACKINGTEMPLATE) {
            // `use` closes the helper once the names are read, so no database stays open for the
            // life of the screen.
            choices = DatabaseHandler(this).use { it.getTemplateNames() }
        }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        binding.autocompleteList.adapter = adapter
        fun show(query: String) {
            // The match is a case-insensitive substring test, so "beach" keeps "Beach holiday" and
            // drops the other two templates; an empty query keeps everything.
            shown = choices.filter { it.title.contains(query, ignoreCase = true) }
            adapter.clear()
            adapter.addAll(shown.map { it.title })
        }
        // Fills the list before the first keystroke, with every choice shown.
        show("")
        // Surrounding spaces are trimmed, so typing " beach " filters the same way as "beach".
        binding.autocompleteSearch.doAfterTextChanged { show(it.toString().trim()) }
        binding.autocompleteList.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent()
                .putExtra("templateID", shown[position].templateID)
                .putExtra("title", shown[position].title))
            finish()
        }
    }
}
