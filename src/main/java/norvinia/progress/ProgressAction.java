/*
 * Carries the ProgressThreadData whose progress text was refreshed to each listener.
 */
package norvinia.progress;

public class ProgressAction {

    private ProgressThreadData progressThreadData;

    public ProgressAction(ProgressThreadData pprogressThreadData) {
        progressThreadData = pprogressThreadData;
    }

    public ProgressThreadData getProgressThreadData() {
        return progressThreadData;
    }
    
}
