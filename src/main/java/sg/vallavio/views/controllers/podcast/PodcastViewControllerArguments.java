/*
 * Carries the construction parameters for a PodcastViewController, adding the episode to the
 * title-controller arguments under PODCAST_ITEM_KEY. The PodcastViewController constructor that
 * takes this object reads it back through getPodcastItem.
 */
package sg.vallavio.views.controllers.podcast;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class PodcastViewControllerArguments extends TitleViewControllerArguments
{
    public static final String PODCAST_ITEM_KEY = "podcastItem";

    /**
     * Every value is null or false, so getPodcastItem returns null unless the item is stored
     * later.
     */
    public PodcastViewControllerArguments()
    {
        this( null, null, null, false, null, null );
    }

    public PodcastViewControllerArguments( final RadioactiveActivity _activity, final View _controllerView,
                                           final IRadioactiveViewListener _listener, final boolean _bAutoUpdateCommonUI,
                                           final TitleBar _title, final PodcastItem _podcastItem )
    {
        super( _activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title );
        this.arguments.put( PODCAST_ITEM_KEY, _podcastItem );
    }

    public PodcastItem getPodcastItem()
    {
        // Casts whatever is stored under the key, so anything other than a PodcastItem stored
        // there fails at this point.
        return ( (PodcastItem) this.arguments.get( PODCAST_ITEM_KEY ) );
    }
}
