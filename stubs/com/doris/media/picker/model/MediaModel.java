// A replacement for the media picker library's MediaModel: one picked video or image file.
package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class MediaModel implements Parcelable {
    private String path;
    private String name;
    private long duration; // ms
    private long size; // bytes

    public MediaModel(String path, String name, long duration, long size) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.size = size;
    }

    protected MediaModel(Parcel in) {
        this(in.readString(), in.readString(), in.readLong(), in.readLong());
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getDuration() { return duration; }
    public long getSize() { return size; }

    /** mm:ss, or h:mm:ss from one hour on. */
    public String getDurationTransform() {
        long s = duration / 1000;
        return s >= 3600 ? String.format(Locale.CHINA, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }

    /** B, KB, MB or GB with two decimals. */
    public String getSizeTransform() {
        if (size < 1024) return size + "B";
        String[] units = {"KB", "MB", "GB"};
        double v = size / 1024.0;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++; }
        return String.format(Locale.CHINA, "%.2f%s", v, units[i]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) { return new MediaModel(in); }

        @Override
        public MediaModel[] newArray(int size) { return new MediaModel[size]; }
    };
}
