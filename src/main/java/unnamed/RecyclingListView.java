package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * The RecyclerView of the beat and sample lists. Their adapters extend ItemAdapter, which hands
 * its calls on to a RecyclerView.Adapter set on this view.
 */
public class RecyclingListView extends RecyclerView {

    public RecyclingListView(Context context) {
        super(context);
    }

    /**
     * The adapter position of a child view of this list.
     */
    public int getItemPosition(View child) {
        return getChildAdapterPosition(child);
    }

    public void setAdapter(ItemAdapter adapter) {
        super.setAdapter(adapter.adapter);
    }

    public abstract static class ItemAdapter {

        private final RecyclerView.Adapter<ItemHolder> adapter = new RecyclerView.Adapter<ItemHolder>() {
            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return ItemAdapter.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int position) {
                onBindViewHolder2(holder, position);
            }

            @Override
            public int getItemCount() {
                return ItemAdapter.this.getItemCount();
            }
        };

        public abstract ItemHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder2(ItemHolder holder, int position);

        public abstract int getItemCount();

        public void notifyItemRemoved(int position) {
            adapter.notifyItemRemoved(position);
        }

        public void notifyRangeChanged(int positionStart, int itemCount) {
            adapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        public void notifyDataChanged() {
            adapter.notifyDataSetChanged();
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
