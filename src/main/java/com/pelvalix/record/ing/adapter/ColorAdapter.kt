package com.pelvalix.record.ing.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvalix.record.ing.R

/** Text colours of the editor; one colour is selected at a time (the first at start). */
class ColorAdapter(data: MutableList<Int>) : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_color, data) {
    private var checkPosition = 0

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.getView<View>(R.id.vColor).setBackgroundColor(item)
        holder.setGone(R.id.vColorCheck, getItemPosition(item) != checkPosition)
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
