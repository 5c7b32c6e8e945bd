// A replacement for the media picker library's MediaPickerParameter: what the picker lists (images unless video()),
// how many may be chosen (max) and the request code handed back with the result.
package com.doris.media.picker.model;

import java.io.Serializable;

public class MediaPickerParameter implements Serializable {
    public boolean video = false;
    public int max = 1;
    public int requestCode = 0;

    public MediaPickerParameter video() {
        video = true;
        return this;
    }

    public MediaPickerParameter max(int max) {
        this.max = max;
        return this;
    }

    public MediaPickerParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }
}
