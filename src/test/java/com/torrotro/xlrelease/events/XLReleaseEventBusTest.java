/*
 * Checks that the event bus delivers published events to the subscribed methods of registered
 * beans, stamps each event with the publishing user's name, and stops delivering once stopped. It
 * also checks that publishAndFailOnError passes a listener's exception to the caller, while
 * publish does not. A Spring context holding the bus, the register and a listener is built for
 * each test instance. Listeners are registered explicitly before any publishing. After each test
 * the security context is cleared and the Spring context is closed.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.TeamsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TemplateDeletingAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XLReleaseEventBusTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own context and its
     * own listener with an empty list.
     */
    private final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(XLReleaseEventBus.class, EventListenerRegister.class, Listener.class);
    private final XLReleaseEventBus bus = context.getBean(XLReleaseEventBus.class);
    private final Listener listener = context.getBean(Listener.class);

    @AfterEach
    void close() {
        // Clearing the authentication keeps alice from carrying over to a later test on the same
        // thread.
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void registeredListenersReceiveEventsStampedWithThePublishingUser() {
        // Listeners are hooked to the bus only by this call; nothing is registered just by
        // creating the context.
        context.getBean(EventListenerRegister.class).registerEventListeners();

        // Nobody is logged in yet, so this event is stamped SYSTEM.
        bus.publish(new TeamsUpdatedEvent("Applications/Release1"));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", null, List.of()));
        bus.publish(new TeamsUpdatedEvent("Applications/Release2"));

        // The freshly built events equal the stamped ones received, so the user name plays no part
        // in equality, and delivery keeps publishing order.
        assertEquals(List.of(new TeamsUpdatedEvent("Applications/Release1"), new TeamsUpdatedEvent("Applications/Release2")), listener.received);
        assertEquals("SYSTEM", listener.received.get(0).username());
        assertEquals("alice", listener.received.get(1).username());

        // After stop, a publish reaches no listener and the list stays at two events.
        bus.stop();
        bus.publish(new TeamsUpdatedEvent("Applications/Release3"));
        assertEquals(2, listener.received.size());
    }

    @Test
    void publishAndFailOnErrorRethrowsWhatAListenerThrowsWhilePublishSwallowsIt() {
        context.getBean(EventListenerRegister.class).registerEventListeners();

        // The listener throws here too, but publish does not pass the exception on.
        bus.publish(new TemplateDeletingAction("Applications/Template1"));
        IllegalStateException vetoed = assertThrows(IllegalStateException.class,
                () -> bus.publishAndFailOnError(new TemplateDeletingAction("Applications/Template1")));

        // The exception thrown by the listener reaches the caller itself, with its message
        // unchanged.
        assertEquals("Template Applications/Template1 is in use", vetoed.getMessage());
        // A TemplateDeletingAction does not reach the TeamsUpdatedEvent method, so nothing is
        // recorded.
        assertTrue(listener.received.isEmpty());
    }

    static class Listener {
        /**
         * Collects only TeamsUpdatedEvent deliveries, in the order the bus makes them.
         */
        final List<TeamsUpdatedEvent> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onTeamsUpdated(TeamsUpdatedEvent event) {
            received.add(event);
        }

        @Subscribe
        public void onTemplateDeleting(TemplateDeletingAction action) {
            // Throws on every call, so the test can see how each publish method handles a failing
            // listener.
            throw new IllegalStateException("Template " + action.templateId() + " is in use");
        }
    }
}
