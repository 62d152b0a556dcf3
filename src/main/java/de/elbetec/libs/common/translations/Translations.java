/*
 * Keeps one process-wide registry of language packs keyed by language code and answers phrase
 * lookups for whatever code is in currentLanguage. Packs are filled either from an XML asset read
 * through Filesystem or from a map, and repeated loads for the same code merge into one pack.
 * Lookups fall back to returning the phrase id itself when no pack exists for the current
 * language.
 */
package de.elbetec.libs.common.translations;

import android.content.Context;
import android.util.Log;

import de.elbetec.libs.common.filesystem.Filesystem;

import java.util.HashMap;
import java.util.Map;

public class Translations {
  private final static String TAG = "i18n";

  /**
   * Public and mutable; changing it switches the pack that getPhraze and hasPhraze consult, with
   * no check that a pack for the code was ever loaded.
   */
  public String currentLanguage = "en";
  private Map<String, TranslationsLangpack> langpacks;

  private Translations() {
    langpacks = new HashMap<>();
  }

  public static Translations getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * When the asset cannot be read this logs and returns, leaving any pack already loaded for lang
   * unchanged.
   */
  public void loadLangpack(String lang, String assetLangfile, Context context) {
    Log.d(TAG, "loading "+assetLangfile);
    String content = Filesystem.getAssetContent(context, assetLangfile);
    if (content == null){
      Log.e(TAG, "cannot load assets file");
      return;
    }

    TranslationsLangpack lp = langpacks.get(lang);
    if (lp == null){
      lp = new TranslationsLangpack();
      langpacks.put(lang, lp);
    }
    lp.load(content);
  }

  /**
   * Example: with currentLanguage "de" and no "de" pack, getPhraze("ok") returns "ok".
   */
  public String getPhraze(String phrazeId) {
    TranslationsLangpack lp = langpacks.get(currentLanguage);
    if (lp != null) {
      return lp.getPhraze(phrazeId);
    }
    return phrazeId;
  }

  /**
   * Nested holder class, so the single instance is created when getInstance first touches this
   * class.
   */
  public static class InstanceHolder {
    public static final Translations instance =  new Translations();

    private InstanceHolder() {
    }
  }

  public void loadLangpack(String lang, Map<String, String> phazes) {
    TranslationsLangpack lp = langpacks.get(lang);
    if (lp == null){
      lp = new TranslationsLangpack();
      langpacks.put(lang, lp);
    }
    lp.load(phazes);
  }

  public boolean hasPhraze(String phrazeId) {
    TranslationsLangpack lp = langpacks.get(currentLanguage);
    if (lp != null) {
      return lp.hasPhraze(phrazeId);
    }
    return false;
  }
}
