/*
 * Shows a slide-down companion ad panel whenever the service reports a new song. Metadata with an
 * artist and title hides any visible ad. A request URL is then built from the station's saved zone
 * id, a timestamp, encoded station, artist and track tags and, if a Facebook user is stored,
 * gender and ISO birth date. An AsyncTask fetches it, and a usable response goes to
 * RadioactiveService__onAdsWizzAdAvailable, which loads the HTML into the WebView and schedules an
 * automatic hide. The flag isAdswizzShown and the pending hide runnable are the state all show and
 * hide paths share.
 */
package view.adswizz;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.selsadex.R;

import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.adswizz.AdswizzViewWebClient;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;

public  class AdswizzViewController extends RadioactiveViewController {
	/**
	 * Records the requested state, not the on-screen one: it flips as soon as a show or hide
	 * starts, before the animation ends.
	 */
	private boolean isAdswizzShown = false;
	private final WebView webview_adswizz;
	private final ImageView img_frameBg;
	private TextView lbl_caption;
	private final ImageButton btn_close;
	private final TextView lbl_close;
	
	/**
	 * Both are null until the runnable posted by the constructor calls initAnimations, so no ad
	 * may be shown before then.
	 */
	private Animation showAdswizz, hideAdswizz;
	/**
	 * Kept so that a newer ad or a manual close can remove the pending automatic hide.
	 */
	private Runnable hideAdsWizzDelayedAction;
	/**
	 * Kept in a field rather than a local because the background task reads it when doInBackground
	 * runs, not when the task is created.
	 */
	private String adswizzAfrUrl = "";
	/**
	 * The last ad passed to RadioactiveService__onAdsWizzAdAvailable; toggleShowAdswizz loads its
	 * raw HTML when showing.
	 */
	private AdswizzParserResult adswizzInfo;
	
	public AdswizzViewController(final RadioactiveActivity mainActivity, final View _controllerView, final IRadioactiveViewListener _listener) {
		super(mainActivity, _controllerView, _listener, false);
		webview_adswizz = (WebView)findViewById(R.id.adswizz_webview);
		webview_adswizz.clearCache(true);
		webview_adswizz.clearHistory();
		webview_adswizz.getSettings().setJavaScriptEnabled(true);
		webview_adswizz.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview_adswizz.setWebViewClient(new AdswizzViewWebClient(mainActivity));
		
		img_frameBg = (ImageView)findViewById(R.id.adswizz__img_bg);
		lbl_caption =   (TextView)findViewById(R.id.adswizz__lbl_text);
		btn_close =  (ImageButton)findViewById(R.id.adswizz__btn_close);
		lbl_close = (TextView)findViewById(R.id.adswizz__lbl_close);
		
		setOnClickListener(btn_close, lbl_close);
		
		// Animations and theme drawables are set up after the constructor returns, on the
		// activity's handler.
		mainActivity.mHandler.post(new Runnable(){
			public void run(){
				initAnimations();
			}
		});
		// Registration is what makes the service deliver the metadata and ad callbacks below.
		mainActivity.service.registerListener(this);
	}
	
	//##########################################################################
	//region:    SERVICE EVENTS
	//##########################################################################
	@Override
	public void Audio__onMetaUpdated(MusicMeta newMeta) {
		// Without a saved station or a full artist and title, the method returns early and the ad
		// currently shown stays up.
		MusicStation curStation = RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs();
		if (newMeta==null || curStation==null || StringUtils.IsNullOrEmpty(newMeta.artist) || StringUtils.IsNullOrEmpty(newMeta.title))
			return;
		if (isAdswizzShown)
			hideAdswizz();
		
		// The old ad is hidden first, so a slow fetch never leaves the previous song's ad on
		// screen.
		processSongCompanionAds(newMeta, curStation);
	}
	
	/**
	 * bAutoUpdateCommonUI is false, so the song callback above comes from here.
	 */
	@Override
	public void RadioactiveService__onMusicMetaUpdate(MusicMeta musicMeta) {
		// The base class handles the shared metadata update first; the song-specific ad logic then
		// runs on the same metadata.
		super.RadioactiveService__onMusicMetaUpdate(musicMeta);
		Audio__onMetaUpdated(musicMeta);
	}
	
	//##########################################################################
	//region:    INTERACTING WITH THEME MANAGER
	//##########################################################################
	public void initAnimations(){
		this.showAdswizz =  AnimationUtils.loadAnimation(mainActivity, R.anim.adswizz_slidedown);
		hideAdswizz =  AnimationUtils.loadAnimation(mainActivity, R.anim.adswizz_slideup);
		
		ThemesManager themesManager = mainActivity.themesManager;
		img_frameBg.setImageDrawable(themesManager.getImageDrawable("adswizz__img_bg"));
		btn_close.setImageDrawable	(themesManager.getButtonDrawable("popup__adswizz_btn_close"));
		themesManager.themeTextLabel(lbl_close, "adswizz_lbl_close");
	}
	
	
	//##########################################################################
	//region:    USING ADSWIZZ
	//##########################################################################
	private void  processSongCompanionAds(MusicMeta song, MusicStation curStation){
		//Cancel if there are no tags
		if (song==null || StringUtils.IsNullOrEmpty(song.artist) || StringUtils. IsNullOrEmpty(song.title))
			return;

		//fetching html - async task
		adswizzAfrUrl = "https://radioactive.adswizz.com/www/delivery/afr.php?zoneid=";
		
		// When the station has no saved Adswizz settings, nothing is requested and no ad appears
		// for this song.
		Adswizz adswizzInfo = mainActivity.getAdswizzInfoFromPrefs(curStation.id);
		if (adswizzInfo!=null) {
			adswizzAfrUrl += adswizzInfo.getSongCompanionZoneId();
			adswizzAfrUrl += "&cb="+String.valueOf(System.currentTimeMillis());
			// The tag pairs, each with its leading '&', go through URLEncode, so they all travel
			// inside the single tagsArray parameter instead of becoming separate query parameters.
			adswizzAfrUrl += "&tagsArray="+StringUtils.URLEncode("stationid="+curStation.id);
			adswizzAfrUrl += StringUtils.URLEncode("&artist="+song.artist);
			adswizzAfrUrl += StringUtils.URLEncode("&track="+song.title);
			//If we have user info, add it in as well
			FacebookUser fbUser = RadioactivePrefs.shared().getFacebookUser();
			if (fbUser!=null) {
				adswizzAfrUrl += StringUtils.URLEncode("&gender="+fbUser.gender);
				if (!StringUtils.IsNullOrEmpty(fbUser.birthdate)) {
					
					try {
						// The birth date is converted from month/day/year to ISO order, e.g.
						// "03/07/1990" becomes "1990-03-07". If parsing fails, dob_iso is left out
						// and the request is still sent.
						SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
						Date date = formatter.parse(fbUser.birthdate);
						
						SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
						String newBDFormat = formatter2.format(date);
						
						adswizzAfrUrl +=  StringUtils.URLEncode("&dob_iso="+newBDFormat);
			        } catch (ParseException e) {
			            e.printStackTrace();
			        }
					
				}
			}
			
			 // The GET runs on a background thread; onPostExecute runs on the main thread, so it
			 // may touch the views.
			 new AsyncTask<Void, Integer, sg.vallavio.utils.HttpResponse>() {
				    @Override
				    protected sg.vallavio.utils.HttpResponse doInBackground(Void... params) {
				    	 return HttpUtils.GET(adswizzAfrUrl, false);
				    }

				    @Override
				    protected void onPostExecute(sg.vallavio.utils.HttpResponse response) {
				        super.onPostExecute(response);
				        
				        if (response != null) {
			            	AdswizzParserResult adswizzResult = new AdswizzParserResult();

			  				// A null response, or one the processor reports as an empty image,
			  				// shows nothing.
			  				if (!AdswizzProcessor.adswizzHasEmptyImage((response.contentToString()))){
			  					adswizzResult.setRawAfrHtmlResponse(response.contentToString());
			  					// Here adswizzInfo is the local station settings from above, not
			  					// the field, so the display time comes from the station's
			  					// configuration.
			  					adswizzResult.setDurationMillis(adswizzInfo.getSongCompanionDuration());
			  					RadioactiveService__onAdsWizzAdAvailable(adswizzResult);
		  				}
			            }
				    }
			  }.execute(null, null, null);
		}		
	}
	@Override
	public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzInfo) {
		super.RadioactiveService__onAdsWizzAdAvailable(adswizzInfo);
		if(adswizzInfo!=null){
			this.adswizzInfo = adswizzInfo;
			final long adsDuration =  adswizzInfo.getDurationMillis();
			final String text =  adswizzInfo.getAdsText();
			
			// Stops an earlier timer from closing the ad that is about to be shown.
			cancelDelayedHideAdswizz();
			
			// A visible ad first slides up, and the new one slides in 1000 ms later. The text and
			// duration are captured as finals for that delayed runnable.
			if (isAdswizzShown) {
				hideAdswizz();
				mainActivity.mHandler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						showAdswizz();
						setAdswizzElementVisibility(text);
						hideAdswizzAfterDelay(adsDuration);							
					}
				}, 1000);
			}
			else {
				showAdswizz();
				setAdswizzElementVisibility(text);
				hideAdswizzAfterDelay(adsDuration);
				
			}
		}
	}
	
	private void toggleShowAdswizz(boolean toShow) {
		final View adswizz_view = controllerView;
		// The guards make a show while already shown, or a hide while already hidden, start no
		// animation.
		if (toShow && !isAdswizzShown) {
			adswizz_view.setVisibility(View.VISIBLE);
            adswizz_view.bringToFront();
			adswizz_view.startAnimation(showAdswizz);
			// The HTML is loaded as inline data after the slide-down starts.
			webview_adswizz.loadData(adswizzInfo.getRawAfrHtmlResponse(), "text/html", "UTF-8");	
		}
		else if (!toShow && isAdswizzShown) {
			// The view becomes GONE only when the slide-up finishes, so the hide animation stays
			// visible.
			hideAdswizz.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					adswizz_view.setVisibility(View.GONE);
				}
			});
			adswizz_view.startAnimation(hideAdswizz);
		}
		// The flag is set even when neither branch ran.
		isAdswizzShown = toShow;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v==btn_close || v==lbl_close)
			 if (isAdswizzShown) hideAdswizz();
	}
	
	/**
	 * A null or empty caption collapses the label instead of showing a blank line.
	 */
	private void setAdswizzElementVisibility(String text) {
		if (!StringUtils.IsNullOrEmpty(text)) {
			lbl_caption.setVisibility(View.VISIBLE);
			lbl_caption.setText(text);
		}
		else {
			lbl_caption.setVisibility(View.GONE);
		}
	}
	
	private void cancelDelayedHideAdswizz() {
		if (hideAdsWizzDelayedAction!=null) {
			mainActivity.mHandler.removeCallbacks(hideAdsWizzDelayedAction);
			 hideAdsWizzDelayedAction = null;
		}
	}
	/**
	 * Hiding also drops any scheduled hide, so a manual close leaves no stale timer behind.
	 */
	private void hideAdswizz() {
		toggleShowAdswizz(false);
		cancelDelayedHideAdswizz();
	}	

	/**
	 * Any earlier timer is replaced. For example, a duration of 15000 hides the ad 15 s later
	 * unless a newer ad or a close cancels it first.
	 */
	private void hideAdswizzAfterDelay(long millis) {
		cancelDelayedHideAdswizz();
		hideAdsWizzDelayedAction = new Runnable() {
			public void run() {
				hideAdswizz();
			}
		};
		mainActivity.mHandler.postDelayed(hideAdsWizzDelayedAction, millis);
	}

	private void showAdswizz() {
		toggleShowAdswizz(true);
	}
}
