package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.calendar.BlackoutForm;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.IdType;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.List;

/**
 * The blackout periods of the calendar. Ids in paths are whole ids ({@code Configuration/Calendar/Blackout1})
 * or their view form ({@code Calendar-Blackout1}).
 */
@Path("/api/v1/blackouts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface BlackoutApi extends ApiService {

    String BLACKOUT = "{blackoutId:.*Blackout[^/-]*}";

    @Override
    default String serviceName() {
        return "blackoutApi";
    }

    /** The blackouts that overlap the period; a missing bound leaves that side open. */
    @GET
    List<Blackout> getBlackouts(@QueryParam("from") Date from, @QueryParam("to") Date to);

    List<Blackout> getBlackouts();

    @GET
    @Path(BLACKOUT)
    Blackout getBlackout(@PathParam("blackoutId") @IdParam(IdType.CONFIGURATION) String blackoutId);

    Blackout addBlackout(Blackout blackout);

    @POST
    Blackout addBlackout(BlackoutForm form);

    Blackout updateBlackout(Blackout blackout);

    @PUT
    @Path(BLACKOUT)
    Blackout updateBlackout(@PathParam("blackoutId") @IdParam(IdType.CONFIGURATION) String blackoutId, BlackoutForm form);

    @DELETE
    @Path(BLACKOUT)
    void deleteBlackout(@PathParam("blackoutId") @IdParam(IdType.CONFIGURATION) String blackoutId);

    @GET
    @Path("withinBlackout")
    boolean withinBlackout();

    /** An unsaved blackout, for scripts. */
    Blackout newBlackout(String label, Date startDate, Date endDate);
}
