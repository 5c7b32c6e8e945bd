package com.pelvalix.record.ing.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.edmodo.cropper.e.a
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.h.VideoUtil

/** Crop ratios of the crop panel (VideoUtil.getCropRatios); the free ratio is selected at start. */
class CropRatioAdapter : CheckAdapter<a>(R.layout.item_crop_ratio, VideoUtil.getCropRatios()) {
    override fun convert(holder: BaseViewHolder, item: a) {
        holder.setImageResource(R.id.ivRatio, item.c())
        // The position is found from the item, so the selected ratio is opaque and the others are
        // half transparent.
        holder.itemView.alpha = if (getItemPosition(item) == checkPosition) 1f else 0.5f
    }
}
