package com.callalin.core.common;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.callalin.android.Application;
import com.callalin.core.boundaries.network.exception.BadResponseFormatException;
import com.callalin.core.util.JSONUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lightweight layer between the OkHTTP library and Hooks. */
public class HTTPRequester {
    private String mBaseURL;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int TIMEOUT_CONNECTION_MILLIS = 3000;
    private static final int TIMEOUT_SOCKET_MILLIS = 5000;

    public enum HttpMethod {POST, GET, PUT, DELETE}

    /**
     * HTTPRequester constructor.
     *
     * @param baseURL
     *      the base URL to use
     */
    public HTTPRequester(String baseURL) { mBaseURL = baseURL; }

    /**
     * Set the base URL to use.
     *
     * @param baseURL
     *      the base URL to use
     */
    public void setBaseURL(String baseURL) {
        mBaseURL = baseURL;
    }

    /**
     * Get the current base URL.
     *
     * @return
     *      the current base URL
     */
    public String getBaseURL() {
        return mBaseURL;
    }

    /**
     * Perform an HTTP request on Hooks server.
     *
     * @param method
     *      the HTTP method to use for the request
     * @param relativePath
     *      the relative URL (ex: insights/new)
     * @param parameters
     *      the request parameters
     * @param headers
     *      the request headers
     *
     * @return
     *      the server response
     *
     * @throws Exception
     *      throw an exception if the request fails in any way
     */
    public Object request(HttpMethod method, String relativePath,
                         Map parameters,
                         Map<String, String> headers)
                            throws Exception {
        return request(method, relativePath, parameters, headers, false);
    }

    /**
     * Perform an HTTP request on Hooks server.
     *
     * @param method
     *      the HTTP method to use for the request
     * @param relativePath
     *      the relative URL (ex: insights/new)
     * @param parameters
     *      the request parameters
     * @param headers
     *      the request headers
     * @param plainText
     *      should the response be treated as plain text?
     *
     * @return
     *      the server response
     *
     * @throws Exception
     *      throw an exception if the request fails in any way
     */
    public Object request(HttpMethod method, String relativePath,
                         Map parameters,
                         Map<String, String> headers,
                         boolean plainText)
                            throws Exception {
        // prepare the relative HTTP request
        String relativeURL = mBaseURL + relativePath;
        Request.Builder relativeRequest;
        // Every method except GET always sends a JSON body; null parameters become "{}", so PUT,
        // DELETE and POST never go out bodiless.
        if (method != HttpMethod.GET) {
            RequestBody relativeParameters;
            if (parameters != null) {
                Gson gson = new Gson();
                relativeParameters = RequestBody.create(JSON,
                        gson.toJson(parameters));
            } else relativeParameters = RequestBody.create(JSON, "{}");

            switch(method) {
                case PUT:
                    relativeRequest = new Request.Builder().url(relativeURL)
                            .put(relativeParameters);
                    break;

                case DELETE:
                    relativeRequest = new Request.Builder().url(relativeURL)
                            .delete(relativeParameters);
                    break;

                // Only POST reaches this branch, because GET is handled in the else branch below.
                default:
                    relativeRequest = new Request.Builder().url(relativeURL)
                            .post(relativeParameters);
            }
        } else {
            // append GET parameters to the HTTP request
		    if (parameters != null) {
                boolean firstParameter = true;
                // Only pairs whose key and value are both Strings are sent; other entries are
                // dropped without notice. Keys go in as-is and only values are URL-encoded, e.g.
                // {"q": "a b&c"} appends "?q=a+b%26c". Pair order follows the map's iteration
                // order.
                for (final Object key : parameters.keySet().toArray()) {
                    Object value = parameters.get(key);
                    if (!(key instanceof String) || !(value instanceof String))
                        continue;

                    // The first pair that passes the filter opens the query with "?", so skipped
                    // entries never leave a stray separator.
                    if (!firstParameter) relativeURL += "&";
                    else relativeURL += "?";

                    relativeURL += (String)key;
                    relativeURL += "=";
                    relativeURL += URLEncoder.encode((String) value, "UTF-8");
                    firstParameter = false;
                }
            }
            relativeRequest = new Request.Builder().url(relativeURL).get();
        }

        // prepare the request custom headers, user agent and timeout
        OkHttpClient client = getOkHttpClient();
        // A fresh client is built for every call, so these 3 s connect and 5 s read limits apply
        // to this request only.
        client.setConnectTimeout(TIMEOUT_CONNECTION_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(TIMEOUT_SOCKET_MILLIS, TimeUnit.MILLISECONDS);
        relativeRequest.header("User-Agent", getUserAgent());
        // headers must not be null. header() replaces earlier values, and the User-Agent is set
        // first, so a caller-supplied User-Agent wins.
        for (Map.Entry<String, String> entry : headers.entrySet())
            relativeRequest.header(entry.getKey(), entry.getValue());

        // perform the HTTP request
        Response response = client.newCall(relativeRequest.build()).execute();
        // The status code is not looked at; an error response is parsed exactly like a successful
        // one, and only its body decides the result.
        String relativeContent = response.body().string();
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;

        // Try to parse the response as a JSON object and a JSON array
        try { jsonObject = new JSONObject(relativeContent); }
        catch (JSONException jsonException) {
            // A JSON object is tried first and an array second. In plain-text mode a body that is
            // neither is still returned, as the raw string.
            try { jsonArray = new JSONArray(relativeContent); }
            catch (JSONException exception) {
                // Outside plain-text mode, a body that is neither a JSON object nor an array fails
                // the whole request.
                if (!plainText) throw new BadResponseFormatException(exception);
            }
        }

        // build a JSON response
        if (!plainText) return JSONUtils.fromJson(jsonObject != null ? jsonObject : jsonArray);
        else return relativeContent;
    }

    /**
     * Builds "Hooks/android/<versionName>", e.g. "Hooks/android/2.1". A failed package lookup
     * throws out of request().
     */
    private String getUserAgent() throws Exception {
        Context context = Application.getApplication().getApplicationContext();
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return "Hooks/android/" + pInfo.versionName;
    }

    /**
     * Create an OkHTTP client that uses the default certificate
     * and hostname verification.
     *
     * @return
     *      the OkHTTP client
     */
    private OkHttpClient getOkHttpClient() {
        // Built anew on each call; nothing such as timeouts is shared between requests.
        return new OkHttpClient();
    }
}
