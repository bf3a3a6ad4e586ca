/*
 * Fetches a web page's readable content from the Readability parser API and wraps it in a small
 * value object. The constructor stores an API token. parse builds the request URL from that token
 * and the page address, and runs a gzip-accepting GET with a fresh AndroidHttpClient. It then
 * parses the body as JSON, converts it to a map and picks out content, title and lead image URL.
 * Pages without usable content yield null instead of a container.
 */
package com.callalin.android.network;

import android.net.http.AndroidHttpClient;

import com.callalin.core.boundaries.network.exception.BadResponseFormatException;
import com.callalin.core.util.IOUtils;
import com.callalin.core.util.JSONUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadabilityClient {

  private String token;

  private static final String PARSE_ENDPOINT =
    "https://www.readability.com/api/content/v1/parser?token=";

  public ReadabilityClient(String token) {
    this.token = token;
  }

  /**
   * Callers must check for null, which is returned when the response has no content key or an
   * empty content string; title and imageUrl may each be null inside a returned container. Network
   * failures propagate unchanged, and only malformed JSON is rewrapped.
   */
  public ReadibilityContainer parse(String websiteUrl) throws Exception {
    String url = buildUrl(websiteUrl);

    // A new client is created per call and closed in the finally block on success or failure
    // alike, so no client outlives one parse.
    AndroidHttpClient httpclient = AndroidHttpClient.newInstance(NetworkHelper.getUserAgent());
    HttpUriRequest httpRequest = new HttpGet(url);
    AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpRequest);

    JSONObject jsonObject;
    try {
      HttpResponse httpResponse = httpclient.execute(httpRequest);
      // getUngzippedContent undoes the gzip encoding requested above when the server applied it,
      // so IOUtils reads plain text.
      InputStream responseStream = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
      String responseString = IOUtils.toString(responseStream);

      jsonObject = new JSONObject(responseString);
    } catch (JSONException e) {
      throw new BadResponseFormatException(e);
    } finally {
      httpclient.close();
    }

    Map<String, Object> result = (Map<String, Object>) JSONUtils.fromJson(jsonObject);

    String content = null;
    if (result.get("content") != null) {
      content = result.get("content").toString();
    }
    String title = null;
    if (result.get("title") != null) {
      title = result.get("title").toString();
    }
    String imageUrl = null;
    if (result.get("lead_image_url") != null) {
      imageUrl = result.get("lead_image_url").toString();
    }

    ReadibilityContainer container = null;
    if (content != null && !content.equals("")) {
      container = new ReadibilityContainer(content, title, imageUrl);
    }

    return container;
  }

  private String buildUrl(String url) throws UnsupportedEncodingException {
    return PARSE_ENDPOINT + token + "&url=" + URLEncoder.encode(url, "UTF-8");
  }

  /**
   * Non-static inner class, so it can only be constructed through an enclosing ReadabilityClient
   * instance, as parse does.
   */
  public class ReadibilityContainer {
    String content;
    String title;
    String imageUrl;

    public ReadibilityContainer(String content, String title, String imageUrl) {
      this.content = content;
      this.title = title;
      this.imageUrl = imageUrl;
    }

    public String getContent() {
      return content;
    }

    public String getTitle() {
      return title;
    }

    public String getImageUrl() {
      return imageUrl;
    }
  }
}
