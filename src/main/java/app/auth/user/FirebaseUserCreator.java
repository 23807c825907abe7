/*
 * Rebuilds a DefaultFirebaseUser from a Parcel by reading tagged fields until the object's end
 * offset, so fields may come in any order and unknown ids are skipped. Each id from 1 to 12 maps
 * to the field that DefaultFirebaseUser.writeToParcel writes under that id, so the two must change
 * together. A field missing from the parcel stays null, or false for mfaEnabled, and reaches the
 * constructor that way.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import account.EnrollmentInfo;
import com.google.android.gms.internal.firebase_auth_api.uc;
import parcel.ParcelReader;

import java.util.ArrayList;

public final class FirebaseUserCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        uc proto = null;
        ProviderUserInfo providerUserInfo = null;
        String localId = null;
        String userClassName = null;
        ArrayList providerData = null;
        ArrayList<String> providerIds = null;
        String version = null;
        Boolean anonymous = null;
        UserMetadata userMetadata = null;
        boolean mfaEnabled = false;
        EnrollmentInfo enrollmentInfo = null;
        MultiFactorInfoList multiFactorInfoList = null;
        // The label lets each case jump straight to the next field with continue.
        fields: while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default: {
                    // A field id this reader does not know is skipped by its header, so newer
                    // writers stay readable.
                    ParcelReader.skipUnknownField(parcel, header);
                    continue fields;
                }
                case 1: {
                    proto = ParcelReader.createParcelable(parcel, header, uc.CREATOR);
                    continue fields;
                }
                case 2: {
                    providerUserInfo = ParcelReader.createParcelable(parcel, header, ProviderUserInfo.CREATOR);
                    continue fields;
                }
                case 3: {
                    localId = ParcelReader.createString(parcel, header);
                    continue fields;
                }
                case 4: {
                    userClassName = ParcelReader.createString(parcel, header);
                    continue fields;
                }
                case 5: {
                    providerData = ParcelReader.createTypedList(parcel, header, ProviderUserInfo.CREATOR);
                    continue fields;
                }
                case 6: {
                    providerIds = ParcelReader.createStringList(parcel, header);
                    continue fields;
                }
                case 7: {
                    version = ParcelReader.createString(parcel, header);
                    continue fields;
                }
                case 8: {
                    anonymous = ParcelReader.readBooleanObject(parcel, header);
                    continue fields;
                }
                case 9: {
                    userMetadata = ParcelReader.createParcelable(parcel, header, UserMetadata.CREATOR);
                    continue fields;
                }
                case 10: {
                    mfaEnabled = ParcelReader.readBoolean(parcel, header);
                    continue fields;
                }
                case 11: {
                    enrollmentInfo = ParcelReader.createParcelable(parcel, header, EnrollmentInfo.CREATOR);
                    continue fields;
                }
                // Case 12 is the only case that does not continue, so it falls out of the switch
                // to the read of the multi-factor list below.
                case 12: 
            }
            multiFactorInfoList = ParcelReader.createParcelable(parcel, header, MultiFactorInfoList.CREATOR);
        }
        // Checks that reading stopped exactly at the object's end offset.
        ParcelReader.ensureAtEnd(parcel, end);
        return new DefaultFirebaseUser(proto, providerUserInfo, localId, userClassName, providerData, providerIds, version, anonymous, userMetadata, mfaEnabled, enrollmentInfo, multiFactorInfoList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DefaultFirebaseUser[size];
    }
}
