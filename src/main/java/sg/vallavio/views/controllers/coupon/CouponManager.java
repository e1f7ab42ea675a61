package sg.vallavio.views.controllers.coupon;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;

public class CouponManager implements Coupon.ICouponListener {
    public static final String API_VERSION = "1.0.0";
    protected String appName;
    protected String clientName;
    protected String curSessionId;
    protected String url;
    protected String supportUrl = null;
    protected HashMap<Integer, Coupon[]> allCoupons = new HashMap<Integer, Coupon[]>();
    protected boolean[] availableTypes;
    protected static Handler mHandler;//all callbacks will be marshalled to UI

    protected HashSet<String> viewedCoupons = new HashSet<String>();

    public boolean showRegister = true;

    /*
     * Coupon manager maintains a list of listeners when couponUpdated is invoked from coupon object.
     */
    protected final Map<ICouponsListener, Boolean> listeners = Collections
            .synchronizedMap(new WeakHashMap<ICouponsListener, Boolean>());

    protected Set<ICouponsListener> aux__copyListeners() {
        // copying iterates the map, which must be done holding its lock
        synchronized (listeners) {
            return new WeakHashMap<ICouponsListener, Boolean>(listeners).keySet();
        }
    }

    public CouponManager(String _url, String _appName, String _clientName, String _supportUrl,
            boolean[] availableTypes) {
        this.url = _url;
        this.appName = _appName;
        this.clientName = _clientName;
        this.supportUrl = _supportUrl;
        this.availableTypes = availableTypes;
        mHandler = new Handler(RadioactiveApp.shared.getMainLooper());
        __loadCouponsViewed();
    }

    /*
     * Sync with another coupon manager. This is to handle coupon manager updates meant to be handled by pre-coupon
     * management user interface, e.g. change of appname, client name etc
     */
    public void syncCouponManager(CouponManager syncMgr) {
        if (syncMgr != null) {
            url = syncMgr.getApiUrl();
            supportUrl = syncMgr.getSupportUrl();
            availableTypes = syncMgr.getAvailableTypes();

            boolean isOtherAppOrClient = !this.clientName.equals(syncMgr.getClientName())
                    || !this.appName.equals(syncMgr.getAppName());

            this.clientName = syncMgr.getClientName();
            this.appName = syncMgr.getAppName();

            if (isOtherAppOrClient) {
                /*
                 * Refresh the current cache as the cache may conflict because user has changed to another app/client
                 */
                updateAllCoupons();
            }

        }
    }

    public Coupon[] getCoupons(int type) {

        /*
         * Note this assumes always that the listener calling this method is not UI related and expects sync calls
         */
        if (allCoupons.get(type) == null) {
            updateCoupons(type);
        }
        return allCoupons.get(type);
    }

    public static CouponManager createCouponManagerFromJSON(JSONObject jsonData) {
        if (jsonData == null)
            return null;
        JSONObject couponJSON = jsonData.optJSONObject("coupons");
        if (couponJSON == null)
            return null;
        JSONArray arr = couponJSON.optJSONArray("available_types");
        boolean[] availableTypes = null;
        if (arr != null) {
            // indexed directly by coupon type, so room is needed up to TYPE_SURVEY
            availableTypes = new boolean[Coupon.TYPE_SURVEY + 1];
            for (int i = 0; i < arr.length(); i++) {
                try {
                    int availableType = arr.getInt(i);
                    if (availableType >= 0 && availableType < availableTypes.length) {
                        availableTypes[availableType] = true;
                    }
                } catch (JSONException e) {
                    // ignore entries that are not numbers
                }
            }
        }
        try {
            return new CouponManager(couponJSON.getString("api-url"), couponJSON.getString("app"),
                    couponJSON.getString("client"), couponJSON.getString("support"), availableTypes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Synchronous update coupons
     */
    public void updateAllCoupons() {
        for (int ctype : allCoupons.keySet()) {
            updateCoupons(ctype);
        }
    }

    public Coupon[] updateCoupons(final int type) {
        // Note this assumes this method is called by a synchronous thread

        JSONObject jsonData = getCouponListData(type);
        if (jsonData != null) {
            allCoupons.put(type, Coupon.createAllCouponFromJSON(jsonData, this, this));
            // notifying uiListeners
            for (final ICouponsListener listener : aux__copyListeners()) {
                Boolean isUIUpdate = listeners.get(listener);
                if (isUIUpdate == null) {
                    continue; // deregistered since the copy was taken
                } else if (isUIUpdate) {
                    // allow UI listeners to run on UI
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.couponsUpdated(allCoupons.get(type), type);
                        }
                    });
                } else {
                    // don't care for non-UI listeners as these are run on sync threads
                    listener.couponsUpdated(allCoupons.get(type), type);
                }
            }
        }

        return allCoupons.get(type);
    }

    public JSONObject getCouponListData(int type) {
        String url = this.url + "/coupons/list.php?app=" + this.appName + "&client=" + this.clientName + "&deviceId="
                + RadioactiveApp.DEVICE_ID + "&deviceType=android&type=" + type;
        CouponResponse response = CouponResponse.getResponse(url);
        JSONObject data = null;
        if (response != null && response.errorCode == CouponResponse.CR_NO_ERROR) {
            data = response.getData();
            if (data != null) {
                curSessionId = data.optString("sess");
            }
            showRegister = response.getShowRegister();
        }
        return data;
    }

    public String getSessionId() {
        return curSessionId;
    }

    public void setSessionId(String _sessionId) {
        this.curSessionId = _sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getApiUrl() {
        return url;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public boolean[] getAvailableTypes() {
        return availableTypes;
    }

    public boolean checkAvailable(int type) {
        if (availableTypes == null || type < 0 || type >= availableTypes.length) {
            return false;
        }
        return availableTypes[type];
    }

    @Override
    public void couponUpdated(final Coupon coupon) {
        /* Note this is always a synchronous call from coupon object */

        /*
         * when coupon is updated, Coupon Manager will try to update its list of coupons to reflect change in the cached
         * list of coupons.
         */
        Coupon[] coupons = allCoupons.get(coupon.type);
        if (coupons != null) {
            for (int i = 0; i < coupons.length; i++) {
                if (coupons[i].id.equals(coupon.id)) {
                    coupons[i] = coupon;
                    break;
                }
            }
        }

        // Iterate
        for (final ICouponsListener listener : aux__copyListeners()) {
            Boolean isUIUpdate = listeners.get(listener);
            if (isUIUpdate == null) {
                continue; // deregistered since the copy was taken
            } else if (isUIUpdate) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.couponUpdated(coupon);
                    }
                });
            } else {
                listener.couponUpdated(coupon);
            }
        }
    }

    public interface ICouponsListener {
        public void couponUpdated(Coupon coupon);

        public void couponsUpdated(Coupon coupons[], int type);
    }

    /*
     * Register listener to the coupon manager so it may receive updates on coupon list and coupon status,
     */
    public void registerListener(ICouponsListener _listener) {
        registerListener(_listener, true);
    }

    public void registerListener(ICouponsListener _listener, boolean isUIUpdate) {
        listeners.put(_listener, isUIUpdate);
    }

    public void deRegisterListener(ICouponsListener _listener) {
        listeners.remove(_listener);
    }

    // Please keep this key unique from all others to ensure it's not overiden by any other PrefsStore
    public static final String kPrefsCouponsViewed = "coupons.viewed";

    public boolean isCouponViewed(String couponId) {
        return viewedCoupons.contains(couponId);
    }

    public void addCouponViewed(String couponId) {
        if (viewedCoupons.add(couponId)) {
            __saveCouponsViewed();
        }
    }

    private void __saveCouponsViewed() {
        RadioactivePrefs.storeObjectToPrefs(kPrefsCouponsViewed, viewedCoupons);
    }

    public Set<String> getCouponsViewed() {
        return viewedCoupons;
    }

    @SuppressWarnings("unchecked")
    private void __loadCouponsViewed() {
        viewedCoupons.clear();
        Object obj = RadioactivePrefs.loadObjectFromPrefs(kPrefsCouponsViewed);
        if (obj != null) {
            viewedCoupons.addAll(((Set<String>) obj));
        }
    }

    /*
     * Sync viewed coupons with list of current coupons
     */
    public void syncCouponViewed(Coupon _coupons[]) {
        HashSet<String> syncedViewedCoupon = new HashSet<String>();
        for (Coupon coupon : _coupons) {
            if (viewedCoupons.contains(coupon.id)) {
                syncedViewedCoupon.add(coupon.id);
            }
        }
        viewedCoupons = syncedViewedCoupon;
        __saveCouponsViewed();
    }
}
