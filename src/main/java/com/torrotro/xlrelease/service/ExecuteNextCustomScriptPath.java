package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.CustomScriptTask;

/**
 * What to do once the results of a custom script task are saved: run the script at the task's next
 * script path (the next step of a multi-step custom script, after the task's interval).
 */
public record ExecuteNextCustomScriptPath(CustomScriptTask task) {
}
