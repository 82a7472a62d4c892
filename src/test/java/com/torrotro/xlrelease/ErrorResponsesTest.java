/*
 * Sends four requests that fail the server's argument checks and compares each answer's status and
 * body as one string. It then invokes a management bean operation with an unknown argument over
 * JMX. The server, its process and call come from RunningServerTest.
 */
package com.torrotro.xlrelease;

import com.sun.tools.attach.VirtualMachine;

import java.net.http.HttpResponse;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The code's own checks reach the caller with their status and message, over HTTP and JMX. */
class ErrorResponsesTest extends RunningServerTest {
    @Test
    void checksAnswerWithTheirStatusAndMessage() throws Exception {
        assertAnswer(400, "Scheduled start date must be before due date", call("POST", "/releases",
                "{\"title\":\"R\",\"kind\":\"RELEASE\",\"scheduledStartDate\":\"2030-01-02T00:00:00Z\",\"dueDate\":\"2030-01-01T00:00:00Z\"}"));
        assertAnswer(400, "Unknown permission 'x'", call("GET", "/releases/templates/search?permission=x", null));
        assertAnswer(400, "Role is missing", call("PUT", "/roles/principals", "{\"principals\":[]}"));
        assertAnswer(400, "Type name is missing", call("GET", "/api/v1/config/byTypeAndTitle", null));

        // Attaches to the server's process and starts its local management agent to get a JMX
        // address, so no JMX port needs configuring.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(server.pid()));
        try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()))) {
            // clearCache takes a cache group name; an unknown one makes the operation fail, and
            // JMX wraps that failure in an MBeanException.
            MBeanException thrown = assertThrows(MBeanException.class, () -> jmx.getMBeanServerConnection().invoke(
                    new ObjectName("com.torrotro.xlrelease.settings:name=CacheControl"), "clearCache", new Object[]{"none"}, new String[]{"java.lang.String"}));
            // A JMX client loads only the JDK's exceptions.
            assertEquals(IllegalArgumentException.class, thrown.getCause().getClass());
            assertEquals("Cache group [none] not found", thrown.getCause().getMessage());
        } finally {
            vm.detach();
        }
    }

    private static void assertAnswer(int status, String message, HttpResponse<String> response) {
        // Status and body are joined into one string so that a failure shows both at once.
        assertEquals(status + " " + message, response.statusCode() + " " + response.body());
    }
}
