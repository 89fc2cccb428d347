/*
 * Runs real one-round battles on an 800x600 field and checks the outcome: the expected winner,
 * that every SittingDuck is dead, and for the team that each droid moved. All tests share one
 * engine, and fight records the first and last turn snapshots and the sorted results through a
 * listener it removes afterwards.
 */
package renralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

// Real one-round battles in Robocode's engine, with the robots as the build places them in its robots folder
public class NightmareTest {
	private static RobocodeEngine engine;
	private BattleResults[] results;
	private IRobotSnapshot[] first;
	private IRobotSnapshot[] last;

	@BeforeClass
	public static void open() {
		// The robocode.home system property must point at the Robocode install directory.
		engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
	}

	@AfterClass
	public static void close() {
		engine.close();
	}

	private void fight(String robots) {
		BattleAdaptor listener = new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				last = e.getTurnSnapshot().getRobots();
				// JUnit 4 makes a fresh instance per test, so first starts null and keeps the
				// robots after the first turn.
				if (first == null) {
					first = last;
				}
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getSortedResults();
			}
		};
		engine.addBattleListener(listener);
		// Passing true blocks until the battle ends, so results and last are set when fight
		// returns.
		engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository(robots)), true);
		engine.removeBattleListener(listener);
	}

	private void assertDucksDead() {
		for (IRobotSnapshot r : last) {
			if (r.getName().startsWith("sample.SittingDuck")) {
				assertTrue(r.getName(), r.getState().isDead());
			}
		}
	}

	@Test
	public void nightmareDestroysBothDucks() {
		fight("renralio.Nightmare*,sample.SittingDuck,sample.SittingDuck");
		// Results are sorted by rank, so index 0 is the winner.
		assertEquals("renralio.Nightmare*", results[0].getTeamLeaderName());
		assertDucksDead();
	}

	@Test
	public void teamLeaderSendsTheDroidsToTheirPoints() {
		fight("renralio.NightmareTeam*,sample.SittingDuck,sample.SittingDuck");
		assertEquals("renralio.NightmareTeam (1)", results[0].getTeamLeaderName());
		assertDucksDead();
		int droids = 0;
		for (int i=0; i<last.length; i++) {
			if (last[i].getName().startsWith("renralio.NigitmareDroid")) {
				droids++;
				// Pairs first and last by the same index i and requires the droid to end more than
				// 10 units from its first-turn position.
				assertTrue(last[i].getName(), Math.hypot(last[i].getX()-first[i].getX(),
						last[i].getY()-first[i].getY()) > 10);
			}
		}
		assertEquals(2, droids);
	}
}
