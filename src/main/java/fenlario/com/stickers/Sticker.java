package fenlario.com.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;

/**
 * Parcelable record of a pack directory and its sticker file names.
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
    private File directory;
    String fileName;
    List<String> stickerFileNames;
    long timestamp;

    /**
     * The read order must match writeToParcel: path, name, file list, timestamp.
     */
    protected Sticker(Parcel in)
    {
        directory = new File(in.readString());
        fileName = in.readString();
        stickerFileNames = in.createStringArrayList();
        timestamp = in.readLong();
    }

    /**
     * timestamp stays 0 and the list starts empty.
     */
    public Sticker(File directory)
    {
        this.directory = directory;
        fileName = directory.getName();
        stickerFileNames = new ArrayList<>();
    }

    public void delete()
    {
        // File.delete removes a directory only when it is empty.
        directory.delete();
    }

    public File getFile()
    {
        return directory;
    }

    public boolean isAnimated()
    {
        // Any exception from the check counts as invalid.
        try
        {
            return FileUtils.isAnimatedWebp(directory);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(directory.getAbsolutePath());
        dest.writeString(fileName);
        dest.writeStringList(stickerFileNames);
        dest.writeLong(timestamp);
    }
}
