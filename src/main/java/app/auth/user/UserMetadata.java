/*
 * Carries two long timestamps for an account, last sign-in and creation. It converts them to and
 * from JSON under the same key names, and writes them to a Parcel as field ids 1 and 2, which
 * UserMetadataCreator reads back.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountMetadata;
import parcel.ParcelWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMetadata
implements AccountMetadata {
    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();
    private long lastSignInTimestamp;
    private long creationTimestamp;

    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    public static UserMetadata fromJson(JSONObject json) {
        // Null input, or a missing or non-numeric key, yields null instead of an exception, so
        // both keys are required.
        if (json == null) {
            return null;
        }
        try {
            long lastSignInTimestamp = json.getLong("lastSignInTimestamp");
            long creationTimestamp = json.getLong("creationTimestamp");
            return new UserMetadata(lastSignInTimestamp, creationTimestamp);
        }
        catch (JSONException jSONException) {
            return null;
        }
    }

    public final long getCreationTimestamp() {
        return this.creationTimestamp;
    }

    public final long getLastSignInTimestamp() {
        return this.lastSignInTimestamp;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // put with a literal key and a long value does not throw, so the catch is not reached and
        // the object gets both keys.
        try {
            json.put("lastSignInTimestamp", this.lastSignInTimestamp);
            json.put("creationTimestamp", this.creationTimestamp);
        }
        catch (JSONException jSONException) {
            // empty catch block
        }
        return json;
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The order and ids here must match what UserMetadataCreator expects.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeLong(parcel, 1, this.getLastSignInTimestamp());
        ParcelWriter.writeLong(parcel, 2, this.getCreationTimestamp());
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
