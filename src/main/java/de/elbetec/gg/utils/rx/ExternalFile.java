package de.elbetec.gg.utils.rx;

import java.util.Objects;

/**
 * A file to download: the same name, url and author count as one download, so DistinctSeconds can
 * drop repeats.
 */
public class ExternalFile {
    public final String name;
    public final String url;
    public final String author;

    public ExternalFile(String name, String url, String author) {
        this.name = name;
        this.url = url;
        this.author = author;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof ExternalFile))
            return false;
        ExternalFile other = (ExternalFile) o;
        return Objects.equals(name, other.name) && Objects.equals(url, other.url) && Objects.equals(author, other.author);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal files always share a hash code.
        return Objects.hash(name, url, author);
    }
}
