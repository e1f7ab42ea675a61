/*
 * Coupon form field that carries, besides the common settings passed to CouponField, a fixed array
 * of values returned by getListValues.
 */
package sg.vallavio.views.controllers.coupon.registration.fields;

public class ListCouponField extends CouponField {
	protected String[] values;
		
	public ListCouponField(String _id, String _label, int _type, int _maxlen, boolean _optional, int kind, String[] _values) {
		super(_id, _label, _type, _maxlen, _optional, kind);
		values = _values;
	}
	
	public String[] getListValues() {
		return values;
	}
}
