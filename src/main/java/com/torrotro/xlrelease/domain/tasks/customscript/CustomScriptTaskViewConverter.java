/*
 * Converts custom-script tasks between the domain object and the TaskFullView sent to clients.
 * toFullView reads each input and output property of the task's Python script together with the
 * variable mapped to it, keyed "pythonScript." plus the property name, and lets VariableViewHelper
 * render both. fromView builds a fresh task from the view's script definition type, copies the
 * view's mapping, then decodes every declared property into a value and a variable name, storing
 * the value on the script and adding or removing the mapping entry. The ConfigurationRepository is
 * used only for decoding view values, and the finished mapping is validated before the task is
 * returned.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.variable.VariableViewHelper;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;
import com.torrotro.xlrelease.views.converters.NestedCiConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Tuple2;

@Component
public class CustomScriptTaskViewConverter extends BaseTaskViewConverter<CustomScriptTask> {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public CustomScriptTaskViewConverter(final ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    protected Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public TaskFullView toFullView(final CustomScriptTask task, final List<Type> allowedTaskTypesForAuthenticatedUser) {
        final TaskFullView customTaskView;
        // A task without a script gets a bare view with only its id and type, and super.toFullView
        // is skipped in that case.
        if (task.getPythonScript() != null) {
            customTaskView = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
            final PythonScript pythonScript = task.getPythonScript();
            customTaskView.setScriptDefinitionType(pythonScript.getType().toString());

            final Map<String, String> variableMapping = task.getVariableMapping();
            // Input properties pass false as useViewForStrings and output properties pass true, so
            // the helper may render string values of the two groups differently.
            pythonScript.getInputProperties().forEach(pd -> customTaskView.getInputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, false)));
            pythonScript.getOutputProperties().forEach(pd -> customTaskView.getOutputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, true)));
            customTaskView.setTypeDisplayGroup(TaskDefinition.getDisplayGroup(pythonScript.getType()));
            customTaskView.setTypeDisplayName(TaskDefinition.getDisplayName(pythonScript.getType()));
            customTaskView.setOutputVarHelpText(pythonScript.getOutputVarHelpText());
            customTaskView.setColor(pythonScript.getTaskColor());
            customTaskView.setCustomIconLocation(pythonScript.getIconLocation());
            customTaskView.setCustomIconClass(pythonScript.getIconClass());
            customTaskView.setKeepPreviousOutputPropertiesOnRetry(task.isKeepPreviousOutputPropertiesOnRetry());
        } else {
            customTaskView = new TaskFullView();
            customTaskView.setId(task.getId());
            customTaskView.setType(task.getType().toString());
        }
        return customTaskView;
    }

    @Override
    protected CustomScriptTask fromView(final TaskFullView view) {
        // The task is rebuilt from the view's script definition type, so the property set comes
        // from that type's descriptors rather than from any stored task.
        final CustomScriptTask customScriptTask =
                TaskBuilder.newCustomScript(view.getScriptDefinitionType())
                        .withId(view.getId())
                        .withStatusLine(view.getStatusLine())
                        .withKeepPreviousOutputPropertiesOnRetry(view.isKeepPreviousOutputPropertiesOnRetry())
                        .build();

        // The view's mapping is applied before the properties are filled; fillProperties then puts
        // or removes entries per property through the script's owning task.
        if (view.getVariableMapping() != null) {
            customScriptTask.setVariableMapping(view.getVariableMapping());
        }

        final PythonScript pythonScript = customScriptTask.getPythonScript();

        fillProperties(view.getInputProperties(), pythonScript.getInputProperties(), pythonScript);
        fillProperties(view.getOutputProperties(), pythonScript.getOutputProperties(), pythonScript);

        // Runs after all properties are filled, so every key, whether copied from the view or
        // added per property, is checked by NestedCiConverter.
        customScriptTask.getVariableMapping().keySet().forEach(propertyPath -> NestedCiConverter.validateVariableMapping(customScriptTask, propertyPath));

        return customScriptTask;
    }

    /**
     * Left empty because fromView copies the view's mapping and fillProperties adjusts it per
     * property.
     */
    @Override
    protected void fillVariableMappings(final TaskFullView view, final CustomScriptTask task) {
        // Variable mapping for custom script tasks is set in other methods
    }

    /**
     * Every declared descriptor is visited, so a property absent from the view or sent as null is
     * set to null on the script, and its mapping entry is neither added nor removed.
     */
    private void fillProperties(final Map<String, Object> viewProperties, final Collection<PropertyDescriptor> propertyDescriptors, final PythonScript pythonScript) {
        propertyDescriptors.forEach(pd -> {
            final String propertyName = pd.getName();
            final Object viewValue = viewProperties.get(propertyName);

            if (viewValue == null) {
                pythonScript.setProperty(propertyName, null);
            } else {
                // The helper returns the mapped variable name as _1 and the decoded value as _2.
                Tuple2<String, Object> variableAndValue = VariableViewHelper.fromView(pd, viewValue, configurationRepository);
                String variable = variableAndValue._1();
                Object value = variableAndValue._2();
                if (value != null) {
                    // Copy collection values into a HashSet or ArrayList
                    switch (pd.getKind()) {
                        case SET_OF_STRING:
                        case SET_OF_CI:
                            // Rebuilding into a HashSet or ArrayList gives the script a fresh
                            // collection of the kind the descriptor declares, whatever collection
                            // the helper returned; for example SET_OF_STRING values "a", "a"
                            // become a set holding one "a".
                            value = new HashSet<>((Collection) value);
                            break;
                        case LIST_OF_CI:
                        case LIST_OF_STRING:
                            value = new ArrayList<>((Collection) value);
                            break;
                        default:
                            break; // no need to cast
                    }
                }
                // The value is stored even when it is null, and the mapping is updated afterwards
                // from the variable name.
                pythonScript.setProperty(propertyName, value);
                updateVariableMappingOfProperty(pythonScript, propertyName, variable);
            }
        });
    }

    private void updateVariableMappingOfProperty(final PythonScript pythonScript, final String propertyName, final String variableName) {
        // For a property "url" the key is "pythonScript.url", the same key getViewValue reads when
        // rendering.
        String fqPropertyName = "pythonScript." + propertyName;
        Map<String, String> variableMapping = pythonScript.getCustomScriptTask().getVariableMapping();
        PropertyDescriptor propertyDescriptor = pythonScript.getType().getDescriptor().getPropertyDescriptor(propertyName);
        // Nested properties never get or lose mapping entries here.
        if (propertyDescriptor.isNested()) {
            return;
        }
        // A non-empty variable name maps the property to it; a null or empty one removes any
        // existing entry for the property.
        if (Strings.isNotEmpty(variableName)) {
            variableMapping.put(fqPropertyName, variableName);

        } else {
            variableMapping.remove(fqPropertyName);
        }
    }

    private Object getViewValue(final PropertyDescriptor pd, final PythonScript pythonScript, final Map<String, String> variableMapping, final boolean useViewForStrings) {
        return VariableViewHelper.toView(pd, variableMapping.get("pythonScript." + pd.getName()), pythonScript.getProperty(pd.getName()), useViewForStrings);
    }


}
