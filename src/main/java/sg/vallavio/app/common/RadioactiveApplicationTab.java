/*
 * Describes one tab: its id, its label, view, icon and background resource ids, and its size are
 * fixed at construction. The view controller is attached later through synchronized accessors, so
 * every thread sees the latest one.
 */
package sg.vallavio.app.common;

public class RadioactiveApplicationTab {
	private RadioactiveViewController viewController;
	public final String id;
	public final int label_id;
	public final int view_id;
	public final int icon_id;
	public final int background_id;
	public final int background_selected_id;
	public final int width;
	public final int height;

	public RadioactiveApplicationTab(String _tab_id, int _view_id, int _label_id, int _drawable_id) {
		// The short form sets both backgrounds, the width and the height to 0.
		this(_tab_id, _view_id, _label_id, _drawable_id, 0, 0, 0, 0);
	}

	public RadioactiveApplicationTab(String _tab_id, int _view_id, int _label_id, int _drawable_id,
			int _background_id, int _background_selected_id, int w, int h) {
		id = _tab_id;
		label_id = _label_id;
		view_id = _view_id;
		icon_id = _drawable_id;
		background_id = _background_id;
		background_selected_id = _background_selected_id;
		width = w;
		height = h;
	}

	public synchronized void setViewController(RadioactiveViewController _viewController) {
		viewController = _viewController;
	}

	/**
	 * Returns null until setViewController has been called.
	 */
	public synchronized RadioactiveViewController getViewController() {
		return viewController;
	}

}
