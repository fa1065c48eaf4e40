/*
 * Provides a RecyclerView adapter for an EPG list, giving each row start and end times, a length
 * in minutes and a title. The program flagged as current also gets an orange highlight, a live
 * badge and a progress bar. The list is held by reference and replaced wholesale through
 * setPrograms, which rebinds every row.
 */
package com.example.hstivi

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

// *********************************************************
// Adapter và ViewHolder cho danh sách chương trình EPG
// Layout item: item_epg.xml
// *********************************************************
class EpgAdapter(private var programs: List<EpgProgram>
) : RecyclerView.Adapter<EpgAdapter.ViewHolder>() {

    /**
     * One formatter is shared by every bind and fixes the default locale at construction time;
     * SimpleDateFormat keeps mutable state, so it belongs on the thread that binds rows.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ──────────────────────────────────────────
    // ViewHolder
    // ──────────────────────────────────────────

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The lookups run once per inflated row so rebinding does not search the tree again; each
        // id must exist in item_epg, or the non-null property throws.
        val root: View            = view.findViewById(R.id.epg_item_root)
        val startTime: TextView   = view.findViewById(R.id.epg_item_start)
        val endTime: TextView     = view.findViewById(R.id.epg_item_end)
        val duration: TextView    = view.findViewById(R.id.epg_item_duration)
        val title: TextView       = view.findViewById(R.id.epg_item_title)
        val liveBadge: TextView   = view.findViewById(R.id.epg_live_badge)
        val progressContainer: View = view.findViewById(R.id.epg_progress_container)
        val progressBar: ProgressBar = view.findViewById(R.id.epg_item_progress)
    }

    // ──────────────────────────────────────────
    // Adapter lifecycle
    // ──────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val program = programs[position]
        val isPlaying = program.isCurrent // dùng 'is*' để rõ là boolean

        // Giờ bắt đầu – kết thúc
        holder.startTime.text = timeFormat.format(program.startTime)
        holder.endTime.text   = timeFormat.format(program.stopTime)

        // Thời lượng
        val ms = program.stopTime.time - program.startTime.time
        // toMinutes truncates toward zero: a show running from 20:00:00 to 20:45:30 gives
        // 2,730,000 ms, which becomes "(45 phút)".
        holder.duration.text = "(${TimeUnit.MILLISECONDS.toMinutes(ms)} phút)"

        // Tiêu đề
        holder.title.text = program.fullTitle

        // ── Highlight chương trình đang phát ──
        if (isPlaying) {
            holder.root.setBackgroundColor(Color.parseColor("#1FFF9800"))
            holder.title.setTextColor(Color.parseColor("#FF9800"))
            holder.liveBadge.visibility          = View.VISIBLE
            holder.progressContainer.visibility  = View.VISIBLE
            // The progress value is written only for the current program, and the bar's maximum is
            // not set here.
            holder.progressBar.progress          = program.progress
            holder.startTime.setTextColor(Color.parseColor("#FF9800"))
            holder.endTime.setTextColor(Color.parseColor("#FF9800"))
        } else {
            // Recycled holders keep whatever the previous row set, so this branch must undo each
            // property the highlight branch changes; progress is left alone because its container
            // is hidden.
            holder.root.setBackgroundColor(0x00000000)
            holder.title.setTextColor(0xFFFFFFFF.toInt())
            holder.liveBadge.visibility          = View.GONE
            holder.progressContainer.visibility  = View.GONE
            holder.startTime.setTextColor(0xFFFFFFFF.toInt())
            holder.endTime.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    override fun getItemCount(): Int = programs.size

    // ──────────────────────────────────────────
    // Cập nhật dữ liệu và refresh EPG
    // ──────────────────────────────────────────

    fun setPrograms(newPrograms: List<EpgProgram>) {
        // The new list is stored as given, not copied, and notifyDataSetChanged rebinds all rows
        // with no item animations.
        programs = newPrograms
        notifyDataSetChanged()
    }
}
