package AlmeVio;

import java.util.Locale;

/**
 * Translates a message template into the language of the default locale, where Messages has a
 * translation for it.
 */
public class Localizer {
  public static String translate(String text) {
    return Messages.INSTANCE.translate(Locale.getDefault().getLanguage(), text);
  }
}
