/*
 * Plain category record: a nullable id and a name that starts as an empty string, not null.
 */
package de.elbetec.gg.model;

/**
 * Document category; the id is the server's.
 */
public class Category {

    public Long id;
    public String name = "";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
