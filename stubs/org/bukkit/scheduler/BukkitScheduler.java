// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The server's scheduler. One main thread ticks 20 times a second and runs the sync tasks that
 * are due (delays and periods in ticks, at least one); a due async task runs on a thread pool.
 */
public class BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;
    private static final double[] TPS_DECAY = {Math.exp(-1 / 60.0), Math.exp(-1 / 300.0), Math.exp(-1 / 900.0)};

    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private final BlockingQueue<Runnable> calls = new LinkedBlockingQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::mainLoop, "Server thread");
    private final double[] tps = {20, 20, 20};
    private volatile boolean running = true;
    private long currentTick;

    /** The main thread starts here. */
    public BukkitScheduler(Logger logger) {
        this.logger = logger;
        mainThread.setDaemon(true);
        // Bukkit's BukkitScheduler is an interface that the server implements and hands out
        // through getScheduler, so plug-ins never construct it; constructing this class starts its
        // own tick thread.
        mainThread.start();
    }

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable work;
        final long period;
        final boolean async;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, long delay, long period, boolean async) {
            this.owner = owner;
            this.work = work;
            this.period = period;
            this.async = async;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                work.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for "
                        + (owner == null ? "the server" : owner.getPluginMeta().getName() + " v"
                        + owner.getPluginMeta().getVersion()) + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable work, long delay, long period, boolean async) {
        // Bukkit's scheduler rejects a null plugin or a null task with IllegalArgumentException,
        // but this stub accepts both, and it logs a failing task with no owner as belonging to the
        // server.
        Task task = new Task(plugin, work, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    /** The task is handed itself on each run, so it can cancel itself. */
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        self[0] = runTaskTimer(plugin, () -> task.accept(self[0]), delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Cancels each task plugin scheduled (an async one already running finishes). */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
            return task.cancelled;
        });
    }

    /** Runs call on the main thread as soon as it is free. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        FutureTask<T> future = new FutureTask<>(call);
        calls.add(future);
        return future;
    }

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    public synchronized double[] getAverageTps() {
        // Bukkit's scheduler has no TPS method; Paper servers report these three averages through
        // Server.getTPS instead.
        return tps.clone();
    }

    private void mainLoop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        long secondStart = System.nanoTime();
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try {
                    Runnable call = calls.poll(wait, TimeUnit.NANOSECONDS);
                    if (call != null) {
                        call.run();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            tick();
            nextTick += TICK_NANOS;
            long now = System.nanoTime();
            if (currentTick % 20 == 0) {
                double lastSecond = Math.min(20, 20 * 1e9 / (now - secondStart));
                secondStart = now;
                synchronized (this) {
                    for (int i = 0; i < tps.length; i++) {
                        tps[i] = tps[i] * TPS_DECAY[i] + lastSecond * (1 - TPS_DECAY[i]);
                    }
                }
            }
            if (now - nextTick > 20 * TICK_NANOS) {
                nextTick = now; // far behind: skip ticks rather than catch up
            }
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> {
                if (task.cancelled) {
                    return true;
                }
                if (task.nextTick > currentTick) {
                    return false;
                }
                due.add(task);
                task.nextTick += task.period;
                return task.period == 0;
            });
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(task);
            } else {
                task.run();
            }
        }
    }

    /** Stops the main thread and the pool (running async tasks get a few seconds to end). */
    public void shutdown() {
        running = false;
        mainThread.interrupt();
        try {
            mainThread.join(5000);
            pool.shutdown();
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
