// Stand-in for datatransport's Uploader (third name).
package upload;

public class RetryScheduler extends scheduling.EventUploader {
}
