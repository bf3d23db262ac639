package org.caldario.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView and the page around a ViewerActivity, as the guide describes Robolectric's part. */
final class Host {
  final ActivityController<ViewerActivity> controller;
  final ViewerActivity activity;
  final WebView web;
  final ShadowWebView shadow;

  Host(Intent intent) {
    controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadow = shadowOf(web);
  }

  /** The page finished loading the URL that ViewerActivity asked for. */
  Host ready() {
    shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
    return this;
  }

  /** The page's end of the message channel. */
  RoboWebMessagePort page() {
    List<RoboWebMessagePort[]> ports = shadow.getCreatedPorts();
    return ports.isEmpty() ? null : ports.get(0)[1];
  }

  void send(String json) {
    page().postMessage(new WebMessage(json));
  }

  /** Waits for the page to hold at least count messages, and returns the last. */
  String await(int count) {
    RoboWebMessagePort page = page();
    waitFor(() -> page.getReceivedMessages().size() >= count);
    List<String> got = page.getReceivedMessages();
    return got.get(got.size() - 1);
  }

  /** Idles the main looper until the condition holds, while the activity's threads work. */
  static void waitFor(java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  WebResourceResponse get(String url) {
    return fetch("GET", url);
  }

  WebResourceResponse fetch(String method, String url) {
    return shadow.getWebViewClient().shouldInterceptRequest(web, request(url, method, true, false));
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() {return Uri.parse(url);}
      @Override public boolean isForMainFrame() {return mainFrame;}
      @Override public boolean isRedirect() {return false;}
      @Override public boolean hasGesture() {return gesture;}
      @Override public String getMethod() {return method;}
      @Override public Map<String, String> getRequestHeaders() {return Collections.emptyMap();}
    };
  }
}
