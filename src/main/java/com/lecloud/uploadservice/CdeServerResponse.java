/*
 * Wraps an HTTP response and derives a success flag from the JSON body's "status" field. The flag
 * is written after the parent's fields in writeToParcel and read back in that same order by the
 * Parcel constructor, so the two must change together. UploadService casts completed responses to
 * this type and reports onCompleted or SERVER_ERROR from isSuccess.
 */
package com.lecloud.uploadservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.lecloud.uploadservice.utils.UploaderLog;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CdeServerResponse extends ServerResponse {

    private boolean success = false;

    protected CdeServerResponse(Parcel in) {
        super(in);
        // Read only after super(in) has consumed the parent's fields, matching the byte appended
        // last in writeToParcel.
        success = in.readByte() != 0;
    }

    protected CdeServerResponse(int responseCode, byte[] body, LinkedHashMap<String, String> headers) {
        super(responseCode, body, headers);
        // Decoded with the platform default charset.
        String content = new String(body);
        UploaderLog.i("body content: " + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            String statusString = jsonObject.optString("status");
            // optString yields "" when the key is absent, so a missing status leaves success
            // false; the match ignores case, so "OK" also counts.
            if (statusString.equalsIgnoreCase("ok")) {
                success = true;
            }
        } catch (JSONException e) {
            // A body that is not JSON leaves success false instead of failing construction.
            UploaderLog.e("Parse server response exception");
        }
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeByte((byte) (success ? 1 : 0));
    }

    public static final Parcelable.Creator<CdeServerResponse> CREATOR = new Parcelable.Creator<CdeServerResponse>() {
        @Override
        public CdeServerResponse createFromParcel(Parcel in) {
            return new CdeServerResponse(in);
        }

        @Override
        public CdeServerResponse[] newArray(int size) {
            return new CdeServerResponse[size];
        }
    };
}
