package app.editor.core.lib.base.common;

import base.core.common.shared.util.task.BackgroundTask;

/**
 * The editor's name for BackgroundTask, which SaveTask extends.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
}
