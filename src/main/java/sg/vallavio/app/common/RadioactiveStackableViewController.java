/*
 * Keeps a stack of child controllers and shows only the top one's view inside this controller's
 * ViewGroup. Pushing appends a child and redisplays. Popping closes the removed child, then shows
 * the new top or, once the stack is empty, clears the view and calls onCloseRequired. openNewStack
 * closes every child before pushing a fresh root.
 */
package sg.vallavio.app.common;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RadioactiveStackableViewController extends RadioactiveViewController {
	public final ArrayList<RadioactiveViewController> stack = new ArrayList<RadioactiveViewController>();

	public RadioactiveStackableViewController(RadioactiveActivity activity,
			View controllerView,
			IRadioactiveViewListener _listener) {
		super(activity, controllerView, _listener, false);
	}
	
	private void clearView() {
		((ViewGroup) this.controllerView).removeAllViewsInLayout();
	}
	
	public void clearStack() {
		// Each child still on the stack gets onClose before the list is emptied.
		synchronized (stack) {
			for (RadioactiveViewController viewController : stack) {
				if (viewController != null)
					viewController.onClose();
			}
		}
		
		stack.clear();
	}
	
	public RadioactiveViewController getTopController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}
	
	/**
	 * bAnimated is not used; the top view is re-added as the only child and brought to the front.
	 */
	public void showTopController(boolean bAnimated) {
		clearView();
		
		// add to the original
		if (!stack.isEmpty()) {
			RadioactiveViewController topController = stack.get(stack.size() - 1);
			((ViewGroup) this.controllerView).addView(topController.controllerView);
			((ViewGroup) this.controllerView).bringChildToFront(topController.controllerView);
		}
	}
	
	public void pushController(RadioactiveViewController controller) {
		stack.add(controller);
		showTopController(true);
	}
	
	/**
	 * Special media playback stops even when the stack is already empty, in which case null is
	 * returned.
	 */
	public RadioactiveViewController popController() {
		RadioactiveViewController poppedViewController = null;
		
		stopSpecialMediaPlaybackIfNeeded();
		
		if (!stack.isEmpty()) {
			poppedViewController = stack.remove(stack.size() - 1);
			poppedViewController.onClose();
		
			if (stack.isEmpty()) {
				clearView();
				onCloseRequired();
			} else {
				showTopController(false);
			}
		}
		
		return poppedViewController;
	}
	
	public void openNewStack(RadioactiveViewController topController) {
		stopSpecialMediaPlaybackIfNeeded();
		
		clearView();
		clearStack();
		pushController(topController);
	}
	
	@Override
	public void View__closeChild(RadioactiveViewController child) {
		popController();
	}
}
