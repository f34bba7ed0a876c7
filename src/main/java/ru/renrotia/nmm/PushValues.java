package ru.renrotia.nmm;

/**
 * Cleans values from push data before they reach notifications, deep links and actions.
 */
final class PushValues {
  private PushValues() {
  }

  /**
   * The normalized id when it passes ConversationIds.PATTERN, otherwise "".
   */
  static String safeId(String raw) {
    // The match is made on the trimmed value, so " c1 " passes and becomes "c1". Both null and ""
    // give "".
    if (raw == null || !ConversationIds.PATTERN.matcher(raw.trim()).matches()) {
      return "";
    }
    return ConversationIds.normalize(raw);
  }

  /**
   * Each run of control characters becomes one space, so words stay apart; text left blank gives
   * the fallback.
   */
  static String safeText(String raw, String fallback) {
    String text = raw == null ? "" : raw.replaceAll("\\p{Cc}+", " ").trim();
    return text.isEmpty() ? fallback : text;
  }
}
