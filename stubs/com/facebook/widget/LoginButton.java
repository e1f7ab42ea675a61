package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's login button, inflatable from a layout. A tap asks the active
 * session to open, which fails at once (see Session).
 */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null)
					session.open();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
	}
}
