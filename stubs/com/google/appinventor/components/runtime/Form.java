// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** The screen: an Activity that holds components and receives the events they dispatch. */
public class Form extends Activity implements ComponentContainer {
  public Activity $context() {
    return this;
  }

  public Form $form() {
    return this;
  }

  /** Receives each event of a component on this screen; an app's screen overrides it. */
  public void dispatchEvent(Component component, String eventName, Object... args) {
  }
}
