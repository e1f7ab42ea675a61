/*
 * Shows the detail screen for a single podcast episode and plays it on demand. The constructor
 * finds its views by resource name, themes them, fills them from the PodcastItem, and then loads
 * the play icon and the summary backdrop. Tapping the play/stop button either stops playback or
 * starts it, playing an audio ad first when one is available. The player field is shared between
 * the click handler and the completion callback, and its being null or not decides which icon is
 * shown. When the live stream was playing before the podcast started, it is restarted once the
 * podcast ends.
 */
package sg.vallavio.views.controllers.podcast;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PodcastViewController extends TitleViewController
{
    /**
     * Renders dates as day/month/year, for example 05/03/2021.
     */
    public final static SimpleDateFormat dateFmt   = new SimpleDateFormat( "dd/MM/yyyy" );
    public final PodcastItem podcast;
    public final ImageView img_bg;
    public final ImageView img_summary_bg;

    /**
     * Non-null only while a podcast started from this screen is playing; onPlaybackStatusChanged
     * reads it to choose the play or stop icon.
     */
    public MediaPlayer player = null;

    public final ImageButton btn_playstop;

    public PodcastViewController( final RadioactiveActivity activity, final View _controllerView,
                                  final IRadioactiveViewListener _listener, final TitleBar _title,
                                  final PodcastItem _podcast )
    {
        super( activity, _controllerView, _listener, false, _title );

        this.podcast = _podcast;

        // Views are looked up only when the shared app instance exists; otherwise every view field
        // stays null and the methods below skip their view work.
        if ( RadioactiveApp.shared != null )
        {
            View temp = findViewById( RadioactiveApp.shared.getViewIdForName( "lbl_podcast" ) );

            // Each label is optional in the layout, so a missing view or a view of another type is
            // simply left untouched.
            if ( ( temp != null ) && ( temp instanceof TextView ) )
            {
                final TextView lbl = ( (TextView) temp );

                mainActivity.themesManager.themeTextLabel( lbl, "podcast_lbl_title" );
                lbl.setText( this.podcast.title );
            }

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "lbl_podcastdate" ) );

            if ( ( temp != null ) && ( temp instanceof TextView ) )
            {
                final TextView lbl = ( (TextView) temp );

                mainActivity.themesManager.themeTextLabel( lbl, "podcast_lbl_date" );
                lbl.setText( dateFmt.format( this.podcast.date ) );
            }

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "lbl_podcastduration" ) );

            if ( ( temp != null ) && ( temp instanceof TextView ) )
            {
                final TextView lbl = ( (TextView) temp );

                mainActivity.themesManager.themeTextLabel( lbl, "podcast_lbl_duration" );
                lbl.setText( "Duration: " + this.podcast.duration );
            }

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "txt_podcastsummary" ) );

            if ( ( temp != null ) && ( temp instanceof TextView ) )
            {
                final TextView lbl = ( (TextView) temp );

                mainActivity.themesManager.themeTextLabel( lbl, "podcast_txt_summary" );
                // Surrounding whitespace is removed so that leading blank lines from the feed do
                // not push the summary text down.
                lbl.setText( this.podcast.summary.trim() );
            }

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "btn_playstop" ) );
            this.btn_playstop = ( ( temp != null ) && ( temp instanceof ImageButton ) ) ? ( (ImageButton) temp ) : null;

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "podcast__img_bg" ) );
            this.img_bg = ( ( temp != null ) && ( temp instanceof ImageView ) ) ? ( (ImageView) temp ) : null;

            temp = findViewById( RadioactiveApp.shared.getViewIdForName( "podcast__img_summary_bg" ) );
            this.img_summary_bg = ( ( temp != null ) && ( temp instanceof ImageView ) ) ? ( (ImageView) temp ) : null;

            // Registers this controller for the button's clicks, so onClick below is reached.
            this.setOnClickListener( this.btn_playstop );
        }
        else
        {
            this.btn_playstop = null;
            this.img_bg = null;
            this.img_summary_bg = null;
        }

        // These calls must follow the assignments above, because both read btn_playstop, img_bg
        // and img_summary_bg.
        this.initViewImages();
        this.updateSummaryBackground();
    }

    /**
     * Unpacks a PodcastViewControllerArguments bundle into the main constructor.
     */
    public PodcastViewController( final PodcastViewControllerArguments args )
    {
        this( args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args
            .getTitleBar(), args.getPodcastItem() );
    }

    @Override
    public void setBackgroudDrawable( final Drawable image )
    {
        if ( this.img_bg != null )
        {
            if ( image != null )
            {
                this.img_bg.setImageDrawable( image );
            }
            else
            {
                this.img_bg.setVisibility( View.GONE );
            }
        }
        else
        {
            this.controllerView.setBackgroundDrawable( image );
        }
    }

    @Override
    public void initViewImages()
    {
        super.initViewImages();

        Drawable img;

        // Starts the button on the play icon. A theme that has no play icon hides the button
        // altogether.
        if ( this.btn_playstop != null )
        {
            img = mainActivity.themesManager.getButtonDrawable( "podcast__btn_play" );

            if ( img != null )
            {
                this.btn_playstop.setImageDrawable( img );
            }
            else
            {
                this.btn_playstop.setVisibility( View.GONE );
            }
        }
    }

    private void updateSummaryBackground()
    {
        // Dims the episode thumbnail behind the summary. It is taken from the local cache when the
        // thumbnail URL maps to a cached file, and the theme's default image is used when there is
        // no URL, no file name, or no drawable.
        if ( this.img_summary_bg != null )
        {
            Drawable img;

            this.img_summary_bg.setAlpha( 63 ); // 63/255 (~25%)
            img = null;

            if ( !StringUtils.IsNullOrEmpty( this.podcast.thumbnailUrl ) )
            {
                final String fileName = RadioactiveCacheManager
                    .GetAbsoluteFilenameFromUrl( this.podcast.thumbnailUrl );

                if ( !StringUtils.IsNullOrEmpty( fileName ) )
                {
                    img = RadioactiveCacheManager.GetFileDrawable( fileName, true );
                }
            }

            if ( img == null )
            {
                this.img_summary_bg.setImageDrawable( mainActivity.themesManager
                    .getImageDrawable( "podcast__img_default" ) );
            }
            else
            {
                this.img_summary_bg.setImageDrawable( img );
            }
        }
    }

    /**
     * Swaps the button between its stop and play icons according to whether a player is currently
     * held.
     */
    protected void onPlaybackStatusChanged()
    {
        this.btn_playstop.setImageDrawable( mainActivity.themesManager
            .getButtonDrawable( ( this.player != null ) ? "podcast__btn_stop" : "podcast__btn_play" ) );
    }

    @Override
    public void onClick( final View v )
    {
        super.onClick( v );

        if ( v == this.btn_playstop )
        {
            // A held player means playback is active, so this tap stops it through the activity
            // instead of starting a new one.
            if ( this.player != null )
            {
                mainActivity.stopSpecialAudioPlayback();
            }
            else
            {
                // The button stays disabled until the launch runnable below has started playback,
                // which blocks a second tap from starting a second launch.
                this.btn_playstop.setEnabled( false );

                final RadioactiveServiceConnection service = mainActivity.service;
                // Captured before anything else stops audio, so the completion callback knows
                // whether the live stream was running and should be resumed.
                final boolean bRestartPlayback = service.audioStatus.isPlaybackStarted();

                mainActivity.view_main.stopSpecialAudioMediaPlaybackOnPop();

                // Deferred so that it can run either straight away or as the continuation after an
                // ad finishes.
                final Runnable fLaunchPlayPodcast = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PodcastViewController.this.player = mainActivity.playAudioFileFromUrl(
                            PodcastViewController.this.podcast.guid, PodcastViewController.this.podcast.mediaUrl,
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs when the podcast playback ends. Clearing the player
                                    // first makes the icon update below show play.
                                    PodcastViewController.this.player = null;

                                    PodcastViewController.this.onPlaybackStatusChanged();

                                    if ( bRestartPlayback )
                                    {
                                        service.doStartPlayback();
                                        PodcastViewController.this.showToast( "Reconnecting to live stream..." );
                                    }
                                }
                            } );

                        // Updates the icon to stop now that a player may be held, and re-enables
                        // the button.
                        PodcastViewController.this.onPlaybackStatusChanged();
                        PodcastViewController.this.btn_playstop.setEnabled( true );
                    }
                };

                // Looks up an audio ad for the default station. When one is found, the podcast
                // only starts after the ad, through fLaunchPlayPodcast.
                final Ad ad = mainActivity.adsManager.nextPlayableAd(
                    RadioactivePrefs.shared().getDefaultStationId( false ), "audio" );

                if ( ad != null )
                {
                    mainActivity.playAudioAd( "audio", ad, fLaunchPlayPodcast );
                }
                else
                {
                    fLaunchPlayPodcast.run();
                }
            }
        }
    }
}
