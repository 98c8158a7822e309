/*
 * Extends JSlider so that client change listeners go through one internal listener registered with
 * the superclass. This lets setValue mute them: while the overridden setValue runs,
 * updateInProgress is true and the internal listener drops the event. Client listeners live in a
 * private list that is null when empty. The internal listener is removed from the slider once the
 * last client leaves.
 */
package norvinia.ui.component;

import java.util.ArrayList;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * JSlider whose change listeners are not notified while the value is set through setValue().
 */
public class MyJSlider extends JSlider {
   private static final long serialVersionUID = 6546717533198145167L;
   
   private ArrayList<ChangeListener> changeListeners;
   private ChangeListener            myChangeListener;
   
   private boolean updateInProgress;
   
   public MyJSlider() {
      super();
   }
   
   @Override
   public void addChangeListener(ChangeListener listener) {
      // Created only on the first registration, so JSlider holds at most one internal listener
      // however many clients register.
      if (myChangeListener == null) {
         myChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
               eventSliderStateChanged(event);
            }
         };
         
         super.addChangeListener(myChangeListener); // viktig!
      }
      if (changeListeners == null) {
         changeListeners = new ArrayList<ChangeListener>();
      }
      // Duplicates are kept, so a listener added twice receives each event twice.
      changeListeners.add(listener);
   }
   
   private void eventSliderStateChanged(ChangeEvent event) {
      if (!(changeListeners == null) && !updateInProgress) {
         for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
         }
      }
   }
   
   @Override
   public void removeChangeListener(ChangeListener listener) {
      if (changeListeners == null) {
         return;
      }
      changeListeners.remove(listener);
      // The last removal resets both fields, so a later addChangeListener registers a fresh
      // internal listener.
      if (changeListeners.size() == 0) {
         changeListeners = null;
         super.removeChangeListener(myChangeListener); // viktig!
         myChangeListener = null;
      }
   }
   
   @Override
   public void setValue(int newValue) {
      // Only the stateChanged events fired during this call are muted. Changes made without going
      // through this method, such as directly on the model, still reach clients.
      updateInProgress = true;
      super.setValue(newValue);
      updateInProgress = false;
   }
   
}
