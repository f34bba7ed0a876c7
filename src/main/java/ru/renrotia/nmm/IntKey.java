/*
 * Wraps a single int as an immutable key whose equality and hash both come straight from that int,
 * so two instances holding the same number are interchangeable in hash collections.
 */
package ru.renrotia.nmm;

public final class IntKey extends ValueKey {
  public final int value;

  public IntKey(int value) {
    this.value = value;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof IntKey) {
      return this.value == ((IntKey)obj).value;
    }

    return false;
  }

  @Override
  public final int hashCode() {
    return this.value;
  }

  @Override
  public final String toString() {
    Object[] values = new Object[]{Integer.valueOf(this.value)};
    // With names resolved to the single label a, an instance holding 5 prints as IntKey[a=5].
    String[] names = "a".length() == 0 ? new String[0] : "a".split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(IntKey.class.getSimpleName());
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
