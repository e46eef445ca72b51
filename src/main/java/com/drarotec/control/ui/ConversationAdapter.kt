/*
 * Renders conversation rows in a RecyclerView. submit replaces the whole backing list and forces a
 * full redraw. onCreateViewHolder inflates item_conversation for each new holder, and
 * onBindViewHolder passes each Row and both click callbacks to Holder.bind. Holders are recycled,
 * so bind resets every view's visibility, typeface and alpha on each call, and no state leaks from
 * a row shown earlier.
 */
package com.drarotec.control.ui

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drarotec.control.R

/**
 * Adapter for the conversations list. The per-row flag glyphs
 * (pin / mute / online) are shown inline on each row.
 */
class ConversationAdapter(
    private val onClick: (Row) -> Unit,
    private val onLongClick: (Row) -> Boolean = { false },
) : RecyclerView.Adapter<ConversationAdapter.Holder>() {

    // Immutable snapshot of one conversation. avatar is a function returning bytes or null, and it
    // is handed unevaluated to Avatars.drawable together with profileVersion.
    data class Row(
        val other: String,
        val display: String,
        val preview: String,
        val lastTs: Long,
        val unread: Int,
        val profileVersion: Long = 0L,
        val avatar: () -> ByteArray? = { null },
        val online: Boolean = false,
        val muted: Boolean = false,
        val pinned: Boolean = false,
        val archived: Boolean = false,
    )

    private val rows = ArrayList<Row>()

    // Copies the elements of next, so later structural changes to the caller's list do not affect
    // what the adapter shows.
    fun submit(next: List<Row>) {
        rows.clear()
        rows.addAll(next)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(rows[position], onClick, onLongClick)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.avatar)
        private val onlineDot: View = view.findViewById(R.id.online_dot)
        private val name: TextView = view.findViewById(R.id.name)
        private val preview: TextView = view.findViewById(R.id.preview)
        private val previewIcon: ImageView = view.findViewById(R.id.preview_icon)
        private val time: TextView = view.findViewById(R.id.time)
        private val badge: TextView = view.findViewById(R.id.badge)
        private val flagMuted: ImageView = view.findViewById(R.id.flag_muted)
        private val flagPinned: ImageView = view.findViewById(R.id.flag_pinned)

        fun bind(row: Row, onClick: (Row) -> Unit, onLongClick: (Row) -> Boolean) {
            avatar.setImageDrawable(
                Avatars.drawable(row.other, row.display, row.profileVersion, row.avatar),
            )
            onlineDot.visibility = if (row.online) View.VISIBLE else View.GONE
            name.text = row.display
            time.text = TimeFormat.listStamp(row.lastTs)
            // A row counts as locked only when its preview exactly equals the chat_preview_locked
            // string, so the lock icon depends on that text match.
            val isLocked = row.preview == itemView.context.getString(R.string.chat_preview_locked)
            previewIcon.visibility = if (isLocked) View.VISIBLE else View.GONE
            if (isLocked) previewIcon.setImageResource(R.drawable.ic_lock)
            // An empty preview shows a dash rather than a blank line.
            preview.text = row.preview.ifEmpty { "—" }
            // Any positive count shows the badge and bolds the preview, while zero or negative
            // hides it. Counts above 99 are capped: 150 shows as 99+, and 42 shows as 42.
            if (row.unread > 0) {
                badge.visibility = View.VISIBLE
                badge.text = if (row.unread > 99) "99+" else row.unread.toString()
                preview.setTypeface(null, Typeface.BOLD)
            } else {
                badge.visibility = View.GONE
                preview.setTypeface(null, Typeface.NORMAL)
            }
            flagMuted.visibility = if (row.muted) View.VISIBLE else View.GONE
            flagPinned.visibility = if (row.pinned) View.VISIBLE else View.GONE
            // Dim archived rows.
            itemView.alpha = if (row.archived) 0.6f else 1.0f
            // Listeners are reassigned on every bind, so a recycled holder reports the row it now
            // shows. The long-click result tells the view whether the event was consumed.
            itemView.setOnClickListener { onClick(row) }
            itemView.setOnLongClickListener { onLongClick(row) }
        }
    }
}
