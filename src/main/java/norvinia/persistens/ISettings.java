/*
 * Marker for persisted settings objects; it adds nothing beyond Serializable.
 */
package norvinia.persistens;

import java.io.Serializable;

public interface ISettings extends Serializable {
	
}
