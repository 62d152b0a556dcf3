// Plain stand-in for firebase-common's FirebaseApp: name, ensureActive() (checkNotDeleted) and
// persistenceKey().
package appcore;

public class CoreApp {

    public String name;

    /**
     * Does nothing; FirebaseApp's throws IllegalStateException once deleted.
     */
    public void ensureActive() {
    }

    public String persistenceKey() {
        return name;
    }
}
