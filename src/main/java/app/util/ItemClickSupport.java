/*
 * Sends clicks on RecyclerView item views to a listener, together with the item's adapter
 * position. attach keeps one instance per RecyclerView, stored under the given tag key, and
 * returns it again on later calls. The instance watches child attachment and gives each child view
 * the shared click handler as that view attaches, and only if a listener is already set at that
 * moment. So a listener set while children are on screen reaches only views attached afterwards.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Support clicks on Recycler view items */
public class ItemClickSupport{
    // For identify the RecyclerView
    private int tagKey;

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition can be NO_POSITION (-1), for example while an update is
                // pending; it is passed on unchecked.
                onItemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };
    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (onItemClickListener != null) {
                // Handlers are installed only on attach and only when a listener exists; nothing
                // removes them when the view detaches.
                view.setOnClickListener(clickListener);
            }
            if (onItemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };


    private ItemClickSupport(RecyclerView recyclerView, int tag){
        tagKey              = tag;
        this.recyclerView   = recyclerView;

        // View.setTag(int, Object) requires the key to be an app resource id, otherwise it throws
        // IllegalArgumentException. Storing the instance here is what lets attach find it again.
        this.recyclerView.setTag(tagKey, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport attach(RecyclerView recyclerView, int tag) {
        //reuse the existing clickSupport of the recycler view if any
        ItemClickSupport support = (ItemClickSupport)recyclerView.getTag(tag);
        if (support == null) {
            support = new ItemClickSupport(recyclerView, tag);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Returns this so calls can be chained after attach.
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
