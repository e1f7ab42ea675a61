package sg.vallavio.ads;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the ads of some categories one after the other in one slot (uid): run() picks and plays
 * the next ad and is its own completion callback; reInit restarts the rotation.
 */
public abstract class AdsRotator implements Runnable {

	public interface IAdsListener {
		// view is the view showing the ad, null for an audio ad
		public void ad__changed(Ad ad, View view);
		public void ad__clicked(Ad ad);
	}

	protected String uid;
	protected String station;
	protected String[] adCategories;
	protected boolean doClick;
	protected Ad mAd;

	private final List<IAdsListener> listeners = new CopyOnWriteArrayList<IAdsListener>();

	/**
	 * An empty station keeps the current one.
	 */
	public abstract void reInit(String station);

	public List<IAdsListener> getListeners() {
		return listeners;
	}
}
