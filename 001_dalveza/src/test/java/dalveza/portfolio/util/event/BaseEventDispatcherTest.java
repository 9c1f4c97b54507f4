/*
 * Checks that BaseEventDispatcher hands an event to the handler registered for its class and falls
 * back to the default handler for any other class. The two event classes differ only in getType,
 * and the recording handlers keep each event so that the test can check identity. The default
 * handler is static state, so teardown sets it back to null before later tests run.
 */
package dalveza.portfolio.util.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BaseEventDispatcherTest
{
    private static class RecordingHandler implements Handler
    {
        final List<Event> handled = new ArrayList<>();

        public void handle(Event event)
        {
            handled.add(event);
        }
    }

    private static class SpecialEvent extends BaseEvent
    {
        public String getType()
        {
            return "SPECIAL_EVENT";
        }
    }

    private static class OtherEvent extends BaseEvent
    {
        public String getType()
        {
            return "OTHER_EVENT";
        }
    }

    @After
    public void clearDefaultHandler()
    {
        BaseEventDispatcher.setDefaultHandler(null);
    }

    @Test
    public void eventGoesToItsClassHandlerElseToTheDefault()
    {
        RecordingHandler special = new RecordingHandler();
        RecordingHandler fallback = new RecordingHandler();
        // Handlers are keyed by event class, and each event is sent by calling dispatch on the
        // event itself.
        BaseEventDispatcher.addEventHandler(SpecialEvent.class, special);
        BaseEventDispatcher.setDefaultHandler(fallback);

        SpecialEvent s = new SpecialEvent();
        OtherEvent o = new OtherEvent();
        s.dispatch();
        o.dispatch();

        assertEquals(1, special.handled.size());
        assertSame(s, special.handled.get(0));
        assertEquals(1, fallback.handled.size());
        assertSame(o, fallback.handled.get(0));

        // with no default handler an unregistered event is dropped quietly
        BaseEventDispatcher.setDefaultHandler(null);
        new OtherEvent().dispatch();
        assertEquals(1, fallback.handled.size());
    }
}
