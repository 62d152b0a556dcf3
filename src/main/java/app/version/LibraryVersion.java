/*
 * Immutable pair of a library name and a version string with value-based equality: equals and
 * hashCode both combine the two fields, so equal pairs collapse into one element of a hash set.
 */
package app.version;

import com.google.android.gms.internal.measurement.N_2;

/**
 * Encapsulation of a library and its version.
 */
public final class LibraryVersion {

  /** The name of the library. */
  public final String libraryName;

  /** The reported version of the library. */
  public final String version;

  /**
   * Only version is checked; a null version throws NullPointerException with message Null version,
   * while libraryName is stored as given.
   */
  public LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    } else if (object instanceof LibraryVersion) {
      LibraryVersion other = (LibraryVersion) object;
      final String libraryName = other.libraryName;
      if (this.libraryName.equals(libraryName) && this.version.equals(other.version)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Mixes the name hash with fixed constants, then XORs in the version hash, so objects that are
    // equal also hash alike.
    return (this.libraryName.hashCode() ^ 0xf4243) * 1000003 ^ this.version.hashCode();
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder("LibraryVersion{libraryName=").append(libraryName).append(", version=");
    return N_2.j(version, builder, "}");
  }
}
