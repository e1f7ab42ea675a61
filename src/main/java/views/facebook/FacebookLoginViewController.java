/*
 * Wraps a Facebook SDK login button and a cancel image button in a view controller, replacing the
 * SDK button's own look with theme drawables. The constructor finds both buttons, asks for the
 * user_birthday read permission and then applies the theme images. Callers attach their own
 * handling through the two getters.
 */
package views.facebook;

import android.view.View;
import android.widget.ImageButton;

import com.facebook.widget.LoginButton;

import java.util.Arrays;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.themes.ThemesManager;

public class FacebookLoginViewController extends RadioactiveViewController {
	
	private final LoginButton btn_login;
	private final ImageButton btn_cancel;
	
	public FacebookLoginViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener) {
		super(_mainActivity, _controllerView, _listener, false);
		// Facebook login button
		this.btn_login = (LoginButton) mainActivity.findViewById(R.id.facebook_login__btn_login);
		this.btn_login.setReadPermissions(Arrays.asList("user_birthday"));
		
		// Clears the SDK's default background, icon and label so that only the themed drawable set
		// in initViewImages shows.
		this.btn_login.setBackgroundResource(0);
		this.btn_login.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		this.btn_login.setText("");
		
		// Cancel button
		this.btn_cancel = (ImageButton)this.findViewById(R.id.facebook_login__btn_cancel);
		
		// Must run after both fields are assigned, because initViewImages dereferences them.
		this.initViewImages();
	}
	@Override
	public void initViewImages() {
		super.initViewImages();
		ThemesManager themesManager = this.mainActivity.themesManager;
		btn_login.setBackgroundDrawable(themesManager.getButtonDrawable("login__btn_facebook"));
		btn_cancel.setImageDrawable(themesManager.getButtonDrawable("login__btn_perhapslater"));
	}
	
	public LoginButton getLoginButton() {
		return this.btn_login;
	}
	
	public ImageButton getCancelButton() {
		return this.btn_cancel;
	}

}
