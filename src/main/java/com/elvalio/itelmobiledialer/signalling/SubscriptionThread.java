/*
 * Keeps presence subscriptions for buddy-list numbers in step with the server through a queue of
 * pending requests. run waits for the buddy list, queues subscribe batches and unsubscribes, and
 * then processQueue resends every queued entry about every 3 s while running. Entries carry
 * increasing ids from nextId and leave the queue only through removeSubscription. Each send passes
 * the entry's id to provider.sendSubscription. DialerService.subscribedNumbers is shared state
 * that this class fills and trims, and resets to the buddy list whenever the queue is empty.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SubscriptionThread extends Thread {

    /**
     * Set at the start of run and cleared by stopSubscriptions. processQueue checks it before each
     * pass and before each entry.
     */
    volatile private boolean running = false;

    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Sorted by id, so entries go out in the order they were queued. The map is synchronized
     * because other threads add and remove entries while processQueue runs.
     */
    private SortedMap<Integer, Subscription> subscriptions = Collections.synchronizedSortedMap(new TreeMap<Integer, Subscription>());

    private SIPProvider provider;

    public SubscriptionThread(SIPProvider provider) {
        super();
        this.provider = provider;
    }

    /**
     * Builds the quoted aliases, comma-separated, followed by the number in angle brackets.
     * Aliases Ann and A with number 123 give "Ann","A"<123>, and no aliases give <123>.
     */
    private static StringBuilder getSubscriptionString(String chatNumber, List<String> aliasNames) {
        StringBuilder subs = new StringBuilder();
        try {
            for (String alias : aliasNames) {
                if (subs.length() != 0) {
                    subs.append(",");
                }
                subs.append("\"").append(alias).append("\"");
            }
            subs.append("<").append(chatNumber).append(">");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subs;
    }

    private void sendSubscriptions(Set<String> chatNumbers) {
        // Packs subscription strings, each followed by ';', into batches. A string joins the
        // current batch while batch plus string stays under 375 characters, or when the batch is
        // empty. Otherwise the batch is queued and the string starts a new one.
        int maxBufferSize = 375;
        StringBuilder sub;
        StringBuilder buffer = new StringBuilder();
        for (String chatNumber : chatNumbers) {
            sub = getSubscriptionString(chatNumber, DialerService.buddyList.getNames(chatNumber));
            // Example: with 370 characters buffered, a 10-character string gives 380, which is not
            // under 375, so the 370-character batch is queued and the string starts a new one. The
            // check uses the length before ';' is added, so a batch is at most 375 characters long
            // unless a single string is longer on its own.
            int s = buffer.length() + sub.length();
            if (s < maxBufferSize || buffer.length() == 0) {
                buffer.append(sub).append(";");
            } else {
                // Type 0 subscribes. This method only queues the batch; processQueue does the
                // sending.
                subscriptions.put(nextId.incrementAndGet(), new Subscription(this, 0, buffer.toString()));
                buffer.setLength(0);
                buffer.append(sub).append(";");
            }
        }

        if (buffer.length() != 0) {
            subscriptions.put(nextId.incrementAndGet(), new Subscription(this, 0, buffer.toString()));
        }
    }

    /**
     * Queues a "*" entry first, so it gets the lowest id of this refresh and goes out before the
     * batches. Numbers new to the buddy list are queued in batches and added to subscribedNumbers.
     * Numbers no longer in the list are removed from subscribedNumbers, queued one at a time as
     * type 1, and marked offline.
     */
    private void refreshSubscriptions() {
        subscriptions.put(nextId.incrementAndGet(), new Subscription(this, 0, "*"));
        ArrayList<String> toSubscribeList = new ArrayList<String>(DialerService.buddyList.getNumbers());
        // The copy is taken before subscribedNumbers gains the new numbers, so nothing subscribed
        // here can also be unsubscribed.
        ArrayList<String> toUnsubscribeList = new ArrayList<String>(DialerService.subscribedNumbers);
        toSubscribeList.removeAll(DialerService.subscribedNumbers);
        sendSubscriptions(new HashSet<String>(toSubscribeList));
        DialerService.subscribedNumbers.addAll(toSubscribeList);
        toUnsubscribeList.removeAll(DialerService.buddyList.getNumbers());
        DialerService.subscribedNumbers.removeAll(toUnsubscribeList);
        for (int j = 0; j < toUnsubscribeList.size(); j++) {
            subscriptions.put(nextId.incrementAndGet(), new Subscription(this, 1, toUnsubscribeList.get(j)));
            if (provider.databaseHelper.isOnline(toUnsubscribeList.get(j))) {
                provider.databaseHelper.setOffline(toUnsubscribeList.get(j));
            }
        }
    }

    private void processQueue() {
        while (true) {
            if (running) {
                try {
                    // When not registered, the pass is only delayed by 1 s; it is not skipped.
                    if (!SIPProvider.registered) {
                        Thread.sleep(1000);
                    }
                    // The loop iterates over a copy so that sending does not hold the map's lock
                    // while other threads add or remove entries.
                    SortedMap<Integer, Subscription> q = new TreeMap<Integer, Subscription>(subscriptions);
                    // An empty queue marks every buddy number as subscribed and notifies the
                    // provider. This repeats on every pass for as long as the queue stays empty.
                    if (q.size() == 0) {
                        DialerService.subscribedNumbers.clear();
                        DialerService.subscribedNumbers.addAll(DialerService.buddyList.getNumbers());
                        provider.onSubscriptionQueueEmpty();
                    }
                    for (Map.Entry<Integer, Subscription> entry : q.entrySet()) {
                        if (running) {
                            Integer id = entry.getKey();
                            Subscription sub = entry.getValue();
                            if (sub.content.length() != 0) {
                                provider.sendSubscription(sub.content, sub.type, id.intValue());
                                Log.i("devtest", "devtest testing sending subscription" + sub.content + " and type " + sub.type);
                                sleep(30);
                                Log.i("devtest", "devtest: sending sub " + id);
                            }
                        } else {
                            break;
                        }
                    }
                    // An interrupt from addSubscription or stopSubscriptions lands in the catch
                    // below and cuts this wait short. New entries then go out at once, or the loop
                    // sees running set to false.
                    sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    /**
     * Clears running, wakes the thread from any sleep or wait, and blocks until the thread exits.
     * A call when not running does nothing.
     */
    public final synchronized void stopSubscriptions() {
        if (running) {
            running = false;
            interrupt();
            try {
                join();
                Log.d("MobileDialer", getName() + " exited successully.");
            } catch (InterruptedException e) {
                Log.e("devtest", e.getMessage());
            }
        }
    }

    /**
     * Nothing happens if the id is not in the queue.
     */
    final void removeSubscription(int subscriptionId) {
        subscriptions.remove(Integer.valueOf(subscriptionId));
        Log.i("devtest", "devtest: removing sub " + subscriptionId);
    }

    /**
     * Interrupting the running thread wakes processQueue, so the new entry goes out without
     * waiting for the 3 s pause.
     */
    final void addSubscription(int type, String number) {
        subscriptions.put(nextId.incrementAndGet(), new Subscription(this, type, number));
        if (running) {
            interrupt();
        }
    }

    @Override
    public final void run() {
        running = true;
        // The 100 ms timed waits keep rechecking even if nothing notifies buddyListLock.
        while (DialerService.buddyList == null) {
            try {
                synchronized (DialerService.buddyListLock) {
                    DialerService.buddyListLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A null list means there is no earlier state, so every buddy number is taken as
        // subscribed and all are queued. Otherwise only the difference is queued.
        if (DialerService.subscribedNumbers == null) {
            DialerService.subscribedNumbers = new ArrayList<String>(DialerService.buddyList.getNumbers());
            sendSubscriptions(DialerService.buddyList.getNumbers());
        } else {
            refreshSubscriptions();
        }

        processQueue();
    }
}
