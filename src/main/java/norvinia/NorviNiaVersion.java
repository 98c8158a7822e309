package norvinia;

/**
 * Version string and build number of the norvinia package.
 */
public class NorviNiaVersion {

	public static final String VERSION = "1.1.8";
	public static final int BUILD = 1533;

}
