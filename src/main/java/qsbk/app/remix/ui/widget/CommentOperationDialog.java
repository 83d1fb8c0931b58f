/*
 * Shows a comment action dialog with reply, delete and cancel buttons. initView looks the buttons
 * up in dialog_comment_operation and initData wires their clicks, so the lookups must happen
 * first. Reply and delete each dismiss the dialog and then call the listener given to
 * setReplyListener or setDeleteListener. Those listeners are called without a check, so they must
 * be set before the buttons are tapped.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.DialogClickListener;
import qsbk.app.remix.R;

public class CommentOperationDialog extends BaseDialog{

	private Button btReply;
	private Button btDeleteComment;
	private Button btCancel;
	
	DialogClickListener deleteListener;
	DialogClickListener replyListener;
	
	public CommentOperationDialog(Context context) {
		super(context);
	}
	@Override
	protected int getLayoutId() {
		return R.layout.dialog_comment_operation;
	}

	@Override
	protected void initData() {
		btReply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing first means the listener runs with this dialog already closed, so it
				// can open another dialog or leave the screen.
				dismiss();
				replyListener.click();
			}
		});
		
		btDeleteComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				deleteListener.click();
			}
		});
		
		btCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void initView() {
		btReply = (Button) $(R.id.bt_reply);
		btDeleteComment = (Button) $(R.id.bt_delete_comment);
		btCancel = (Button) $(R.id.bt_cancel);
	}
	
	@Override
	protected boolean cancelOutside() {
		return false;
	}
	
	public void setDeleteListener(DialogClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setReplyListener(DialogClickListener replyListener) {
		this.replyListener = replyListener;
	}
	@Override
	protected Drawable getBackgroundDrawable() {
		return context.getResources().getDrawable(R.drawable.bg_dialog);
	}
}
