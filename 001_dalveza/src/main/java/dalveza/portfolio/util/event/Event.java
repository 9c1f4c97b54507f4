package dalveza.portfolio.util.event;

/**
 * Something that happened in the server which handlers may act on
 * (run scripts, send notification e-mails).
 */
public interface Event
{
    /**
     * @return the kind of event, such as "GALLERY_CHANGED_EVENT"
     */
    String getType();
}
