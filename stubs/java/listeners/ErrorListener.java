// Plain stand-in for a Play services failure listener (OnFailureListener).
package listeners;

public interface ErrorListener {

    void onError(Exception e);
}
