/*
 * Turns URLs and contact details into Android intents and starts the matching activity from the
 * given Context. launchSpecialActivityFromUrl picks a handler by prefix and passes on to the dial,
 * SMS, email or view launchers, each of which returns false instead of throwing when no activity
 * handles the intent. The dial, call and SMS launchers also return false without trying when
 * RadioactiveApp.hasPhone is false. The email overloads funnel into the String-array version,
 * which builds the ACTION_SEND intent.
 */
package sg.vallavio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;

public final class IntentSupport {	
	public static boolean launchSpecialActivityFromUrl(String url, Context c)
	{
		// The tel: and sms: prefixes are stripped and trimmed, so "tel: 555 1234" gives "555
		// 1234"; mailto is matched without its colon and passed whole.
		if (url.startsWith("tel:"))
			return launchDialActivity(url.substring("tel:".length()).trim(), c);		
		else if (url.startsWith("sms:"))
			return launchSMSActivity(url.substring("sms:".length()).trim(), c);
		else if (url.startsWith("mailto"))
			return launchEmailActivity(url, c);
		else if (url.contains("youtube.com"))
			return launchActivityFromUrl(url, c);
		
		// Also false for every other URL, so false does not tell an unhandled URL apart from a
		// failed launch.
		return false;
	}
	
	public static boolean launchActivityFromUrl(String url, Context c) {
		boolean res = true;
		
		try	{
			 // The URL goes through prepareUrl before parsing, as in HttpUtils.
			 c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RadioactiveApp.shared.prepareUrl(url))));
		}
		catch(ActivityNotFoundException e) {
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			
			res = false;
		}
		
		return res;
	}

	public static boolean launchDialActivity(String phoneNumber, Context c) {
		if (RadioactiveApp.hasPhone) {
			try	{				
				 // Uri.encode escapes the number, so "555 1234" becomes "tel:555%201234";
				 // ACTION_DIAL only opens the dialer with it.
				 c.startActivity(new Intent(Intent.ACTION_DIAL, 
						 Uri.parse(String.format("tel:%s",Uri.encode(phoneNumber)))));
				return true;
			}
			catch(ActivityNotFoundException e) 
			{
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		
		return false;
	}

	public static boolean launchCallActivity(String phoneNumber, Context c) {
		if (RadioactiveApp.hasPhone) {
			try	{				
				 // ACTION_CALL places the call directly rather than showing the dialer.
				 c.startActivity(new Intent(Intent.ACTION_CALL, 
						 Uri.parse(String.format("tel:%s",Uri.encode(phoneNumber)))));
				return true;
			}
			catch(ActivityNotFoundException e) 
			{
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		
		return false;
	}
	
	public static boolean launchSMSActivity(String phoneNumber, Context c) {
		if (RadioactiveApp.hasPhone) {
			// Adds the sms: prefix only when missing, since launchSpecialActivityFromUrl strips it
			// but other callers may pass it.
			String smsUrl = (!phoneNumber.startsWith("sms:")) ? "sms:"+phoneNumber : phoneNumber; 
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(smsUrl));
			
			try {					
				 c.startActivity(intent);
				return true;
			}
			catch(ActivityNotFoundException e) 
			{
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		
		return false;
	}
	
	public static boolean launchEmailActivity(String _mailtoUrl, Context c)
	{
		String mailtoUrl = _mailtoUrl;			
		if (!mailtoUrl.startsWith("mailto:"))
			mailtoUrl = "mailto:" + _mailtoUrl;
			
		MailTo mt = MailTo.parse(mailtoUrl);
			
		// Recipient, cc, subject and body come from the parsed URL; an absent cc, subject or body
		// is null and is left out of the intent.
		return launchEmailActivity(mt.getTo(), mt.getCc(), mt.getSubject(), mt.getBody(), c);
	}
	
	public static boolean launchEmailActivity(String to, String cc, String subject, String body, Context c) {
		boolean res = true;
		
		try	{
			// Wraps the single address in a one-element array, so even a null to gives length one
			// and EXTRA_EMAIL is set.
			String[] convertedTo = new String[]{ to };
			
			res = launchEmailActivity(convertedTo, cc, subject, body, c);
		}
		catch(ActivityNotFoundException e) {
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			
			res = false;
		}
		
		return res;
	}
	
	public static boolean launchEmailActivity(String[] to, String cc, String subject, String body, Context c)
	{
		boolean res = true;
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);				
		if (to != null && to.length > 0)
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		
		if (body != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);				

		if (subject != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		
		// The single cc is wrapped in an array because EXTRA_CC is read as a String array.
		if (cc != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ cc });				
		// The message/rfc822 type limits the handlers to apps that accept email messages.
		emailIntent.setType("message/rfc822");
		
		try {
			c.startActivity(emailIntent);
		}
		catch(ActivityNotFoundException e) {
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			
			res = false;
		}
		
		return res;
	}
}
