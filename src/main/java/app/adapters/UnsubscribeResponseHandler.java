/*
 * Handles the server's reply to an unsubscribe request for one row. A failure shows a short error
 * toast and re-enables the button. A JSON array reply first stops the adapter's timeout watcher,
 * then reads the first element's message: "success" hides the subscribed label, switches the
 * button text and sets its content description back to subscribe, so the next tap subscribes
 * again.
 */
package app.adapters;

import android.view.View;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

class UnsubscribeResponseHandler extends JsonHttpResponseHandler {
    /**
     * The listener gives access to the adapter and to the holder of the row that sent the request.
     */
    private final SubscribeClickListener listener;

    UnsubscribeResponseHandler(SubscribeClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        Toast.makeText(listener.adapter.context, listener.adapter.context.getString(R.string.error), Toast.LENGTH_SHORT).show();
        listener.holder.subscribeButton.setEnabled(true);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // Once the watcher has fired and shown its dialog, a late reply is dropped and the row is
        // left as it is.
        if(listener.adapter.timedOut==true){
            return;
        }
        // Waking the watcher and marking the response received stop the timeout message; clearing
        // waitingForResponse lets the next request start a new watcher.
        listener.adapter.timeoutThread.interrupt();
        listener.adapter.waitingForResponse = false;
        listener.adapter.responseReceived = true;
        // The adapter's context is needed for the strings and toasts below.
        if (listener.adapter.context == null) {
            return;
        }
        // "success" hides the subscribed mark and turns the button back into subscribe. Any other
        // message, or a parse error, shows an error and re-enables the button.
        try {
            // Only element 0 is read. An empty array or a missing message key throws JSONException
            // and lands in the catch.
            final String message = response.getJSONObject(0).getString("message");
            if (message.equals("success")) {
                // Update displayed button text
                listener.holder.alreadySubscribe.setVisibility(View.GONE);
                listener.holder.subscribeButton.setText(listener.adapter.context.getString(R.string.subscribe));
                listener.holder.subscribeButton.setContentDescription("subscribe");
                listener.holder.subscribeButton.setEnabled(true);
            } else {
                Toast.makeText(listener.adapter.context, listener.adapter.context.getString(R.string.error), Toast.LENGTH_LONG).show();
                listener.holder.subscribeButton.setEnabled(true);
            }
        } catch (JSONException ignored) {
            Toast.makeText(listener.adapter.context, listener.adapter.context.getString(R.string.error), Toast.LENGTH_LONG).show();
            listener.holder.subscribeButton.setEnabled(true);
        }
    }
}
