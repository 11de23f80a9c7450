// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.annotations;

public @interface SimpleFunction {
  String description();
}
