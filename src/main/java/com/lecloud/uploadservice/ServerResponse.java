/*
 * Carries the HTTP status, raw body bytes and headers of a finished upload as a Parcelable so they
 * can ride in a broadcast. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: int, byte array, then the serialized map.
 */
package com.lecloud.uploadservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * The server's answer to an upload: HTTP code, body and headers.
 */
public class ServerResponse implements Parcelable {

    private final int httpCode;
    private final byte[] body;
    private final LinkedHashMap<String, String> headers;

    public ServerResponse(int httpCode, byte[] body, LinkedHashMap<String, String> headers) {
        this.httpCode = httpCode;
        // A null body or null headers become empty ones, so this constructor never leaves either
        // field null.
        this.body = body == null ? new byte[0] : body;
        this.headers = headers == null ? new LinkedHashMap<String, String>() : headers;
    }

    @SuppressWarnings("unchecked")
    protected ServerResponse(Parcel in) {
        httpCode = in.readInt();
        body = in.createByteArray();
        // The map comes back through Java serialization, so the unchecked cast relies on
        // writeToParcel having written a LinkedHashMap of strings.
        headers = (LinkedHashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(httpCode);
        parcel.writeByteArray(body);
        parcel.writeSerializable(headers);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
