package com.pelvalix.record.ing.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pelvalix.record.ing.R;

import java.util.List;

/**
 * The rows of the 我的 settings list: one icon per row.
 */
public class SettingsAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public SettingsAdapter(List<Integer> icons) {
        super(R.layout.item_settings, icons);
    }

    @Override
    protected void convert(BaseViewHolder holder, Integer icon) {
        holder.setImageResource(R.id.iv_setting_icon, icon);
    }

    /** Replaces the icon of one row and redraws it. */
    public void setItemIcon(int position, int icon) {
        // Replaces the item at this position and redraws that row only; the position must lie
        // within the list.
        setData(position, icon);
    }
}
