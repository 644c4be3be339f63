/*
 * Stand-in for the hybrid engine's application info, as far as the application delegates need it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
