package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.service.SseService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import org.springframework.stereotype.Controller;

/**
 * The user's event stream: the server-sent events of the releases, tasks and execution logs the user follows.
 */
@Path("/sse")
@Controller
public class SseResource {

    private final SseService sseService;

    public SseResource(SseService sseService) {
        this.sseService = sseService;
    }

    @GET
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public void events(@Context SseEventSink sink, @Context Sse sse) {
        sseService.register(sink, sse);
    }
}
