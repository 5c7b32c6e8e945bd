package com.pelvalix.record.ing.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** A list with one item selected at a time (the first at start). */
abstract class CheckAdapter<T : Any>(layoutResId: Int, data: MutableList<T>? = null) :
    BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data) {
    protected var checkPosition = 0
        private set

    /** Returns true when the selection changed. */
    fun select(position: Int): Boolean {
        // A negative position or the current one returns false and redraws nothing; positions past
        // the end are not checked.
        if (position < 0 || position == checkPosition) return false
        val old = checkPosition
        checkPosition = position
        // Both rows are redrawn so the old one loses its mark and the new one gains it.
        notifyItemChanged(old)
        notifyItemChanged(position)
        return true
    }

    fun checkData(): Any = getItem(checkPosition)
}
