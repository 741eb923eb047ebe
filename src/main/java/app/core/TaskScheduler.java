/*
 * Holds the executor, session, dispatcher, store and config passed to its constructor in public
 * final fields, with no behaviour of its own beyond that.
 */
package app.core;

import task.Task;

import session.Session;

import dispatch.Dispatcher;

import store.Store;

import config.Config;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class TaskScheduler implements Scheduler {
    /**
     * The logger is named after Task, not after this class, so its records appear under Task's
     * logger name.
     */
    public static final Logger LOG = Logger.getLogger(Task.class.getName());
    public final Executor executor;
    public final Session session;
    public final Dispatcher dispatcher;
    public final Store store;
    public final Config config;

    public TaskScheduler(
            Executor executor,
            Session session,
            Dispatcher dispatcher,
            Store store,
            Config config) {
        this.executor = executor;
        this.session = session;
        this.dispatcher = dispatcher;
        this.store = store;
        this.config = config;
    }
}
