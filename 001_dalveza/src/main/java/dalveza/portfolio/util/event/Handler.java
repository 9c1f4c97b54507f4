package dalveza.portfolio.util.event;

/**
 * Acts on events that {@link BaseEventDispatcher} hands it.
 */
public interface Handler
{
    void handle(Event event);
}
