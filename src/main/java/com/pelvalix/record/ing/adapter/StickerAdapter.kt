/*
 * Binds each FrameModel of the sticker grid to an item_sticker cell, showing its iconBig drawable
 * in ivSticker. The list passed in becomes the adapter's data.
 */
package com.pelvalix.record.ing.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.entity.FrameModel

/** The sticker grid of the editor. */
class StickerAdapter(data: MutableList<FrameModel>) : BaseQuickAdapter<FrameModel, BaseViewHolder>(R.layout.item_sticker, data) {
    override fun convert(holder: BaseViewHolder, item: FrameModel) {
        holder.setImageResource(R.id.ivSticker, item.iconBig)
    }
}
