/*
 * Shows a one-off message screen. The constructor fills the title, message and image views from
 * the given resource ids and keeps the close button hidden for kNoCloseDurationSeconds before
 * showing it. Pressing the button calls onCloseRequired from RadioactiveViewController, and other
 * clicks are ignored.
 */
package sg.vallavio.app.common;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.utils.StringUtils;

public class RadioactiveAppMessageViewController extends RadioactiveViewController {
	/**
	 * After this many seconds, close button will be displayed
	 */
	public static final int kNoCloseDurationSeconds = 3;

	/**
	 * The Handler is bound to the looper of the thread that builds the controller, so construction
	 * has to happen on a thread with a looper, normally the UI thread.
	 */
	public final Handler mHandler = new Handler();

	protected final Button btn_close;

	public RadioactiveAppMessageViewController(RadioactiveActivity activity,
			View _controllerView,
			int res_lbl_title, int res_lbl_message, int res_btn_close, int res_img, Drawable img,
			IRadioactiveViewListener _listener,
			String title, String content) {
		super(activity, _controllerView, _listener, false);

		((TextView) findViewById(res_lbl_title)).setText(StringUtils.EmptyIfNull(title));
		((TextView) findViewById(res_lbl_message)).setText(StringUtils.EmptyIfNull(content));
		((ImageView) findViewById(res_img)).setImageDrawable(img);

		btn_close = (Button) findViewById(res_btn_close);
		btn_close.setVisibility(View.INVISIBLE);
		btn_close.setText(RadioactiveApp.shared.getString("App_Msg__dismissText"));
		setOnClickListener(btn_close);

		// 3 seconds times 1000 gives a delay of 3000 ms. Until then the button stays invisible but
		// keeps its place in the layout.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btn_close.setVisibility(View.VISIBLE);
			}
		}, kNoCloseDurationSeconds * 1000);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_close) {
			onCloseRequired();
		}
	}
}
