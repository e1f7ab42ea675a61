/*
 * Drives a loading screen. The constructor looks up a progress view (spinner or bar), a label and
 * two images by name through the shared app's id lookup, keeps each one only if it has the
 * expected widget type, registers with the activity's service and applies themed images.
 * onErrorLoading then switches to an error state and onProgressUpdated forwards progress values.
 * Any view field can stay null, so every method checks before use.
 */
package sg.vallavio.views.controllers.common;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.factory.RadioactiveViewControllerArguments;

public class LoadingViewController extends RadioactiveViewController {
    protected ProgressBar progress_loading;
    protected TextView lbl_loading;
    protected ImageView img_loading;
    protected ImageView img_loading_bg;
    protected boolean bUseSpinner = false;

    public LoadingViewController(RadioactiveActivity activity,
                                 View _controllerView,
                                 IRadioactiveViewListener _listener,
                                 boolean _bUseSpinner)
    {
        super(activity, _controllerView, _listener, true);
        bUseSpinner = _bUseSpinner;
        // Without the shared app no views are looked up, every field stays null, and the later
        // methods do nothing.
        if( RadioactiveApp.shared != null ) {
            // The flag only chooses which layout name is resolved; whichever view is found is made
            // visible.
            View progress = findViewById(bUseSpinner?RadioactiveApp.shared.getViewIdForName("progress_spinner"):RadioactiveApp.shared.getViewIdForName("progress_bar"));
            if( progress instanceof ProgressBar ) {
                progress_loading = (ProgressBar) progress;
                progress_loading.setVisibility(View.VISIBLE);
            }
            View lbl = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_loading"));
            if( lbl instanceof TextView ) {
                lbl_loading = (TextView) lbl;
            }
            View img = findViewById(RadioactiveApp.shared.getViewIdForName("loading__img"));
            if( img instanceof ImageView ) {
                img_loading = (ImageView) img;
            }
            View imgBg = findViewById(RadioactiveApp.shared.getViewIdForName("loading__bg"));
            if( imgBg instanceof ImageView ) {
                img_loading_bg = (ImageView) imgBg;
            }
        }
        // Registration happens even when no views were found.
        mainActivity.service.registerListener(this);
        initViewImages();
    }

    public LoadingViewController(RadioactiveViewControllerArguments args)
    {
        // The value from getAutoUpdateCommonUI is passed as _bUseSpinner, so it decides between
        // spinner and bar.
        this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args.getAutoUpdateCommonUI());
    }

    @Override
    public void initViewImages() {
        if( RadioactiveApp.shared != null ) {
            // Themed drawables are fetched under the same names used for the view ids.
            if( img_loading_bg != null )
                img_loading_bg.setImageDrawable(mainActivity.themesManager.getImageDrawable("loading__bg"));
            if( img_loading != null )
                img_loading.setImageDrawable(mainActivity.themesManager.getImageDrawable("loading__img"));
        }
    }

    public void onErrorLoading(String lbl) {
        if( img_loading != null )
            img_loading.setVisibility(View.GONE);
        if( img_loading_bg != null )
            img_loading_bg.setBackgroundColor(Color.BLACK);
        if( progress_loading != null )
            progress_loading.setVisibility(View.GONE);
        if( lbl_loading != null ) {
            // The label is shown only here; the constructor never changes its visibility.
            lbl_loading.setText(lbl);
            lbl_loading.setVisibility(View.VISIBLE);
        }
    }

    public void onProgressUpdated(int progress) {
        if( progress_loading != null ) {
            progress_loading.setProgress(progress);
        }
    }

    /**
     * May return null if no matching ProgressBar was found.
     */
    public ProgressBar getProgressLoadingCircle() {
        return progress_loading;
    }
}
