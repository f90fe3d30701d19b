/*
 * Static helpers that bind a context to AppSessionService through an explicit intent naming the
 * service class in this package. bindSession wraps session callbacks in a connection that
 * registers a status listener once the service is ready. getLangDrawable picks the flag drawable
 * for a language.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;

import java.util.Collections;

public class ServiceBinder {

  static final String TAG = ServiceBinder.class.getSimpleName();

  public static boolean bindSession(SessionCallbacks callbacks, Context context) {
    return bindServiceWithListener(new SessionServiceConnection(callbacks), context);
  }

  public static boolean bindServiceWithListener(SessionInitCallback setup, Context context) {
    Intent intent = createServiceIntent(context);
    ServiceBinding binding = new ServiceBinding(setup, context, intent);
    Log.d(TAG, "bindService(" + binding + ")");
    // BIND_AUTO_CREATE creates the service if it is not running; the call returns false when no
    // binding can be made.
    return context.bindService(intent, binding, Context.BIND_AUTO_CREATE);
  }

  private static Intent createServiceIntent(Context context) {
    Intent intent = new Intent();
    intent.setClassName(context.getPackageName(), AppSessionService.class.getName());
    return intent;
  }

  public static int getLangDrawable(Language subject) {
    // EN and any other language, including null, get the English flag; only ZH differs, and non-EN
    // cases are logged.
    int flagDrawable = R.drawable.lang_en;
    if (Language.ZH.equals(subject)) {
      flagDrawable = R.drawable.lang_zh;
    } else if (!Language.EN.equals(subject)) {
      ErrorReporter.logEventNoContext("langDrawableMissing",
          Collections.singletonMap("subjectCode", String.valueOf(subject)));
    }
    return flagDrawable;
  }
}
