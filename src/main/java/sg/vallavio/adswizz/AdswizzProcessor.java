/*
 * Turns stream metadata into ad fetches. enableParsing stores a base URL and four zone ids in
 * static state, and parseIcyMeta then pulls the context, duration and insertion type out of the
 * metadata. It starts two chained background GETs, one for an image ad and one for a text ad,
 * using the zones for that insertion type. When the image response is more than the empty
 * placeholder, the filled result is passed to the audio event manager with the listener code.
 * processHttpResult separately extracts image, click-through and impression URLs from an ad
 * response's markup.
 */
package sg.vallavio.adswizz;

import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import sg.vallavio.adswizz.AdswizzParserResult.AdsWizzInsertionType;
import sg.vallavio.adswizz.AdswizzParserResult.adsWizzAdType;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.HttpUtils.ResultListener;
import sg.vallavio.utils.StringUtils;

public class AdswizzProcessor {
    
    public static final String METADATA_KEY = "metadata="; // "=' marks the start of all data; ' marks the end of  data
    public static final String CONTEXT_KEY  = "adswizzContext=";
    public static final String INSERTION_TYPE_KEY  = "insertionType";
    public static final String DURATION_MILLISECONDS_KEY  = "durationMilliseconds";
    /**
     * Metadata without this marker is treated as no ad and ignored.
     */
    public static final String IS_ADSWIZZ_KEY = "adw_ad";
    
    
    /**
     * Values are read from just after this '=' and the quote is stripped afterwards.
     */
    public final static String SEPARATOR  = "='";
    
    /**
     * Set only by enableParsing; until then parseIcyMeta rejects every metadata string and all
     * zone ids stay -1.
     */
    private static boolean enabled;
    private static String afrBaseUrl = null;
    private static int prerollZoneIdForImage = -1;
    private static int  prerollZoneIdForText = -1;
    private static int  midrollZoneIdForImage = -1;
    private static int  midrollZoneIdForText = -1;
    
    private AdswizzProcessor() {
    	// not to be instantiated as only static methods
    }
    
    /**
     * Must run before parseIcyMeta; stores the base URL and the zone ids that prepareUrl and
     * prepareUrlForText append.
     */
    public static void enableParsing(String baseUrl, int preRollZoneIdForImage, int midRollZoneIdForImage, int preRollZoneIdForText, int midRollZoneIdForText ) {
    	afrBaseUrl = baseUrl;
    	prerollZoneIdForImage = preRollZoneIdForImage;
    	midrollZoneIdForImage = midRollZoneIdForImage;
    	prerollZoneIdForText =  preRollZoneIdForText;
    	midrollZoneIdForText = midRollZoneIdForText;
    	enabled = true;
    }
    /**
     * Returns true as soon as an ad block is recognized and its requests are started, before any
     * response arrives. Returns false when parsing is disabled, the marker or context key is
     * missing, or no valid insertion type is found; meta must be non-null.
     */
    public static boolean parseIcyMeta(String meta, final long listenerInstanceCode, final Handler mHandler) {
        
    	boolean isAdswizz = false;
        if(!enabled) {
        	Log.e("Adswizz", "ADSWIZZ NOT ENABLED");
            return isAdswizz;
        } else {
            isAdswizz = meta.contains(IS_ADSWIZZ_KEY);
            if(!isAdswizz) {return isAdswizz; }
            
            if(meta.contains("adswizzContext")) {
                //everything fine
            } else {
                Log.e("Adswizz", "No AdswizzContext");
                return false;
            }
        }
        String adswizzContext = null;                
        int durationMillis = -1;
        AdsWizzInsertionType insertionType = null;
        // Fields are split on ';' and each field is tested against every key, so one field can set
        // several values and a later match overwrites an earlier one.
        String[] metaInfo = meta.split(";");
        for (String string : metaInfo)
        {
        	//adswizz midroll does not have ("metadata=") string in its icy-meta..so we have to check separately , if the string belongs to midroll or Preroll/GlobalPlayer prerolls.
        	
        	if (string.contains(METADATA_KEY))
        	{
	            if(string.contains(CONTEXT_KEY)) {
	                 // Quotes are removed first, then everything after the last context key is
	                 // taken: metadata='adswizzContext=abc' gives abc.
	                 String temp = string.replace("\'", "");
	                 int start = temp.lastIndexOf(CONTEXT_KEY)+CONTEXT_KEY.length();
	                 int end   = temp.length();
	                 adswizzContext = temp.substring(start, end);
	            }
	            else
	            {
		            // Without the context key, the text after the first '=' left once metadata=,
		            // quotes and comment= are stripped becomes the context: metadata='x=abc' gives
		            // abc.
		            String temp = string.replace(METADATA_KEY, "").trim().replace("\'", "").replace("\"", "").replace("comment=", "");
		            adswizzContext =  temp.substring(temp.indexOf("=")+1,temp.length());
	            }
        	}
            if(string.contains(DURATION_MILLISECONDS_KEY)) {
	            
	                // Reads from one past the separator's '=' and then drops the quote, so
	                // durationMilliseconds='15000' gives 15000. Without the separator indexOf is
	                // -1, the whole field is read, parsing fails and the duration stays -1.
	                String value = string.substring(string.indexOf(SEPARATOR)+1, string.length()).replace("\'", "");
	                try {
	                	durationMillis = Integer.parseInt(value);
	                } catch(NumberFormatException e) {
	                	//not much to do really
	                }
            }
            if(string.contains(INSERTION_TYPE_KEY)) {
	            
	            String value = string.substring(string.indexOf(SEPARATOR)+1, string.length()).replace("\'", "");
	            try {
	                // valueOf needs an exact constant name such as preroll or midroll; any other
	                // text leaves the type unchanged.
	                insertionType = AdsWizzInsertionType.valueOf(value);
	            } catch(IllegalArgumentException | NullPointerException e) {
	                //not much to do really
	            }
            }
        }
        // The insertion type picks the zone of both requests; without one no ad can be fetched.
        if(insertionType == null) {
            Log.e("Adswizz", "No insertionType");
            return false;
        }
        
        // Both request callbacks share this result and fill in the text and HTML later.
        final AdswizzParserResult result = new AdswizzParserResult();
        // If a setter throws, the setters after it are skipped, but the requests below are still
        // made.
        try {
			result.setAdswizzContext(adswizzContext);
			result.setDurationMillis(durationMillis);
			result.setInsertionType(insertionType);
			result.setAdType(adsWizzAdType.image);
			result.setAdsFullUrl(prepareUrl(insertionType, result.getAdswizzContext()));
		} catch (AdswizzParserException e) {
			e.printStackTrace();
		}
        
        //Adh Request to fetch Banner/rich-media ads
        HttpUtils.GETInBackground(prepareUrl(insertionType, result.getAdswizzContext()), false, new ResultListener() {
			
			@Override
			public void onResult(HttpResponse httpResult) {
				
				if(httpResult.status == HttpURLConnection.HTTP_OK) {
					//fetch only Image Ads
					final String imageResponse = httpResult.contentToString();

					//ADH Request to fetch text-ads
					HttpUtils.GETInBackground(prepareUrlForText(result.getInsertionType(), result.getAdswizzContext()), false, new ResultListener() {
						
						@Override
						public void onResult(HttpResponse textResult) {
							
							if(textResult.status == HttpURLConnection.HTTP_OK) {
								String textResponse = textResult.contentToString();
								if (!StringUtils.IsNullOrEmpty(textResponse)) {
									Document doc = Jsoup.parse(textResponse);
									if (doc != null) {
										String htmlBody = doc.body().toString().trim();

										// The text ad is whatever comes before the first div in
										// the body. With "<body> Buy now <div>…</div></body>",
										// newString is "<body> Buy now ", and removing "<body>"
										// leaves "Buy now".
										if (htmlBody.contains("<div")) {
											String endpartToRemove = htmlBody.substring(htmlBody.indexOf("<div"),
													htmlBody.length());
											String newString = htmlBody.replace(endpartToRemove, "");
											if (newString.contains(">")) {
												// newString is a prefix of htmlBody, so the first
												// '>' sits at the same index in both.
												String frontPartToRemove = newString.substring(0, htmlBody.indexOf(">") + 1);
												String adsText = newString.replace(frontPartToRemove, "");
												if (!StringUtils.IsNullOrEmpty(adsText)) {

													result.setAdsText(adsText.trim());
												}
											}
										}
									}
								}
							}
							//set Rich-Media or Banner ads if they are available.
							if(!adswizzHasEmptyImage(imageResponse)){
								result.setRawAfrHtmlResponse(imageResponse);
								AudioCoreEventsManager.updateAdsWizzAd(listenerInstanceCode, result);

							}
						}
					}, mHandler);
				}
			}
		}, mHandler);
        
        isAdswizz = true;
        return isAdswizz;
    }

    /**
     * Returns true for a null, empty or unparsable response and for a body holding only the
     * placeholder div; any other body content counts as an ad.
     */
    public static boolean adswizzHasEmptyImage(String afrResponse){

    	boolean adswizzHasEmptyImage = true;

    	// It is compared after every space is removed, which is why "div" and "id" run together.
    	final String EMPTY_ADS_INDICATION_STRING = "<divid=\"awz_append\"></div>";

    	if(!StringUtils.IsNullOrEmpty(afrResponse)){
    		Document doc = Jsoup.parse(afrResponse);
    		if(doc != null){
    			Element bodyElement = doc.body();
    			if(bodyElement != null){
    				String bodyElementString = bodyElement.toString();
    				if(bodyElementString != null && bodyElementString.startsWith("<body")){ // sanity check

    					// Index just past the end of the opening body tag, whatever attributes
    					// that tag carries.
    					int indexOfEndTag = bodyElementString.indexOf(">") + 1; 

    					String subStringBody = bodyElementString.substring(0, indexOfEndTag);
    					if(subStringBody != null){

        					// Example: "<body>\n <div id=\"awz_append\"></div>\n</body>" reduces
        					// exactly to the indicator, so the result stays true.
        					String bodyElementsToCompare =  bodyElementString
    								.replace(subStringBody, "") // replace with "" substring i.e up to <body...>
    								.replace("</body>", "") // replace with "" </body>
    								.trim().
    								replace(" ", "").
    								replace("\n", "");

    						if(!(bodyElementsToCompare.equalsIgnoreCase(EMPTY_ADS_INDICATION_STRING))){
    							adswizzHasEmptyImage = false; // there is some image or iframe, VAST or something else
    						}
    					}
    				}
				}
			}
		}
		return adswizzHasEmptyImage;
    }
    
    /**
     * Splits the response on single spaces. Flash responses take the image URL from the data
     * attribute and others from src, while src URLs containing .php are fired as impression
     * requests. When an attribute repeats, the last one wins.
     */
    public static void processHttpResult(String response, AdswizzParserResult result, Handler mHandler) throws AdswizzParserException {
        
    	String imgUrl = null;
    	String clickthru = null;
        String keywordData  ="data=";
    	String keywordSrc  ="src=";
    	
        if(response.contains("application/x-shockwave-flash")) {
            
            //search for the "data" attribute of the flash object, which holds the flash url;
            //the "href" attribute of the companion banner link holds the actual clickthrough
            
            //split response in whitespace delimited arrays
            String[] info = response.split(" ");
            //assume the array can have all three urls ("src","href","data")
            for(String k : info) {
                
                // Only double quotes are removed in this branch, so data="x.swf" yields x.swf.
                String temp = k.replace("\"", "");
                //data element is for flash
                if(temp.startsWith(keywordData)) {
                    imgUrl = temp.replace(keywordData, "");
                } else if (temp.startsWith("href=")) {
                    //href element is for the click through url
                    clickthru = temp.replace("href=", "");
                }
            }
            
            result.setAdType(adsWizzAdType.flash);
            
        } else {
            //split response in whitespace delimited arrays
            String[] info = response.split(" ");
            //assume the array can have all three urls ("src","href", "data="impression-url")
            for(String k : info) {
                
                // Only single quotes are removed in this branch, so src='a.gif' yields a.gif.
                String temp = k.replace("\'", "");
                //source element is for image, can be / incl gif
                if(temp.startsWith(keywordSrc) && !temp.contains(".php"))
                	imgUrl = temp.replace(keywordSrc, "");
                else if (temp.startsWith("href="))
                    clickthru = temp.replace("href=", "");
                else if(temp.startsWith(keywordSrc)&& temp.contains(".php")){
                	String impressionUrl = temp.replace(keywordSrc, "");
                	// The impression request is fire-and-forget, and its response is logged only
                	// when null.
                	HttpUtils.GETInBackground(impressionUrl, false, new ResultListener() {
						
						@Override
						public void onResult(HttpResponse result) {
							if(result == null){
								Log.e("Adswizz", "Impression Url returns null");
							}
						}
					}, mHandler);
                }
                
            }
            
            result.setAdType(adsWizzAdType.image);     
            
        }
        
        // imgUrl stays null when no matching attribute was found, and the click-through is decoded
        // and set only if one was present.
        result.setImageUrl(imgUrl);
        if(!StringUtils.IsNullOrEmpty(clickthru)) {
            result.setClickThroughUrl(StringUtils.URLDecode(clickthru));
        }
        
    }

    /**
     * insertionType must be non-null, because a switch on null throws. Example: midroll with zone
     * 12 and context abc gives afrBaseUrl followed by "12&context=abc", and an unmatched type adds
     * no zone id.
     */
    public static String prepareUrl(AdsWizzInsertionType insertionType, String adswizzContext) {
    	
    	String paramZoneIdForImage = null;
    	    	    	
    	switch (insertionType) {
		case preroll:
			paramZoneIdForImage = String.valueOf(prerollZoneIdForImage);
			break;
		case midroll:
			paramZoneIdForImage = String.valueOf(midrollZoneIdForImage);
			break;
		default:
			break;
		}
    	// A zone id that enableParsing never set is appended as -1.
    	final String afrUrlForImage  = afrBaseUrl + StringUtils.EmptyIfNull(paramZoneIdForImage) + "&context=" + StringUtils.EmptyIfNull(adswizzContext);
    	
    	return afrUrlForImage;
    }

    /**
     * Built like prepareUrl but with the text zone ids, so both requests share the base URL and
     * context and differ only in zone id.
     */
    public static String prepareUrlForText(AdsWizzInsertionType insertionType, String adswizzContext) {

    	String paramZoneIdForText = null;

    	switch (insertionType) {
		case preroll:
			paramZoneIdForText = String.valueOf(prerollZoneIdForText);
			break;
		case midroll:
			paramZoneIdForText = String.valueOf(midrollZoneIdForText);
			break;
		default:
			break;
		}
    	final String afrUrlForText  = afrBaseUrl + StringUtils.EmptyIfNull(paramZoneIdForText) + "&context=" + StringUtils.EmptyIfNull(adswizzContext);

    	return afrUrlForText;
    }

}
