/*
 * Runs a game server core: a single "MainLoop" thread dispatches received frames, delivers
 * outgoing frames and fires timers. Incoming frames reach onReceive, are queued in `queue`, and
 * are later passed to the `logic` given to start; outgoing frames from send wait in the static
 * `sendQueue` and are written with onNext on that same thread. The timer list and both enqueue
 * paths share one ReentrantLock, which the loop also holds while scanning timers and waiting.
 * start launches, in order, an optional directory login thread, a listening-server thread and the
 * main loop; stop clears `isStart` so the loop ends and calls onStop.
 */
import com.sun.istack.internal.Nullable;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stream.Simple;

public class GameServerBase implements IGameServerLogic {
    /**
     * Lower bound in milliseconds used by the main loop: a computed wait below it skips waiting,
     * and it is the wait returned when no repeating timer ran.
     */
    private static final int MIN_WAIT_MS = 2;
    protected GameServiceClientModel clientModel;
    protected GameServiceServerModel serverModel;

    protected IGameServerLogic logic;
    private RoomManager roomManager;

    /**
     * Guards timerList and the enqueue calls; the main loop holds it while running due timers, so
     * a timer callback runs with it held.
     */
    private Lock lock = new ReentrantLock();
    private Condition idleCondition = lock.newCondition();

    /**
     * Timer entry kept in timerList. With `disposable` true it runs once and is then dropped;
     * otherwise it repeats every `interval` ms.
     */
    public static class Timer {
        public Runnable runnable;
        public long interval;
        public long lastInvoke;
        public boolean disposable;

        /**
         * lastInvoke starts at creation time, so the first run comes one full interval after the
         * timer is added, not at once.
         */
        public Timer(Runnable runnable, long millisecond) {
            this.runnable = runnable;
            this.interval = millisecond;
            this.lastInvoke = System.currentTimeMillis();
        }

        public Timer(Runnable runnable, long millisecond, boolean disposable) {
            this(runnable, millisecond);
            this.disposable = disposable;
        }
    }

    public Logger log = LoggerFactory.getLogger(getClass());
    private volatile boolean isStart;
    private Queue<Event> queue = new ConcurrentLinkedQueue<>();
    /**
     * Static, so every GameServerBase instance adds to and drains the same outgoing queue.
     */
    private static Queue<Event> sendQueue = new ConcurrentLinkedQueue<>();
    private List<Timer> timerList = new LinkedList<>();

    /**
     * Runs the callback once, about `millisecond` ms from now, on the main loop thread; the loop
     * removes it after that run.
     */
    public void setTimeOut(@Nullable Runnable runnable, long millisecond) {
        try {
            lock.lock();
            timerList.add(new Timer(runnable, millisecond, true));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Repeats the callback on the main loop thread; it stays in the list until clearInterval is
     * given the same Runnable reference.
     */
    public void setInterval(@Nullable Runnable runnable, long millisecond) {
        try {
            lock.lock();
            timerList.add(new Timer(runnable, millisecond));
        } finally {
            lock.unlock();
        }
    }

    public void clearInterval(@Nullable Runnable runnable) {
        try {
            lock.lock();
            // Matches by reference, not equals, and removes only the first match; the break leaves
            // the loop right after the removal, so the for-each iterator is never advanced over a
            // modified list.
            for (Timer timer : timerList) {
                if (runnable == timer.runnable) {
                    timerList.remove(timer);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Connects to the directory service on its own thread after a one-second delay. On any
     * exception it sleeps one more second and calls itself again, which starts a fresh thread, so
     * it retries with no limit.
     */
    public void clientLogin(final String remoteHost,
                            final int remotePort, final String localHost,
                            final int localPort, final int gameID) {
        new Thread() {
            @Override
            public void run() {
                clientModel = new GameServiceClientModel(remoteHost, remotePort);
                log.info("[Directory Server] setup");
                try {
                    sleep(1000);
                    clientModel.connectDirectory(gameID, GameServerData.svcName, GameServerData.podName, localHost, localPort);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    clientLogin(remoteHost, remotePort, localHost, localPort, gameID);

                }

            }
        }.start();
    }

    /**
     * Only the first call takes effect; later calls log and return while isStart is true.
     */
    public void start(@Nullable IGameServerLogic logic) {
        if (isStart) {
            log.info("ignore , Server was begin");
            return;
        }
        this.logic = logic;
        log.info(" staring...");
        if (GameServerData.isRemote) {
            clientLogin(GameServerData.remoteHost, GameServerData.remotePort, GameServerData.localHost,
                    GameServerData.localPort, GameServerData.gameID);
        }

        serverModelSetup();


        // Set before the main loop thread starts, because its while (isStart) test would otherwise
        // end the loop at once.
        isStart = true;
        setupMainLoop(logic);

    }

    private void setupMainLoop(@Nullable IGameServerLogic logic) {
        new Thread() {
            // Drains all received events and then all pending sends. Each event has its own try,
            // so one failing frame is logged and the rest still go out.
            private void loopQueue() {
                while (!queue.isEmpty()) {
                    try {
                        Event event = queue.poll();
                        log.debug("[onReceive] {}", event.frame.getCmdId());
                        logic.onReceive(event.frame, event.client);
                    } catch (Exception e) {
                        log.error("loop queue error:", e);
                    }
                }
                while (!sendQueue.isEmpty()) {
                    try {
                        Event event = sendQueue.poll();
                        event.client.onNext(event.frame);
                        log.debug("[SEND] {}", event.frame.getCmdId());
                    } catch (Exception e) {
                        log.error("send queue error:", e);
                    }
                }
            }

            // Runs every due timer and returns the wait in ms before the next pass. Only repeating
            // timers that just fired lower the result (their interval minus the run time); if none
            // fired it returns MIN_WAIT_MS. Example: a 10 ms interval timer whose callback took 1
            // ms gives 9.
            private long loopTimer() {
                long minInterval = Integer.MAX_VALUE;
                List<Timer> temp = null;
                for (int i = 0; i < timerList.size(); i++) {
                    Timer timer = timerList.get(i);
                    // Uses index access instead of an iterator; removals of one-shot timers are
                    // gathered in temp and done after the scan.
                    if (timer != null && (System.currentTimeMillis() - timer.lastInvoke) >= timer.interval) {
                        long current = System.currentTimeMillis();
                        try {
                            timer.runnable.run();
                        } catch (Exception e) {
                            log.error("loop timer error:", e);
                        }
                        if (timer.disposable) {
                            if (temp == null) {
                                temp = new ArrayList<>();
                            }
                            temp.add(timer);
                        } else {
                            minInterval = Math.min(minInterval, timer.interval - (System.currentTimeMillis() - current));
                        }
                        // Set after the callback returns, so the next run is timed from the end of
                        // this run, not from its start.
                        timer.lastInvoke = System.currentTimeMillis();
                    }
                }
                if (temp != null && temp.size() > 0) {
                    timerList.removeAll(temp);
                }
                if (minInterval == Integer.MAX_VALUE) {
                    minInterval = Math.min(minInterval, MIN_WAIT_MS);
                }
                return minInterval;
            }

            @Override
            public void run() {
                setName("MainLoop");
                // onStart and onStop of the logic run on this thread, before the first pass and
                // after the last.
                logic.onStart();
                while (isStart) {
                    loopQueue();
                    try {
                        lock.lock();
                        // Timers are scanned under the lock that setTimeOut, setInterval and
                        // clearInterval take.
                        long wait = loopTimer();
                        if (wait >= MIN_WAIT_MS) {
                            // Converts ms to microseconds, minus one ms. Example: wait 9 gives
                            // 8000 µs; a wait of 2 or 3 (wait - 1 not above 2) gives 100 µs. await
                            // gives up the lock while waiting, so setTimeOut, onReceive and send
                            // can proceed meanwhile.
                            idleCondition.await((wait - 1) > MIN_WAIT_MS ? (wait - 1) * 1000 : 100, TimeUnit.MICROSECONDS);
                        }
                    } catch (InterruptedException e) {
                        log.info("await be Interrupted");
                    } finally {
                        lock.unlock();
                    }
                }
                logic.onStop();
            }
        }.start();

    }

    /**
     * Starts the listening server on localPort with this object as its frame handler. On any
     * exception it waits three seconds and calls itself again on a new thread, with no retry
     * limit.
     */
    private void serverModelSetup() {
        new Thread() {
            @Override
            public void run() {
                try {
                    log.info("[MVS&Hotel Server] setup");
                    serverModel = new GameServiceServerModel(GameServerData.localPort, GameServerBase.this);
                    serverModel.blockForListening();

                } catch (Exception e) {
                    log.warn(e.getMessage());
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    serverModelSetup();
                }
            }
        }.start();
    }

    /**
     * The main loop sees isStart false only after its current pass and wait end, and then calls
     * onStop.
     */
    public void stop() {
        isStart = false;
        serverModel.shutDown();
        // the directory client only exists in remote mode
        if (clientModel != null) {
            clientModel.shutDown();
        }
    }

    /**
     * Only queues the frame; logic.onReceive runs later on the main loop thread. The return value
     * is that of the queue's offer.
     */
    @Override
    public boolean onReceive(Simple.Package.Frame clientEvent, StreamObserver<Simple.Package.Frame> clientChannel) {
        try {
            lock.lock();
            return queue.offer(new Event(clientChannel, clientEvent));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues the frame for delivery by the main loop thread; the frame is not written until the
     * loop's next drain of sendQueue.
     */
    @Override
    public boolean send(Simple.Package.Frame frame, StreamObserver<Simple.Package.Frame> channel) {
        try {
            lock.lock();
            return sendQueue.offer(new Event(channel, frame));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onStart() {
        log.info("Game Server onStart");
    }

    @Override
    public void onStop() {
        log.info("Game Server onStop");
    }
}
