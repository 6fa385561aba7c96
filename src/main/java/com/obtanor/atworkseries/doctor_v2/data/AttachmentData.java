/*
 * Holds one file attachment's metadata (stored and original names, local and thumbnail paths,
 * size, dates, type, title, notes, url, mime type and a shared flag) as a SyncItem that Android
 * components can pass by Parcel or by Java serialization. Setters fill in the values. The Parcel
 * form carries only part of the fields. isImageFile looks up the stored file under the app root
 * directory and asks AppUtils for its mime type, and the two nested enums give each send or attach
 * choice a fixed code string through toString.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.io.Serializable;

public class AttachmentData extends SyncItem implements Parcelable, Serializable {


    /**
     * These fields have package access, so other classes in the data package can read and write
     * them without the accessors.
     */
    String localPath, thumbPath, description, title, storedName, url, notes, mimeType, originalName;
    long timestamp, modifiedDate, size;
    // att_date, the date the attachment is filed under
    long date;
    int type;

    /**
     * Goes into a Parcel as one byte, 0x01 for true and 0x00 for false.
     */
    boolean shared;

    public AttachmentData(int type, String title){
        this.type = type;
        this.title = title;
    }

    /**
     * Reads the same seven values in the same order that writeToParcel writes them, and the two
     * methods must change together or values land in the wrong fields. localPath, thumbPath, url,
     * mimeType, originalName, size, modifiedDate and date are not in the Parcel, so an object
     * rebuilt here has them null or 0.
     */
    protected AttachmentData(Parcel in) {
        timestamp = in.readLong();
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        // Any nonzero byte reads back as shared, which matches the 0x01 that writeToParcel stores
        // for true.
        shared = in.readByte() != 0x00;
        storedName = in.readString();
        notes = in.readString();

    }

    public boolean isShared() {
        return shared;
    }

    @Override
    public ContentValues toContentValues(String entityId, String deviceId) {
        return null;
    }

    /**
     * The Parcelable machinery uses this to rebuild objects through the protected Parcel
     * constructor and to allocate typed arrays.
     */
    public static final Creator<AttachmentData> CREATOR = new Creator<AttachmentData>() {
        @Override
        public AttachmentData createFromParcel(Parcel in) {
            return new AttachmentData(in);
        }

        @Override
        public AttachmentData[] newArray(int size) {
            return new AttachmentData[size];
        }
    };

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String getTypeName() {
        return "file_attachment";
    }

    @Override
    public String getKind() {
        return null;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String toJson() {
        return null;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDescription() {
        return description;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns the timestamp field that setTimestamp stores, which is also the first value in the
     * Parcel.
     */
    public long getTimestamp2() {
        return timestamp;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns the att_date value set by setDate, not modifiedDate or timestamp.
     */
    public long getFileDate() {
        return date;
    }


    public String getStoredName() {
        return storedName;
    }

    public void setStoredName(String storedName) {
        this.storedName = storedName;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public ContentValues toContentValuesWithId(String parentId) {
        return null;
    }

    public String getOriginalName() {
        return originalName;
    }

    /**
     * Sets the mime type string. The int type field is left alone despite the parameter name.
     */
    public void setMimeType(String type) {
        mimeType = type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is fixed: timestamp, type, title, description, shared byte, storedName,
        // notes. The Parcel constructor reads them back in this order.
        dest.writeLong(timestamp);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeByte((byte) (shared ? 0x01 : 0x00));
        dest.writeString(storedName);
        dest.writeString(notes);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setType(int value){
        this.type = value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns true only when the stored file exists and its mime type contains "image". For
     * example "image/png" gives true, while a missing file or a null mime type gives false.
     */
    public boolean isImageFile(Context context) {
        boolean retVal = false;
        // storedName must be set first, because java.io.File rejects a null child name with a
        // NullPointerException.
        File file = new File(AppUtils.getAppRootDir(context), getStoredName());
        if (file.exists()) {
            String type = AppUtils.getMimeType(context, Uri.fromFile(file));
            retVal = type != null;
            if (retVal) {
                // This is a substring test, so "image" anywhere in the mime string counts.
                retVal = type.contains("image");
            }
        }
        return retVal;
    }

    public enum SendOption {
        TO_CUSTOMER,
        TO_COMPANY,
        TO_BOTH;

        /**
         * Each constant maps to its own fixed code string rather than its name. The switch covers
         * all three constants, so the empty default is never returned.
         */
        @Override
        public String toString() {
            String retVal = "";
            switch (this){
                case TO_BOTH:
                    retVal = "F987AD3F188F38F283C39C4A66337A3E"; break;
                case TO_COMPANY:
                    retVal = "A8E1C346959ACDE8A3B9F8CC9238B30F"; break;
                case TO_CUSTOMER:
                    retVal = "6C921810621E0F23F7C97C749DAFC7FE";break;

            }
            return retVal;
        }
    }


    public enum AttachOption {
        NONE,
        SHAREDONLY,
        ALL;


        /**
         * As with SendOption, toString yields a fixed code per constant, and all three cases are
         * handled.
         */
        @Override
        public String toString() {
            String retVal = "";
            switch (this){
                case ALL:
                    retVal = "5FB1F955B45E38E31789286A1790398D"; break;
                case SHAREDONLY:
                    retVal = "3B81C072D61FD290E5F25D279A95CEC3"; break;
                case NONE:
                    retVal = "334C4A4C42FDB79D7EBC3E73B517E6F8"; break;

            }
            return retVal;
        }
    }
}
