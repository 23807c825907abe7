/*
 * Holds a signed-in account: its provider entries, a separately set uc value whose d0 string is
 * decoded as a JWT for tenant and anonymity checks, metadata and multi-factor state. It is written
 * to a Parcel by writeToParcel and rebuilt by FirebaseUserCreator through the package-private
 * constructor. The public constructor runs setProviderData, which splits the list into a primary
 * entry, the full list and the non-"firebase" provider ids. getProviderId and getUid read that
 * primary entry. setProto must be called before getAccessToken or getUidFromProto, which
 * dereference proto without a null check.
 */
package app.auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountMetadata;
import account.EnrollmentInfo;
import account.MultiFactor;
import account.MultiFactorInfo;
import account.TokenResult;
import account.User;
import account.UserInfo;
import checks.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.uc;
import core.AppInstance;
import parcel.ParcelWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultFirebaseUser
extends User {
    public static final Parcelable.Creator<DefaultFirebaseUser> CREATOR = new FirebaseUserCreator();
    /**
     * Set only by setProto or the parcel constructor. getTenantId and isAnonymous tolerate it
     * being null.
     */
    private uc proto;
    private ProviderUserInfo primaryUserInfo;
    /**
     * Holds the app's name; getAuthCredential looks the app up again by this name.
     */
    private String localId;
    private String userClassName;
    private List<ProviderUserInfo> providerData;
    private List<String> providerIds;
    private String version;
    /**
     * Cached three-state result of isAnonymous: null means not yet computed, and FALSE is final.
     * TRUE is computed again on every call.
     */
    private Boolean anonymous;
    private UserMetadata metadata;
    private boolean mfaEnabled;
    private EnrollmentInfo enrollmentInfo;
    /**
     * Null until setMultiFactorInfo or the parcel constructor sets it; getMultiFactorInfoList
     * covers the null case.
     */
    private MultiFactorInfoList multiFactorInfo;

    public DefaultFirebaseUser(AppInstance app, List<? extends UserInfo> list) {
        Preconditions.checkNotNull(app);
        this.localId = app.getName();
        this.userClassName = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        this.setProviderData(list);
    }

    @Override
    public String getProviderId() {
        return this.primaryUserInfo.getProviderId();
    }

    @Override
    public AccountMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public MultiFactor getMultiFactor() {
        // A new wrapper is built on each call, so it always reads this user's current state.
        return new MultiFactorImpl(this);
    }

    @Override
    public List<? extends UserInfo> getProviderData() {
        return this.providerData;
    }

    @Override
    public String getTenantId() {
        Map map;
        String tenantId = null;
        // Returns null when there is no proto, no d0 value or no "firebase" claim map. Otherwise
        // it returns that map's "tenant" entry, which may itself be null.
        if (this.proto != null && this.proto.d0() != null && (map = (Map)JwtDecoder.decode(this.proto.d0()).getClaims().get("firebase")) != null) {
            tenantId = (String)map.get("tenant");
        }
        return tenantId;
    }

    @Override
    public String getUid() {
        return this.primaryUserInfo.getUserId();
    }

    @Override
    public boolean isAnonymous() {
        String signInProvider = "";
        Boolean cached = this.anonymous;
        // Once FALSE, the value is never recomputed, so markAsNotAnonymous or an earlier FALSE
        // result stays in force.
        if (cached == null || cached.booleanValue()) {
            TokenResult tokenResult;
            if (this.proto != null && (tokenResult = JwtDecoder.decode(this.proto.d0())) != null) {
                signInProvider = tokenResult.getSignInProvider();
            }
            // Example: two provider entries, or a sign-in provider of "custom", give FALSE. One
            // entry with any other provider, or no proto at all, gives TRUE.
            this.anonymous = this.getProviderData().size() > 1 || signInProvider != null && signInProvider.equals("custom") ? Boolean.FALSE : Boolean.TRUE;
        }
        return this.anonymous;
    }

    @Override
    public final List<String> getProviderIds() {
        return this.providerIds;
    }

    @Override
    public final User setProviderData(List<? extends UserInfo> list) {
        Preconditions.checkNotNull(list);
        // Both lists are rebuilt from scratch, so an earlier call's entries do not remain.
        this.providerData = new ArrayList(list.size());
        this.providerIds = new ArrayList(list.size());
        for (int i = 0; i < list.size(); ++i) {
            UserInfo userInfo = list.get(i);
            // The "firebase" entry becomes primary and is left out of providerIds, but it is still
            // added to providerData.
            if (userInfo.getProviderId().equals("firebase")) {
                this.primaryUserInfo = (ProviderUserInfo)userInfo;
            } else {
                this.providerIds.add(userInfo.getProviderId());
            }
            // Every element must be a ProviderUserInfo; any other UserInfo makes the cast throw
            // ClassCastException.
            this.providerData.add((ProviderUserInfo)userInfo);
        }
        // With no "firebase" entry, the first element becomes primary. With an empty list and no
        // earlier primary, get(0) throws IndexOutOfBoundsException.
        if (this.primaryUserInfo == null) {
            this.primaryUserInfo = this.providerData.get(0);
        }
        return this;
    }

    @Override
    public final void setProto(uc proto) {
        this.proto = Preconditions.checkNotNull(proto);
    }

    @Override
    public final User markAsNotAnonymous() {
        this.anonymous = Boolean.FALSE;
        return this;
    }

    @Override
    public final void setMultiFactorInfo(List<MultiFactorInfo> list) {
        this.multiFactorInfo = MultiFactorInfoList.fromList(list);
    }

    @Override
    public final AppInstance getAuthCredential() {
        return AppInstance.getInstance(this.localId);
    }

    @Override
    public final uc getProto() {
        return this.proto;
    }

    @Override
    public final String getAccessToken() {
        return this.proto.i0();
    }

    @Override
    public final String getUidFromProto() {
        return this.getProto().d0();
    }

    public final DefaultFirebaseUser setVersion(String version) {
        this.version = version;
        return this;
    }

    public final void setEnrollmentInfo(EnrollmentInfo enrollmentInfo) {
        this.enrollmentInfo = enrollmentInfo;
    }

    public final void setMetadata(UserMetadata userMetadata) {
        this.metadata = userMetadata;
    }

    public final void setMfaEnabled(boolean mfaEnabled) {
        this.mfaEnabled = mfaEnabled;
    }

    public final List<ProviderUserInfo> getUserInfos() {
        return this.providerData;
    }

    public final boolean isMfaEnabled() {
        return this.mfaEnabled;
    }

    public final EnrollmentInfo getEnrollmentInfo() {
        return this.enrollmentInfo;
    }

    public final List<MultiFactorInfo> getMultiFactorInfoList() {
        if (this.multiFactorInfo != null) {
            return this.multiFactorInfo.getItems();
        }
        // Returns a fresh empty list rather than null when no multi-factor info has been set.
        return new ArrayList<MultiFactorInfo>();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 12 must stay in step with the cases in
        // FirebaseUserCreator.createFromParcel, or fields will be read into the wrong slots.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 1, this.getProto(), flags, false);
        ParcelWriter.writeParcelable(parcel, 2, this.primaryUserInfo, flags, false);
        ParcelWriter.writeString(parcel, 3, this.localId, false);
        ParcelWriter.writeString(parcel, 4, this.userClassName, false);
        ParcelWriter.writeTypedList(parcel, 5, this.providerData, false);
        ParcelWriter.writeStringList(parcel, 6, this.getProviderIds(), false);
        ParcelWriter.writeString(parcel, 7, this.version, false);
        // isAnonymous() is written instead of the raw field, so writing the parcel may compute the
        // value and cache it.
        ParcelWriter.writeBooleanObject(parcel, 8, Boolean.valueOf(this.isAnonymous()), false);
        ParcelWriter.writeParcelable(parcel, 9, this.getMetadata(), flags, false);
        ParcelWriter.writeBoolean(parcel, 10, this.mfaEnabled);
        ParcelWriter.writeParcelable(parcel, 11, this.enrollmentInfo, flags, false);
        ParcelWriter.writeParcelable(parcel, 12, this.multiFactorInfo, flags, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }

    /**
     * Used when reading from a parcel: every field, including a null anonymous, is restored as
     * read. Nothing is derived again here.
     */
    DefaultFirebaseUser(uc proto, ProviderUserInfo providerUserInfo, String localId, String userClassName, List<ProviderUserInfo> providerData, List<String> providerIds, String version, Boolean anonymous, UserMetadata userMetadata, boolean mfaEnabled, EnrollmentInfo enrollmentInfo, MultiFactorInfoList multiFactorInfoList) {
        this.proto = proto;
        this.primaryUserInfo = providerUserInfo;
        this.localId = localId;
        this.userClassName = userClassName;
        this.providerData = providerData;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymous = anonymous;
        this.metadata = userMetadata;
        this.mfaEnabled = mfaEnabled;
        this.enrollmentInfo = enrollmentInfo;
        this.multiFactorInfo = multiFactorInfoList;
    }
}
