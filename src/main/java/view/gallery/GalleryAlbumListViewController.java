/*
 * Extends the shared gallery album list so users can submit photos and videos by email. When an
 * email address is given, the title bar's left and right buttons are shown and themed for photo
 * and video submission. Tapping one opens a content picker for that MIME type under request code
 * 1337. A successful pick attaches the chosen URI to an email addressed to that address. The
 * buttons are hidden again on close.
 */
package view.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;

public class GalleryAlbumListViewController extends sg.vallavio.views.controllers.gallery.GalleryAlbumListViewController {
	
	private final ImageButton btn_left, btn_right;
	private static final int CAMERA_PIC_REQUEST = 1337;
	private final String email;

	public GalleryAlbumListViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, boolean useGallery, String _email) {
		super(activity, _controllerView, _listener, _title, useGallery);		
		if (!StringUtils.IsNullOrEmpty(_email)) {
			btn_left =((ImageButton)mainActivity.view_main.findViewById(R.id.common_btn_left));  btn_left.setVisibility(View.VISIBLE);
			btn_right =((ImageButton)mainActivity.view_main.findViewById(R.id.common_btn_right));  btn_right.setVisibility(View.VISIBLE);
		}
		else {
			 // With no email, both buttons are null, so later checks test only btn_left, since the
			 // two are always set together.
			 btn_left = null; btn_right = null;
		}
		setOnClickListener(btn_left, btn_right);
		// Runs after the buttons are assigned, so the override can theme them.
		this.initViewImages();
		this.email = _email;
	}
	
	@Override
	public void initViewImages() {
		super.initViewImages();
		if (btn_left!=null) {
			btn_left.setImageDrawable(mainActivity.themesManager.getButtonDrawable("photo_btn_submit_h"));
			btn_right.setImageDrawable(mainActivity.themesManager.getButtonDrawable("video_btn_submit_h"));
		}
	}
	//##########################################################################
	//region:    SUBMIT CONTENT FUNCTIONALITY
	//##########################################################################
	@Override 
	public void onClick(View v) {
		if(v==btn_left) {
			doSubmitContent(email, "image/*");
		}
		else if(v==btn_right) {
			doSubmitContent(email, "video/*");
		}
		// Base click handling runs for every view, including the two submit buttons.
		super.onClick(v);
	}
	
	private void doSubmitContent(final String email, String type) {
		Intent cameraIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		cameraIntent.setType(type);
		// The callback is registered before the picker starts, so the result is routed to it.
		mainActivity.registerCallbackForActivityResult(CAMERA_PIC_REQUEST, new RadioactiveActivity.OnActivityResultCallback() {
			@Override
			protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// A cancelled pick or another request code returns true without sending anything;
				// false is returned only for a successful result that carries no URI.
				if (requestCode == CAMERA_PIC_REQUEST && resultCode==Activity.RESULT_OK) {
					if (data==null || data.getData()==null)
						return false;
					Uri fileUri = data.getData();
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND); 
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, RadioactiveApp.shared.getString("UGC__submitEmailTitle"));
					// This MIME type marks the outgoing intent as an email message.
					sendIntent.setType("message/rfc822");
					mainActivity.startActivity(sendIntent);
				}
				return true;
			} 
		});
		mainActivity.startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}
	
	@Override
	public boolean onClose() {
		// Only present when an email was supplied; both buttons are hidden together.
		if (btn_left!=null) {
			btn_left.setVisibility(View.GONE);
			btn_right.setVisibility(View.GONE);
		}
		return super.onClose();
	}
}
