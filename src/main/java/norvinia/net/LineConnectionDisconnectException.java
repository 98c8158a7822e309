/*
 * Checked exception with no data, thrown when a line connection is found closed.
 */
package norvinia.net;

public class LineConnectionDisconnectException extends Exception {

	private static final long serialVersionUID = 6360775874582876817L;
	
}
