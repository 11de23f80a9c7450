/*
 * Runs one TaifunFTP function by hand against a real server, under Robolectric. It builds a
 * Screen1 activity and sets the connection properties from system properties. It then calls the
 * named method by reflection and idles the main looper until Screen1 records an event or 30
 * seconds pass. The only state shared between the threads is the eventArrived flag, which
 * dispatchEvent sets and the waiting loop polls.
 */
package com.cyreza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app: a screen with the component on it, one function called, its event printed.
 * mvn -q test -Dtest=FtpExample -Dftp.server=127.0.0.1 -Dftp.user=U -Dftp.password=P -Dftp.call=Download -Dftp.args=file:///tmp/in,/,a.txt
 */
@RunWith(RobolectricTestRunner.class)
public class FtpExample {
  public static class Screen1 extends Form {
    /**
     * This is volatile so that the polling loop on the test thread sees a write made from any
     * other thread that dispatches the event.
     */
    volatile boolean eventArrived;

    @Override
    public void dispatchEvent(Component component, String eventName, Object... args) {
      // Every event is expected to carry at least two arguments, the success flag and the
      // response; fewer would throw ArrayIndexOutOfBoundsException here.
      System.out.println(eventName + ": successful=" + args[0] + ", response=" + args[1]);
      eventArrived = true;
    }
  }

  @Test
  public void run() throws Exception {
    Screen1 screen1 = Robolectric.buildActivity(Screen1.class).create().get();
    TaifunFTP ftp = new TaifunFTP(screen1);
    ftp.ServerAddress(System.getProperty("ftp.server"));
    ftp.UserId(System.getProperty("ftp.user"));
    ftp.Password(System.getProperty("ftp.password"));
    ftp.UseFileTypeBinary(Boolean.parseBoolean(System.getProperty("ftp.binary", "true")));
    Object[] args = System.getProperty("ftp.args", "").split(",", -1);
    // Methods are matched by name and parameter count only, so every overload of that arity is
    // invoked. Since all arguments are Strings, a parameter of any other type makes invoke throw
    // IllegalArgumentException.
    for (Method function : TaifunFTP.class.getMethods()) {
      if (function.getName().equals(System.getProperty("ftp.call")) && function.getParameterCount() == args.length) {
        System.out.println(function.getName() + Arrays.toString(args));
        function.invoke(ftp, args);
      }
    }
    // The loop makes at most 600 passes of 50 ms each, which is 30 seconds. Idling runs the tasks
    // posted to Robolectric's main looper, which would otherwise not run on their own.
    for (int i = 0; i < 600 && !screen1.eventArrived; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    if (!screen1.eventArrived) {
      System.out.println("no event within 30 seconds");
    }
  }
}
