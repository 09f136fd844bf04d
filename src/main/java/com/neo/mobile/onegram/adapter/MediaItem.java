/*
 * Carries one media file or folder entry and flattens it to a Parcel so it can be passed between
 * components. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * fileDescriptor is not written, so it is null after a round trip.
 */
package com.neo.mobile.onegram.adapter;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;

public class MediaItem implements Parcelable {
    public String title;
    public String thumbnail;
    public String type;
    public int width;
    public int height;
    public String resolution;
    public boolean isChecked;
    public String path;
    /**
     * MediaAdapter formats this value with getFileSizeString as the size shown in a video row.
     */
    public long desc;
    /**
     * MediaAdapter appends this to the album art URI for audio rows.
     */
    public long id;
    public Bitmap bitmap;
    public long duration;
    public String album;
    /**
     * isFolder switches MediaAdapter to the folder icon. folderCnt and folderTime are only stored
     * and parcelled here.
     */
    public boolean isFolder = false;
    public long folderCnt = 0;
    public long folderTime;
    public ParcelFileDescriptor parcelFileDescriptor;
    public FileDescriptor fileDescriptor;

    public MediaItem(){
    }

    protected MediaItem(Parcel in) {
        title = in.readString();
        thumbnail = in.readString();
        type = in.readString();
        album = in.readString();
        width = in.readInt();
        height = in.readInt();
        resolution = in.readString();
        path = in.readString();
        desc = in.readLong();
        id = in.readLong();
        duration = in.readLong();
        folderCnt = in.readLong();
        folderTime = in.readLong();
        // This read order mirrors writeToParcel: strings, ints, longs, the bitmap, two flag bytes,
        // then the descriptor. Changing one side without the other misreads every later field.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        isChecked = in.readByte() != 0;
        isFolder = in.readByte() != 0;
        parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(thumbnail);
        dest.writeString(type);
        dest.writeString(album);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(resolution);
        dest.writeString(path);
        dest.writeLong(desc);
        dest.writeLong(id);
        dest.writeLong(duration);
        dest.writeLong(folderCnt);
        dest.writeLong(folderTime);
        dest.writeParcelable(bitmap, flags);
        // Each boolean is written as one byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (isFolder ? 1 : 0));
        dest.writeParcelable(parcelFileDescriptor, flags);
    }
}
