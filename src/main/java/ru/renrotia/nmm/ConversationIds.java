package ru.renrotia.nmm;

import java.util.regex.Pattern;

/**
 * The one id rule for push data and notification actions; ids end up as a segment of a server
 * URL path.
 */
final class ConversationIds {
  /**
   * Letters, digits, '_' and '-', 1 to 128 of them: nothing that could leave or split a path
   * segment, such as '/', '?', '%' or "..".
   */
  static final Pattern PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,128}");

  private ConversationIds() {
  }

  /**
   * The form that is sent; callers check the trimmed id against PATTERN first.
   */
  static String normalize(String id) {
    // Only trims: it neither checks nor escapes, so an id that fails PATTERN passes through
    // unchanged.
    return id.trim();
  }
}
