/*
 * Wraps the backend's HTTP API. Each public method builds a relative path and a parameter map,
 * sends them through one HTTPRequester, and returns the decoded List or Map. Most calls go through
 * performNetworkRequest, which sends the stored authorization token and the device locale as
 * headers. It then turns a response map whose status is ERROR into a NetworkException. The token
 * is instance state set from outside; the sign-in methods return a new token but do not store it.
 * The bulk fetch methods run several calls at once on a temporary thread pool, merge their results
 * into one concurrent map, and raise either a timeout or the first recorded failure.
 */
package com.callalin.core.boundaries.network;

import android.content.Context;
import android.os.Build;

import com.callalin.android.Application;
import com.callalin.core.boundaries.Boundary;
import com.callalin.core.boundaries.network.exception.AuthenticationRequiredException;
import com.callalin.core.boundaries.network.exception.BadPasswordException;
import com.callalin.core.boundaries.network.exception.InvalidCredentialsException;
import com.callalin.core.boundaries.network.exception.InvalidEmailException;
import com.callalin.core.boundaries.network.exception.MalformedAuthorizationKeyException;
import com.callalin.core.boundaries.network.exception.NetworkException;
import com.callalin.core.boundaries.network.exception.OutdatedVersionException;
import com.callalin.core.boundaries.network.exception.RequestTimeoutException;
import com.callalin.core.boundaries.network.exception.ServiceAlreadyLinkedException;
import com.callalin.core.boundaries.network.exception.UserAlreadyExistsException;
import com.callalin.core.common.HTTPRequester;
import com.callalin.core.entities.UserParameter;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Implements Network on top of Boundary, which receives the Context given to the constructor.
 */
public class HooksNetwork extends Boundary implements Network {

    /**
     * Passed with an empty string to Application.getServerUrl when the requester is built; every
     * path constant below is then handed to that requester as a relative path.
     */
    public static final String BASE_URL = "https://api.alerts-backend.example";

    /**
     * Several of these paths are extended at call time with "/" and an identifier, so
     * UPDATE_ALERT_PATH becomes "/alerts/update/42" for alert 42.
     */
    private static final String FETCH_CATEGORIES_PATH = "/categories/hooks";

    private static final String FETCH_HOOKS_PATH = "/hooks";

    private static final String FETCH_ALERTS_PATH = "/alerts";

    private static final String FETCH_NOTIFICATIONS_PATH = "/notifications";

    private static final String FETCH_EVENTS_PATH = "/events";

    private static final String SERVICE_SIGN_IN_PATH = "/setup/socialConnect";

    private static final String SIGN_UP_PATH = "/setup/emailSignup";

    private static final String SIGN_IN_PATH = "/setup/emailLogin";

    private static final String CLONE_ALERT_PATH = "/alerts/clone";

    private static final String DELETE_ALERT_PATH = "/alerts/delete";

    private static final String CREATE_ALERT_PATH = "/alerts/create";

    private static final String UPDATE_ALERT_PATH = "/alerts/update";

    private static final String FETCH_USER_INFO_PATH = "/setup/userInfo";

    private static final String SEARCH_FORM_ITEMS_PATH = "/search";

    private static final String SEARCH_ALERTS_PATH = "/alerts/search";

    private static final String FETCH_USER_PARAMETERS_PATH = "/userParameters";

    private static final String ADD_USER_PARAMETER_PATH = "/userParameters/add";

    private static final String SET_TIME_ZONE_PATH = "/setup/setTimezone";

    private static final String PING_PATH = "/aux/android/ping";

    private static final String CONVERSATIONS_PATH = "/conversations";

    private static final String DEVICE_LINK_PATH = "/devices/link";

    private static final String DEVICE_UNLINK_PATH = "/devices/unlink";

    private static final String RESET_PASSWORD_PATH = "/setup/forgotPassword";

    private static final String FETCH_POPULAR_ALERTS_PATH = "/alerts/popular";

    private static final String FETCH_RECOMMENDED_ALERTS_PATH = "/discover/alerts/user";

    private static final String FETCH_RELATED_ALERTS_PATH = "/discover/alerts/related";

    private static final String NEW_PUSH_PATH = "/test/newPushNotifications";

    /**
     * Keys of request parameter maps; REQUEST_SEARCH_PARAMS_KEY wraps a nested map, so a search
     * body has the shape {"params": {"query": term}}.
     */
    private static final String REQUEST_SEARCH_QUERY_KEY = "query";

    private static final String REQUEST_SEARCH_PARAMS_KEY = "params";

    private static final String REQUEST_ALERT_IDENTIFIER_KEY = "alert_id";

    private static final String REQUEST_MIN_ID_KEY = "min_id";

    private static final String REQUEST_MAX_ID_KEY = "max_id";

    private static final String REQUEST_LIMIT_KEY = "limit";

    private static final String REQUEST_ONLY_FAVOURITE_KEY = "only_favorites";

    private static final String REQUEST_SINCE_KEY = "since";

    private static final String REQUEST_UNTIL_KEY = "until";

    private static final String REQUEST_FIELD_UID_KEY = "field_uid";

    private static final String REQUEST_VALUE_KEY = "value";

    private static final String REQUEST_SET_TIME_ZONE_KEY = "timezone";

    private static final String REQUEST_DEVICE_TYPE_KEY = "deviceType";

    /**
     * Fixed device type sent by linkDevicePushToken, alongside the device model.
     */
    private static final String REQUEST_DEVICE_TYPE_VALUE = "_android";

    private static final String REQUEST_DEVICE_DESCRIPTION_KEY = "deviceDescription";

    private static final String REQUEST_DEVICE_TOKEN_KEY = "deviceToken";

    private static final String REQUEST_EMAIL_KEY = "email";

    private static final String REQUEST_PASSWORD_KEY = "password";

    private static final String REQUEST_SERVICE_KEY = "service";

    private static final String REQUEST_AUTH_TOKEN_KEY = "token";

    /**
     * Keys read from response maps: checkForResponseException reads status and code, the sign-in
     * methods read userId and authToken, and the search helpers read hits or results.
     */
    private static final String RESPONSE_USER_IDENTIFIER_KEY = "userId";

    private static final String RESPONSE_AUTHORIZATION_TOKEN_KEY = "authToken";

    private static final String RESPONSE_RESULTS_KEY = "results";

    private static final String RESPONSE_HITS_KEY = "hits";

    private static final String RESPONSE_CODE_KEY = "code";

    private static final String RESPONSE_STATUS_KEY = "status";

    /**
     * Header names that performRequest sets on outgoing calls.
     */
    private static final String HOOKS_AUTHORIZATION_HEADER = "hooks-authorization";

    private static final String ACCEPT_LANGUAGE_HEADER = "accept-Language";

    /**
     * Matched against the response status and code fields in checkForResponseException, where each
     * known code selects one exception type.
     */
    private static final String RESPONSE_STATUS_ERROR = "ERROR";

    private static final String USER_ALREADY_EXITS_ERROR = "ERROR_USER_EXISTS";

    private static final String BAD_EMAIL_ERROR = "ERROR_BAD_EMAIL";

    private static final String BAD_PASSWORD_ERROR = "ERROR_BAD_PASSWORD";

    private static final String AUTHENTICATION_REQUIRED_ERROR = "AUTHENTICATION_REQUIRED";

    private static final String AUTHENTICATION_FAILED_ERROR = "AUTHENTICATION_FAILED";

    private static final String AUTHENTICATION_MALFORMED_ERROR = "AUTHENTICATION_FAILED_MALFORMED";

    private static final String SERVICE_ALREADY_LINKED_ERROR = "BELONGS_TO_OTHER_USER";

    private static final String OUTDATED_VERSION_ERROR = "OUTDATED";

    /**
     * Upper bound for awaitTermination in fetchAll and fetchHooksAndCategories; once it passes,
     * the caller gets RequestTimeoutException.
     */
    private static final int FETCH_ALL_TIMEOUT_MINUTES = 3;

    /**
     * The same bound, applied to the three concurrent period requests in fetchPopularAlerts.
     */
    private static final int FETCH_POPULAR_ALERTS_TIMEOUT_MINUTES = 3;

    /**
     * Sent as hitsPerPage together with page 0, so each period request asks for at most the first
     * 150 hits.
     */
    private static final int MAX_POPULAR_ELEMENTS_TO_SHOW = 150;

    /**
     * Null until setAuthorizationToken is called, and while null performRequest adds no
     * authorization header. It is read on every request, so a new value applies to all later
     * calls.
     */
    private String mAuthorizationToken = null;

    /**
     * The single requester behind every call, created once in the constructor.
     */
    private HTTPRequester mHTTPRequester;

    @Override
    public synchronized void setAuthorizationToken(String authorizationToken) {
        mAuthorizationToken = authorizationToken;
    }

    @Override
    public String getAuthorizationToken() {
        return mAuthorizationToken;
    }

    public HooksNetwork(Context context) {
        super(context);

        // No token is set here, so requests made before setAuthorizationToken go out without the
        // authorization header.
        mHTTPRequester = new HTTPRequester(Application.getServerUrl(BASE_URL, ""));
    }

    // region Public Methods

    // region Authentication

    @Override
    public Map signUp(String email, String password) throws Exception {
        // Sends email and password as a POST. The response's userId and authToken are copied under
        // the keys "userIdentifier" and "authToken". An ERROR status throws inside
        // performNetworkRequest before this copy happens. The token is only returned; the caller
        // must pass it to setAuthorizationToken.
        Map parameters = new HashMap();
        parameters.put(REQUEST_EMAIL_KEY, email);
        parameters.put(REQUEST_PASSWORD_KEY, password);

        Map responseMap = (Map) performNetworkRequest(HTTPRequester.HttpMethod.POST, SIGN_UP_PATH, parameters);

        HashMap result = new HashMap();
        result.put("userIdentifier", responseMap.get(RESPONSE_USER_IDENTIFIER_KEY));
        result.put("authToken", responseMap.get(RESPONSE_AUTHORIZATION_TOKEN_KEY));

        return result;
    }

    @Override
    public Map signIn(String email, String password) throws Exception {
        // Same request shape and result mapping as signUp, sent to the login path.
        Map parameters = new HashMap();
        parameters.put(REQUEST_EMAIL_KEY, email);
        parameters.put(REQUEST_PASSWORD_KEY, password);

        Map responseMap = (Map) performNetworkRequest(HTTPRequester.HttpMethod.POST, SIGN_IN_PATH, parameters);

        HashMap result = new HashMap();
        result.put("userIdentifier", responseMap.get(RESPONSE_USER_IDENTIFIER_KEY));
        result.put("authToken", responseMap.get(RESPONSE_AUTHORIZATION_TOKEN_KEY));

        return result;
    }

    @Override
    public Map signInWithService(String service, String serviceAuthorizationToken) throws Exception {
        // Same result mapping as signIn, but the credentials are a service name and that service's
        // own token.
        Map parameters = new HashMap();
        parameters.put(REQUEST_SERVICE_KEY, service);
        parameters.put(REQUEST_AUTH_TOKEN_KEY, serviceAuthorizationToken);

        Map responseMap = (Map) performNetworkRequest(HTTPRequester.HttpMethod.POST, SERVICE_SIGN_IN_PATH, parameters);

        HashMap result = new HashMap();
        result.put("userIdentifier", responseMap.get(RESPONSE_USER_IDENTIFIER_KEY));
        result.put("authToken", responseMap.get(RESPONSE_AUTHORIZATION_TOKEN_KEY));

        return result;
    }

    @Override
    public void linkDevicePushToken(String devicePushToken) throws Exception {
        // Registers the push token with the fixed type "_android" and Build.MODEL as its
        // description. The response is discarded, so only a thrown exception signals failure.
        Map parameters = new HashMap();
        parameters.put(REQUEST_DEVICE_TYPE_KEY, REQUEST_DEVICE_TYPE_VALUE);
        parameters.put(REQUEST_DEVICE_DESCRIPTION_KEY, Build.MODEL);
        parameters.put(REQUEST_DEVICE_TOKEN_KEY, devicePushToken);

        performNetworkRequest(HTTPRequester.HttpMethod.POST, DEVICE_LINK_PATH, parameters);
    }

    @Override
    public void unlinkDevicePushToken(String devicePushToken) throws Exception {
        // Only the token is sent; it alone identifies the device to unlink.
        Map parameters = new HashMap();
        parameters.put(REQUEST_DEVICE_TOKEN_KEY, devicePushToken);

        performNetworkRequest(HTTPRequester.HttpMethod.POST, DEVICE_UNLINK_PATH, parameters);
    }

    @Override
    public void resetAccount(String email) throws Exception {
        // Sent as a GET with the email in the parameter map; how that map is encoded for a GET is
        // left to HTTPRequester.
        Map parameters = new HashMap();
        parameters.put(REQUEST_EMAIL_KEY, email);

        performNetworkRequest(HTTPRequester.HttpMethod.GET, RESET_PASSWORD_PATH, parameters);
    }

    // endregion

    // region Fetch

    @Override
    public List<Map> fetchCategories() throws Exception {
        // A response that is not a List fails at the cast with ClassCastException, and a null one
        // fails at result.size() with NullPointerException.
        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_CATEGORIES_PATH, null);

        Timber.d("Fetched " + result.size() + " 'Category' entities");

        return result;
    }

    @Override
    public List<Map> fetchHooks() throws Exception {
        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_HOOKS_PATH, null);

        Timber.d("Fetched " + result.size() + " 'Hook' entities");

        return result;
    }

    @Override
    public List<Map> fetchAlerts() throws Exception {
        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_ALERTS_PATH, null);

        Timber.d("Fetched " + result.size() + " 'Alert' entities");

        return result;
    }

    @Override
    public Map fetchPopularAlerts() throws Exception {
        // Three period requests run concurrently. Each stores its hits list under
        // "<period>_popular_alerts", for example "week_popular_alerts".
        ExecutorService executorService = executorService();
        // A Vector, because tasks append to it from pool threads; only its first element is
        // rethrown later.
        final Vector<Exception> exceptions = new Vector<>();
        // ConcurrentHashMap rejects null values, so a period response without a hits list raises
        // NullPointerException inside the task and is recorded as a failure.
        final Map responseMap = new ConcurrentHashMap<>();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> popularAlerts = fetchPeriodPopularAlerts("week");

                    responseMap.put("week_popular_alerts", popularAlerts);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> popularAlerts = fetchPeriodPopularAlerts("month");

                    responseMap.put("month_popular_alerts", popularAlerts);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> popularAlerts = fetchPeriodPopularAlerts("all_time");

                    responseMap.put("all_time_popular_alerts", popularAlerts);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        // shutdown accepts no new tasks but lets the queued ones run; awaitTermination then blocks
        // the calling thread until all finish or the timeout passes.
        executorService.shutdown();

        boolean finished = executorService.awaitTermination(FETCH_POPULAR_ALERTS_TIMEOUT_MINUTES, TimeUnit.MINUTES);

        // On timeout the tasks are not cancelled and may still write into responseMap after this
        // exception is thrown.
        if (!finished) {
            throw new RequestTimeoutException();
        }

        // When several requests fail, only the first exception recorded, in completion order,
        // reaches the caller.
        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }

        return responseMap;
    }

    @Override
    public List<Map> fetchRelatedAlerts(String alertIdentifier) throws Exception {
        // The identifier becomes a path segment, giving for example "/discover/alerts/related/42".
        String relativePath = FETCH_RELATED_ALERTS_PATH + "/" + alertIdentifier;

        return (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);
    }

    @Override
    public List<Map> fetchRecommendedAlerts() throws Exception {
        return (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_RECOMMENDED_ALERTS_PATH, null);
    }

    @Override
    public Map fetchAll(boolean excludeEvents) throws Exception {
        // The pool uses one thread fewer than the processor count, with a minimum of one. Four
        // processors give 3 threads; one processor gives 0, which is raised to 1, so the tasks
        // then run one after another.
        int cores = Runtime.getRuntime().availableProcessors() - 1;

        if (cores <= 0) {
            cores = 1;
        }

        // With an unbounded LinkedBlockingQueue the pool never grows past its core size. With 3
        // core threads, the fourth and later tasks wait in the queue.
        ExecutorService executorService = new ThreadPoolExecutor(cores, cores * 2, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        final Vector<Exception> exceptions = new Vector<>();
        // Possible keys are categories, hooks, alerts, events, user_info and user_parameters. A
        // null result cannot be stored and becomes a recorded NullPointerException.
        final Map responseMap = new ConcurrentHashMap();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> categories = fetchCategories();

                    responseMap.put("categories", categories);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> hooks = fetchHooks();

                    responseMap.put("hooks", hooks);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> alerts = fetchAlerts();

                    responseMap.put("alerts", alerts);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        // When events are excluded the returned map has no "events" key, so callers must not
        // expect one.
        if (!excludeEvents) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Map> events = fetchEvents();

                        responseMap.put("events", events);
                    }
                    catch (Exception exception) {
                        exceptions.add(exception);
                    }
                }
            });
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map userInfo = fetchUserInfo();

                    responseMap.put("user_info", userInfo);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> userParameters = fetchUserParameters();

                    responseMap.put("user_parameters", userParameters);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        // The shutdown, await, timeout and first-failure handling are the same as in
        // fetchPopularAlerts.
        executorService.shutdown();

        boolean finished = executorService.awaitTermination(FETCH_ALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);

        if (!finished) {
            throw new RequestTimeoutException();
        }

        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }

        return responseMap;
    }

    @Override
    public Map fetchHooksAndCategories() throws Exception {
        // Same pool sizing and error handling as fetchAll, limited to the categories and hooks
        // requests.
        int cores = Runtime.getRuntime().availableProcessors() - 1;

        if (cores <= 0) {
            cores = 1;
        }

        ExecutorService executorService = new ThreadPoolExecutor(cores, cores * 2, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        final Vector<Exception> exceptions = new Vector<>();
        final Map responseMap = new ConcurrentHashMap();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> categories = fetchCategories();

                    responseMap.put("categories", categories);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> hooks = fetchHooks();

                    responseMap.put("hooks", hooks);
                }
                catch (Exception exception) {
                    exceptions.add(exception);
                }
            }
        });

        executorService.shutdown();

        boolean finished = executorService.awaitTermination(FETCH_ALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);

        if (!finished) {
            throw new RequestTimeoutException();
        }

        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }

        return responseMap;
    }

    @Override
    public List<Map> fetchNotifications(String referenceIdentifier, Reference referenceType, String alertIdentifier, String limit) throws Exception {
        Map parameters = new HashMap();

        // alert_id is added only when one is given, which limits the request to that alert.
        if (alertIdentifier != null) {
            parameters.put(REQUEST_ALERT_IDENTIFIER_KEY, alertIdentifier);
        }

        // A null referenceType makes the switch throw NullPointerException. SINCE with "100" sends
        // min_id=100, UNTIL sends max_id=100, and any other value adds no bound.
        switch (referenceType) {
            case SINCE:
                parameters.put(REQUEST_MIN_ID_KEY, referenceIdentifier);

                break;
            case UNTIL:
                parameters.put(REQUEST_MAX_ID_KEY, referenceIdentifier);

                break;
            default:
                break;
        }

        // The limit is passed unchanged as a string; a null limit means the parameter is left out.
        if (limit != null) {
            parameters.put(REQUEST_LIMIT_KEY, limit);
        }

        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_NOTIFICATIONS_PATH, parameters);

        Timber.d("Fetched " + result.size() + " 'Notification' entities");

        return result;
    }

    @Override
    public List<Map> fetchFavouriteNotifications() throws Exception {
        Map parameters = new HashMap();
        // only_favorites is sent as the string "true" rather than a boolean.
        parameters.put(REQUEST_ONLY_FAVOURITE_KEY, "true");

        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_NOTIFICATIONS_PATH, parameters);

        Timber.d("Fetched " + result.size() + " favourite notifications");

        return result;
    }

    @Override
    public void favouriteNotification(String notificationIdentifier) throws Exception {
        // Builds a path such as "/notifications/7/favorite" and sends it as a GET; the response is
        // checked only for an error status.
        String relativePath = FETCH_NOTIFICATIONS_PATH + "/" + notificationIdentifier + "/favorite";

        performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);
    }

    @Override
    public void unfavouriteNotification(String notificationIdentifier) throws Exception {
        // Same as favouriteNotification, with the "/unfavorite" suffix.
        String relativePath = FETCH_NOTIFICATIONS_PATH + "/" + notificationIdentifier + "/unfavorite";

        performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);
    }

    @Override
    public List<Map> fetchEvents() throws Exception {
        // No date, no bound and no limit, so the request carries an empty parameter map.
        return fetchEvents(null, Reference.NONE, null);
    }

    @Override
    public List<Map> fetchEvents(Date referenceDate, Reference referenceType) throws Exception {
        return fetchEvents(referenceDate, referenceType, null);
    }

    @Override
    public List<Map> fetchEvents(Date referenceDate, Reference referenceType, String limit) throws Exception {
        Map parameters = new HashMap();

        // referenceType is consulted only when a date is given; with a null date even SINCE or
        // UNTIL adds nothing.
        if (referenceDate != null) {
            // The date's millisecond value is multiplied by ten and written as a decimal string,
            // so a Date at 1500 ms gives "15000".
            String timestamp = new Long(referenceDate.getTime() * 10L).toString();

            switch (referenceType) {
                case SINCE:
                    parameters.put(REQUEST_SINCE_KEY, timestamp);

                    break;
                case UNTIL:
                    parameters.put(REQUEST_UNTIL_KEY, timestamp);

                    break;
                default:
                    break;
            }
        }

        if (limit != null) {
            parameters.put(REQUEST_LIMIT_KEY, limit);
        }

        List result = (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_EVENTS_PATH, parameters);

        Timber.d("Fetched " + result.size() + " 'Event' entities");

        return result;
    }

    public Map fetchUserInfo() throws Exception {
        // Returns the raw response map, which fetchAll stores under "user_info".
        return (Map)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_USER_INFO_PATH, null);
    }

    // endregion

    // region Write

    @Override
    public Map createAlert(Map alertInfo) throws Exception {
        // The caller's alertInfo map is sent as the request body as it is, and the server's
        // response map is returned.
        return (Map)performNetworkRequest(HTTPRequester.HttpMethod.POST, CREATE_ALERT_PATH, alertInfo);
    }

    @Override
    public Map updateAlert(Map alertInfo, String alertIdentifier) throws Exception {
        // The target alert is named in the path, for example "/alerts/update/42", while alertInfo
        // is the body.
        String relativePath = UPDATE_ALERT_PATH + "/" + alertIdentifier;

        return (Map)performNetworkRequest(HTTPRequester.HttpMethod.POST, relativePath, alertInfo);
    }

    @Override
    public void deleteAlert(String alertIdentifier) throws Exception {
        // Deletion is a GET on "/alerts/delete/<id>"; the response is used only for its error
        // check.
        String relativePath = DELETE_ALERT_PATH + "/" + alertIdentifier;

        performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);
    }

    @Override
    public Map cloneAlert(String alertIdentifier) throws Exception {
        // A GET on "/alerts/clone/<id>"; the response map is returned as the result.
        String relativePath = CLONE_ALERT_PATH + "/" + alertIdentifier;

        return (Map)performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);
    }

    @Override
    public List searchAlerts(String searchTerm) throws Exception {
        Map parameters = new HashMap();
        // Builds {"params": {"query": searchTerm}} and returns the list under "hits", or null when
        // the response has no such key.
        Map query = new HashMap();
        query.put(REQUEST_SEARCH_QUERY_KEY, searchTerm);
        parameters.put(REQUEST_SEARCH_PARAMS_KEY, query);
        Map response = (Map)performNetworkRequest(HTTPRequester.HttpMethod.POST, SEARCH_ALERTS_PATH, parameters);

        return (List)response.get(RESPONSE_HITS_KEY);
    }

    @Override
    public List searchFormItems(String searchEngine, String searchTerm) throws Exception {
        // Engine "cities" with the term "new york" gives "/search/cities/new+york", because
        // URLEncoder encodes spaces as plus signs. A null term queries the engine path alone. The
        // list under "results" is returned.
        String relativePath = SEARCH_FORM_ITEMS_PATH + "/" + searchEngine;

        if (searchTerm != null) {
            String escapedSearchText = URLEncoder.encode(searchTerm, "UTF-8");
            relativePath += "/" + escapedSearchText;
        }

        Map response = (Map)performNetworkRequest(HTTPRequester.HttpMethod.GET, relativePath, null);

        return (List)response.get(RESPONSE_RESULTS_KEY);
    }

    @Override
    public List<Map> fetchUserParameters() throws Exception {
        return (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, FETCH_USER_PARAMETERS_PATH, null);
    }

    @Override
    public void addUserParameter(UserParameter userParameter) throws Exception {
        Map parameters = new HashMap();
        // The parameter's identifier is sent as field_uid, paired with its value.
        parameters.put(REQUEST_FIELD_UID_KEY, userParameter.getIdentifier());
        parameters.put(REQUEST_VALUE_KEY, userParameter.getValue());

        performNetworkRequest(HTTPRequester.HttpMethod.POST, ADD_USER_PARAMETER_PATH, parameters);
    }

    @Override
    public void setTimezone(String timeZoneId) throws Exception {
        Map parameters = new HashMap();
        // The time zone id is sent exactly as given.
        parameters.put(REQUEST_SET_TIME_ZONE_KEY, timeZoneId);

        performNetworkRequest(HTTPRequester.HttpMethod.POST, SET_TIME_ZONE_PATH, parameters);
    }

    @Override
    public Object ping(String userId) throws Exception {
        // Calls performRequest directly, so a response with ERROR status is returned to the caller
        // instead of raising an exception.
        return performRequest(HTTPRequester.HttpMethod.GET, PING_PATH + "/" + userId, null);
    }

    @Override
    public List<Map> fetchConversations() throws Exception {
        return (List)performNetworkRequest(HTTPRequester.HttpMethod.GET, CONVERSATIONS_PATH, null);
    }

    // endregion

    // region Debug

    @Override
    public String sendDebugPush(String userId, String action, String password) throws Exception {
        // Each argument becomes a path segment. forcePlainText is set so the requester returns the
        // body as text for the String cast, and this call also skips the error-status check.
        return (String)performRequest(HTTPRequester.HttpMethod.GET, NEW_PUSH_PATH + "/" + userId + "/" + action + "/" + password, null, true);
    }

    // endregion

    // endregion

    // region Private Methods

    private List<Map> fetchPeriodPopularAlerts(String period) throws Exception {
        // Builds {"params": {"period": period, "hitsPerPage": 150, "page": 0}} and returns the
        // "hits" list, or null when it is missing.
        Map params = new HashMap();
        params.put("period", period);
        params.put("hitsPerPage", MAX_POPULAR_ELEMENTS_TO_SHOW);
        params.put("page", 0);

        Map parameters = new HashMap();
        parameters.put("params", params);

        Map response = (Map)performNetworkRequest(HTTPRequester.HttpMethod.POST, FETCH_POPULAR_ALERTS_PATH, parameters);

        return (List)response.get(RESPONSE_HITS_KEY);
    }

    private Object performNetworkRequest(HTTPRequester.HttpMethod method, String relativePath, Map parameters) throws Exception {
        // Every public call except ping and sendDebugPush goes through here, so they all get the
        // error-status check.
        Object responseObject = performRequest(method, relativePath, parameters);

        checkForResponseException(responseObject);

        return responseObject;
    }

    private Object performRequest(HTTPRequester.HttpMethod method, String relativePath, Map parameters) throws Exception {
        // Defaults forcePlainText to false.
        return performRequest(method, relativePath, parameters, false);
    }

    private Object performRequest(HTTPRequester.HttpMethod method, String relativePath, Map parameters, boolean forcePlainText) throws Exception {
        Map<String, String> headers = new HashMap<>();

        // GET requests carry no Content-Type; all other methods declare a JSON body.
        if (method != HTTPRequester.HttpMethod.GET) {
            headers.put("Content-Type", "application/json");
        }

        if (mAuthorizationToken != null) {
            headers.put(HOOKS_AUTHORIZATION_HEADER, mAuthorizationToken);
        }

        // Locale.toString yields forms with an underscore, such as "en_US" for US English.
        headers.put(ACCEPT_LANGUAGE_HEADER, Locale.getDefault().toString());

        // forcePlainText is passed through to the requester unchanged.
        return mHTTPRequester.request(method, relativePath, parameters, headers, forcePlainText);
    }

    private void checkForResponseException(Object responseObject) throws NetworkException {
        // Lists and any other non-map responses are not checked, and maps whose status is not
        // "ERROR" pass untouched.
        if (responseObject instanceof Map) {
            Map responseMap = (Map)responseObject;

            try {
                String status = (String)responseMap.get(RESPONSE_STATUS_KEY);

                if (RESPONSE_STATUS_ERROR.equals(status)) {
                    // The code is compared with each known value in turn; an unknown or missing
                    // code ends in NetworkException("Unknown error").
                    String errorCode = (String)responseMap.get(RESPONSE_CODE_KEY);

                    if (BAD_EMAIL_ERROR.equals(errorCode)) {
                        throw new InvalidEmailException();
                    }
                    else if (BAD_PASSWORD_ERROR.equals(errorCode)) {
                        throw new BadPasswordException();
                    }
                    else if (USER_ALREADY_EXITS_ERROR.equals(errorCode)) {
                        throw new UserAlreadyExistsException();
                    }
                    else if (AUTHENTICATION_REQUIRED_ERROR.equals(errorCode)) {
                        throw new AuthenticationRequiredException();
                    }
                    else if (AUTHENTICATION_FAILED_ERROR.equals(errorCode)) {
                        throw new InvalidCredentialsException();
                    }
                    else if (AUTHENTICATION_MALFORMED_ERROR.equals(errorCode)){
                        throw new MalformedAuthorizationKeyException();
                    }
                    else if (SERVICE_ALREADY_LINKED_ERROR.equals(errorCode)){
                        throw new ServiceAlreadyLinkedException();
                    }
                    else if (OUTDATED_VERSION_ERROR.equals(errorCode)){
                        throw new OutdatedVersionException();
                    }

                    throw new NetworkException("Unknown error");
                }
            }
            catch (Exception exception) {
                // Anything thrown inside the try, such as a ClassCastException when status or code
                // is not a String, is rethrown here wrapped in a NetworkException.
                throw new NetworkException(exception);
            }
        }
    }

    /**
     * Builds a new pool on each call, sized like the pools in fetchAll; the caller is responsible
     * for shutting it down.
     */
    private static ExecutorService executorService() {
        int cores = Runtime.getRuntime().availableProcessors() - 1;

        if (cores <= 0) {
            cores = 1;
        }

        return new ThreadPoolExecutor(
                cores, cores * 2, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    // endregion
}
