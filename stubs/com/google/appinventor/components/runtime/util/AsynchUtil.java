// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
  private AsynchUtil() {
  }

  public static void runAsynchronously(Runnable call) {
    new Thread(call).start();
  }
}
