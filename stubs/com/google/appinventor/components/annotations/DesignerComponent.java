// Stand-in for App Inventor's runtime (the host program that loads extensions): only what TaifunFTP uses.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
  int version();
  String description();
  ComponentCategory category();
  boolean nonVisible();
  String iconName();
}
