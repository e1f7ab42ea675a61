package sg.vallavio.views.controllers.coupon.registration;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import sg.vallavio.views.controllers.coupon.registration.fields.CouponField;

/**
 * A registration field on the form: its view (label and input) and the value entered.
 */
public class RegistrationItem {
	protected final CouponField field;
	protected final View view;
	// A text box, or a RadioGroup for a list
	protected final View input;

	public RegistrationItem(CouponField _field, View _view, View _input) {
		field = _field;
		view = _view;
		input = _input;
	}

	public View getView() {
		return view;
	}

	public CouponField getCouponField() {
		return field;
	}

	/**
	 * The text entered, or for a list the index of the chosen value ("" while none is chosen).
	 */
	public String getValue() {
		if (input instanceof RadioGroup) {
			final RadioGroup group = (RadioGroup) input;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (((RadioButton) group.getChildAt(i)).isChecked())
					return String.valueOf(i);
			}
			return "";
		}
		return ((TextView) input).getText().toString();
	}
}
