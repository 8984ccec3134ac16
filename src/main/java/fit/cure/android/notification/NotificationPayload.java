package fit.cure.android.notification;

/**
 * What one of the app's own push messages carries: its id, the title and body it shows, and the
 * link a tap opens.
 */
public class NotificationPayload {
    public final String notificationId;
    public final String title;
    public final String body;
    public final String link;

    public NotificationPayload(String notificationId, String title, String body, String link) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.link = link;
    }
}
