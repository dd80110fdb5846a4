/*
 * A Parcelable holder of a sticker's file, name, file-name list and timestamp. The Parcel
 * constructor and writeToParcel must keep the same field order. The file is written as its
 * absolute path and rebuilt as a new File.
 */
package fenlario.com.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;

/**
 * Parcelable record of one sticker file and its name.
 */
class Sticker implements Parcelable
{
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>()
    {
        @Override
        public Sticker createFromParcel(Parcel in)
        {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size)
        {
            return new Sticker[size];
        }
    };
    private File file;
    /**
     * Taken from the file's last path segment in the File constructor.
     */
    String fileName;
    List<String> stickerFileNames;
    long timestamp;

    /**
     * The read order must match writeToParcel: path, name, file list, timestamp.
     */
    protected Sticker(Parcel in)
    {
        file = new File(in.readString());
        fileName = in.readString();
        stickerFileNames = in.createStringArrayList();
        timestamp = in.readLong();
    }

    /**
     * timestamp stays 0 and the list starts empty.
     */
    public Sticker(File file)
    {
        this.file = file;
        fileName = file.getName();
        stickerFileNames = new ArrayList<>();
    }

    public void delete()
    {
        file.delete();
    }

    public File getFile()
    {
        return file;
    }

    public boolean isAnimated()
    {
        // Any exception from the check counts as invalid.
        try
        {
            // A failing check makes the sticker count as not animated.
            return FileUtils.isAnimatedWebp(file);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public int describeContents()
    {
        // 0, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(file.getAbsolutePath());
        dest.writeString(fileName);
        dest.writeStringList(stickerFileNames);
        dest.writeLong(timestamp);
    }
}
