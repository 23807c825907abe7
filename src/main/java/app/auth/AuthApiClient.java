/*
 * Builds one operation object per Firebase Auth request, sets it up through chained setters with
 * the FirebaseApp, the user request and the listener, and queues it through the base client's
 * enqueue. getAccessToken alone starts its operation with runOperation instead. Most methods then
 * attach an AuthResultContinuation, so a task that fails with a ResultException has its
 * operation's call() handed to runOperation; the two MFA start methods return the queued task
 * bare. The settings future is started in the constructor and reused afterwards. buildUser turns a
 * response into a DefaultFirebaseUser, which operations such as EmailPasswordSignInTask use as
 * their result.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ad;
import com.google.android.gms.internal.firebase_auth_api.e4_2;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.j9_2;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.firebase.auth.b_2.b_3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import app.auth.user.AuthResult;
import app.auth.user.DefaultFirebaseUser;
import app.auth.user.MfaInfoConverter;
import app.auth.user.MultiFactorCallback;
import app.auth.user.ProviderUserInfo;
import app.auth.user.UserContext;
import app.auth.user.UserMetadata;

import tasks.Task;
import tasks.Tasks;

import common.Preconditions;

import core.FirebaseApp;

import model.ParcelableActionRequest;
import model.ParcelableAuthRequest;
import model.ParcelableCredentialRequest;
import model.ParcelableResult;
import model.ParcelableUserRequest;
import model.ParcelableVerifyRequest;

public final class AuthApiClient extends BaseAuthClient<ClientSettings> {
  /**
   * Set from the constructor; once it is set, createSettingsFuture returns it instead of
   * submitting new work.
   */
  private final Future<ClientResult<ClientSettings>> settingsFuture;
  private final Context context;
  private final ClientSettings settings;

  /**
   * context and settings must be assigned before createSettingsFuture runs, because it reads both
   * to build the SettingsInitializer. At that call settingsFuture is still null, so a fresh future
   * is submitted.
   */
  AuthApiClient(Context context, ClientSettings settings) {
    this.context = context;
    this.settings = settings;
    this.settingsFuture = this.createSettingsFuture();
  }

  /**
   * Wraps a queued task so its outcome passes through AuthResultContinuation, which gets this
   * client and the same call so that it can run that call again.
   */
  private final <ResultT> Task<ResultT> attachCallback(
      Task<ResultT> task, ApiCall<AuthClient, ResultT> call) {
    return task.continueWith(new AuthResultContinuation(this, call));
  }

  static DefaultFirebaseUser buildUser(FirebaseApp app, kc response) {
    Preconditions.checkNotNull(app);
    Preconditions.checkNotNull(response);
    // The list always opens with an entry built from the response itself under the provider id
    // "firebase", then gets one entry per element of p0(). A null or empty p0() leaves a single
    // entry; two elements give three.
    List<ProviderUserInfo> list = new ArrayList();
    list.add(new ProviderUserInfo(response, "firebase"));
    List<ad> providers = response.p0();
    if (providers != null && !providers.isEmpty()) {
      for (int i = 0; i < providers.size(); ++i) {
        list.add(new ProviderUserInfo(providers.get(i)));
      }
    }

    DefaultFirebaseUser user = new DefaultFirebaseUser(app, list);
    // Metadata is built from n0() and m0(), the MFA flag from o0(), enrollment info from r0(), and
    // s0() is converted by MfaInfoConverter.
    user.setMetadata(new UserMetadata(response.n0(), response.m0()));
    user.setMfaEnabled(response.o0());
    user.setEnrollmentInfo(response.r0());
    user.setMultiFactorInfo(MfaInfoConverter.convert(response.s0()));
    return user;
  }

  @Override
  final Future<ClientResult<ClientSettings>> createSettingsFuture() {
    // Returns the cached future when the field is set. Otherwise it submits a SettingsInitializer
    // built from the stored settings and context to the executor that e4_2.a().e(j9_2.b) yields,
    // and returns its Future.
    if (this.settingsFuture != null) {
      return this.settingsFuture;
    } else {
      Context localContext = this.context;
      ClientSettings localSettings = this.settings;
      SettingsInitializer initializer = new SettingsInitializer(localSettings, localContext);
      return e4_2.a().e(j9_2.b).submit(initializer);
    }
  }

  /**
   * Signs in with a credential request plus token. No user is set, only the app and the AuthResult
   * listener.
   */
  public final Task<Object> linkWithCredential(
      FirebaseApp firebaseApp, ParcelableAuthRequest verifyRequest, String token, AuthResult result) {
    CredentialSignInTask operation =
        (CredentialSignInTask)
            (new CredentialSignInTask(verifyRequest, token)).setFirebaseApp(firebaseApp).setResultListener(result);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * Queues a SendSignInLinkCall for the action request; like linkWithCredential it carries no
   * user.
   */
  public final Task<Object> sendSignInLink(
      FirebaseApp firebaseApp, ParcelableActionRequest verifyRequest, AuthResult result) {
    SendSignInLinkCall operation =
        (SendSignInLinkCall) (new SendSignInLinkCall(verifyRequest)).setFirebaseApp(firebaseApp).setResultListener(result);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * The same MultiFactorCallback serves as both result listener and multi-factor callback. Unlike
   * the other requests, this one is started with runOperation rather than enqueue.
   */
  public final Task<ParcelableResult> getAccessToken(
      FirebaseApp firebaseApp, ParcelableUserRequest request, String token, MultiFactorCallback callback) {
    GetAccessTokenOperation operation =
        (GetAccessTokenOperation)
            ((GetAccessTokenOperation)
                    ((GetAccessTokenOperation) (new GetAccessTokenOperation(token)).setFirebaseApp(firebaseApp))
                        .setUser(request)
                        .setResultListener(callback))
                .setMultiFactorCallback(callback);
    return this.attachCallback(this.runOperation(operation), operation);
  }

  /**
   * Picks the link operation from the runtime type of the credential request, after checking all
   * four arguments for null.
   */
  public final Task<Object> linkCredential(
      FirebaseApp firebaseApp,
      ParcelableUserRequest request,
      ParcelableAuthRequest verifyRequest,
      MultiFactorCallback callback) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(verifyRequest);
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(callback);
    List<String> providers = request.getProviderIds();
    // A provider the user already has is refused before anything is queued: the returned task has
    // already failed with an exception that AuthExceptionFactory builds for status 17015. For
    // example, getProviderIds() of ["password"] with a request for "password" stops here. A null
    // provider list skips this check.
    if (providers != null && providers.contains(verifyRequest.getProviderId())) {
      return Tasks.forException(AuthExceptionFactory.fromStatus(new Status(17015)));
    }
    // Action requests are tested first. isEmailLink() false selects LinkActionCredentialTask, and
    // true selects LinkEmailCredentialTask.
    if (verifyRequest instanceof ParcelableActionRequest) {
      ParcelableActionRequest par = (ParcelableActionRequest) verifyRequest;
      if (!par.isEmailLink()) {
        LinkActionCredentialTask operation = (LinkActionCredentialTask)
                    ((LinkActionCredentialTask)
                            ((LinkActionCredentialTask)
                                    (new LinkActionCredentialTask(par))
                                            .setFirebaseApp(firebaseApp))
                                .setUser(request)
                                .setResultListener(callback))
                        .setMultiFactorCallback(callback);
        return this.attachCallback(this.enqueue(operation), operation);
      }
      LinkEmailCredentialTask operation = (LinkEmailCredentialTask)
                    ((LinkEmailCredentialTask)
                            ((LinkEmailCredentialTask)
                                    (new LinkEmailCredentialTask(par))
                                            .setFirebaseApp(firebaseApp))
                                .setUser(request)
                                .setResultListener(callback))
                        .setMultiFactorCallback(callback);
      return this.attachCallback(this.enqueue(operation), operation);
    }
    if (verifyRequest instanceof ParcelableCredentialRequest) {
      ParcelableCredentialRequest par = (ParcelableCredentialRequest) verifyRequest;
      // For credential requests, checkAvailability() is called before the phone link task is
      // built.
      PlayServicesChecker.checkAvailability();
      LinkPhoneCredentialTask operation = (LinkPhoneCredentialTask)
                    ((LinkPhoneCredentialTask)
                            ((LinkPhoneCredentialTask)
                                    (new LinkPhoneCredentialTask(par))
                                            .setFirebaseApp(firebaseApp))
                                .setUser(request)
                                .setResultListener(callback))
                        .setMultiFactorCallback(callback);
      return this.attachCallback(this.enqueue(operation), operation);
    }
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(verifyRequest);
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(callback);
    // Any other request type falls through to LinkFederatedTask.
    LinkFederatedTask operation = (LinkFederatedTask)
                ((LinkFederatedTask)
                        ((LinkFederatedTask)
                                (new LinkFederatedTask(verifyRequest))
                                        .setFirebaseApp(firebaseApp))
                            .setUser(request)
                            .setResultListener(callback))
                    .setMultiFactorCallback(callback);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  public final Task<Object> signInWithPhoneNumber(
      FirebaseApp firebaseApp, ParcelableCredentialRequest request, String value, AuthResult result) {
    // checkAvailability() is called ahead of building and queuing the operation.
    PlayServicesChecker.checkAvailability();
    SignInWithPhoneNumberOperation operation =
        (SignInWithPhoneNumberOperation)
            (new SignInWithPhoneNumberOperation(request, value)).setFirebaseApp(firebaseApp).setResultListener(result);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * Returns the queued task without attachCallback, so a ResultException failure is not run again
   * here. key goes into the operation and also to setVerificationCallbacks along with the activity
   * and executor.
   */
  public final Task<Void> startMfaEnrollment(
      UserContext userContext,
      String key,
      String session,
      long timeout,
      boolean requireCheck,
      boolean forceRefresh,
      String token,
      String extraToken,
      boolean silent,
      b_3 callbacks,
      Executor executor,
      Activity activity) {
    StartMfaEnrollmentOperation operation =
        new StartMfaEnrollmentOperation(
            userContext, key, session, timeout, requireCheck, forceRefresh, token, extraToken, silent);
    operation.setVerificationCallbacks(callbacks, activity, executor, key);
    return this.enqueue(operation);
  }

  public final Task<Void> startMfaPhoneSignIn(
      UserContext userContext,
      ParcelableVerifyRequest request,
      String session,
      long timeout,
      boolean requireCheck,
      boolean forceRefresh,
      String token,
      String extraToken,
      boolean silent,
      b_3 callbacks,
      Executor executor,
      Activity activity) {
    // The operation's own session comes from userContext.getSession(), while the session parameter
    // goes in third position. request.getIdentifier() is what setVerificationCallbacks receives.
    MfaPhoneSignInTask operation =
        new MfaPhoneSignInTask(
            request, userContext.getSession(), session, timeout, requireCheck, forceRefresh, token, extraToken, silent);
    operation.setVerificationCallbacks(callbacks, activity, executor, request.getIdentifier());
    return this.enqueue(operation);
  }

  /**
   * Returns nothing, and the continuation-wrapped task is discarded. The callbacks, activity,
   * executor and request.a0() are handed to the operation's setVerificationCallbacks.
   */
  public final void verifyPhoneNumber(
      FirebaseApp firebaseApp, fd request, b_3 callbacks, Activity activity, Executor executor) {
    VerifyPhoneNumberTask operation =
        (VerifyPhoneNumberTask)
            ((VerifyPhoneNumberTask) (new VerifyPhoneNumberTask(request)).setFirebaseApp(firebaseApp))
                .setVerificationCallbacks(callbacks, activity, executor, request.a0());
    this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * checkNotEmpty runs on email and password synchronously in the task's constructor, before
   * anything is queued.
   */
  public final Task<Object> signInWithEmailAndPassword(
      FirebaseApp firebaseApp, String email, String password, String captchaResponse, AuthResult result) {
    EmailPasswordSignInTask operation =
        (EmailPasswordSignInTask)
            (new EmailPasswordSignInTask(
                    email, password, captchaResponse))
                .setFirebaseApp(firebaseApp)
                .setResultListener(result);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * token, uid and accessToken all go to the operation's constructor. The one callback is both
   * result listener and multi-factor callback.
   */
  public final Task<Object> reauthenticate(
      FirebaseApp firebaseApp,
      ParcelableUserRequest request,
      String token,
      String uid,
      String accessToken,
      MultiFactorCallback callback) {
    ReauthenticateOperation operation =
        (ReauthenticateOperation)
            ((ReauthenticateOperation)
                    ((ReauthenticateOperation)
                            (new ReauthenticateOperation(token, uid, accessToken))
                                    .setFirebaseApp(firebaseApp))
                        .setUser(request)
                        .setResultListener(callback))
                .setMultiFactorCallback(callback);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * Same setup as reauthenticate, for an operation built from the credential request and token.
   */
  public final Task<Object> unlinkCredential(
      FirebaseApp firebaseApp,
      ParcelableUserRequest request,
      ParcelableAuthRequest verifyRequest,
      String token,
      MultiFactorCallback callback) {
    UnlinkCredentialOperation operation =
        (UnlinkCredentialOperation)
            ((UnlinkCredentialOperation)
                    ((UnlinkCredentialOperation)
                            (new UnlinkCredentialOperation(verifyRequest, token))
                                    .setFirebaseApp(firebaseApp))
                        .setUser(request)
                        .setResultListener(callback))
                .setMultiFactorCallback(callback);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * Takes only an action request and no token; otherwise set up like unlinkCredential.
   */
  public final Task<Object> unlinkEmail(
      FirebaseApp firebaseApp,
      ParcelableUserRequest request,
      ParcelableActionRequest verifyRequest,
      MultiFactorCallback callback) {
    UnlinkEmailOperation operation =
        (UnlinkEmailOperation)
            ((UnlinkEmailOperation)
                    ((UnlinkEmailOperation)
                            (new UnlinkEmailOperation(verifyRequest))
                                    .setFirebaseApp(firebaseApp))
                        .setUser(request)
                        .setResultListener(callback))
                .setMultiFactorCallback(callback);
    return this.attachCallback(this.enqueue(operation), operation);
  }

  /**
   * Like signInWithPhoneNumber, calls checkAvailability() before building its operation from a
   * ParcelableCredentialRequest and token.
   */
  public final Task<Object> reauthenticateWithEmailLink(
      FirebaseApp firebaseApp,
      ParcelableUserRequest request,
      ParcelableCredentialRequest verifyRequest,
      String token,
      MultiFactorCallback callback) {
    PlayServicesChecker.checkAvailability();
    ReauthenticateEmailLinkOperation operation =
        (ReauthenticateEmailLinkOperation)
            ((ReauthenticateEmailLinkOperation)
                    ((ReauthenticateEmailLinkOperation)
                            (new ReauthenticateEmailLinkOperation(verifyRequest, token))
                                    .setFirebaseApp(firebaseApp))
                        .setUser(request)
                        .setResultListener(callback))
                .setMultiFactorCallback(callback);
    return this.attachCallback(this.enqueue(operation), operation);
  }
}
