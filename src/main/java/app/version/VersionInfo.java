package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds a version string from a fixed set of libraries plus the libraries registered
 * in a registry.
 */
public final class VersionInfo {

  public final String versionString;
  public final CoroutineOperator registry;

  /**
   * Create a new {@code VersionInfo} object. Joins the provided libraries into the base
   * version string and retains the reference to the passed registry for further lookup.
   */
  public VersionInfo(Set<LibraryVersion> libraryVersions, CoroutineOperator libraryVersionRegistry) {
    // Fixed at construction; later registry changes appear only through buildUserAgent.
    this.versionString = joinLibraries(libraryVersions);
    this.registry = libraryVersionRegistry;
  }

  /**
   * Entries are written as name/version separated by single spaces, e.g. "a/1 b/2"; an empty set
   * gives "". Order follows the set's iterator.
   */
  public static String joinLibraries(Set<LibraryVersion> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      LibraryVersion info = iterator.next();
      builder.append(info.libraryName);
      builder.append('/');
      builder.append(info.version);
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /**
   * Generate the version string, including the libraries registered up to the point this
   * method is invoked.
   *
   * <p>If there are no registered libraries, the base version string is returned as is.
   */
  public final String buildUserAgent() {
    // Locks the registry's set while copying it; the copies are snapshots, so later reads do not
    // touch the shared set.
    CoroutineOperator registry = this.registry;
    Set<LibraryVersion> authed;
    synchronized ((HashSet) registry.libraryVersions) {
      authed = Collections.unmodifiableSet(new LinkedHashSet<LibraryVersion>((HashSet) registry.libraryVersions));
    }
    // Without registered libraries the base string is returned, avoiding a trailing space.
    if (authed.isEmpty()) {
      return this.versionString;
    }
    Set<LibraryVersion> registered;
    synchronized ((HashSet) registry.libraryVersions) {
      registered = Collections.unmodifiableSet(new LinkedHashSet<LibraryVersion>((HashSet) registry.libraryVersions));
    }
    // Base and registry entries are joined with one space, e.g. "a/1" and "b/2" give "a/1 b/2".
    return this.versionString + ' ' + joinLibraries(registered);
  }
}
