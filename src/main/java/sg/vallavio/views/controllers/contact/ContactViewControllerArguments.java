/*
 * Bundles the inputs for ContactViewController. It adds the music station under the "station" key
 * to the argument map inherited from the title controller arguments.
 */
package sg.vallavio.views.controllers.contact;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class ContactViewControllerArguments extends TitleViewControllerArguments {
    public static final String MUSIC_STATION_KEY = "station";

    public ContactViewControllerArguments() {
        // Every value starts as null or false, so getMusicStation returns null until a station is
        // stored.
        this(
                null,
                null,
                null,
                false,
                null,
                null
        );
    }

    public ContactViewControllerArguments(
            RadioactiveActivity _activity,
            View _controllerView,
            IRadioactiveViewListener _listener,
            boolean _bAutoUpdateCommonUI,
            TitleBar _title,
            MusicStation _station) {
        super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);

        arguments.put(MUSIC_STATION_KEY, _station);
    }

    public MusicStation getMusicStation() {
        // Returns null when the map holds no station; a value of another type under this key would
        // throw ClassCastException.
        return (MusicStation)arguments.get(MUSIC_STATION_KEY);
    }
}
