/*
 * Declares the server's permissions as constants, each built from a name and a level string, and
 * groups their names into one list per level. Each getter returns a new mutable list on every
 * call. getTemplatePermissions relies on that when it appends trigger and release names to the
 * template-only list. isAdmin checks a user name against the fixed administrator name.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The release server's permissions, registered with the platform's, and the names of those that can
 * be granted at each level: globally to roles, or to the teams of a folder, a template or a release.
 */
public final class XLReleasePermissions {
    /**
     * The first argument is the name that the lists below return. The second is the level string:
     * "global", "folder", "template", "trigger" or "release".
     */
    public static final Permission AUDIT_ALL = Permission.definePermission("audit#all", "global");
    public static final Permission CREATE_TOP_LEVEL_FOLDER = Permission.definePermission("folder#create_top_level", "global");
    public static final Permission EDIT_GLOBAL_VARIABLES = Permission.definePermission("global_variables#edit", "global");
    public static final Permission EDIT_GLOBAL_BLACKOUT = Permission.definePermission("global_blackout#edit", "global");
    public static final Permission CREATE_EDIT_SCRIPT = Permission.definePermission("script#create_edit", "global");
    public static final Permission EDIT_RUNNER = Permission.definePermission("runner#edit", "global");
    public static final Permission VIEW_FOLDER = Permission.definePermission("folder#view", "folder");
    public static final Permission EDIT_FOLDER = Permission.definePermission("folder#edit", "folder");
    public static final Permission VIEW_FOLDER_SECURITY = Permission.definePermission("folder#view_security", "folder");
    public static final Permission EDIT_FOLDER_SECURITY = Permission.definePermission("folder#edit_security", "folder");
    public static final Permission EDIT_FOLDER_TEAMS = Permission.definePermission("folder#edit_teams", "folder");
    public static final Permission EDIT_FOLDER_VARIABLES = Permission.definePermission("folder#edit_variables", "folder");
    public static final Permission EDIT_FOLDER_CONFIGURATION = Permission.definePermission("folder#edit_configuration", "folder");
    public static final Permission EDIT_BLACKOUT = Permission.definePermission("blackout#edit", "folder");
    public static final Permission CREATE_TEMPLATE = Permission.definePermission("template#create", "folder");
    public static final Permission VIEW_TEMPLATE = Permission.definePermission("template#view", "template");
    public static final Permission EDIT_TEMPLATE = Permission.definePermission("template#edit", "template");
    public static final Permission EDIT_TEMPLATE_PRECONDITION = Permission.definePermission("template#edit_precondition", "template");
    public static final Permission EDIT_TEMPLATE_FAILURE_HANDLER = Permission.definePermission("template#edit_failure_handler", "template");
    /**
     * Its level is "trigger", yet getTemplatePermissions lists it among a template's permissions.
     */
    public static final Permission EDIT_TRIGGER = Permission.definePermission("trigger#edit", "trigger");
    public static final Permission VIEW_RELEASE = Permission.definePermission("release#view", "release");
    public static final Permission EDIT_RELEASE = Permission.definePermission("release#edit", "release");
    public static final Permission START_RELEASE = Permission.definePermission("release#start", "release");
    public static final Permission RESTART_PHASE = Permission.definePermission("release#restart_phase", "release");
    public static final Permission EDIT_RELEASE_TASK = Permission.definePermission("release#edit_task", "release");
    public static final Permission EDIT_RELEASE_TASK_CONFIGURATION = Permission.definePermission("release#edit_task_configuration", "release");
    public static final Permission EDIT_RELEASE_TASK_SCRIPT = Permission.definePermission("release#edit_task_script", "release");
    public static final Permission EDIT_RELEASE_PRECONDITION = Permission.definePermission("release#edit_precondition", "release");
    public static final Permission EDIT_RELEASE_FAILURE_HANDLER = Permission.definePermission("release#edit_failure_handler", "release");
    /**
     * The task names carry the "release" level and are listed with the release permissions.
     */
    public static final Permission EDIT_TASK_DATES = Permission.definePermission("task#edit_dates", "release");
    public static final Permission EDIT_TASK_DESCRIPTION = Permission.definePermission("task#edit_description", "release");
    public static final Permission EDIT_TASK_FLAG = Permission.definePermission("task#edit_flag", "release");
    public static final Permission EDIT_TASK_TAGS = Permission.definePermission("task#edit_tags", "release");

    /** The name of the built-in administrator account. */
    public static final String ADMIN_USERNAME = "admin";

    /**
     * Only static members, so no instances.
     */
    private XLReleasePermissions() {
    }

    public static List<String> getGlobalPermissions() {
        // Nine names: the three platform permissions first, then the six global ones declared
        // here.
        return names(PlatformPermissions.ADMIN, PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY, AUDIT_ALL, CREATE_TOP_LEVEL_FOLDER, EDIT_GLOBAL_VARIABLES, EDIT_GLOBAL_BLACKOUT, CREATE_EDIT_SCRIPT, EDIT_RUNNER);
    }

    public static List<String> getFolderPermissions() {
        // Nine names. Creating a template is granted at folder level.
        return names(VIEW_FOLDER, EDIT_FOLDER, VIEW_FOLDER_SECURITY, EDIT_FOLDER_SECURITY, EDIT_FOLDER_TEAMS, EDIT_FOLDER_VARIABLES, EDIT_FOLDER_CONFIGURATION, EDIT_BLACKOUT, CREATE_TEMPLATE);
    }

    /** What the teams of a template hold: its own permissions and those its releases take over. */
    public static List<String> getTemplatePermissions() {
        // Eighteen names, in this order: four template-only, one trigger, then thirteen release.
        // Appending works only because names returns a new ArrayList each time.
        List<String> permissions = getTemplateOnlyPermissions();
        permissions.addAll(getTriggerPermissions());
        permissions.addAll(getReleasePermissions());
        return permissions;
    }

    /**
     * Template-level names only, without those taken over from triggers and releases.
     */
    public static List<String> getTemplateOnlyPermissions() {
        return names(VIEW_TEMPLATE, EDIT_TEMPLATE, EDIT_TEMPLATE_PRECONDITION, EDIT_TEMPLATE_FAILURE_HANDLER);
    }

    public static List<String> getTriggerPermissions() {
        return names(EDIT_TRIGGER);
    }

    /**
     * Thirteen names, including the four task ones.
     */
    public static List<String> getReleasePermissions() {
        return names(VIEW_RELEASE, EDIT_RELEASE, START_RELEASE, RESTART_PHASE, EDIT_RELEASE_TASK, EDIT_RELEASE_TASK_CONFIGURATION, EDIT_RELEASE_TASK_SCRIPT, EDIT_RELEASE_PRECONDITION, EDIT_RELEASE_FAILURE_HANDLER, EDIT_TASK_DATES, EDIT_TASK_DESCRIPTION, EDIT_TASK_FLAG, EDIT_TASK_TAGS);
    }

    public static boolean isAdmin(String username) {
        // Case-insensitive, so "Admin" is true; a null name gives false.
        return ADMIN_USERNAME.equalsIgnoreCase(username);
    }

    private static List<String> names(Permission... permissions) {
        // The stream's toList result can't be changed, so it is copied into an ArrayList for
        // callers that add to it, such as getTemplatePermissions.
        return new ArrayList<>(Stream.of(permissions).map(Permission::getPermissionName).toList());
    }
}
