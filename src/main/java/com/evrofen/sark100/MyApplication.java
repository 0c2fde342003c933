/*
 * Application subclass with no members of its own.
 */
package com.evrofen.sark100;

import android.app.Application;

public class MyApplication extends Application {
}
