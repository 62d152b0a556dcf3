// Stand-in for datatransport's Uploader (second name).
package uploader;

public class EventUploader extends scheduling.EventUploader {
}
