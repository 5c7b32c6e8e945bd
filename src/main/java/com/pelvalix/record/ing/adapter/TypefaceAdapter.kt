package com.pelvalix.record.ing.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvalix.record.ing.R

/** Typefaces of the text stickers; one typeface is selected at a time (the first at start). */
class TypefaceAdapter : BaseQuickAdapter<Typeface, BaseViewHolder>(R.layout.item_typeface) {
    private var checkPosition = 0

    override fun convert(holder: BaseViewHolder, item: Typeface) {
        holder.getView<TextView>(R.id.tvTypeface).typeface = item
        holder.setTextColor(R.id.tvTypeface, if (getItemPosition(item) == checkPosition) Color.parseColor("#EB524A") else Color.WHITE)
    }

    /** Returns true when the selection changed. */
    fun select(position: Int): Boolean {
        if (position < 0 || position == checkPosition) return false
        val old = checkPosition
        checkPosition = position
        notifyItemChanged(old)
        notifyItemChanged(position)
        return true
    }

    fun checkData(): Any = getItem(checkPosition)
}
