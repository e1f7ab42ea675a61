package sg.vallavio.app.common;

import android.view.View;

/**
 * What a controller tells its owner: a view of it was clicked, or a child asks to be closed.
 */
public interface IRadioactiveViewListener {
	void View__viewClicked(RadioactiveViewController controller, View v);

	void View__closeChild(RadioactiveViewController child);
}
