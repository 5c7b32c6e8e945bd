// A replacement for the media picker library's MediaPickerPreviewParameter: the file PreviewVideoActivity plays.
package com.doris.media.picker.model;

import java.io.Serializable;

public class MediaPickerPreviewParameter implements Serializable {
    public String path;

    public MediaPickerPreviewParameter path(String path) {
        this.path = path;
        return this;
    }
}
