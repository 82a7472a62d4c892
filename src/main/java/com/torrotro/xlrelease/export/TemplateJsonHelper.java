/*
 * Reads and edits exported release or template JSON in two parallel forms, Jettison JSONObject and
 * Jackson ObjectNode, with a matching static method for each form. A release holds a phases array,
 * and each phase, and each task in turn, may hold its own tasks array, so task lookups recurse
 * through nested tasks. Task collection and phase lookup walk this tree, while the type checks,
 * flagging and manual-task reset change a single task object in place. Phase lookup matches tasks
 * by reference, so the task passed in must come from the same release tree.
 */
package com.torrotro.xlrelease.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.json.JsonKeys;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

public class TemplateJsonHelper {

    private static final String PHASES = "phases";

    private static final String TASKS = "tasks";

    /**
     * Keys that resetToManualTask keeps even when the manual task descriptor doesn't list them.
     */
    private static final Set<String> DEFAULT_PROPERTIES = Collections.unmodifiableSet(Sets.newHashSet("id", "type"));

    public static boolean isCustomScriptTask(JSONObject task) throws JSONException {
        // Exact string match against the CustomScriptTask type name, so a task with any other type
        // name, including a subtype, gives false.
        return task.getString("type").equals(Type.valueOf(CustomScriptTask.class).toString());
    }

    public static boolean typeNotFound(JSONObject ciJson) throws JSONException {
        // getString throws JSONException when the object has no type key.
        return Type.valueOf(ciJson.getString("type")).exists() == false;
    }

    public static boolean typeNotFound(ObjectNode ciJson) {
        return Type.valueOf(ciJson.get("type").asText()).exists() == false;
    }

    /**
     * The type is overwritten first, then every key that is neither a property of Task's
     * descriptor nor id or type is deleted. Example: keys id, type and one key the Task descriptor
     * doesn't declare leave only id and type, with type now holding Task's type name.
     */
    public static void resetToManualTask(JSONObject task) throws JSONException {
        Type manualTaskType = Type.valueOf(Task.class);
        task.put("type", manualTaskType.toString());

        Set<String> propertiesOnManualTask = Sets.newHashSet();
        for (PropertyDescriptor propertyDescriptor : manualTaskType.getDescriptor().getPropertyDescriptors()) {
            propertiesOnManualTask.add(propertyDescriptor.getName());
        }

        // Keys are copied into a set first, so the removals below run over this snapshot and not
        // while iterating the object's live keys.
        Set<String> propertiesOnUnknownTask = Sets.newHashSet();
        for (Iterator i = task.keys(); i.hasNext(); ) {
            propertiesOnUnknownTask.add((String) i.next());
        }

        for (String property : propertiesOnUnknownTask) {
            if (!propertiesOnManualTask.contains(property) && !DEFAULT_PROPERTIES.contains(property)) {
                task.remove(property);
            }
        }
    }

    public static void flagTask(JSONObject task, final String warningMessage) throws JSONException {
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED);
        task.put("flagComment", warningMessage);
    }

    public static void flagTask(ObjectNode task, final String warningMessage) {
        // Jackson's put here takes the string form of the flag status.
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED.toString());
        task.put("flagComment", warningMessage);
    }

    /**
     * Returns every task in the release, depth first with each parent before its children, or an
     * empty list when there is no phases key. Example: a phase with tasks [A holding tasks [B], C]
     * gives A, B, C. getJSONObject throws JSONException if a phase or task entry isn't an object.
     */
    public static List<JSONObject> getTasksFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allTasks = Lists.newArrayList();
        if (!releaseJson.has(PHASES)) {
            return allTasks;
        }
        JSONArray phases = releaseJson.getJSONArray(PHASES);

        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            getAllTasks(phaseJson, allTasks);
        }
        return allTasks;
    }

    /**
     * Same walk over Jackson nodes, except that entries which aren't ObjectNode are skipped
     * instead of causing a failure.
     */
    public static List<ObjectNode> getTasksFromRelease(ObjectNode releaseJson) {
        List<ObjectNode> allTasks = Lists.newArrayList();
        if (!releaseJson.has(PHASES)) {
            return allTasks;
        }
        Iterator<JsonNode> phases = releaseJson.get(PHASES).iterator();
        while (phases.hasNext()) {
            JsonNode phaseJson = phases.next();
            if (phaseJson instanceof ObjectNode) {
                getAllTasks((ObjectNode) phaseJson, allTasks);
            }
        }
        return allTasks;
    }

    /**
     * An extension counts as a dashboard only when it has tiles, rows and columns together; a
     * release without extensions yields an empty list.
     */
    public static List<JSONObject> getDashboardsFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allDashboards = Lists.newArrayList();
        if (!releaseJson.has(JsonKeys.extensions())) {
            return allDashboards;
        }
        JSONArray extensions = releaseJson.getJSONArray(JsonKeys.extensions());

        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = extensions.getJSONObject(i);
            if (extension.has(JsonKeys.tiles()) && extension.has("rows") && extension.has("columns")) {
                allDashboards.add(extension);
            }
        }
        return allDashboards;
    }

    private static void getAllTasks(ObjectNode containerJson, List<ObjectNode> allTasks) {
        if (!containerJson.has(TASKS)) {
            return;
        }
        Iterator<JsonNode> tasks = containerJson.get(TASKS).iterator();
        while (tasks.hasNext()) {
            JsonNode taskJson = tasks.next();
            if (taskJson instanceof ObjectNode) {
                allTasks.add((ObjectNode) taskJson);
                getAllTasks((ObjectNode) taskJson, allTasks);
            }
        }
    }

    /**
     * Appends each task before recursing into its own tasks array, which produces the parent-first
     * order, and returns the same list it was given.
     */
    private static List<JSONObject> getAllTasks(JSONObject containerJson, List<JSONObject> allTasks) throws JSONException {
        if (!containerJson.has(TASKS)) {
            return allTasks;
        }
        JSONArray tasks = containerJson.getJSONArray(TASKS);
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            allTasks.add(taskJson);
            getAllTasks(taskJson, allTasks);
        }
        return allTasks;
    }

    /**
     * Returns the top-level phase whose task tree holds this exact object, or null when there are
     * no phases or no phase holds it.
     */
    public static JSONObject getPhase(JSONObject taskJson, JSONObject releaseJson) throws JSONException {
        if (!releaseJson.has(PHASES)) {
            return null;
        }
        JSONArray phases = releaseJson.getJSONArray(PHASES);
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            if (containsTask(phaseJson, taskJson)) {
                return phaseJson;
            }
        }
        return null;
    }

    public static ObjectNode getPhase(ObjectNode taskJson, ObjectNode releaseJson) {
        if (!releaseJson.has(PHASES)) {
            return null;
        }
        Iterator<JsonNode> phases = releaseJson.get(PHASES).iterator();
        while (phases.hasNext()) {
            JsonNode phaseJson = phases.next();
            if ((phaseJson instanceof ObjectNode) && containsTask((ObjectNode) phaseJson, taskJson)) {
                return (ObjectNode) phaseJson;
            }
        }
        return null;
    }

    /**
     * Compares with ==, so an equal copy of the task is not found; it must be the very object
     * stored in the tree. The recursion checks nested tasks at any depth.
     */
    private static boolean containsTask(JSONObject containerJson, JSONObject taskToFind) throws JSONException {
        if (!containerJson.has(TASKS)) {
            return false;
        }
        JSONArray tasks = containerJson.getJSONArray(TASKS);
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            if (taskToFind == taskJson) {
                return true;
            }
            if (containsTask(taskJson, taskToFind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries that aren't ObjectNode are ignored, both as matches and as containers to search.
     */
    private static boolean containsTask(ObjectNode containerJson, ObjectNode taskToFind) {
        if (!containerJson.has(TASKS)) {
            return false;
        }
        Iterator<JsonNode> tasks = containerJson.get(TASKS).iterator();
        while (tasks.hasNext()) {
            JsonNode taskJson = tasks.next();
            if (taskJson instanceof ObjectNode) {
                if (taskToFind == taskJson) {
                    return true;
                }
                if (containsTask((ObjectNode) taskJson, taskToFind)) {
                    return true;
                }
            }
        }
        return false;
    }
}
