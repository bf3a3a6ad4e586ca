package com.callalin.core.boundaries;

import android.content.Context;

/**
 * A Boundary is an interface between the domain logic and the outside-world (eg: the network, the internal database, the android broadcasts, etc).
 * Each of these boundaries has an android implementation and a pure java implementation that allows to reuse the entire business logic code with minor changes outside the domain itself.
 */
public class Boundary {

  /**
   * Starts null only if a caller passes null; setApplicationContext can replace it at any time, so
   * subclasses should read it through the getter on each use rather than caching it.
   */
  private Context mApplicationContext = null;

  /**
   * Default constructor. It takes the android application context to be used easily from any android boundary created.
   *
   * @param applicationContext Android application context.
   */
  public Boundary( Context applicationContext ) {
    this.mApplicationContext = applicationContext;
  }

  /**
   * This will not be null in under normal operations, but it can return null if the Application context has not been set before.
   *
   * @return the Android application context.
   */
  public Context getApplicationContext() {
    return mApplicationContext;
  }

  /**
   * Allows to set the android application context to be used from any boundary.
   *
   * @param context Android application context.
   */
  public void setApplicationContext( Context context ) {
    this.mApplicationContext = context;
  }
}
