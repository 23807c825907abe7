/*
 * Runnable that hands only the first listener in holder.state.listeners, if there is one, to the
 * dispatcher; an empty list does nothing.
 */
package app.auth;

import com.google.firebase.auth.b_2.b_3;

final class ListenerNotifier implements Runnable {
	private final ListenerManager holder;
	private final ListenerDispatcher dispatcher;

	ListenerNotifier(ListenerManager holder, ListenerDispatcher dispatcher) {
		this.holder = holder;
		this.dispatcher = dispatcher;
	}

	@Override
	public final void run() {
		// The list's monitor is held across isEmpty and get(0), which keeps the two steps
		// consistent with other code that locks the same list.
		synchronized (this.holder.state.listeners) {
			if (!this.holder.state.listeners.isEmpty()) {
				this.dispatcher.dispatch((b_3) this.holder.state.listeners.get(0));
			}
		}
	}
}
