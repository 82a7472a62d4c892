package com.torrotro.xlrelease.limits;

import com.torrotro.xlrelease.configuration.TenantLimit;
import com.torrotro.xlrelease.exception.RateLimitReachedException;
import com.torrotro.xlrelease.repository.TenantLimitRepository;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.Optional;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Centralized service for enforcing resource limits across the XL Release platform.
 *
 * <p>This enforcer checks the effective limits of a tenant and throws {@link RateLimitReachedException}
 * when limits are exceeded.
 *
 * <p><b>Note:</b> Admin users bypass all limits. This is a system-wide bypass
 * independent of tenant.
 *
 * @see TenantLimit
 */
@Service
public class LimitEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(LimitEnforcer.class);

    private final TenantLimitRepository tenantLimitRepository;

    public LimitEnforcer(TenantLimitRepository tenantLimitRepository) {
        this.tenantLimitRepository = tenantLimitRepository;
    }

    /**
     * Enumeration of all limit types in the platform.
     */
    public enum LimitType {
        // Core resource limits
        FOLDERS("Folders", "folders"),
        TEAM_MEMBERS("Team members", "team members"),
        FOLDER_TEAMS("Folder teams", "folder teams"),
        CONNECTIONS("Connections", "connections"),

        // Execution limits
        TEMPLATES("Templates", "templates"),
        RELEASES("Running releases", "running releases"),
        TEMPLATE_PHASES("Template phases", "template phases"),
        TEMPLATE_TASKS("Template tasks", "template tasks"),
        RELEASE_PHASES("Release phases", "release phases"),
        RELEASE_TASKS("Release tasks", "release tasks"),

        // Workflow limits
        WORKFLOW_TEMPLATES("Workflow templates", "workflow templates"),
        WORKFLOW_EXECUTIONS("Workflow executions", "workflow executions"),
        WORKFLOW_PHASES("Workflow phases", "workflow phases"),
        WORKFLOW_TASKS("Workflow tasks", "workflow tasks"),
        WORKFLOW_EXECUTION_PHASES("Workflow execution phases", "workflow execution phases"),
        WORKFLOW_EXECUTION_TASKS("Workflow execution tasks", "workflow execution tasks"),

        // Trigger limits
        TRIGGERS("Triggers", "triggers"),

        // Delivery limits
        PATTERNS("Patterns", "patterns"),
        DELIVERIES("Deliveries", "deliveries"),

        // Catalog limits
        APPLICATIONS("Applications", "applications"),
        ENVIRONMENTS("Environments", "environments"),

        // Dashboard limits
        DASHBOARDS("Dashboards", "dashboards"),
        DASHBOARD_TILES("Dashboard tiles", "dashboard tiles"),

        // Variable limits
        GLOBAL_VARIABLES("Global variables", "global variables"),
        FOLDER_VARIABLES("Folder variables", "folder variables"),
        RELEASE_VARIABLES("Release variables", "release variables"),
        VARIABLE_VALUE_SIZE("Variable value size", "variable value size");

        private final String displayName;
        private final String resourceName;

        LimitType(String displayName, String resourceName) {
            this.displayName = displayName;
            this.resourceName = resourceName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getResourceName() {
            return resourceName;
        }
    }

    /**
     * Enforces a limit check for a specific resource type and increment.
     *
     * <p>This method:
     * <ul>
     *   <li>Bypasses all limits if the user is an admin</li>
     *   <li>Checks if limit enforcement is enabled for the tenant</li>
     *   <li>Retrieves the configured limit value</li>
     *   <li>Skips check if limit is negative (unlimited)</li>
     *   <li>Calls the provided supplier to get the current count</li>
     *   <li>Compares current count + increment against the limit</li>
     *   <li>Throws {@link RateLimitReachedException} if exceeded</li>
     * </ul>
     *
     * @param tenantId the tenant identifier
     * @param limitType the type of limit to enforce
     * @param increment the number of resources being added
     * @param currentCountSupplier supplier that provides the current count
     * @throws RateLimitReachedException if the limit would be exceeded
     */
    public void enforceLimit(String tenantId, LimitType limitType, int increment, IntSupplier currentCountSupplier) {
        enforceLimit(tenantId, limitType, increment, currentCountSupplier, Optional.empty());
    }

    /**
     * Enforces a limit check for a specific resource type and increment with optional custom message.
     *
     * <p>See {@link #enforceLimit(String, LimitType, int, IntSupplier)} for full documentation.</p>
     *
     * @param tenantId the tenant identifier
     * @param limitType the type of limit to enforce
     * @param increment the number of resources being added
     * @param currentCountSupplier supplier that provides the current count
     * @param limitExceededMessage optional custom message, used instead of the default one when present
     * @throws RateLimitReachedException if the limit would be exceeded
     */
    public void enforceLimit(String tenantId, LimitType limitType, int increment, IntSupplier currentCountSupplier, Optional<String> limitExceededMessage) {
        // Admin bypass is checked before loading tenant limits, so admins never trigger a
        // repository lookup.
        if (isDefaultInternalAdmin()) {
            logger.debug("Global admin bypassing {} limit (system-wide bypass)", limitType.getResourceName());
            return;
        }

        // The tenant switch is checked first; when disabled no individual limit value is
        // consulted.
        TenantLimit tenantLimit = tenantLimitRepository.getEffectiveLimit(tenantId);
        if (!tenantLimit.isEnabled()) {
            logger.debug("Limit enforcement is disabled for tenant: {}", tenantId);
            return;
        }

        int limit = getConfiguredLimit(limitType, tenantLimit);

        // A negative limit means unlimited, skip check
        if (limit < 0) {
            logger.debug("Unlimited {} allowed for tenant: {}", limitType.getResourceName(), tenantId);
            return;
        }

        // Get current count via supplier
        int currentCount = currentCountSupplier.getAsInt();

        // The limit is inclusive: with limit 10, current 8 and increment 2 passes, but increment 3
        // fails.
        if (currentCount + increment > limit) {
            // The message reports the limit, not the current count or the increment.
            String message = buildLimitExceededMessage(limitType, limit, limitExceededMessage);
            throw new RateLimitReachedException(message);
        }

        logger.debug("Limit enforcement passed for tenant {}: {} {}/{}",
            tenantId, limitType.getResourceName(), currentCount, limit);
    }


    private int getConfiguredLimit(LimitType limitType, TenantLimit tenantLimit) {
        // The switch has no default, so adding a LimitType without a case here fails compilation.
        return switch (limitType) {
            case FOLDERS -> tenantLimit.getMaxFolders();
            case TEAM_MEMBERS -> tenantLimit.getMaxTeamMembers();
            case FOLDER_TEAMS -> tenantLimit.getMaxTeamsPerFolder();
            case CONNECTIONS -> tenantLimit.getMaxConnections();
            case TEMPLATES -> tenantLimit.getMaxTemplates();
            case RELEASES -> tenantLimit.getMaxRunningReleases();
            case TEMPLATE_PHASES -> tenantLimit.getMaxTemplatePhases();
            case TEMPLATE_TASKS -> tenantLimit.getMaxTemplateTasks();
            case RELEASE_PHASES -> tenantLimit.getMaxReleasePhases();
            case RELEASE_TASKS -> tenantLimit.getMaxReleaseTasks();
            case WORKFLOW_TEMPLATES -> tenantLimit.getMaxWorkflowTemplates();
            case WORKFLOW_EXECUTIONS -> tenantLimit.getMaxWorkflowExecutions();
            case WORKFLOW_PHASES -> tenantLimit.getMaxWorkflowPhases();
            case WORKFLOW_TASKS -> tenantLimit.getMaxWorkflowTasks();
            case WORKFLOW_EXECUTION_PHASES -> tenantLimit.getMaxWorkflowExecutionPhases();
            case WORKFLOW_EXECUTION_TASKS -> tenantLimit.getMaxWorkflowExecutionTasks();
            case TRIGGERS -> tenantLimit.getMaxTriggers();
            case PATTERNS -> tenantLimit.getMaxPatterns();
            case DELIVERIES -> tenantLimit.getMaxDeliveries();
            case APPLICATIONS -> tenantLimit.getMaxApplications();
            case ENVIRONMENTS -> tenantLimit.getMaxEnvironments();
            case DASHBOARDS -> tenantLimit.getMaxDashboards();
            case DASHBOARD_TILES -> tenantLimit.getMaxDashboardTiles();
            case GLOBAL_VARIABLES -> tenantLimit.getMaxGlobalVariables();
            case FOLDER_VARIABLES -> tenantLimit.getMaxFolderVariables();
            case RELEASE_VARIABLES -> tenantLimit.getMaxReleaseVariables();
            case VARIABLE_VALUE_SIZE -> tenantLimit.getMaxVariableValueSize();
        };
    }

    private String buildLimitExceededMessage(LimitType limitType, int limit, Optional<String> limitExceededMessage) {
        // The default message uses the display name, for example "Folders limit of 5 reached. You
        // cannot add more folders."
        return limitExceededMessage.orElseGet(() -> String.format("%s limit of %d reached. You cannot add more %s.",
            limitType.getDisplayName(), limit, limitType.getDisplayName().toLowerCase()));

    }

    /**
     * Checks if the current user is an admin, who bypasses all limit checks.
     * <p>
     * This is a system-wide bypass independent of tenant.
     *
     * @return true if the authenticated user is an admin, false otherwise
     */
    private boolean isDefaultInternalAdmin() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // Anonymous or unauthenticated contexts never get the bypass.
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }

        String username = authentication.getName();
        // Only the user name is checked, so the bypass applies whatever tenant the call is for.
        return XLReleasePermissions.isAdmin(username);
    }


}
