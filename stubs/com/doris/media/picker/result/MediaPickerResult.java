// A replacement for the media picker library's MediaPickerResult: the files chosen (none when cancelled) and the
// request code of the parameter that opened the picker.
package com.doris.media.picker.result;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;

public class MediaPickerResult {
    private final int requestCode;
    private final ArrayList<MediaModel> data;

    public MediaPickerResult(int requestCode, ArrayList<MediaModel> data) {
        this.requestCode = requestCode;
        this.data = data == null ? new ArrayList<>() : data;
    }

    public boolean isPicker() { return !data.isEmpty(); }

    public MediaModel getFirst() { return data.isEmpty() ? null : data.get(0); }

    public ArrayList<String> getPathData() {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaModel model : data) paths.add(model.getPath());
        return paths;
    }

    public int getRequestCode() { return requestCode; }
}
