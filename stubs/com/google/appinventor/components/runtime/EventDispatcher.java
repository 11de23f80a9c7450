// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.runtime;

/**
 * This stub returns nothing, unlike App Inventor's, which returns whether a handler took the
 * event.
 */
public final class EventDispatcher {
  private EventDispatcher() {
  }

  /** Hands the event to the Form that the component is on. */
  public static void dispatchEvent(Component component, String eventName, Object... args) {
    ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
  }
}
