/*
 * Immutable key pairing a name with a long version; two keys are equal only when both version and
 * name match, and two null names count as equal.
 */
package ru.renrotia.nmm;

import java.util.Objects;

public final class StringLongKey extends ValueKey {
  public final long version;
  public final String name;

  public StringLongKey(String name, long version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof StringLongKey) {
      StringLongKey other = (StringLongKey)obj;
      if (this.version == other.version && Objects.equals(this.name, other.name)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    // The hash adds the name hash to 31 times the version hash, so equal keys hash equally; a null
    // name contributes 0.
    return Objects.hashCode(this.name) + Long.hashCode(this.version) * 31;
  }

  @Override
  public final String toString() {
    Object[] values = new Object[]{this.name, Long.valueOf(this.version)};
    // For name chat and version 3 the output is StringLongKey[a=chat, b=3].
    String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(StringLongKey.class.getSimpleName());
    builder.append("[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
