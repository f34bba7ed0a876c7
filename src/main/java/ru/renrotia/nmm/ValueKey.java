package ru.renrotia.nmm;

/**
 * Base type of the app's value keys (IntKey, StringLongKey); each key defines its own equality,
 * hash and text, so the base carries nothing.
 */
public abstract class ValueKey {
}
