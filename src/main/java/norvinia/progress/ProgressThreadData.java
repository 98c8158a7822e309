/*
 * Tracks progress per thread: a static list holds one ProgressThreadData per thread, matched by
 * identity, each with its ProgressStates and listeners. While states exist, a MyTimer listener
 * raises every state's tick counter. When a state's value changes or a state is created or
 * disposed, checkIfThereShouldBeNotified tests whether any counter reached updateInterval, then
 * builds a nested text from outer to inner states, fires the listeners and resets the counters. A
 * thread's data must exist before createProgressState can return a state.
 */
package norvinia.progress;

import norvinia.MyTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * For a given thread, here you have the current "ProgressStates" stored.
 */
public class ProgressThreadData {
    
    /**
     * Number of timer ticks a ProgressState must collect before a change is reported.
     */
    public static int updateInterval = 10;

    /**
     * Created lazily; guarded by the class lock and by the list's own lock.
     */
    private static ArrayList<ProgressThreadData> progressThreadDataList;
    
    public static void addProgressActionListenerForCurrentThread(ProgressActionListener pprogressActionListener) {
        findProgressThreadData(true).addProgressActionListener(pprogressActionListener);
    }
    
    public static void addProgressActionListener(Thread pthread, ProgressActionListener pprogressActionListener) {
        findProgressThreadData(pthread, true).addProgressActionListener(pprogressActionListener);
    }

    /**
     * Returns null unless data for the current thread already exists, so a listener registration
     * or getter call must come first; callers must accept null.
     */
    public static ProgressState createProgressState() {
        ProgressThreadData ptd = findProgressThreadData(false);
        if (ptd == null) return null;
        // Polled before adding the new state so the existing ones can still report.
        ptd.checkIfThereShouldBeNotified();
        return ptd.createProgressStateLocal();
    }
    
    public static void disposeProgressState(ProgressState pprogressState) {
        if (pprogressState == null) return;
        ProgressThreadData ptd = findProgressThreadData(false);
        if (ptd == null) return;
        ptd.disposeProgressStateLocal(pprogressState);
        // Polled after removal so the remaining states are reported without the disposed one.
        ptd.checkIfThereShouldBeNotified();
    }
    
    public static void removeAllProgressStates() {
        ProgressThreadData ptd = findProgressThreadData(false);
        if (ptd == null) return;
        if (ptd.progressStates == null) return;
        // Iterates over a copy because each disposal removes from the list; no notification
        // follows.
        for (ProgressState progressState : new ArrayList<ProgressState>(ptd.progressStates)) {
            ptd.disposeProgressStateLocal(progressState);
        }
    }
    
    public static ProgressThreadData getCurrentProgressThreadData() {
        return findProgressThreadData(true);
    }
    
    public static ProgressThreadData getProgressThreadData(Thread pthread) {
        return findProgressThreadData(pthread, true);
    }
    
    private static ProgressThreadData findProgressThreadData(boolean pcreateIfNotFound) {
        return findProgressThreadData(Thread.currentThread(), pcreateIfNotFound);
    }
    
    /**
     * With pcreateIfNotFound false, a missing thread yields null and nothing is stored.
     */
    private static synchronized ProgressThreadData findProgressThreadData(Thread pthread, boolean pcreateIfNotFound) {
        if (progressThreadDataList == null) {
            if (!pcreateIfNotFound) return null;
            progressThreadDataList = new ArrayList<>();
        }
        synchronized (progressThreadDataList) {
            for (ProgressThreadData ptd : progressThreadDataList) {
                if (ptd.thread == pthread) return ptd;
            }
            if (!pcreateIfNotFound) return null;
            ProgressThreadData ptd = new ProgressThreadData(pthread);
            progressThreadDataList.add(ptd);
            return ptd;
        }
    }
    
    /**
     * Unregisters every thread's timer listener from MyTimer; the entries stay in the list.
     */
    public static void dispose() {
        if (progressThreadDataList == null) return;
        synchronized (progressThreadDataList) {
            for (ProgressThreadData progressThreadData : progressThreadDataList) {
                if (progressThreadData.timerActionListener != null) {
                    MyTimer.removeActionListener(progressThreadData.timerActionListener);
                }
            }
        }
    }
    
    // Instance
    private Thread thread;
    private ArrayList<ProgressActionListener> progressActionListeners;
    private ArrayList<ProgressState> progressStates;
    /**
     * Any object a caller attaches; this class only stores it.
     */
    private Object data;
    /**
     * Created once and reused; registered with MyTimer whenever the state list goes from empty to
     * non-empty.
     */
    private ActionListener timerActionListener;
    /**
     * Text last built in checkIfThereShouldBeNotified; null until the first notification.
     */
    private String progressStateString;

    public ProgressThreadData(Thread pthread) {
        thread = pthread;
    }

    public Thread getThread() {
        return thread;
    }
    
    public ProgressState createProgressStateLocal() {
        if (progressStates == null) {
            progressStates = new ArrayList<ProgressState>();
        }
        ProgressState progressState;
        synchronized (progressStates) {
            // The timer is registered only for the first state, and on each tick its listener
            // raises the counter of every live state.
            if (progressStates.size() == 0) {
                if (timerActionListener == null) {
                    timerActionListener = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            synchronized (progressStates) {
                                for (ProgressState progressState : progressStates) {
                                    progressState.incNotifyCounter();
                                }
                            }
                        }
                    };
                }
                MyTimer.addActionListener(1, timerActionListener);
            }
            progressState = new ProgressState(this);
            progressStates.add(progressState);
        }
        return progressState;
    }
    
    /**
     * Any single state reaching updateInterval triggers the notification, but all counters are
     * reset afterwards, so the next one needs a fresh run of ticks.
     */
    public void checkIfThereShouldBeNotified() {
        if (progressStates == null) return;
        boolean shouldNotify = false;
        synchronized (progressStates) {
            for (ProgressState progressState : progressStates) {
                if (progressState.getNotifyCounter() >= updateInterval) {
                    shouldNotify = true;
                    break;
                }
            }
       }
       if (shouldNotify) {
            progressStateString = calculateProgressStateString();  // only if shouldNotify
            // The text is stored before firing so listeners reading getProgressStateString see
            // current values.
            fireProgressActionListener();
            // reset the notify counters
            synchronized (progressStates) {
                for (ProgressState progressState : progressStates) {
                    progressState.resetNotifyCounter();
                }
            }
        }
    }
    
    /**
     * Removing the last state unregisters the timer, so counters stop growing until a state is
     * created again.
     */
    public void disposeProgressStateLocal(ProgressState pprogressState) {
        if (progressStates == null) return;  // no progress state was created yet
        synchronized (progressStates) {
            // ProgressState does not override equals, so only this exact instance is removed.
            progressStates.remove(pprogressState);
            if (progressStates.size() == 0) {
                MyTimer.removeActionListener(timerActionListener);
            }
        }
    }
    
    public String getProgressStateString() {
        return progressStateString;
    }

    /**
     * Returns an empty string when there are no states or the first state has too few ticks.
     */
    private String calculateProgressStateString() {
        if (progressStates == null) {
            return "";
        }
        synchronized (progressStates) {
            // iterate over a copy of the list
            Iterator iterator = new ArrayList<ProgressState>(progressStates).iterator();
            if (!iterator.hasNext()) return "";
            String s = progressStatesToString(iterator);
            if (s.length() == 0) {
                System.out.println("asd");
            }
            return s;
        }
    }
    
    /**
     * Walks from outer to inner: each state's text is followed by the inner states in parentheses,
     * and the walk stops at the first state below updateInterval, dropping it and all after it.
     * Example with updateInterval 10 and counters A 12, B 10, C 3: "A (B)".
     */
    private String progressStatesToString(Iterator<ProgressState> progressStateIterator) {
        ProgressState progressState = progressStateIterator.next();
        if (progressState.getNotifyCounter() < updateInterval) {
            return "";
        }
        String s = progressState.toString();
        if (progressStateIterator.hasNext()) {
            String innerText = progressStatesToString(progressStateIterator);
            if (innerText.length() > 0) {
                s += " (" + innerText + ")";
            }
        }
        return s;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object pdata) {
        data = pdata;
    }
    
    /**
     * Guarded by this object's lock, the same one fireProgressActionListener takes to copy the
     * list.
     */
    public synchronized void addProgressActionListener(ProgressActionListener pprogressActionListener) {
        if (progressActionListeners == null) progressActionListeners = new ArrayList<ProgressActionListener>();
        progressActionListeners.add(pprogressActionListener);
    }
    
    public synchronized void removeProgressActionListener(ProgressActionListener pprogressActionListener) {
        if (progressActionListeners == null) return;
        progressActionListeners.remove(pprogressActionListener);
        // An emptied list is dropped so fireProgressActionListener returns at once on its null
        // check.
        if (progressActionListeners.size() == 0) progressActionListeners = null;
    }
    
    /**
     * One ProgressAction is shared by all listeners of a single call; an exception from one
     * listener stops the rest.
     */
    public void fireProgressActionListener() {
        if (progressActionListeners == null) return;
        ArrayList<ProgressActionListener> progressActionListenersTemp = new ArrayList<ProgressActionListener>();
        // copy the listeners, so they are called outside of the lock
        synchronized (this) {
            if (progressActionListeners != null) progressActionListenersTemp.addAll(progressActionListeners);
        }
        ProgressAction progressAction = new ProgressAction(this);
        for (int i = 0; i < progressActionListenersTemp.size(); i++) {
            progressActionListenersTemp.get(i).progressChanged(progressAction);
        }    
    }
    
}
