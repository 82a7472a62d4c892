/*
 * Converts container tasks between the domain object and TaskFullView. fromView builds a task from
 * the view's type, id, status line and retry flag, then fills input and output properties per
 * descriptor. For each property whose view value names a variable it records a variable mapping,
 * and it finally validates every mapped path. toFullView extends the base view with input and
 * output values rendered through VariableViewHelper, plus display details such as color and icon.
 * Because mappings are handled inside fillProperties, the base hook fillVariableMappings is left
 * empty.
 */
package com.torrotro.xlrelease.domain.tasks.container;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.ContainerTaskDefinition;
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

import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.INPUT_CATEGORY;
import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.OUTPUT_CATEGORY;

@Component
public class ContainerTaskViewConverter extends BaseTaskViewConverter<ContainerTask> {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public ContainerTaskViewConverter(final ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    protected Class<ContainerTask> getTaskClass() {
        return ContainerTask.class;
    }

    @Override
    protected ContainerTask fromView(final TaskFullView view) {

        ContainerTask task = TaskBuilder.newContainerTask(view.getType())
            .withId(view.getId())
            .withStatusLine(view.getStatusLine())
            .withKeepPreviousOutputPropertiesOnRetry(view.isKeepPreviousOutputPropertiesOnRetry())
            .build();

        // When the view carries no mapping, the task keeps the mapping it was built with, which
        // later steps read and modify.
        if(view.getVariableMapping() != null){
            task.setVariableMapping(view.getVariableMapping());
        }

        ContainerTaskDefinition containerTaskDefinition = new ContainerTaskDefinition(task.getType());

        // Inputs are filled before outputs, both from descriptors of the task's type, so view
        // entries with no matching descriptor are dropped.
        fillProperties(view.getInputProperties(), containerTaskDefinition.getInputProperties(), task);
        fillProperties(view.getOutputProperties(), containerTaskDefinition.getOutputProperties(), task);

        // Validation runs after all properties are set, so each mapped path is checked against the
        // fully filled task.
        task.getVariableMapping()
                .keySet()
                .forEach(propertyPath -> NestedCiConverter.validateVariableMapping(task, propertyPath));
        return task;
    }

    @Override
    public TaskFullView toFullView(final ContainerTask task, final List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView taskFullView = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        Map<String, String> variableMapping = task.getVariableMapping();
        // Descriptors are grouped by category. Input values are converted with useViewForStrings
        // false and output values with true, which is passed on to VariableViewHelper.toView.
        task.getTaskType().getDescriptor().getPropertyDescriptors()
            .stream()
            .filter(pd -> INPUT_CATEGORY.equals(pd.getCategory()))
            .forEach(pd -> taskFullView.getInputProperties().put(pd.getName(), viewValue(pd, task, variableMapping, false)));

        task.getTaskType().getDescriptor().getPropertyDescriptors()
            .stream()
            .filter(pd -> OUTPUT_CATEGORY.equals(pd.getCategory()))
            .forEach(pd -> taskFullView.getOutputProperties().put(pd.getName(), viewValue(pd, task, variableMapping, true)));

        taskFullView.setOutputVarHelpText(task.getOutputVarHelpText());
        taskFullView.setColor(task.getTaskColor());
        taskFullView.setCustomIconClass(task.getIconClass());
        taskFullView.setCustomIconLocation(task.getIconLocation());

        taskFullView.setScriptDefinitionType(task.getType().toString());
        taskFullView.setStatusLine(task.getStatusLine());
        taskFullView.setKeepPreviousOutputPropertiesOnRetry(task.isKeepPreviousOutputPropertiesOnRetry());
        taskFullView.setContainerTask(true);
        return taskFullView;
    }

    /**
     * Combines the property's mapped variable name, null when unmapped, with its current value
     * into one view value.
     */
    private Object viewValue(final PropertyDescriptor pd, final ContainerTask task, final Map<String, String> variableMapping, final boolean useViewForStrings) {
        String propertyName = pd.getName();
        return VariableViewHelper.toView(pd, variableMapping.get(propertyName), task.getProperty(propertyName), useViewForStrings);
    }

    private void fillProperties(final Map<String, Object> viewProperties, final Collection<PropertyDescriptor> propertyDescriptors, final ContainerTask containerTask) {
        propertyDescriptors.forEach(pd -> {
            String propertyName = pd.getName();

            Object viewValue = viewProperties.get(propertyName);
            // A missing or null view entry clears the property but leaves any existing variable
            // mapping for it unchanged.
            if (viewValue == null) {
                containerTask.setProperty(propertyName, null);
            } else {
                // The tuple holds the variable name first and the concrete value second.
                Tuple2<String, Object> variableAndValue = VariableViewHelper.fromView(pd, viewValue, configurationRepository);
                String variable = variableAndValue._1();
                Object value = variableAndValue._2();
                if (value != null) {
                    // Collection kinds are copied into a fresh HashSet or ArrayList, so a set
                    // property always holds a HashSet and a list property an ArrayList, whatever
                    // collection fromView returned. Other kinds are stored as returned.
                    switch (pd.getKind()) {
                        case SET_OF_STRING:
                        case SET_OF_CI:
                            value = new HashSet<>((Collection) value);
                            break;
                        case LIST_OF_CI:
                        case LIST_OF_STRING:
                            value = new ArrayList<>((Collection) value);
                            break;
                        default:
                            break;
                    }
                }
                containerTask.setProperty(propertyName, value);
                updateVariableMappingOfProperty(containerTask, propertyName, variable);
            }
        });
    }

    // Variable mappings are filled per property in fillProperties
    @Override
    protected void fillVariableMappings(final TaskFullView view, final ContainerTask task) {

    }

    /**
     * Nested properties never get a mapping entry here. For any other property, a name passing
     * Strings.isNotEmpty is stored; otherwise the mapping is removed, so a value typed directly in
     * place of a variable drops an older mapping.
     */
    private void updateVariableMappingOfProperty(final ContainerTask containerTask, final String propertyName, final String variableName) {
        Map<String, String> variableMapping = containerTask.getVariableMapping();
        PropertyDescriptor propertyDescriptor = containerTask.getType().getDescriptor().getPropertyDescriptor(propertyName);
        if(propertyDescriptor.isNested()){
            return;
        }

        if (Strings.isNotEmpty(variableName)) {
            variableMapping.put(propertyName, variableName);
        } else {
            variableMapping.remove(propertyName);
        }
    }
}
