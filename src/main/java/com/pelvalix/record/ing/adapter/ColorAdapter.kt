package com.pelvalix.record.ing.adapter

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvalix.record.ing.R

/** Text colours of the editor; one colour is selected at a time (the first at start). */
class ColorAdapter(data: MutableList<Int>) : CheckAdapter<Int>(R.layout.item_color, data) {
    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.getView<View>(R.id.vColor).setBackgroundColor(item)
        // The tick shows only on the selected row; a colour listed twice takes the position of its
        // first entry.
        holder.setGone(R.id.vColorCheck, getItemPosition(item) != checkPosition)
    }
}
