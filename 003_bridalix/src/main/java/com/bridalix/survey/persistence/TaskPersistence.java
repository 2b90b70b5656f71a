/*
 * Declares storage of ScheduledTask records bound to an executor string: tasks can be fetched,
 * created, updated and deleted, their status read or set, and the tasks to schedule looked up per
 * executor.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.ScheduledTask;

/**
 * The store operations that TaskManagerDB implements.
 */
public interface TaskPersistence {
	void setExecutor(long taskId, String executor) throws PersistenceException;
	ScheduledTask[] getAllTasks() throws PersistenceException;
	String getExecutor(long scheduledTaskId) throws PersistenceException;
	ScheduledTask getTask(long scheduledTaskId) throws PersistenceException;
	String getTaskStatus(long scheduledTaskId) throws PersistenceException;
	/**
	 * Takes the same executor string that create, updateTask and setExecutor receive.
	 */
	ScheduledTask[] getTasksToSchedule(String executor) throws PersistenceException;
	void create(ScheduledTask task, String executor) throws PersistenceException;
	void delete(long taskId) throws PersistenceException;
	void updateStatus(long taskId, String status) throws PersistenceException;
	void updateTask(ScheduledTask task, String executor) throws PersistenceException;
	void updateTaskStatus(ScheduledTask task) throws PersistenceException;
}
