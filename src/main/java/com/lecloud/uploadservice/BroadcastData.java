/*
 * Carries one upload event (status, progress, server response and error) across a Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. That
 * order is the status ordinal, then the upload id, uploaded bytes and total bytes, then the
 * response and the exception.
 */
package com.lecloud.uploadservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An upload status change, sent with UploadService.sendBroadcast.
 */
public class BroadcastData implements Parcelable {

    public enum Status {
        IN_PROGRESS, ERROR, COMPLETED, CANCELLED
    }

    private final Status status;
    private final UploadInfo uploadInfo;
    private final ServerResponse serverResponse;
    private final Exception exception;

    public BroadcastData(Status status, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        this.status = status;
        this.uploadInfo = uploadInfo;
        this.serverResponse = serverResponse;
        this.exception = exception;
    }

    private BroadcastData(Parcel in) {
        // The ordinal indexes Status.values(), so reordering the constants changes what a
        // parcelled status means.
        status = Status.values()[in.readInt()];
        // Java evaluates arguments left to right, so these reads follow the write order of id,
        // uploaded bytes and total bytes.
        uploadInfo = new UploadInfo(in.readString(), in.readLong(), in.readLong());
        serverResponse = in.readParcelable(getClass().getClassLoader());
        exception = (Exception) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(status.ordinal());
        // uploadInfo must be non-null here because its getters are called directly, while
        // serverResponse and exception may be null.
        parcel.writeString(uploadInfo.getUploadId());
        parcel.writeLong(uploadInfo.getUploadedBytes());
        parcel.writeLong(uploadInfo.getTotalBytes());
        parcel.writeParcelable(serverResponse, flags);
        parcel.writeSerializable(exception);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BroadcastData> CREATOR = new Parcelable.Creator<BroadcastData>() {
        @Override
        public BroadcastData createFromParcel(Parcel in) {
            return new BroadcastData(in);
        }

        @Override
        public BroadcastData[] newArray(int size) {
            return new BroadcastData[size];
        }
    };

    public Status getStatus() {
        return status;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }

    public Exception getException() {
        return exception;
    }
}
