package app.core;

/** The type TaskScheduler implements; nothing calls a member of it. */
public interface Scheduler {
}
