package com.pelvalix.record.ing.entity;

import com.pelvalix.record.ing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker of the editor's sticker grid; iconBig is the drawable resource added to the sticker view.
 */
public class FrameModel {
    private final int iconBig;

    public FrameModel(int iconBig) {
        this.iconBig = iconBig;
    }

    public int getIconBig() {
        return iconBig;
    }

    /**
     * Returns a new list on each call; the order here is the order of the grid.
     */
    public static List<FrameModel> loadSticker() {
        List<FrameModel> list = new ArrayList<>();
        list.add(new FrameModel(R.drawable.edit_sticker_heart));
        list.add(new FrameModel(R.drawable.edit_sticker_star));
        list.add(new FrameModel(R.drawable.edit_sticker_circle));
        list.add(new FrameModel(R.drawable.edit_sticker_square));
        return list;
    }
}
