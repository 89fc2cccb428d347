/*
 * Runs Nightmare's behaviour unchanged, as a Robocode droid without radar.
 */
package renralio;

import robocode.Droid;

public class NigitmareDroid extends Nightmare implements Droid {
	
}
