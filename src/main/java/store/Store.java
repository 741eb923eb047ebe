package store;

/** A collaborator type of TaskScheduler; nothing calls a member of it. */
public interface Store {
}
