/*
 * Lists the top givers as avatar images in a RecyclerView. Each row's view is itself the
 * ImageView, which is loaded through the shared image provider, and a tap is passed to the
 * listener with the row's current position. The list is held by reference, so a change to it needs
 * the usual adapter notify call.
 */
package qsbk.app.live.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import qsbk.app.core.c.AppUtils;
import qsbk.app.live.R;
import qsbk.app.live.b.LiveGiftRankItem;

/** The top givers' avatars. */
public class GiftRankRichAdapter extends RecyclerView.Adapter<GiftRankRichAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private final List<LiveGiftRankItem> mItems;
    private OnItemClickListener mListener;

    public GiftRankRichAdapter(Context context, List<LiveGiftRankItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * A null listener means taps are ignored.
     */
    public void setOnItemClickLitener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the item layout is cast to ImageView in onBindViewHolder, so it must be an
        // ImageView.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_gift_rank_rich, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        AppUtils.getInstance().getImageProvider().loadAvatar((ImageView) holder.itemView, mItems.get(position).avatar);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // getAdapterPosition gives the row's position at tap time rather than at bind
                    // time, and it can be NO_POSITION (-1) while the list is being updated.
                    mListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
