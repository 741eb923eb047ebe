package config;

/** A collaborator type of TaskScheduler; nothing calls a member of it. */
public interface Config {
}
