/*
 * Downloads an article page in the background and wraps its HTML in a full page that is loaded
 * into the calling ArticleView's WebView. doInBackground fetches the first URL into a temp file.
 * onPostExecute runs on the main thread: it rewrites some lines, reads two ArticleView.tinydb
 * settings to add a style or script tag, and builds a head of fonts, scripts and styles around the
 * body. It then loads the page with a base URL and appends it to ArticleView.list. The
 * constructor's context must be an ArticleView, since it is cast to one.
 */
package se.renrovel.eventapp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.github.kevinsawicki.http.HttpRequest;

public class DownloadTask extends AsyncTask<String, Long, File> {

	private Context mContext;
	String reverseComments;
	String textSize;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask runs the second after the first,
	 * so the value is in place.
	 */
	String theURL;

		@Override
		protected File doInBackground(String... myUrl) {

			File f = null;
			try {
				theURL = myUrl[0];
  				HttpRequest request = HttpRequest.get(myUrl[0]);

		
				// Only a successful response is written to disk; any other status returns null,
				// and onPostExecute then does nothing.
				if (request.ok()) {
					f = File.createTempFile("download", ".tmp");
					f.deleteOnExit();
					request.receive(f);
					// Reports the byte count, which onProgressUpdate ignores.
					publishProgress(f.length());
				}
  			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O failure returns null, which onPostExecute treats as nothing to show.
				f = null;
			}
			return f;

		}

		protected void onProgressUpdate(Long... progress) {

		}

		protected void onPostExecute(File result) {
			String theHTML;
			String baseURL;

			if (result != null) {

				InputStream stream = null;
				try {
					stream = new FileInputStream(result);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				BufferedReader rd = new BufferedReader(
						new InputStreamReader(stream));

				String line;
				StringBuilder total = new StringBuilder();

				try {
					while ((line = rd.readLine()) != null) {

						// Image references have their path segment swapped, and a .jpg URL that
						// ends a quoted attribute gains a maxWidth=100 query, e.g. a.jpg" becomes
						// a.jpg?maxWidth=100".
						if (line.contains("polopoly_fs")) {
							line = line.replace("polopoly_fs", 
								"image_processor")
									.replace(".jpg\"",".jpg?maxWidth=100\"");

						} else if (line.contains("mob_300x60_artikel")) {
							// Only one rewrite applies per line, and the image rewrite takes
							// precedence.
							line = line.replace("mob_300x60_artikel", "NoAd");
						}

						// Lines are joined without newline characters.
						total.append(line);
					}
					rd.close();
					// The temp file is deleted once it has been read; deleteOnExit still covers
					// the case where this line is not reached.
					result.delete();
					
					textSize = "";
						if (ArticleView.tinydb.getString("textSize").equals("on")) {
						
							textSize = "<style>#articleContainer{font-size:1.4em;}</style>";

						}
					
					reverseComments = "";	
						// The script flag is the inverse of the setting: on gives false, and
						// anything else, including an unset value, gives true.
						if (ArticleView.tinydb.getString("reverseComments").equals("on")) {	
						
							reverseComments = "<script>var pm_reverseComments = false;</script>";

					} else {
							
							reverseComments = "<script>var pm_reverseComments = true;</script>";

					}
					
					
					String	jquery = "<script src='https://static.mediahouse.example/misc/app/js/jquery-2.1.1.min.js'></script>";
					String	jsfile = "<script src='https://static.mediahouse.example/misc/app/js/"
							+"android_article-2.0_eventapp.js?14'></script>";
					String	cssfile = "<link href='https://static.mediahouse.example/misc/app/css/"
							+ "android_article_eventapp.css?8' type='text/css' rel='stylesheet'>";
				
					// Relative links resolve against this base, which matches the base tag written
					// into the head.
					baseURL = "http://" + mContext.getString(R.string.app_domain);	
  					// The page URL reaches the comment loader through escapeJsString because it
  					// sits inside a single-quoted script string. The last head script navigates to
  					// a marker URL once jQuery reports the document ready.
  					theHTML = "<!doctype html><html lang='sv'><head><style>@font-face {font-family:'Lyon Display-Bold';src: url('file:///android_asset/lyondisplay-bold.ttf');}"
						+ "@font-face {font-family:'Flama-Bold';src: url('file:///android_asset/Flama-Bold.otf');}"
						+ "@font-face {font-family:'flama_semicondensedbold';src: url('file:///android_asset/FlamaSemicondBold.otf');}"
						+ "</style>"
						+ "<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' />"
						+ "<script>var pm_appdomain='"+ mContext.getString(R.string.app_alias)+"'</script>"
						+ jquery + jsfile + cssfile
						+ "<title>about:blank</title><base href='http://" + mContext.getString(R.string.app_domain) + "'>"
						+ textSize + reverseComments
						+ "<script type='text/javascript' src='https://" + mContext.getString(R.string.app_domain) + "/polopoly_fs/1.2809449!/fusion_script.js?5'></script>"
						+ "<script type='text/javascript' src='https://" + mContext.getString(R.string.app_domain) + "/polopoly_fs/1.2809449!/fusion_utils_pm.js?3'></script>"
						+ "<script type='text/javascript' src='https://mmetrix.mobi/sifo_msr.js'></script>"
						+ "<script type='text/javascript' src='https://static.mediahouse.example/misc/app/js/annons_conf.js?3'></script>"
						+ "<script type='text/javascript' src='https://static.mediahouse.example/misc/app/js/stats_conf.js'></script>"
						+ "<script>jQuery(document).ready(function() {window.location.href = 'http://?loaddone';});</script>"
						+ "</head>"
						+ "<body class='" + mContext.getString(R.string.app_alias) + "'>"
						+ total + "<script>pm_LoadComments.init('"+escapeJsString(theURL)+"')</script><script>initStatistics(jQuery('#articleHeader').text().trim(),jQuery('.toolstrip .print a').attr('href').replace('?m=print',''));</script></body></html>";
					
				((ArticleView) mContext).webView.loadDataWithBaseURL(baseURL, theHTML, "text/html", null, null);	
				// Every loaded page is appended, so the list grows by one per successful download.
				ArticleView.list.add(theHTML);
				
				} catch (IOException e) {

					e.printStackTrace();
				}

			}
		}

	public DownloadTask(Context context) {
		mContext = context;
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
