/*
 * Holds one level of progress: an optional name, a current value limited by an optional maximum,
 * and a count of timer ticks. Each change of the current value asks the owning ProgressThreadData
 * whether enough ticks have passed to notify listeners. toString renders the values, optionally
 * with units, for the combined progress text.
 */
package norvinia.progress;

import norvinia.MathUtil;
import norvinia.StringUtil;

/**
 * A state in a running ProgressThreadData
 */
public class ProgressState {

    private String name;
    /**
     * Zero means no upper bound; setCurrent checks the limit only when this is positive.
     */
    private long maximum;
    private long current;
    private boolean useUnits;
    private ProgressThreadData progressThreadData;
    /**
     * Counts the timer ticks since the last notification.
     */
    private int notifyCounter;

    public ProgressState(ProgressThreadData pprogressThreadData) {
        progressThreadData = pprogressThreadData;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * Checked before adding so the increment cannot wrap around to a negative value.
     */
    public void incCurrent() {
        if (current == Long.MAX_VALUE) {
            throw new RuntimeException("current == Long.MAX_VALUE " + current);
        }
        setCurrent(current + 1);
    }

    public void setCurrent(long pcurrent) {
        if (pcurrent < 0) throw new IllegalArgumentException("current < 0 " + pcurrent);
        if (maximum > 0 && pcurrent > maximum) throw new IllegalArgumentException("maximum > 0 && pcurrent > maximum " + pcurrent + " > " + maximum);
        current = pcurrent;
        // A state built without an owner just stores the value and never triggers a notification.
        if (progressThreadData == null) {
            return;
        }
        // Every update polls the owner, so listeners run on the thread that sets the value.
        progressThreadData.checkIfThereShouldBeNotified();
    }
    
    int getNotifyCounter() {
        return notifyCounter;
    }
    
    /**
     * Called by the timer listener of ProgressThreadData under the lock on its state list;
     * compared there against updateInterval.
     */
    void incNotifyCounter() {
        notifyCounter++;
    }
    
    void resetNotifyCounter() {
        notifyCounter = 0;
    }

    public long getMaximum() {
        return maximum;
    }

    public void setMaximum(long pmaximum) {
        if (pmaximum < 0) throw new IllegalArgumentException("maximum < 0 " + pmaximum);
        maximum = pmaximum;
    }

    public String getName() {
        return name;
    }

    public void setName(String pname) {
        name = pname;
    }

    public boolean getUseUnits() {
        return useUnits;
    }

    public void setUseUnits(boolean puseUnits) {
        useUnits = puseUnits;
    }
    
    @Override
    public String toString() {
        // Example without units: name "Copy", current 5, maximum 100 gives "Copy ", the padded
        // current, then " / 100"; with units, maximum 0 and current 3 give the unit text padded to
        // six characters, then " (", the padded 3 and ")".
        String str = "";
        String exactValues = "";
        // No current value is printed when both it and the maximum are zero.
        if (current > 0 || maximum > 0) {
            int potencyMaximum = MathUtil.log10(maximum);
            if (maximum == 0 && potencyMaximum == 0) potencyMaximum = 1;  // at least one digit
            if (useUnits) {
                String currentWithUnit = StringUtil.longToStringWithUnit(current);
                currentWithUnit = StringUtil.stringWithFixLength(currentWithUnit, 6, ' ');
                str += currentWithUnit;
                exactValues = " (" + StringUtil.longToStringWithFixLengthWithSpace(current, potencyMaximum);
            }
            else {
                str += StringUtil.longToStringWithFixLengthWithSpace(current, potencyMaximum);
            }
        }
        if (maximum > 0) {
            str += " / ";
            if (useUnits) {
                str += StringUtil.longToStringWithUnit(maximum);
                exactValues += " / ";
                exactValues += maximum;
                exactValues += ")";
            }
            else {
                str += maximum;
            }
        }
        else {
            if (useUnits) {
                exactValues += ")";
            }
        }
        str += exactValues;
        // A null or empty name leaves the values without a prefix.
        if (name == null || name.length() == 0) {
            return str;
        }
        return name + " " + str;
    }
    
}
