/*
 * Starts the app once under Robolectric and prints what happened. It shows the URL the WebView
 * loaded and, when a file is shared, the first message sent to the page and the asset server's
 * answer for the token in that message.
 */
package org.caldario.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.io.FileInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays Android, which opens the app from its launcher entry or, given
 * -Dpdf=FILE, from another app that shares FILE. Run: mvn -q test -Dtest=Launch [-Dpdf=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    String pdf = System.getProperty("pdf");
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // An empty pdf property counts as none, so the launcher intent is kept.
    if (pdf != null && !pdf.isEmpty()) {
      File file = new File(pdf);
      Uri uri = Uri.parse("content://org.caldario.launch/" + Uri.encode(file.getName()));
      shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }
    Host host = new Host(intent).ready();
    System.out.println("page: " + host.shadow.getLastLoadedUrl());
    // Nothing more is printed when no message channel was created or nothing was shared, because
    // no message to the page is then expected.
    if (host.page() == null || intent.getData() == null) return;
    JSONObject message = new JSONObject(host.await(1));
    System.out.println("to page: " + message);
    if ("open".equals(message.optString("type"))) {
      // The token names the shared file under /incoming/ on the app's origin. ViewerActivityTest
      // shows that a second request for the same token is answered with 404.
      WebResourceResponse answer = host.get("https://appassets.androidplatform.net/incoming/" + message.getString("token"));
      System.out.println("GET /incoming/" + message.getString("token") + ": " + answer.getMimeType() + ", " + answer.getData().readAllBytes().length + " bytes");
    }
  }
}
