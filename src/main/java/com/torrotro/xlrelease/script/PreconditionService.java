/*
 * Script engine service that also runs a precondition task, returning a PreconditionResult.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;

public interface PreconditionService extends ScriptEngineService {

    public PreconditionResult executePrecondition(Task preconditionTask);

}
