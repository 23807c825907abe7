/*
 * Dispatcher that gives the listener it receives, through d(), an exception built by
 * AuthExceptionFactory from the stored status. The holder and any extra args are ignored.
 */
package app.auth;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.b_2.b_3;

final class ErrorStatusNotifier implements ListenerDispatcher {
	private final Status status;

	ErrorStatusNotifier(ListenerManager holder, Status status) {
		this.status = status;
	}

	@Override
	public final void dispatch(b_3 listener, Object... args) {
		listener.d(AuthExceptionFactory.fromStatus(this.status));
	}
}
