/*
 * Shows an About list whose entries are picked by id, and sends each tap to a browser, market,
 * dialog or email intent. onCreate reads update infos and market intents, then buildMenuItems
 * drops the ids whose feature is unavailable, leaving menuItemIds as the map from list position to
 * entry id. The static licenseEntries and purchasedProducts feed both buildMenuItems and
 * buildUpdateText. Fields carry state between calls: buildUpdateText records updateUri, which tap
 * id 6 checks; buildPurchaseStatusText sets clearDataSuggested, which tap id 7 reads.
 * pendingPlayStoreLaunch holds a Play store visit over to onResume, so the refresh prompt appears
 * on return.
 */
package com.lannora.dictroid.ui;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannora.dictroid.billing.BillingManager;
import com.lannora.dictroid.billing.BillingSupport;
import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppCatEntry;
import com.lannora.dictroid.util.AppCatLoader;
import com.lannora.dictroid.util.AppInfo;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.MarketManager;
import com.lannora.hanping.app.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * About screen listing app, dictionary, purchase and developer contact
 * entries.
 */
public class AboutActivity extends ListActivity implements
    AdapterView.OnItemLongClickListener {

  /**
   * Dicts that have been purchased.
   */
  public static Collection purchasedProducts;

  /**
   * Installed dictionaries shown in the list.
   */
  public static Collection licenseEntries;

  private static final String tag = AboutActivity.class.getSimpleName();

  /**
   * Starts as an empty list rather than null; onCreate replaces it before buildMenuItems checks
   * isEmpty, and tap id 5 opens the companyUrl of its first element.
   */
  List<AppInfo> updateInfos = Collections.emptyList();

  com.lannora.dictroid.framework.AppController frameworkHelper;

  /**
   * {@link Intent} for the developer's apps.
   */
  private Intent devAppIntent;

  /**
   * {@link Intent} for the Pro app.
   */
  private Intent proAppIntent;

  /**
   * Positive ids are actionable entries and negative ids are the header placed before them, e.g.
   * -4 precedes 5; a header is removed together with its entries so no header is left without
   * items.
   */
  Integer[] menuItemIds;

  /**
   * Set only by tap id 7 when it opens the Play store app, and cleared by every tap, every key
   * press and onResume.
   */
  private boolean pendingPlayStoreLaunch = false;

  /**
   * Holds the uri of the first installed dict whose catalog version is newer than the installed
   * one, as found by buildUpdateText; tap id 6 does nothing while it is null.
   */
  Uri updateUri = null;

  /**
   * True only when the billing support reason is the clear-data-on-Play-store message; tap id 7
   * then opens the Play store app details instead of refreshing purchases.
   */
  private boolean clearDataSuggested;

  /**
   * When set, the updated dict is flagged as needing a restart instead of as
   * having an update available.
   */
  static boolean restartNeeded = false;

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A cache color hint of 0 (transparent) stops the list from painting an opaque background
    // while scrolling.
    getListView().setCacheColorHint(0);
    frameworkHelper =
        com.lannora.dictroid.framework.AppController
            .getInstanceWithListener(this);
    updateInfos = PinyinUtils.getAudioInfos();
    // Either market intent may be null; a null devAppIntent removes entry 9, and a null
    // proAppIntent makes tap id 4 show the upgrade dialog instead.
    devAppIntent = frameworkHelper.licenseManager.getMarketIntentIfSupported("lannora", true);
    proAppIntent =
        frameworkHelper.licenseManager
            .getMarketIntentIfSupported("com.lannora.hanping.app.pro", false);

    /*
     * Implementation note: we explicitly declare the item IDs to use, instead
     * of simply using position IDs, because depending on the user's situation,
     * the list may be condensed.
     */
    menuItemIds = buildMenuItems();

    setListAdapter(new AboutListAdapter(this));
    // Both click handlers index menuItemIds by position, so the array has to be built before these
    // listeners can fire.
    getListView().setOnItemLongClickListener(this);
    getListView().setLongClickable(true);
  }

  @Override
  public void onDestroy() {
    com.lannora.dictroid.framework.AppController.resetAnalytics(this);
    super.onDestroy();
  }

  /**
   * Builds the full id sequence and then removes ids by value. Integer.valueOf is needed because
   * remove(int) removes by index: remove(-2) would throw instead of removing the -2 header.
   */
  private Integer[] buildMenuItems() {
    Integer[] ids =
        new Integer[] { -1, 1, 2, 3, 4, -2, 6, -3, 7, -4, 5, -5, 8, -6, 9, 10,
          11, 12 };
    List<Integer> idList = new ArrayList<Integer>(Arrays.asList(ids));

    /* Don't offer the Pro upgrade in the Pro build or without a market */
    if (AppUtils.isProBuild(this)
        || !MarketManager.getInstance(this).canOpenMarket(true)) {
      idList.remove(Integer.valueOf(4));
    }

    // With no installed dict entries, the dictionary header -2 and entry 6 are removed.
    if (licenseEntries == null || licenseEntries.isEmpty()) {
      idList.remove(Integer.valueOf(-2));
      idList.remove(Integer.valueOf(6));
    }

    /* hide purchase status when in-app billing is unavailable */
    if (BillingManager.checkAvailability(false, this) == Boolean.FALSE) {
      if (!BillingManager.isSupported(this)) {
        idList.remove(Integer.valueOf(-3));
        idList.remove(Integer.valueOf(7));
      }
    }

    /* if no updates, don't show updates available button */
    if (updateInfos.isEmpty()) {
      idList.remove(Integer.valueOf(5));
    }

    /* drop the header of the updates item when that item is gone */
    if (!idList.contains(5)) {
      idList.remove(Integer.valueOf(-4));
    }

    // Entry 8 and its header -5 appear only in the Pro build.
    if (!AppUtils.isProBuild(frameworkHelper.appContext)) {
      idList.remove(Integer.valueOf(8));
      idList.remove(Integer.valueOf(-5));
    }

    /* don't show "more apps" link if there is no intent for it */
    if (devAppIntent == null) {
      idList.remove(Integer.valueOf(9));
    }

    // For a non-Pro build where everything else is available, the result is
    // {-1,1,2,3,4,-2,6,-3,7,-4,5,-6,9,10,11,12}.
    return idList.toArray(new Integer[0]);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The position is valid for menuItemIds only because the list shows exactly one row per
    // remaining id.
    int menuItemId = menuItemIds[position];
    pendingPlayStoreLaunch = false;
    Intent intent = null;

    switch (menuItemId) {
      case 1:
        intent = AppUtils.getAppDetailsIntent(getPackageName());
        break;

      case 2:
        intent = StartupDialogs.releaseNotesIntent(this);
        break;

      case 3:
        intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_website_url)));
        break;

      // Returns directly, so the shared launch code at the end is skipped.
      case 4:
        if (!AppUtils.isNetworkConnected(this)
            || proAppIntent == null) {
          new DialogHelper(this).showDefaultUpgradeDialog();
        } else {
          startActivity(proAppIntent);
        }
        return;

      case 9:
        intent = devAppIntent;
        break;

      case 8:
        intent =
            new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.scut_gpen_website_url)));
        break;

      // Opens the company page of the first update info; nothing happens when that url is null.
      case 5:
        if (!updateInfos.isEmpty()) {
          AppInfo updateInfo = updateInfos.get(0);
          if (updateInfo.companyUrl != null) {
            intent =
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateInfo.companyUrl.toString()));
          }
        }
        break;

      case 6:
        if (updateUri != null) {
          new DialogHelper(this)
              .showNoInternetDialog(new AboutRunnable(this));
        }
        break;

      // When licenses are locked, nothing happens. If clear data is suggested, the Play store
      // details are opened and pendingPlayStoreLaunch makes onResume show the refresh prompt on
      // return. Otherwise the prompt is shown immediately.
      case 7:
        if (!frameworkHelper.prefs.isLicensesLocked()) {
          if (clearDataSuggested) {
            intent = AppUtils.getAppDetailsIntent("com.android.vending");
          }
          if (intent != null) {
            pendingPlayStoreLaunch = true;
          } else {
            showUpdatePrompt();
          }
        }
        break;

      case 11:
        intent =
            new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.dev_twitter_url)));
        break;

      case 10:
        intent =
            new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.dev_blog_url)));
        break;

      // Returns after starting the chooser, so the shared launch code is skipped.
      case 12:
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
            new String[] { getString(R.string.dev_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
            com.lannora.dictroid.framework.AppInfo.getAppName(frameworkHelper.appContext));
        File envFile = writeSetupInfoFile();
        // Without a setup file, the status pairs go into the body as Map.toString text, e.g. {a=1,
        // appVersionCode=42}.
        if (envFile == null) {
          emailIntent.setType("text/plain");
          Map<String, String> envMap = frameworkHelper.getStatusMap();
          /* include version code */
          envMap.put("appVersionCode", String.valueOf(AppUtils.getVersionCode(this)));
          emailIntent.putExtra(Intent.EXTRA_TEXT,
              "Please enter comments/bugs here:\n\n\nInformation about your setup:\n\n"
                  + envMap.toString());
        } else {
          // With a file, it is attached as a file uri stream and the body only asks for comments.
          emailIntent.setType("vnd.android.cursor.dir/email");
          emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(envFile));
          emailIntent.putExtra(Intent.EXTRA_TEXT,
              "Please enter comments/bugs here:\n\n");
        }
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailIntent, "Send email to dev"));
        return;
      default:
        break;
    }

    // A failed launch, such as no app handling the intent, is reported with the intent's data uri
    // instead of crashing the activity.
    if (intent != null) {
      try {
        startActivity(intent);
      } catch (Exception e) {
        ErrorReporter.logErrorAndReport("aboutStartActivityError", e,
            Collections.singletonMap("uri", String.valueOf(intent.getData())),
            this);
      }
    }
  }

  /**
   * Refreshes the purchase information through the dialog helper.
   */
  private void showUpdatePrompt() {
    new DialogHelper(this)
        .showNoInternetDialog(new FetchPurchaseRunnable(this));
  }

  /** {@inheritDoc} */
  @Override
  public void onResume() {
    super.onResume();
    // The flag is cleared before the prompt is shown, so a later resume does not show it again.
    if (pendingPlayStoreLaunch) {
      pendingPlayStoreLaunch = false;
      showUpdatePrompt();
    }
  }

  /**
   * If any key pressed, reset that we launched the Play store, so the
   * connect/update prompt is not triggered upon returning to this activity.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = super.onKeyDown(keyCode, event);
    pendingPlayStoreLaunch = false;
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position,
      long id) {
    // Only entry 1 consumes the long press, even when no market intent exists; every other id
    // returns false.
    boolean consumed = true;
    switch (menuItemIds[position]) {
      case 1:
        Intent marketIntent =
            MarketManager.getInstance(this).getMarketIntent(false);
        if (marketIntent != null) {
          startActivity(marketIntent);
        }
        break;

      default:
        consumed = false;
        break;
    }
    return consumed;
  }

  private File writeSetupInfoFile() {
    // Without write permission it returns null, and tap id 12 falls back to putting the info in
    // the message body.
    if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      Log.d(tag,
          "Does not have permission to write to SD card, so just include the info in message body");
      return null;
    }

    File envFile = null;
    try {
      Map<String, String> envMap = frameworkHelper.getStatusMap();
      envFile =
          new File(Environment.getExternalStorageDirectory(),
              "Information-about-your-setup.txt");
      // Writes one key=value line per status entry to a fixed file on external storage; the
      // IOException catch also covers a file that cannot be opened.
      PrintStream envFileBuff = new PrintStream(envFile);
      for (Map.Entry<String, String> entry : envMap.entrySet()) {
        envFileBuff.print(entry.getKey() + "=" + entry.getValue());
        envFileBuff.println();
      }
      envFileBuff.close();
    } catch (IOException e) {
      ErrorReporter.logError("envFileError", e, this);
      envFile = null;
    }
    return envFile;
  }

  final CharSequence buildUpdateText() {
    CharSequence result;
    if (licenseEntries == null) {
      result = "";
    } else {
      Set<BuiltInDict> missingDicts;
      // missingDicts starts as every purchased product; each installed purchased dict is removed
      // below, so only those not installed remain.
      if (purchasedProducts == null || purchasedProducts.isEmpty()) {
        missingDicts = new LinkedHashSet<BuiltInDict>();
      } else {
        missingDicts = new LinkedHashSet<BuiltInDict>(purchasedProducts);
      }

      SpannableStringBuilder text = new SpannableStringBuilder();
      AppCat updateList = AppCatLoader.appCat;
      for (DictionaryInfo entry : (Collection<DictionaryInfo>) licenseEntries) {
        BuiltInDict sourceDict = BuiltInDict.fromUri(entry.dictUri);
        boolean updateAvailable = false;
        if (updateList != null && sourceDict != null) {
          AppCatEntry updateEntry =
              updateList.getEntry(sourceDict.getLanguage(), sourceDict.getUri());
          // Example: installed versionCode 3 and catalog versionCode 4 marks an update; equal
          // versions do not.
          if (updateEntry != null && updateEntry.versionCode > entry.versionCode) {
            updateAvailable = true;
            // Only the first dict with an update is remembered.
            if (updateUri == null) {
              updateUri = sourceDict.getUri();
            }
          }
        }
        if (text.length() > 0) {
          text.append("\n\n");
        }
        text.append(entry.name);
        text.append(' ');
        text.append(entry.versionName);
        // Purchased/free labels appear only when at least one purchase is known.
        if (purchasedProducts != null && !purchasedProducts.isEmpty()) {
          int resId =
              purchasedProducts.contains(sourceDict) ? R.string.purchased
                  : R.string.free;
          if (purchasedProducts.contains(sourceDict)) {
            missingDicts.remove(sourceDict);
          }
          text.append(' ').append('(').append(getString(resId)).append(')');
        }
        int extraStart = text.length();
        if (entry.description != null && !"".equals(entry.description)) {
          text.append('\n');
          text.append(entry.description);
        }
        String copyright = (sourceDict == null) ? null : sourceDict.getCopyright();
        if (copyright != null) {
          text.append("\n\n").append(copyright);
          int copyrightStart = text.length() - copyright.length();
          text.setSpan(new StyleSpan(Typeface.ITALIC), copyrightStart,
              text.length(), 0);
        }
        TextAppearanceSpan spanExtra =
            new TextAppearanceSpan(this, android.R.style.TextAppearance_Small);
        text.setSpan(spanExtra, extraStart, text.length(), 0);
        if (updateAvailable) {
          int resId;
          // sourceDict is non-null here because updateAvailable is set only inside the sourceDict
          // null check; the restart text applies only to the dict recorded in updateUri.
          if (sourceDict.getUri().equals(updateUri) && restartNeeded) {
            resId = R.string.please_restart_hanping;
          } else {
            resId = R.string.update_available;
          }
          text.append("\n* ").append(getString(resId)).append(" *");
        }
      }

      /*
       * Show dicts that were purchased but are not installed, after the
       * installed ones.
       */
      for (BuiltInDict appName : missingDicts) {
        if (text.length() > 0) {
          text.append("\n\n");
        }
        text.append(appName.getDisplayName()).append(' ').append('(')
            .append(getString(R.string.purchased_not_installed)).append(')');
      }
      result = text;
    }
    return result;
  }

  /**
   * Every branch assigns clearDataSuggested, so the field always matches the status text last
   * built.
   */
  final CharSequence buildPurchaseStatusText() {
    CharSequence statusText;
    if (frameworkHelper.prefs.isLicensesLocked()) {
      clearDataSuggested = false;
      statusText = getText(R.string.licenses_locked);
    } else if (BillingManager.checkAvailability(false, this) == Boolean.FALSE) {
      BillingSupport support = BillingManager.support;
      SpannableStringBuilder text =
          new SpannableStringBuilder(
              getString(R.string.in_app_billing_unavailable));
      // A null or SUPPORTED reason adds no extra explanation and suggests no data clearing.
      if (support == null || support == BillingSupport.SUPPORTED) {
        clearDataSuggested = false;
      } else {
        int resId = support.resId;
        clearDataSuggested =
            (resId == R.string.please_clear_data_on_play_store_app);
        int extraStart = text.length();
        text.append("\n\n").append(getString(resId));
        TextAppearanceSpan spanExtra =
            new TextAppearanceSpan(this, android.R.style.TextAppearance_Small);
        text.setSpan(spanExtra, extraStart, text.length(), 0);
      }

      // The refresh hint is left out when clearing data is suggested, because tap id 7 then opens
      // the Play store rather than refreshing.
      if (!clearDataSuggested) {
        text.append("\n\n").append(
            getString(R.string.touch_to_refresh_purchase_info));
      }

      statusText = text;
    } else {
      clearDataSuggested = false;
      statusText = getString(R.string.touch_to_refresh_purchase_info);
    }
    return statusText;
  }
}
