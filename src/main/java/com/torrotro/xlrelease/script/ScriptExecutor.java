package com.torrotro.xlrelease.script;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.python.antlr.ast.Expr;
import org.python.antlr.ast.Expression;
import org.python.antlr.ast.Module;
import org.python.antlr.base.expr;
import org.python.antlr.base.mod;
import org.python.antlr.base.stmt;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;
import org.springframework.stereotype.Component;

/**
 * Runs a context's script with Jython 2.7. The engine-scope bindings are the script's globals; its
 * output and errors go to the context's writer. All scripts share one Python system state (and so
 * its loaded modules), each with its own globals.
 */
@Component
public class ScriptExecutor {
    private volatile PySystemState systemState;

    /**
     * Returns the value of the script's last statement when that is an expression, else null. A
     * Python error (a SystemExit too) is thrown as a ScriptException caused by the PyException.
     */
    public Object evalScript(XlrScriptContext context) throws ScriptException {
        PyStringMap globals = new PyStringMap();
        PythonInterpreter interpreter = new PythonInterpreter(globals, systemState());
        interpreter.setOut(context.getWriter());
        interpreter.setErr(context.getWriter());
        Map<String, Object> bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
        bindings.forEach(interpreter::set);
        try {
            CompilerFlags flags = new CompilerFlags();
            String name = context.getScriptName();
            mod tree = ParserFacade.parse(context.getScript() == null ? "" : context.getScript(), CompileMode.exec, name, flags);
            List<stmt> body = ((Module) tree).getInternalBody();
            expr last = null;
            if (!body.isEmpty() && body.get(body.size() - 1) instanceof Expr statement) {
                last = statement.getInternalValue();
                body.remove(body.size() - 1);
            }
            interpreter.exec(Py.compile_flags(tree, name, CompileMode.exec, flags));
            if (last == null) {
                return null;
            }
            PyObject value = interpreter.eval(Py.compile_flags(new Expression(last, last), name, CompileMode.eval, flags));
            return value.__tojava__(Object.class);
        } catch (PyException e) {
            throw new ScriptException(e);
        } finally {
            copyGlobals(globals, bindings);
        }
    }

    private static void copyGlobals(PyStringMap globals, Map<String, Object> bindings) {
        for (Object key : globals.keys().asIterable()) {
            String name = key.toString();
            if (!name.startsWith("__")) {
                bindings.put(name, globals.__finditem__(name).__tojava__(Object.class));
            }
        }
    }

    private PySystemState systemState() {
        if (systemState == null) {
            synchronized (this) {
                if (systemState == null) {
                    // Inside the server's jar the standard library is a class path resource: no
                    // site module on a file system, the library found through the class path.
                    Properties properties = new Properties();
                    properties.setProperty("python.import.site", "false");
                    PySystemState.initialize(PySystemState.getBaseProperties(), properties, new String[0]);
                    systemState = new PySystemState();
                    systemState.path.append(new PyString("__pyclasspath__/Lib"));
                }
            }
        }
        return systemState;
    }
}
