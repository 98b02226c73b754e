/*
 * A WebView message listener that passes the string data of each message the page posts to the
 * bridge of the MainActivity it was built with.
 */
package app.notification;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.lorsanex.app.MainActivity;

/**
 * Receives the page's messages on a bridge channel and hands each one to the activity's bridge.
 */
public final class WebMessageHandler implements WebViewCompat.WebMessageListener {
  public final int mode;
  public final MainActivity activity;

  public WebMessageHandler(int mode, MainActivity activity) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
    // A message that arrives while the activity has no bridge is dropped, not queued; only the
    // data goes on, and origin, frame and reply proxy play no part.
    if (activity.bridge != null) activity.bridge.handleMessage(message.getData());
  }
}
