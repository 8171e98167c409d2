package com.miratra;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlNormalizer 
{
	public static String normalize(String url)
	{
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		URL inURL = null;
		try {
			inURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}
		String outURL = "";
		if (inURL.getPort() > 0)
			outURL = inURL.getProtocol() + "://" + inURL.getHost() +  ":" + inURL.getPort();
		else
			outURL = inURL.getProtocol() + "://" + inURL.getHost();
		
		//urlencode path, query, and fragment 
		try {
			//urlencode path part
			String[] paths = inURL.getPath().split("/", -1);
			for (int i = 0; i < paths.length; i++) {
				// URLEncoder writes spaces as +, so they are turned into %20: "/my file" gives
				// "/my%20file". Splitting with -1 keeps a trailing slash.
				outURL += URLEncoder.encode(paths[i], "UTF-8").replace("+", "%20");
				if (i != paths.length - 1)
					outURL += "/";
			}
			
			//urlencode query part
			String query = inURL.getQuery();
			if (query != null && query.length() > 0) {
				outURL += "?";
				String[] querys = query.split("&");
				for (int i = 0; i < querys.length; i++) {
					//urlencode key/value
					String[] pairs = querys[i].split("=", 2);
					// Keys are copied as they are and only values are encoded, split at the first
					// =, so "a=b=c" gives key a and value "b%3Dc".
					outURL += pairs[0] + (pairs.length > 1 ? "=" + URLEncoder.encode(pairs[1], "UTF-8") : "");
					if (i != querys.length - 1)
						outURL += "&";
				}
			}
			
			//urlencode fragment part, after the query
			String fragment = inURL.getRef();
			if (fragment != null) {
				outURL += "#" + URLEncoder.encode(fragment, "UTF-8");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		
		LogUtil.log(url + " URLencode result: " +outURL);
		return outURL;
	}
}
