package se.renrovel.eventapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Resolves a link off the main thread by sending one request without following redirects and
 * reading its Location header. The resolved URL, or the link itself when no Location comes back,
 * is sent to ArticleView as an app-domain article link if its last path segment starts with "1.",
 * and otherwise to BrowserView. Both activities are started from IntentReceiver's stored context,
 * and the resolved URL is also returned.
 */
public class UrlExpander extends AsyncTask<String, String, String> {
    protected String doInBackground(String... uri) {
        String urlen = uri[0];
        URL url = null;
        try {
            url = new URL(urlen);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        assert url != null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Redirects are turned off before getHeaderField triggers the request, so the Location
        // read is that of the first response rather than the final page.
        connection.setInstanceFollowRedirects(false);
        String expandedURL = connection.getHeaderField("Location");
        connection.disconnect();
        // Without a redirect, or when the request fails, there is no Location: the link itself opens.
        if (expandedURL == null) {
            expandedURL = urlen;
        }
        // This line of code extracts the id (last word of url)
        String ArticleID = expandedURL.substring(expandedURL.lastIndexOf('/')+1);
        if(ArticleID.startsWith("1.")) {
            Intent openArticle = new Intent(Intent.ACTION_MAIN, Uri.parse("http://"+IntentReceiver.mContext.getString(R.string.app_domain)+"/"+ArticleID));
            // The context used is not an activity, and starting an activity from one requires
            // FLAG_ACTIVITY_NEW_TASK.
            openArticle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openArticle.setClass(IntentReceiver.mContext, ArticleView.class);
            IntentReceiver.mContext.startActivity(openArticle);
        } else {
            Intent openBrowser = new Intent(Intent.ACTION_MAIN, Uri.parse(expandedURL));
            openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openBrowser.setClass(IntentReceiver.mContext, BrowserView.class);
            IntentReceiver.mContext.startActivity(openBrowser);
        }
        return expandedURL;
    }

}
