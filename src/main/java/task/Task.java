package task;

/** A collaborator type of TaskScheduler; nothing calls a member of it. */
public interface Task {
}
