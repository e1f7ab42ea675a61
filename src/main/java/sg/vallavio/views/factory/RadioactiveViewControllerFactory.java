package sg.vallavio.views.factory;

import sg.vallavio.app.common.RadioactiveViewController;
import views.web.WebContentViewController;
import views.web.WebContentViewControllerArguments;

/**
 * Builds a controller of a given type from its arguments.
 */
public abstract class RadioactiveViewControllerFactory {

	public enum ViewControllerType {
		WEBCONTENT
	}

	/**
	 * args must be the arguments class of that type.
	 */
	public static RadioactiveViewController GetViewController(ViewControllerType type, RadioactiveViewControllerArguments args) {
		RadioactiveViewController viewController = null;
		switch (type) {
			case WEBCONTENT:
				viewController = new WebContentViewController((WebContentViewControllerArguments) args);
				break;
		}
		return viewController;
	}
}
