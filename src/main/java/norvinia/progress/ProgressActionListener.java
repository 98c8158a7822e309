/*
 * Callback run by ProgressThreadData after it recomputed its progress text.
 */
package norvinia.progress;

public interface ProgressActionListener {
    
    public void progressChanged(ProgressAction e);

}
