/*
 * Runs DownloadTask objects one at a time on a dedicated handler thread. enqueue adds a task, asks
 * the running task to interrupt and posts the runner. The runner sorts the queue by the tasks'
 * natural order, downloads the head up to a threshold and posts itself again while the thread is
 * alive. A task leaves the queue only through remove, which the runner calls when startRequest or
 * download returns false.
 */
package app.forecast.core;

import android.os.Handler;
import android.os.HandlerThread;

import eu.dordevex.topmetsat.DownloadTask;
import eu.dordevex.topmetsat.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

public class TaskQueue {
	private ArrayList tasks = new ArrayList();
	Handler handler;
	HandlerThread thread;
	QueueRunner runner;
	DownloadTask currentTask;


	public TaskQueue() {
		// Initialize a new HandlerThread instance with a name
		thread = new HandlerThread("MyHandlerThread");
		thread.start();
		// Initialize a new Handler instance
		handler = new Handler(thread.getLooper());

		runner = new QueueRunner();
	}

	/**
	 * A task already queued is added again as a second entry.
	 */
	public synchronized void enqueue(DownloadTask task) {
		MainActivity.log(this, 0, 5, "task = " + task);

		tasks.add(task);
		if (currentTask != null) {
			currentTask.requestInterrupt();
		}
		handler.post(runner);
	}

	public synchronized boolean contains(DownloadTask task) {
		return tasks.contains(task);
	}

	/**
	 * Clears the queue, interrupts the current task and quits the looper, after which posted
	 * runners no longer execute.
	 */
	public void shutdown() {
		MainActivity.log(this, 0, 10, "called");
		tasks.clear();
		if (currentTask != null) currentTask.requestInterrupt();
		thread.quit();
	}

	public synchronized void remove(DownloadTask task) {
		MainActivity.log(this, 0, 5, "task removed: task = " + task);

		tasks.remove(task);
		task.requestInterrupt();
	}


	// Custom runnable to execute code into our handler thread
	public class QueueRunner implements Runnable {

		@Override
		public void run() {
			synchronized (TaskQueue.this) {
				Collections.sort(tasks);
				MainActivity.log(this, 0, 5, "queue = " + tasks);
				// An empty queue returns without posting again, so the loop idles until the next
				// enqueue.
				if (tasks.size() == 0) {
					return;
				}

				currentTask = (DownloadTask) tasks.get(0);
			}
			// The threshold belongs to the level after the task's current one.
			int threshold = currentTask.getThreshold(currentTask.getDownloadLevel() + 1);
			if (tasks.size() == 1) threshold = currentTask.getThreshold(3);  // single task in queue: use the level 3 threshold
			MainActivity.log(this, 0, 5, "level = " + currentTask.getDownloadLevel()	+ " next threshhold = " + threshold);


			if (!currentTask.startRequest()) {
				remove(currentTask);
			} else {
				if (!currentTask.download(threshold)) {
					remove(currentTask);
				}
			}
			// complete runs whether the pass succeeded or failed.
			currentTask.complete();
			currentTask = null;

			// Dropping pending posts before posting once folds any enqueue calls made during the
			// download into a single follow-up run.
			handler.removeCallbacks(runner);
			// keep processing while the thread is alive
			if (thread.isAlive()) handler.post(runner);
		}
	}


}
