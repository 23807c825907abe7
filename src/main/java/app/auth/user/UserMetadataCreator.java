/*
 * Reads a UserMetadata from a Parcel, taking field id 1 as the last sign-in timestamp and id 2 as
 * the creation timestamp, as UserMetadata.writeToParcel writes them.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class UserMetadataCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // A field absent from the parcel leaves its timestamp at 0.
        long lastSignInTimestamp = 0L;
        long creationTimestamp = 0L;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default: {
                    // Unknown field ids are skipped, so extra fields do not break reading.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
                }
                case 1: {
                    lastSignInTimestamp = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 2: {
                    // As the last case, it needs no break.
                    creationTimestamp = ParcelReader.readLong(parcel, header);
                }
            }
        }
        // Checks that reading stopped exactly at the object's end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new UserMetadata(lastSignInTimestamp, creationTimestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new UserMetadata[size];
    }
}
