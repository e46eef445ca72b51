package com.drarotec.control.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarotec.control.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A list of choices shown in a bottom sheet. Each row has a title, an
 * optional subtitle, an optional leading icon and a check mark on the
 * active option; tapping a row dismisses the sheet and reports its index.
 */
object ChoiceSheet {
    data class Option(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val icon: Int? = null,
        val checked: Boolean = false,
    )

    fun show(
        context: Context,
        title: CharSequence?,
        options: List<Option>,
        onPick: (Int) -> Unit,
    ) {
        val dialog = BottomSheetDialog(context, R.style.Theme_Aegis_BottomSheet)
        /**
         * Uses the dialog's themed context so views follow the bottom-sheet style.
         */
        val sheet = LayoutInflater.from(dialog.context)
            .inflate(R.layout.sheet_choice, null)
        val titleView = sheet.findViewById<TextView>(R.id.sheet_title)
        /**
         * A null or blank title removes the header rather than leaving an empty line.
         */
        if (title.isNullOrBlank()) titleView.visibility = View.GONE
        else titleView.text = title

        val rows = sheet.findViewById<LinearLayout>(R.id.sheet_rows)
        val inflater = LayoutInflater.from(dialog.context)
        options.forEachIndexed { i, option ->
            val row = inflater.inflate(R.layout.item_choice, rows, false)
            row.findViewById<TextView>(R.id.choice_title).text = option.title
            val subtitleView = row.findViewById<TextView>(R.id.choice_subtitle)
            if (option.subtitle.isNullOrBlank()) {
                subtitleView.visibility = View.GONE
            } else {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = option.subtitle
            }

            val iconView = row.findViewById<ImageView>(R.id.choice_icon)
            if (option.icon == null) {
                // No icon: hide the slot.
                iconView.visibility = View.GONE
            } else {
                iconView.visibility = View.VISIBLE
                iconView.setImageResource(option.icon)
            }

            // Each option sets its own check mark, so several rows can show one.
            row.findViewById<ImageView>(R.id.choice_check).visibility =
                if (option.checked) View.VISIBLE else View.GONE

            row.setOnClickListener {
                // Dismissed before the callback runs; the reported index is the row's position in
                // options.
                dialog.dismiss()
                onPick(i)
            }
            rows.addView(row)
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    /** Convenience: one plain option per label, with the one at
     *  `checkedIndex` checked, no icons. */
    fun showSingleChoice(
        context: Context,
        title: CharSequence?,
        labels: List<CharSequence>,
        checkedIndex: Int,
        onPick: (Int) -> Unit,
    ) {
        // An out-of-range checkedIndex, such as -1, leaves every row unchecked.
        val options = labels.mapIndexed { i, label ->
            Option(title = label, checked = i == checkedIndex)
        }
        show(context, title, options, onPick)
    }
}
