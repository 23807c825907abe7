/*
 * Reads a MultiFactorInfoList from a Parcel whose only known field, id 1, is a typed list of
 * EnrolledFactor. Any other field id is skipped.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import account.EnrolledFactor;
import parcel.ParcelReader;

import java.util.ArrayList;

public final class ParcelableListCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 is absent, and that null is passed to the MultiFactorInfoList
        // constructor.
        ArrayList factors = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
                continue;
            }
            // If field 1 appears more than once, the later list replaces the earlier one.
            factors = ParcelReader.createTypedList(parcel, header, EnrolledFactor.CREATOR);
        }
        // Checks that reading stopped exactly at the object's end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new MultiFactorInfoList(factors);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MultiFactorInfoList[size];
    }
}
