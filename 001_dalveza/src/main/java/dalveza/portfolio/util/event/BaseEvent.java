package dalveza.portfolio.util.event;

/**
 * Base of the server's events: {@link #dispatch()} hands the event to its handler.
 */
public abstract class BaseEvent implements Event
{
    protected BaseEvent()
    {
    }

    /**
     * Hands this event to the handler registered for its class, or to the default handler.
     */
    public void dispatch()
    {
        BaseEventDispatcher.dispatch(this);
    }
}
