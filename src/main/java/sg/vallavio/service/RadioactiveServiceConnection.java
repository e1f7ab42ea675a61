/*
 * Connects the UI to the radio playback service. It receives the service's callbacks, caches their
 * state in audioStatus, and replays them to weakly held listeners on the given handler's thread;
 * it also forwards commands and analytics calls to the service. The connection goes in order: the
 * constructor starts and binds the service, onServiceConnected keeps the proxy aside and posts
 * registerCallback, and the service's onInit then makes that proxy the active service. Until that
 * posted step runs, service is null. Commands then hit a NullPointerException, which each one
 * treats as a disconnection and reports to listeners.
 */
package sg.vallavio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.adswizz.AdswizzParserException;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.analytics.Analytics;
import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;

/**
 * Acts both as the callback stub the service calls into and as the ServiceConnection the system
 * reports binding events to.
 */
public final class RadioactiveServiceConnection extends IRadioactiveServiceCallback.Stub implements ServiceConnection {
    /**
     * Null until the runnable posted by onInit promotes serviceWaitingInit, and cleared again by
     * onServiceDisconnected; every command method dereferences it directly.
     */
    protected                   IRadioactiveService                                             service = null;
    /**
     * Holds the freshly bound proxy between onServiceConnected and onInit, so that commands are
     * not sent before the service has pushed its initial state.
     */
    protected                   IRadioactiveService                                serviceWaitingInit = null;
    /**
     * Weak keys let a listener that nothing else references drop out without being unregistered;
     * only the keys matter, and each value is true.
     */
    protected final             Map<Listener, Boolean>                                       listeners = Collections.synchronizedMap(new WeakHashMap<Listener, Boolean>());
    /**
     * Wall-clock milliseconds when registerCallback was attempted; aux__close turns it into a
     * registration duration, and 0 means it was never set.
     */
    protected                   long                                                   timeRegistered = 0;

    /**
     * Each callback writes this cache first and posts the listener notification afterwards, so
     * registerListener can replay the current state to a listener that joins late.
     */
    public final                RadioactiveAudioStatus audioStatus = new RadioactiveAudioStatus(null);
    public final                RadioactiveActivity                                    application;

    /**
     * Every listener and application notification is posted here, so listeners always run on this
     * handler's thread, not on the thread that delivered the callback.
     */
    protected final Handler     handler;
    private final Context       applicationContext;

    public RadioactiveServiceConnection(RadioactiveActivity _application, Handler _handler){
        super();
        application = _application;
        handler = _handler;
        applicationContext = RadioactiveApp.shared;
        // Starting the service before binding with flags 0 (no BIND_AUTO_CREATE) means the service
        // is created by the start call, while the bind only attaches to it.
        Intent intent = new Intent(applicationContext, RadioactiveService.class);
        applicationContext.startService(intent);
        applicationContext.bindService(intent, this, 0);
    }

    /**
     * Gives a snapshot to iterate over, so a listener that registers or unregisters during a
     * notification does not change the loop in progress.
     */
    protected Set<Listener> aux__copyListeners(){
        WeakHashMap<Listener, Boolean> copy = new WeakHashMap<Listener, Boolean>(listeners);
        return copy.keySet();
    }

    /**
     * The listener is stored at once, but its state replay is posted, so it arrives on the handler
     * thread after any notifications already queued.
     */
    public void registerListener(final Listener listener){
        listeners.put(listener, true);
        handler.post(new Runnable() {
            public void run(){
                MusicStation station = audioStatus.getCurrentStation();

                // When connected, one onServiceConnected call carries playing state, station and
                // meta; otherwise the same state is rebuilt from the meta update plus either
                // start-playback or station-changed.
                if(service!=null) listener.RadioactiveService__onServiceConnected(audioStatus.isPlaybackStarted(), station, audioStatus.getCurrentMeta());
                else{
                    listener.RadioactiveService__onMusicMetaUpdate(audioStatus.getCurrentMeta());

                    if(audioStatus.isPlaybackStarted())listener.RadioactiveService__onStartPlayback(station);
                    else listener.RadioactiveService__onStationChanged(station);
                }

                // Both branches end by replaying the status string and the buffer fill level, so a
                // new listener starts with a full picture.
                RadioactiveAudioStatus.StringStatus stringStatus = audioStatus.getStringStatus();
                listener.RadioactiveService__onMusicStatusUpdate(stringStatus.resId, stringStatus.paramCanBeNull);

                listener.RadioactiveService__onMusicBufferStatusUpdate(audioStatus.getCurrentBufferStatus());
            }
        });
    }

    /**
     * Removal is immediate, but a replay already posted by registerListener captured the listener
     * and still runs.
     */
    public void unregisterListener(Listener listener){
        listeners.remove(listener);
    }

    @Override
    public void onCriticalError(final String error) throws RemoteException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(application!=null) application.RadioactiveService__onCriticalError(RadioactiveService.CriticalError.valueOf(error));
            }
        });
    }

    @Override
    public void onInit(boolean bIsPlaying, byte[] currentMusicStation, byte[] currentMusicMeta) {
        audioStatus.setCurrentMeta((MusicMeta) MiscUtils.bytesToObject(currentMusicMeta));
        audioStatus.setCurrentStation((MusicStation) MiscUtils.bytesToObject(currentMusicStation));
        audioStatus.setPlaybackStarted(bIsPlaying);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The promotion runs on the handler thread, after the registerCallback posted
                // earlier on that same handler, and from then on commands reach the service.
                service = serviceWaitingInit;
                serviceWaitingInit = null;

                // These values are read when the runnable runs, not when onInit ran, so a newer
                // update cached in between is the one reported.
                boolean bIsPlaybackStarted = audioStatus.isPlaybackStarted();
                MusicStation station = audioStatus.getCurrentStation();
                MusicMeta meta = audioStatus.getCurrentMeta();

                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onServiceConnected(bIsPlaybackStarted, station, meta);
            }
        });
    }

    @Override
    public void onMusicBufferStatusUpdate(int percentFilled) {
        // The runnable reads the cached value back rather than capturing percentFilled; if several
        // updates queue up, each posted run reports the latest level.
        audioStatus.setBufferStatus(percentFilled);

        handler.post(new Runnable() {
            @Override
            public void run() {
                int bufferPercentFilled = audioStatus.getCurrentBufferStatus();
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onMusicBufferStatusUpdate(bufferPercentFilled);
            }
        });
    }

    @Override
    public void onMusicMetaUpdate(byte[] metadataBytes) {
        // A null decode result is cached and passed on to listeners as null meta.
        audioStatus.setCurrentMeta((MusicMeta) MiscUtils.bytesToObject(metadataBytes));

        handler.post(new Runnable() {
            @Override
            public void run() {
                MusicMeta meta = audioStatus.getCurrentMeta();
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onMusicMetaUpdate(meta);
            }
        });
    }

    @Override
    public void onMusicStatusUpdate(int statusStringResId, /* nullable */ String parameter) {
        // The parameter may be null; it is kept together with the resource id so that
        // registerListener can replay the same pair.
        audioStatus.setStringAudioStatus(statusStringResId, parameter);

        handler.post(new Runnable() {
            @Override
            public void run() {
                RadioactiveAudioStatus.StringStatus stringStatus = audioStatus.getStringStatus();
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onMusicStatusUpdate(stringStatus.resId, stringStatus.paramCanBeNull);
            }
        });


    }

    @Override
    public void onStationChanged(byte[] musicStation) {
        // Only the station changes here; the playing flag keeps whatever value it had.
        audioStatus.setCurrentStation((MusicStation) MiscUtils.bytesToObject(musicStation));

        handler.post(new Runnable() {
            @Override
            public void run() {
                MusicStation station = audioStatus.getCurrentStation();
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onStationChanged(station);
            }
        });
    }

    @Override
    public void onStartPlayback(byte[] musicStation) {
        // The station is cached and playing is set to true before the analytics report, so a
        // listener registering now already sees playback as started.
        audioStatus.setCurrentStation((MusicStation) MiscUtils.bytesToObject(musicStation));
        audioStatus.setPlaybackStarted(true);

        MusicStation station = audioStatus.getCurrentStation();

        // Analytics is reported at once on the calling thread and only for a decoded station,
        // while listeners are told even when the station is null.
        if(station!=null) Analytics.ReportStationPlaybackStart(station.id);

        handler.post(new Runnable() {
            @Override
            public void run() {
                MusicStation station = audioStatus.getCurrentStation();
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onStartPlayback(station);
            }
        });
    }

    @Override
    public void onStopPlayback() {
        // Both stop paths clear the playing flag and send the same analytics stop event; they
        // differ only in which listener method is called.
        audioStatus.setPlaybackStarted(false);
        Analytics.ReportStationPlaybackStop();

        handler.post(new Runnable() {
            @Override
            public void run() {
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onStopPlayback();
            }
        });
    }

    @Override
    public void onStopPlaybackTimerActivated(){
        audioStatus.setPlaybackStarted(false);
        Analytics.ReportStationPlaybackStop();

        handler.post(new Runnable() {
            @Override
            public void run() {
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onStopPlaybackTimerActivated();
            }
        });
    }

    @Override
    public void onAudioStreamStart(final boolean isCurrentInstance, byte[] musicStation) {
        // Unlike onStartPlayback, this station is not cached in audioStatus. If it fails to
        // decode, the event is dropped completely, with no analytics and no listener call.
        final MusicStation station = (MusicStation) MiscUtils.bytesToObject(musicStation);

        if(station!=null){
            Analytics.ReportStationAudioStreamStart(station.id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onAudioStreamStart(isCurrentInstance, station);
                }
            });
        }
    }

    @Override
    public void onAudioStreamStop(final boolean isCurrentInstance, byte[] musicStation, final int streamDurationSeconds) {
        // Same pattern as stream start; the duration in seconds goes both to analytics and to
        // listeners.
        final MusicStation station = (MusicStation) MiscUtils.bytesToObject(musicStation);

        if(station!=null){
            Analytics.ReportStationAudioStreamStop(station.id, streamDurationSeconds);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onAudioStreamStop(isCurrentInstance, station, streamDurationSeconds);
                }
            });
        }
    }

    @Override
    public void onAdsWizzAdUpdate(String serializedAdInfo) {
        // If the JSON is malformed or the ad parser rejects it, only a stack trace is printed and
        // no listener hears about the ad.
        try {
            JSONObject json = new JSONObject(serializedAdInfo);

            final AdswizzParserResult result = new AdswizzParserResult(json);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onAdsWizzAdAvailable(result);
                }
            });

        } catch (AdswizzParserException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFileDownloadOperationCompleted(final String fileUrl, final boolean bCompletedWithError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder _service) {
        // The proxy is kept aside and not yet made the service; registration is posted so that it,
        // and the later promotion in onInit, both run on the handler thread.
        serviceWaitingInit = IRadioactiveService.Stub.asInterface(_service);
        handler.post(new Runnable() {
            public void run(){
                try {
                    // The timestamp is set before the remote call, so it is set even when
                    // registration fails.
                    timeRegistered = System.currentTimeMillis();
                    serviceWaitingInit.registerCallback(RadioactiveServiceConnection.this);
                } catch (RemoteException e) {
                    Log.e(RadioactiveApp.LOG_TAG, "Cant register callback : " + StringUtils.EmptyIfNull(e.getMessage()));
                    // A failed registration is reported as a disconnection: service is cleared and
                    // every listener gets onServiceDisconnected.
                    onServiceDisconnected(null);
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared at once, so bIsServiceSupposinglyConnected turns false immediately while
        // listeners are told later on the handler thread.
        service = null;
        handler.post(new Runnable() {
            public void run(){
                for(Listener listener : aux__copyListeners()) listener.RadioactiveService__onServiceDisconnected();
            }
        });
    }

    //--------------------------//
    //-- CONNECTION ONLY CODE --//
    //--------------------------//
    public boolean bIsServiceSupposinglyConnected(){
        // True only after onInit's posted promotion has run and before the next disconnection.
        return service!=null;
    }

    public void close(){
        aux__close(false);
    }

    public void forceQuit(){
        aux__close(true);
    }

    /**
     * Shared by close and forceQuit; only forceQuit stops the service, and both unregister the
     * callback and unbind.
     */
    private void aux__close(boolean bStopService){
        if(service!=null){
            try{
                int timeCallbackRegistered = 0;
                // The difference is cast to int before dividing; for example, registered 10,500 ms
                // ago gives 10500/1000 = 10 seconds, and 0 is sent if never registered.
                if(timeRegistered!=0) timeCallbackRegistered = (int)(System.currentTimeMillis() - timeRegistered)/1000;
                service.unregisterCallback(this, timeCallbackRegistered);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if(bStopService){
            try{
                // An IllegalArgumentException from stopService is only printed, so unbinding below
                // still happens.
                applicationContext.stopService(new Intent(applicationContext, RadioactiveService.class));
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        // Unbinding happens even when service is null, for example when onInit never arrived.
        applicationContext.unbindService(this);
    }

    //----------//
    //-- AIDL --//
    //----------//
    public void doQuit(){
        try {
            service.doQuit();
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null station is ignored. The station travels as bytes from MiscUtils.objectToBytes, the
     * counterpart of the bytesToObject decoding used by the callbacks.
     */
    public void doChangeStation(MusicStation musicStation){
        if(musicStation!=null) {
            try {
                service.doChangeStation(MiscUtils.objectToBytes(musicStation));
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null guard and byte encoding as doChangeStation, but it asks the service to start
     * playing the station.
     */
    public void doStartPlaybackWithStation(MusicStation revertToStation){
        if(revertToStation!=null) {
            try {
                service.doStartPlaybackWithStation(MiscUtils.objectToBytes(revertToStation));
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void doStartPlayback(){
        try {
            service.doStartPlayback();
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void doStopPlayback(){
        try {
            service.doStopPlayback();
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The duration is passed unchanged in milliseconds; the service later reports expiry through
     * onStopPlaybackTimerActivated.
     */
    public void activateStopPlaybackTimer(long durationInMillis){
        try {
            service.activateStopPlaybackTimer(durationInMillis);
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void deactivateStopPlaybackTimer(){
        try {
            service.deactivateStopPlaybackTimer();
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure a completion with error is made up locally, so a listener waiting on this url
     * always gets a result. With no service it is followed by a disconnection event, posted in
     * that order.
     */
    public void doDownloadAndStoreToCache(String url, boolean bUseCache){
        if(url!=null){
            try {
                service.doDownloadAndStoreToCache(url, bUseCache);
            } catch(NullPointerException e){
                onFileDownloadOperationCompleted(url, true);
                onServiceDisconnected(null);
            } catch(RemoteException e) {
                onFileDownloadOperationCompleted(url, true);
            }
        }
    }

    public void doPingUrl(String url){
        if(url!=null) {
            try {
                // A RemoteException here is swallowed without any output.
                service.doPingUrl(url);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {

            }
        }
    }

    public void enableAdsWizzParsing(String adsWizzBaseUrl, int prerollZoneIdForImage, int midrollZoneIdForImage, int prerollZoneIdForText, int midrollZoneIdForText){
        try {
            // The zone ids are passed as given; a RemoteException is swallowed silently.
            service.enableAdsWizzParsing(adsWizzBaseUrl, prerollZoneIdForImage, midrollZoneIdForImage, prerollZoneIdForText, midrollZoneIdForText);
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {

        }
    }

    public void Analytics__ReportViewOpened(String viewId){
        if(viewId!=null){
            try {
                // The local report runs first, so it is recorded even when the service is absent
                // and the remote call throws.
                Analytics.ReportViewOpened(viewId);
                service.Analytics__ReportViewOpened(viewId);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Analytics__ReportViewOpenedWithMeta(String viewId, String stationId, String artistName, String songTitle){
        if(viewId!=null){
            try {
                // Only viewId is required; station, artist and title may be null and are forwarded
                // to both reports as they are.
                Analytics.ReportViewOpenedWithMeta(viewId, stationId, artistName, songTitle);
                service.Analytics__ReportViewOpenedWithMeta(viewId, stationId, artistName, songTitle);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Analytics__ReportShareMeta(String method, String stationId, String artistName, String songTitle){
        if(method!=null){
            try {
                // The share method is the only required argument; the meta fields are forwarded as
                // given.
                Analytics.ReportShareMeta(method, stationId, artistName, songTitle);
                service.Analytics__ReportShareMeta(method, stationId, artistName, songTitle);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Analytics__ReportStationContact(String stationId, String method){
        // Both the station id and the method must be non-null, otherwise nothing is reported
        // locally or remotely.
        if(method!=null && stationId!=null){
            try {
                Analytics.ReportStationContact(stationId, method);
                service.Analytics__ReportStationContact(stationId, method);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Analytics__ReportAdDisplayed(String adId){
        if(adId!=null){
            try {
                // Like the other analytics calls, the local report happens before the remote one.
                Analytics.ReportAdDisplayed(adId);
                service.Analytics__ReportAdDisplayed(adId);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Session__setValue(String key, /* nullable */ String value){
        if(key!=null){
            try {
                // A null value is forwarded as given; the order of the two catch clauses makes no
                // difference to the result.
                service.Session__setValue(key, value);
            }catch(RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                onServiceDisconnected(null);
            }
        }
    }

    public String Session__getValue(String key){
        String result = null;
        if(key!=null){
            try {
                // A null result is returned for a null key, a missing service or a remote failure,
                // which callers cannot tell apart from a stored null.
                result = service.Session__getValue(key);
            } catch(NullPointerException e){
                onServiceDisconnected(null);
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String Session__reset(){
        try {
            // Always returns null, whether or not the reset reached the service.
            service.Session__reset();
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DataUsage DataCounter__getDataUsage(String interfaceName){
        DataUsage dataUsage = null;
        try {
            // interfaceName is passed without a null check; null is returned when the service is
            // absent or the call fails.
            dataUsage = service.DataCounter__getDataUsage(interfaceName);
        } catch(NullPointerException e){
            onServiceDisconnected(null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        return dataUsage;
    }

    //----------------//
    //-- INNER CLASSES --//
    //--------------------//
    public interface Listener {
        /**
         * Called after onInit and on registration while connected, on the handler thread like
         * every method here; station and meta may be null.
         */
        public void RadioactiveService__onServiceConnected(boolean bIsPlaying, MusicStation currentMusicStation, MusicMeta currentMusicMeta);
        /**
         * Can fire more than once, because every command that finds no service reports a
         * disconnection again.
         */
        public void RadioactiveService__onServiceDisconnected();

        public void RadioactiveService__onMusicBufferStatusUpdate(int percentFilled);
        /**
         * param is the nullable argument stored with the status resource id.
         */
        public void RadioactiveService__onMusicStatusUpdate(int statusStringResId, String param);
        public void RadioactiveService__onMusicMetaUpdate(MusicMeta currentMusicMeta);

        public void RadioactiveService__onStationChanged(MusicStation station);
        /**
         * The station may be null if it failed to decode.
         */
        public void RadioactiveService__onStartPlayback(MusicStation currentStation);
        public void RadioactiveService__onStopPlayback();

        public void RadioactiveService__onStopPlaybackTimerActivated();

        /**
         * The station is never null here, because undecodable stations are dropped before this
         * call.
         */
        public void RadioactiveService__onAudioStreamStart(boolean isCurrentInstance, MusicStation instance);
        public void RadioactiveService__onAudioStreamStop(boolean isCurrentInstance, MusicStation instance, int streamDurationSeconds);

        public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError);

        /**
         * Only called for ads that parsed without error.
         */
        public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzAd);
    }
}
