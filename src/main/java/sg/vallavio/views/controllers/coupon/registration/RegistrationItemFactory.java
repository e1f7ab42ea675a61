/*
 * Turns one coupon registration field into a form row. getRegistrationItem stacks the field's
 * label over an input view, and getInputType picks the keyboard of a text input from the field's
 * kind and type.
 */
package sg.vallavio.views.controllers.coupon.registration;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.coupon.registration.fields.CouponField;
import sg.vallavio.views.controllers.coupon.registration.fields.ListCouponField;

/**
 * Builds the form row of a registration field: its label over a text box, a password box, or a
 * choice of the list's values.
 */
public class RegistrationItemFactory {

	/**
	 * The row is vertical, with the label first and the input under it. The returned item keeps
	 * the field, the whole row and the input view.
	 */
	public static RegistrationItem getRegistrationItem(RadioactiveActivity activity, CouponField field, int index) {
		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);

		final TextView lbl = new TextView(activity);
		lbl.setText(field.getLabel());
		row.addView(lbl);

		final View input;
		// A list field gets one radio button per value, with none checked, and its maxlen is not
		// applied.
		if (field instanceof ListCouponField) {
			final RadioGroup group = new RadioGroup(activity);
			for (String value : ((ListCouponField) field).getListValues()) {
				final RadioButton btn = new RadioButton(activity);
				btn.setText(value);
				group.addView(btn);
			}
			input = group;
		}
		else {
			final EditText edit = new EditText(activity);
			edit.setInputType(getInputType(field));
			// A maxlen of 0 means no limit, so no filter is set. A maxlen of 20 stops typing at 20
			// characters.
			if (field.getMaxLength() > 0)
				edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field.getMaxLength()) });
			input = edit;
		}
		row.addView(input);

		return new RegistrationItem(field, row, input);
	}

	private static int getInputType(CouponField field) {
		// Password only changes the number and the default text cases, so an email or phone field
		// of type password is not masked. Example: kind 1 with type 1 gives a masked number pad.
		// Any unknown kind falls to plain text.
		final boolean bPassword = (field.getType() == CouponField.TYPE_PASSWORD);
		switch (field.getKind()) {
			case CouponField.KIND_NUMBER:
				return InputType.TYPE_CLASS_NUMBER | (bPassword ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
			case CouponField.KIND_EMAIL:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			case CouponField.KIND_PHONE:
				return InputType.TYPE_CLASS_PHONE;
			default:
				return InputType.TYPE_CLASS_TEXT | (bPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
		}
	}
}
