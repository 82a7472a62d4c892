/*
 * Checks the team limits of the tenant held in TenantContext. Each check passes LimitEnforcer
 * three things: the limit type, the amount a change adds, and a supplier of current usage. Folder
 * team usage is the number of teams stored for the container's secured CI. Team member usage
 * compares principals ignoring case. Single creations and batches of operations both reach the
 * FOLDER_TEAMS check through the same counter.
 */
package com.torrotro.xlrelease.limits;

import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.SecurityRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.service.CreateTeamOperation;
import com.torrotro.xlrelease.service.DeleteTeamOperation;
import com.torrotro.xlrelease.service.TeamLimitEnforcer;
import com.torrotro.xlrelease.service.TeamUpdateOperation;
import com.torrotro.xlrelease.service.UpdateTeamOperation;
import com.torrotro.xlrelease.utils.TenantContext;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The team limits of the current tenant: the teams a folder has of its own (folder teams) and the
 * principals of a team (team members).
 */
@Service
public class TenantTeamLimitEnforcer implements TeamLimitEnforcer {
    private final LimitEnforcer limitEnforcer;
    private final TeamRepository teamRepository;
    private final SecuredCis securedCis;
    private final SecurityRepository securityRepository;

    public TenantTeamLimitEnforcer(LimitEnforcer limitEnforcer, TeamRepository teamRepository, SecuredCis securedCis, SecurityRepository securityRepository) {
        this.limitEnforcer = limitEnforcer;
        this.teamRepository = teamRepository;
        this.securedCis = securedCis;
        this.securityRepository = securityRepository;
    }

    @Override
    public void enforceLimitForTeamCreation(String containerId, String teamName) {
        // A single creation adds one team. The current count is passed as a supplier rather than
        // computed here.
        limitEnforcer.enforceLimit(tenant(), LimitEnforcer.LimitType.FOLDER_TEAMS, 1, () -> ownTeamCount(containerId));
    }

    /** Counts the teams created less those deleted, and the principals each created or updated team ends with. */
    @Override
    public void enforceLimitForTeamOperations(String containerId, List<TeamUpdateOperation> updateOperations) {
        String tenant = tenant();
        // Only net growth is checked. With 3 creations and 1 deletion, 2 more teams are checked.
        // With 2 creations and 2 deletions, the team check is skipped.
        long created = updateOperations.stream().filter(operation -> operation instanceof CreateTeamOperation).count();
        long deleted = updateOperations.stream().filter(operation -> operation instanceof DeleteTeamOperation).count();
        if (created > deleted) {
            limitEnforcer.enforceLimit(tenant, LimitEnforcer.LimitType.FOLDER_TEAMS, (int) (created - deleted), () -> ownTeamCount(containerId));
        }
        for (TeamUpdateOperation operation : updateOperations) {
            // All principals of a new team are additions, so usage is given as 0. For example, 4
            // principals are checked as an amount of 4 on top of 0.
            if (operation instanceof CreateTeamOperation create && create.membership().principals().nonEmpty()) {
                limitEnforcer.enforceLimit(tenant, LimitEnforcer.LimitType.TEAM_MEMBERS, create.membership().principals().size(), () -> 0);
            } else if (operation instanceof UpdateTeamOperation update && update.added().principals().nonEmpty()) {
                Option<Team> team = securityRepository.findTeamByName(containerId, update.teamName());
                // If the container has no team with that name, no member check is made.
                if (team.isDefined()) {
                    Set<String> members = lowerCase(team.get().getMembers());
                    // Removals are applied after additions, so a principal that is both added and
                    // removed ends up absent.
                    Set<String> after = lowerCase(team.get().getMembers());
                    after.addAll(lowerCase(CollectionConverters.asJava(update.added().principals())));
                    after.removeAll(lowerCase(CollectionConverters.asJava(update.removed().principals())));
                    // Only a real gain is checked. Members {a,b}, added {B,c} and removed {a} give
                    // after {b,c}, size 2, which is not above 2, so nothing is checked. Members
                    // {a} with added {b,c} check 2 against usage 1.
                    if (after.size() > members.size()) {
                        limitEnforcer.enforceLimit(tenant, LimitEnforcer.LimitType.TEAM_MEMBERS, after.size() - members.size(), members::size);
                    }
                }
            }
        }
    }

    private int ownTeamCount(String containerId) {
        // Counts whatever teams the repository returns for the container's secured CI.
        return teamRepository.getTeams(securedCis.getSecuredCi(containerId)).size();
    }

    private static Set<String> lowerCase(java.util.Collection<String> principals) {
        // Locale.ROOT keeps lower-casing the same whatever the server's default locale is.
        return principals.stream().map(principal -> principal.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    private static String tenant() {
        return TenantContext.getTenant();
    }
}
