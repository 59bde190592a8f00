/*
 * A cookie store that turns values saved through APIHelper.getData into cookies for the API
 * domain, and logs what it holds with values hidden.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class EasyCookieStore extends BasicCookieStore {

	private Activity activity;
	
	public EasyCookieStore(Activity a) {
		super();
		this.activity = a;
	}
	
	public void cookieFromFile(String the_key) {
		// The stored key doubles as the cookie name.
		this.cookieFromFile(the_key, the_key);
	}

	public void cookieFromFile(String the_key, String the_cookie_name) {
		// Nothing is added when no value is stored under the key.
		if (APIHelper.getData(activity, the_key) == null)
			return;
		BasicClientCookie cookie = new BasicClientCookie(the_cookie_name, APIHelper.getData(activity, the_key));
		cookie.setVersion(0);
		cookie.setDomain(APIHelper.domain.replace("http://", ".").replace("https://", ".").replace("/", ""));
		cookie.setPath("/");
		cookie.setExpiryDate(new Date(7682231715000L));
		cookie.setSecure(true);
		this.addCookie(cookie);
	}

	public void inspectStore() {
		// Get cookie(s)
		List<Cookie> cookies = this.getCookies();
		for(Cookie c : cookies) {
			Log.d("domain", c.getDomain());
			Log.d("name", c.getName());
			Log.d("value", "<hidden>");
			Log.d("secure", "" + c.isSecure());
			Log.d("expiry date", "" + c.getExpiryDate());
			Log.d("is expired", "" + c.isExpired(new Date()));
		}
	}

}
