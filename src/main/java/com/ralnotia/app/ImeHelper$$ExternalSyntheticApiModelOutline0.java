/*
 * Declares an empty public final class with no fields or methods.
 */
package com.ralnotia.app;

public final class ImeHelper$$ExternalSyntheticApiModelOutline0 {
}
