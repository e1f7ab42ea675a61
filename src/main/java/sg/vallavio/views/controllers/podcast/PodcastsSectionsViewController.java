/*
 * Shows a list of podcast sections and forwards a tapped row to the listener. The constructor
 * stores the given sections, wires the row click handler on the list_sections view, and then
 * installs an adapter over those sections. A click asks the adapter for the feed at that position
 * and hands it, together with this controller, to the Listener's openView_sectionFeed callback.
 */
package sg.vallavio.views.controllers.podcast;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PodcastsSectionsViewController extends TitleViewController {
	
	public final PodcastsViewSection[] sections;
	public final ListView list_sections;
	public final ArrayList<PodcastsViewSection> filteredSections = new ArrayList<PodcastsViewSection>();
	
	public PodcastsSectionsViewController(RadioactiveActivity _activity, View _controllerView, Listener _listener, TitleBar _title, PodcastsViewSection[] _sections) {
		super(_activity, _controllerView, _listener, false, _title);
		
		sections = _sections;
		
		list_sections = (ListView)findViewById(RadioactiveApp.shared.getViewIdForName("list_sections"));
		list_sections.setOnItemClickListener( new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				PodcastsSectionsListAdapter adapter = (PodcastsSectionsListAdapter)list_sections.getAdapter();
				PodcastsViewFeed selectedSection = adapter.getSelectedItem(pos);
				IRadioactiveViewListener m_listener = listener.get();
				
				// Nothing happens when the adapter has no feed for the position or when
				// listener.get() yields null. The cast holds because the constructor accepts only
				// a Listener.
				if(selectedSection != null && m_listener != null) {
					((Listener)m_listener).MoreSectionsList__openView_sectionFeed(selectedSection, PodcastsSectionsViewController.this);
				}
			}});
		
		list_sections.setAdapter(new PodcastsSectionsListAdapter(mainActivity,sections));
	}
	
	/**
	 * Extends the feed listener, so an implementer must also provide the feed listener's
	 * callbacks.
	 */
	public static interface Listener extends PodcastsFeedViewController.Listener {

		public void MoreSectionsList__openView_sectionFeed(PodcastsViewFeed selectedFeed, RadioactiveViewController view);
	}
}
