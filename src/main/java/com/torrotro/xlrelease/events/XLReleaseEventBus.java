package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.validation.XlrValidationsFailedException;

import java.lang.reflect.InvocationTargetException;

import net.engio.mbassy.bus.IMessagePublication;
import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.error.PublicationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class XLReleaseEventBus implements EventBus, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(XLReleaseEventBus.class);
    /**
     * Publication errors from listeners go to handleError instead of propagating to the publisher,
     * so plain publish never throws on listener failure.
     */
    private MBassador bus = new MBassador(this::handleError);
    /**
     * Volatile so that start and stop calls from one thread are seen by publishers on other
     * threads without locking.
     */
    private volatile boolean enabled = true;

    @Override
    public void register(Object listener) {
        bus.subscribe(listener);
    }

    @Override
    public void deregister(Object listener) {
        bus.unsubscribe(listener);
    }

    @Override
    public void publish(XLReleaseEvent event) {
        // When disabled the event is dropped, not queued; nothing is redelivered after start is
        // called again.
        if (enabled) {
            fillUsername(event);
            logger.debug("Publishing event [{}]", event);
            bus.publish(event);
        } else {
            logger.debug("Not publishing event [{}]", event);
        }
    }

    /**
     * Enable publishing events on the event bus, allowing listeners to receive events.
     */
    public void start() {
        this.enabled = true;
    }

    /**
     * Disable publishing events on the event bus. While this is disabled, events are not delivered to any listeners.
     */
    public void stop() {
        this.enabled = false;
    }

    /**
     * Unlike publish, this ignores the enabled flag and always publishes, then surfaces a
     * listener's runtime exception to the caller.
     */
    public void publishAndFailOnError(XLReleaseEvent event) {
        fillUsername(event);

        // Rethrow a runtime exception raised by a listener, unwrapping it from the InvocationTargetException
        IMessagePublication pub = bus.publish(event);
        if (pub.hasError()) {
            // Listener exceptions arrive wrapped by reflective invocation, so the real exception
            // is one or two levels down.
            Throwable cause = pub.getError().getCause();
            if (cause instanceof InvocationTargetException) {
                Throwable target = ((InvocationTargetException) cause).getTargetException();
                if (target instanceof RuntimeException) {
                    throw (RuntimeException) target;
                }
            }
            // Checked exceptions from listeners are not rethrown here; they are only logged
            // through handleError.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
        }
    }

    public boolean hasPendingMessages() {
        return bus.hasPendingMessages();
    }

    private void fillUsername(XLReleaseEvent event) {
        String userName = User.AUTHENTICATED_USER.getName();
        // Events published with no authenticated user name are attributed to "SYSTEM".
        event.username_$eq(userName != null ? userName : "SYSTEM");
    }

    /**
     * Logs publication errors. Validation failures are logged by message only, other causes with their stack trace.
     */
    private void handleError(PublicationError error) {
        // Validation failures are expected user errors, so only the message is logged to keep
        // stack traces out of the log.
        if (null != error.getCause() && error.getCause().getCause() instanceof XlrValidationsFailedException) {
            logger.error(error.getCause().getCause().getMessage());
        } else if (null != error.getCause()) {
            logger.error(error.getMessage(), error.getCause());
        } else {
            logger.error(error.toString());
        }
    }

    /**
     * Called by Spring when the bean is destroyed.
     */
    public void destroy() {
        try {
            // Exceptions during shutdown are logged and swallowed so bean destruction continues
            // for the rest of the context.
            logger.info("Shutting down Release event bus");
            bus.shutdown();
        } catch (Exception e) {
            logger.error("Unable to shutdown event bus", e);
        }
    }
}
