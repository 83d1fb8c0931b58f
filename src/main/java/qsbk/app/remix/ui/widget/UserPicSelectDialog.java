/*
 * Offers a bottom-anchored sheet for choosing a user picture. The take-photo and album buttons
 * each dismiss the dialog and then ask the HeaderHelper passed to the constructor for a picture,
 * by capture or from content. Cancel only dismisses. initView finds the three buttons in
 * dialog_select_userpic and initData attaches their handlers, so the lookups must come first. The
 * dialog reports gravity BOTTOM, a dim amount of 0.5 and false for cancelOutside.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.a.HeaderHelper;

public class UserPicSelectDialog extends BaseDialog{
	private Button btTakePhoto;
	private Button btalbum;
	private Button btCancel;
	HeaderHelper headerHelper;
	public UserPicSelectDialog(Context context,HeaderHelper headerHelper) {
		super(context);
		this.headerHelper=headerHelper;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_select_userpic;
	}

	@Override
	protected void initView() {
		btTakePhoto = (Button) $(R.id.bt_takephoto);
		btalbum = (Button) $(R.id.bt_choseinalbum);
		btCancel=(Button) $(R.id.bt_cancel);
	}

	@Override
	protected void initData() {
		btTakePhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				headerHelper.getPicFromCapture();
			}
		});
		
		btalbum.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				headerHelper.getPicFromContent();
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
	protected boolean cancelOutside() {
		return false;
	}
	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}
	@Override
	protected float getDimAmount() {
		return 0.5f;
	}
}
