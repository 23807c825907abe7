/*
 * Handles the answer to an account lookup by taking the first entry of Z(). It writes the email
 * into one provider entry, sets a flag from emailVerified or from n0() and m0(), attaches the
 * credential info, and hands the entry with the original request to listener.onUserInfo. A null or
 * empty result list reports "No users." to the ErrorCallback, and onError passes any message
 * straight through.
 */
package app.auth;

import android.text.TextUtils;

import com.google.android.gms.internal.firebase_auth_api.ad;
import com.google.android.gms.internal.firebase_auth_api.cd;
import com.google.android.gms.internal.firebase_auth_api.ic;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.uc;

import java.util.List;

import model.ParcelableCredentialInfo;

final class UserInfoCallback implements ResultCallback2 {
  private final String providerId;
  private final String email;
  private final ErrorCallback auth;
  private final Boolean emailVerified;
  private final ParcelableCredentialInfo credentialInfo;
  private final ResultCallback3 listener;
  private final uc request;

  UserInfoCallback(
      AuthRpcClient executor,
      ErrorCallback auth,
      String providerId,
      String email,
      Boolean emailVerified,
      ParcelableCredentialInfo credentialInfo,
      ResultCallback3 listener,
      uc request) {
    this.auth = auth;
    this.providerId = providerId;
    this.email = email;
    this.emailVerified = emailVerified;
    this.credentialInfo = credentialInfo;
    this.listener = listener;
    this.request = request;
  }

  @Override
  public final void onSuccess(Object result) {
    ic info = (ic) result;
    List<kc> infos = info.Z();
    if (infos != null && !infos.isEmpty()) {
      boolean emailLinkSignin = false;
      kc accountInfo = infos.get(0);
      cd accountData = accountInfo.q0();
      List<ad> providerData;
      if (accountData != null) {
        providerData = accountData.b0();
      } else {
        providerData = null;
      }

      // The labelled block lets the search loop leave without touching any entry. Null account
      // data or an empty provider list skips the block too.
      providerUpdate:
      if (providerData != null && !providerData.isEmpty()) {
        ad userInfo;
        // With a provider id, the first entry whose d0() equals it gets the email. With a null or
        // empty id, entry 0 gets it.
        if (!TextUtils.isEmpty(this.providerId)) {
          // Leaves the provider data untouched when no entry matches
          for (int i = 0; ; ++i) {
            if (i >= providerData.size()) {
              break providerUpdate;
            }
            if (providerData.get(i).d0().equals(this.providerId)) {
              userInfo = providerData.get(i);
              break;
            }
          }
        } else {
          userInfo = providerData.get(0);
        }

        userInfo.a0(this.email);
      }

      // An explicit emailVerified wins, even when it is false. Otherwise, n0() of 5000 and m0() of
      // 4500 differ by 500 and set true, while 5000 and 3500 differ by 1500 and leave false.
      Boolean emailVerified = this.emailVerified;
      if (emailVerified != null) {
        emailLinkSignin = emailVerified;
      } else if (accountInfo.n0() - accountInfo.m0() < 1000L) {
        // Without an explicit value, timestamps less than a second apart set the flag
        emailLinkSignin = true;
      }

      // The flag and the credential info are written onto the entry itself before it is passed on.
      accountInfo.d0(emailLinkSignin);
      accountInfo.b0(this.credentialInfo);
      this.listener.onUserInfo(this.request, accountInfo);
    } else {
      this.auth.onError("No users.");
    }
  }

  @Override
  public final void onError(String error) {
    this.auth.onError(error);
  }
}
