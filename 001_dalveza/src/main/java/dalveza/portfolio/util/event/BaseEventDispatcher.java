package dalveza.portfolio.util.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes events to handlers: an event goes to the handler registered for its class,
 * else to the default handler; with neither it is dropped (logged at debug level).
 */
public class BaseEventDispatcher
{
    private static final Logger log = LoggerFactory.getLogger(BaseEventDispatcher.class);

    private static final Map<Class<? extends Event>, Handler> handlers = new ConcurrentHashMap<>();
    private static volatile Handler defaultHandler;

    public static void setDefaultHandler(Handler handler)
    {
        defaultHandler = handler;
    }

    public static void addEventHandler(Class<? extends Event> eventClass, Handler handler)
    {
        handlers.put(eventClass, handler);
    }

    public static void dispatch(Event event)
    {
        Handler handler = handlers.get(event.getClass());
        if (handler == null)
        {
            handler = defaultHandler;
        }
        if (handler == null)
        {
            log.debug("No handler for event " + event.getType());
            return;
        }
        handler.handle(event);
    }
}
