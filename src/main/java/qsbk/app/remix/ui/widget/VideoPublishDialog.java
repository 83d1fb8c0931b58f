/*
 * Presents a bottom-anchored choice between discarding the video and reshooting it, plus cancel,
 * using the dialog_video_publish layout. Discard and reshoot each dismiss the dialog and then call
 * the listener given to setDiscardListener or setReshootListener. Both listeners are called
 * unchecked, so they need to be set before those buttons are tapped. Buttons are found in initView
 * and wired in initData, and cancelOutside reports false.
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

public class VideoPublishDialog extends BaseDialog {
	private Button btDiscard;
	private Button btReshoot;
	private Button btCancel;
	
	DialogClickListener discardListener;
	DialogClickListener reshootListener;
	
	public VideoPublishDialog(Context context) {
		super(context);
	}
	@Override
	protected int getLayoutId() {
		return R.layout.dialog_video_publish;
	}
	@Override
	protected void initData() {
		btDiscard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The qualified call is the same dismiss that the reshoot handler makes without
				// the qualifier; it names the outer dialog from inside the anonymous listener.
				VideoPublishDialog.this.dismiss();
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
				VideoPublishDialog.this.dismiss();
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
