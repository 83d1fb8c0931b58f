/*
 * Offers discard, reshoot and cancel in a bottom-anchored dialog. Discard and reshoot dismiss the
 * dialog and then call the listener set through setDiscardListener or setReshootListener, which
 * must be set before those buttons are tapped because they are called unchecked. Cancel only
 * dismisses. initView must find the buttons before initData wires them, and cancelOutside reports
 * false.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.DialogClickListener;
import qsbk.app.remix.R;

public class VideoRecordDialog extends BaseDialog{
	private Button btDiscard;
	private Button btReshoot;
	private Button btCancel;
	
	DialogClickListener discardListener;
	DialogClickListener reshootListener;
	
	public VideoRecordDialog(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		// Reuses the publish dialog's layout, so the ids used in initView must stay present in
		// dialog_video_publish for both dialogs.
		return R.layout.dialog_video_publish;
	}

	@Override
	protected void initData() {
		btDiscard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				discardListener.click();
			}
		});
		
		btReshoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				reshootListener.click();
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
		btDiscard = (Button) $(R.id.bt_discard_video);
		btReshoot = (Button) $(R.id.bt_reshoot);
		btCancel = (Button) $(R.id.bt_cancel);
	}

	@Override
	protected boolean cancelOutside() {
		return false;
	}
	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}
	public void setDiscardListener(DialogClickListener discardListener) {
		this.discardListener = discardListener;
	}
	public void setReshootListener(DialogClickListener reshootListener) {
		this.reshootListener = reshootListener;
	}
	}
