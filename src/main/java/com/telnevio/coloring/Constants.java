/*
 * An empty final class that declares no members.
 */
package com.telnevio.coloring;

public final class Constants {
}
