/*
 * Reads the recipient address, subject and body from string resources through the application
 * context, passes them to IntentUtils.sendEmail with the caller's context, then records an "Email"
 * event and view with Analytics.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.content.res.Resources;

public class Email12812 {
    public void runIntent(Context currentContext) { 
    	Context context = currentContext.getApplicationContext();
		Resources resources = context.getResources();
		String email = resources.getString(R.string.Email12812_address);
    	String subject = resources.getString(R.string.Email12812_subject);
    	String message = resources.getString(R.string.Email12812_text);
		IntentUtils.sendEmail(currentContext, email, subject, message);

		// log activity to analytics
		Analytics.logEvent("Email", email, subject);
		Analytics.logView("Email");
    }
}
