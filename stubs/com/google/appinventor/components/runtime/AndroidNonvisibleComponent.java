// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
