/*
 * Declares the calls the domain makes to the remote service: sign up and sign in (also through a
 * service access token), push token linking, and fetching or changing alerts, hooks, categories,
 * events, notifications and user parameters. An implementation keeps an authorization token, set
 * with setAuthorizationToken and read back with getAuthorizationToken. Every other method declares
 * throws Exception and returns raw Map or List results, so callers must handle the checked
 * failures and read fields by key.
 */
package com.callalin.core.boundaries.network;

import com.callalin.core.entities.UserParameter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Network {

  /**
   * Direction of a paged query relative to a reference point: none, since it, or until it.
   * fetchNotifications and the paged fetchEvents overloads take it.
   */
  enum Reference {
    NONE,
    SINCE,
    UNTIL
  }

  /**
   * String constants shared by implementations and callers of this interface.
   */
  String HOOKS = "hooks";
  String ALERTS = "alerts";

  String USER_INFO = "user_info";
  String USER_PARAMETERS = "user_parameters";
  String CATEGORIES = "categories";
  String ALL_TIME_POPULAR_ALERTS = "all_time_popular_alerts";
  String MONTH_POPULAR_ALERTS = "month_popular_alerts";
  String WEEK_POPULAR_ALERTS = "week_popular_alerts";
  String USER_IDENTIFIER = "userIdentifier";
  String EVENTS = "events";
  String AUTH_TOKEN = "authToken";

  void setAuthorizationToken( String authorizationKey );
  String getAuthorizationToken();

  void linkDevicePushToken( String deviceToken ) throws Exception;
  void unlinkDevicePushToken( String deviceToken ) throws Exception;
  Map signUp( String email, String password ) throws Exception;
  Map signIn( String email, String password ) throws Exception;
  Map signInWithService( String service, String accessToken ) throws Exception;
  List<Map> fetchUserParameters() throws Exception;
  void addUserParameter( UserParameter parameter ) throws Exception;
  List<Map> fetchHooks() throws Exception;
  List<Map> fetchCategories() throws Exception;
  List<Map> fetchConversations() throws Exception;
  Object ping( String userId ) throws Exception;
  void setTimezone( String timezone ) throws Exception;
  /**
   * Pages notifications relative to an anchor notification identifier, in the direction given by
   * referenceType, optionally for one alert and up to a limit.
   */
  List<Map> fetchNotifications( String referenceIdentifier, Reference referenceType, String alertIdentifier, String limit ) throws Exception;
  List<Map> fetchAlerts() throws Exception;
  List<Map> fetchRecommendedAlerts() throws Exception;
  /**
   * Three fetchEvents overloads: no arguments, a reference date with a direction, and the same
   * again with a limit passed as a string.
   */
  List<Map> fetchEvents() throws Exception;
  List<Map> fetchEvents( Date referenceDate, Reference referenceType ) throws Exception;
  List<Map> fetchEvents( Date referenceDate, Reference referenceType, String limit ) throws Exception;
  /**
   * excludeEvents leaves the events out of the combined result.
   */
  Map fetchAll( boolean excludeEvents ) throws Exception;
  Map updateAlert( Map alert, String alertIdentifier ) throws Exception;
  Map createAlert( Map alert ) throws Exception;
  Map cloneAlert( String alertIdentifier ) throws Exception;
  void deleteAlert( String alertIdentifier ) throws Exception;
  List<Map> fetchRelatedAlerts( String alertIdentifier ) throws Exception;
  void resetAccount( String email ) throws Exception;
  List<Map> fetchFavouriteNotifications() throws Exception;
  void favouriteNotification( String notificationIdentifier ) throws Exception;
  void unfavouriteNotification( String notificationIdentifier ) throws Exception;
  Map fetchHooksAndCategories() throws Exception;
  Map fetchPopularAlerts() throws Exception;
  List searchFormItems( String type, String query ) throws Exception;
  List searchAlerts( String query ) throws Exception;
  String sendDebugPush( String userId, String action, String password ) throws Exception;
}
