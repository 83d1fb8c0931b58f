/*
 * Shows a room's chat messages in a RecyclerView, one text row each. The layout is chosen per
 * message type: type -2 uses the pay-tips layout and every other type uses the normal one.
 * describe builds the row's text from the message's type p, its content and its sender. The list
 * is held by reference, and a tap on any row goes to the listener with the tapped view.
 */
package qsbk.app.live.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import qsbk.app.live.R;
import qsbk.app.live.b.LiveMessage;
import qsbk.app.live.b.LiveMessageGift;

/**
 * The room's message list: each row says who did what; a system notice (-2) is the pay tip row.
 */
public class LiveMessageAdapter extends RecyclerView.Adapter<LiveMessageAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private final Context mContext;
    private final List<LiveMessage> mItems;
    private OnItemClickListener mListener;

    public LiveMessageAdapter(Context context, List<LiveMessage> items) {
        mContext = context;
        mItems = items;
    }

    public void setOnItemClickLitener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the layout id itself as the view type, so onCreateViewHolder can inflate it
        // directly.
        return mItems.get(position).p == -2 ? R.layout.item_live_message_pay_tips : R.layout.item_live_message;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.content.setText(describe(mItems.get(position)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /** The row's text: the sender's name (marked when an admin), then what happened. */
    public String describe(LiveMessage message) {
        // Starts from the message's own text, which is kept for types not listed below, such as
        // comments and barrages; listed types replace it with a resource string.
        String text = message.getContent();
        switch (message.p) {
            case 2:
                text = mContext.getString(R.string.live_message_follow);
                break;
            case 3:
                text = mContext.getString(R.string.live_message_love);
                break;
            case 4:
                text = mContext.getString(R.string.live_message_enter);
                break;
            case 5:
                text = mContext.getString(R.string.live_message_share);
                break;
            case 6:
            // Gift types read the count c and the gift name n from the gift payload; a missing
            // payload or a missing gift gives empty text.
            case 24: {
                LiveMessageGift gift = (LiveMessageGift) message;
                text = gift.m == null || gift.m.g == null ? "" : mContext.getString(R.string.live_message_gift, gift.m.c, gift.m.g.n);
                break;
            }
            case 12:
                text = mContext.getString(R.string.live_message_closed);
                break;
            case 21:
                // The message's own text, which is the user name in createSilentMessage, fills the
                // string's placeholder.
                text = mContext.getString(R.string.live_message_silent, text);
                break;
            default:
                break;
        }
        // Negative types, such as connect and pay tips, and type 12 show the text alone, with no
        // sender prefix.
        if (message.p < 0 || message.p == 12) {
            return text;
        }
        // getUser never returns null, so a message without sender info gets an empty name.
        // Example: a type 3 message from an admin named "x" gives the admin tag, then "x: ", then
        // the love text.
        LiveMessage.LiveUser user = message.getUser();
        String name = user.n == null ? "" : user.n;
        if (user.m == 1) {
            name = mContext.getString(R.string.live_admin_tag) + name;
        }
        // A null text, such as a comment with no content payload, leaves nothing after the colon.
        return name + ": " + (text == null ? "" : text);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView content;

        Holder(View itemView) {
            super(itemView);
            // Both layouts must contain a TextView with the id tv_content.
            content = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
