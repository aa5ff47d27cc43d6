/*
 * Decides whether the device language is Chinese and maps the result to a numeric system-type
 * code; the overload without arguments uses the application instance as its context.
 */
package cn.elreza.ko.util;

import android.content.Context;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.log.Logger;

import java.util.Locale;

///
/// 国际化辅助类
///
public class I18NUtils {
  private static final Logger LOG = Logger.getLogger(I18NUtils.class);

  public static final int KO_SYS_CHINESE_S = 0xA;
  public static final int KO_SYS_ENGLISH = 0xB;
  public static final int KO_SYS_PAD = 0xC;


  public static final boolean isChineseSystem(Context pContext) {
    Locale locale = pContext.getResources().getConfiguration().locale;
    String languageCode = locale.getLanguage();
    // Only the language part is compared, and all five constants share one Chinese language code,
    // so any Chinese locale returns true whatever its country or script.
    return languageCode.equals(Locale.CHINA.getLanguage()) // 中文大陆
        || languageCode.equals(Locale.CHINESE.getLanguage()) // 中文
        || languageCode.equals(Locale.TAIWAN.getLanguage()) // 繁体台湾
        || languageCode.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) // 繁体
        || languageCode.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()); // 简体大陆
  }

  public static final boolean isChineseSystem() {
    return isChineseSystem(KOApplication.getInstance());
  }

  public static final int getKoSystemType(Context pContext) {
    // Only KO_SYS_CHINESE_S or KO_SYS_ENGLISH is returned; every non-Chinese language maps to
    // English.
    return isChineseSystem(pContext) ? KO_SYS_CHINESE_S : KO_SYS_ENGLISH;
  }
}
