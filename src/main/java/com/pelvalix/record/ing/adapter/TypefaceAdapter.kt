package com.pelvalix.record.ing.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvalix.record.ing.R

/** Typefaces of the text stickers; one typeface is selected at a time (the first at start). */
class TypefaceAdapter : CheckAdapter<Typeface>(R.layout.item_typeface) {
    /**
     * Starts with no data, so the typefaces are added after construction.
     */
    override fun convert(holder: BaseViewHolder, item: Typeface) {
        holder.getView<TextView>(R.id.tvTypeface).typeface = item
        // The selected typeface is drawn in #EB524A, all the others in white.
        holder.setTextColor(R.id.tvTypeface, if (getItemPosition(item) == checkPosition) Color.parseColor("#EB524A") else Color.WHITE)
    }
}
