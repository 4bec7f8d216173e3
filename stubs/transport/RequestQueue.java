// Part of the stand-in for Fast-Android-Networking (no registry serves that library): runs the requests
// on a few worker threads, higher priority first, and cancels them by tag.
package transport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import request.RequestBuilders;

public final class RequestQueue {
    private static final int THREADS = 3;
    private static RequestQueue instance;

    private final Set<RequestBuilders.Request> requests = new LinkedHashSet<>();
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "request-queue");
                thread.setDaemon(true);
                return thread;
            });

    private RequestQueue() {
    }

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new RequestQueue();
        }
    }

    public static synchronized RequestQueue getInstance() {
        initialize();
        return instance;
    }

    public void add(RequestBuilders.Request request) {
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(new Task(request, sequence.getAndIncrement()));
    }

    public void finish(RequestBuilders.Request request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /** Cancels the queued and running requests that carry the tag; see Request.cancel for forceCancel. */
    public void disableRequests(Object tag, boolean forceCancel) {
        for (RequestBuilders.Request request : snapshot()) {
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel(forceCancel);
            }
        }
    }

    public void disableAllRequests(boolean forceCancel) {
        for (RequestBuilders.Request request : snapshot()) {
            request.cancel(forceCancel);
        }
    }

    private List<RequestBuilders.Request> snapshot() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static final class Task implements Runnable, Comparable<Task> {
        final RequestBuilders.Request request;
        final long order;

        Task(RequestBuilders.Request request, long order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public void run() {
            request.execute();
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.getPriority().compareTo(request.getPriority());
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
